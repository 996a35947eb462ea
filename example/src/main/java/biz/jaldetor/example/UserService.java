/*
 * Fills in the user-specific hooks of the library's CRUD service: the name filter for listing,
 * password handling on create and update, CSV column layouts and the row writer, and a batch SQL
 * insert for imports. The header arrays set the file layouts that CsvTest checks.
 */
package biz.jaldetor.example;

import biz.jaldetor.springframework.boot.jpa.crud.ExtendedCrudAbstractService;

import com.querydsl.core.types.dsl.BooleanExpression;

import java.io.IOException;
import java.util.List;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class UserService extends ExtendedCrudAbstractService<User, Long, UserDto, UserListRequest, UserRepository> {
  @Autowired
  private PasswordEncoder passwordEncoder;

  @Override
  protected BooleanExpression buildSearchPredicate(UserListRequest request) {
    // A null or empty name falls back to the inherited predicate, so listing without a filter is
    // not narrowed here.
    if (StringUtils.isEmpty(request.getName())) {
      return super.buildSearchPredicate(request);
    }
    // Case-insensitive substring match; for example "lister" finds both "Lister One" and "LISTER
    // Three".
    return QUser.user.name.containsIgnoreCase(request.getName());
  }

  @Override
  protected User processEntityBeforeCreate(User user, UserDto dto) {
    // A missing password stays null instead of being encoded, which leaves the user without a
    // usable password.
    user.setPassword(dto.getPassword() == null ? null : passwordEncoder.encode(dto.getPassword()));
    return user;
  }

  @Override
  protected User processEntityBeforeUpdate(User user, UserDto dto) {
    // Copies every DTO property except password onto the entity, so a PUT body without a password
    // does not blank the stored hash.
    BeanUtils.copyProperties(dto, user, "password");
    return user;
  }

  @Override
  protected String getCsvFilenamePrefix() {
    return "users";
  }

  @Override
  protected String[] getImportCsvHeaders() {
    return new String[]{"loginId", "name", "role"};
  }

  @Override
  protected String[] getExportCsvHeaders() {
    // The order must match the arguments of printRecord in writeEntityToCsvRow, since the header
    // and the rows are written separately.
    return new String[]{"id", "loginId", "name", "role", "createdBy", "createdAt"};
  }

  @Override
  protected void writeEntityToCsvRow(CSVPrinter csvPrinter, User user) throws IOException {
    csvPrinter.printRecord(user.getId(), user.getLoginId(), user.getName(), user.getRole(), user.getCreatedBy(), user.getCreatedAt());
  }

  /**
   * Imported users are disabled and have no password.
   */
  @Override
  protected String processCsvImport(JdbcTemplate jdbcTemplate, List<CSVRecord> records) {
    // Plain JDBC goes around JPA, so no entity listener runs for these rows; ids come from the
    // identity column and enabled is fixed in the SQL.
    jdbcTemplate.batchUpdate("insert into users (login_id, name, role, enabled) values (?, ?, ?, false)",
        records.stream().map(record -> new Object[]{record.get("loginId"), record.get("name"), record.get("role")}).toList());
    return "Imported " + records.size() + " users";
  }
}
