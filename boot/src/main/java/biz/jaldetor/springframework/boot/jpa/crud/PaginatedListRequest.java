/*
 * Base request for paginated listings, with a 1-based page number, a page size bounded by
 * normalizePaginationParams, and a default sort by id descending.
 */
package biz.jaldetor.springframework.boot.jpa.crud;

import jakarta.validation.constraints.Min;

import java.io.Serial;
import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.domain.Sort;

@Getter
public abstract class PaginatedListRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 2483859673009874418L;
    private static final Integer MAX_PAGE_SIZE = 1000;
    private static final Integer DEFAULT_PAGE_SIZE = 25;

    @Min(1)
    @Setter
    protected Integer pageNum = 1;

    @Min(1)
    @Setter
    protected Integer pageSize = DEFAULT_PAGE_SIZE;

    /**
     * Replaces page numbers below 1 with 1 and sizes outside 0 to 1000 with 25; for example, 5000
     * becomes 25.
     */
    public void normalizePaginationParams() {
        this.pageNum = (pageNum > 0) ? pageNum : 1;
        this.pageSize = (pageSize >=0 && pageSize <= MAX_PAGE_SIZE) ? pageSize : DEFAULT_PAGE_SIZE;
    }

    public Sort getDefaultSortForFetchEntities() {
        return Sort.by(Sort.Direction.DESC, "id");
    }
}
