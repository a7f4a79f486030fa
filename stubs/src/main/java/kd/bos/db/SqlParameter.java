// Stand-in for the platform: a positional SQL parameter.
package kd.bos.db;

public class SqlParameter {

    private final String name;
    private final int sqlType;
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.name = name;
        this.sqlType = sqlType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
