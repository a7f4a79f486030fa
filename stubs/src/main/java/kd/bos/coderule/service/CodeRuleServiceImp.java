// Stand-in for the platform: the code-rule service, numbering by the rules of bos_coderule.
package kd.bos.coderule.service;

import org.apache.commons.lang3.StringUtils;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A number is the rule's prefix and its next serial, left-padded with zeros to the rule's width;
 * each number taken moves the serial on by one. Rules are per entity, not per org.
 */
public class CodeRuleServiceImp implements ICodeRuleService {
    @Override
    public String getNumber(String entityNumber, DynamicObject bill, String orgId) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("bos_coderule", "id,entitynumber,prefix,serial,width",
                new QFilter[]{new QFilter("entitynumber", "=", entityNumber)});
        if (rules.length == 0) {
            return "";
        }
        DynamicObject rule = rules[0];
        long serial = rule.getLong("serial");
        rule.set("serial", serial + 1);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule.getString("prefix") + StringUtils.leftPad(String.valueOf(serial), rule.getInt("width"), '0');
    }
}
