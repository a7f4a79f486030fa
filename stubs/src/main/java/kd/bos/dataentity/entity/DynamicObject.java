// Stand-in for the platform: a data entity whose values are keyed by the properties of its type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(fromDatabase);
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public Object get(String name) {
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && !values.containsKey(name)) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            return values.get(name);
        }
        Object value = values.get(name);
        if (value == null) {
            switch (property.getKind()) {
                case "text":
                    return "";
                case "long":
                    return 0L;
                case "int":
                    return 0;
                case "decimal":
                    return BigDecimal.ZERO;
                case "boolean":
                    return Boolean.FALSE;
                case "entry":
                case "mref":
                    value = new DynamicObjectCollection(property.getItemType());
                    values.put(name, value);
                    return value;
                default:
                    return null;
            }
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property == null) {
            int dot = name.indexOf('.');
            Object head = dot > 0 ? get(name.substring(0, dot)) : null;
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
            } else {
                values.put(name, value);
            }
            return;
        }
        values.put(name, convert(property, value));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : toDecimal(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }

    /** Converts a value to the declared kind of the property. */
    private static Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getKind()) {
            case "text":
                return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            case "long":
                return toLong(value);
            case "int":
                return (int) toLong(value);
            case "decimal":
                return toDecimal(value);
            case "boolean":
                return toBoolean(value);
            case "date":
                return value instanceof Date ? new Date(((Date) value).getTime()) : value;
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                if (value instanceof String && !((String) value).matches("-?\\d+")) {
                    return null;
                }
                long id = toLong(value);
                return id == 0 ? null : new DynamicObject(EntityMetadataCache.getDataEntityType(property.getTarget()), id);
            default:
                return value;
        }
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
