/*
 * Tests CasHelper utilities in three groups. The first is pure formatting, comparison and text
 * helpers, checked with fixed inputs. The second is context and selection readers. The third is
 * bill-building operations that work on saved cashier bills and drafts. The operation tests run
 * submits through TmcOperateServiceHelper and read the form that showOperationResultMulti opens on
 * a PlainFormView. The reverse and draft-info tests save bills, call the helper, then reload to
 * check stored rows. The draft helper saves a new currency record with each draft.
 */
package kd.tmc.cdm.common.helper;

import static kd.tmc.cdm.common.helper.TestData.create;
import static kd.tmc.cdm.common.helper.TestData.reload;
import static kd.tmc.cdm.common.helper.TestData.save;
import static kd.tmc.cdm.common.helper.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PlainFormView;
import kd.bos.form.ShowType;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

class CasHelperTest {

    /**
     * Each call saves a new bd_currency numbered CNY, so every draft has its own currency id,
     * which later checks compare against.
     */
    private static DynamicObject draft(String no, String amount) {
        return saved("cdm_draftbillf7", "draftbillno", no, "amount", new BigDecimal(amount),
                "currency", saved("bd_currency", "number", "CNY"));
    }

    @Test
    void numbersAndInClausesFollowTheirFormats() {
        // Output uses grouping commas and exactly the given scale: 1234.5 at scale 2 is
        // "1,234.50", the sign is kept, and scale 0 has no decimal point.
        assertEquals("1,234.50", CasHelper.formatDecimal(new BigDecimal("1234.5"), 2));
        assertEquals("-0.125", CasHelper.formatDecimal(new BigDecimal("-0.125"), 3));
        assertEquals("1,234", CasHelper.formatDecimal(new BigDecimal("1234"), 0));
        assertEquals("###,###,###,###,##0.0000", CasHelper.toPattern(4));
        // Numeric ids are joined with ", ". String ids are each quoted and joined with ", " plus a
        // newline. An empty list throws IllegalArgumentException in both.
        assertEquals("7", CasHelper.idListToInClause(List.of(7L)));
        assertEquals("1, 2, 3", CasHelper.idListToInClause(List.of(1L, 2L, 3L)));
        assertEquals("'x'", CasHelper.idsToInClause(List.of("x")));
        assertEquals("'a', \n'b'", CasHelper.idsToInClause(List.of("a", "b")));
        assertThrows(IllegalArgumentException.class, () -> CasHelper.idListToInClause(Collections.emptyList()));
        assertThrows(IllegalArgumentException.class, () -> CasHelper.idsToInClause(Collections.emptyList()));
        // isNum accepts a sign, a decimal point and an exponent, and rejects trailing letters and
        // null. getLong parses strings and numbers, and null throws NumberFormatException.
        assertTrue(CasHelper.isNum("-1.5") && CasHelper.isNum("1e3"));
        assertFalse(CasHelper.isNum("12a") || CasHelper.isNum(null));
        assertEquals(42L, CasHelper.getLong("42"));
        assertEquals(-3L, CasHelper.getLong(-3));
        assertThrows(NumberFormatException.class, () -> CasHelper.getLong(null));
    }

    @Test
    void equalityAndEmptinessRules() {
        // null, "" and blank strings count as equal, but null differs from 0L. Integer 1 differs
        // from Long 1, and BigDecimals compare by value regardless of scale.
        assertTrue(CasHelper.isEquals(null, null) && CasHelper.isEquals(null, " ") && CasHelper.isEquals("", null));
        assertFalse(CasHelper.isEquals(null, 0L) || CasHelper.isEquals("a", null));
        assertFalse(CasHelper.isEquals(1, 1L));
        assertTrue(CasHelper.isEquals(new BigDecimal("1.0"), new BigDecimal("1.00")));
        assertFalse(CasHelper.isEquals("a", "b"));
        DynamicObject bill = saved("cas_paybill", "billno", "EQ-1");
        // Two DynamicObjects are equal when they are the same stored record; a separate save with
        // the same billno is not equal.
        assertTrue(CasHelper.isEquals(bill, reload("cas_paybill", bill.getPkValue())));
        assertFalse(CasHelper.isEquals(bill, saved("cas_paybill", "billno", "EQ-1")));
        // Blank strings, Long 0, zero BigDecimals of any scale, null, and null or empty arrays
        // count as empty. Integer 0 does not.
        assertTrue(CasHelper.isEmpty(" ") && CasHelper.isEmpty(0L) && CasHelper.isEmpty(new BigDecimal("0.00")));
        assertTrue(CasHelper.isEmpty((Object) null) && CasHelper.isEmpty((DynamicObject[]) null)
                && CasHelper.isEmpty(new DynamicObject[0]));
        assertFalse(CasHelper.isEmpty(0) || CasHelper.isEmpty(new DynamicObject[]{bill}));
        assertTrue(CasHelper.isNotEmpty(" x") && CasHelper.isNotEmpty(5L) && CasHelper.isNotEmpty(new BigDecimal("0.01")));
    }

    @Test
    void textAndArrayUtilities() {
        // The text is cut to at most the given length, then back to the last separator within that
        // cut, which is dropped. "a;bb;ccc" at 5 takes "a;bb;" and returns "a;bb". Text without a
        // separator is simply cut: "abcdef" at 3 gives "abc".
        assertEquals("a;bb", CasHelper.subString("a;bb;ccc", 5));
        assertEquals("a,b", CasHelper.subString("a,b,cc", 4));
        assertEquals("abc", CasHelper.subString("abcdef", 3));
        assertEquals("ABC", CasHelper.subString("ABCDEFG;H", 3));
        assertEquals("abc", CasHelper.subString("abc", 3));
        // With an extra separator "-", the cut also backs up to "-": "aa-bb-cc" at 6 takes
        // "aa-bb-" and gives "aa-bb".
        assertEquals("aa-bb", CasHelper.subString("aa-bb-cc", 6, "-"));
        assertEquals("a;b", CasHelper.subString("a;b-cc", 4, "-"));
        // The text is split on commas and empty pieces are dropped, so "a,,b," gives [a, b].
        assertEquals(List.of("a", "b"), CasHelper.getOverrideField("a,,b,"));
        assertEquals(List.of("x"), CasHelper.getOverrideField("x"));
        assertArrayEquals(new String[]{"a", "b", "c"}, CasHelper.mergeArrays(new String[]{"a"}, new String[]{"b", "c"}));
        assertArrayEquals(new Long[]{1L, 2L}, CasHelper.mergeArrays(new Long[]{1L}, 2L));
        // Only the part up to the first dot is removed, so "a.b.c" gives "b.c" and a name without
        // a dot is unchanged.
        assertEquals("name", CasHelper.removeFieldPrefix("org.name"));
        assertEquals("b.c", CasHelper.removeFieldPrefix("a.b.c"));
        assertEquals("name", CasHelper.removeFieldPrefix("name"));
        String trace = CasHelper.getStackTraceMessage(new IllegalStateException("boom"));
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom") && trace.contains("CasHelperTest"));
        DynamicObject bill = saved("cas_paybill");
        // An unsaved bill gives id 0, which stays in the list in its position.
        assertEquals(Arrays.asList(bill.getLong("id"), 0L),
                CasHelper.getIdList(new DynamicObject[]{bill, create("cas_paybill")}));
    }

    @Test
    void contextAndSelection() {
        // The current user is read here from the kd.user.id property, which is restored in
        // finally.
        String old = System.getProperty("kd.user.id");
        System.setProperty("kd.user.id", "4242");
        try {
            assertEquals(4242L, CasHelper.getCurrentUser());
        } finally {
            if (old == null) {
                System.clearProperty("kd.user.id");
            } else {
                System.setProperty("kd.user.id", old);
            }
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Rows with pks 5, 5, 6, 5 count as 2, so only distinct primary keys are counted.
        for (long pk : new long[]{5L, 5L, 6L, 5L}) {
            rows.add(new ListSelectedRow(pk));
        }
        assertEquals(2, CasHelper.getSelectedRowSize(rows));
        assertEquals(0, CasHelper.getSelectedRowSize(new ListSelectedRowCollection()));
        DynamicObject bill = saved("cas_paybill", "billno", "C-1", "description", "付款");
        DynamicObject loaded = CasHelper.loadSingleFromCache(bill.getPkValue(), "cas_paybill");
        assertEquals("C-1", loaded.getString("billno"));
        assertEquals("付款", CasHelper.getLocalValue(loaded, "description"));
        // getLocalValue gives "" for an empty field, a null object or a blank field name.
        assertEquals("", CasHelper.getLocalValue(loaded, "entrance"));
        assertEquals("", CasHelper.getLocalValue(null, "description"));
        assertEquals("", CasHelper.getLocalValue(loaded, " "));
    }

    @Test
    void operationResultsOpenTheResultForm() {
        OperateErrorInfo info = CasHelper.getOperateErrorInfo(9L, "bad", "T");
        assertEquals(9L, info.getPkValue());
        assertEquals("bad", info.getMessage());
        assertEquals("T", info.getTitle());
        assertEquals(ErrorLevel.Error, info.getLevel());

        DynamicObject ok = saved("cdm_payablebill", "billno", "OP-1", "billstatus", "A");
        DynamicObject failing = saved("cdm_payablebill", "billno", "OP-2", "billstatus", "B");
        // The bill saved with status "A" submits and the one with "B" fails, so the result holds
        // one success and one error.
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("submit", "cdm_payablebill",
                new Object[]{ok.getPkValue(), failing.getPkValue()}, null);
        PlainFormView view = new PlainFormView();
        // The modal bos_operationresult form gets a title with the total, the success count (named
        // by the operation text) and the failure count. pkNumbers maps each successful pk to its
        // billno, and errorMsg holds each message followed by "<br/>".
        CasHelper.showOperationResultMulti(result, "提交", view);
        FormShowParameter form = view.getShownForms().get(0);
        Map<String, Object> params = form.getCustomParams();
        assertEquals("bos_operationresult", form.getFormId());
        assertEquals(ShowType.Modal, form.getOpenStyle().getShowType());
        assertEquals("共2张单据，提交成功1张，失败1张", params.get("title"));
        assertEquals(Map.of(ok.getPkValue(), "OP-1"), params.get("pkNumbers"));
        String message = result.getAllErrorOrValidateInfo().get(0).getMessage();
        assertTrue(((String) params.get("errorMsg")).contains(message + "<br/>"));
        assertEquals(false, params.get("hasMore"));

        Object[] pks = new Object[6];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = saved("cdm_payablebill", "billno", "OP-F" + i, "billstatus", "C").getPkValue();
        }
        result = TmcOperateServiceHelper.execOperateWithoutThrow("submit", "cdm_payablebill", pks, null);
        // With a null operation name the title drops it. Six failures give five "<br/>" in
        // errorMsg, counted by splitting with limit -1, and hasMore is true, so the message list
        // stops at five.
        CasHelper.showOperationResultMulti(result, null, view);
        params = view.getShownForms().get(1).getCustomParams();
        assertEquals("共6张单据，成功0张，失败6张", params.get("title"));
        assertEquals(Map.of(), params.get("pkNumbers"));
        assertEquals(5, ((String) params.get("errorMsg")).split("<br/>", -1).length - 1);
        assertEquals(true, params.get("hasMore"));
    }

    @Test
    void dealReverseBuildsARedLetterCopy() {
        DynamicObject d1 = draft("RV-1", "30");
        DynamicObject d2 = draft("RV-2", "70");
        DynamicObject d3 = draft("RV-3", "55");
        DynamicObject user = saved("bos_user", "name", "u");
        // The source pay bill holds drafts d1 and d2. It has one entry with 100 in each amount,
        // source id 9 and one entry_lk row, plus two cas_draftinfo rows whose srcbillindex is 5
        // and whose ids are non-zero.
        DynamicObject source = create("cas_paybill", "billno", "P-1", "billstatus", "D", "actpayamt", 100, "fee", 2,
                "localamt", 100, "dpamt", 60, "dplocalamt", 60, "expectdate", new Date(0), "auditor", user,
                "cashier", user, "auditdate", new Date(0), "paydate", new Date(0), "description", "pay",
                "isvoucher", true, "entrance", "x", "bizdate", new Date(0));
        source.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", d1);
        source.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", d2);
        DynamicObject entry = source.getDynamicObjectCollection("entry").addNew();
        for (String amount : new String[]{"e_payableamt", "e_actamt", "e_lockamt", "e_settledamt", "e_unsettledamt"}) {
            entry.set(amount, 100);
        }
        entry.set("e_sourcebillid", 9L);
        entry.getDynamicObjectCollection("entry_lk").addNew();
        for (DynamicObject d : new DynamicObject[]{d1, d2}) {
            DynamicObject info = source.getDynamicObjectCollection("cas_draftinfo").addNew();
            info.set("draftbillinfo", d);
            info.set("srcbillindex", 5);
            info.set("srcbillid", 77L);
            info.set("draftbilllogid", 88L);
        }
        DynamicObject payBill = reload("cas_paybill", save(source).getPkValue());

        // Only d2 is chosen. The red copy is unsaved (id 0), and the source still has actpayamt
        // 100 while the copy negates it to -100, fee 2 to -2 and dplocalamt 60 to -60.
        DynamicObject red = CasHelper.dealReverse(payBill, Set.of(d2.getLong("id")));
        assertEquals(0, red.getLong("id"));
        assertEquals(0, payBill.getBigDecimal("actpayamt").compareTo(new BigDecimal("100")));
        assertEquals(0, red.getBigDecimal("actpayamt").compareTo(new BigDecimal("-100")));
        assertEquals(0, red.getBigDecimal("fee").compareTo(new BigDecimal("-2")));
        assertEquals(0, red.getBigDecimal("dplocalamt").compareTo(new BigDecimal("-60")));
        // Without a code rule the billno is 14 digits. Status goes back to "A", and the audit,
        // cashier, expected and paid dates and users are cleared. bizdate is set anew, the voucher
        // flag is cleared, and the source type becomes "CDM".
        assertEquals("A", red.getString("billstatus"));
        assertTrue(red.getString("billno").matches("\\d{14}"));
        assertNull(red.getDate("expectdate"));
        assertNull(red.get("auditor"));
        assertNull(red.get("cashier"));
        assertNull(red.getDate("paydate"));
        assertTrue(red.getDate("bizdate").getTime() > 0);
        assertFalse(red.getBoolean("isvoucher"));
        assertEquals("CDM", red.getString("sourcetype"));
        assertEquals("【票据退票】pay", red.getString("description"));
        // Both draft rows are copied because d2 is among the source's drafts, whereas d3 below is
        // not.
        assertEquals(2, red.getDynamicObjectCollection("draftbill").size());
        DynamicObject redEntry = red.getDynamicObjectCollection("entry").get(0);
        assertEquals(0, redEntry.getBigDecimal("e_payableamt").compareTo(new BigDecimal("-100")));
        assertEquals(0, redEntry.getBigDecimal("e_lockamt").compareTo(new BigDecimal("-100")));
        assertEquals(0, redEntry.getBigDecimal("e_unsettledamt").compareTo(new BigDecimal("-100")));
        // Settled amount becomes 0 while the payable, lock and unsettled amounts are negated. The
        // source bill id is reset, and entry_lk is emptied on the copy only, since the source
        // entry keeps its one link row.
        assertEquals(0, redEntry.getBigDecimal("e_settledamt").signum());
        assertEquals(0, redEntry.getLong("e_sourcebillid"));
        assertTrue(redEntry.getDynamicObjectCollection("entry_lk").isEmpty());
        DynamicObjectCollection infos = red.getDynamicObjectCollection("cas_draftinfo");
        // Only d2's info row is kept, renumbered to srcbillindex 1, with srcbillid and
        // draftbilllogid reset to 0.
        assertEquals(1, infos.size());
        assertEquals(d2.getPkValue(), infos.get(0).getDynamicObject("draftbillinfo").getPkValue());
        assertEquals(1, infos.get(0).getInt("srcbillindex"));
        assertEquals(0, infos.get(0).getLong("srcbillid") + infos.get(0).getLong("draftbilllogid"));
        assertEquals(1, payBill.getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("entry_lk").size());

        // With a code rule of prefix "FK", serial 3 and width 4, the billno is "FK0003". The rule
        // is deleted in finally so other tests do not number by it.
        DynamicObject rule = saved("bos_coderule", "entitynumber", "cas_paybill", "prefix", "FK", "serial", 3L, "width", 4);
        try {
            red = CasHelper.dealReverse(payBill, Set.of(d3.getLong("id")));
        } finally {
            TmcOperateServiceHelper.execOperate("delete", "bos_coderule", new Object[]{rule.getPkValue()}, null);
        }
        assertEquals("FK0003", red.getString("billno"));
        // d3 was not on the source, so the copy carries only d3, and its info row is built from
        // the draft: transamount 55 from its amount and paybillcurrency from its currency.
        DynamicObjectCollection drafts = red.getDynamicObjectCollection("draftbill");
        assertEquals(1, drafts.size());
        assertEquals("RV-3", drafts.get(0).getDynamicObject("fbasedataid").getString("draftbillno"));
        infos = red.getDynamicObjectCollection("cas_draftinfo");
        assertEquals(1, infos.size());
        assertEquals(d3.getPkValue(), infos.get(0).getDynamicObject("draftbillinfo").getPkValue());
        assertEquals(0, infos.get(0).getBigDecimal("transamount").compareTo(new BigDecimal("55")));
        assertEquals(d3.getLong("currency.id"), infos.get(0).getLong("paybillcurrency.id"));
        assertEquals(1, infos.get(0).getInt("srcbillindex"));
    }

    @Test
    void draftInfoRowsAreAddedOnceAndRemovedFromTheApplication() {
        DynamicObject d1 = draft("TR-1", "10");
        DynamicObject d2 = draft("TR-2", "20");
        DynamicObject pay = create("cas_paybill");
        // Adding d2 a second time leaves two rows, one per draft. Each row's transamount and
        // currency come from the draft: 20 for d2.
        CasHelper.addCasDraftInfoEntry(pay.getDynamicObjectCollection("cas_draftinfo"), d1, d2);
        CasHelper.addCasDraftInfoEntry(pay.getDynamicObjectCollection("cas_draftinfo"), d2);
        DynamicObjectCollection infos = reload("cas_paybill", save(pay).getPkValue()).getDynamicObjectCollection("cas_draftinfo");
        assertEquals(2, infos.size());
        assertEquals(0, infos.get(1).getBigDecimal("transamount").compareTo(new BigDecimal("20")));
        assertEquals(d2.getLong("currency.id"), infos.get(1).getLong("paybillcurrency.id"));
        DynamicObject rec = create("cas_recbill");
        // The receipt version works the same way: d1 added twice gives one row, and the currency
        // goes to recbillcurrency.
        CasHelper.addCasRecDraftInfoEntry(rec.getDynamicObjectCollection("cas_draftinfo"), d1);
        CasHelper.addCasRecDraftInfoEntry(rec.getDynamicObjectCollection("cas_draftinfo"), d1, d2);
        infos = reload("cas_recbill", save(rec).getPkValue()).getDynamicObjectCollection("cas_draftinfo");
        assertEquals(2, infos.size());
        assertEquals(d1.getPkValue(), infos.get(0).getDynamicObject("draftbillinfo").getPkValue());
        assertEquals(d1.getLong("currency.id"), infos.get(0).getLong("recbillcurrency.id"));

        DynamicObject apply = create("cas_payapplybill");
        for (DynamicObject d : new DynamicObject[]{d1, d2}) {
            DynamicObject payInfo = apply.getDynamicObjectCollection("cas_payinfo").addNew();
            payInfo.set("entry_settletnumber", d.getString("draftbillno"));
            payInfo.set("entry_draftbill", d);
            apply.getDynamicObjectCollection("cas_draftinfo").addNew().set("draftbillinfo", d);
        }
        save(apply);
        // Here the source bill type is "ap_payapply", not "cas_payapplybill", so nothing is
        // removed and both info rows remain.
        DynamicObject other = create("cas_paybill", "sourcebilltype", "ap_payapply", "sourcebillid", apply.getPkValue());
        CasHelper.removePayApplyCasDraftInfo(d2, other);
        assertEquals(2, reload("cas_payapplybill", apply.getPkValue()).getDynamicObjectCollection("cas_draftinfo").size());
        DynamicObject fromApply = create("cas_paybill", "sourcebilltype", "cas_payapplybill", "sourcebillid", apply.getPkValue());
        // For d1 the pay-info row is kept but its settlement number is set to "" and its draft to
        // null, while d1's cas_draftinfo row is removed. d2's rows are untouched.
        CasHelper.removePayApplyCasDraftInfo(d1, fromApply);
        DynamicObject loaded = reload("cas_payapplybill", apply.getPkValue());
        DynamicObjectCollection payInfos = loaded.getDynamicObjectCollection("cas_payinfo");
        assertEquals("", payInfos.get(0).getString("entry_settletnumber"));
        assertNull(payInfos.get(0).get("entry_draftbill"));
        assertEquals("TR-2", payInfos.get(1).getString("entry_settletnumber"));
        assertEquals(d2.getPkValue(), payInfos.get(1).getDynamicObject("entry_draftbill").getPkValue());
        infos = loaded.getDynamicObjectCollection("cas_draftinfo");
        assertEquals(1, infos.size());
        assertEquals(d2.getPkValue(), infos.get(0).getDynamicObject("draftbillinfo").getPkValue());
    }

    @Test
    void bizResourceTextsComeThroughResManager() {
        CdmBizResource resource = new CdmBizResource();
        // getZeroAmount fills the row number itself. The geApply texts are templates whose row
        // number is filled by String.format.
        assertEquals("第3行分录金额不能为0。", resource.getZeroAmount(3));
        assertEquals("承兑协议号不允许为空。", resource.getRbAcceptnoCheck());
        assertEquals("开票申请明细分录第“2”行：承兑日期不能早于出票日期。", String.format(resource.geApplyAccDateCheck(), 2));
        assertEquals("开票申请明细分录第“2”行：票据到期日不能早于承兑日期。", String.format(resource.geApplyDraftExpirDateCheck(), 2));
    }
}
