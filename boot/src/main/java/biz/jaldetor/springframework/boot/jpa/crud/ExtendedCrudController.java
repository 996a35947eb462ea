/*
 * Adds CSV import and export endpoints to CrudController, each delegating to an
 * ExtendedCrudAbstractService. Export takes two steps. A request with an authority check returns a
 * map holding a downloadUrl. A separate download endpoint then receives a token and an expireAt
 * value, together with the same paging filters or ID list. The download endpoints and the template
 * download call no authorizationService check and declare no bearerAuth requirement.
 */
package biz.jaldetor.springframework.boot.jpa.crud;

import biz.jaldetor.springframework.boot.jpa.fastpaging.QuerydslFastPagingRepository;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springdoc.core.annotations.ParameterObject;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

public abstract class ExtendedCrudController<
    Entity,
    ID,
    Dto extends DataTransferObject<Entity>,
    Pageable extends PaginatedListRequest,
    Repository extends JpaRepository<Entity, ID> & QuerydslFastPagingRepository<Entity, ID>,
    Service extends ExtendedCrudAbstractService<Entity, ID, Dto, Pageable, Repository>>
    extends CrudController<Entity, ID, Dto, Pageable, Repository, Service> {

  @PostMapping(value = "/import", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
  @Operation(
      summary = "Import entities",
      description = "Imports entities from a CSV file. The file should match the required format.",
      security = {@SecurityRequirement(name = "bearerAuth")}
  )
  public void importCsvFile(HttpServletRequest request,
                            MultipartFile multipartFile) {
    // Checks the IMPORT_ name, for example "IMPORT_USER"; parsing and saving of the uploaded CSV
    // happen in the service.
    authorizationService.hasAuthority("IMPORT_" + getAuthoritySuffix());
    service.importCsvFile(multipartFile);
  }

  @GetMapping("/import/template")
  @Operation(
      summary = "Download template for importing entities",
      description = "Downloads the template CSV file that should be used for importing entities."
  )
  public void downloadCsvImportTemplate(HttpServletRequest request, HttpServletResponse response) {
    // No authority check here. The service receives the raw response and the method returns
    // nothing, so any file content is written by the service.
    service.downloadCsvImportTemplate(request, response);
  }

  @GetMapping("/bulk-export")
  @Operation(
      summary = "Export entities (bulk)",
      description = "Generates a download link for exporting entities based on the pagination and filtering parameters.",
      security = {@SecurityRequirement(name = "bearerAuth")}
  )
  public Map<String, String> generateExportLink(HttpServletRequest request,
                                                @Valid @ParameterObject Pageable pageable) {
    // BULK_EXPORT_ is a separate name from EXPORT_, so a role can be given the ID-based export
    // without the filtered bulk export, or the reverse.
    authorizationService.hasAuthority("BULK_EXPORT_" + getAuthoritySuffix());

    // The link is wrapped in a one-entry map so the JSON body reads {"downloadUrl": ...}.
    var result = new HashMap<String, String>();
    result.put("downloadUrl", service.generateExportLink(request, pageable));
    return result;
  }

  @GetMapping("/bulk-export/download")
  @Operation(
      summary = "Download exported CSV file",
      description = "Downloads the CSV file that was generated for the export, based on the provided token and pagination parameters."
  )
  public void downloadExportFile(HttpServletResponse response,
                                 @RequestParam String token,
                                 @RequestParam Long expireAt,
                                 @Valid @ParameterObject Pageable pageable) {
    // The token, expireAt and paging filters are passed together to the service, which decides
    // from them what to write into the response.
    service.downloadExportFile(response, token, expireAt, pageable);
  }

  @GetMapping("/export")
  @Operation(
      summary = "Export entities by IDs",
      description = "Generates a download link for exporting specific entities based on the provided list of IDs.",
      security = {@SecurityRequirement(name = "bearerAuth")}
  )
  public Map<String, String> generateExportLinkByIds(HttpServletRequest request,
                                                     @RequestParam List<ID> ids) {
    // Checks EXPORT_ plus the suffix for the ID-based export, for example "EXPORT_USER".
    authorizationService.hasAuthority("EXPORT_" + getAuthoritySuffix());

    var result = new HashMap<String, String>();
    // Returns the same one-entry downloadUrl map as the bulk export.
    result.put("downloadUrl", service.generateExportLinkByIds(request, ids));
    return result;
  }

  @GetMapping("/export/download")
  @Operation(
      summary = "Download exported file for selected IDs",
      description = "Downloads the exported file that was previously generated for the provided list of entity IDs."
  )
  public void downloadExportFileByIds(HttpServletResponse response,
                                      @RequestParam String token,
                                      @RequestParam Long expireAt,
                                      @RequestParam List<ID> ids) {
    // Like the bulk download, this passes the token, expireAt and ID list to the service with no
    // authority check here.
    service.downloadExportFileByIds(response, token, expireAt, ids);
  }
}
