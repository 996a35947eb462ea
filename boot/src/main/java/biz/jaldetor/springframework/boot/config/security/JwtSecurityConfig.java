/*
 * Abstract base for a stateless, JWT-based Spring Security setup. filterChain applies the request
 * rules, turns off session and browser-oriented features, and inserts JwtAuthenticationFilter,
 * with JwtExceptionHandlerFilter placed in front of it. Subclasses can override
 * authorizeHttpRequests to change which paths are open while the rest of the chain stays fixed.
 * Swagger and OpenAPI paths are excluded from security entirely.
 */
package biz.jaldetor.springframework.boot.config.security;

import biz.jaldetor.springframework.boot.exception.RestException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public abstract class JwtSecurityConfig {

    /**
     * Field injection lets subclasses need no constructor; the TokenAbstractService bean is handed
     * to the JWT filter.
     */
    @Autowired
    private TokenAbstractService tokenService;

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // Calls the overridable rule hook first, then disables basic auth, form login, logout,
        // CSRF, CORS and anonymous access. Because anonymous access is off, an unauthenticated
        // request carries no Authentication at all.
        authorizeHttpRequests(http)
                .httpBasic(configurer -> configurer.disable())
                .formLogin(configurer -> configurer.disable())
                .logout(configurer -> configurer.disable())
                .csrf(configurer -> configurer.disable())
                .cors(configurer -> configurer.disable())
                .anonymous(configurer -> configurer.disable())
                .exceptionHandling(exceptionHandling -> exceptionHandling
                        .accessDeniedHandler((request, response, accessDeniedException) -> {
                            // Both handlers throw RestException instead of writing a response, so
                            // the error propagates out of the security filters as an exception.
                            throw RestException.forbidden("You do not have the required permission to access this resource");
                        })
                        .authenticationEntryPoint((request, response, authException) -> {
                            throw RestException.unauthorized("Authentication is required to access this resource");
                        }))
                .sessionManagement(sessions -> sessions.sessionCreationPolicy(SessionCreationPolicy.STATELESS));

        // filter based on jwt
        http.addFilterBefore(new JwtAuthenticationFilter(tokenService), UsernamePasswordAuthenticationFilter.class);
        // Added before JwtAuthenticationFilter, so in chain order it runs first and wraps the
        // authentication filter.
        http.addFilterBefore(new JwtExceptionHandlerFilter(), JwtAuthenticationFilter.class);

        return http.build();
    }

    @Bean
    public WebSecurityCustomizer webSecurityCustomizer() {
        // Matching paths skip the Spring Security filter chain completely, not just the
        // authorization rules.
        return web -> web
                .ignoring()
                .requestMatchers("/swagger-ui/**", "/v3/api-docs/**");
    }

    protected HttpSecurity authorizeHttpRequests(HttpSecurity http) throws Exception {
        // Rules are matched in order: OPTIONS requests and the authenticate endpoint are open, and
        // every other request needs an authenticated user. An override replaces all three rules.
        return http.authorizeHttpRequests(auth -> auth
                .requestMatchers(HttpMethod.OPTIONS).permitAll()
                .requestMatchers("/users/authenticate").permitAll()
                .anyRequest().authenticated()
        );
    }

}
