/*
 * Turns a login id and password into a token and reports the signed-in user's login id and granted
 * authorities. authenticate takes the user from the subclass lookup, checks it, and passes a
 * UserContext to createJwtToken. getCurrentUserProfile reads the request's security context
 * instead.
 */
package biz.jaldetor.springframework.boot.config.security;

import biz.jaldetor.springframework.boot.exception.RestException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Subclasses supply the user lookup; this adds login and the current user's profile on top of the
 * API-key and authority checks of AuthorizationAbstractService.
 */
public abstract class AuthorizationService extends AuthorizationAbstractService {
  @Autowired
  private PasswordEncoder passwordEncoder;

  /**
   * The enabled check comes before the password check, so a disabled account gets the activation
   * message even when its password is wrong. What happens for an unknown login id is left to
   * loadUserByLoginId.
   */
  public String authenticate(String loginId, String password) {
    UserDetails userDetails = loadUserByLoginId(loginId);
    if (!userDetails.isEnabled()) {
      throw RestException.badRequest("Your account is not activated yet");
    } else if (!passwordEncoder.matches(password, userDetails.getPassword())) {
      throw RestException.badRequest("Username or password doesn't match");
    }
    // The context carries only the id, login id and role; the password never reaches the token.
    return createJwtToken(new UserContext(userDetails.getId(), userDetails.getLoginId(), userDetails.getRole()));
  }

  public Map<String, Object> getCurrentUserProfile() {
    String loginId = getAuthenticatedUserContext(true).getUsername();
    List<String> authorities = getCurrentAuthorities();
    // A HashMap gives no fixed key order, so callers should look up "loginId" and "authorities" by
    // name.
    Map<String, Object> authenticatedUser = new HashMap<>();
    authenticatedUser.put("loginId", loginId);
    authenticatedUser.put("authorities", authorities);
    return authenticatedUser;
  }

  /**
   * Only UsernamePasswordAuthenticationToken counts, which is what JwtAuthenticationFilter produces;
   * anything else or none gives 401.
   */
  private List<String> getCurrentAuthorities() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication instanceof UsernamePasswordAuthenticationToken) {
      return authentication
          .getAuthorities()
          .stream()
          .map(GrantedAuthority::getAuthority)
          .collect(Collectors.toList());
    }
    throw RestException.unauthorized();
  }

  /**
   * Each subclass must return the stored user, including its encoded password, for the given login
   * id.
   */
  protected abstract UserDetails loadUserByLoginId(String loginId);
}
