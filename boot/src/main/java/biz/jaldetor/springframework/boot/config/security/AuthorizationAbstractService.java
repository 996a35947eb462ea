/*
 * Adds API-key and authority checks on top of the token service. Failure is signalled by throwing
 * RestException, never by a return value.
 */
package biz.jaldetor.springframework.boot.config.security;

import biz.jaldetor.springframework.boot.exception.RestException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

public abstract class AuthorizationAbstractService extends TokenAbstractService {

    /**
     * The header name defaults to x-api-key, but app.apiKey has no default and must be configured.
     */
    @Value("${app.apiKeyHeader:x-api-key}")
    protected String apiKeyHeader;

    @Value("${app.apiKey}")
    protected String apiKey;

    public void hasApiKey(HttpServletRequest request) {
        String key = request.getHeader(apiKeyHeader);

        // The token request parameter is used only when the header is absent or empty, so a
        // non-empty header wins even when it is wrong.
        if (StringUtils.isEmpty(key)) {
            key = request.getParameter("token");
        }

        // An empty key gives unauthorized and a present but different key gives forbidden; the
        // comparison is exact and case-sensitive.
        if (StringUtils.isEmpty(key)) {
            throw RestException.unauthorized("Missing API key in request header");
        } else if (!key.equals(apiKey)) {
            throw RestException.forbidden("The provided API key is invalid or unauthorized");
        }
    }

    public void hasAuthority(String authority) {
        // An unauthenticated caller gets unauthorized from getAuthenticatedUserAuthorities before
        // any authority is compared.
        if (!getAuthenticatedUserAuthorities().contains(authority)) {
            throw RestException.forbidden("You do not have the required permission to access this resource");
        }
    }

}
