/*
 * Tests for DraftHelper's parameter switches, draft type checks, field filling on draft bills,
 * write-back to a transfer bill, credit limit use, and the interest, discount and expiry date
 * calculations. Tests save their own orgs, types and bills through TestData, call the helper and
 * read results from the returned value or by reloading the store. param stores an org's app
 * parameters, d builds midnight dates and amt compares amounts by value; where scale matters the
 * tests compare BigDecimals with assertEquals instead.
 */
package kd.tmc.cdm.common.helper;

import static kd.tmc.cdm.common.helper.TestData.create;
import static kd.tmc.cdm.common.helper.TestData.reload;
import static kd.tmc.cdm.common.helper.TestData.save;
import static kd.tmc.cdm.common.helper.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.PlainDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.model.CreditLimitInfo;

class DraftHelperTest {

    /**
     * java.sql.Date.valueOf gives local midnight, and assertEquals compares milliseconds, so dates
     * from the helper must also fall at midnight to match.
     */
    static Date d(String day) {
        return java.sql.Date.valueOf(day);
    }

    /**
     * compareTo ignores scale, so 600 matches 600.00.
     */
    static void amt(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    /**
     * Arguments are key-value pairs: an odd count throws ArrayIndexOutOfBoundsException and a
     * non-String key a ClassCastException. The map is saved as the org's app parameters, and the
     * org is returned so the call can be assigned.
     */
    static long param(long org, Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        SystemParamServiceHelper.saveAppParameter("0=GV6L3QZ3D+", "08", org, 0L, params);
        return org;
    }

    @Test
    void applyControlFollowsTheSwitchAndTheBillTypes() {
        // Three orgs with fresh ids: switch on as a boolean, switch on as the string true, and
        // switch off.
        long org = param(DBServiceHelper.genGlobalLongId(), "isapply", true, "applybilltype", "3,4");
        long text = param(DBServiceHelper.genGlobalLongId(), "isapply", "true", "applybilltype", "6");
        long off = param(DBServiceHelper.genGlobalLongId(), "isapply", false, "applybilltype", "3");
        assertTrue(DraftHelper.getCdmParameterBoolean(org, "isapply"));
        // The string true is read as true as well.
        assertTrue(DraftHelper.getCdmParameterBoolean(text, "isapply"));
        // A missing key reads as false.
        assertFalse(DraftHelper.getCdmParameterBoolean(org, "absent"));
        // With types 3,4 configured, 4, 5 and 6 are expected to need control and 1 not, so the
        // check is more than a literal lookup in the list.
        assertTrue(DraftHelper.isNeedContorlApply(org, "6"));
        assertTrue(DraftHelper.isNeedContorlApply(org, "5"));
        assertTrue(DraftHelper.isNeedContorlApply(org, "4"));
        assertFalse(DraftHelper.isNeedContorlApply(org, "1"));
        // With only 6 configured, 6 needs control but 5 does not.
        assertTrue(DraftHelper.isNeedContorlApply(text, "6"));
        assertFalse(DraftHelper.isNeedContorlApply(text, "5"));
        // With the switch off, no type needs control.
        assertFalse(DraftHelper.isNeedContorlApply(off, "6"));
        // The set overload skips the parameter lookup and judges the given types alone; an empty
        // set needs no control.
        assertTrue(DraftHelper.isNeedContorlApply(Set.of("3"), "5"));
        assertTrue(DraftHelper.isNeedContorlApply(Set.of("1"), "1"));
        assertFalse(DraftHelper.isNeedContorlApply(Set.of("6"), "5"));
        assertFalse(DraftHelper.isNeedContorlApply(Set.of(), "6"));
    }

    @Test
    void draftTypeTellsPromissoryAndElectronicAndTradeTypesTheirStatus() {
        // Settlement type and medium codes are stored on a saved type and read back through a
        // draft's reference.
        DynamicObject promissory = saved("cdm_draftbilltype", "settlementtype", "2", "billmedium", "2");
        DynamicObject bank = reload("cdm_draftbilltype", saved("cdm_draftbilltype", "settlementtype", "6", "billmedium", "1").getPkValue());
        DynamicObject type = reload("cdm_receivablebill", saved("cdm_receivablebill", "draftbilltype", promissory).getPkValue())
                .getDynamicObject("draftbilltype");
        assertTrue(DraftHelper.isPromissory(type));
        assertFalse(DraftHelper.isPromissory(bank));
        // A plain string is not accepted as a type.
        assertFalse(DraftHelper.isPromissory("2"));
        assertTrue(DraftHelper.isElectricDraft(type));
        assertFalse(DraftHelper.isElectricDraft(bank));
        // Each trade type maps to the draft status it leaves; unmapped types give an empty string.
        assertEquals("endorsed", DraftHelper.tradeTypeStatus("endorse"));
        assertEquals("registered", DraftHelper.tradeTypeStatus("billsplit"));
        assertEquals("", DraftHelper.tradeTypeStatus("collect"));
        assertTrue(DraftHelper.needToHideToolForRecAndPayBill("cdm_report_bill_dy_detail"));
        assertFalse(DraftHelper.needToHideToolForRecAndPayBill("cdm_receivablebill"));
    }

    @Test
    void billCodeInfoBackfillsOriginalsAndSetsAmountsOfNewBillsOnly() {
        // Unsaved bill: the range is copied to the original range, the identity code joins number
        // and range, available becomes the amount 600, and locked is the original amount less it,
        // 1000 − 600 = 400.
        DynamicObject fresh = create("cdm_receivablebill", "draftbillno", "N1", "subbillrange", "1-100000",
                "amount", 600, "originalsubbillamount", 1000);
        DraftHelper.setBillCodeinfo(fresh);
        assertEquals("1-100000", fresh.getString("originalsubbillrang"));
        assertEquals("N1-1-100000", fresh.getString("billidentitycode"));
        amt("600", fresh.getBigDecimal("availableamount"));
        amt("400", fresh.getBigDecimal("lockedamount"));
        // A generated id that is not in the store still counts as new, so available is set from
        // the amount.
        DynamicObject unsaved = create("cdm_receivablebill", "id", DBServiceHelper.genGlobalLongId(), "amount", 50);
        DraftHelper.setBillCodeinfo(unsaved);
        amt("50", unsaved.getBigDecimal("availableamount"));
        // Stored bill: the existing original range and identity code stay, the original amount is
        // set from amount 500, and available 300 is kept.
        DynamicObject stored = reload("cdm_receivablebill", saved("cdm_receivablebill", "draftbillno", "N2", "subbillrange", "0",
                "originalsubbillrang", "1-9", "billidentitycode", "ID", "amount", 500, "availableamount", 300).getPkValue());
        DraftHelper.setBillCodeinfo(stored);
        assertEquals("1-9", stored.getString("originalsubbillrang"));
        assertEquals("ID", stored.getString("billidentitycode"));
        amt("500", stored.getBigDecimal("originalsubbillamount"));
        amt("300", stored.getBigDecimal("availableamount"));
        // Reuses the stored id with range 0. With the flag true the identity code is the bare
        // number and available is 0; with false available becomes the amount 70.
        DynamicObject unsplit = create("cdm_receivablebill", "id", stored.getPkValue(), "draftbillno", "N3", "subbillrange", "0", "amount", 70);
        DraftHelper.setBillCodeinfo(unsplit, true);
        assertEquals("N3", unsplit.getString("billidentitycode"));
        amt("0", unsplit.getBigDecimal("availableamount"));
        DraftHelper.setBillCodeinfo(unsplit, false);
        amt("70", unsplit.getBigDecimal("availableamount"));
    }

    @Test
    void subBillInfoClearsUnsplitFlagsAndRangesSplitBills() {
        DynamicObject electric = saved("cdm_draftbilltype", "billmedium", "2");
        // Flags on a bill without issplit are reset.
        DynamicObject unsplit = create("cdm_receivablebill", "subbillstartflag", 5, "subbillendflag", 9);
        DraftHelper.setSubBillInfo(unsplit);
        assertEquals(0, unsplit.getLong("subbillendflag"));
        // Split draft of medium 2 gets status registering.
        DynamicObject split = create("cdm_receivablebill", "issplit", true, "draftbilltype", electric);
        DraftHelper.setSubBillInfo(split);
        assertEquals("registering", split.getString("eledraftstatusnew"));
        // 1234.567 at a standard amount of 0.01 gives 123456.7 sub-bills, cut to 123456, so the
        // range is 1-123456 starting at 1.
        DraftHelper.setSubBillInfo(split, new BigDecimal("1234.567"));
        assertEquals("1-123456", split.getString("subbillrange"));
        assertEquals(123456, split.getLong("subbillquantity"));
        assertEquals(1, split.getLong("subbillstartflag"));
        amt("0.01", split.getBigDecimal("standardbillamount"));
        // A later amount does not change a range already set.
        DraftHelper.setSubBillInfo(split, new BigDecimal("5"));
        assertEquals("1-123456", split.getString("subbillrange"));
        // An unsplit bill gets an empty range whatever the amount.
        DraftHelper.setSubBillInfo(unsplit, new BigDecimal("5"));
        assertEquals("", unsplit.getString("subbillrange"));
    }

    @Test
    void auditRegisterFilterFindsOnlyAuditedRegisteredReceivables() {
        // Field pairs for a hit; the other two records each differ in one field.
        Object[] v = {"billstatus", "C", "rptype", "receivebill", "draftbillstatus", "registered", "draftbilltranstatus", "success"};
        DynamicObject hit = saved("cdm_receivablebill", v);
        DynamicObject payable = save(create("cdm_receivablebill", v));
        payable.set("rptype", "paybill");
        save(payable);
        DynamicObject pending = create("cdm_receivablebill", v);
        pending.set("draftbilltranstatus", "handleing");
        save(pending);
        // The id filter limits the search to these three records, so other stored bills can't
        // change the count.
        DynamicObject[] found = BusinessDataServiceHelper.load("cdm_receivablebill", "id", new QFilter[]{
                DraftHelper.getAuditRegisterRecBill(), new QFilter("id", "in", List.of(hit.getPkValue(), payable.getPkValue(), pending.getPkValue()))});
        assertEquals(1, found.length);
        assertEquals(hit.getPkValue(), found[0].getPkValue());
    }

    @Test
    void resetGuaranteeInfoClearsTheModelsGuarantee() {
        // The model wraps a reloaded stored bill, so its fields are known to setValue.
        PlainDataModel model = new PlainDataModel(reload("cdm_receivablebill", saved("cdm_receivablebill", "draftbillno", "G1").getPkValue()));
        model.setValue("guarantflag", "1");
        model.setValue("guaranteeid", 42L);
        model.setValue("guarantbizdate", new Date());
        DraftHelper.resetGuaranteeInfo(model);
        assertEquals("0", model.getValue("guarantflag"));
        assertNull(model.getValue("guaranteeid"));
        assertNull(model.getValue("guarantbizdate"));
        // Fields outside the guarantee group are untouched.
        assertEquals("G1", model.getValue("draftbillno"));
    }

    @Test
    void ifmPayStatusSavesTheNumberOrCallsTheWriteBack() {
        DynamicObject trans = saved("ifm_transhandlebill", "paidstatus", "paid", "settletnumber", "OLD");
        // The payable draft names the transfer bill as its source.
        DynamicObject draft = saved("cdm_payablebill", "draftbillno", "P-1", "sourcebillid", trans.getPkValue());
        // An empty string means success: the settlement number is overwritten with the draft
        // number and the paid status stays paid.
        assertEquals("", DraftHelper.callIfmTransBillPayStatus(draft, "PAID"));
        DynamicObject stored = reload("ifm_transhandlebill", trans.getPkValue());
        assertEquals("P-1", stored.getString("settletnumber"));
        assertEquals("paid", stored.getString("paidstatus"));
        // A different status is written back.
        assertEquals("", DraftHelper.callIfmTransBillPayStatus(draft, "unpaid"));
        assertEquals("unpaid", reload("ifm_transhandlebill", trans.getPkValue()).getString("paidstatus"));
        // A blank status gives a non-empty message and leaves the stored status as it was.
        assertFalse(DraftHelper.callIfmTransBillPayStatus(draft, " ").isEmpty());
        assertEquals("unpaid", reload("ifm_transhandlebill", trans.getPkValue()).getString("paidstatus"));
    }

    @Test
    void mainCurrencyComesFromTheOrgsCashInit() {
        DynamicObject org = saved("bos_org"), bare = saved("bos_org"), cny = saved("bd_currency");
        saved("cas_cashmgtinit", "org", org, "standardcurrency", cny);
        assertEquals(cny.getLong("id"), DraftHelper.getMainCurrByOrg(org));
        // An org without cash init gives 0.
        assertEquals(0, DraftHelper.getMainCurrByOrg(bare));
    }

    @Test
    void creditLimitUseIsRecordedAndConfirmedOnTheDraftsDate() {
        DynamicObject org = saved("bos_org"), cur = saved("bd_currency");
        DynamicObject type = saved("cdm_draftbilltype", "name", "Bank", "credittype", saved("bd_credittype"));
        // Three different dates show which one is used: confirmation takes bizdate and the stored
        // end date takes the expiry date.
        DynamicObject draft = saved("cdm_receivablebill", "issuedate", d("2024-01-10"), "draftbillexpiredate", d("2024-07-10"),
                "bizdate", d("2024-01-12"));
        DynamicObject trade = create("cdm_drafttradebill", "company", org, "currency", cur, "drafttype", type,
                "recbody", saved("bd_finorginfo"));
        trade.getDynamicObjectCollection("entrys").addNew().set("draftbill", draft);
        DynamicObject bill = reload("cdm_drafttradebill", save(trade).getPkValue());
        DynamicObject entry = bill.getDynamicObjectCollection("entrys").get(0);
        // The entry's id becomes the source bill id of the stored credit use, which is queried
        // below.
        CreditLimitInfo info = DraftHelper.getCreditLimitUseInfos(bill, entry, true, "CL-1", 77L, new BigDecimal("5000"));
        assertEquals(77L, info.getCreditLimitId());
        assertEquals("CL-1", info.getCreditLimitNo());
        amt("5000", info.getBizAmt());
        assertEquals(d("2024-01-12"), info.getConfirmDate());
        DynamicObject use = QueryServiceHelper.queryOne("cfm_creditlimituse", "orgid,currencyid,enddate,preoccupy,confirmed",
                new QFilter[]{new QFilter("sourcebillid", "=", entry.getLong("id"))});
        assertEquals(org.getLong("id"), use.getLong("orgid"));
        assertEquals(cur.getLong("id"), use.getLong("currencyid"));
        assertEquals(d("2024-07-10"), use.getDate("enddate"));
        assertTrue(use.getBoolean("preoccupy"));
        assertTrue(use.getBoolean("confirmed"));
    }

    @Test
    void interestAndDiscountAmountFollowTheWorkedExample() {
        // Currencies of precision 2 and 3 let the result scale show which one is applied.
        DynamicObject cent = saved("bd_currency", "amtprecision", 2), mill = saved("bd_currency", "amtprecision", 3);
        DynamicObject draft = saved("cdm_receivablebill", "draftbillexpiredate", d("2023-04-01"), "currency", mill);
        DynamicObject bill = create("cdm_discountbill", "amount", 15000, "bizdate", d("2023-01-01"), "discountdays", 3, "rate", 3.6,
                "interestday", 360, "currency", cent, "bankcharge", 10.5, "roughlyinterest", 92);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        entries.addNew().set("draftbill", draft);
        entries.get(0).set("billamt", 10000);
        // The second entry is marked invalid.
        entries.addNew().set("isinvalid", true);
        entries.get(1).set("draftbill", draft);
        entries.get(1).set("billamt", 5000);
        DynamicObject loaded = reload("cdm_discountbill", save(bill).getPkValue());
        // The bill currency's precision 2 gives scale 2.
        assertEquals(new BigDecimal("92.00"), DraftHelper.calRoughlyInterest(loaded));
        // 14897.50 = 15000 − 92 interest − 10.5 bank charge.
        assertEquals(new BigDecimal("14897.50"), DraftHelper.calDiscAmt(loaded));
        loaded.set("currency", null);
        // Without a bill currency the scale becomes 3, that of the draft's currency.
        assertEquals(new BigDecimal("92.000"), DraftHelper.calRoughlyInterest(loaded));
        amt("14897.5", DraftHelper.calDiscAmt(loaded));
        // With no currency and no scale given, the value comes back unchanged.
        assertEquals(new BigDecimal("1.2345"), DraftHelper.getScalaInterest(loaded, new BigDecimal("1.2345"), null));
        loaded.set("currency", cent);
        // The bill currency's precision 2 is used over the passed 3, so 1.2345 becomes 1.23.
        assertEquals(new BigDecimal("1.23"), DraftHelper.getScalaInterest(loaded, new BigDecimal("1.2345"), 3));
        loaded.set("rate", 0);
        // A zero rate gives exactly BigDecimal.ZERO at scale 0, which assertEquals checks.
        assertEquals(BigDecimal.ZERO, DraftHelper.calRoughlyInterest(loaded));
        loaded.set("amount", 0);
        assertEquals(BigDecimal.ZERO, DraftHelper.calDiscAmt(loaded));
    }

    @Test
    void expireDatesUseTheTypesPeriodsAndTheMonthEndRule() {
        // type has a 6-month validity and a 30-day default; other has a 1-month default.
        DynamicObject type = reload("cdm_draftbilltype", saved("cdm_draftbilltype", "validitytime", 6, "unit", "month",
                "defaulttime", 30, "defaultunit", "day").getPkValue());
        DynamicObject other = saved("cdm_draftbilltype", "defaulttime", 1, "defaultunit", "month");
        long id = type.getLong("id");
        DynamicObject bill = create("cdm_receivablebill", "draftbilltype", type, "issuedate", d("2023-08-31"));
        DynamicObject dated = create("cdm_receivablebill", "draftbilltype", other, "issuedate", d("2023-08-31"),
                "draftbillexpiredate", d("2023-12-31"));
        Map<Long, Map<Date, Date>> checked = DraftHelper.getDraftBillDefaultExpireDate(
                new ExtendedDataEntity[]{new ExtendedDataEntity(bill)}, null, false);
        // The checking call with the flag false uses the 6-month validity: 31 August 2023 ends on
        // 29 February 2024, the last day of the shorter month.
        assertEquals(d("2024-02-29"), checked.get(id).get(d("2023-08-31")));
        // The saving call with the flag true uses the 30-day default, 31 August to 30 September,
        // and skips dated, which already has an expiry date.
        Map<Long, Map<Date, Date>> saving = DraftHelper.getDraftBillDefaultExpireDate(null, new DynamicObject[]{bill, dated}, true);
        assertEquals(Map.of(id, Map.of(d("2023-08-31"), d("2023-09-30"))), saving);
        Map<Long, Map<Date, Date>> monthly = new HashMap<>();
        // dealDate fills the map keyed by type id, then by issue date; a month-end date maps to
        // the next month's end, 31 January to 28 February, while mid-month dates keep their day.
        DraftHelper.dealDate(monthly, other, d("2023-01-31"), true);
        DraftHelper.dealDate(monthly, other, d("2023-05-15"), true);
        assertEquals(Map.of(d("2023-01-31"), d("2023-02-28"), d("2023-05-15"), d("2023-06-15")), monthly.get(other.getLong("id")));
        // The import path uses the default as well: one month after 31 March gives 30 April, and
        // 30 days after 31 August gives 30 September.
        assertEquals(d("2023-04-30"), DraftHelper.dealDateByImport(other, d("2023-03-31")));
        assertEquals(d("2023-06-15"), DraftHelper.dealDateByImport(other, d("2023-05-15")));
        assertEquals(d("2023-09-30"), DraftHelper.dealDateByImport(type, d("2023-08-31")));
    }

    @Test
    void checkDateReportsAcceptanceOutOfOrderForBankAndBusinessDrafts() {
        CdmBizResource res = new CdmBizResource();
        // With code 6 and these dates, both messages come back in this order.
        assertEquals(List.of(res.geAccDateCheck(), res.geDraftExpirDateCheck()),
                DraftHelper.checkDate(d("2023-01-05"), d("2023-01-10"), d("2023-01-08"), "6", false));
        // Two times on the same day, 1 h and 20 h after midnight.
        Date morning = new Date(d("2023-01-10").getTime() + 3600_000L);
        Date evening = new Date(d("2023-01-10").getTime() + 20 * 3600_000L);
        // Times on one day raise nothing with code 5.
        assertEquals(List.of(), DraftHelper.checkDate(morning, evening, morning, "5", false));
        // The same dates with code 2 raise nothing.
        assertEquals(List.of(), DraftHelper.checkDate(d("2023-01-05"), d("2023-01-10"), d("2023-01-08"), "2", false));
        // A null third date gives no message.
        assertEquals(List.of(), DraftHelper.checkDate(d("2023-01-05"), d("2023-01-10"), null, "6", false));
    }

    @Test
    void preReceiptCheckNamesReceivablesOfOrgsThatNeedItWithoutPaidReceipt() {
        DynamicObject need = saved("bos_org"), free = saved("bos_org");
        // Only need requires a receipt first.
        param(need.getLong("id"), "isneedrecfirst", true);
        param(free.getLong("id"), "isneedrecfirst", false);
        DynamicObject open = saved("cdm_receivablebill", "rptype", "receivebill", "billno", "R-OPEN", "company", need);
        DynamicObject done = saved("cdm_receivablebill", "rptype", "receivebill", "billno", "R-DONE", "company", need);
        DynamicObject other = saved("cdm_receivablebill", "rptype", "receivebill", "billno", "R-FREE", "company", free);
        DynamicObject payable = saved("cdm_receivablebill", "rptype", "paybill", "billno", "P-X", "company", need);
        DynamicObject receipt = create("cas_recbill", "billstatus", "D");
        receipt.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", done);
        save(receipt);
        // Limits both loads to these four bills.
        QFilter[] mine = {new QFilter("id", "in", List.of(open.getPkValue(), done.getPkValue(), other.getPkValue(), payable.getPkValue()))};
        DynamicObjectCollection loaded = new DynamicObjectCollection();
        loaded.addAll(List.of(BusinessDataServiceHelper.load("cdm_receivablebill", "id,rptype,billno,company", mine)));
        // The expected text is built by the message method itself from the one draft that should
        // be named.
        String expected = DraftHelper.getNeedPreRecButNotErrorMsg(Map.of(open.getLong("id"), "R-OPEN"), new HashSet<>(Set.of(open.getLong("id"))));
        assertTrue(expected.contains("R-OPEN"));
        // Both overloads, a loaded collection with true and query rows with false, must give the
        // same text: other's org has no such requirement, payable is not a receivable, and done
        // has a paid receipt.
        assertEquals(expected, DraftHelper.getNeedPreRecButNotRec(loaded, true));
        assertEquals(expected, DraftHelper.getNeedPreRecButNotRec(QueryServiceHelper.query("cdm_receivablebill", "id,rptype,billno,company", mine), false));
        // Even when named directly, a draft with a paid receipt gives an empty message.
        assertEquals("", DraftHelper.getNeedPreRecButNotErrorMsg(Map.of(done.getLong("id"), "R-DONE"), new HashSet<>(Set.of(done.getLong("id")))));
    }
}
