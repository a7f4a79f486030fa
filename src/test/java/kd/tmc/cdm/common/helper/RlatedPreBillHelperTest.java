/*
 * Tests RlatedPreBillHelper's two ways of linking bills, checking saved records each time.
 * comfirmBill pairs audited payable bills with free pre-issued e-bills by receiver name and
 * amount, and writes the link on both sides. reletedCreate builds audited payable bills from
 * pre-issued e-bills and resolves their texts to saved records. Each check reloads the stored
 * records, and a PlainFormView collects the messages each call raises.
 */
package kd.tmc.cdm.common.helper;

import static kd.tmc.cdm.common.helper.TestData.reload;
import static kd.tmc.cdm.common.helper.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.PlainFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

class RlatedPreBillHelperTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own suffix. Because
     * matching is done on texts, this keeps a name like "R1" from matching records left by other
     * tests or runs.
     */
    private final String t = "-" + DBServiceHelper.genGlobalLongId();

    private static DynamicObject payable(Object... values) {
        return saved("cdm_payablebill", values);
    }

    private static DynamicObject ebill(Object... values) {
        return saved("cdm_electronic_pay_deal", values);
    }

    private static DynamicObject[] bills(DynamicObject... bills) {
        return bills;
    }

    /** Compares each field (a path) as text. */
    private static void assertFields(DynamicObject object, Object... fieldsAndValues) {
        // Arguments come in name/value pairs, and a name may be a dotted path such as
        // drawercompany.name. Both sides are compared as String.valueOf, so an expected null is
        // the text "null". The name is also the failure message.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            assertEquals(String.valueOf(fieldsAndValues[i + 1]), String.valueOf(object.get((String) fieldsAndValues[i])),
                    (String) fieldsAndValues[i]);
        }
    }

    @Test
    void comfirmBillShowsWhyItCannotLink() {
        // All four calls share one view, so its tip list holds their rejections in call order.
        PlainFormView view = new PlainFormView();
        // free has the same receiver text as audited below, but its amount is 200 against 100, so
        // the two do not pair.
        DynamicObject free = ebill("collectionertext", "R" + t, "amount", 200);
        assertFalse(RlatedPreBillHelper.comfirmBill(bills(payable("billstatus", "A")), bills(free), view));
        DynamicObject audited = payable("billstatus", "C", "billno", "P" + t, "receivername", "R" + t, "amount", 100);
        // An e-bill whose sourceid is already set, here 5, counts as already linked.
        assertFalse(RlatedPreBillHelper.comfirmBill(bills(audited), bills(ebill("sourceid", 5L)), view));
        assertFalse(RlatedPreBillHelper.comfirmBill(bills(payable("billstatus", "C", "isrelatedprebill", true)), bills(free), view));
        // Both sides are free, but no e-bill has an equal receiver and amount, so the message
        // names the payable's billno.
        assertFalse(RlatedPreBillHelper.comfirmBill(bills(audited), bills(free), view));
        assertEquals(List.of("只能对已审核的应付票据确认关联。", "已关联应付票据，不能重复关联。", "所有应付票据都已经关联预出票票据，不能重复操作!",
                "应付票据“P" + t + "”未匹配上对应的预开票票据，请检查。"), view.getTipNotifications());
        // After the failed calls both records must still be unlinked: sourceid and
        // relatedelcbillid stay 0.
        assertFields(reload("cdm_electronic_pay_deal", free.getPkValue()), "sourceid", 0);
        assertFields(reload("cdm_payablebill", audited.getPkValue()), "relatedelcbillid", 0, "isrelatedprebill", false);
    }

    @Test
    void comfirmBillLinksByReceiverNameAndAmount() {
        DynamicObject p1 = payable("billstatus", "C", "billno", "P1" + t, "receivername", "R1" + t, "amount", 100);
        DynamicObject p2 = payable("billstatus", "C", "billno", "P2" + t, "receivername", "R2" + t, "amount", 100);
        // other has the same receiver as p1, but its 99 misses p1's 100, so coming first in the
        // array does not give it the link.
        DynamicObject other = ebill("billno", "E0" + t, "collectionertext", "R1" + t, "amount", 99);
        // e1 pairs with p2 even though its amount is written as 100.0, so amounts are compared by
        // value. Its subrange and contract number are copied onto p2.
        DynamicObject e1 = ebill("billno", "E1" + t, "collectionertext", "R2" + t, "amount", 100.0, "ticketstatus", "invoicesigned",
                "subrange", "3-7", "tradecontractno", "K1");
        DynamicObject e2 = ebill("billno", "E2" + t, "collectionertext", "R1" + t, "amount", 100, "ticketstatus", "invoice", "notestatus", "CS01");
        PlainFormView view = new PlainFormView();
        assertTrue(RlatedPreBillHelper.comfirmBill(bills(p1, p2), bills(other, e1, e2), view));
        assertEquals(List.of(), view.getTipNotifications());
        // p1 is linked to an "invoice" e-bill and gets draftbilltranstatus "handleing". p2 is
        // linked to an "invoicesigned" one and gets "".
        assertFields(reload("cdm_payablebill", p1.getPkValue()), "relatedelcbillid", e2.getPkValue(), "draftbillno", "E2" + t,
                "eledraftstatus", "invoice", "eledraftstatusnew", "CS01", "isrelatedprebill", true, "electag", true,
                "draftbilltranstatus", "handleing");
        // Subrange "3-7" gives start 3, end 7 and quantity 7 - 3 + 1 = 5. The identity code is the
        // e-bill's billno, then "-", then the range.
        assertFields(reload("cdm_payablebill", p2.getPkValue()), "relatedelcbillid", e1.getPkValue(), "draftbillno", "E1" + t,
                "subbillstartflag", 3, "subbillendflag", 7, "subbillquantity", 5, "contractno", "K1", "billidentitycode", "E1" + t + "-3-7",
                "draftbilltranstatus", "");
        assertFields(reload("cdm_electronic_pay_deal", e2.getPkValue()), "rptype", "paybill", "sourceid", p1.getPkValue(), "sourcenumber", "P1" + t);
        assertFields(reload("cdm_electronic_pay_deal", e1.getPkValue()), "sourceid", p2.getPkValue(), "sourcenumber", "P2" + t);
        assertFields(reload("cdm_electronic_pay_deal", other.getPkValue()), "sourceid", 0, "rptype", "");
    }

    private static void parameters(DynamicObject org, Map<String, Object> values) {
        // Stores the values as the org's parameters of the cdm application, keyed by the org id.
        // Tests use it to switch on iselectronicbill or isapply for a single org.
        SystemParamServiceHelper.saveAppParameter(AppMetadataCache.getAppInfo("cdm").getId(), "08", org.getLong("id"), 0L, values);
    }

    /** A pre-issued e-bill of the given company, whose drawer, account, banks, receiver and acceptor exist. */
    private DynamicObject preIssued(DynamicObject company) {
        // The drawer org named by issueticketertext, with iselectronicbill set; reletedCreate is
        // expected to report it as drawercompany.
        parameters(saved("bos_org", "name", "Drawer" + t), Map.of("iselectronicbill", true));
        // The account matched by issueticketacctext. Its bank supplies the expected drawerbankname
        // and drawerbankno.
        saved("bd_accountbanks", "number", "A" + t, "bank", saved("bd_finorginfo", "name", "Bank" + t, "union_number", "U" + t));
        saved("bd_supplier", "name", "Recv" + t);
        // subrange "1-10" is where the payable's subbillquantity of 10 comes from. The receiver
        // bank and acceptor named here are saved by the caller.
        return ebill("billno", "E" + t, "company", company, "issueticketertext", "Drawer" + t, "issueticketacctext", "A" + t,
                "collectionertext", "Recv" + t, "collectionacctext", "6222" + t, "collectionbanktext", "RB" + t, "promisertext", "Acc" + t,
                "amount", 500, "ticketstatus", "invoice", "subrange", "1-10");
    }

    @Test
    void reletedCreateBuildsAuditedPayableBillsFromPreIssuedBills() {
        // Found through collectionbanktext; its id and union number come back as receiverbank and
        // receiverbankno.
        DynamicObject recBank = saved("bd_bebank", "name", "RB" + t, "union_number", "RU" + t);
        DynamicObject acceptor = saved("bd_finorginfo", "name", "Acc" + t, "union_number", "AU" + t);
        // The type passed to reletedCreate; with these values the new payable's billtype is
        // expected to be payablebill_bank_elect.
        DynamicObject type = saved("cdm_draftbilltype", "settlementtype", "6", "billmedium", "2");
        // The new bill's number comes from the cdm_payablebill code rule. An existing rule is
        // reused; if there is none, one is made with prefix AP, serial 1 and width 4.
        DynamicObject[] rules = BusinessDataServiceHelper.load("bos_coderule", "id,entitynumber,prefix,serial,width",
                new QFilter[]{new QFilter("entitynumber", "=", "cdm_payablebill")});
        DynamicObject rule = rules.length > 0 ? rules[0]
                : saved("bos_coderule", "entitynumber", "cdm_payablebill", "prefix", "AP", "serial", 1, "width", 4);
        // The serial is left-padded with zeros to the width, so the rule made here gives "AP" +
        // "0001" = "AP0001".
        String number = rule.getString("prefix") + StringUtils.leftPad(rule.getString("serial"), rule.getInt("width"), '0');
        DynamicObject pre = preIssued(saved("bos_org"));
        // The finally block deletes a rule this test created, even if the helper throws. A rule
        // that already existed is left alone.
        try {
            assertTrue(RlatedPreBillHelper.reletedCreate(bills(pre), type, new PlainFormView()));
        } finally {
            if (rules.length == 0) {
                TmcOperateServiceHelper.execOperate("delete", "bos_coderule", new Object[]{rule.getPkValue()}, null);
            }
        }
        DynamicObject linked = reload("cdm_electronic_pay_deal", pre.getPkValue());
        assertFields(linked, "rptype", "paybill", "sourcenumber", number);
        DynamicObject bill = reload("cdm_payablebill", linked.getLong("sourceid"));
        // billstatus "C" shows the bill was saved audited. Each drawer, receiver and acceptor
        // field comes from the record its text matched.
        assertFields(bill, "billno", number, "billstatus", "C", "rptype", "paybill", "sourcebillid", pre.getPkValue(),
                "relatedelcbillid", pre.getPkValue(), "draftbillno", "E" + t, "isrelatedprebill", true, "draftbilltranstatus", "handleing",
                "drawername", "Drawer" + t, "drawercompany.name", "Drawer" + t, "draweraccount.number", "A" + t,
                "drawerbankname", "Bank" + t, "drawerbankno", "U" + t, "receivertype", "bd_supplier", "receivername", "Recv" + t,
                "receiveraccount", "6222" + t, "receiverbank.id", recBank.getPkValue(), "receiverbankno", "RU" + t,
                "accepterfinorg.id", acceptor.getPkValue(), "acceptername", "Acc" + t, "accepterbankno", "AU" + t,
                "accepterbankname", "Acc" + t, "accepteraccount", "0", "billtype", "payablebill_bank_elect", "subbillquantity", 10,
                "receiver.name", "Recv" + t);
        assertEquals("bd_supplier", bill.getDynamicObject("receiver").getDataEntityType().getName());
    }

    @Test
    void reletedCreateStopsWhenAnApplyIsNeeded() {
        DynamicObject a = preIssued(saved("bos_org")), b = preIssued(saved("bos_org"));
        // The helper builds in the order of a hash set of the ids: the later bill's company needs an apply form.
        DynamicObject later = new HashSet<>(List.of(a.getLong("id"), b.getLong("id"))).iterator().next() == a.getLong("id") ? b : a;
        // Only the later company requires an apply form, and its applybilltype "6" matches the
        // settlementtype of the type passed below.
        parameters(later.getDynamicObject("company"), Map.of("isapply", true, "applybilltype", "6"));
        PlainFormView view = new PlainFormView();
        assertFalse(RlatedPreBillHelper.reletedCreate(bills(a, b), saved("cdm_draftbilltype", "settlementtype", "6"), view));
        assertEquals(List.of("请先完成开票申请。"), view.getErrorNotifications());
        // Neither bill is linked and no payable refers to either one, so the bill built before the
        // stop is not stored either.
        for (DynamicObject pre : bills(a, b)) {
            assertFields(reload("cdm_electronic_pay_deal", pre.getPkValue()), "sourceid", 0);
            assertFalse(QueryServiceHelper.exists("cdm_payablebill", new QFilter[]{new QFilter("relatedelcbillid", "=", pre.getPkValue())}));
        }
    }

    @Test
    void reletedCreateKeepsTheTextsThatMatchNoRecord() {
        DynamicObject pre = ebill("company", saved("bos_org"), "issueticketertext", "NoOrg" + t, "collectionertext", "Nobody" + t,
                "collectionacctext", "6222" + t, "promisertext", "NoAcc" + t, "amount", 300, "ticketstatus", "invoicesigned");
        assertTrue(RlatedPreBillHelper.reletedCreate(bills(pre), saved("cdm_draftbilltype", "settlementtype", "6"), new PlainFormView()));
        DynamicObject bill = reload("cdm_payablebill", reload("cdm_electronic_pay_deal", pre.getPkValue()).getLong("sourceid"));
        // Texts that match no record still give an audited bill: the names keep the texts, the
        // references stay null, and receivertype falls back to "other".
        assertFields(bill, "billstatus", "C", "drawername", "NoOrg" + t, "drawercompany", null, "receivertype", "other",
                "receivername", "Nobody" + t, "receiver", null, "acceptername", "NoAcc" + t, "accepterfinorg", null);
    }
}
