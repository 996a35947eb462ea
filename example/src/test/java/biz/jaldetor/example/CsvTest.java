/*
 * Tests CSV import and the two signed export links end to end. Import posts a multipart file as
 * admin. Each export first makes an authenticated call that returns a downloadUrl, then fetches
 * that URL with no Authorization header, which works because SecurityConfig permits the download
 * paths. The last test builds a link by hand with an HMAC to check that an expired link is
 * refused.
 */
package biz.jaldetor.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.net.URI;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

class CsvTest extends ApiTest {
  private ResultActions importCsv(String csv) throws Exception {
    // The part is named multipartFile, the name the import endpoint binds; the file has no content
    // type or original name.
    return mvc.perform(asAdmin(multipart("/users/import").file(new MockMultipartFile("multipartFile", csv.getBytes()))));
  }

  private String downloadUrl(String pathAndQuery) throws Exception {
    var response = mvc.perform(asAdmin(get(URI.create(pathAndQuery)))).andExpect(status().isOk())
        .andReturn().getResponse().getContentAsString();
    // Only the downloadUrl field is kept; it holds the path, the query and the token that the
    // later tests alter.
    return JsonPath.read(response, "$.downloadUrl");
  }

  private ResultActions download(String url) throws Exception {
    // No asAdmin here: the link has to work on its own signature.
    return mvc.perform(get(URI.create(url)));
  }

  @Test
  void importsASemicolonFileAndServesTheTemplate() throws Exception {
    // Semicolon-delimited file with two rows; the name filter then counts exactly those two.
    importCsv("loginId;name;role\nsemi1;Semicolon;USER\nsemi2;Semicolon;USER\n").andExpect(status().isOk());
    mvc.perform(asAdmin(get("/users")).param("name", "Semicolon")).andExpect(jsonPath("$.totalElements").value(2));

    // Fetched without a token. The template's first line is the three import headers joined by
    // semicolons and ended by CRLF.
    mvc.perform(get("/users/import/template")).andExpect(status().isOk())
        .andExpect(header().string("Content-Disposition", "attachment; filename=\"users-import-template.csv\""))
        .andExpect(content -> assertThat(content.getResponse().getContentAsString()).startsWith("loginId;name;role\r\n"));
  }

  @Test
  void importAcceptsCommasWithExtraColumnsAndRejectsOtherHeaders() throws Exception {
    // Comma delimiter and an extra note column are accepted, and one user is created from the
    // single row.
    importCsv("loginId,name,role,note\ncomma1,Comma,USER,x\n").andExpect(status().isOk());
    mvc.perform(asAdmin(get("/users")).param("name", "Comma")).andExpect(jsonPath("$.totalElements").value(1));
    // A misspelled header gives 400, and the message lists the headers that are expected.
    importCsv("login;name;role\nbad;Bad;USER\n").andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.message", containsString("[loginId, name, role]")));
  }

  @Test
  void bulkExportLinkDownloadsTheFilteredRowsWithAuditColumns() throws Exception {
    var id = createUser("bulk1", "Bulky", true);
    createUser("other1", "Other", true);
    // The lowercase filter bulky still matches Bulky through containsIgnoreCase, while Other is
    // left out, giving a header line plus one row.
    var csv = download(downloadUrl("/users/bulk-export?name=bulky")).andExpect(status().isOk())
        .andReturn().getResponse().getContentAsString();
    var lines = csv.split("\r\n");
    assertThat(lines).hasSize(2);
    // The first line begins with a byte order mark and separates the export headers with
    // semicolons.
    assertThat(lines[0]).isEqualTo("\ufeffid;loginId;name;role;createdBy;createdAt");
    // createdBy is admin because asAdmin made the request. createdAt prints as a date, a space,
    // then the time.
    assertThat(lines[1]).startsWith(id + ";bulk1;Bulky;USER;admin;").matches(".*;\\d{4}-\\d\\d-\\d\\d .*");
  }

  @Test
  void exportLinkDownloadsJustThoseIds() throws Exception {
    var first = createUser("byid1", "By Id", true);
    createUser("byid2", "By Id", true);
    // ids mixes the new user with id 1, which the expected line below shows is the seeded admin.
    var csv = download(downloadUrl("/users/export?ids=" + first + ",1")).andExpect(status().isOk())
        .andReturn().getResponse().getContentAsString();
    assertThat(csv).startsWith("\ufeffid;loginId;");
    // Three lines: the header plus the two requested rows; the second created user is not
    // included.
    assertThat(csv.split("\r\n")).hasSize(3).anyMatch(line -> line.startsWith(first + ";byid1;"))
        .anyMatch(line -> line.startsWith("1;admin;"));
  }

  @Test
  void exportLinksRejectChangedTokensFiltersIdsAndExpiredLinks() throws Exception {
    var bulk = downloadUrl("/users/bulk-export?name=x");
    // Any change to the token or to the signed filter value gives 403.
    download(bulk.replace("token=", "token=0")).andExpect(status().isForbidden());
    download(bulk.replace("name=x", "name=y")).andExpect(status().isForbidden());

    var byIds = downloadUrl("/users/export?ids=1,2");
    download(byIds.replace("ids=1,2", "ids=1,3")).andExpect(status().isForbidden());
    // 2,1 names the same users as 1,2 but is still refused, so the signature covers the exact id
    // text and its order.
    download(byIds.replace("ids=1,2", "ids=2,1")).andExpect(status().isForbidden());

    var expireAt = System.currentTimeMillis() - 1000;
    // Signs "1,2:" plus an expiry one second in the past, so the signature itself is valid and
    // only the expiry check can reject the link.
    var token = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, "example-export-key").hmacHex("1,2:" + expireAt);
    download("/users/export/download?ids=1,2&token=" + token + "&expireAt=" + expireAt).andExpect(status().isForbidden());
  }
}
