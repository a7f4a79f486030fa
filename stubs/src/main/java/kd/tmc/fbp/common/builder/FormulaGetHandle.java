// Stand-in for the treasury base module: formula evaluation over a data row.
package kd.tmc.fbp.common.builder;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Evaluates a formula with commons-jexl3; each field path is bound with '.' replaced by "__",
 * a reference by its id.
 */
public class FormulaGetHandle<T> {
    private static final JexlEngine JEXL = new JexlBuilder().create();
    private final JexlExpression expression;
    private final T defaultValue;

    public FormulaGetHandle(ISingleTaskContext ctx, String formula, T defaultValue) {
        this.expression = formula == null || formula.isEmpty() ? null : JEXL.createExpression(formula);
        this.defaultValue = defaultValue;
    }

    /** The formula's value on the row's values of the given field paths. */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, Object option) {
        if (expression == null) {
            return defaultValue;
        }
        MapContext context = new MapContext();
        for (String path : fldProperties.keySet()) {
            Object value = row.get(path);
            context.set(path.replace(".", "__"), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return (T) expression.evaluate(context);
    }
}
