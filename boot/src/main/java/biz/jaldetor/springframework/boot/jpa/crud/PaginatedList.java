/*
 * Holds one page of results for serialization: the items plus total page and element counts. The
 * content, totalPages and totalElements methods call the Lombok setters and return this, so they
 * can be chained.
 */
package biz.jaldetor.springframework.boot.jpa.crud;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class PaginatedList<E> implements Serializable {

    private static final long serialVersionUID = -3946307132842152232L;

    private List<E> content;

    private Integer totalPages;

    private Long totalElements;

    public PaginatedList<E> content(List<E> content) {
        setContent(content);
        return this;
    }

    public PaginatedList<E> totalPages(int totalPage) {
        setTotalPages(totalPage);
        return this;
    }

    public PaginatedList<E> totalElements(long totalElement) {
        setTotalElements(totalElement);
        return this;
    }
}
