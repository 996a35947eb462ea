package biz.jaldetor.springframework.boot.config.security;

/**
 * Implemented by an application's user entity; AuthorizationService.loadUserByLoginId returns it.
 */
public interface UserDetails {
  /**
   * Becomes the token subject.
   */
  Long getId();

  String getLoginId();

  /**
   * Encoded with the application's PasswordEncoder.
   */
  String getPassword();

  String getRole();

  boolean isEnabled();
}
