// Stand-in for the platform: the code-rule service that numbers new bills.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    /**
     * The next number for a bill of the entity, or "" when the entity has no code rule.
     */
    String getNumber(String entityNumber, DynamicObject bill, String orgId);
}
