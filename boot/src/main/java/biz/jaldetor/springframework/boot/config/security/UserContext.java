package biz.jaldetor.springframework.boot.config.security;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Used as the authentication principal. Its fields mirror the JWT claims written and read in
 * TokenAbstractService.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserContext implements Serializable {

    /**
     * Keep this value fixed so serialized instances stay readable.
     */
    private static final long serialVersionUID = -6167200199552528694L;

    /**
     * The unique identifier of the user.
     */
    private Long id;

    /**
     * The username associated with the user account.
     */
    private String username;

    /**
     * The display name of the user.
     */
    private String displayName;

    /**
     * The role assigned to the user.
     */
    private String role;

    /**
     * The unique identifier of the organization the user belongs to.
     */
    private Long orgId;

    /**
     * The name of the organization the user belongs to.
     */
    private String orgName;

    /**
     * Sets only the claims that validateJwtToken requires. The optional fields are filled in
     * afterwards through setters.
     */
    public UserContext(Long id, String username, String role) {
        this.id = id;
        this.username = username;
        this.role = role;
    }

}
