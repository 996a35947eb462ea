/*
 * Base class whose four audit columns are mapped into the table of each entity that extends it.
 * Spring Data's AuditingEntityListener fills the created fields when a row is first saved and the
 * updated fields on each save, the first one included. JsonIgnore keeps all four fields out of
 * JSON output.
 */
package biz.jaldetor.springframework.boot.jpa.audit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.querydsl.core.annotations.QueryExclude;

import jakarta.persistence.Column;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * QueryExclude keeps this class out of Querydsl query-type generation.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
@QueryExclude
@Getter
public abstract class AuditableEntity implements Serializable {
  /**
   * The user-name columns allow up to 128 characters.
   */
  @CreatedBy
  @Column(name = "created_by", length = 128)
  @Setter
  @JsonIgnore
  protected String createdBy;

  @Temporal(TemporalType.TIMESTAMP)
  @CreatedDate
  @Column(name = "created_at")
  @Setter
  @JsonIgnore
  protected Date createdAt;

  @LastModifiedBy
  @Column(name = "updated_by", length = 128)
  @Setter
  @JsonIgnore
  protected String updatedBy;

  @Temporal(TemporalType.TIMESTAMP)
  @LastModifiedDate
  @Column(name = "updated_at")
  @Setter
  @JsonIgnore
  protected Date updatedAt;
}
