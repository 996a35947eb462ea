/*
 * Tests the example's security end to end: logging in through the API-key-protected endpoint,
 * using the token as a Bearer, authorities per role, login and token failures with their messages,
 * and the version header. Most tests run MockMvc against the full application. The last builds a
 * reduced context with ApplicationContextRunner to check that beans refuse to start without their
 * configuration keys.
 */
package biz.jaldetor.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItems;
import static org.mockito.Mockito.mock;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import biz.jaldetor.springframework.boot.config.security.TokenAbstractService;
import biz.jaldetor.springframework.boot.config.security.UserContext;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.ResultActions;

class SecurityTest extends ApiTest {
  private ResultActions login(String loginId, String password) throws Exception {
    // Sends the API key in the x-api-key header and the credentials as a JSON body; the login and
    // password are inserted unescaped.
    return mvc.perform(post("/users/authenticate").header("x-api-key", "example-api-key")
        .contentType(MediaType.APPLICATION_JSON)
        .content(String.format("{\"loginId\":\"%s\",\"password\":\"%s\"}", loginId, password)));
  }

  private ResultActions getWithToken(String path, String token) throws Exception {
    return mvc.perform(get(path).header(HttpHeaders.AUTHORIZATION, "Bearer " + token));
  }

  @Test
  void loginGivesATokenThatWorksAsBearer() throws Exception {
    var response = login("admin", "admin123").andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    // The returned token is sent back as a Bearer to a path that needs READ_USER, proving it
    // carries the admin's authorities.
    getWithToken("/users/me", JsonPath.read(response, "$.token")).andExpect(status().isOk());
  }

  @Test
  void protectedPathsNeedABearerTokenButLoginAndApiDocsDoNot() throws Exception {
    // With no header the request stays unauthenticated, and the answer is a 401 JSON ErrorResponse
    // with a fixed message.
    mvc.perform(get("/users")).andExpect(status().isUnauthorized())
        .andExpect(jsonPath("$.status").value(401))
        .andExpect(jsonPath("$.message").value("Authentication is required to access this resource"));
    // API docs are open without a token.
    mvc.perform(get("/v3/api-docs")).andExpect(status().isOk());
  }

  @Test
  void profileGivesTheLoginIdAndTheAuthoritiesOfTheRole() throws Exception {
    mvc.perform(asAdmin(get("/users/me"))).andExpect(status().isOk())
        .andExpect(jsonPath("$.loginId").value("admin"))
        .andExpect(jsonPath("$.authorities", hasItems("READ_USER", "CREATE_USER", "UPDATE_USER", "DELETE_USER",
            "IMPORT_USER", "EXPORT_USER", "BULK_EXPORT_USER")));
    // A token made directly for role USER yields exactly READ_USER and nothing more, since
    // contains demands the whole list.
    getWithToken("/users/me", authService.createJwtToken(new UserContext(5L, "reader", "USER")))
        .andExpect(jsonPath("$.authorities", contains("READ_USER")));
  }

  @Test
  void tokenClaimsAndKeyPairRoundTrip() {
    // Every field of the six-argument UserContext survives a create and validate round trip.
    var context = authService.validateJwtToken(
        authService.createJwtToken(new UserContext(7L, "jane", "Jane Roe", "USER", 3L, "Acme")));
    assertThat(context).usingRecursiveComparison().isEqualTo(new UserContext(7L, "jane", "Jane Roe", "USER", 3L, "Acme"));

    // keys[0] decodes as the public key and keys[1] as the private key; equal RSA moduli show the
    // two belong to one pair.
    var keys = TokenAbstractService.generateBase64EncodedRsaKeyPair();
    assertThat(TokenAbstractService.decodeBase64ToPublicKey(keys[0]).getModulus())
        .isEqualTo(TokenAbstractService.decodeBase64ToPrivateKey(keys[1]).getModulus());
  }

  @Test
  void everyResponseCarriesTheApiVersion() throws Exception {
    // The header is present on a 401 as well as on a successful response.
    mvc.perform(get("/users")).andExpect(header().string("X-API-Version", "1.0.0"));
    mvc.perform(asAdmin(get("/users/me"))).andExpect(header().string("X-API-Version", "1.0.0"));
  }

  @Test
  void apiKeyIsRequiredAndChecked() throws Exception {
    var body = "{\"loginId\":\"admin\",\"password\":\"admin123\"}";
    // No key gives 401 and a wrong key gives 403.
    mvc.perform(post("/users/authenticate").contentType(MediaType.APPLICATION_JSON).content(body))
        .andExpect(status().isUnauthorized());
    mvc.perform(post("/users/authenticate").header("x-api-key", "wrong").contentType(MediaType.APPLICATION_JSON).content(body))
        .andExpect(status().isForbidden());
    // The key is also accepted as the token query parameter instead of the header.
    mvc.perform(post("/users/authenticate").param("token", "example-api-key").contentType(MediaType.APPLICATION_JSON).content(body))
        .andExpect(status().isOk());
  }

  @Test
  void loginRejectsADisabledAccountAnUnknownUserAndAWrongPassword() throws Exception {
    createUser("sleeper", "Sleeper", false);
    // The password is right for this disabled account, so the failure comes from the enabled
    // check, with its own message.
    login("sleeper", "secret").andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.message").value("Your account is not activated yet"));
    login("admin", "wrong").andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.message").value("Username or password doesn't match"));
    // An unknown login gets the same 400 and message as a wrong password for a real one.
    login("nobody", "wrong").andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.message").value("Username or password doesn't match"));
  }

  @Test
  void badTokensAndMissingAuthorities() throws Exception {
    var token = authService.authenticate("admin", "admin123");
    // Changes the character ten places from the end, which lies inside the signature segment. It
    // picks B when that character is A, so the token always really changes.
    int at = token.length() - 10;
    var forged = token.substring(0, at) + (token.charAt(at) == 'A' ? 'B' : 'A') + token.substring(at + 1);
    // A well-formed token with a bad signature gives 403 with a signature message, while text that
    // is not a JWT at all gives 400.
    getWithToken("/users", forged).andExpect(status().isForbidden())
        .andExpect(jsonPath("$.message").value("Token signature verification failed"));
    getWithToken("/users", "not-a-jwt").andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.message").value("Unable to parse or validate the token"));

    // GUEST goes to the inherited role mapping. The token is valid, but both paths still give 403,
    // so that role lacks the authorities they need.
    var guest = authService.createJwtToken(new UserContext(9L, "guest", "GUEST"));
    getWithToken("/users", guest).andExpect(status().isForbidden());
    getWithToken("/users/me", guest).andExpect(status().isForbidden());
  }

  @Test
  void startRefusesWithoutTheApiKeyOrTheExportLinkKey() {
    var keys = TokenAbstractService.generateBase64EncodedRsaKeyPair();
    // A minimal context holding only the JWT keys, mocked repository and JDBC beans, and a real
    // encoder, so each service's own startup checks decide the outcome.
    var runner = new ApplicationContextRunner()
        .withUserConfiguration(PropertyPlaceholderAutoConfiguration.class)
        .withPropertyValues("app.jwt.publicKey=" + keys[0], "app.jwt.privateKey=" + keys[1])
        .withBean(UserRepository.class, () -> mock(UserRepository.class))
        .withBean(JdbcTemplate.class, () -> mock(JdbcTemplate.class))
        .withBean(PasswordEncoder.class, BCryptPasswordEncoder::new);
    // AuthService fails naming app.apiKey, and UserService fails naming jasypt.encryptor.password,
    // since neither property is supplied.
    runner.withBean(AuthService.class)
        .run(context -> assertThat(context).getFailure().rootCause().hasMessageContaining("app.apiKey"));
    runner.withBean(UserService.class)
        .run(context -> assertThat(context).getFailure().rootCause().hasMessageContaining("jasypt.encryptor.password"));
  }
}
