// Stand-in for the platform: raw SQL on the one H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.orm.impl.Database;

public class DB {

    /**
     * This stub ignores the route and runs every statement on its one H2 connection, whereas the
     * platform runs it on the route's database.
     */
    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement st = prepare(sql, params)) {
            return st.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static void execute(DBRoute route, String sql, SqlParameter[] params) {
        update(route, sql, params);
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        for (Object[] params : paramRows) {
            update(route, sql, params);
        }
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static long[] genLongIds(String tableAlias, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.nextId();
        }
        return ids;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement st = Database.connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            st.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
        }
        return st;
    }
}
