/*
 * Marks a method with one string value, kept at runtime so reflection can read both the mark and
 * its value.
 */
package biz.jaldetor.springframework.boot.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HasAuthority {
  String value();
}
