// Stand-in for the platform: BOTP conversion (push) by the rules of botp_crlist.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConvertServiceHelper {
    /**
     * Builds one new target object per selected source bill, copying the same-named header
     * properties and the rows of same-named collections. A selected row naming an entry copies
     * only the selected rows of that collection. Needs a rule for the source and target: the
     * given one, or else an enabled one.
     */
    public static ConvertOperationResult push(PushArgs args) {
        QFilter rule = new QFilter("sourceentitynumber", "=", args.getSourceEntityNumber())
                .and("targetentitynumber", "=", args.getTargetEntityNumber());
        String ruleId = args.getRuleId();
        rule = ruleId == null || ruleId.isEmpty() ? rule.and("enabled", "=", "1") : rule.and("id", "=", ruleId);
        // This stub only checks that a matching rule exists. It does not apply the rule's field
        // mappings or conditions, unlike the platform's push, which builds targets by them; here
        // targets get only same-named properties.
        if (!QueryServiceHelper.exists("botp_crlist", new QFilter[]{rule})) {
            return new ConvertOperationResult(String.format("No conversion rule from %s to %s.",
                    args.getSourceEntityNumber(), args.getTargetEntityNumber()), new ArrayList<>());
        }
        // Selected entry rows per source bill and collection.
        Map<String, Map<String, Set<String>>> selected = new LinkedHashMap<>();
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Map<String, Set<String>> entries = selected.computeIfAbsent(String.valueOf(row.getPrimaryKeyValue()), pk -> {
                pks.add(row.getPrimaryKeyValue());
                return new HashMap<>();
            });
            if (row.getEntryEntityKey() != null) {
                entries.computeIfAbsent(row.getEntryEntityKey(), k -> new HashSet<>())
                        .add(String.valueOf(row.getEntryPrimaryKeyValue()));
            }
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load(pks.toArray(),
                EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber()));
        if (sources.length == 0) {
            return new ConvertOperationResult("No source bill to push.", new ArrayList<>());
        }
        List<DynamicObject> targets = new ArrayList<>(sources.length);
        for (DynamicObject source : sources) {
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()));
            copy(source, target, selected.get(String.valueOf(source.getPkValue())));
            targets.add(target);
        }
        return new ConvertOperationResult(null, targets);
    }

    private static void copy(DynamicObject source, DynamicObject target, Map<String, Set<String>> selectedEntries) {
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || source.getDataEntityType().getProperty(name) == null) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                Set<String> only = selectedEntries == null ? null : selectedEntries.get(name);
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (only == null || only.contains(String.valueOf(row.getPkValue()))) {
                        copy(row, rows.addNew(), null);
                    }
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
