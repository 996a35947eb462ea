/*
 * Implements findAllFastPaging as an id query followed by a load, instead of one paged entity
 * query. A paged Querydsl query selects only primary keys, findAllById loads those rows, and they
 * are put back into the page's order. The constructor resolves the entity's Querydsl path once,
 * and the PathBuilder and Querydsl helper built from it serve the id query, its pagination and the
 * count.
 */
package biz.jaldetor.springframework.boot.jpa.fastpaging;

import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.jpa.impl.JPAQuery;

import jakarta.persistence.EntityManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.Querydsl;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.data.querydsl.SimpleEntityPathResolver;
import org.springframework.data.support.PageableExecutionUtils;

/**
 * Repository base class for @EnableJpaRepositories(repositoryBaseClass = ...). The entity's Q
 * class (querydsl-apt) must exist, because predicates are built on its default variable.
 */
public class QuerydslFastPagingBaseRepository<T, ID> extends SimpleJpaRepository<T, ID>
    implements QuerydslFastPagingRepository<T, ID> {
  private final JpaEntityInformation<T, ?> entityInformation;
  private final EntityManager entityManager;
  private final PathBuilder<T> builder;
  private final Querydsl querydsl;

  public QuerydslFastPagingBaseRepository(JpaEntityInformation<T, ?> entityInformation, EntityManager entityManager) {
    super(entityInformation, entityManager);
    this.entityInformation = entityInformation;
    this.entityManager = entityManager;
    EntityPath<T> path = SimpleEntityPathResolver.INSTANCE.createPath(entityInformation.getJavaType());
    // A PathBuilder with the resolved path's type and metadata lets properties be addressed by
    // name, which is how the id attribute is reached below.
    this.builder = new PathBuilder<>(path.getType(), path.getMetadata());
    this.querydsl = new Querydsl(entityManager, builder);
  }

  /**
   * Selects only the ids of the page, then loads those entities in the same order; the count runs
   * only when the page itself can't tell the total.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Page<T> findAllFastPaging(Predicate predicate, Pageable pageable) {
    // The id property name comes from the JPA metadata, so the same code works whatever the entity
    // calls its id.
    PathBuilder<Object> id = builder.get(entityInformation.getIdAttribute().getName());
    // applyPagination adds the Pageable's offset, limit and sort to the id query, so the order and
    // slicing of the page come from this query alone.
    List<Object> ids = querydsl.applyPagination(pageable, new JPAQuery<>(entityManager).select(id).from(builder).where(predicate)).fetch();
    Map<Object, T> entities = new HashMap<>();
    // findAllById gives no ordering tied to the ids list, so the loaded rows are indexed by their
    // id. The cast is unchecked because the id query is typed as Object.
    findAllById((Iterable<ID>) ids).forEach(entity -> entities.put(entityInformation.getId(entity), entity));
    // Rebuilds the page in query order: ids [9, 4, 7] give entities 9, 4, 7 even if the load
    // returned them as 4, 7, 9.
    List<T> content = ids.stream().map(entities::get).toList();
    // getPage calls the count supplier only when it must. For example, on the first page of size
    // 25 with 12 ids fetched, the total is 12 without counting.
    return PageableExecutionUtils.getPage(content, pageable,
        () -> new JPAQuery<>(entityManager).select(id.count()).from(builder).where(predicate).fetchOne());
  }
}
