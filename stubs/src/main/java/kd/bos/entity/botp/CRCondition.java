// Stand-in for the platform: a BOTP rule condition.
package kd.bos.entity.botp;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * A rule condition; its filter rows become a formula over the row's field values, where a field
 * path is named with '.' replaced by "__".
 */
public class CRCondition {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    /** The rows as one expression, e.g. "amount > 1000 && company__id == 7"; "" with no rows. */
    public String buildFullFormula(MainEntityType type) {
        StringBuilder formula = new StringBuilder();
        List<SimpleFilterRow> rows = filterCondition == null ? List.of() : filterCondition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) {
                formula.append("or".equalsIgnoreCase(rows.get(i - 1).getLogic()) ? " || " : " && ");
            }
            formula.append(toExpression(rows.get(i)));
        }
        return formula.toString();
    }

    private static String toExpression(SimpleFilterRow row) {
        String name = row.getFieldName().replace(".", "__");
        String value = row.getValue() == null ? "" : row.getValue();
        switch (row.getCompareType()) {
            case "=":
                return name + " == " + literal(value);
            case "in":
                return Arrays.stream(value.split(",")).map(v -> name + " == " + literal(v.trim()))
                        .collect(Collectors.joining(" || ", "(", ")"));
            case "like":
                String regex = Arrays.stream(value.split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
                return name + " =~ " + quote(value.contains("%") ? regex : ".*" + regex + ".*");
            default:
                return name + " " + row.getCompareType() + " " + literal(value);
        }
    }

    /** Numbers stay bare (decimals as BigDecimal literals), text is quoted. */
    private static String literal(String value) {
        if (value.matches("-?(0|[1-9]\\d*)")) {
            return value;
        }
        return value.matches("-?(0|[1-9]\\d*)\\.\\d+") ? value + "B" : quote(value);
    }

    private static String quote(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
