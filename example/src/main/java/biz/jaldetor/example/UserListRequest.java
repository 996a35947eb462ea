package biz.jaldetor.example;

import biz.jaldetor.springframework.boot.jpa.crud.PaginatedListRequest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserListRequest extends PaginatedListRequest {
  private String name;

  /**
   * Only the filter values: the bulk-export token signs this text.
   */
  @Override
  public String toString() {
    return "name=" + name;
  }
}
