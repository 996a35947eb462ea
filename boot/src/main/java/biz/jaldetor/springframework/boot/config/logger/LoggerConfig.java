package biz.jaldetor.springframework.boot.config.logger;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * A filter that intercepts incoming HTTP requests and logs details about each
 * request: the HTTP method, request URI, response status, and the time taken
 * to process the request. It also generates an 8-character alphabetic request
 * ID and records the client's IP address in the MDC (Mapped Diagnostic
 * Context), so they are available during logging, and adds the API version
 * from the application properties as a response header. The filter is
 * registered as a Spring Bean via @Component, and
 * @Order(Ordered.HIGHEST_PRECEDENCE) makes it run before other filters in the
 * filter chain.
 */
@Slf4j
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class LoggerConfig extends OncePerRequestFilter {
  /**
   * MDC keys; log patterns must use these exact names to print the values.
   */
  public static final String REQUEST_ID = "requestId";
  public static final String CLIENT_IP = "clientIp";
  /**
   * Sent as X-API-Version on every response; 1.0.0 when the property is unset.
   */
  @Value("${app.apiVersion:1.0.0}")
  protected String apiVersion;

  @Override
  protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws ServletException, IOException {
    // Eight random letters, e.g. "kQzRtAbc"; not guaranteed unique across requests.
    String requestId = RandomStringUtils.randomAlphabetic(8);
    String clientIp = getClientIpAddress(request);
    MDC.put(REQUEST_ID, requestId);
    MDC.put(CLIENT_IP, clientIp);

    Instant start = Instant.now();
    try {
      // Added before the chain runs, because headers can no longer be set once the response is
      // committed.
      response.addHeader("X-API-Version", apiVersion);
      filterChain.doFilter(request, response);
    } finally {
      // Logged in finally so failing requests also get a line, with whatever status was set by
      // then.
      Instant finish = Instant.now();
      log.info("Processed request [{}] {} (status={}, time={}ms)", request.getMethod(), request.getRequestURI(), response.getStatus(), Duration.between(start, finish).toMillis());
      MDC.clear();
    }
  }

  private static String getClientIpAddress(HttpServletRequest request) {
    String ip = request.getHeader("X-Forwarded-For");
    // The header is taken as-is; behind several proxies it holds the whole comma-separated list.
    if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
      ip = request.getRemoteAddr();
    }
    return ip;
  }
}
