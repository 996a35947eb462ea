/*
 * Unchecked exception that pairs an HttpStatus with a message. The static factories fix the status
 * for 400, 401, 403, 404 and 500, so callers pick a case by name rather than passing a status.
 */
package biz.jaldetor.springframework.boot.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * Carries the HTTP status of an error; RestExceptionHandler and JwtExceptionHandlerFilter turn it
 * into an ErrorResponse. The factories without a message use the status's reason phrase.
 */
@Getter
public class RestException extends RuntimeException {
  /**
   * Read through getStatus() when the error response is built; the message itself is kept by
   * RuntimeException.
   */
  private final HttpStatus status;

  public RestException(HttpStatus status, String message) {
    super(message);
    this.status = status;
  }

  public static RestException badRequest(String message) {
    return new RestException(HttpStatus.BAD_REQUEST, message);
  }

  public static RestException unauthorized() {
    // With no argument the message is the status's reason phrase, for example "Unauthorized" for
    // 401.
    return unauthorized(HttpStatus.UNAUTHORIZED.getReasonPhrase());
  }

  public static RestException unauthorized(String message) {
    return new RestException(HttpStatus.UNAUTHORIZED, message);
  }

  public static RestException forbidden() {
    return forbidden(HttpStatus.FORBIDDEN.getReasonPhrase());
  }

  public static RestException forbidden(String message) {
    return new RestException(HttpStatus.FORBIDDEN, message);
  }

  /**
   * notFound has no message variant, so its message is always "Not Found", matching the
   * ErrorResponse example.
   */
  public static RestException notFound() {
    return new RestException(HttpStatus.NOT_FOUND, HttpStatus.NOT_FOUND.getReasonPhrase());
  }

  public static RestException internalServerError(String message) {
    return new RestException(HttpStatus.INTERNAL_SERVER_ERROR, message);
  }
}
