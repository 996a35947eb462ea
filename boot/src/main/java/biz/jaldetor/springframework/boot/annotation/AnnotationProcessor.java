/*
 * Enforces two method annotations with AspectJ advice that runs before each annotated Spring bean
 * method. RequiresApiKey checks the current HTTP request for an API key, and HasAuthority checks
 * the signed-in user's authorities against the annotation's value. Both checks are done by the
 * injected AuthorizationAbstractService, and any exception it throws stops the call before the
 * target method body runs.
 */
package biz.jaldetor.springframework.boot.annotation;

import biz.jaldetor.springframework.boot.config.security.AuthorizationAbstractService;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
@AllArgsConstructor
public class AnnotationProcessor {

    private final AuthorizationAbstractService authorizationService;

    @Before("@annotation(biz.jaldetor.springframework.boot.annotation.RequiresApiKey)")
    public void requiresApiKey() throws Throwable {
        // Retrieve the HttpServletRequest from the RequestContextHolder.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder
                .currentRequestAttributes();
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // current thread, so this advice works only on request-handling threads.
        HttpServletRequest request = requestAttributes.getRequest();
        // The call returns nothing; a missing or wrong key shows up only as the exception the
        // service throws.
        authorizationService.hasApiKey(request);
    }

    @Before("@annotation(biz.jaldetor.springframework.boot.annotation.HasAuthority)")
    public void hasAuthority(JoinPoint joinPoint) throws Throwable {
        // Retrieve the annotation.
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        // Reads the required authority string from the HasAuthority annotation on the intercepted
        // method.
        HasAuthority hasAuthority = signature.getMethod().getAnnotation(HasAuthority.class);
        authorizationService.hasAuthority(hasAuthority.value());
    }

}
