// Stand-in for the platform: the arguments of a BOTP push.
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * What to push: source and target entity, rule and the selected source rows. The stand-in's push
 * reads those four; the other settings are only kept.
 */
public class PushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private List<ListSelectedRow> selectedRows;
    private final Map<String, String> customParams = new HashMap<>();
    private boolean hasRight;
    private String appId;
    private long defOrgId;
    private boolean buildConvReport;

    public String getSourceEntityNumber() { return sourceEntityNumber; }

    public void setSourceEntityNumber(String sourceEntityNumber) { this.sourceEntityNumber = sourceEntityNumber; }

    public String getTargetEntityNumber() { return targetEntityNumber; }

    public void setTargetEntityNumber(String targetEntityNumber) { this.targetEntityNumber = targetEntityNumber; }

    public String getRuleId() { return ruleId; }

    public void setRuleId(String ruleId) { this.ruleId = ruleId; }

    public List<ListSelectedRow> getSelectedRows() { return selectedRows; }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) { this.selectedRows = selectedRows; }

    public void addCustomParam(String key, String value) { customParams.put(key, value); }

    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }

    public void setAppId(String appId) { this.appId = appId; }

    public void setDefOrgId(long defOrgId) { this.defOrgId = defOrgId; }

    public void setBuildConvReport(boolean buildConvReport) { this.buildConvReport = buildConvReport; }
}
