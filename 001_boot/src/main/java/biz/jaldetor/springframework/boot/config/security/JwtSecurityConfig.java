package biz.jaldetor.springframework.boot.config.security;

import biz.jaldetor.springframework.boot.exception.RestException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Applications subclass this and may override authorizeHttpRequests to open further paths.
 */
public abstract class JwtSecurityConfig {
  @Autowired
  private TokenService tokenService;

  @Bean
  public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
    // filter chain for requests
    authorizeHttpRequests(http)
        .httpBasic(AbstractHttpConfigurer::disable)
        .formLogin(AbstractHttpConfigurer::disable)
        .logout(AbstractHttpConfigurer::disable)
        .csrf(AbstractHttpConfigurer::disable)
        .cors(AbstractHttpConfigurer::disable)
        .anonymous(AbstractHttpConfigurer::disable)
        .exceptionHandling(exceptionHandling -> exceptionHandling
            .accessDeniedHandler((request, response, accessDeniedException) -> {
              // Throwing rather than writing a response sends the exception out through the
              // filters registered earlier in the chain.
              throw RestException.forbidden("You don't have permission to access this resource!");
            })
            .authenticationEntryPoint((request, response, authException) -> {
              throw RestException.unauthorized("You are unauthorized to access this resource!");
            })
        )
        .sessionManagement(customizer -> customizer.sessionCreationPolicy(SessionCreationPolicy.STATELESS));
    // filter for authentication
    http.addFilterBefore(new JwtAuthenticationFilter(tokenService), UsernamePasswordAuthenticationFilter.class);
    // Runs before JwtAuthenticationFilter, so anything thrown by it or later filters passes back
    // through this one.
    http.addFilterBefore(new JwtExceptionHandlerFilter(), JwtAuthenticationFilter.class);
    return http.build();
  }

  @Bean
  public WebSecurityCustomizer webSecurityCustomizer() {
    // Ignored paths skip the security filter chain entirely, including both JWT filters.
    return web -> web.ignoring().requestMatchers(
        new String[]{"/swagger-ui/**", "/v3/api-docs/**"}
    );
  }

  /**
   * Rules match in order, so overrides must put specific matchers before anyRequest(); OPTIONS is
   * open because preflight requests carry no token.
   */
  protected HttpSecurity authorizeHttpRequests(HttpSecurity http) throws Exception {
    return http
        .authorizeHttpRequests(auth -> auth
            .requestMatchers(HttpMethod.OPTIONS).permitAll()
            .requestMatchers(new String[]{"/users/authenticate"}).permitAll()
            .anyRequest().authenticated()
        );
  }
}
