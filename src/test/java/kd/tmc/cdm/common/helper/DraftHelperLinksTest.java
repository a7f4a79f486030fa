/*
 * Integration tests that save drafts, payment and receipt bills and trade bills through TestData,
 * then check how DraftHelper finds the cash bills tied to a draft. The lookups under test reach a
 * bill by BOTP relation, by draft entry, by draft number, through split trades and split logs,
 * through repay trades, and through the related-cash-bill rows on the draft itself. Further tests
 * cover refund checks, adding and deleting those rows, setting their refuse flag and listing the
 * payable drafts of a payment. The builders draft, pay and trade save before returning, so every
 * fixture has an id before a link or lookup uses it; rel only edits memory.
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

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DraftHelperLinksTest {

    static long id(DynamicObject o) {
        return o.getLong("id");
    }

    /**
     * Accepts both DynamicObject and Long elements, so results of either kind compare as id sets
     * in which order and repeats don't count; any other element type fails with a
     * ClassCastException.
     */
    static Set<Long> ids(Collection<?> objects) {
        return objects.stream().map(o -> o instanceof DynamicObject ? id((DynamicObject) o) : (Long) o).collect(Collectors.toSet());
    }

    /**
     * Always creates a cdm_receivablebill, so payable drafts here differ only by rptype. The extra
     * arguments are name-value pairs passed on to create, and the draft is saved so its id can be
     * linked and looked up.
     */
    static DynamicObject draft(String rptype, Object... more) {
        DynamicObject draft = create("cdm_receivablebill", more);
        draft.set("rptype", rptype);
        return save(draft);
    }

    /**
     * Each given draft becomes one row of the draftbill entry through fbasedataid. The billno is
     * fixed at FK and checked later, and the tests use status D for a paid bill and B or C for one
     * that is not.
     */
    static DynamicObject pay(DynamicObject org, String status, double amount, DynamicObject... drafts) {
        DynamicObject bill = create("cas_paybill", "org", org, "billstatus", status, "actpayamt", amount, "billno", "FK", "bizdate", new java.util.Date());
        Stream.of(drafts).forEach(d -> bill.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", d));
        return save(bill);
    }

    /** A successful audited trade bill of the type over the drafts. */
    static DynamicObject trade(String type, DynamicObject... drafts) {
        DynamicObject bill = create("cdm_drafttradebill", "tradetype", type, "billstatus", "C", "draftbilltranstatus", "success");
        // One entrys row per draft, pointing at it through draftbill, so trade-based lookups can
        // reach the drafts.
        Stream.of(drafts).forEach(d -> bill.getDynamicObjectCollection("entrys").addNew().set("draftbill", d));
        return save(bill);
    }

    /**
     * Records a BOTP relation from one source bill to one target bill by id, so both must already
     * be saved.
     */
    static void link(String source, DynamicObject from, String target, DynamicObject to) {
        BotpHelper.saveRelation(source, id(from), target, List.of(id(to)));
    }

    /**
     * Adds a related-cash-bill row in memory only; the draft must be saved afterwards before
     * lookups that read the store can see it.
     */
    static void rel(DynamicObject draft, String type, long billId, boolean refused) {
        DynamicObject entry = draft.getDynamicObjectCollection("releatedcasbillentrys").addNew();
        entry.set("rel_billtype", type);
        entry.set("rel_billid", billId);
        entry.set("rel_isrefuse", refused);
    }

    @Test
    void existsRecBillNeedsAPaidReceiptWithoutHotAccount() {
        // Drafts and receipts are paired by index: a paid receipt without a hot account, a paid
        // one with a hot account, and one in status C. Only the first should count.
        DynamicObject[] drafts = {draft("receivebill"), draft("receivebill"), draft("receivebill")};
        Object[][] receipts = {{"D", ""}, {"D", "HOT"}, {"C", ""}};
        for (int i = 0; i < 3; i++) {
            DynamicObject receipt = create("cas_recbill", "billstatus", receipts[i][0], "hotaccount", receipts[i][1]);
            // Each receipt carries only its own draft, so the three answers are independent.
            receipt.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", drafts[i]);
            save(receipt);
        }
        assertTrue(DraftHelper.existsRecBill(id(drafts[0])));
        assertFalse(DraftHelper.existsRecBill(id(drafts[1])));
        assertFalse(DraftHelper.existsRecBill(id(drafts[2])));
    }

    @Test
    void billIdsGatherEndorsementDraftAndCompanyPayments() {
        // A second org shows that a paid payment carrying d1 is still left out when it belongs to
        // another org.
        DynamicObject org = saved("bos_org"), other = saved("bos_org");
        DynamicObject d1 = draft("receivebill", "company", org, "draftbillno", "N1");
        // twin1 shares d1's company and number N1 but is a separate draft. Its payment is not
        // expected for d1, while d2 below, which has no links, is found by number alone.
        DynamicObject twin1 = draft("receivebill", "company", org, "draftbillno", "N1");
        DynamicObject endorse = trade("endorse", d1);
        // viaTrade and viaDraft carry no drafts and are found only through the relations made
        // below; byId is both linked and carries d1, yet must appear once.
        DynamicObject viaTrade = pay(org, "B", 0), viaDraft = pay(org, "B", 0), byId = pay(org, "D", 100, d1);
        // Left out of the result: another org's paid payment, a payment in status C, and the
        // twin's payment.
        pay(other, "D", 100, d1);
        pay(org, "C", 100, d1);
        pay(org, "D", 100, twin1);
        link("cas_paybill", viaTrade, "cdm_drafttradebill", endorse);
        link("cas_paybill", viaDraft, "cdm_receivablebill", d1);
        link("cas_paybill", byId, "cdm_receivablebill", d1);
        List<Long> found = DraftHelper.getBillIds(id(d1), true, "cas_paybill");
        // Checking the size as well as the set proves byId is not returned twice.
        assertEquals(3, found.size());
        assertEquals(Set.of(id(viaTrade), id(viaDraft), id(byId)), ids(found));
        DynamicObject d2 = draft("receivebill", "company", org, "draftbillno", "N2");
        // The payment carries a different saved draft with the same company and number N2, so only
        // a number match can find it for d2.
        DynamicObject byNumber = pay(org, "D", 100, draft("receivebill", "company", org, "draftbillno", "N2"));
        assertEquals(List.of(id(byNumber)), DraftHelper.getBillIds(id(d2), true, "cas_paybill"));
        assertTrue(DraftHelper.existsEntityBill(id(d2), true, "cas_paybill"));
        // A draft with no number and no payment has nothing to match.
        assertFalse(DraftHelper.existsEntityBill(id(draft("receivebill", "company", org)), true, "cas_paybill"));
        // Kept unsaved until the call so its three related rows are stored together; ids 901 to
        // 903 need name no real bill.
        DynamicObject settled = create("cdm_receivablebill", "company", org, "rptype", "receivebill");
        rel(settled, "cas_paybill", 901L, false);
        rel(settled, "cas_paybill", 902L, true);
        rel(settled, "cas_recbill", 903L, false);
        // Only the unrefused row of the asked type is returned: 902 is refused and 903 is a
        // cas_recbill row.
        assertEquals(List.of(901L), DraftHelper.getBillIds(id(save(settled)), true, "cas_paybill"));
    }

    @Test
    void billIdsOfSplitDraftsComeThroughTheSplitTradeOrTheSplitLog() {
        DynamicObject org = saved("bos_org"), parent = draft("receivebill", "company", org), parent2 = draft("receivebill", "company", org);
        DynamicObject split = trade("endorse", parent);
        // The sub-draft points at the split trade through equaltradebillid, and the payment is
        // linked to that trade only.
        DynamicObject sub = draft("receivebill", "company", org, "isequalbill", true, "equaltradebillid", id(split));
        DynamicObject viaSplit = pay(org, "B", 0);
        link("cas_paybill", viaSplit, "cdm_drafttradebill", split);
        // A paid payment carrying the sub-draft itself. The expected list leaves it out, so here
        // the split-trade path decides the result.
        pay(org, "D", 100, sub);
        assertEquals(List.of(id(viaSplit)), DraftHelper.getBillIds(id(sub), true, "cas_paybill"));
        trade("endorse", parent2);
        // sub2 points only at its parent through supperbillid and has no split trade id, so it
        // must be reached through the split log that names it.
        DynamicObject sub2 = draft("receivebill", "company", org, "isequalbill", true, "supperbillid", id(parent2));
        DynamicObject log = saved("cdm_draftbill_log", "splitedsubbillid", sub2);
        DynamicObject viaLog = create("cas_paybill");
        // The payment reaches the log through a cas_draftinfo row and has no org, status or drafts
        // of its own.
        viaLog.getDynamicObjectCollection("cas_draftinfo").addNew().set("draftbilllogid", log);
        assertEquals(List.of(id(save(viaLog))), DraftHelper.getBillIds(id(sub2), true, "cas_paybill"));
    }

    @Test
    void billIdsFallBackToThePaymentARefundEndorsementCameFrom() {
        DynamicObject org = saved("bos_org"), refunded = draft("receivebill", "company", org), open = draft("receivebill", "company", org);
        // The source payment belongs to a fresh org, not the drafts' company.
        DynamicObject source = pay(saved("bos_org"), "D", 100);
        DynamicObject repay = trade("endorse", refunded, open);
        // The repay-generated mark and the source bill are set after the first save, and saved
        // again before the lookups read them.
        repay.set("isrepaygen", true);
        repay.set("sourcebillid", source);
        save(repay);
        // refunded has no payment of its own, so the source payment is its only result.
        assertEquals(Set.of(id(source)), DraftHelper.isRefundTradeBill(id(refunded)));
        assertEquals(List.of(id(source)), DraftHelper.getBillIds(id(refunded), true, "cas_paybill"));
        // Switching the source to a payment in status C leaves the other draft of the same bill
        // with no result.
        repay.set("sourcebillid", pay(org, "C", 100));
        save(repay);
        assertEquals(List.of(), DraftHelper.getBillIds(id(open), true, "cas_paybill"));
    }

    @Test
    void isRefundNeedsEndorsedOrRegisteredDraftsWithoutOpenRefund() {
        DynamicObject org = saved("bos_org");
        DynamicObject endorsed = draft("receivebill", "company", org, "draftbillstatus", "endorsed");
        // A registered payable draft counts with the flag false, while a registered receivable
        // does not.
        DynamicObject payable = draft("paybill", "company", org, "draftbillstatus", "registered");
        DynamicObject registered = draft("receivebill", "company", org, "draftbillstatus", "registered");
        DynamicObject refunding = draft("receivebill", "company", org, "draftbillstatus", "endorsed");
        DynamicObject refund = trade("refund", refunding);
        // Status B and transfer status handleing keep this refund open, and a draft with an open
        // refund is expected to be refused.
        refund.set("billstatus", "B");
        refund.set("draftbilltranstatus", "handleing");
        save(refund);
        assertTrue(DraftHelper.isRefund(new Object[]{id(payable)}, false));
        assertFalse(DraftHelper.isRefund(new Object[]{id(registered)}, false));
        assertFalse(DraftHelper.isRefund(new Object[]{id(refunding)}, false));
        // With the flag true an endorsed draft needs a paid payment carrying it; the next lines
        // add one and the answer turns true.
        assertFalse(DraftHelper.isRefund(new Object[]{id(endorsed)}, true));
        pay(org, "D", 100, endorsed);
        assertTrue(DraftHelper.isRefund(new Object[]{id(endorsed)}, true));
    }

    @Test
    void endorsementSelectedOnAPaymentNamesThatPayment() {
        // 4242 and 4243 are plain ids; no bills with those ids need exist.
        DynamicObject log = saved("cdm_draftbill_log", "sourcebilltype", "cas_paybill", "sourcebillid", 4242L);
        DynamicObject recLog = saved("cdm_draftbill_log", "sourcebilltype", "cas_recbill", "sourcebillid", 4243L);
        DynamicObject bill = create("cdm_drafttradebill", "tradetype", "endorse", "source", "cdm");
        bill.getDynamicObjectCollection("entrys").addNew().set("billlogid", log);
        // Reloaded so the entry's billlogid is read back as a loaded log object.
        DynamicObject endorse = reload("cdm_drafttradebill", id(save(bill)));
        // A cdm-sourced endorsement whose log came from cas_paybill yields that payment id as a
        // string.
        assertEquals("4242", DraftHelper.checkReleatedByPayBillSelectEndorseBill(endorse));
        // Changes from here on stay in memory, since the method reads the object passed in; source
        // cas gives an empty string.
        endorse.set("source", "cas");
        assertEquals("", DraftHelper.checkReleatedByPayBillSelectEndorseBill(endorse));
        endorse.set("source", "");
        // A log from cas_recbill also gives an empty string.
        endorse.getDynamicObjectCollection("entrys").get(0).set("billlogid", recLog);
        assertEquals("", DraftHelper.checkReleatedByPayBillSelectEndorseBill(endorse));
    }

    @Test
    void casEntryIsAddedForAPaidBillAndDeletedOnce() {
        DynamicObject paid = pay(saved("bos_org"), "D", 300), open = pay(saved("bos_org"), "C", 300);
        DynamicObject bill = reload("cdm_payablebill", id(draft("paybill")));
        // Adding a payment in status C changes nothing, so an empty set comes back.
        assertEquals(Set.of(), DraftHelper.updateDratBillCasEntry(Set.of(bill), "cas_paybill", "add", id(open)));
        Set<DynamicObject> added = DraftHelper.updateDratBillCasEntry(Set.of(bill), "cas_paybill", "add", id(paid));
        assertEquals(Set.of(bill), added);
        // The method only returns the changed drafts; the caller must save them.
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        DynamicObject entry = reload("cdm_payablebill", id(bill)).getDynamicObjectCollection("releatedcasbillentrys").get(0);
        // The new row copies the payment's id, number, type and paid amount.
        assertEquals(List.of(id(paid), "FK", "cas_paybill", 300L),
                List.of(entry.getLong("rel_billid"), entry.getString("rel_billno"), entry.getString("rel_billtype"), entry.getBigDecimal("rel_billamount").longValue()));
        DynamicObject stored = reload("cdm_payablebill", id(bill));
        // A second add of the same payment to the stored draft is a duplicate and returns nothing.
        assertEquals(Set.of(), DraftHelper.updateDratBillCasEntry(Set.of(stored), "cas_paybill", "add", id(paid)));
        SaveServiceHelper.save(DraftHelper.updateDratBillCasEntry(Set.of(stored), "cas_paybill", "delete", id(paid)).toArray(new DynamicObject[0]));
        DynamicObject deleted = reload("cdm_payablebill", id(bill));
        assertTrue(deleted.getDynamicObjectCollection("releatedcasbillentrys").isEmpty());
        // Deleting a row that is already gone returns nothing, so a row is deleted once.
        assertEquals(Set.of(), DraftHelper.updateDratBillCasEntry(Set.of(deleted), "cas_paybill", "delete", id(paid)));
    }

    @Test
    void casBillIdsOfTheTypeOpenInAListOfTheirOrgs() {
        DynamicObject x = saved("bos_org"), y = saved("bos_org");
        // Two payable drafts in different orgs; only d1 also has a cas_recbill row.
        DynamicObject d1 = create("cdm_payablebill", "rptype", "paybill", "company", x), d2 = create("cdm_payablebill", "rptype", "paybill", "company", y);
        rel(d1, "cas_paybill", 11L, false);
        rel(d1, "cas_recbill", 12L, false);
        rel(d2, "cas_paybill", 13L, false);
        Object[] pks = {id(save(d1)), id(save(d2))};
        ListShowParameter list = new ListShowParameter();
        // Rows of the asked bill type from both drafts are merged.
        assertEquals(Set.of(11L, 13L), DraftHelper.getCasBillId(pks, "paybill", "cas_paybill", list));
        // When a list parameter is given, the call also narrows it to status D and to the drafts'
        // orgs.
        assertEquals("D", list.getCustomParams().get("statusrange"));
        assertEquals(Set.of(id(x), id(y)), list.getCustomParams().get("orgIdrange"));
        // A null list parameter is accepted.
        assertEquals(Set.of(12L), DraftHelper.getCasBillId(pks, "paybill", "cas_recbill", null));
        // Asking with the other rptype matches neither payable draft.
        assertEquals(Set.of(), DraftHelper.getCasBillId(pks, "receivebill", "cas_paybill", null));
    }

    @Test
    void refuseFlagIsSetOnTheReceivableOrElseThePayableEntry() {
        DynamicObject rec = create("cdm_receivablebill", "rptype", "receivebill"), payable = create("cdm_payablebill", "rptype", "paybill");
        rel(rec, "cas_paybill", 21L, false);
        rel(rec, "cas_paybill", 22L, false);
        rel(payable, "cas_paybill", 23L, false);
        Set<Long> drafts = Set.of(id(save(rec)), id(save(payable)));
        // 22 is the receivable's second row, so only that row is flagged and the receivable is
        // returned without being saved.
        DynamicObject refused = DraftHelper.updateCasEntryIsRefuse(drafts, 22L, "1");
        assertEquals(id(rec), id(refused));
        DynamicObjectCollection entries = refused.getDynamicObjectCollection("releatedcasbillentrys");
        assertEquals(List.of(false, true), List.of(entries.get(0).getBoolean("rel_isrefuse"), entries.get(1).getBoolean("rel_isrefuse")));
        // 23 exists only on the payable draft, which is returned instead.
        assertEquals(id(payable), id(DraftHelper.updateCasEntryIsRefuse(drafts, 23L, "1")));
        // An id that is on no draft gives null.
        assertNull(DraftHelper.updateCasEntryIsRefuse(drafts, 24L, "1"));
    }

    @Test
    void payBillDatasAreTheOtherPayableDraftsOfThePayment() {
        DynamicObject mine = draft("paybill"), otherPayable = draft("paybill"), receivable = draft("receivebill");
        DynamicObject payment = pay(saved("bos_org"), "D", 100, mine, otherPayable, receivable);
        // The payment carries mine, another payable and a receivable; only the other payable comes
        // back, as mine is excluded and the receivable is not a payable draft.
        assertEquals(Set.of(id(otherPayable)), ids(DraftHelper.getPayBillDatas(Set.of(id(mine)), id(payment), true, false)));
        // With these flags the result is empty even for a paid payment.
        assertEquals(Set.of(), DraftHelper.getPayBillDatas(Set.of(), id(payment), false, true));
        DynamicObject unpaid = pay(saved("bos_org"), "C", 100, mine, otherPayable);
        // A payment in status C gives nothing.
        assertEquals(Set.of(), DraftHelper.getPayBillDatas(Set.of(), id(unpaid), true, false));
        // A draft id passed as the payment id matches no payment.
        assertEquals(Set.of(), DraftHelper.getPayBillDatas(Set.of(), id(mine), false, false));
    }

    @Test
    void repaySourcesAreTheSuccessfulDraftsAndRejectRefundUsesSubDrafts() {
        DynamicObject plain = draft("receivebill"), parent = draft("receivebill"), sub = draft("receivebill"), failed = draft("receivebill");
        DynamicObject source = create("cdm_drafttradebill");
        // Rows: a successful unsplit draft, a successful split parent and a failing draft; every
        // log names sub as its split child and is not deleted.
        Object[][] rows = {{"success", plain, false}, {"success", parent, true}, {"failing", failed, false}};
        for (Object[] row : rows) {
            DynamicObject log = saved("cdm_draftbill_log", "draftid", row[1], "issplit", row[2], "splitedsubbillid", sub, "deleteflag", "0");
            DynamicObject entry = source.getDynamicObjectCollection("entrys").addNew();
            entry.set("transtatus", row[0]);
            entry.set("billlogid", log);
        }
        DynamicObject repay = saved("cdm_drafttradebill", "isrepaygen", true);
        // The repay trade is the BOTP target of the source trade, and that relation is how the
        // source rows are reached.
        link("cdm_drafttradebill", save(source), "cdm_drafttradebill", repay);
        // The successful unsplit draft comes back as itself, the split parent as its sub-draft,
        // and the failing row is dropped.
        assertEquals(Set.of(id(plain), id(sub)), ids(DraftHelper.getSourceSuccDraftBillWhenRepay(false, false, repay)));
        // With the second flag true the result is empty.
        assertEquals(Set.of(), DraftHelper.getSourceSuccDraftBillWhenRepay(false, true, repay));
        DynamicObject kept = draft("receivebill"), refund = trade("endorse", parent, kept);
        // subOfRefund is parent's child tied to this refund trade, while kept's only child is tied
        // to repay instead.
        DynamicObject subOfRefund = draft("receivebill", "supperbillid", id(parent), "equaltradebillid", id(refund));
        draft("receivebill", "supperbillid", id(kept), "equaltradebillid", id(repay));
        // In this mode parent is replaced by its child on this trade, while kept, having no child
        // here, comes back as itself.
        assertEquals(Set.of(id(subOfRefund), id(kept)), ids(DraftHelper.getSourceSuccDraftBillWhenRepay(true, false, reload("cdm_drafttradebill", id(refund)))));
    }
}
