/*
 * Tests BotpHelper against saved data: pushing a trade bill to target entities, writing and
 * reading BOTP link rows, and looking up entity table ids. The small helpers save a conversion
 * rule, a code rule or an empty bill, and column reads the first column of a one-parameter query
 * on the basedata route. A push needs a conversion rule from the trade bill to its target, and a
 * code rule supplies the target's billno. The relation tests check the tracker table
 * T_BOTP_BillTracker together with each target's _tc and _lk tables.
 */
package kd.tmc.cdm.common.helper;

import static kd.tmc.cdm.common.helper.TestData.save;
import static kd.tmc.cdm.common.helper.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.cdm.common.constant.BFRow;
import kd.tmc.cdm.common.constant.DBRouteConst;

class BotpHelperTest {
    private static final String TRADE = "cdm_drafttradebill", REC = "cdm_receivablebill", PAY = "cas_paybill";

    /**
     * Saves a conversion rule from the trade bill to target. "1" enables it; with "0" a plain push
     * finds no rule, as pushByRuleTakesTheGivenRule shows.
     */
    private static DynamicObject rule(String target, String enabled) {
        return saved("botp_crlist", "sourceentitynumber", TRADE, "targetentitynumber", target, "enabled", enabled);
    }

    /**
     * Saves a code rule whose numbers are the prefix followed by a serial that starts at 1 and is
     * zero-padded to width 3, so the first push gives prefix + "001" and the next gives prefix +
     * "002".
     */
    private static void codeRule(String entity, String prefix) {
        saved("bos_coderule", "entitynumber", entity, "prefix", prefix, "serial", 1L, "width", 3);
    }

    /**
     * Saves a bill of the entity with no fields set and returns its generated id.
     */
    private static long bill(String entity) {
        return saved(entity).getLong("id");
    }

    /** First column of the rows the query gives for one parameter. */
    private static List<Object> column(String sql, Object param) {
        // The queries use a "?" placeholder and this one SqlParameter supplies its value. Callers
        // compare the result with lists of Long, so the first column must come back as Long
        // objects.
        return DB.query(DBRoute.basedata, sql, new SqlParameter[]{new SqlParameter(":p", 0, param)}, rs -> {
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
            return values;
        });
    }

    @Test
    void pushCopiesTheSavedBillAndNumbersTargetsByTheCodeRule() {
        rule("cas_recbill", "1");
        codeRule("cas_recbill", "RB-");
        DynamicObject bill = saved(TRADE, "billno", "T-1", "billstatus", "C");
        // The pushed bill keeps the source's billstatus "C" and takes its billno from the code
        // rule.
        DynamicObject[] targets = BotpHelper.push(bill, "cas_recbill");
        assertEquals(1, targets.length);
        assertEquals("cas_recbill", targets[0].getDataEntityType().getName());
        assertEquals("C", targets[0].getString("billstatus"));
        assertEquals("RB-001", targets[0].getString("billno"));
        // The overload that takes a string and then the bills also numbers by the code rule; the
        // serial has advanced past the first push, so this gives RB-002.
        assertEquals("RB-002", BotpHelper.push("ignored", "cas_recbill", bill)[0].getString("billno"));
    }

    @Test
    void pushWithCustomParamsNumbersTargetsByTheCodeRule() {
        rule("fbd_suretybill", "1");
        codeRule("fbd_suretybill", "SB-");
        DynamicObject bill = saved(TRADE, "amount", 7);
        // The custom-params overload still carries the amount 7 over. Passing null params also
        // works and takes the next serial, SB-002.
        DynamicObject[] targets = BotpHelper.push(bill, "fbd_suretybill", Map.of("k", "v"));
        assertEquals(0, new BigDecimal(7).compareTo(targets[0].getBigDecimal("amount")));
        assertEquals("SB-001", targets[0].getString("billno"));
        assertEquals("SB-002", BotpHelper.push(bill, "fbd_suretybill", null)[0].getString("billno"));
    }

    @Test
    void pushByRuleTakesTheGivenRuleWherePushFindsNoEnabledOne() {
        // This rule is saved disabled ("0"), so push fails with the no-matching-rule message.
        // pushByRule succeeds with the rule's id, and an unknown id "-1" gives the same message.
        String ruleId = rule("ifm_transhandlebill", "0").getString("id");
        codeRule("ifm_transhandlebill", "TH-");
        DynamicObject bill = saved(TRADE, "billno", "T-3");
        KDException none = assertThrows(KDException.class, () -> BotpHelper.push(bill, "ifm_transhandlebill"));
        assertEquals("没有符合条件的转换规则！", none.getMessage());
        assertEquals("TH-001", BotpHelper.pushByRule(bill, "ifm_transhandlebill", ruleId)[0].getString("billno"));
        KDException unknown = assertThrows(KDException.class,
                () -> BotpHelper.pushByRule(bill, "ifm_transhandlebill", "-1"));
        assertEquals("没有符合条件的转换规则！", unknown.getMessage());
    }

    @Test
    void pushWithoutCodeRuleFailsExceptForDevelopmentTenants() {
        rule("cdm_electronic_pay_deal", "1");
        DynamicObject bill = saved(TRADE, "billno", "T-4");
        // With no code rule for the target, push throws KDBizException unless the kd.tenant
        // property is "devbiz". In that case the number is today's date as yyyy-MM-dd followed by
        // more characters.
        KDBizException e = assertThrows(KDBizException.class, () -> BotpHelper.push(bill, "cdm_electronic_pay_deal"));
        assertEquals("下游单据没有编码规则不能生成！", e.getMessage());
        // The property is saved and restored in finally. clearProperty is needed when it was
        // unset, because System.setProperty with a null value throws NullPointerException.
        String tenant = System.getProperty("kd.tenant");
        System.setProperty("kd.tenant", "devbiz");
        try {
            String number = BotpHelper.push(bill, "cdm_electronic_pay_deal")[0].getString("billno");
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            assertTrue(number.startsWith(today) && number.length() > today.length(), number);
        } finally {
            if (tenant == null) {
                System.clearProperty("kd.tenant");
            } else {
                System.setProperty("kd.tenant", tenant);
            }
        }
    }

    @Test
    void pushBySpecifiedEntryCarriesOnlyTheChosenRows() {
        rule("cdm_discountbill", "1");
        // The bill is built unsaved with three entries of billamt 1, 2 and 3. The save gives the
        // entries their ids, which the chosen set then refers to.
        DynamicObject bill = TestData.create(TRADE);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        for (int i = 1; i <= 3; i++) {
            entries.addNew().set("billamt", i);
        }
        save(bill);
        DynamicObject[] bills = {bill};
        // The first and third entries are chosen, so the pushed bill has two rows, billamt 1 and
        // 3, in their original order.
        Set<Long> chosen = Set.of(entries.get(0).getLong("id"), entries.get(2).getLong("id"));
        DynamicObjectCollection rows = BotpHelper.pushBySpecifiedEntry(bills, "entrys", chosen, "cdm_discountbill")[0]
                .getDynamicObjectCollection("entrys");
        assertEquals(2, rows.size());
        assertEquals(0, BigDecimal.ONE.compareTo(rows.get(0).getBigDecimal("billamt")));
        assertEquals(0, new BigDecimal(3).compareTo(rows.get(1).getBigDecimal("billamt")));
        // No rule leads to cdm_transferbill, and this overload's message names both the source and
        // the target entity.
        KDException e = assertThrows(KDException.class,
                () -> BotpHelper.pushBySpecifiedEntry(bills, "entrys", chosen, "cdm_transferbill"));
        assertEquals("No conversion rule from cdm_drafttradebill to cdm_transferbill.", e.getMessage());
    }

    @Test
    void saveRelationWritesTrackerAndLinkRowsAndARerunReplacesTheLinks() {
        long s1 = bill(TRADE), s2 = bill(TRADE), t = bill(REC);
        // The overload that takes a list of sources and one target writes a _tc row, a _lk row and
        // a tracker row for each source: two of each here.
        BotpHelper.saveRelation(TRADE, List.of(s1, s2), REC, t);
        List<Object> both = List.of(s1, s2);
        assertEquals(both, column("select FSBillId from t_cdm_receivablebill_tc where FTBillId = ? order by FSBillId", t));
        assertEquals(both, column("select FSBillId from t_cdm_receivablebill_lk where FId = ? order by FSBillId", t));
        assertEquals(both, column("select FSBILLID from T_BOTP_BillTracker where FTBILLID = ? order by FSBILLID", t));
        // FSTABLEID holds the value getTableIdByEntityKey gives for the source entity.
        assertEquals(List.of(BotpHelper.getTableIdByEntityKey(TRADE)),
                column("select FSTABLEID from T_BOTP_BillTracker where FSBILLID = ?", s1));
        // A rerun for the same target replaces its _lk rows, leaving only s2. The tracker only
        // grows, from two rows to three.
        BotpHelper.saveRelation(TRADE, s2, REC, List.of(t));
        assertEquals(List.of(s2), column("select FSBillId from t_cdm_receivablebill_lk where FId = ?", t));
        assertEquals(3, column("select FID from T_BOTP_BillTracker where FTBILLID = ?", t).size());
    }

    @Test
    void saveRelationOnARouteAndFromRowsLinksEachTarget() {
        long s = bill(TRADE), t1 = bill(PAY), t2 = bill(PAY), t3 = bill(PAY), t4 = bill(PAY);
        // This covers three ways in: the route overload with two targets, and the BFRow-list
        // overloads without and with a route. Each BFRow gets a fresh global id, and every target
        // ends up with one tracker, _lk and _tc row pointing back to s.
        BotpHelper.saveRelation(DBRouteConst.TMC, TRADE, s, PAY, List.of(t1, t2));
        Long sTable = BotpHelper.getTableIdByEntityKey(TRADE), tTable = BotpHelper.getTableIdByEntityKey(PAY);
        BotpHelper.saveRelation(List.of(new BFRow(DBServiceHelper.genGlobalLongId(), s, sTable, tTable, t3)), PAY);
        BotpHelper.saveRelation(DBRouteConst.TMC,
                List.of(new BFRow(DBServiceHelper.genGlobalLongId(), s, sTable, tTable, t4)), PAY);
        assertEquals(List.of(t1, t2, t3, t4),
                column("select FTBILLID from T_BOTP_BillTracker where FSBILLID = ? order by FTBILLID", s));
        for (long t : new long[]{t1, t2, t3, t4}) {
            assertEquals(List.of(s), column("select FSBillId from t_cas_paybill_lk where FId = ?", t));
            assertEquals(List.of(s), column("select FSBillId from t_cas_paybill_tc where FTBillId = ?", t));
        }
    }

    @Test
    void saveRelationToATargetWithoutLkTableFailsBeforeWriting() {
        // cdm_discountbill has no _lk table, so saveRelation throws. The empty tracker query
        // afterwards shows the check runs before any row is written.
        long s = bill(TRADE), t = bill("cdm_discountbill");
        KDException e = assertThrows(KDException.class,
                () -> BotpHelper.saveRelation(TRADE, s, "cdm_discountbill", List.of(t)));
        assertEquals("cdm_discountbill没有定义lk表，请在设计页面配置！", e.getMessage());
        assertEquals(List.of(), column("select FID from T_BOTP_BillTracker where FSBILLID = ?", s));
    }

    @Test
    void getLinkedBillReadsTheTrackerUpAndDown() {
        long s = bill(TRADE), t = bill(REC);
        BotpHelper.saveRelation(TRADE, s, REC, List.of(t));
        // false reads rows where the id is the source, giving target bill and table ids; true
        // reads rows where it is the target, giving source ids.
        BFRow down = BotpHelper.getLinkedBill(s, false).get(0);
        assertEquals(t, down.getTbillId());
        assertEquals(BotpHelper.getTableIdByEntityKey(REC), down.gettTableId());
        BFRow up = BotpHelper.getLinkedBill(t, true).get(0);
        assertEquals(s, up.getsBillid());
        assertEquals(BotpHelper.getTableIdByEntityKey(TRADE), up.getsTableId());
    }

    @Test
    void getLinkedBillIdsReturnsTheLinkedBillsOfTheEntity() {
        long s = bill(TRADE), r = bill(REC), p = bill(PAY);
        BotpHelper.saveRelation(TRADE, s, REC, List.of(r));
        BotpHelper.saveRelation(TRADE, s, PAY, List.of(p));
        // Results are filtered by the given entity, so asking upward from p for REC gives an empty
        // list, not the trade bill.
        assertEquals(List.of(r), BotpHelper.getLinkedBillIds(s, false, REC));
        assertEquals(List.of(p), BotpHelper.getLinkedBillIds(s, false, PAY));
        assertEquals(List.of(s), BotpHelper.getLinkedBillIds(p, true, TRADE));
        assertEquals(List.of(), BotpHelper.getLinkedBillIds(p, true, REC));
    }

    @Test
    void getTableIdByEntityKeyReadsTheEntityInfo() {
        // The table id is the FTableId of the entity's T_META_EntityInfo row and differs between
        // entities.
        assertEquals(column("select FTableId from T_META_EntityInfo where FEntityKey = ?", PAY),
                List.of(BotpHelper.getTableIdByEntityKey(PAY)));
        assertNotEquals(BotpHelper.getTableIdByEntityKey(PAY), BotpHelper.getTableIdByEntityKey(REC));
    }

    @Test
    void deleteRationDeletesOnlyTheTrackerRowOfThePair() {
        long s = bill(TRADE), t1 = bill(PAY), t2 = bill(PAY);
        BotpHelper.saveRelation(TRADE, s, PAY, List.of(t1, t2));
        // deleteRation takes both ids as strings and removes only the s to t1 tracker row; the s
        // to t2 row stays.
        DraftHelper.deleteRation(String.valueOf(s), String.valueOf(t1));
        assertEquals(List.of(t2), column("select FTBILLID from T_BOTP_BillTracker where FSBILLID = ?", s));
    }
}
