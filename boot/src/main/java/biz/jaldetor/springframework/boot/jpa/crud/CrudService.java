/*
 * Generic service behind CrudController that runs paging, create, read, update and delete against
 * a repository offering both JPA and Querydsl fast paging. Each operation calls a protected hook
 * that subclasses can override. The hooks pass entities through unchanged, except the update hook,
 * which copies the DTO onto the entity.
 */
package biz.jaldetor.springframework.boot.jpa.crud;

import biz.jaldetor.springframework.boot.exception.RestException;
import biz.jaldetor.springframework.boot.jpa.fastpaging.QuerydslFastPagingRepository;

import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;

import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

public abstract class CrudService<
    Entity,
    ID,
    Dto extends DataTransferObject<Entity>,
    Pageable extends PaginatedListRequest,
    Repository extends JpaRepository<Entity, ID> & QuerydslFastPagingRepository<Entity, ID>
    > {
  @Autowired
  protected Repository repository;

  @Autowired
  protected JdbcTemplate jdbcTemplate;

  public Page<Entity> fetchEntities(Pageable pageable) {
    // Normalizing must come first. pageNum is one-based and is shifted to PageRequest's zero-based
    // index, so pageNum 1 becomes page 0, and PageRequest.of rejects a negative page or a size
    // below one.
    pageable.normalizePaginationParams();

    var pageRequest = PageRequest.of(
        pageable.getPageNum() - 1,
        pageable.getPageSize(),
        pageable.getDefaultSortForFetchEntities()
    );
    return repository.findAllFastPaging(buildSearchPredicate(pageable), pageRequest);
  }

  @Transactional
  public Entity createEntityFromDto(Dto dto) {
    var entity = dto.toEntity();
    return repository.save(processEntityBeforeCreate(entity, dto));
  }

  public Entity readEntityById(ID id) {
    var entity = repository.findById(id);
    return processEntityAfterRead(entity.orElseThrow(RestException::notFound));
  }

  @Transactional
  public Entity updateEntityFromDto(ID id, Dto dto) {
    // Loads directly instead of through readEntityById, so processEntityAfterRead does not run
    // before an update.
    var entity = repository.findById(id).orElseThrow(RestException::notFound);
    return repository.save(processEntityBeforeUpdate(entity, dto));
  }

  @Transactional
  public void deleteEntity(ID id) {
    // Reuses readEntityById, so a missing ID gives not found and the after-read hook runs before
    // the delete hook.
    var entity = readEntityById(id);
    repository.delete(processEntityBeforeDelete(entity));
  }

  @Transactional
  public void deleteEntities(List<ID> ids) {
    // findAllById skips unknown IDs, so only the found records are deleted. Only a list with no
    // matches at all fails.
    var entities = repository.findAllById(ids);

    if (entities.isEmpty()) {
      throw RestException.badRequest("The provided IDs may be invalid or the records have already been deleted");
    }

    // deleteAllInBatch issues one bulk delete query, so per-entity JPA callbacks and cascades do
    // not run.
    repository.deleteAllInBatch(processEntitiesBeforeDelete(entities));
  }

  protected Entity processEntityBeforeCreate(Entity entity, Dto dto) {
    return entity;
  }

  protected Entity processEntityAfterRead(Entity entity) {
    return entity;
  }

  protected Entity processEntityBeforeUpdate(Entity entity, Dto dto) {
    // Copies every DTO property onto the same-named writable entity property, null values
    // included.
    BeanUtils.copyProperties(dto, entity);
    return entity;
  }

  protected Entity processEntityBeforeDelete(Entity entity) {
    return entity;
  }

  protected List<Entity> processEntitiesBeforeDelete(List<Entity> entities) {
    return entities;
  }

  protected BooleanExpression buildSearchPredicate(Pageable pageable) {
    // An always-true predicate, so by default no rows are filtered.
    return Expressions.TRUE.isTrue();
  }
}
