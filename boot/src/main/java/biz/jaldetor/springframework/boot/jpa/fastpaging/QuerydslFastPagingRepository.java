package biz.jaldetor.springframework.boot.jpa.fastpaging;

import com.querydsl.core.types.Predicate;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Repositories extend this beside JpaRepository; QuerydslFastPagingBaseRepository implements it
 * when an application names that class as its repositoryBaseClass.
 */
public interface QuerydslFastPagingRepository<T, ID> {
  Page<T> findAllFastPaging(Predicate predicate, Pageable pageable);
}
