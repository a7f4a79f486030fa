/*
 * Decides whether a transfer of receivable drafts to another organization should go through the
 * electronic draft flow. isSubmitEleNew loads the electric-medium drafts held by other
 * organizations. It then uses isElectronicbill to check the electronic bill parameter for the
 * holding company, the incoming company and, depending on the dispatch rule and on whether the
 * transfer has a source bill, the bill pool's company. For transfers with a source payment bill,
 * judgeOfEleOrPaperBill walks the direct-connection settings in tiers through setInAccount, which
 * hands non-direct dispatch to checkCreatePoolOrg.
 */
package kd.tmc.cdm.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DispatchRuleEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RecEleDraftHelper {
    private static final Log LOGGER = LogFactory.getLog(RecEleDraftHelper.class);

    /**
     * The transfer must carry an incompany reference, since its key is read at once; the result is
     * false when no qualifying draft is found or when a required organization lacks the electronic
     * bill parameter.
     */
    public static boolean isSubmitEleNew(DynamicObject transferBill, List<Long> draftbills) {

        //转入组织
        Object incompany = transferBill.getDynamicObject("incompany").getPkValue();
        //分配规则
        String dispatchrule = transferBill.getString("dispatchrule");
        Long sourceId = transferBill.getLong("sourcebillid");

        // Loads only drafts whose id is in draftbills, whose company differs from the incoming
        // company and whose draft type medium is electric, then drops drafts without a company. An
        // empty draftbills list, or a transfer within one company, therefore yields false.
        List<DynamicObject> draftBillList = Arrays.stream(TmcDataServiceHelper.load("cdm_receivablebill", "id,company,billpool,bankaccount", new QFilter("id", "in", draftbills).and("company.id", "!=", incompany).and("draftbilltype.billmedium", "=", BillMediumEnum.ELECTRIC.getValue()).toArray())).filter(o -> o.getDynamicObject("company") != null).collect(Collectors.toList());
        if (draftBillList == null || draftBillList.size() < 1) {
            return false;
        }
        // Keyed by bill pool primary key. It stays empty when no draft references a pool, so later
        // lookups give null and the pool-based branches return false.
        Map<Object, DynamicObject> billpoolMap = new HashMap<>(0);
        //票据池
        Object[] billpoolIds = draftBillList.stream().filter(item -> item.getDynamicObject("billpool") != null)
                .map(item -> item.getDynamicObject("billpool").getPkValue()).distinct().toArray();
        if (billpoolIds != null && billpoolIds.length > 0) {
            DynamicObject[] billpools = TmcDataServiceHelper.load(billpoolIds, EntityMetadataCache.getDataEntityType("cdm_billpool"));
            // The ids were made distinct above, so each pool key is offered once when the map is
            // built.
            billpoolMap = Arrays.asList(billpools).stream().collect(Collectors.toMap(item -> item.getPkValue(), item -> item));
        }
        //判断付票单据收票方组织是否开通电票功能，和转入组织
        Object company = null;
        DynamicObject billpool = null;
        // 只按第一张票据判断
        for (DynamicObject draftbill : draftBillList
        ) {
            //收票组织
            company = draftbill.getDynamicObject("company").getPkValue();
            //收票组织不开通电票功能
            if (!RecEleDraftHelper.isElectronicbill(company)) {
                LOGGER.info("out pool org not start submit ele");
                return false;
            }
            //转入组织没有开启电票功能
            if (!RecEleDraftHelper.isElectronicbill(incompany)) {
                LOGGER.info("in pool org not start submit ele");
                return false;
            }
            //手动生成的移票单
            if (EmptyUtil.isEmpty(sourceId)) {
                //直接分配
                if (Objects.equals(dispatchrule, DispatchRuleEnum.DIRECT.getValue())) {
                    // A manual transfer with direct dispatch needs only the two company checks;
                    // the pool is not consulted.
                    return true;
                }
                // A manual transfer under any other rule needs the draft's pool to exist and its
                // company to have the parameter. A draft with no pool, or whose pool is absent
                // from billpoolMap, gives false.
                billpool = draftbill.getDynamicObject("billpool") == null ? null : billpoolMap.get(draftbill.getDynamicObject("billpool").getPkValue());
                //票据池组织开通电票功能则提交电子（无票据池则不提交）
                if (billpool != null && RecEleDraftHelper.isElectronicbill(billpool.getDynamicObject("company").getPkValue())) {

                    return true;
                } else {

                    LOGGER.info("create pool org not start submit ele");
                    return false;
                }
            }
            //间接分配时看票据池组织是否开通电票功能
            if (Objects.equals(dispatchrule, DispatchRuleEnum.INDIRECT.getValue())) {
                // Indirect dispatch applies the same pool test when the transfer has a source
                // bill.
                billpool = draftbill.getDynamicObject("billpool") == null ? null : billpoolMap.get(draftbill.getDynamicObject("billpool").getPkValue());
                if (billpool != null && RecEleDraftHelper.isElectronicbill(billpool.getDynamicObject("company").getPkValue())) {

                    return true;
                } else {
                    LOGGER.info("create pool org not start submit ele");
                    return false;
                }
            }

            // A transfer with a source bill under any rule other than indirect passes on the two
            // company checks alone.
            return true;
        }
        return true;
    }

    /**
     * 是否开通电票功能
     */
    public static boolean isElectronicbill(Object companyId) {
        // Reads the cdm app's iselectronicbill parameter for the company, whose id must parse as a
        // long: 123456 works, while a non-numeric key logs the NumberFormatException and yields
        // false. Other exceptions are not caught here. A missing value is false; otherwise the
        // value is true only if its text is true, ignoring case.
        try {
            if (companyId == null) {
                return false;
            }
            Object value = TmcParameterHelper.getAppParameter(AppMetadataCache.getAppInfo("cdm").getId(), Long.parseLong(companyId.toString()), "iselectronicbill");
            return value == null ? false : Boolean.parseBoolean(value.toString());
        } catch (NumberFormatException e) {
            LOGGER.error("isElectronicbill Exception:", e);
        }
        return false;
    }


    /**
     * 有来源付款单时，按电子票直联设置判断是否走电子票流程
     */
    public static boolean judgeOfEleOrPaperBill(DynamicObject transferBill, DynamicObject draftBill) {
        // Without a source bill id, or when the cas_paybill record is not found, the result is
        // true and no setting is checked.
        Long sourceBillId = transferBill.getLong("sourcebillid");
        if (EmptyUtil.isNoEmpty(sourceBillId)) {
            DynamicObject casPayBillDy = BusinessDataServiceHelper.loadSingle(sourceBillId, "cas_paybill");
            if (EmptyUtil.isNoEmpty(casPayBillDy)) {
                //获取票据的银行账户 银行类别
                DynamicObject bankAccountDy = draftBill.getDynamicObject("bankaccount");
                // Reloads the draft's bank account as bd_accountbanks to reach bank and then
                // bank_cate, so the draft needs a bank account and that account needs a bank.
                DynamicObject bankAccount = TmcDataServiceHelper.loadSingle(bankAccountDy.getPkValue(), "bd_accountbanks");
                DynamicObject bank_cateDy = bankAccount.getDynamicObject("bank").getDynamicObject("bank_cate");
                return setInAccount(casPayBillDy, transferBill, bank_cateDy);
            }

        }
        return true;
    }

    /**
     * 核对电子票直联设置
     */
    public static boolean setInAccount(DynamicObject paymentBill, DynamicObject transferBill, DynamicObject bank_cateDy) {
        //分配规则
        String dispatchrule = transferBill.getString("dispatchrule");
        // isDirect shapes every match below: direct dispatch returns true at once, while other
        // rules defer to checkCreatePoolOrg.
        boolean isDirect = Objects.equals(dispatchrule, DispatchRuleEnum.DIRECT.getValue());
        LOGGER.info("setInAccount isDirect is:" + isDirect);


        //看付款单相同的组织，户头是否被配置了
        DynamicObject payeracctbank = paymentBill.getDynamicObject("payeracctbank");
        // With no payer account on the payment bill, no setting is consulted and the result is
        // true.
        if (EmptyUtil.isNoEmpty(payeracctbank)) {
            // First tier looks for a setting whose company is the payment bill's org and whose
            // default account is the payer account.
            QFilter comOrgIdFilter = new QFilter("company", "=", paymentBill.getDynamicObject("org").getPkValue());
            QFilter eleDirectBankIdFilter = new QFilter("defaultaccount", "=", payeracctbank.getPkValue());
            DynamicObject[] eleDirectSetList = BusinessDataServiceHelper.load(
                    "cdm_electicdirconset"
                    , "id"
                    , new QFilter[]{comOrgIdFilter, eleDirectBankIdFilter});
            if (EmptyUtil.isNoEmpty(eleDirectSetList)) {
                //说明开通了 直签
                if (!isDirect) {
                    //如果不是直签,就要检查创建组织是否配置了行标代码 配置了不设变更为电票
                    return checkCreatePoolOrg(transferBill, bank_cateDy);
                } else {
                    return true;
                }
            }
            //不是则用行标
            QFilter eleDirectBankCateIdFilter = new QFilter("directconnchannel", "=", bank_cateDy.getPkValue());
            // Second tier looks for a setting of the incoming company whose direct connection
            // channel is the draft bank's category. inCompanyFilter alone forms the third tier
            // below.
            QFilter inCompanyFilter = new QFilter("company", "=", transferBill.getDynamicObject("incompany").getPkValue());
            DynamicObject[] eleDirectSetListByBank = BusinessDataServiceHelper.load(
                    "cdm_electicdirconset"
                    , "id,defaultaccount"
                    , new QFilter[]{inCompanyFilter, eleDirectBankCateIdFilter});
            if (EmptyUtil.isNoEmpty(eleDirectSetListByBank)) {
                if (!isDirect) {
                    //如果不是直签,就要检查创建组织是否配置了行标代码 配置了不设变更为电票
                    return checkCreatePoolOrg(transferBill, bank_cateDy);
                } else {
                    return true;
                }
            }
            //行标都没有就看转入组织是否有直联设置
            DynamicObject[] eleDirectSetListByCompany = BusinessDataServiceHelper.load(
                    "cdm_electicdirconset"
                    , "id,defaultaccount,istransbank"
                    , new QFilter[]{inCompanyFilter});
            if (EmptyUtil.isNoEmpty(eleDirectSetListByCompany)) {
                if (!isDirect) {
                    //如果不是直签,就要检查创建组织是否配置了行标代码 配置了不设变更为电票
                    return checkCreatePoolOrg(transferBill, bank_cateDy);
                } else {
                    return true;
                }
            }
            // No tier matched, and the transfer still counts as electronic.
            LOGGER.info("eleDirectSetListByCompany is null");
            return true;
        }
        return true;
    }


    /**
     * 校验创建移票单的组织是否配置 行标代码 配置了不设变更为电票
     */
    public static boolean checkCreatePoolOrg(DynamicObject transferBill, DynamicObject bank_cateDy) {
        //创建组织
        DynamicObject createPoolOrg = transferBill.getDynamicObject("company");
        //银行行标id
        QFilter billBankIdFilter = new QFilter("directconnchannel", "=", bank_cateDy.getPkValue());
        // The transfer's own company is the creating organization and must be set.
        QFilter createOrgIdFilter = new QFilter("company", "=", createPoolOrg.getPkValue());
        DynamicObject[] eleDirectSetListByBank = BusinessDataServiceHelper.load(
                "cdm_electicdirconset"
                , "id,defaultaccount"
                , new QFilter[]{createOrgIdFilter, billBankIdFilter});
        // The result is true when the creating company has a setting for this bank category, or,
        // failing that, any setting at all; it is false only when the company has none. For
        // example, settings only for another bank category still give true.
        if (EmptyUtil.isEmpty(eleDirectSetListByBank)) {
            //说明不在创建运票单的组织中 判断创建移票单的组织 该票是否是电票
            DynamicObject[] eleDirectSetListByCreateOrg = BusinessDataServiceHelper.load(
                    "cdm_electicdirconset"
                    , "id,defaultaccount"
                    , new QFilter[]{createOrgIdFilter});
            if (EmptyUtil.isNoEmpty(eleDirectSetListByCreateOrg)) {
                //说明创建的组织是电票
                return true;
            } else {
                return false;
            }
        }
        return true;
    }


}
