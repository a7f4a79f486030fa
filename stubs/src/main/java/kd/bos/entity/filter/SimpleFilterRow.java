// Stand-in for the platform: one row of a filter condition.
package kd.bos.entity.filter;

/**
 * Field path, compare operator (=, !=, >, >=, <, <=, like, in), value, and the logic ("and"/"or")
 * that joins it to the next row.
 */
public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private String value;
    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getValue() {
        return value;
    }

    public String getLogic() {
        return logic;
    }
}
