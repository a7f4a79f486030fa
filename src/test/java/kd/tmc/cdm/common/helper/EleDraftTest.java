/*
 * Integration tests for RecEleDraftHelper and ReturnNoteSetHelper that save real records through
 * TestData and then check each helper's boolean answer as one input changes at a time. The org,
 * draft and bill helpers build the inputs: org saves an org and, when given a value, its
 * iselectronicbill app parameter; draft saves a receivable bill and returns its id; bill builds an
 * unsaved sign-deal bill with endorsement rows. Several tests reuse one transfer bill and call set
 * on it between assertions, so each assertion depends on the fields left by the earlier steps. The
 * return-note test overwrites and saves the first cdm_returnnoteset row, which later runs then
 * find.
 */
package kd.tmc.cdm.common.helper;

import static kd.tmc.cdm.common.helper.TestData.create;
import static kd.tmc.cdm.common.helper.TestData.save;
import static kd.tmc.cdm.common.helper.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class EleDraftTest {

    /** A new org; with a value, its "iselectronicbill" parameter is saved. */
    private static DynamicObject org(Object electronic) {
        DynamicObject org = saved("bos_org");
        // A null argument leaves the org with no saved parameter, which isElectronicbill is
        // expected to read as false; any other value, such as true or the string "TRUE", is passed
        // to saveAppParameter as given.
        if (electronic != null) {
            SystemParamServiceHelper.saveAppParameter(AppMetadataCache.getAppInfo("cdm").getId(), "08", org.getLong("id"), 0L,
                    Map.of("iselectronicbill", electronic));
        }
        return org;
    }

    private static long draft(DynamicObject company, DynamicObject type, DynamicObject pool) {
        return saved("cdm_receivablebill", "company", company, "draftbilltype", type, "billpool", pool).getLong("id");
    }

    @Test
    void isSubmitEleNewFollowsDispatchRuleAndElectronicOrgs() {
        // Each call to org makes a new org, so the pool company made for onPool below is a
        // separate org that also carries true.
        DynamicObject in = org(true), out = org(true), off = org(false);
        DynamicObject ele = saved("cdm_draftbilltype", "billmedium", "2");
        // Both lists hold one draft of out with the ele type; they differ only in whether the bill
        // pool's company carries the parameter true or false.
        List<Long> onPool = List.of(draft(out, ele, saved("cdm_billpool", "company", org(true))));
        List<Long> offPool = List.of(draft(out, ele, saved("cdm_billpool", "company", off)));
        DynamicObject transfer = create("cdm_transferbill", "incompany", in, "dispatchrule", "direct");
        // With dispatchrule direct the pool company is expected not to matter, so even offPool
        // gives true.
        assertTrue(RecEleDraftHelper.isSubmitEleNew(transfer, offPool));
        transfer.set("dispatchrule", "indirect");
        assertTrue(RecEleDraftHelper.isSubmitEleNew(transfer, onPool));
        // Under indirect the answer follows the pool company's parameter: true for onPool and
        // false for offPool.
        assertFalse(RecEleDraftHelper.isSubmitEleNew(transfer, offPool));
        // sourcebillid stays 9 for every later call on this transfer; with it, indirect still
        // gives false, while the empty dispatchrule set next gives true.
        transfer.set("sourcebillid", 9L);
        assertFalse(RecEleDraftHelper.isSubmitEleNew(transfer, offPool));
        transfer.set("dispatchrule", "");
        assertTrue(RecEleDraftHelper.isSubmitEleNew(transfer, offPool));
        DynamicObject paper = saved("cdm_draftbilltype", "billmedium", "1");
        // dispatchrule is still empty here; a list holding one draft of the billmedium "1" type
        // gives false, even though its other draft is an ele draft of the in org.
        assertFalse(RecEleDraftHelper.isSubmitEleNew(transfer, List.of(draft(out, paper, null), draft(in, ele, null))));
        // A draft whose company has the parameter false also gives false.
        assertFalse(RecEleDraftHelper.isSubmitEleNew(transfer, List.of(draft(off, ele, null))));
        // The transfer's incoming company must carry the parameter: off with onPool gives false
        // even with no dispatchrule.
        assertFalse(RecEleDraftHelper.isSubmitEleNew(create("cdm_transferbill", "incompany", off), onPool));
        // A draft with no bill pool gives false under indirect, with or without a sourcebillid.
        List<Long> noPool = List.of(draft(out, ele, null));
        assertFalse(RecEleDraftHelper.isSubmitEleNew(create("cdm_transferbill", "incompany", in, "dispatchrule", "indirect"), noPool));
        assertFalse(RecEleDraftHelper.isSubmitEleNew(create("cdm_transferbill", "incompany", in, "dispatchrule", "indirect",
                "sourcebillid", 9L), noPool));
    }

    @Test
    void isElectronicbillReadsTheOrgParameter() {
        // The id may be the pk object or its string form, and the parameter counts as true both as
        // boolean true and as the string "TRUE"; null, a missing parameter and a non-numeric id
        // such as "abc" all give false rather than throwing.
        assertTrue(RecEleDraftHelper.isElectronicbill(org(true).getPkValue()));
        assertTrue(RecEleDraftHelper.isElectronicbill(String.valueOf(org("TRUE").getPkValue())));
        assertFalse(RecEleDraftHelper.isElectronicbill(org(false).getPkValue()));
        assertFalse(RecEleDraftHelper.isElectronicbill(org(null).getPkValue()));
        assertFalse(RecEleDraftHelper.isElectronicbill(null));
        assertFalse(RecEleDraftHelper.isElectronicbill("abc"));
    }

    @Test
    void judgeOfEleOrPaperBillChecksThePayBillAccountSettings() {
        DynamicObject account = saved("bd_accountbanks");
        DynamicObject payer = org(null);
        DynamicObject pay = saved("cas_paybill", "org", payer, "payeracctbank", account);
        // The payer org gets a direct-connection setting whose default account is the same account
        // the pay bill pays from.
        saved("cdm_electicdirconset", "company", payer, "defaultaccount", account);
        DynamicObject bank = saved("bd_finorginfo", "bank_cate", saved("bd_bankcate"));
        DynamicObject draft = create("cdm_receivablebill", "bankaccount", saved("bd_accountbanks", "bank", bank));
        DynamicObject transfer = create("cdm_transferbill", "incompany", org(null), "company", org(null), "dispatchrule", "indirect");
        // No sourcebillid and a sourcebillid that matches no saved bill both give true; only
        // pointing at the saved pay bill above turns the result false.
        assertTrue(RecEleDraftHelper.judgeOfEleOrPaperBill(transfer, draft));
        transfer.set("sourcebillid", DBServiceHelper.genGlobalLongId());
        assertTrue(RecEleDraftHelper.judgeOfEleOrPaperBill(transfer, draft));
        transfer.set("sourcebillid", pay.getPkValue());
        assertFalse(RecEleDraftHelper.judgeOfEleOrPaperBill(transfer, draft));
    }

    @Test
    void setInAccountLooksAtPayerAccountThenIncomingOrg() {
        DynamicObject in = org(null), creator = org(null), cate = saved("bd_bankcate"), account = saved("bd_accountbanks");
        DynamicObject pay = create("cas_paybill", "org", org(null), "payeracctbank", account);
        DynamicObject transfer = create("cdm_transferbill", "incompany", in, "company", creator, "dispatchrule", "indirect");
        // With no cdm_electicdirconset row for the incoming org, indirect dispatch gives true.
        assertTrue(RecEleDraftHelper.setInAccount(pay, transfer, cate));
        // A setting for the incoming org with no other fields filled turns the same call false,
        // and it stays saved for the next two steps.
        saved("cdm_electicdirconset", "company", in);
        assertFalse(RecEleDraftHelper.setInAccount(pay, transfer, cate));
        // A pay bill with no payeracctbank gives true even with that setting in place.
        assertTrue(RecEleDraftHelper.setInAccount(create("cas_paybill", "org", org(null)), transfer, cate));
        // Under direct dispatch the original pay bill also gives true.
        transfer.set("dispatchrule", "direct");
        assertTrue(RecEleDraftHelper.setInAccount(pay, transfer, cate));
        // Here the payer org's setting names other as its default account and the pay bill pays
        // from other; the fresh transfer's incoming org has no setting, and the result is false.
        DynamicObject other = saved("bd_accountbanks"), payer = org(null);
        saved("cdm_electicdirconset", "company", payer, "defaultaccount", other);
        DynamicObject fresh = create("cdm_transferbill", "incompany", org(null), "company", creator, "dispatchrule", "indirect");
        assertFalse(RecEleDraftHelper.setInAccount(create("cas_paybill", "org", payer, "payeracctbank", other), fresh, cate));
    }

    @Test
    void checkCreatePoolOrgNeedsASettingOfTheCreatingOrg() {
        DynamicObject cate = saved("bd_bankcate");
        DynamicObject transfer = create("cdm_transferbill", "company", org(null));
        // Without a setting for the creating org the result is false; once one exists it is true,
        // even though its directconnchannel is a different bank category from cate.
        assertFalse(RecEleDraftHelper.checkCreatePoolOrg(transfer, cate));
        saved("cdm_electicdirconset", "company", transfer.get("company"), "directconnchannel", saved("bd_bankcate"));
        assertTrue(RecEleDraftHelper.checkCreatePoolOrg(transfer, cate));
        // A setting whose channel equals cate also gives true.
        DynamicObject byBank = create("cdm_transferbill", "company", org(null));
        saved("cdm_electicdirconset", "company", byBank.get("company"), "directconnchannel", cate);
        assertTrue(RecEleDraftHelper.checkCreatePoolOrg(byBank, cate));
    }

    /** Drawer as given, payee "P"; each endorsement as "code endorser endorsee"; names carry the prefix. */
    private static DynamicObject bill(String prefix, String drawer, String... endorsements) {
        DynamicObject bill = create("cdm_electronic_sign_deal", "issueticketertext", prefix + drawer, "collectionertext", prefix + "P");
        for (String endorsement : endorsements) {
            // Each endorsement must split on single spaces into exactly three parts; "01 P A" with
            // prefix t gives code 01, endorser tP and endorsee tA.
            String[] parts = endorsement.split(" ");
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("businesscode", parts[0]);
            row.set("endorser", prefix + parts[1]);
            row.set("endorsee", prefix + parts[2]);
        }
        return bill;
    }

    /**
     * All three exclude flags are set together from one value, and the row is saved so that the
     * helper reads the new flags.
     */
    private static void settings(DynamicObject row, boolean repeat, boolean exclude) {
        row.set("isrepeatreturn", repeat);
        row.set("excependorsereqendor", exclude);
        row.set("excependoriscop", exclude);
        row.set("excepcompany", exclude);
        save(row);
    }

    @Test
    void isReturnNoteByHolderAndRepeatedEndorsement() {
        // The unique prefix makes the names written into the bills match only the orgs made in
        // this run.
        String t = "N" + DBServiceHelper.genGlobalLongId() + "-";
        DynamicObject x = create("bos_org", "name", t + "X"), payee = create("bos_org", "name", t + "P");
        DynamicObject[] rows = BusinessDataServiceHelper.load("cdm_returnnoteset", "id", null);
        // The result is checked with no settings row only when none exists yet, and even the
        // drawer is then expected to get false.
        if (rows.length == 0) {
            assertFalse(ReturnNoteSetHelper.isReturnNote(x, bill(t, "X")));
        }
        // The first existing row is reused and overwritten, so the flags set below stay saved
        // after the test ends.
        DynamicObject settings = rows.length == 0 ? create("cdm_returnnoteset") : rows[0];
        settings(settings, false, false);
        // With both options off, x as drawer gives true and an unrelated drawer gives false; rows
        // coded 02 and 03 that end with x as endorsee give false.
        assertTrue(ReturnNoteSetHelper.isReturnNote(x, bill(t, "X")));
        assertFalse(ReturnNoteSetHelper.isReturnNote(x, bill(t, "D")));
        assertFalse(ReturnNoteSetHelper.isReturnNote(x, bill(t, "X", "02 X A", "03 A X")));
        // Taking part in an 01 row counts: the payee endorsing on, or x as an 01 endorsee who then
        // endorses on, gives true, while x endorsing only in an 02 row gives false.
        assertTrue(ReturnNoteSetHelper.isReturnNote(payee, bill(t, "D", "01 P A")));
        assertTrue(ReturnNoteSetHelper.isReturnNote(x, bill(t, "D", "01 P X", "01 X A")));
        assertFalse(ReturnNoteSetHelper.isReturnNote(x, bill(t, "D", "01 P A", "02 X A")));
        DynamicObject accepted = bill(t, "X", "01 X A");
        // An acceptance ticketstatus gives false even with x as drawer.
        accepted.set("ticketstatus", "acceptance");
        assertFalse(ReturnNoteSetHelper.isReturnNote(x, accepted));
        // Both bills end with x as the last 01 endorsee; with isrepeatreturn off each gives false,
        // and turning it on below makes each true.
        DynamicObject payeeAgain = bill(t, "D", "01 P A", "01 A X"), twice = bill(t, "D", "01 A B", "01 B A", "01 A X");
        assertFalse(ReturnNoteSetHelper.isReturnNote(x, payeeAgain));
        assertFalse(ReturnNoteSetHelper.isReturnNote(x, twice));

        settings(settings, true, false);
        // F and D are saved with fisbankroll and fisaccounting set, under the names that the
        // toFund and byFund bills use.
        saved("bos_org", "name", t + "F", "fisbankroll", true);
        saved("bos_org", "name", t + "D", "fisaccounting", true);
        DynamicObject self = bill(t, "D", "01 P P", "01 P X"), toFund = bill(t, "D", "01 P F", "01 F X"), byFund = bill(t, "D", "01 D A", "01 A X");
        assertTrue(ReturnNoteSetHelper.isReturnNote(x, payeeAgain));
        assertTrue(ReturnNoteSetHelper.isReturnNote(x, twice));
        // With repeat on, x as the only 01 endorsee still gives false, but x endorsing on after
        // receiving gives true, as do self, toFund and byFund.
        assertFalse(ReturnNoteSetHelper.isReturnNote(x, bill(t, "D", "01 P X")));
        assertTrue(ReturnNoteSetHelper.isReturnNote(x, bill(t, "D", "01 A X", "01 X B")));
        assertTrue(ReturnNoteSetHelper.isReturnNote(x, self));
        assertTrue(ReturnNoteSetHelper.isReturnNote(x, toFund));
        assertTrue(ReturnNoteSetHelper.isReturnNote(x, byFund));

        // With the three exclude flags on, those three bills give false, and a null org throws
        // KDBizException.
        settings(settings, true, true);
        assertFalse(ReturnNoteSetHelper.isReturnNote(x, self));
        assertFalse(ReturnNoteSetHelper.isReturnNote(x, toFund));
        assertFalse(ReturnNoteSetHelper.isReturnNote(x, byFund));
        assertThrows(KDBizException.class, () -> ReturnNoteSetHelper.isReturnNote(null, self));
    }
}
