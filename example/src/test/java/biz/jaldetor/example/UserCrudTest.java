/*
 * Tests the inherited CRUD endpoints through the user resource: filtered and paged listing, the
 * create, read, update and delete cycle, deleting several ids, the page-size cap, and the status
 * and JSON of errors. Every test creates users with its own login ids and names, so counts
 * filtered by name are not affected by other tests.
 */
package biz.jaldetor.example;

import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class UserCrudTest extends ApiTest {
  @Test
  void listFiltersByNameAndPagesNewestFirst() throws Exception {
    createUser("list1", "Lister One", true);
    createUser("list2", "Lister Two", true);
    var newest = createUser("list3", "LISTER Three", true);
    // Three matches at two per page give two pages, and the last one created comes first, so the
    // default order is newest first.
    mvc.perform(asAdmin(get("/users")).param("name", "lister").param("pageSize", "2"))
        .andExpect(jsonPath("$.content[0].id").value(newest))
        .andExpect(jsonPath("$.totalElements").value(3))
        .andExpect(jsonPath("$.totalPages").value(2));
    // pageNum counts from 1: page 2 of size 2 holds only the third, oldest match, list1.
    mvc.perform(asAdmin(get("/users")).param("name", "lister").param("pageNum", "2").param("pageSize", "2"))
        .andExpect(jsonPath("$.content[*].loginId").value("list1"));
  }

  @Test
  void createReadUpdateAndDelete() throws Exception {
    var id = createUser("crud", "Crud User", true);
    // The password was sent on create but is absent from the response.
    mvc.perform(asAdmin(get("/users/" + id))).andExpect(status().isOk())
        .andExpect(jsonPath("$.loginId").value("crud"))
        .andExpect(jsonPath("$.password").doesNotExist());
    // The PUT body has no password, so the stored one is kept while the name changes.
    mvc.perform(asAdmin(put("/users/" + id)).contentType(MediaType.APPLICATION_JSON)
            .content("{\"loginId\":\"crud\",\"name\":\"Renamed\",\"role\":\"USER\",\"enabled\":true}"))
        .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Renamed"));
    mvc.perform(asAdmin(delete("/users/" + id))).andExpect(status().isOk());
    // After delete the same id reads as 404.
    mvc.perform(asAdmin(get("/users/" + id))).andExpect(status().isNotFound());
  }

  @Test
  void deleteSeveralRejectsOnlyUnknownIdsAndDeletesTheKnownOnesOfAMix() throws Exception {
    var first = createUser("many1", "Many", true);
    var second = createUser("many2", "Many", true);
    // When none of the ids exist the answer is 400. When some exist, the known ones are deleted
    // and the unknown one does not stop the request.
    mvc.perform(asAdmin(delete("/users")).param("ids", "990001,990002")).andExpect(status().isBadRequest());
    mvc.perform(asAdmin(delete("/users")).param("ids", first + "," + second + ",990003")).andExpect(status().isOk());
    mvc.perform(asAdmin(get("/users")).param("name", "Many")).andExpect(jsonPath("$.totalElements").value(0));
  }

  @Test
  void pageSizeOver1000FallsBackTo25() throws Exception {
    // Imports 26 rows by CSV, one more than the fallback size of 25, so a capped page can be told
    // apart from the full set.
    var csv = new StringBuilder("loginId;name;role\n");
    for (int i = 0; i < 26; i++) {
      csv.append("pager").append(i).append(";Pager;USER\n");
    }
    mvc.perform(asAdmin(multipart("/users/import").file(new MockMultipartFile("multipartFile", csv.toString().getBytes()))))
        .andExpect(status().isOk());
    // 1001 exceeds the limit, so only 25 rows come back while the total stays 26.
    mvc.perform(asAdmin(get("/users")).param("name", "Pager").param("pageSize", "1001"))
        .andExpect(jsonPath("$.content", hasSize(25)))
        .andExpect(jsonPath("$.totalElements").value(26));
    // 1000 is still allowed and returns all 26 rows.
    mvc.perform(asAdmin(get("/users")).param("name", "Pager").param("pageSize", "1000"))
        .andExpect(jsonPath("$.content", hasSize(26)));
  }

  @Test
  void errorsAreJsonWithTheirStatus() throws Exception {
    // An unknown id gives 404, with the status repeated in the body.
    mvc.perform(asAdmin(get("/users/990000"))).andExpect(status().isNotFound())
        .andExpect(jsonPath("$.status").value(404));
    // A name of a single space breaks @NotBlank and gives 400 with this message.
    mvc.perform(asAdmin(post("/users")).contentType(MediaType.APPLICATION_JSON)
            .content("{\"loginId\":\"blank\",\"name\":\" \",\"role\":\"USER\"}"))
        .andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.message").value("'name' is required and cannot be empty"));
    // abc cannot convert to the Long id, so the request is a 400 rather than a 404.
    mvc.perform(asAdmin(get("/users/abc"))).andExpect(status().isBadRequest());
    mvc.perform(asAdmin(post("/users")).contentType(MediaType.APPLICATION_JSON).content("{not json"))
        .andExpect(status().isBadRequest());
    // PATCH has no mapping on this path, so the answer is 405.
    mvc.perform(asAdmin(patch("/users/1"))).andExpect(status().isMethodNotAllowed());
    mvc.perform(asAdmin(get("/nothing-here"))).andExpect(status().isNotFound());
    // A second create with the same login id breaks the unique column. It surfaces as a 500 whose
    // message is the generic reason phrase, not the database error.
    createUser("twin", "Twin", true);
    mvc.perform(asAdmin(post("/users")).contentType(MediaType.APPLICATION_JSON)
            .content("{\"loginId\":\"twin\",\"name\":\"Twin\",\"role\":\"USER\"}"))
        .andExpect(status().isInternalServerError())
        .andExpect(jsonPath("$.message").value("Internal Server Error"));
  }
}
