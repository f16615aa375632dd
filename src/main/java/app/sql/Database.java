/*
 * Extends Session and Closeable to run SQL built from a template and placeholder arguments,
 * mapping results through ThrowingFunction callbacks. prepare hands out Statement objects whose
 * Cursors read rows. Several overloads take an anchor string alongside the template. Converters
 * pair read and write functions per type, and mappers are registered per type.
 */
package app.sql;

import app.bridge.enums.Session;
import app.bridge.enums.ThrowingFunction;
import app.errors.DataAccessException;

import java.io.Closeable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Database extends Session, Closeable {

    boolean isAutoCommit();

    void setAutoCommit(boolean autoCommit);

    String getDialect();

    String getTableName(Class<?> template);

    void setOption(String name, String value);

    void useSchema(String schema);

    <T> void registerConverter(Class<T> type,
                                Function<String, T> read, Function<T, String> write);

    <T> void registerMapper(Class<T> type, ThrowingFunction<Object, Object, SQLException> mapper);

    <R> R executeWith(String template, ThrowingFunction<PreparedStatement, R, SQLException> action,
                      Object... placeholders);

    <T> T query(String template, ThrowingFunction<ResultSet, T, SQLException> mapper,
                Object... placeholders);

    boolean execute(String template, String anchor, Object... placeholders);

    int executeUpdate(String template, String anchor, Object... placeholders) ;

    <T> T query(String template, String anchor, ThrowingFunction<ResultSet, T, SQLException> mapper,
                Object... placeholders);

    List<Map<String, Object>> queryList(Class<?> className, String template, Object... placeholders);

    List<Map<String, Object>> queryList(String template, String anchor, Object... placeholders);

    Statement prepare(String template) throws DataAccessException;

    /**
     * The override narrows the thrown type to DataAccessException, so code holding a Database
     * needn't handle the IOException that Closeable declares.
     */
    @Override
    void close() throws DataAccessException;

}
