/*
 * Converts a request payload into a new entity for CrudService.
 */
package biz.jaldetor.springframework.boot.jpa.crud;

public abstract class DataTransferObject<E> {
  protected abstract E toEntity();
}
