package biz.jaldetor.springframework.boot.annotation;

import biz.jaldetor.springframework.boot.config.security.AuthorizationService;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Advice runs before any method carrying RequiresApiKey or HasAuthority; a check that throws stops
 * the call before the method body runs.
 */
@Aspect
@Component
@AllArgsConstructor
public class AnnotationProcessor {
  private final AuthorizationService authorizationService;

  @Before("@annotation(biz.jaldetor.springframework.boot.annotation.RequiresApiKey)")
  public void requiresApiKey() throws Throwable {
    // Throws IllegalStateException when no request is bound to the current thread, so annotated
    // methods must run inside a web request.
    ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
    HttpServletRequest request = requestAttributes.getRequest();
    authorizationService.hasApiKey(request);
  }

  @Before("@annotation(biz.jaldetor.springframework.boot.annotation.HasAuthority)")
  public void hasAuthority(JoinPoint joinPoint) throws Throwable {
    MethodSignature signature = (MethodSignature) joinPoint.getSignature();
    // The pointcut only matches methods with this annotation, so it is present here.
    HasAuthority annotation = signature.getMethod().getAnnotation(HasAuthority.class);
    authorizationService.hasAuthority(annotation.value());
  }
}
