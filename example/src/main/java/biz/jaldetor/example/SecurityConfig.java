/*
 * Extends the library's JWT security setup by opening three paths under /users to unauthenticated
 * requests, then applying the inherited rules.
 */
package biz.jaldetor.example;

import biz.jaldetor.springframework.boot.config.security.JwtSecurityConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;

@Configuration
@EnableWebSecurity
public class SecurityConfig extends JwtSecurityConfig {
  /**
   * The download links carry their own signed token, and the import template is public.
   */
  @Override
  protected HttpSecurity authorizeHttpRequests(HttpSecurity http) throws Exception {
    // These matchers are registered before super adds its own rules, and Spring Security applies
    // the first rule that matches a request, so the order of these two calls matters.
    http.authorizeHttpRequests(auth -> auth
        .requestMatchers("/users/import/template", "/users/bulk-export/download", "/users/export/download").permitAll());
    return super.authorizeHttpRequests(http);
  }
}
