// Stand-in for the platform: the one in-memory H2 database behind every route, built from the metadata.
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.LinkSetElement;

public class Database {

    private static Connection connection;

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                Connection conn = DriverManager.getConnection("jdbc:h2:mem:tmc;DB_CLOSE_DELAY=-1");
                createSchema(conn);
                connection = conn;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    public static synchronized long nextId() {
        try (Statement st = connection().createStatement();
             ResultSet rs = st.executeQuery("select next value for seq_global_id")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createSchema(Connection conn) throws SQLException {
        Metadata metadata = Metadata.get();
        try (Statement st = conn.createStatement()) {
            st.execute("create sequence seq_global_id start with 100000");
            st.execute("create table T_BOTP_BillTracker (FID bigint, FSTABLEID bigint, FSBILLID bigint, "
                    + "FTTABLEID bigint, FTBILLID bigint, FCREATETIME timestamp)");
            st.execute("create table T_META_EntityInfo (FId varchar(100), FEntityKey varchar(100), FTableId bigint)");
            long tableId = 1000;
            for (String entity : metadata.entities().keySet()) {
                st.execute("insert into T_META_EntityInfo values ('" + entity + "', '" + entity + "', " + (++tableId) + ")");
            }
            for (Map.Entry<String, DynamicObjectType> table : metadata.tables.entrySet()) {
                StringBuilder sql = new StringBuilder("create table ").append(table.getKey()).append(" (");
                if (metadata.collectionTables.get(table.getKey())) {
                    sql.append("fid bigint, ");
                }
                String sep = "";
                for (IDataEntityProperty property : table.getValue().getProperties()) {
                    DynamicProperty p = (DynamicProperty) property;
                    if (!p.isCollection()) {
                        sql.append(sep).append(p.getAlias()).append(' ').append(sqlType(p.getKind()));
                        sep = ", ";
                    }
                }
                st.execute(sql.append(')').toString());
            }
            for (LinkSetElement linkSet : new java.util.LinkedHashSet<>(metadata.linkSets().values())) {
                st.execute("create table " + linkSet.getTrackerTable() + " (FID bigint, FTBillId bigint, "
                        + "FTTableId bigint, FTId bigint, FSBillId bigint, FSTableId bigint, FSId bigint)");
                if (!linkSet.getItems().isEmpty()) {
                    st.execute("create table " + linkSet.getItems().get(0).getTableName() + " (FId bigint, "
                            + "FPKId bigint, FSeq int, FSTableId bigint, FSBillId bigint, FSId bigint)");
                }
            }
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "long":
            case "ref":
                return "bigint";
            case "int":
                return "int";
            case "decimal":
                return "decimal(38,10)";
            case "boolean":
                return "char(1)";
            case "date":
                return "timestamp";
            default:
                return "varchar(4000)";
        }
    }
}
