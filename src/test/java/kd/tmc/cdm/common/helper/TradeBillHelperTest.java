/*
 * Tests TradeBillHelper's lookups, draft locking, repay and reject-refund rules, push to cashier
 * pay bills and amount check, all on saved records. trade saves a bill whose entries each hold a
 * draft and property pairs, then reloads it so helpers read stored references. The write tests
 * then reload flags and transaction statuses. This shows which source bills and drafts were
 * reached and which were left as they were.
 */
package kd.tmc.cdm.common.helper;

import static kd.tmc.cdm.common.helper.TestData.create;
import static kd.tmc.cdm.common.helper.TestData.reload;
import static kd.tmc.cdm.common.helper.TestData.save;
import static kd.tmc.cdm.common.helper.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.PlainDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

class TradeBillHelperTest {

    private static final String F7 = "cdm_draftbillf7";
    private static final String TRADE = "cdm_drafttradebill";

    static DynamicObject draft(Object... kv) {
        return saved(F7, kv);
    }

    /** A saved and reloaded trade bill; each entry is {draft, property, value, ...}. */
    static DynamicObject trade(Object[] header, Object[]... entries) {
        DynamicObject bill = create(TRADE, header);
        for (Object[] e : entries) {
            DynamicObject entry = bill.getDynamicObjectCollection("entrys").addNew();
            entry.set("draftbill", e[0]);
            for (int i = 1; i < e.length; i += 2) {
                entry.set((String) e[i], e[i + 1]);
            }
        }
        return reload(TRADE, save(bill).getPkValue());
    }

    static Object[] h(Object... kv) {
        return kv;
    }

    static Set<Long> ids(DynamicObject... objects) {
        // Comparing sets of ids ignores the order and any repeats in the arrays the helpers
        // return.
        return Arrays.stream(objects).map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    static String id(DynamicObject o) {
        return o.getString("id");
    }

    @Test
    void notEqualsFromDbComparesOnlyLoadedEndorseBillsOnReload() {
        // The model wraps this same object, so later edits to bill are what the model compares
        // with storage.
        DynamicObject bill = trade(h("tradetype", "endorse"), h(draft()), h(draft()));
        PlainDataModel model = new PlainDataModel(bill);
        assertFalse(TradeBillHelper.notEqualsFromDb(model, "save"));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        entries.get(1).set("entryisrepay", true);
        // A changed repay flag is detected on submit but not on audit.
        assertTrue(TradeBillHelper.notEqualsFromDb(model, "submit"));
        assertFalse(TradeBillHelper.notEqualsFromDb(model, "audit"));
        // A refund trade bill is not compared.
        bill.set("tradetype", "refund");
        assertFalse(TradeBillHelper.notEqualsFromDb(model, "save"));
        bill.set("tradetype", "endorse");
        entries.get(1).set("entryisrepay", false);
        // Dropping an entry makes the bill differ from storage, even with the flag set back as
        // stored.
        entries.remove(1);
        assertTrue(TradeBillHelper.notEqualsFromDb(model, "save"));
        // A new object that only carries the same id was not loaded, so it is not compared.
        DynamicObject built = create(TRADE, "id", bill.getPkValue(), "tradetype", "endorse");
        assertFalse(TradeBillHelper.notEqualsFromDb(new PlainDataModel(built), "save"));
    }

    @Test
    void draftLookupsAndMapsFollowTheEntries() {
        DynamicObject d1 = draft("billno", "D1");
        DynamicObject d2 = draft("billno", "D2");
        // d2 is in both trade bills, with a different billlogid in each.
        DynamicObject t1 = trade(h(), h(d1, "billlogid", 11), h(d2, "billlogid", 12));
        DynamicObject t2 = trade(h(), h(d2, "billlogid", 21));
        DynamicObject[] bills = {t1, t2};
        DynamicObject[] f7 = TradeBillHelper.getDraftArrByTradeBillArr(bills);
        // Both lookups return the same drafts, one as cdm_draftbillf7 objects and the other as
        // cdm_receivablebill objects.
        DynamicObject[] rec = TradeBillHelper.getDraftArrByTradeBillArr2(bills);
        assertEquals(ids(d1, d2), ids(f7));
        assertEquals(F7, f7[0].getDataEntityType().getName());
        assertEquals(ids(d1, d2), ids(rec));
        assertEquals("cdm_receivablebill", rec[0].getDataEntityType().getName());
        // d2 maps to t1, the first bill that holds it, not to t2.
        Map<Object, DynamicObject> tradeOf = TradeBillHelper.getDraftId2TradeBillMap(bills);
        assertEquals(t1.getPkValue(), tradeOf.get(d1.getPkValue()).getPkValue());
        assertEquals(t1.getPkValue(), tradeOf.get(d2.getPkValue()).getPkValue());
        assertEquals(Map.of(id(d1), "D1", id(d2), "D2"), TradeBillHelper.getDraftId2NameMap(bills));
        // Log map keys join the trade bill id and draft id with "_", so t1's id + "_" + d1's id
        // maps to 11.
        String t1d1 = id(t1) + "_" + id(d1);
        String t1d2 = id(t1) + "_" + id(d2);
        String t2d2 = id(t2) + "_" + id(d2);
        assertEquals(Map.of(t1d1, 11L, t1d2, 12L, t2d2, 21L), TradeBillHelper.getTradeBillIdAndLogMap(bills));

        // Sub-drafts point to their parent through supperbillid and to their trade bill through
        // equaltradebillid. For t1 and d1, the 10:05 sub is expected rather than the 10:00 one.
        DynamicObject late = draft("supperbillid", d1, "equaltradebillid", t1, "createtime", Timestamp.valueOf("2024-01-01 10:05:00"));
        draft("supperbillid", d1, "equaltradebillid", t1, "createtime", Timestamp.valueOf("2024-01-01 10:00:00"));
        DynamicObject other = draft("supperbillid", d2, "equaltradebillid", t2, "createtime", Timestamp.valueOf("2024-01-01 09:00:00"));
        // This sub's trade id is a draft's id, which is not among the ids passed. So the older
        // 09:00 sub remains the answer for t2 and d2.
        draft("supperbillid", d2, "equaltradebillid", draft(), "createtime", Timestamp.valueOf("2024-01-01 11:00:00"));
        Map<String, DynamicObject> subs = TradeBillHelper.getTradeBillIdAndSubBillMap(ids(d1, d2), ids(t1, t2));
        assertEquals(Set.of(t1d1, t2d2), subs.keySet());
        assertEquals(late.getPkValue(), subs.get(t1d1).getPkValue());
        assertEquals(other.getPkValue(), subs.get(t2d2).getPkValue());
    }

    @Test
    void lockByBillIdSkipsATradeBillWithADraftHeldElsewhereAndReleasesItsOthers() {
        DynamicObject d1 = draft("billno", "L1");
        DynamicObject d2 = draft("billno", "L2");
        DynamicObject d3 = draft("billno", "L3");
        DynamicObject t1 = trade(h(), h(d1), h(d2));
        DynamicObject t2 = trade(h(), h(d3));
        String group = "tmc-cdm-business";
        // d2 is locked beforehand in the same group and entity the helper uses.
        MutexServiceHelper.batchRequestWithLostTime(List.of(id(d2)), group, TRADE);
        // t1 cannot get d2, so t1 goes into notNeedDealTradeBIllSet and only t2's d3 is locked.
        Map<String, Set<String>> result = TradeBillHelper.lockByBillId(new DynamicObject[]{t1, t2}, TRADE);
        assertEquals(Set.of(id(d3)), result.get("succLockSet"));
        assertEquals(Set.of(id(t1)), result.get("notNeedDealTradeBIllSet"));
        // A second request shows the result: d1, which t1 had taken, is free again. d2 is still
        // held by the earlier request, and d3 by the helper.
        Map<String, Boolean> again = MutexServiceHelper.batchRequestWithLostTime(List.of(id(d1), id(d2), id(d3)), group, TRADE);
        assertEquals(Map.of(id(d1), true, id(d2), false, id(d3), false), again);
    }

    /**
     * Rows are {transtatus, marker}; "rr" sets entryisrejectrefund and "repay" sets entryisrepay.
     */
    static DynamicObjectCollection entries(Object[]... rows) {
        DynamicObjectCollection entries = create(TRADE).getDynamicObjectCollection("entrys");
        for (Object[] r : rows) {
            DynamicObject entry = entries.addNew();
            entry.set("transtatus", r[0]);
            entry.set("entryisrejectrefund", r.length > 1 && "rr".equals(r[1]));
            entry.set("entryisrepay", r.length > 1 && "repay".equals(r[1]));
        }
        return entries;
    }

    @Test
    void repayAndRejectRefundRules() {
        for (String status : new String[]{"failing", "handleing", "porsuccess", "success"}) {
            // Repay or reject refund is allowed for every status but success. Repay alone is
            // allowed only for failing and porsuccess.
            assertEquals(!"success".equals(status), TradeBillHelper.canRepayOrRejectRefundTranStatus(status), status);
            assertEquals(status.matches("failing|porsuccess"), TradeBillHelper.canRepayTranStatus(status), status);
        }
        DynamicObjectCollection rows = entries(h("failing"), h("failing", "rr"), h("failing", "repay"), h("porsuccess"));
        assertTrue(TradeBillHelper.canRepayOrRejectRefundDraftEntry(rows.get(0)));
        // Flagged entries are refused, and so is a porsuccess entry, even though porsuccess passes
        // the status check above.
        assertFalse(TradeBillHelper.canRepayOrRejectRefundDraftEntry(rows.get(1)));
        assertFalse(TradeBillHelper.canRepayOrRejectRefundDraftEntry(rows.get(2)));
        assertFalse(TradeBillHelper.canRepayOrRejectRefundDraftEntry(rows.get(3)));
        // Draw is allowed for the set with a success entry and a repaid entry, but not for failing
        // plus handleing.
        assertTrue(TradeBillHelper.canRepayOrRejectRefundCallTradeBillDraw(entries(h("failing"), h("success"), h("handleing", "repay"))));
        assertFalse(TradeBillHelper.canRepayOrRejectRefundCallTradeBillDraw(entries(h("failing"), h("handleing"))));
        // Cancel draw is allowed for each set that has a flagged entry, and refused for success
        // plus failing with no flag.
        assertTrue(TradeBillHelper.canRepayOrRejectRefundCallTradeBillCancelDraw(entries(h("success"), h("failing", "rr"))));
        assertTrue(TradeBillHelper.canRepayOrRejectRefundCallTradeBillCancelDraw(entries(h("failing", "repay"))));
        assertFalse(TradeBillHelper.canRepayOrRejectRefundCallTradeBillCancelDraw(entries(h("success"), h("failing"))));
    }

    static void assertFlags(DynamicObject bill, String flag, boolean header, boolean... entryFlags) {
        DynamicObject loaded = reload(TRADE, bill.getPkValue());
        // The header flag is the entry flag without its "entry" prefix, so "entryisrepay" becomes
        // "isrepay".
        assertEquals(header, loaded.getBoolean(flag.substring(5)));
        DynamicObjectCollection entries = loaded.getDynamicObjectCollection("entrys");
        for (int i = 0; i < entryFlags.length; i++) {
            assertEquals(entryFlags[i], entries.get(i).getBoolean(flag), flag + " " + i);
        }
    }

    static void assertStatus(String status, DynamicObject... drafts) {
        for (DynamicObject d : drafts) {
            assertEquals(status, reload(F7, d.getPkValue()).getString("draftbilltranstatus"));
        }
    }

    @Test
    void processRejectRefundGenBillClearsTheSourceFlagsAndFailsTheDrafts() {
        DynamicObject d1 = draft("draftbilltranstatus", "success");
        DynamicObject parent = draft("draftbilltranstatus", "success");
        DynamicObject d3 = draft("draftbilltranstatus", "success");
        DynamicObject d4 = draft("draftbilltranstatus", "success");
        DynamicObject s1 = trade(h("isrejectrefund", true), h(d1, "entryisrejectrefund", true), h(parent, "entryisrejectrefund", true));
        DynamicObject s2 = trade(h("isrejectrefund", true), h(d3, "entryisrejectrefund", true), h(d4, "entryisrejectrefund", true));
        // A split of parent, tied to s1; g1 holds it instead of parent.
        DynamicObject sub = draft("isequalbill", true, "equaltradebillid", s1, "supperbillid", parent, "draftbilltranstatus", "success");
        // g1 and g2 are generated bills that point back through sourcebillid. plain also points at
        // s2, but it lacks isrejectrefundgen.
        DynamicObject g1 = trade(h("isrejectrefundgen", true, "sourcebillid", s1), h(d1), h(sub));
        DynamicObject g2 = trade(h("isrejectrefundgen", true, "sourcebillid", s2), h(d3));
        DynamicObject plain = trade(h("sourcebillid", s2), h(d4));
        TradeBillHelper.processRejectRefundGenBill(new DynamicObject[]{g1, g2, plain});
        // All of s1's flags are cleared, including parent's entry, which is reached through the
        // sub's supperbillid.
        assertFlags(s1, "entryisrejectrefund", false, false, false);
        // s2 keeps d4's entry flag and its header flag, because only plain held d4.
        assertFlags(s2, "entryisrejectrefund", true, false, true);
        // Drafts behind cleared entries move to failing, while d4 and the sub itself stay success.
        assertStatus("failing", d1, parent, d3);
        assertStatus("success", d4, sub);
    }

    @Test
    void processFailRepayGenBillFindsTheSourceThroughTheBillTracker() {
        DynamicObject[] d = new DynamicObject[4];
        for (int i = 0; i < d.length; i++) {
            d[i] = draft("draftbilltranstatus", "success");
        }
        DynamicObject s1 = trade(h("isrepay", true), h(d[0], "entryisrepay", true), h(d[1], "entryisrepay", true));
        DynamicObject s2 = trade(h("isrepay", true), h(d[2], "entryisrepay", true), h(d[3], "entryisrepay", true));
        // No sourcebillid is set on these bills, so r1 and r2 are tied to their sources only by
        // the relations saved below.
        DynamicObject r1 = trade(h("isrepaygen", true), h(d[0]), h(d[1]));
        DynamicObject r2 = trade(h("isrepaygen", true), h(d[2]));
        DynamicObject unlinked = trade(h("isrepaygen", true), h(d[3]));
        BotpHelper.saveRelation(TRADE, s1.getLong("id"), TRADE, List.of(r1.getLong("id")));
        BotpHelper.saveRelation(TRADE, s2.getLong("id"), TRADE, List.of(r2.getLong("id")));
        // unlinked has no relation, so s2's entry for d[3] keeps its flag and d[3] stays success.
        TradeBillHelper.processFailRepayGenBill(new DynamicObject[]{r1, r2, unlinked});
        assertFlags(s1, "entryisrepay", false, false, false);
        assertFlags(s2, "entryisrepay", true, false, true);
        assertStatus("failing", d[0], d[1], d[2]);
        assertStatus("success", d[3]);
    }

    static boolean payBillExists(String billno) {
        return QueryServiceHelper.exists("cas_paybill", new QFilter[]{new QFilter("billno", "=", billno)});
    }

    @Test
    void pushCasBillKeepsThePushedBillsOrDeletesThemAndThrows() {
        // Enables a conversion rule from trade bills to cas_paybill, which the push goes through.
        saved("botp_crlist", "sourceentitynumber", TRADE, "targetentitynumber", "cas_paybill", "enabled", "1");
        OperateOption option = OperateOption.create();
        option.setVariableValue("targetentity", "cas_paybill");
        String ok = "TB" + DBServiceHelper.genGlobalLongId();
        // The pushed pay bill is found by the trade bill's billno.
        TradeBillHelper.pushCasBill("pushpaybill", new Object[]{trade(h("billno", ok)).getPkValue()}, option, "cas_paybill");
        assertTrue(payBillExists(ok));
        String undone = "TB" + DBServiceHelper.genGlobalLongId();
        // One real trade bill and one id with no record behind it.
        Object[] pks = {trade(h("billno", undone)).getPkValue(), DBServiceHelper.genGlobalLongId()};
        // The message names the missing id, and the pay bill made for the real trade bill is
        // removed rather than kept.
        KDBizException e = assertThrows(KDBizException.class, () -> TradeBillHelper.pushCasBill("pushpaybill", pks, option, "cas_paybill"));
        assertTrue(e.getMessage().contains(String.valueOf(pks[1])), e.getMessage());
        assertFalse(payBillExists(undone));
    }

    @Test
    void fillPushDataTakesABillWhenTheOrgsParameterForItsSettlementTypeIsOn() {
        String cdm = AppMetadataCache.getAppInfo("cdm").getId();
        long a = DBServiceHelper.genGlobalLongId();
        long b = DBServiceHelper.genGlobalLongId();
        // Org a switches on isdraft and ischeck; org b switches on only ispromissorynote.
        SystemParamServiceHelper.saveAppParameter(cdm, "08", a, 0L, Map.<String, Object>of("isdraft", true, "ischeck", true, "ispromissorynote", false));
        SystemParamServiceHelper.saveAppParameter(cdm, "08", b, 0L, Map.<String, Object>of("isdraft", false, "ischeck", false, "ispromissorynote", true));
        ArrayList<DynamicObject> pushed = new ArrayList<>();
        for (long org : new long[]{a, b}) {
            // Every settlement type is tried for each org, and company is set to the bare org id.
            for (SettleMentTypeEnum type : SettleMentTypeEnum.values()) {
                DynamicObject draftType = saved("cdm_draftbilltype", "settlementtype", type.getValue());
                TradeBillHelper.fillPushData(pushed, create(TRADE, "company", org, "drafttype", draftType));
            }
        }
        List<String> taken = pushed.stream().map(p -> (p.getLong("company.id") == a ? "a" : "b")
                + SettleMentTypeEnum.values()[List.of("6", "5", "1", "2").indexOf(p.getString("drafttype.settlementtype"))]).collect(Collectors.toList());
        // isdraft covers BANK and BUSINESS, ischeck covers CHECK, and ispromissorynote covers
        // PROMISSORY; all other pairs are left out.
        assertEquals(List.of("aBANK", "aBUSINESS", "aCHECK", "bPROMISSORY"), taken);
    }

    @Test
    void loadSuretyFindsDirectManualApplyAndOlderApplySureties() {
        DynamicObject apply = create("cdm_payablebill_ap_manual");
        apply.getDynamicObjectCollection("entryentity").addNew();
        save(apply);
        long applyEntry = apply.getDynamicObjectCollection("entryentity").get(0).getLong("id");
        long oldApply = DBServiceHelper.genGlobalLongId();
        DynamicObject direct = saved("cdm_payablebill");
        // Source "apply", with sourcebillid set to an entry id of the manual apply bill.
        DynamicObject viaEntry = saved("cdm_payablebill", "source", "apply", "sourcebillid", applyEntry);
        DynamicObject viaOld = saved("cdm_payablebill", "source", "apply", "sourcebillid", oldApply);
        // Same sourcebillid but without the "apply" source, so no surety is looked up through it.
        DynamicObject notApply = saved("cdm_payablebill", "sourcebillid", applyEntry);
        DynamicObject[] sureties = new DynamicObject[3];
        // The debtors of the three sureties: the payable itself, the apply bill's header, and the
        // old id with no record.
        Object[] debts = {direct, apply, oldApply};
        for (int i = 0; i < debts.length; i++) {
            sureties[i] = create("fbd_suretybill", "billno", "S" + i);
            sureties[i].getDynamicObjectCollection("entry").addNew().set("debtbillid", debts[i]);
            save(sureties[i]);
        }
        Map<Long, List<DynamicObject>> found = TradeBillHelper.loadSurety(new DynamicObject[]{direct, viaEntry, viaOld, notApply});
        // notApply is missing. viaEntry reaches S1 through the apply header that owns its entry,
        // and viaOld reaches S2 through the raw id.
        assertEquals(ids(direct, viaEntry, viaOld), found.keySet());
        DynamicObject[] owners = {direct, viaEntry, viaOld};
        for (int i = 0; i < owners.length; i++) {
            assertEquals(ids(sureties[i]), ids(found.get(owners[i].getLong("id")).toArray(new DynamicObject[0])));
        }
        // Only an entry id that exists is mapped to its header id; oldApply is dropped.
        assertEquals(Map.of(viaEntry.getLong("id"), apply.getLong("id")),
                TradeBillHelper.getSourcebillid(Map.of(viaEntry.getLong("id"), applyEntry, viaOld.getLong("id"), oldApply)));
    }

    @Test
    void checkCasPayAmountAndDraftAmountComparesSentEntriesWithTheReceivableDrafts() {
        DynamicObject payBill = create("cas_paybill", "billstatus", "C");
        DynamicObjectCollection info = payBill.getDynamicObjectCollection("cas_draftinfo");
        // An audited pay bill with one receivebill-type row of 300 and one paybill-type row of
        // 999.
        info.addNew().set("draftbillinfo", draft("rptype", "receivebill"));
        info.get(0).set("transamount", "300");
        info.addNew().set("draftbillinfo", draft("rptype", "paybill"));
        info.get(1).set("transamount", "999");
        save(payBill);
        Object[] header = h("source", "cas", "sourcebillid", payBill, "draftbilltranstatus", "success");
        // An earlier trade bill from the same pay bill, with three entries: sent, sent then
        // repaid, and failing.
        trade(header, h(draft(), "billamt", "100", "transtatus", "success"),
                h(draft(), "billamt", "50", "transtatus", "success", "entryisrepay", true), h(draft(), "billamt", "70", "transtatus", "failing"));
        DynamicObject current = trade(header, h(draft(), "billamt", "150", "transtatus", "success"), h(draft(), "billamt", "50", "transtatus", "failing"));
        long id = payBill.getLong("id");
        // With the flag false the check fails for this data, and with true it passes. A pay bill
        // in status D passes, and an unknown id fails even with true.
        assertFalse(TradeBillHelper.checkCasPayAmountAndDraftAmount(id, false, current));
        assertTrue(TradeBillHelper.checkCasPayAmountAndDraftAmount(id, true, current));
        assertTrue(TradeBillHelper.checkCasPayAmountAndDraftAmount(saved("cas_paybill", "billstatus", "D").getLong("id"), false, current));
        assertFalse(TradeBillHelper.checkCasPayAmountAndDraftAmount(DBServiceHelper.genGlobalLongId(), true, current));
    }
}
