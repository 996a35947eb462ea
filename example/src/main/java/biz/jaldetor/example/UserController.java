/*
 * REST resource under /users that adds login and profile endpoints to the inherited CRUD, list,
 * import and export handlers. Both added handlers delegate to the inherited authorizationService.
 * The suffix returned below is USER, the same suffix every authority AuthService grants ends with.
 */
package biz.jaldetor.example;

import biz.jaldetor.springframework.boot.annotation.HasAuthority;
import biz.jaldetor.springframework.boot.annotation.RequiresApiKey;
import biz.jaldetor.springframework.boot.jpa.crud.ExtendedCrudController;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/users")
public class UserController extends ExtendedCrudController<User, Long, UserDto, UserListRequest, UserRepository, UserService> {
  /**
   * Login body: the plain password as typed, checked against the stored hash by
   * authorizationService.
   */
  public record LoginRequest(String loginId, String password) {
  }

  @PostMapping("/authenticate")
  @RequiresApiKey
  public Map<String, String> authenticate(@RequestBody LoginRequest login) {
    // Wraps the token as {"token": ...}; SecurityTest reads $.token and sends it back as a Bearer
    // header.
    return Map.of("token", authorizationService.authenticate(login.loginId(), login.password()));
  }

  @GetMapping("/me")
  @HasAuthority("READ_USER")
  public Map<String, Object> me() {
    return authorizationService.getCurrentUserProfile();
  }

  @Override
  protected String getAuthoritySuffix() {
    return "USER";
  }

  @Override
  protected Object convertEntityToResponse(User user) {
    // The entity itself is the response body. Its password stays out of the JSON because of
    // @JsonIgnore, which UserCrudTest checks.
    return user;
  }
}
