/*
 * Connects the library's AuthorizationService to this application's users. It finds a user by
 * login id through UserRepository and maps the two known role names to authority strings. Any
 * other role goes to the inherited mapping.
 */
package biz.jaldetor.example;

import biz.jaldetor.springframework.boot.config.security.AuthorizationService;
import biz.jaldetor.springframework.boot.config.security.UserDetails;
import biz.jaldetor.springframework.boot.exception.RestException;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthService extends AuthorizationService {
  @Autowired
  private UserRepository userRepository;

  /**
   * An unknown login id fails like a wrong password.
   */
  @Override
  protected UserDetails loadUserByLoginId(String loginId) {
    return userRepository.findByLoginId(loginId)
        .orElseThrow(() -> RestException.badRequest("Username or password doesn't match"));
  }

  @Override
  protected List<String> convertRoleToAuthorities(String role) {
    // ADMIN gets seven authorities, each action prefix followed by USER; for example "DELETE_"
    // becomes DELETE_USER. USER is matched next and gets only the read authority.
    return switch (role) {
      case "ADMIN" -> Stream.of("READ_", "CREATE_", "UPDATE_", "DELETE_", "IMPORT_", "EXPORT_", "BULK_EXPORT_")
          .map(action -> action + "USER").toList();
      case "USER" -> List.of("READ_USER");
      default -> super.convertRoleToAuthorities(role);
    };
  }
}
