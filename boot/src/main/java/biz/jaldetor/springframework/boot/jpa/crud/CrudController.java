/*
 * Generic REST base that exposes list, read, create, update, single delete and bulk delete for one
 * entity type. Each endpoint first calls authorizationService with an action prefix joined to the
 * subclass's getAuthoritySuffix(). It then delegates to the injected CrudService and passes each
 * returned entity through convertEntityToResponse. The type parameters tie the DTO, paging
 * request, repository and service to the same entity and ID types.
 */
package biz.jaldetor.springframework.boot.jpa.crud;

import biz.jaldetor.springframework.boot.config.security.AuthorizationService;
import biz.jaldetor.springframework.boot.jpa.fastpaging.QuerydslFastPagingRepository;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.util.List;

import org.springdoc.core.annotations.ParameterObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

public abstract class CrudController<
    Entity,
    ID,
    Dto extends DataTransferObject<Entity>,
    Pageable extends PaginatedListRequest,
    Repository extends JpaRepository<Entity, ID> & QuerydslFastPagingRepository<Entity, ID>,
    Service extends CrudService<Entity, ID, Dto, Pageable, Repository>> {

  @Autowired
  protected Service service;

  @Autowired
  protected AuthorizationService authorizationService;

  @GetMapping("")
  @Operation(
      summary = "Fetch paginated entities",
      description = "Fetches a paginated list of entities, with the ability to filter and sort them.",
      security = {@SecurityRequirement(name = "bearerAuth")}
  )
  public PaginatedList<?> fetchEntities(@Valid @ParameterObject Pageable pageable) {
    // With suffix "USER" this checks "READ_USER"; the endpoints below build CREATE_, UPDATE_ and
    // DELETE_ names the same way.
    authorizationService.hasAuthority("READ_" + getAuthoritySuffix());

    var page = service.fetchEntities(pageable);
    // Only the current page's content is converted, and the totals come straight from the Page.
    // For example, 45 matches at page size 20 report totalElements 45 and totalPages 3.
    return new PaginatedList<>()
        .content(page.getContent().stream().map(this::convertEntityToResponse).toList())
        .totalElements(page.getTotalElements())
        .totalPages(page.getTotalPages());
  }

  @GetMapping("/{id}")
  @Operation(
      summary = "Get entity by ID",
      description = "Fetches the entity corresponding to the provided ID.",
      security = {@SecurityRequirement(name = "bearerAuth")}
  )
  public Object readEntityById(@PathVariable ID id) {
    authorizationService.hasAuthority("READ_" + getAuthoritySuffix());
    // A missing ID surfaces as the service's not-found RestException, which handleRestException
    // turns into the response.
    return convertEntityToResponse(service.readEntityById(id));
  }

  @PostMapping("")
  @Operation(
      summary = "Create a new entity",
      description = "Creates a new entity from the provided data transfer object (DTO).",
      security = {@SecurityRequirement(name = "bearerAuth")}
  )
  public Object createEntityFromDto(@Valid @RequestBody Dto dto) {
    authorizationService.hasAuthority("CREATE_" + getAuthoritySuffix());
    return convertEntityToResponse(service.createEntityFromDto(dto));
  }

  @PutMapping("/{id}")
  @Operation(
      summary = "Update entity by ID",
      description = "Updates the entity with the given ID using the provided DTO.",
      security = {@SecurityRequirement(name = "bearerAuth")}
  )
  public Object updateEntityFromDto(@PathVariable ID id, @Valid @RequestBody Dto dto) {
    authorizationService.hasAuthority("UPDATE_" + getAuthoritySuffix());
    // Valid on the DTO runs during argument binding, before this body. Constraint failures
    // therefore reach handleMethodArgumentNotValid as a 400 before the authority check runs.
    return convertEntityToResponse(service.updateEntityFromDto(id, dto));
  }

  @DeleteMapping("/{id}")
  @Operation(
      summary = "Delete entity by ID",
      description = "Deletes the entity corresponding to the specified ID.",
      security = {@SecurityRequirement(name = "bearerAuth")}
  )
  public void deleteEntity(@PathVariable ID id) {
    authorizationService.hasAuthority("DELETE_" + getAuthoritySuffix());
    service.deleteEntity(id);
  }

  @DeleteMapping("")
  @Operation(
      summary = "Delete multiple entities by IDs",
      description = "Deletes all entities corresponding to the provided list of IDs.",
      security = {@SecurityRequirement(name = "bearerAuth")}
  )
  public void deleteEntities(@RequestParam List<ID> ids) {
    // IDs arrive as a repeated or comma-separated ids query parameter, for example ?ids=1,2,3.
    authorizationService.hasAuthority("DELETE_" + getAuthoritySuffix());
    service.deleteEntities(ids);
  }

  /**
   * Names the permission group, such as "USER", that is appended to each action prefix.
   */
  protected abstract String getAuthoritySuffix();

  /**
   * Shapes an entity into the object returned as the response body; every endpoint that returns
   * data uses it.
   */
  protected abstract Object convertEntityToResponse(Entity entity);
}
