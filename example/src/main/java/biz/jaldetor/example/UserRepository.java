/*
 * Gives users the standard JPA methods, findAllFastPaging, and the derived lookup by login id used
 * at login.
 */
package biz.jaldetor.example;

import biz.jaldetor.springframework.boot.jpa.fastpaging.QuerydslFastPagingRepository;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, Long>, QuerydslFastPagingRepository<User, Long> {
  Optional<User> findByLoginId(String loginId);
}
