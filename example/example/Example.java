/*
 * Builds an organization, a currency and two receivable drafts, then saves an endorse trade bill
 * whose two entries hold the drafts' primary keys. It runs four helpers on that bill in turn and
 * prints each result: the amount totals, the lock map, a BOTP link and its downward lookup, and a
 * date check. The link is written with saveRelation before getLinkedBillIds reads it back, so that
 * order matters.
 */
package example;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;

/**
 * Saves a few records through the stand-in and calls some of the helpers, printing what they return.
 */
public class Example {

    public static void main(String[] args) {
        DynamicObject org = save(create("bos_org", "name", "Example Org", "number", "ORG-1"));
        DynamicObject currency = save(create("bd_currency", "name", "CNY", "amtprecision", 2));
        // The drafts are saved before the trade bill because each entry stores a draft's primary
        // key, read with getPkValue after the save.
        DynamicObject first = save(create("cdm_receivablebill", "draftbillno", "D-001", "rptype", "receivebill",
                "company", org, "currency", currency, "amount", 10000, "availableamount", 10000));
        DynamicObject second = save(create("cdm_receivablebill", "draftbillno", "D-002", "rptype", "receivebill",
                "company", org, "currency", currency, "amount", 5000, "availableamount", 5000));

        DynamicObject tradeBill = create("cdm_drafttradebill", "company", org, "currency", currency, "tradetype", "endorse");
        DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
        entries.addNew().set("draftbill", first.getPkValue());
        entries.addNew().set("draftbill", second.getPkValue());
        save(tradeBill);
        // The helpers below work on this reloaded object, which is the bill as stored, not the
        // instance built above.
        tradeBill = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(tradeBill.getPkValue(), "cdm_drafttradebill");

        // The helper works on the bill in place, so its result is printed by reading draftcount
        // and amount back from the same object.
        TradeBillAmountHelper.calcTradeBillAmount(tradeBill);
        System.out.println("calcTradeBillAmount: draftcount=" + tradeBill.getInt("draftcount")
                + ", amount=" + tradeBill.getBigDecimal("amount"));

        Map<String, Set<String>> locks = TradeBillHelper.lockByBillId(new DynamicObject[]{tradeBill}, "cdm_drafttradebill");
        System.out.println("lockByBillId: " + locks);

        // The primary keys are cast to Long, so a key of another type would throw
        // ClassCastException here.
        BotpHelper.saveRelation("cdm_drafttradebill", (Long) tradeBill.getPkValue(), "cdm_receivablebill",
                Collections.singletonList((Long) first.getPkValue()));
        // false reads links downward from the trade bill, and the entity filter keeps only
        // cdm_receivablebill ids, so the printed list is compared with the first draft's id.
        List<Long> linked = BotpHelper.getLinkedBillIds((Long) tradeBill.getPkValue(), false, "cdm_receivablebill");
        System.out.println("getLinkedBillIds (down from the trade bill): " + linked + ", first draft id " + first.getPkValue());

        Date issue = new Date();
        // 24L keeps the product in long arithmetic: 24 * 3600 * 1000 = 86,400,000 ms, so expire is
        // exactly one day before issue. "6" is the BANK value of SettleMentTypeEnum.
        Date expire = new Date(issue.getTime() - 24L * 3600 * 1000);
        System.out.println("checkDate (expiry before issue): " + DraftHelper.checkDate(expire, issue, issue, "6", false));
    }

    /**
     * Reads the varargs as name/value pairs. An odd count throws ArrayIndexOutOfBoundsException at
     * i + 1, and a non-String name throws ClassCastException.
     */
    private static DynamicObject create(String entity, Object... propertiesAndValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            object.set((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
        }
        return object;
    }

    /**
     * Returns the same object it saved, so create and save can be nested in one expression.
     */
    private static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
