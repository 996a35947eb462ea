/*
 * JPA entity for the users table that also serves as the UserDetails the login code reads.
 * Lombok's getters satisfy the interface methods, and the audit values used in exports come from
 * AuditableEntity.
 */
package biz.jaldetor.example;

import biz.jaldetor.springframework.boot.config.security.UserDetails;
import biz.jaldetor.springframework.boot.jpa.audit.AuditableEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "users")
@Getter
@Setter
public class User extends AuditableEntity implements UserDetails {
  /**
   * IDENTITY lets the database assign the id on insert, which is why the CSV import can insert
   * rows by plain SQL without supplying one.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Unique in the schema, so creating a second user with the same login id fails at insert;
   * UserCrudTest expects that to surface as a 500.
   */
  @Column(unique = true, nullable = false)
  private String loginId;

  /**
   * BCrypt hash; null for imported users, who can't log in.
   */
  @JsonIgnore
  private String password;

  private String name;

  private String role;

  private boolean enabled;
}
