/*
 * Tests write-back and lookup helpers against saved records: a pay bill's status, the change flag
 * on trade bill entries, drafts referenced by paid receipts, and per-organization system
 * parameters. Each test saves its own data, runs the helper, and then reloads or queries so the
 * checks see what was stored rather than in-memory objects.
 */
package kd.tmc.cdm.common.helper;

import static kd.tmc.cdm.common.helper.TestData.reload;
import static kd.tmc.cdm.common.helper.TestData.save;
import static kd.tmc.cdm.common.helper.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class BuildJobsTest {

    @Test
    void writePayStatusChangesAnUnpaidBillAndLeavesAPaidOne() {
        DynamicObject open = saved("cas_paybill", "billstatus", "C");
        DynamicObject paid = saved("cas_paybill", "billstatus", "D");
        // The bill id is passed as a string. The audited bill ("C") moves to "B", while the paid
        // one ("D") keeps "D".
        CasWriteBackHelper.writePayStatus(String.valueOf(open.getPkValue()), "B");
        CasWriteBackHelper.writePayStatus(String.valueOf(paid.getPkValue()), "B");
        assertEquals("B", reload("cas_paybill", open.getPkValue()).getString("billstatus"));
        assertEquals("D", reload("cas_paybill", paid.getPkValue()).getString("billstatus"));
    }

    @Test
    void changeFlagFlipsOnlyChosenEntriesWithTheExpectedOldValue() {
        DynamicObject bill = TestData.create("cdm_drafttradebill");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        entries.addNew().set("isinchange", false);
        entries.addNew().set("isinchange", true);
        entries.addNew().set("isinchange", false);
        save(bill);
        Set<Long> chosen = new HashSet<>();
        chosen.add(entries.get(0).getLong("id"));
        chosen.add(entries.get(1).getLong("id"));
        // The array holds the new value and then the expected old one. Entry 0 goes from false to
        // true, entry 1 is already true and is not counted, and entry 2 is not chosen, so the
        // count is 1.
        int updated = TradeBillChangeHelper.changBillUpdateIsChangeFlag(chosen, new Object[]{"1", "0"});
        assertEquals(1, updated);
        DynamicObjectCollection loaded = reload("cdm_drafttradebill", bill.getPkValue()).getDynamicObjectCollection("entrys");
        assertTrue(loaded.get(0).getBoolean("isinchange"));
        assertTrue(loaded.get(1).getBoolean("isinchange"));
        assertFalse(loaded.get(2).getBoolean("isinchange"));
    }

    @Test
    void existsRecBillByBatchMarksOnlyDraftsOnPaidReceipts() {
        DynamicObject onPaid = saved("cdm_draftbillf7", "draftbillno", "R-1");
        DynamicObject onOpen = saved("cdm_draftbillf7", "draftbillno", "R-2");
        DynamicObject paidReceipt = TestData.create("cas_recbill", "billstatus", "D");
        paidReceipt.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", onPaid);
        save(paidReceipt);
        DynamicObject openReceipt = TestData.create("cas_recbill", "billstatus", "B");
        openReceipt.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", onOpen);
        save(openReceipt);
        // Only drafts on a receipt with billstatus "D" are marked TRUE. The draft on the "B"
        // receipt has no key in the map at all, rather than FALSE.
        Map<Long, Boolean> marks = DraftHelper.existsRecBillByBatch(new Object[]{onPaid.getPkValue(), onOpen.getPkValue()});
        assertEquals(Boolean.TRUE, marks.get(onPaid.getLong("id")));
        assertNull(marks.get(onOpen.getLong("id")));
    }

    @Test
    void systemParametersReadBackAsSaved() {
        // A fresh global id is an organization with no saved parameters, so getTm018 falls back to
        // TM018_BIZ until TM018 is set to "1", after which it gives TM018_BANK.
        long orgId = kd.bos.servicehelper.DBServiceHelper.genGlobalLongId();
        assertEquals(SystemParameterHelper.TM018_BIZ, SystemParameterHelper.getTm018(orgId));
        SystemParameterHelper.setParameter(orgId, "flag", Boolean.TRUE);
        SystemParameterHelper.setParameter(orgId, "combo", "a,,b");
        SystemParameterHelper.setParameter(orgId, SystemParameterHelper.TM018, "1");
        assertTrue(SystemParameterHelper.getParameterBoolean(orgId, "flag"));
        Set<String> combo = SystemParameterHelper.getParameterComboxs(orgId, "combo");
        // The combo value "a,,b" is split on commas with the empty piece dropped, giving the set
        // {a, b}.
        assertEquals(Set.of("a", "b"), combo);
        assertEquals(SystemParameterHelper.TM018_BANK, SystemParameterHelper.getTm018(orgId));
    }
}
