package biz.jaldetor.springframework.boot.config.security;

import biz.jaldetor.springframework.boot.exception.RestException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Subclasses supply the user lookup; this adds API-key, authority and login checks on top of the
 * token handling in TokenService.
 */
public abstract class AuthorizationService extends TokenService {
  @Value("${app.apiKeyHeader:x-api-key}")
  protected String apiKeyHeader;
  @Value("${app.apiKey:YOUR_API_KEY}")
  protected String apiKey;

  @Autowired
  private PasswordEncoder passwordEncoder;

  /**
   * A missing or empty header gives 401; a present but different value gives 403.
   */
  public void hasApiKey(HttpServletRequest request) {
    String key = request.getHeader(apiKeyHeader);
    if (StringUtils.isEmpty(key)) {
      throw RestException.unauthorized("Require an API key");
    } else if (!key.equals(apiKey)) {
      throw RestException.forbidden("API key is invalid");
    }
  }

  /**
   * Gives 401 rather than 403 when no token authentication is in the security context.
   */
  public void hasAuthority(String authority) {
    if (!getCurrentAuthorities().contains(authority)) {
      throw RestException.forbidden("You don't have permission to access this resource");
    }
  }

  /**
   * Disabled accounts are rejected before the password is checked, and both failures are 400; on
   * success returns a JWT with login id and role.
   */
  public String authenticate(String loginId, String password) {
    UserDetails userDetails = loadUserByLoginId(loginId);
    if (!userDetails.isEnabled()) {
      throw RestException.badRequest("Your account is not activated yet");
    } else if (!passwordEncoder.matches(password, userDetails.getPassword())) {
      throw RestException.badRequest("Username or password doesn't match");
    }
    return generateJwtToken(userDetails.getLoginId(), userDetails.getRole());
  }

  public Map<String, Object> getCurrentUserProfile() {
    String loginId = getAuthenticationPrincipal(true);
    List<String> authorities = getCurrentAuthorities();
    Map<String, Object> authenticatedUser = new HashMap<>();
    authenticatedUser.put("loginId", loginId);
    authenticatedUser.put("authorities", authorities);
    return authenticatedUser;
  }

  /**
   * Only UsernamePasswordAuthenticationToken counts, which is what parseAndValidateToken produces;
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
   * Must not return null: authenticate calls isEnabled on the result directly.
   */
  protected abstract UserDetails loadUserByLoginId(String loginId);
}
