package biz.jaldetor.springframework.boot.jpa.crud;

import jakarta.validation.constraints.Min;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.domain.Sort;

@Getter
@Setter
public abstract class PaginatedListRequest implements Serializable {

    private static final long serialVersionUID = 2483859673009874418L;

    private static final Integer MAX_PAGE_SIZE = 250;
    private static final Integer DEFAULT_PAGE_SIZE = 25;

    @Min(1)
    protected Integer pageNum = 1;

    @Min(1)
    protected Integer pageSize = PaginatedListRequest.DEFAULT_PAGE_SIZE;

    public void normalizePaginationParams(){
        // A zero or negative page number becomes 1.
        this.pageNum = this.pageNum > 0 ? this.pageNum : 1;
        // A size outside 0 to 250 is reset to the default rather than clamped: 500 becomes 25.
        this.pageSize = ((this.pageSize >= 0) && (this.pageSize <= MAX_PAGE_SIZE))? this.pageSize : DEFAULT_PAGE_SIZE;
    }

    /**
     * Default sort for paginated list
     */
    public Sort getDefaultSortForFetchEntities() {
        // Newest first by id unless a subclass overrides this.
        return Sort.by(Sort.Direction.DESC, "id");
    }
}
