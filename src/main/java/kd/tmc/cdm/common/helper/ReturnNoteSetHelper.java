/*
 * Decides whether an electronic draft received by a company should be sent back, using the flags
 * of the first cdm_returnnoteset record. isReturnNote first settles the simple cases: no
 * endorsements, entries coded only 02 or 03, and excluded ticket or note statuses. It then checks
 * whether the company is the drawer, the payee or an earlier endorser. When repeat returning is
 * switched on, it scans the endorsement chain for a party that reappears, reading each named
 * organization's fund and accounting flags from bos_org to apply the configured exclusions. Any
 * exception is logged and rethrown as KDBizException.
 */
package kd.tmc.cdm.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReturnNoteSetHelper {

    private static final Log logger = LogFactory.getLog(ReturnNoteSetHelper.class);

    /**
     * 打回规则逻辑
     *
     * @param company 当前单据创建组织
     * @return 返回是否需要打回
     */
    public static boolean isReturnNote(DynamicObject company, DynamicObject electronicBill) {
        try {

            // Loaded without a filter, and only the first record's flags are read below, so with
            // several records the load order decides which one applies.
            DynamicObject[] returnnotesets = BusinessDataServiceHelper.load("cdm_returnnoteset", "id,isrepeatreturn,excepcompany,excependorsereqendor,excependoriscop", null);
            if (EmptyUtil.isEmpty(returnnotesets)) {
                logger.info("isReturnNoteCommon Set isEmpty");
                return false;
            }
            long eleDraftId = electronicBill.getLong("id");
            // Parties are matched by name strings, not ids: the company's name is compared with
            // the drawer, payee and endorser texts. A null company name throws and surfaces as
            // KDBizException.
            String signCompanyName = company.getString("name");
            String issueTicketName = electronicBill.getString("issueticketertext");
            DynamicObjectCollection entryEntity = electronicBill.getDynamicObjectCollection("entryentity");
            logger.info("ReturnNoteSetHelper entryEntity.size:" + entryEntity.size() + "id is " + eleDraftId + "billno is:" + electronicBill.getString("billno"));
            //如果背书记录为空 则判断当前组织是不是出票人，是则返回打回
            if (entryEntity.size() == 0) {
                // Returns before the status checks, so a draft with no endorsements held by its
                // drawer is returned whatever its ticket or note status.
                if (signCompanyName.equals(issueTicketName)) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
            //全是质押质押解除背书 直接不打回

            List<DynamicObject> businessCodeList = entryEntity.stream().filter(o -> "02".equals(o.getString("businesscode")) || "03".equals(o.getString("businesscode"))).collect(Collectors.toList());
            // Equal sizes mean every entry has business code 02 or 03; this case also returns
            // before the status checks.
            if (entryEntity.size() == businessCodeList.size()) {

                return Boolean.FALSE;
            }

            //出票人
            Set<String> drawerAndPayeeSet = new HashSet<>();
            Set<String> repeatSet = new HashSet<>();
            // An endorser found among the drawer and payee names counts as a repeat.
            drawerAndPayeeSet.add(issueTicketName);
            //收票人
            String collectionName = electronicBill.getString("collectionertext");
            drawerAndPayeeSet.add(collectionName);
            String promisertext = electronicBill.getString("promisertext");
            String preholdername = electronicBill.getString("preholdername");
            String tickStatus = electronicBill.getString("ticketstatus");
            //票据状态
            String noteStatus = electronicBill.getString("notestatus");
            // Drafts whose ticket status is the ACCEPTANCE or INVOICE value, or whose note status
            // is CS01 or CS02, are never returned.
            if (EleDraftBillStatusEnum.ACCEPTANCE.getValue().equals(tickStatus)
                    || EleDraftBillStatusEnum.INVOICE.getValue().equals(tickStatus)
                    || EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)
                    || EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus)) {
                logger.info("ReturnNoteSetHelper is not match status");
                return false;
            }
            // True when the company's name is the endorser of any entry not coded 02 or 03,
            // meaning it held the draft earlier. Each such entry needs a non-null endorser.
            boolean isSamePreHolder = entryEntity.stream()
                    .filter(e -> !"02".equals(e.getString("businesscode")) && !"03".equals(e.getString("businesscode")))
                    .anyMatch(o -> o.getString("endorser").equals(signCompanyName));
            //当前组织是出票人、收票人或前手
            boolean isReturndate = (signCompanyName.equals(issueTicketName)
                    || signCompanyName.equals(collectionName)
                    || isSamePreHolder);
            //重复打回
            boolean isRepeatReturn = returnnotesets[0].getBoolean("isrepeatreturn");
            logger.info("isRepeatReturn is that:" + isRepeatReturn + ",isReturndate :" + isReturndate + ",signCompanyName :" + signCompanyName);
            //既不包含重复打回，又不是出票人、收票人、前手
            if (!isReturndate && !isRepeatReturn) {
                return Boolean.FALSE;
            }
            //直接打回
            if (isReturndate && !isRepeatReturn) {
                return Boolean.TRUE;
            }

            // Stays false unless the scan finds a repeat that no exclusion flag skips.
            boolean isReturnDraft = false;
            //包含重复打回
            if (isRepeatReturn) {
                //背书组织是否有关联
                boolean isIntoMatchRepeat = false;
                //背书记录不为空 重复打回 查询设置表是否有设置
                if (EmptyUtil.isNoEmpty(entryEntity) && EmptyUtil.isNoEmpty(returnnotesets) && isRepeatReturn) {
                    //去掉质押质押解除背书,重复打回单据的背书记录
                    List<DynamicObject> endorseList = entryEntity.stream().filter(e -> !"02".equals(e.getString("businesscode"))
                            && !"03".equals(e.getString("businesscode"))).collect(Collectors.toList());
                    // Maps each organization name to all bos_org rows with that name, and the
                    // first row in a group supplies the flags. Names not found in bos_org have no
                    // entry, so their exclusions never apply.
                    Map<String, List<DynamicObject>> orgNameAndDyMap = new HashMap<>(16);
                    if (EmptyUtil.isNoEmpty(endorseList)) {
                        logger.info("endorseList is:" + endorseList.size());
                        //需要查询组织的资金、会计核算属性
                        //将前手、背书人封装到orgName
                        for (DynamicObject endorseInfo :
                                endorseList) {
                            String endorserStr = endorseInfo.getString("endorser");
                            String endorseeStr = endorseInfo.getString("endorsee");
                            repeatSet.add(endorserStr);
                            repeatSet.add(endorseeStr);
                        }
                        // One query for every endorser and endorsee name in the chain replaces a
                        // lookup per entry.
                        QFilter qFilter = new QFilter("name", "in", repeatSet.toArray(new String[]{}));
                        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org",
                                "id,name,fisbankroll,fisaccounting", new QFilter[]{qFilter});
                        orgNameAndDyMap = orgs.stream().collect(Collectors.groupingBy(e -> e.getString("name")));

                    }


                    // When set, entries whose endorser and endorsee are the same organization are
                    // skipped.
                    boolean isExcepEndorserEqendor = returnnotesets[0].getBoolean("excependorsereqendor");
                    //被背书人是资金或会计核算组织时 是否排除
                    boolean isExcependoriscop = returnnotesets[0].getBoolean("excependoriscop");

                    //背书人是资金或会计核算组织时 是否排除
                    boolean isExcepcompany = returnnotesets[0].getBoolean("excepcompany");
                    logger.info("isExcepEndorserEqendor is:" + isExcepEndorserEqendor
                            + ",isExcependoriscop:" + isExcependoriscop + ",isExcepcompany:" + isExcepcompany + "，endorseeSet is:" + SerializationUtils.toJsonString(drawerAndPayeeSet));
                    // An index-based loop is used because the last-entry exception and the inner
                    // scan need positions.
                    int size = endorseList.size();
                    for (int i = 0; i < size; i++) {
                        DynamicObject entry = endorseList.get(i);
                        String endorser = entry.getString("endorser");
                        String endorsee = entry.getString("endorsee");
                        logger.info("endorser is:" + endorser + ",endorsee:" + endorsee + ",collectionName:" + collectionName + ",i:" + i);
                        //背书人是否存在drawerAndPayeeSet
                        if (drawerAndPayeeSet.contains(endorser)) {

                            // Example: payee Y and a single entry Y→Z. This is the last entry, Y
                            // is the payee and Z differs, so nothing is marked and the result
                            // falls back to the role check.
                            if (i == size - 1 &&
                                    collectionName.equals(endorser) &&
                                    !endorser.equals(endorsee)) {
                                // 收票人最后一次背书给他人，不算重复
                            } else {

                                // Once this is marked, the fallback to the role check is no longer
                                // used, even if an exclusion below skips the entry. If every
                                // matched entry is skipped, the result is false.
                                isIntoMatchRepeat = true;
                                boolean isSameEndorse = endorser.equals(endorsee);
                                logger.info("isSameEndorse is:" + isSameEndorse);
                                if (isSameEndorse && isExcepEndorserEqendor) {
                                    //是同一个组织 并且需要排除则继续循环
                                    continue;
                                }

                                // Endorsee exclusion: when the endorsee is a fund or accounting
                                // organization and excependoriscop is set, the entry is skipped.
                                List<DynamicObject> endorseeList = orgNameAndDyMap.get(endorsee);
                                if (EmptyUtil.isNoEmpty(endorseeList)) {
                                    DynamicObject endorseeDy = endorseeList.get(0);
                                    boolean isBankroll = endorseeDy.getBoolean("fisbankroll");
                                    boolean isAccounting = endorseeDy.getBoolean("fisaccounting");
                                    logger.info("endorseeList is:" + endorseeList.size() + ",isBankroll:" + isBankroll + ",isAccounting:" + isAccounting + ",endorsee:" + endorsee);
                                    if ((isBankroll || isAccounting) && isExcependoriscop) {
                                        continue;
                                    }

                                }
                                // Endorser exclusion works the same way but is governed by
                                // excepcompany.
                                List<DynamicObject> preHolderList = orgNameAndDyMap.get(endorser);
                                if (EmptyUtil.isNoEmpty(preHolderList)) {
                                    DynamicObject preHolderDy = preHolderList.get(0);
                                    boolean isBankroll = preHolderDy.getBoolean("fisbankroll");
                                    boolean isAccounting = preHolderDy.getBoolean("fisaccounting");
                                    logger.info("preHolderList is:" + preHolderList.size() + ",isBankroll:" + isBankroll + ",isAccounting:" + isAccounting + ",endorser:" + endorser);
                                    if ((isBankroll || isAccounting) && isExcepcompany) {
                                        continue;
                                    }
                                }
                                // The first entry that survives all exclusions decides: the draft
                                // is returned and the scan stops.
                                isReturnDraft = Boolean.TRUE;
                                logger.info("isReturnDraft is true:");
                                break;
                            }
                        } else {
                            //i加一
                            int afterAdd = i + 1;
                            logger.info("afterAdd is:" + afterAdd + ", endorseList.size():" + endorseList.size());

                            // An endorser outside the drawer and payee set counts as a repeat only
                            // if it endorses again in a later entry. Example: entries A→B, C→D,
                            // A→E. At i=0, A is neither drawer nor payee; j=1 has endorser C and
                            // j=2 has A, so a match is marked and, unless excluded, the draft is
                            // returned. The last entry has no later entry and is never matched
                            // this way.
                            if (afterAdd < endorseList.size()) {
                                boolean isSkip = false;
                                for (int j = afterAdd; j < endorseList.size(); j++) {
                                    //找到前手记录
                                    DynamicObject endorseFromEntry = endorseList.get(j);
                                    String endorserFromEntry = endorseFromEntry.getString("endorser");
                                    String endorseeFromEntry = endorseFromEntry.getString("endorsee");
                                    boolean isSamePreHolderByEntry = endorserFromEntry.equals(endorser);
                                    logger.info("isSamePreHolderByEntry" + isSamePreHolderByEntry + ", j" + j);
                                    if (isSamePreHolderByEntry) {
                                        isIntoMatchRepeat = true;
                                        boolean isSameEndorse = endorseeFromEntry.equals(endorserFromEntry);
                                        logger.info("isSameEndorse" + isSameEndorse + ", j" + j + ",endorseeFromEntry:" + endorseeFromEntry);
                                        // Here continue moves to the next later entry j, not to
                                        // the next outer entry.
                                        if (isSameEndorse && isExcepEndorserEqendor) {
                                            continue;
                                        }

                                        List<DynamicObject> endorseeList = orgNameAndDyMap.get(endorseeFromEntry);
                                        if (EmptyUtil.isNoEmpty(endorseeList)) {
                                            DynamicObject endorseeDy = endorseeList.get(0);
                                            boolean isBankroll = endorseeDy.getBoolean("fisbankroll");
                                            boolean isAccounting = endorseeDy.getBoolean("fisaccounting");
                                            logger.info("endorseeList is:" + endorseeList.size() + ",isBankroll:" + isBankroll + ",isAccounting:" + isAccounting + ",endorseeFromEntry:" + endorseeFromEntry);
                                            if ((isBankroll || isAccounting) && isExcependoriscop) {
                                                continue;
                                            }
                                        }
                                        List<DynamicObject> preHolderList = orgNameAndDyMap.get(endorserFromEntry);
                                        if (EmptyUtil.isNoEmpty(preHolderList)) {
                                            DynamicObject preHolderDy = preHolderList.get(0);
                                            boolean isBankroll = preHolderDy.getBoolean("fisbankroll");
                                            boolean isAccounting = preHolderDy.getBoolean("fisaccounting");
                                            logger.info("preHolderList is:" + preHolderList.size() + ",isBankroll:" + isBankroll + ",isAccounting:" + isAccounting + ",endorserFromEntry:" + endorserFromEntry);
                                            if ((isBankroll || isAccounting) && isExcepcompany) {
                                                continue;
                                            }
                                        }

                                        isReturnDraft = Boolean.TRUE;
                                        isSkip = Boolean.TRUE;
                                        logger.info("isReturnDraft is:" + isReturnDraft);
                                        break;

                                    }
                                }
                                // isSkip carries the inner break out of the outer loop.
                                if (isSkip) {
                                    break;
                                }

                            }
                        }

                    }

                }
                logger.info("isReturnDraft is:" + isReturnDraft + ",isIntoMatchRepeat:" + isIntoMatchRepeat);
                //背书记录没有匹配到时 按是否出票人、收票人、前手决定
                if (!isReturnDraft && !isIntoMatchRepeat) {
                    // Nothing in the chain matched a drawer, payee or re-endorsing holder, so the
                    // role check alone decides.
                    isReturnDraft = isReturndate;
                }

            }
            logger.info(" after isReturnDraft is:" + isReturnDraft);

            return isReturnDraft;
        } catch (Exception e) {
            logger.error("ReturnNoteSetHelper.isReturnNote has exception:", e);
            // Every failure, including a null name or missing field, is logged and rethrown as a
            // KDBizException carrying only the original message.
            throw new KDBizException(e.getMessage());
        }

    }

}
