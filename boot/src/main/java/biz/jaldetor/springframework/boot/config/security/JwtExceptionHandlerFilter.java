/*
 * Runs the rest of the filter chain inside a try block. When a RestException escapes, it turns it
 * into a response whose status code is the exception's status and whose body is the JSON of
 * ErrorResponse.makeErrorResponse. Any other exception passes through unchanged.
 */
package biz.jaldetor.springframework.boot.config.security;

import biz.jaldetor.springframework.boot.exception.ErrorResponse;
import biz.jaldetor.springframework.boot.exception.RestException;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.MediaType;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Writes the RestException thrown further down the security chain (a bad token, the entry point's
 * 401, the access-denied 403) as the same JSON ErrorResponse that RestExceptionHandler sends.
 */
public class JwtExceptionHandlerFilter extends OncePerRequestFilter {

    /**
     * A plain ObjectMapper created here, not the application's Jackson bean, so application
     * Jackson settings do not apply to these bodies; ErrorResponse is written through its two
     * getters.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        try {
            filterChain.doFilter(request, response);
        } catch (RestException e) {
            // Status and content type are set before the writer is used, since headers must be in
            // place before any body output.
            response.setStatus(e.getStatus().value());
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            objectMapper.writeValue(response.getWriter(), ErrorResponse.makeErrorResponse(e));
        }
    }

}
