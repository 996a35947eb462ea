/*
 * Reads the Authorization header of each request and, when it carries the Bearer prefix, hands the
 * rest to the token service, which returns a UserContext. That context, with the authorities
 * derived from its role, is stored as the Authentication in the SecurityContextHolder. The filter
 * then continues the chain whether or not it set one.
 */
package biz.jaldetor.springframework.boot.config.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates "Authorization: Bearer <jwt>" requests; the principal is the token's UserContext.
 * Without the header the chain goes on unauthenticated, and a bad token throws a RestException.
 */
@AllArgsConstructor
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    /**
     * The trailing space is part of the prefix, and startsWith is case-sensitive, so "Bearer"
     * alone or "bearer x" is not read as a token and the request goes on unauthenticated.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    private final TokenAbstractService tokenService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header != null && header.startsWith(BEARER_PREFIX)) {
            // The token is validated before anything is stored, so a token that validateJwtToken
            // rejects by throwing leaves the security context untouched and the exception leaves
            // this filter.
            UserContext context = tokenService.validateJwtToken(header.substring(BEARER_PREFIX.length()));
            // Credentials are null because the signed token stands in for a password. Each string
            // returned by convertRoleToAuthorities is wrapped as a SimpleGrantedAuthority.
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(context, null,
                    tokenService.convertRoleToAuthorities(context.getRole()).stream().map(SimpleGrantedAuthority::new).toList()));
        }
        // Reached both with and without an Authentication, so access decisions are left to later
        // filters.
        filterChain.doFilter(request, response);
    }

}
