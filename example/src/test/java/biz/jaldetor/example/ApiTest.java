/*
 * Base for the example's integration tests. It boots the full application with MockMvc and offers
 * two helpers. One signs a request as the seeded admin by calling AuthService directly; the other
 * creates a user through POST /users and returns the new id.
 */
package biz.jaldetor.example;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The example application with its seeded admin; every test makes its own users.
 */
@SpringBootTest
@AutoConfigureMockMvc
abstract class ApiTest {
  @Autowired
  protected MockMvc mvc;

  @Autowired
  protected AuthService authService;

  protected MockHttpServletRequestBuilder asAdmin(MockHttpServletRequestBuilder request) {
    // Calls authenticate directly, skipping the API-key-protected endpoint, and logs in afresh for
    // each request it signs.
    return request.header(HttpHeaders.AUTHORIZATION, "Bearer " + authService.authenticate("admin", "admin123"));
  }

  protected long createUser(String loginId, String name, boolean enabled) throws Exception {
    // Values are inserted without JSON escaping, so login ids and names must not contain quotes.
    // Every user made here has password secret and role USER.
    var body = String.format("{\"loginId\":\"%s\",\"password\":\"secret\",\"name\":\"%s\",\"role\":\"USER\",\"enabled\":%s}", loginId, name, enabled);
    var response = mvc.perform(asAdmin(post("/users")).contentType(MediaType.APPLICATION_JSON).content(body))
        .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    // JsonPath may return an Integer or a Long depending on the value, so it is read through
    // Number.
    return ((Number) JsonPath.read(response, "$.id")).longValue();
  }
}
