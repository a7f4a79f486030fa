package kd.tmc.cdm.common.helper;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

/**
 * Bill numbers from the code-rule service.
 */
public class CodeRuleHelper {

    /**
     * The next number of the code rule of the entity for the bill and organization; empty when the
     * entity has no rule. The service keeps one rule per entity, so ruleId is not passed on.
     */
    public static String generateNumber(String entityNumber, DynamicObject bill, String orgId, String ruleId) {
        // The service is fetched on every call rather than held in a field; only entity, bill and
        // org reach it.
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.getNumber(entityNumber, bill, orgId);
    }
}
