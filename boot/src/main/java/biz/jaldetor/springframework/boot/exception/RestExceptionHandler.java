/*
 * Turns exceptions thrown by REST controllers into JSON error responses. Every handler goes
 * through makeResponseEntity, which takes its status and body from a RestException, so any other
 * exception is first wrapped in a new RestException, most often as a 400 bad request. Spring picks
 * the most specific matching handler, so handleException only sees exceptions that no other
 * handler here declares.
 */
package biz.jaldetor.springframework.boot.exception;

import jakarta.validation.ConstraintViolationException;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.server.MethodNotAllowedException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@Log4j2
@RestControllerAdvice
public class RestExceptionHandler {

  /**
   * Compared with FieldError.getCode(), which for Bean Validation errors is the constraint
   * annotation's simple name, so both codes produce the same "required" message.
   */
  private static final String VALIDATION_ERROR_TYPE_NOT_BLANK = "NotBlank";
  private static final String VALIDATION_ERROR_TYPE_NOT_EMPTY = "NotEmpty";

  /**
   * Builds the reply for every handler here: the status comes from the exception, an explicit JSON
   * Content-Type header is added, and the body is made by ErrorResponse.makeErrorResponse.
   */
  public ResponseEntity<ErrorResponse> makeResponseEntity(RestException e) {
    var headers = new HttpHeaders();
    headers.add("Content-Type", MediaType.APPLICATION_JSON_VALUE);

    return ResponseEntity.status(e.getStatus())
                         .headers(headers)
                         .body(ErrorResponse.makeErrorResponse(e));
  }

  @ExceptionHandler(RestException.class)
  public ResponseEntity<ErrorResponse> handleRestException(RestException e) {
    return makeResponseEntity(e);
  }

  @ExceptionHandler(Exception.class)
  public ResponseEntity<ErrorResponse> handleException(Exception e) {
    // Starts at 500 and is changed only for the two routing failures below. Only the 500 branch is
    // logged, so missing routes and wrong HTTP methods do not fill the error log.
    var httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
    if (e instanceof NoResourceFoundException) {
      httpStatus = HttpStatus.NOT_FOUND;
    } else if (e instanceof MethodNotAllowedException || e instanceof HttpRequestMethodNotSupportedException) {
      httpStatus = HttpStatus.METHOD_NOT_ALLOWED;
    } else {
      log.error("INTERNAL_SERVER_ERROR: ", e);
    }

    // 404 and 405 keep the exception message; a 500 gets only the reason phrase, the details stay in
    // the log.
    return makeResponseEntity(new RestException(httpStatus, httpStatus == HttpStatus.INTERNAL_SERVER_ERROR ? httpStatus.getReasonPhrase() : e.getMessage()));
  }

  @ExceptionHandler(MethodArgumentNotValidException.class)
  public ResponseEntity<ErrorResponse> handleMethodArgumentNotValid(MethodArgumentNotValidException e) {
    var errorMessage = new ArrayList<String>();
    // Only field errors are read, so object-level errors add nothing. If they are the only errors,
    // the joined message is an empty string.
    List<FieldError> fieldErrors = e.getBindingResult().getFieldErrors();
    for (var fieldError : fieldErrors) {
      if (VALIDATION_ERROR_TYPE_NOT_BLANK.equals(fieldError.getCode()) || VALIDATION_ERROR_TYPE_NOT_EMPTY.equals(fieldError.getCode())) {
        errorMessage.add(String.format("'%s' is required and cannot be empty", fieldError.getField()));
      } else {
        errorMessage.add(String.format(
            "'%s' %s", fieldError.getField(),
            (fieldError.getDefaultMessage() == null ? "is invalid" : fieldError.getDefaultMessage())
        ));
      }
    }

    // Messages are joined with a bare comma. For example, name failing NotBlank and age failing
    // with default message "must be at least 1" give "'name' is required and cannot be empty,'age'
    // must be at least 1".
    return makeResponseEntity(RestException.badRequest(String.join(",", errorMessage)));
  }

  @ExceptionHandler(ConstraintViolationException.class)
  public ResponseEntity<ErrorResponse> handleConstraintViolationException(ConstraintViolationException e) {
    // This handler and the remaining ones all answer 400 and pass the exception's own message
    // through unchanged.
    return makeResponseEntity(RestException.badRequest(e.getMessage()));
  }

  @ExceptionHandler(MethodArgumentTypeMismatchException.class)
  public ResponseEntity<ErrorResponse> handleMethodArgumentTypeMismatchException(MethodArgumentTypeMismatchException e) {
    return makeResponseEntity(RestException.badRequest(e.getMessage()));
  }

  @ExceptionHandler(HttpMessageNotReadableException.class)
  public ResponseEntity<ErrorResponse> handleHttpMessageNotReadableException(HttpMessageNotReadableException e) {
    return makeResponseEntity(RestException.badRequest(e.getMessage()));
  }

  @ExceptionHandler(DuplicateKeyException.class)
  public ResponseEntity<ErrorResponse> handleDuplicateKeyException(DuplicateKeyException e) {
    return makeResponseEntity(RestException.badRequest(e.getMessage()));
  }
}
