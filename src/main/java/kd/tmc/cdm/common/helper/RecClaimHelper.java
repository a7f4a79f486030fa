/*
 * Resolves the recipients of receipt-claim notification rules and sends them messages through the
 * workflow message center. sendClaimNoticeMessage takes a map from rule key to a map of id lists
 * and text lists, and builds each rule's recipient set from user groups, organizations, roles and
 * explicit users. Depending on the notice type, it then sends one message per rule ("cancel") or
 * one message per group of users with the same rule-hit count ("notice"). Each message goes
 * through sendNoticeMessage, which picks the target form from the notice type and returns the
 * message id. sendClaimNoticeMessage collects these ids in the order the messages are sent.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.cdm.common.param.ClaimNoticeMesParam;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RecClaimHelper {
    /**
     * 发送收款认领通知消息
     */
    public static List<Long> sendClaimNoticeMessage(Map<Object,Map<String,List<Object>>> claimTypeMap,String noticeType) {
        // An empty or null rule map returns this empty list at once. A notice type other than
        // cancel or notice still resolves all recipients but sends nothing, so the list also comes
        // back empty.
        List<Long> messIds = new ArrayList<Long>();
        if(EmptyUtil.isEmpty(claimTypeMap)){
            return messIds;
        }
        //通知规则，消息内容
        Map<String, List<Object>> typeValue = null;
        //计算每个规则对应的接收人（人员组+组织|角色+个人）
        Map<Object, Set<Long>> ruleUsers = new HashMap<>(claimTypeMap.size());
        // allUserId is the union of recipients over all rules; the notice branch uses it to count
        // how many rules each user matches.
        Set<Long> allUserId = new HashSet<>();
        for(Map.Entry<Object,Map<String,List<Object>>> rule : claimTypeMap.entrySet()){
            typeValue = rule.getValue();
            List<Object> userGroupids = typeValue.get("usergroupids");
            List<Object> orgids = typeValue.get("orgids");
            List<Object> roleids = typeValue.get("roleids");
            List<Object> userids = typeValue.get("userids");
            //计算每条规则的接收人
            Set<Long> userIds = new HashSet<>();
            if(!EmptyUtil.isEmpty(userGroupids)) {
                Object userGroupId;
                for (int i = 0; i < userGroupids.size(); i++) {
                    // A group id that is a non-blank String is parsed to Long; any other value
                    // goes into the filter unchanged. Only groups with enable = 1 are queried.
                    userGroupId = userGroupids.get(i) instanceof String && !StringUtils.isBlank(userGroupids.get(i)) ? Long.valueOf((String)userGroupids.get(i)) : userGroupids.get(i);
                    DynamicObjectCollection userGroups = QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield", new QFilter[]{new QFilter("id", "=", userGroupId).and("enable", "=", "1")}, null);
                    List<Long> groupUserIds = userGroups.stream().map((o) -> {
                        return o.getLong("entryentity.userfield");
                    }).collect(Collectors.toList());
                    // Of the group's member users, only those that isUserEnable reports as enabled
                    // are kept.
                    Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(groupUserIds);
                    List<Long> enableIds = enableMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                    userIds.addAll(enableIds);
                }
            }
            // With both orgs and roles, a user qualifies only if one of the roles holds them and
            // they also belong to one of the orgs. For example, role users {1,2,3} and org users
            // {2,3,4} add {2,3}. No enable check is applied in this branch.
            if(!EmptyUtil.isEmpty(orgids) && !EmptyUtil.isEmpty(roleids)) {
                Set<Long> orguserids = UserServiceHelper.getAllUsersOfOrg(0, orgids.stream().map((org) -> {
                    return Long.valueOf(org.toString());
                }).collect(Collectors.toList()), true, false);
                List<Long> roleuserids = new ArrayList<>();
                for(int i = 0; i < roleids.size(); ++i) {
                    roleuserids.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
                }
                roleuserids = roleuserids.stream().filter((l) -> {
                    return orguserids.contains(l);
                }).collect(Collectors.toCollection(ArrayList::new));
                userIds.addAll(roleuserids);
            } else if(!EmptyUtil.isEmpty(orgids) && EmptyUtil.isEmpty(roleids)) {
                // With orgs alone, every user returned for those orgs is added.
                userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0, orgids.stream().map((org) -> {
                    return Long.valueOf(org.toString());
                }).collect(Collectors.toList()), true, false));
            } else if(!EmptyUtil.isEmpty(roleids) && EmptyUtil.isEmpty(orgids)) {
                // With roles alone, each role's users are filtered to enabled ones before they are
                // added.
                for(int i = 0; i < roleids.size(); ++i) {
                    List<Long> roleUserIds = PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i)));
                    Map<Long, Boolean> enableMap = UserServiceHelper.isUserEnable(roleUserIds);
                    List<Long> enableIds = enableMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                    userIds.addAll(enableIds);
                }
            }
            if(!EmptyUtil.isEmpty(userids)) {
                // Explicit user ids skip any enable check; empty entries are dropped and the rest
                // are parsed from their string form to Long.
                userIds.addAll(userids.stream().filter(EmptyUtil::isNoEmpty).map((u) -> {
                    return Long.valueOf(u.toString());
                }).collect(Collectors.toList()));
            }
            // Because userIds is a Set, a user reached through several sources counts once for
            // this rule.
            ruleUsers.put(rule.getKey(), userIds);
            allUserId.addAll(userIds);
        }
        //根据类型发消息
        if(StringUtils.equals("cancel", noticeType)){
//            撤回
            ClaimNoticeMesParam param = null;
            Map<String, List<Object>> claimType = null;
            List<Object> noticeMes = null;
            // Cancel sends one message per rule to that rule's recipients, using the first element
            // of the rule's title and content lists when they are present. A rule with an empty
            // recipient set still triggers a send call.
            for(Map.Entry<Object,Set<Long>> cancelnotice : ruleUsers.entrySet()){
                param = new ClaimNoticeMesParam();
                param.setTag(ResManager.loadKDString("收款认领", "RecClaimHelper_0", "tmc-cdm-common"));
                claimType = claimTypeMap.get(cancelnotice.getKey());
                noticeMes = claimType.get("title");
                if(!EmptyUtil.isEmpty(noticeMes)){
                    param.setTitle((String) noticeMes.get(0));
                }
                noticeMes = claimType.get("content");
                if(!EmptyUtil.isEmpty(noticeMes)){
                    param.setContent((String) noticeMes.get(0));
                }
                param.setUserIds(cancelnotice.getValue());
                param.setNoticeType(noticeType);
                messIds.add(sendNoticeMessage(param));
            }
        }else if(StringUtils.equals("notice", noticeType)){
            //认领公告
            // 存放每个人命中的规则数量
            Map<Long, Integer> userCount = new HashMap<>(ruleUsers.size());
            int count = 0;
            // For each user, count how many rules include them; that count becomes the number of
            // pending receipts shown in the message title.
            for(Long userId : allUserId){
                count = 0;
                for(Set<Long> set : ruleUsers.values()){
                    if(set.contains(userId)){
                        count ++;
                    }
                }
                userCount.put(userId,count);
            }
            // 按命中数量分组的接收人
            Map<Integer, Set<Long>> noticeUsers = new HashMap<>(userCount.size());
            Set<Long> users = null;
            // Users with the same count share one message. For example, if user A is matched by
            // rules r1 and r2 and user B only by r1, the counts are A=2 and B=1, so two messages
            // go out: one titled with 2 to {A} and one titled with 1 to {B}.
            for(Map.Entry<Long,Integer> user : userCount.entrySet()){
                users = noticeUsers.get(user.getValue());
                if(EmptyUtil.isEmpty(users)){
                    users = new HashSet<>();
                }
                users.add(user.getKey());
                noticeUsers.put(user.getValue(),users);
            }
            ClaimNoticeMesParam param = null;
            for(Map.Entry<Integer,Set<Long>> notice : noticeUsers.entrySet()){
                param = new ClaimNoticeMesParam();
                param.setTag(ResManager.loadKDString("收款认领", "RecClaimHelper_0", "tmc-cdm-common"));
                // The %s placeholder in the localized title is filled with the hit count of this
                // group.
                param.setTitle(String.format(ResManager.loadKDString("%s笔收款需要认领，请尽快处理", "RecClaimHelper_1", "tmc-cdm-common"),notice.getKey()));
                param.setContent(ResManager.loadKDString("请进入PC端\"收款认领->认领公告\"菜单,或点击以下链接进行处理。","RecClaimHelper_2","tmc-cdm-common"));
                param.setUserIds(notice.getValue());
                param.setNoticeType(noticeType);
                messIds.add(sendNoticeMessage(param));
            }
        }
        return messIds;
    }

    /**
     * Builds a MessageInfo from the param, sends it and returns the id from
     * MessageCenterServiceHelper.sendMessage. The notice type selects the desktop form that the
     * message opens. Reject and notice also get a mobile form carrying the current request's
     * account id. Reject, pay, agentpay and chargeback pass the param's pkId so that a specific
     * record opens. Any type not listed leaves the content links unset.
     */
    public static Long sendNoticeMessage(ClaimNoticeMesParam param){
        MessageInfo message = new MessageInfo();
        message.setTag(param.getTag());
        message.setTitle(param.getTitle());
        message.setContent(param.getContent());

        if(StringUtils.equals("reject",param.getNoticeType())) {
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimbill&pkId=" + param.getPkId());
            String accountId = RequestContext.get().getAccountId();
            String url = String.format("%s/mobile.html?form=cas_claimbill_m&app=tr&pkId=%s&accountId=%s",
                    UrlService.getDomainContextUrl(), param.getPkId(), accountId);
            message.setMobContentUrl(url);
        }else if (StringUtils.equals("notice",param.getNoticeType())){
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimannounce&type=list&list_formId=cas_claim");
            String accountId = RequestContext.get().getAccountId();
            String url = String.format("%s/mobile.html?form=cas_claimnotice_m&app=tr&accountId=%s",
                    UrlService.getDomainContextUrl(), accountId);
            message.setMobContentUrl(url);
        }else if (StringUtils.equals("pay",param.getNoticeType())){
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankpaybill&pkId=" + param.getPkId());
        }else if (StringUtils.equals("agentpay",param.getNoticeType())){
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=bei_bankagentpay&pkId=" + param.getPkId());
        }else if (StringUtils.equals("chargeback",param.getNoticeType())){
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_claimcenterbill&pkId=" + param.getPkId());
        }else if (StringUtils.equals("payInfoChg",param.getNoticeType())){
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=cas_paychgbill&type=list&list_formId=bos_list");
        }

        // The recipient set is copied into a new ArrayList for setUserIds.
        message.setUserIds(new ArrayList<>(param.getUserIds()));
        message.setType("message");
        StringBuilder notifyType = new StringBuilder();
        message.setNotifyType(notifyType.toString());
        return MessageCenterServiceHelper.sendMessage(message);
    }
}
