/*
 * Request body for creating and updating users, validated with @NotBlank. It becomes a new User by
 * copying same-named properties.
 */
package biz.jaldetor.example;

import biz.jaldetor.springframework.boot.jpa.crud.DataTransferObject;

import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

@Getter
@Setter
public class UserDto extends DataTransferObject<User> {
  @NotBlank
  private String loginId;

  /**
   * Encoded on create; an update keeps the stored password.
   */
  private String password;

  @NotBlank
  private String name;

  @NotBlank
  private String role;

  private boolean enabled;

  @Override
  protected User toEntity() {
    var user = new User();
    // copyProperties matches by name and type, so the password arrives here unencoded; UserService
    // encodes it before create.
    BeanUtils.copyProperties(this, user);
    return user;
  }
}
