/*
 * Adds CSV import, an import template download and time-limited signed CSV export to a CRUD
 * service built on CrudService's repository, jdbcTemplate and buildSearchPredicate. Import opens
 * the upload once per candidate delimiter, checks that the header starts with the expected
 * columns, and passes all records to processCsvImport. Export takes two calls: a link call signs
 * the request's string form, or its joined ids, together with an expiry time using HMAC-SHA256.
 * The matching download call recomputes that signature, rejects a mismatch or an expired time, and
 * streams rows through writeEntityToCsvRow. Subclasses supply the filename prefix, the headers,
 * the row writer and the import processor, and each default throws a bad request.
 */
package biz.jaldetor.springframework.boot.jpa.crud;

import biz.jaldetor.springframework.boot.exception.RestException;
import biz.jaldetor.springframework.boot.jpa.fastpaging.QuerydslFastPagingRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class ExtendedCrudAbstractService<Entity, ID, Dto extends DataTransferObject<Entity>,
        Pageable extends PaginatedListRequest,
        Repository extends JpaRepository<Entity, ID> & QuerydslFastPagingRepository<Entity, ID>>
        extends CrudService<Entity, ID, Dto, Pageable, Repository> {

    /**
     * Link lifetime: 30 s is added as 30000 ms to the current time in both link generators.
     */
    protected static final Integer TOKEN_EXPIRE_IN_SECONDS = 30;

    /**
     * Rows fetched per repository query during filtered export.
     */
    protected static final Integer DEFAULT_PAGE_SIZE_FOR_EXPORT = 2000;

    /**
     * Minimum gap between consecutive export page queries.
     */
    protected static final Integer EXPORT_QUERY_INTERVAL_MILLIS = 100;

    /**
     * HMAC key used by computeDownloadToken for both signing and checking, so a link only verifies
     * where this property has the same value.
     */
    @Value("${jasypt.encryptor.password}")
    protected String saltKey;

    /**
     * Returns whatever processCsvImport returns for the first delimiter whose header matches.
     */
    @Transactional
    public String importCsvFile(MultipartFile multipartFile) {
        final List<String> delimiters = List.of(";", ",");
        final List<String> expectedHeader = Arrays.asList(getImportCsvHeaders());

        // Tries ";" first, then ","; an exception before the headers match moves on to the next
        // delimiter, one after it is the import's error.
        for (String delimiter : delimiters) {
            // Read in the catch block: false means this delimiter failed to parse or match, and
            // true means the import itself failed.
            boolean headersMatch = false;
            // The stream is reopened for each delimiter because the parser consumes it;
            // setHeader() with no names takes column names from the first row.
            try (InputStream inputStream = multipartFile.getInputStream();
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                 CSVParser csvParser = new CSVParser(bufferedReader, CSVFormat.DEFAULT.builder().setDelimiter(delimiter).setHeader().build())) {

                List<String> actualHeader = csvParser.getHeaderNames();

                headersMatch = isValidHeaders(actualHeader, expectedHeader);
                if (headersMatch) {
                    // getRecords loads every remaining row into memory before processing.
                    return processCsvImport(jdbcTemplate, csvParser.getRecords());
                }
            } catch (Exception e) {
                // Before the headers match, try with the next delimiter
                if (headersMatch) {
                    throw RestException.badRequest(e.getMessage());
                }
            }
        }

        // Reached when neither ";" nor "," produced a matching header.
        throw RestException.badRequest("Invalid CSV file, expected headers: " + expectedHeader);
    }

    /**
     * Accepts an exact match or extra trailing columns: with expected [a,b], actual [a,b,c]
     * passes, while [b,a] and [a] fail.
     */
    private boolean isValidHeaders(List<String> actualHeader, List<String> expectedHeader) {
        if (actualHeader.equals(expectedHeader)) return true;
        // Keeps the indexed loop below from reading past the end of a shorter header.
        if (actualHeader.size() < expectedHeader.size()) return false;

        for (int i = 0; i < expectedHeader.size(); i++) {
            if (!expectedHeader.get(i).equals(actualHeader.get(i))) return false;
        }

        return true;
    }

    /**
     * Sends a ";"-delimited file that holds the import header row and an empty record.
     */
    public void downloadCsvImportTemplate(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/csv");
        response.addHeader("Content-Disposition", "attachment; filename=\"" + getCsvFilenamePrefix() + "-import-template.csv\"");

        final String[] headers = getImportCsvHeaders();
        final CSVFormat csvFormat = CSVFormat.DEFAULT.builder().setDelimiter(";").setHeader(headers).build();

        try (PrintWriter printWriter = response.getWriter();
             CSVPrinter csvPrinter = new CSVPrinter(printWriter, csvFormat)) {

            csvPrinter.printRecord();
        } catch (Exception e) {
            throw RestException.badRequest(e.getMessage());
        }
    }

    /**
     * The token covers pageable.toString(), so the download must bind a Pageable whose string form
     * is identical; at now = 1000000 ms, expireAt is 1030000.
     */
    public String generateExportLink(HttpServletRequest request, Pageable pageable) {
        final Long expireAt = System.currentTimeMillis() + TOKEN_EXPIRE_IN_SECONDS * 1000;
        final String token = generateDownloadToken(pageable.toString(), expireAt);
        // fromRequest keeps the current scheme, host, path and query, so the filter parameters
        // carry over to the /download URL next to token and expireAt.
        final UriComponentsBuilder builder = ServletUriComponentsBuilder.fromRequest(request)
                .path("/download")
                .queryParam("token", token)
                .queryParam("expireAt", expireAt);

        return builder.toUriString();
    }

    public void downloadExportFile(HttpServletResponse response, String token, Long expireAt, Pageable pageable) {
        // Runs before any response header is set, so a rejected request gets no file headers.
        validateDownloadToken(pageable.toString(), expireAt, token);

        response.setContentType("text/csv; charset=UTF-8");
        response.addHeader("Content-Disposition", "attachment; filename=\"" + getCsvFilenamePrefix() + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".csv\"");

        final String[] headers = getExportCsvHeaders();
        final CSVFormat csvFormat = CSVFormat.DEFAULT.builder().setDelimiter(";").setHeader(headers).build();

        // The byte order mark lets spreadsheet readers detect UTF-8; it goes before the header row.
        try (PrintWriter printWriter = response.getWriter();
             CSVPrinter csvPrinter = new CSVPrinter(printWriter.append('\ufeff'), csvFormat)) {

            // A fixed ascending id sort with page size 2000 replaces the client's paging; 4500
            // matching rows are read as pages 0, 1 and 2, and the loop stops when page 2 reports
            // no next page.
            PageRequest pageRequest = PageRequest.of(0, DEFAULT_PAGE_SIZE_FOR_EXPORT, Sort.by(Sort.Direction.ASC, "id"));
            Page<Entity> page;
            long queryStartTime = System.currentTimeMillis();

            do {
                // The predicate is rebuilt from the same pageable for every page, so only
                // pageRequest advances.
                page = repository.findAllFastPaging(buildSearchPredicate(pageable), pageRequest);
                List<Entity> entities = page.getContent();

                for (Entity entity : entities) {
                    try {
                        writeEntityToCsvRow(csvPrinter, entity);
                    } catch (Exception ignore) {
                    }
                }

                // Throttle page queries to at most one per interval
                long queryElapsedTime = System.currentTimeMillis() - queryStartTime;
                // The elapsed time covers the query and row writing; a page that took 30 ms sleeps
                // 70 ms, and one that took 150 ms does not sleep.
                if (queryElapsedTime < EXPORT_QUERY_INTERVAL_MILLIS) {
                    try {
                        Thread.sleep(EXPORT_QUERY_INTERVAL_MILLIS - queryElapsedTime);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so that callers further up can still see it.
                        Thread.currentThread().interrupt();
                    }
                }
                // Reset after the sleep so the next measurement starts with the next query.
                queryStartTime = System.currentTimeMillis();
                // Flushing per page sends each page's rows to the client as they are produced.
                csvPrinter.flush();
                // next() keeps the size and sort and moves to the next page index.
                pageRequest = pageRequest.next();
            } while (page.hasNext());
        } catch (Exception e) {
            throw RestException.badRequest(e.getMessage());
        }
    }

    /**
     * Ids [3,7] are signed as "3,7", and the same string goes into the ids parameter so the
     * download can rebuild it; the builder starts from the request path only, so the link has no
     * scheme or host.
     */
    public String generateExportLinkByIds(HttpServletRequest request, List<ID> ids) {
        final Long expireAt = System.currentTimeMillis() + TOKEN_EXPIRE_IN_SECONDS * 1000;
        final String token = generateDownloadToken(ids.stream().map(String::valueOf).collect(Collectors.joining(",")), expireAt);
        final UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(request.getRequestURI())
                .path("/download")
                .queryParam("ids", ids.stream().map(String::valueOf).collect(Collectors.joining(",")))
                .queryParam("token", token)
                .queryParam("expireAt", expireAt);

        return builder.toUriString();
    }

    public void downloadExportFileByIds(HttpServletResponse response, String token, Long expireAt, List<ID> ids) {
        // The rebuilt string must match the signed one exactly, including the order of the ids.
        validateDownloadToken(ids.stream().map(String::valueOf).collect(Collectors.joining(",")), expireAt, token);

        // A single lookup; ids that are not found are absent, and the result order is not tied to
        // the order of ids.
        List<Entity> entities = repository.findAllById(ids);
        response.setContentType("text/csv; charset=UTF-8");
        response.addHeader("Content-Disposition", "attachment; filename=\"" + getCsvFilenamePrefix() + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".csv\"");

        final String[] headers = getExportCsvHeaders();
        final CSVFormat csvFormat = CSVFormat.DEFAULT.builder().setDelimiter(";").setHeader(headers).build();

        try (PrintWriter printWriter = response.getWriter();
             CSVPrinter csvPrinter = new CSVPrinter(printWriter.append('\ufeff'), csvFormat)) { //BOM

            for (Entity entity : entities) {
                try {
                    writeEntityToCsvRow(csvPrinter, entity);
                } catch (Exception ignore) {
                }
            }
            csvPrinter.flush();
        } catch (Exception e) {
            throw RestException.badRequest(e.getMessage());
        }
    }

    /**
     * Overridable entry point for signing; validation recomputes through computeDownloadToken
     * directly.
     */
    protected String generateDownloadToken(String text, Long expireAt) {
        return computeDownloadToken(text, expireAt);
    }

    private String computeDownloadToken(String text, Long expireAt) {
        // Hex HMAC-SHA256 of "text:expireAt", for example "3,7:1030000", which gives 64 lowercase
        // hex characters.
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, saltKey)
                .hmacHex(String.format("%s:%d", text, expireAt));
    }

    protected void validateDownloadToken(String text, Long expireAt, String token) {
        // Expiry is checked first; a time already past is rejected before the signature is
        // computed.
        if (new Date(expireAt).before(new Date())) {
            throw RestException.forbidden("The provided token is invalid");
        }

        // A null token is rejected before getBytes, and MessageDigest.isEqual compares the two
        // byte arrays in full.
        if (token == null || !MessageDigest.isEqual(
                computeDownloadToken(text, expireAt).getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8))) {
            throw RestException.forbidden("The provided token is invalid");
        }
    }

    /**
     * Subclasses must override each hook that their import or export path reaches.
     */
    protected String getCsvFilenamePrefix() {
        throw RestException.badRequest("getCsvFilenamePrefix isn't implemented yet");
    }

    protected String[] getExportCsvHeaders() {
        throw RestException.badRequest("getExportCsvHeaders isn't implemented yet");
    }

    protected String[] getImportCsvHeaders() {
        throw RestException.badRequest("getImportCsvHeaders isn't implemented yet");
    }

    @SuppressWarnings("unused")
    protected void writeEntityToCsvRow(CSVPrinter csvPrinter, Entity entity) throws IOException {
        throw RestException.badRequest("writeEntityToCsvRow isn't implemented yet");
    }

    @SuppressWarnings("unused")
    protected String processCsvImport(JdbcTemplate jdbcTemplate, List<CSVRecord> records) {
        throw RestException.badRequest("processCsvImport isn't implemented yet");
    }
}
