// Stand-in for the platform: reads the BOTP links of T_BOTP_BillTracker.
package kd.bos.servicehelper.botp;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;

/**
 * Finds the direct sources of target bills. Table ids map to entities through T_META_EntityInfo.
 */
public class BFTrackerServiceHelper {
    private static final String LINKS = " from T_BOTP_BillTracker t join T_META_EntityInfo e on e.FTableId = t.FTTABLEID";
    private static final String TARGET = " where e.FEntityKey = ? and t.FTBILLID = ?";
    private static final String SOURCES = "select t.FSTABLEID, t.FSBILLID, ''" + LINKS + TARGET;
    private static final String NAMED_SOURCES = "select t.FSTABLEID, t.FSBILLID, s.FEntityKey" + LINKS
            + " join T_META_EntityInfo s on s.FTableId = t.FSTABLEID" + TARGET;

    /**
     * The source rows of each given bill that has any.
     */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entity, Long[] ids) {
        Map<Long, List<BFRow>> result = new HashMap<>();
        for (Long id : ids) {
            for (Object[] link : links(SOURCES, entity, id)) {
                result.computeIfAbsent(id, k -> new ArrayList<>()).add(new BFRow(new BFRowId((Long) link[0], (Long) link[1])));
            }
        }
        return result;
    }

    /**
     * The source bill ids of the given bills, by source entity (every entity over the source table).
     */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (Long id : ids) {
            for (Object[] link : links(NAMED_SOURCES, entity, id)) {
                result.computeIfAbsent((String) link[2], k -> new HashSet<>()).add((Long) link[1]);
            }
        }
        return result;
    }

    /**
     * Rows (source table id, source bill id, third column) of the links to one bill of the entity.
     */
    private static List<Object[]> links(String sql, String entity, Long id) {
        SqlParameter[] params = {new SqlParameter(":FEntityKey", Types.VARCHAR, entity), new SqlParameter(":FTBILLID", Types.BIGINT, id)};
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<Object[]> links = new ArrayList<>();
            while (rs.next()) {
                links.add(new Object[]{rs.getLong(1), rs.getLong(2), rs.getString(3)});
            }
            return links;
        });
    }
}
