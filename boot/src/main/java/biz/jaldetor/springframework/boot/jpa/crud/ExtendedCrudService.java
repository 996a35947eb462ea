/*
 * Adds CSV import and export to a CRUD service. Import reads a semicolon-separated upload, checks
 * its header row against getImportCsvHeaders and passes the records to processCsvImport inside one
 * transaction. Export takes two requests: generateExportLink or generateExportLinkByIds signs the
 * query parameters and an expiry time with HMAC-SHA256 and returns a /download URL. The matching
 * download method then recomputes that signature before streaming rows through
 * writeEntityToCsvRow. The filename, header, row and import hooks throw a bad-request error unless
 * a subclass overrides them.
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

public abstract class ExtendedCrudService<
        Entity,
        ID,
        Dto extends DataTransferObject<Entity>,
        Pageable extends PaginatedListRequest,
        Repository extends JpaRepository<Entity, ID> &
        QuerydslFastPagingRepository<Entity, ID>>
        extends CrudService<Entity, ID, Dto, Pageable, Repository> {

    /**
     * Lifetime of a download link: 30 seconds becomes 30000 milliseconds added to the current
     * time.
     */
    protected static final Integer TOKEN_EXPIRE_IN_SECONDS = 30;
    protected static final Integer DEFAULT_PAGE_SIZE_FOR_EXPORT = 2000;
    /**
     * Minimum gap in milliseconds between consecutive page queries during a filtered export.
     */
    protected static final Integer EXPORT_QUERY_INTERVAL_MILLIS = 100;

    /**
     * HMAC key for signing and checking download tokens; a link signed under one key fails
     * validation under another.
     */
    @Value("${jasypt.encryptor.password}")
    protected String saltKey;

    /**
     * Import data from csv file
     */
    @Transactional
    public void importCsvFile(MultipartFile file) {
        // The first line of the file supplies the header names and columns split on semicolons;
        // all three readers close when the block exits.
        try (var inputStream = file.getInputStream();
             var bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
             var csvParser = new CSVParser(bufferedReader, CSVFormat.DEFAULT.builder()
                     .setDelimiter(";")
                     .setHeader()
                     .build())) {
            var actualHeaders = csvParser.getHeaderNames();
            var expectedHeaders = Arrays.asList(this.getImportCsvHeaders());

            // Compares ordered lists, so reordered columns, an extra column or a change of case
            // all reject the file.
            if (!actualHeaders.equals(expectedHeaders)) {
                throw RestException.badRequest("Invalid CSV file. Expected headers: " + expectedHeaders + ", but got: " + actualHeaders);
            }
            // Loads every record into memory first; processCsvImport receives them in file order.
            var records = csvParser.getRecords();
            this.processCsvImport(jdbcTemplate, records);
        } catch (Exception ex) {
            // Every failure, including the header mismatch above, is rethrown as a bad request
            // carrying only the message; being unchecked, it makes @Transactional roll back.
            throw RestException.badRequest(ex.getMessage());
        }
    }

    /**
     * Download empty import file
     */
    public void downloadCsvImportTemplate(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/csv");
        response.addHeader("Content-Disposition", "attachment; filename=\"" +
                this.getCsvFilenamePrefix() +
                "-import-template.csv\"");

        var headers = this.getImportCsvHeaders();
        var csvFormat = CSVFormat.DEFAULT.builder()
                .setDelimiter(";").setHeader(headers).build();
        try (var writer = response.getWriter();
             var csvPrinter = new CSVPrinter(writer, csvFormat)) {
            csvPrinter.printRecord();
        } catch (Exception ex) {
            throw RestException.badRequest(ex.getMessage());
        }
    }

    /**
     * Generate export link
     */
    public String generateExportLink(HttpServletRequest request, Pageable pageable) {
        // Example: a link built at 1,000,000 ms expires at 1,030,000 ms; expireAt is part of the
        // signed message, so editing it in the URL invalidates the token.
        var expireAt = System.currentTimeMillis() + TOKEN_EXPIRE_IN_SECONDS * 1000;
        // Signs pageable.toString(), so the download request must rebuild a Pageable with an
        // identical toString() or validation fails.
        var token = this.generateDownloadToken(pageable.toString(), expireAt);
        // Keeps the current path and query string and appends /download, so the filter parameters
        // travel alongside token and expireAt.
        var builder = ServletUriComponentsBuilder.fromRequest(request)
                .path("/download")
                .queryParam("token", token)
                .queryParam("expireAt", expireAt);
        return builder.toUriString();
    }

    /**
     * Export data to csv file
     */
    public void downloadExportFile(HttpServletResponse response, String token, Long expireAt, Pageable pageable) {
        // Runs before any header or body is written, so a rejected token sends no partial file.
        this.validateDownloadToken(pageable.toString(), expireAt, token);
        response.setContentType("text/csv; charset=UTF-8");
        response.addHeader("Content-Disposition", "attachment; filename=\"" +
                this.getCsvFilenamePrefix() + "-" +
                new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".csv\"");
        var headers = this.getExportCsvHeaders();
        var csvFormat = CSVFormat.DEFAULT.builder()
                .setDelimiter(";").setHeader(headers).build();
        // byte order mark, so spreadsheet apps read the file as UTF-8; written before the header
        try (var writer = response.getWriter();
             var csvPrinter = new CSVPrinter(writer.append('\ufeff'), csvFormat)) {

            // Sorting by ascending id keeps consecutive page requests walking the rows in a fixed
            // order.
            var currentPage = PageRequest.of(0, DEFAULT_PAGE_SIZE_FOR_EXPORT, Sort.by(Sort.Direction.ASC, "id"));

            var lastQueryAt = System.currentTimeMillis();

            Page<Entity> page;
            do {
                page = this.repository.findAllFastPaging(this.buildSearchPredicate(pageable), currentPage);
                var pageRows = page.getContent();

                for (Entity row : pageRows) {
                    try {
                        // A row whose writing throws is dropped and the export continues with the
                        // next row.
                        writeEntityToCsvRow(csvPrinter, row);
                    } catch (Exception ignored) {
                    }
                }
                // keep at least EXPORT_QUERY_INTERVAL_MILLIS between page queries
                var timeTaken = System.currentTimeMillis() - lastQueryAt;
                // Example: if the query, writing and flush took 30 ms, the thread sleeps 70 ms; at
                // 100 ms or more it does not sleep.
                if (timeTaken < EXPORT_QUERY_INTERVAL_MILLIS) {
                    try {
                        Thread.sleep(EXPORT_QUERY_INTERVAL_MILLIS - timeTaken);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and moves on to the next page without the
                        // remaining wait.
                        Thread.currentThread().interrupt();
                    }
                }
                // The timer restarts after any wait, so the next measured interval covers query,
                // writing and flushing.
                lastQueryAt = System.currentTimeMillis();
                csvPrinter.flush();
                // The loop ends on the hasNext of the page just read, e.g. 4500 matching rows take
                // queries of 2000, 2000 and 500.
                currentPage = currentPage.next();
            } while (page.hasNext());

        } catch (Exception ex) {
            throw RestException.badRequest(ex.getMessage());
        }
    }

    /**
     * Generate export link FROM ID LIST
     */
    public String generateExportLinkByIds(HttpServletRequest request, List<ID> ids) {
        var expireAt = System.currentTimeMillis() + TOKEN_EXPIRE_IN_SECONDS * 1000;
        // The signed message is the ids joined by commas in list order, e.g. [3, 7] becomes "3,7".
        var token = this.generateDownloadToken(ids.stream().map(String::valueOf).collect(Collectors.joining(",")), expireAt);
        // Starts from the request path alone, without scheme, host or query string, then adds
        // /download with ids, token and expireAt.
        var builder = UriComponentsBuilder.fromUriString(request.getRequestURI())
                .path("/download")
                .queryParam("ids", ids.stream().map(String::valueOf).collect(Collectors.joining(",")))
                .queryParam("token", token)
                .queryParam("expireAt", expireAt);
        return builder.toUriString();
    }

    /**
     * Export data to csv file FROM ID LIST
     */
    public void downloadExportFileByIds(HttpServletResponse response, String token, Long expireAt, List<ID> ids) {
        // Rebuilds the same comma-joined string, so a reordered, added or removed id fails
        // validation.
        this.validateDownloadToken(ids.stream().map(String::valueOf).collect(Collectors.joining(",")), expireAt, token);
        var entities = repository.findAllById(ids);
        response.setContentType("text/csv; charset=UTF-8");
        response.addHeader("Content-Disposition", "attachment; filename=\"" +
                this.getCsvFilenamePrefix() + "-" +
                new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".csv\"");
        var headers = this.getExportCsvHeaders();
        var csvFormat = CSVFormat.DEFAULT.builder()
                .setDelimiter(";").setHeader(headers).build();
        // byte order mark, so spreadsheet apps read the file as UTF-8; written before the header
        try (var writer = response.getWriter();
             var csvPrinter = new CSVPrinter(writer.append('\ufeff'), csvFormat)) {

            for (Entity row : entities) {
                try {
                    this.writeEntityToCsvRow(csvPrinter, row);
                } catch (Exception ignored) {
                }
            }
            csvPrinter.flush();
        } catch (Exception ex) {
            throw RestException.badRequest(ex.getMessage());
        }
    }

    protected String generateDownloadToken(String params, Long expireAt) {
        // The message is params, a colon, then expireAt in decimal, e.g. "3,7:1030000"; hmacHex
        // returns its HMAC-SHA256 as 64 hex characters.
        var msg = String.format("%s:%d", params, expireAt);
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, saltKey).hmacHex(msg);
    }

    protected void validateDownloadToken(String params, Long expireAt, String token) {
        // An expireAt earlier than now is rejected before the signature is computed.
        if (new Date(expireAt).before(new Date())) {
            throw RestException.forbidden("The provided token is invalid");
        }
        var currentToken = this.generateDownloadToken(params, expireAt);
        // MessageDigest.isEqual compares every byte wherever the first difference lies; a null
        // token gets the same message as an expired one.
        if (token == null || !MessageDigest.isEqual(
                currentToken.getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8))) {
            throw RestException.forbidden("The provided token is invalid");
        }
    }


    protected String getCsvFilenamePrefix() {
        throw RestException.badRequest("getCsvFilenamePrefix isn't implemented yet");
    }

    /**
     * Return the columns' header of csv file
     */
    protected String[] getExportCsvHeaders() {
        throw RestException.badRequest("getExportCsvHeaders isn't implemented yet");
    }

    /**
     * Return the columns' header of csv file
     */
    protected String[] getImportCsvHeaders() {
        // importCsvFile compares this array element by element, in order, with the uploaded
        // header.
        throw RestException.badRequest("getImportCsvHeaders isn't implemented yet");
    }

    /**
     * Write a row of the csv file
     */
    protected void writeEntityToCsvRow(CSVPrinter csvPrinter, Entity entity) throws IOException {
        // Both export loops ignore exceptions from this call, so without an override an export
        // holds only the header row.
        throw RestException.badRequest("writeEntityToCsvRow isn't implemented yet");
    }

    /**
     * Receives every record after the header check, inside importCsvFile's transaction.
     */
    protected void processCsvImport(JdbcTemplate template, List<CSVRecord> records) {
        throw RestException.badRequest("processCsvImport isn't implemented yet");
    }
}
