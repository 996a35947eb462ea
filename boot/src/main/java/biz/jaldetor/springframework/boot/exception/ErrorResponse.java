package biz.jaldetor.springframework.boot.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * JSON body of every error response, e.g. {"status":404,"message":"Not Found"}.
 */
@Getter
@AllArgsConstructor
public class ErrorResponse {
  private final int status;
  private final String message;

  public static ErrorResponse makeErrorResponse(RestException e) {
    return new ErrorResponse(e.getStatus().value(), e.getMessage());
  }
}
