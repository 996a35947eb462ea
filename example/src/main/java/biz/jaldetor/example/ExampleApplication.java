/*
 * Starts the example application, scanning both the library and the example packages. It makes
 * every JPA repository use the fast-paging base class and turns on JPA auditing. It also provides
 * the BCrypt PasswordEncoder that encodes stored passwords, and an AuditorAware that takes the
 * current username from AuthService.
 */
package biz.jaldetor.example;

import biz.jaldetor.springframework.boot.config.security.UserContext;
import biz.jaldetor.springframework.boot.jpa.fastpaging.QuerydslFastPagingBaseRepository;

import java.util.Optional;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Example application: scans the library beside its own package.
 */
@SpringBootApplication(scanBasePackages = {"biz.jaldetor.springframework.boot", "biz.jaldetor.example"})
@EnableJpaRepositories(repositoryBaseClass = QuerydslFastPagingBaseRepository.class)
@EnableJpaAuditing
public class ExampleApplication {
  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  @Bean
  public PasswordEncoder passwordEncoder() {
    // BCrypt salts each hash, so encoding the same password twice gives different strings; stored
    // values can only be checked with matches, not compared for equality.
    return new BCryptPasswordEncoder();
  }

  /**
   * The logged-in user's username fills createdBy and updatedBy.
   */
  @Bean
  public AuditorAware<String> auditorAware(AuthService authService) {
    // When no user context is returned, the Optional is empty and no auditor is recorded. A
    // request made as the seeded admin records "admin", which CsvTest's export expects.
    return () -> Optional.ofNullable(authService.getAuthenticatedUserContext(false)).map(UserContext::getUsername);
  }
}
