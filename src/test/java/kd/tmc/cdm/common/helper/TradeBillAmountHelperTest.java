/*
 * Checks the money arithmetic of TradeBillAmountHelper and a few TradeBillChangeHelper predicates.
 * Most cases start from tradeBill, a saved bill that is easy to trace. Its first entry of 10000 at
 * 3.6% over 360 for 184 days gives interest of exactly 184, and the expected discount and
 * collection amounts follow by subtraction. The split, change and status tests build their own
 * small bills and check each branch by its result.
 */
package kd.tmc.cdm.common.helper;

import static kd.tmc.cdm.common.helper.TestData.create;
import static kd.tmc.cdm.common.helper.TestData.reload;
import static kd.tmc.cdm.common.helper.TestData.save;
import static kd.tmc.cdm.common.helper.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class TradeBillAmountHelperTest {

    private static final Date JUL_1 = Date.valueOf("2024-07-01");

    /**
     * Compares by value, so "184" equals 184.00. The assertEquals calls that pass a BigDecimal
     * also check the scale, as with 1224.01.
     */
    static void same(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    static DynamicObject currency(int precision) {
        return saved("bd_currency", "amtprecision", precision);
    }

    /** A saved trade bill: 184 days of discount (Jan 1 to Jul 1, 2024, plus 3) at 3.6% over 360. */
    static DynamicObject tradeBill(boolean agreed) {
        DynamicObject cur = currency(2);
        DynamicObject bill = create("cdm_drafttradebill", "bizdate", Date.valueOf("2024-01-01"), "interestday", 360,
                "rate", "3.6", "discount_days", 3, "poundage", "10", "currency", cur, "payinterestamount", "5",
                "ispaybyagree", agreed, "agreerate", "40");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        entries.addNew().set("draftbill", saved("cdm_draftbillf7", "availableamount", "30000", "draftbillexpiredate", JUL_1, "currency", cur));
        // billamt 10000 is used instead of the draft's available 30000, so the total is 10000 +
        // 5000 = 15000.
        entries.get(0).set("billamt", "10000");
        entries.addNew().set("draftbill", saved("cdm_draftbillf7", "availableamount", "5000", "draftbillexpiredate", JUL_1));
        return reload("cdm_drafttradebill", save(bill).getPkValue());
    }

    @Test
    void calcTradeBillAmountFillsTotalsWithAndWithoutAgreedPayment() {
        DynamicObject bill = tradeBill(false);
        TradeBillAmountHelper.calcTradeBillAmount(bill);
        assertEquals(2, bill.getInt("draftcount"));
        same("15000", bill.getBigDecimal("amount"));
        same("184", bill.getBigDecimal("discount_interest"));
        same("184", bill.getBigDecimal("roughly_interest"));
        same("5", bill.getBigDecimal("payinterestamount"));
        same("184", bill.getBigDecimal("alldiscountinterest"));
        // discamt is 15000 - 184 interest - 10 poundage = 14806. collection below is 15000 - 10 =
        // 14990, with no interest taken off.
        same("14806", bill.getBigDecimal("discamt"));
        same("14990", bill.getBigDecimal("collection"));

        DynamicObject agreed = tradeBill(true);
        TradeBillAmountHelper.calcTradeBillAmount(agreed);
        // With agreerate 40 the payer's share is 184 x 40% = 73.60. discount_interest keeps 184 -
        // 73.60 = 110.40, and discamt is 15000 - 110.40 - 10 = 14879.60.
        same("73.60", agreed.getBigDecimal("payinterestamount"));
        same("110.40", agreed.getBigDecimal("discount_interest"));
        same("184", agreed.getBigDecimal("alldiscountinterest"));
        same("14879.60", agreed.getBigDecimal("discamt"));
    }

    @Test
    void sumDraftAmtAndCountAddsOnlySuccessfulElectronicEntries() {
        DynamicObject bill = create("cdm_drafttradebill", "electag", true);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        entries.addNew().set("draftbill", saved("cdm_draftbillf7", "availableamount", "700"));
        entries.get(0).set("transtatus", "success");
        entries.addNew().set("draftbill", saved("cdm_draftbillf7", "availableamount", "500"));
        entries.get(1).set("transtatus", "failing");
        // A successful entry with no draft. The sum stays at the first entry's 700, and the
        // failing 500 is left out.
        entries.addNew().set("transtatus", "success");
        Tuple<Integer, BigDecimal> sum = TradeBillAmountHelper.sumDraftAmtAndCount(bill);
        assertEquals(2, sum.item1);
        same("700", sum.item2);
        bill.set("electag", false);
        // With electag false the status is ignored: 700 + 500 = 1200.
        same("1200", TradeBillAmountHelper.sumDraftAmtAndCount(bill).item2);
    }

    @Test
    void calcDiscountInterestOnEditableEntriesUsesEachEntrysDaysAndSkipsUnsentElectronicDrafts() {
        // The header sets discount_days 30, but each row's own dis_days is what the expected
        // interest uses.
        DynamicObject bill = create("cdm_drafttradebill", "iseditdiscountentry", true, "bizdate", Date.valueOf("2024-01-01"),
                "interestday", 360, "rate", "3.6", "discount_days", 30, "amount", "15000", "currency", currency(2));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("discountentry");
        // Rows are {amount, dis_days, electronic}. The electronic third row with status "failing"
        // adds no interest.
        Object[][] data = {{"10000", 3, false}, {"5000", 0, false}, {"9000", 0, true}};
        for (Object[] d : data) {
            DynamicObject row = rows.addNew();
            row.set("dis_selectbillid", saved("cdm_draftbillf7", "draftbillexpiredate", JUL_1, "electag", d[2], "draftbilltranstatus", "failing"));
            row.set("dis_subamount", d[0]);
            row.set("dis_days", d[1]);
        }
        Map<String, BigDecimal> interest = TradeBillAmountHelper.calcDiscountInterest(reload("cdm_drafttradebill", save(bill).getPkValue()));
        // 274.50 = 10000 over 184 days (184.00) + 5000 over 181 days (90.50), at 3.6% over 360.
        // That is 181 days plus each row's 3 or 0.
        same("274.50", interest.get("discount_interest"));
        same("274.50", interest.get("roughly_interest"));
        same("0", interest.get("payinterestamount"));
        // A zero rate gives an empty map, not zero values.
        bill.set("rate", 0);
        assertTrue(TradeBillAmountHelper.calcDiscountInterest(bill).isEmpty());
    }

    @Test
    void calcDiscAmtAndCalcCollectionRoundToTheCurrency() {
        DynamicObject bill = create("cdm_drafttradebill", "amount", "1234.567", "discount_interest", "10.555", "poundage", "0.001");
        // With no currency nothing is rounded: 1234.567 - 10.555 - 0.001 = 1224.011, and
        // collection is 1234.567 - 0.001 = 1234.566.
        same("1224.011", TradeBillAmountHelper.calcDiscAmt(bill));
        same("1234.566", TradeBillAmountHelper.calcCollection(bill));
        bill.set("currency", currency(2));
        // Precision 2 rounds these to 1224.01 and 1234.57, and assertEquals also checks the scale
        // of 2.
        assertEquals(new BigDecimal("1224.01"), TradeBillAmountHelper.calcDiscAmt(bill));
        assertEquals(new BigDecimal("1234.57"), TradeBillAmountHelper.calcCollection(bill));
        // A zero amount gives 0 for both, not a negative figure.
        bill.set("amount", 0);
        same("0", TradeBillAmountHelper.calcDiscAmt(bill));
        same("0", TradeBillAmountHelper.calcCollection(bill));
    }

    @Test
    void calcEleDiscountInterestGivesTheNetOfOneDraft() {
        DynamicObject bill = tradeBill(false);
        // The header currency is cleared, so the scale of 2 in 9816.00 comes from the first
        // entry's draft currency.
        bill.set("currency", null);
        DynamicObject draft = create("cdm_draftbillf7", "amount", "10000", "draftbillexpiredate", JUL_1);
        // 10000 minus its interest of 10000 x 3.6% x 184 / 360 = 184 leaves 9816.00.
        assertEquals(new BigDecimal("9816.00"), TradeBillAmountHelper.calcEleDiscountInterest(bill, draft));
        bill.set("interestday", 0);
        same("0", TradeBillAmountHelper.calcEleDiscountInterest(bill, draft));
    }

    @Test
    void getScalaInterestTakesTheHeaderThenTheFirstDraftsCurrency() {
        DynamicObject bill = tradeBill(false);
        bill.set("currency", currency(4));
        assertEquals(4, TradeBillAmountHelper.getScalaInterest(bill));
        bill.set("currency", null);
        assertEquals(2, TradeBillAmountHelper.getScalaInterest(bill));
        assertEquals(0, TradeBillAmountHelper.getScalaInterest(create("cdm_drafttradebill")));
        // With the first entry's draft removed the result is 0, even though a second entry still
        // exists.
        bill.getDynamicObjectCollection("entrys").get(0).set("draftbill", null);
        assertEquals(0, TradeBillAmountHelper.getScalaInterest(bill));
    }

    @Test
    void notConfirmDisounctInterestNeedsEveryBankInterestToMatch() {
        // With no bank-side values set, the result is true.
        DynamicObject bill = create("cdm_drafttradebill", "discount_interest", "9", "payinterestamount", "4");
        assertTrue(TradeBillAmountHelper.notConfirmDisounctInterest(bill));
        bill.set("owndiscountinterest", "9");
        // The own interest 9 matches, but the bank pay interest of 3 differs from 4, so the result
        // is false. Setting it to 4 makes it true.
        bill.set("payinteramount_bank", "3");
        assertFalse(TradeBillAmountHelper.notConfirmDisounctInterest(bill));
        bill.set("payinteramount_bank", "4");
        assertTrue(TradeBillAmountHelper.notConfirmDisounctInterest(bill));
        // With editable discount entries each row is compared as well. A row without
        // dis_payinterest_bank gives false until that value is set to 4.
        bill.set("iseditdiscountentry", true);
        DynamicObject row = bill.getDynamicObjectCollection("discountentry").addNew();
        row.set("dis_interest", "9");
        row.set("dis_owninterest_bank", "9");
        row.set("dis_payinterestamount", "4");
        assertFalse(TradeBillAmountHelper.notConfirmDisounctInterest(bill));
        row.set("dis_payinterest_bank", "4");
        assertTrue(TradeBillAmountHelper.notConfirmDisounctInterest(bill));
    }

    @Test
    void setAllBillAmountSumsSplitOrFaceAmountsUnlessAlreadyEqual() {
        // amount already equals allbillsamount, so the call leaves the value unchanged.
        DynamicObject bill = create("cdm_drafttradebill", "amount", "15000", "allbillsamount", "15000");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        entries.addNew().set("billamt", "10000");
        entries.addNew().set("draftbill", saved("cdm_draftbillf7", "amount", "8000"));
        entries.addNew();
        TradeBillAmountHelper.setAllBillAmount(bill);
        same("15000", bill.getBigDecimal("allbillsamount"));
        // Starting from 0, the sum is the first entry's billamt 10000, plus the second's draft
        // face amount 8000, plus nothing for the empty third: 18000.
        bill.set("allbillsamount", 0);
        TradeBillAmountHelper.setAllBillAmount(bill);
        same("18000", bill.getBigDecimal("allbillsamount"));
    }

    @Test
    void splitEntriesShareTheSerialRangeOfTheDraft() {
        // 10000 available at 0.01 per unit covers serials 1 to 1000000.
        DynamicObject draft = saved("cdm_draftbillf7", "availableamount", "10000", "standardbillamount", "0.01",
                "subbillstartflag", 1, "subbillendflag", 1000000);
        BigDecimal pre = new BigDecimal("3000");
        // 3000 / 0.01 = 300000 units, taken from the top of the range, 700001 to 1000000. The
        // whole map must equal the one getSubDataMap builds.
        assertEquals(TradeBillAmountHelper.getSubDataMap(1000000L, 700001L, 300000L, "700001-1000000", new BigDecimal("3000.00")),
                TradeBillAmountHelper.addFisrtSplitEntry(draft, pre));
        // The second split keeps the rest: 1 to 700000, which is 700000 units at 0.01 = 7000.
        Map<String, Object> second = TradeBillAmountHelper.addSecondSplitEntry(draft, pre);
        assertEquals("1-700000", second.get("subbillsrange"));
        assertEquals(700000L, second.get("subbillquantity"));
        same("7000", (BigDecimal) second.get("subbillamount"));
        // With a zero amount the first split still leaves one unit: 2-1000000 here, and 1-1 worth
        // 0.01 in the second split.
        Map<String, Object> first = TradeBillAmountHelper.addFisrtSplitEntry(draft, BigDecimal.ZERO);
        assertEquals("2-1000000", first.get("subbillsrange"));
        second = TradeBillAmountHelper.addSecondSplitEntry(draft, BigDecimal.ZERO);
        assertEquals("1-1", second.get("subbillsrange"));
        same("0.01", (BigDecimal) second.get("subbillamount"));
    }

    @Test
    void notSubmitEleBillForRejectedRepaidSentOrSendingEntries() {
        DynamicObject entry = create("cdm_drafttradebill").getDynamicObjectCollection("entrys").addNew();
        entry.set("transtatus", "failing");
        assertFalse(TradeBillChangeHelper.notSubmitEleBill(entry));
        entry.set("entryisrepay", true);
        assertTrue(TradeBillChangeHelper.notSubmitEleBill(entry));
        entry.set("entryisrepay", false);
        entry.set("entryisrejectrefund", true);
        assertTrue(TradeBillChangeHelper.notSubmitEleBill(entry));
        // The String overload judges a status alone: success and handleing block, porsuccess does
        // not.
        assertTrue(TradeBillChangeHelper.notSubmitEleBill("success"));
        assertTrue(TradeBillChangeHelper.notSubmitEleBill("handleing"));
        assertFalse(TradeBillChangeHelper.notSubmitEleBill("porsuccess"));
    }

    /**
     * Each given draft goes into an entry flagged as changed. One more unflagged entry with a new
     * draft is always added, so the comparison has to skip it.
     */
    static DynamicObject changed(DynamicObject... drafts) {
        DynamicObject bill = create("cdm_drafttradebill");
        for (DynamicObject draft : drafts) {
            DynamicObject entry = bill.getDynamicObjectCollection("entrys").addNew();
            entry.set("draftbill", draft);
            entry.set("changeflag", true);
        }
        bill.getDynamicObjectCollection("entrys").addNew().set("draftbill", saved("cdm_draftbillf7"));
        return reload("cdm_drafttradebill", save(bill).getPkValue());
    }

    @Test
    void haveBillIsChangeComparesTheChangedDrafts() {
        DynamicObject a = saved("cdm_draftbillf7");
        DynamicObject b = saved("cdm_draftbillf7");
        DynamicObject db = changed(a, b);
        // Two bills whose only entries are unflagged count as unchanged, even though their drafts
        // differ.
        assertFalse(TradeBillChangeHelper.haveBillIsChange(changed(), changed()));
        assertTrue(TradeBillChangeHelper.haveBillIsChange(changed(a), changed()));
        assertTrue(TradeBillChangeHelper.haveBillIsChange(changed(), db));
        assertTrue(TradeBillChangeHelper.haveBillIsChange(changed(a, saved("cdm_draftbillf7")), db));
        // A changed set that is a strict subset of the other's counts as a change.
        assertTrue(TradeBillChangeHelper.haveBillIsChange(changed(a), db));
        // The same drafts in a different order are not a change.
        assertFalse(TradeBillChangeHelper.haveBillIsChange(changed(b, a), db));
    }
}
