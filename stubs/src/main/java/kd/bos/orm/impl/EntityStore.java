// Stand-in for the platform: loads, queries, saves and deletes entity data in the H2 database.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * A filter is evaluated on rows with join semantics: a row binds the header plus one element of each
 * collection named in the select list or the filter (an empty collection binds null).
 */
public class EntityStore {

    public static synchronized List<DynamicObject> load(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        List<String> paths = paths(selectFields, filters);
        // Every row of the entity's table is read and the filters are then tested in memory; only
        // a single top-level id filter narrows the SQL (see readAll). The platform's ORM turns
        // filters into SQL for the database instead.
        for (DynamicObject object : readAll(type, filters)) {
            for (Map<String, DynamicObject> binding : bindings(object, paths)) {
                if (matches(filters, object, binding)) {
                    result.add(object);
                    break;
                }
            }
        }
        return result;
    }

    public static synchronized List<DynamicObject> loadByIds(MainEntityType type, Object[] pks) {
        Map<String, DynamicObject> cache = new HashMap<>();
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = reference(type.getName(), pk, cache);
            if (object != null && object.getDataEntityState().getFromDatabase()) {
                result.add(object);
            }
        }
        return result;
    }

    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> columns = new LinkedHashMap<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String field : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i)as\\s+");
            if (parts[0].isEmpty() || "*".equals(parts[0])) {
                continue;
            }
            String name = parts.length > 1 ? parts[1].trim() : parts[0];
            columns.put(name, parts[0]);
            DynamicProperty property = property(type, parts[0]);
            String kind = property == null || property.isCollection() || "ref".equals(property.getKind()) ? "long" : property.getKind();
            rowType.addProperty(new DynamicProperty(name, property == null ? "text" : kind, name, null));
        }
        List<String> paths = paths(selectFields, filters);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject object : readAll(type, filters)) {
            for (Map<String, DynamicObject> binding : bindings(object, paths)) {
                if (matches(filters, object, binding)) {
                    DynamicObject row = rows.addNew();
                    columns.forEach((name, path) -> row.set(name, resolve(object, binding, path)));
                }
            }
        }
        return rows;
    }

    public static synchronized Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            MainEntityType type = (MainEntityType) object.getDataEntityType();
            if (object.getLong("id") == 0) {
                object.set("id", Database.nextId());
            }
            long id = object.getLong("id");
            deleteRows(type, type.getAlias(), id);
            insert(type.getAlias(), object, null);
            insertChildren(object, id);
            object.setFromDatabase(true);
        }
        return objects;
    }

    public static synchronized void delete(String entity, Object[] pks) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (Object pk : pks) {
            deleteRows(type, type.getAlias(), pk);
        }
    }

    /** The property a dotted path ends on, following references and collections. */
    public static DynamicProperty property(DynamicObjectType type, String path) {
        DynamicProperty property = null;
        for (String segment : path.split("\\.")) {
            if (type == null) {
                return null;
            }
            property = type.getProperty(segment);
            if (property == null) {
                return null;
            }
            type = property.isCollection() ? property.getItemType()
                    : "ref".equals(property.getKind()) ? EntityMetadataCache.getDataEntityType(property.getTarget()) : null;
        }
        return property;
    }

    // ---- filters and bindings

    private static List<String> paths(String selectFields, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (selectFields != null) {
            for (String field : selectFields.split(",")) {
                paths.add(field.trim().split("\\s+(?i)as\\s+")[0]);
            }
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                addPaths(filter, paths);
            }
        }
        return paths;
    }

    private static void addPaths(QFilter filter, List<String> paths) {
        if (filter == null) {
            return;
        }
        paths.add(filter.getProperty());
        for (Object[] nest : filter.getNests()) {
            addPaths((QFilter) nest[1], paths);
        }
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject object, List<String> paths) {
        Set<String> collections = new LinkedHashSet<>();
        for (String path : paths) {
            DynamicObjectType type = object.getDataEntityType();
            String prefix = "";
            for (String segment : path.split("\\.")) {
                DynamicProperty property = type.getProperty(segment);
                if (property == null || !property.isCollection()) {
                    break;
                }
                prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                collections.add(prefix);
                type = property.getItemType();
            }
        }
        List<String> ordered = new ArrayList<>(collections);
        ordered.sort((a, b) -> a.split("\\.").length - b.split("\\.").length);
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        enumerate(object, ordered, 0, new HashMap<>(), result);
        return result;
    }

    private static void enumerate(DynamicObject object, List<String> collections, int index,
                                  Map<String, DynamicObject> binding, List<Map<String, DynamicObject>> result) {
        if (index == collections.size()) {
            result.add(new HashMap<>(binding));
            return;
        }
        String path = collections.get(index);
        int dot = path.lastIndexOf('.');
        DynamicObject container = dot < 0 ? object : binding.get(path.substring(0, dot));
        List<DynamicObject> rows = container == null ? Collections.emptyList()
                : container.getDynamicObjectCollection(path.substring(dot + 1));
        if (rows.isEmpty()) {
            binding.put(path, null);
            enumerate(object, collections, index + 1, binding, result);
        }
        for (DynamicObject row : rows) {
            binding.put(path, row);
            enumerate(object, collections, index + 1, binding, result);
        }
    }

    private static Object resolve(DynamicObject object, Map<String, DynamicObject> binding, String path) {
        Object current = object;
        String prefix = "";
        for (String segment : path.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
            current = binding.containsKey(prefix) ? binding.get(prefix) : ((DynamicObject) current).get(segment);
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    private static boolean matches(QFilter[] filters, DynamicObject object, Map<String, DynamicObject> binding) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(filter, object, binding)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(QFilter filter, DynamicObject object, Map<String, DynamicObject> binding) {
        boolean result = compare(resolve(object, binding, filter.getProperty()), filter.getCP(), filter.getValue());
        for (Object[] nest : filter.getNests()) {
            boolean next = test((QFilter) nest[1], object, binding);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean compare(Object actual, String cp, Object value) {
        switch (cp) {
            case "is null":
                return actual == null || actual.toString().trim().isEmpty();
            case "is not null":
                return !compare(actual, "is null", value);
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
            case "not in":
                boolean found = false;
                for (Object item : values(value)) {
                    found |= same(actual, item);
                }
                return found == "in".equals(cp);
            case "like":
                // Only % becomes a wildcard here. Unlike SQL LIKE, _ matches just itself, and any
                // other regular-expression characters in the pattern are read as regex syntax; a
                // null value never matches.
                return actual != null && actual.toString().matches(value.toString().replace("%", ".*"));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int order = order(actual, value);
                return ">".equals(cp) ? order > 0 : "<".equals(cp) ? order < 0 : ">=".equals(cp) ? order >= 0 : order <= 0;
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object actual, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (actual == null || value == null) {
            return (actual == null ? "" : actual.toString()).equals(value == null ? "" : value.toString());
        }
        if (actual instanceof Boolean || value instanceof Boolean) {
            return booleanText(actual).equals(booleanText(value));
        }
        if (numeric(actual) && numeric(value)) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString())) == 0;
        }
        if (actual instanceof Date && value instanceof Date) {
            return ((Date) actual).getTime() == ((Date) value).getTime();
        }
        return actual.toString().equals(value.toString());
    }

    private static String booleanText(Object value) {
        String text = value.toString();
        return "1".equals(text) || "true".equalsIgnoreCase(text) ? "1" : "0".equals(text) || "false".equalsIgnoreCase(text) ? "0" : text;
    }

    private static boolean numeric(Object value) {
        return value instanceof Number || (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object actual, Object value) {
        if (numeric(actual) && numeric(value)) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString()));
        }
        if (actual instanceof Date && value instanceof Date) {
            return ((Date) actual).compareTo((Date) value);
        }
        return actual.toString().compareTo(value.toString());
    }

    // ---- reading

    /** All objects of the type, or only those of the ids a top-level id filter names. */
    private static List<DynamicObject> readAll(MainEntityType type, QFilter[] filters) {
        String where = "";
        List<Object> params = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && "id".equals(filter.getProperty()) && filter.getNests().isEmpty()
                        && ("=".equals(filter.getCP()) || "in".equals(filter.getCP()))) {
                    Collection<?> ids = values(filter.getValue());
                    if (ids.isEmpty()) {
                        return new ArrayList<>();
                    }
                    where = " where fid in (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
                    for (Object id : ids) {
                        params.add(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
                    }
                    break;
                }
            }
        }
        Map<String, DynamicObject> cache = new HashMap<>();
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : rows("select * from " + type.getAlias() + where, params.toArray())) {
            result.add(build(type, row, cache));
        }
        return result;
    }

    private static DynamicObject build(MainEntityType type, Map<String, Object> row, Map<String, DynamicObject> cache) {
        String key = type.getName() + "#" + row.get("fid");
        DynamicObject object = cache.get(key);
        if (object == null) {
            object = new DynamicObject(type);
            cache.put(key, object);
            fill(object, type, row, cache);
        }
        return object;
    }

    private static DynamicObject reference(String entity, Object pk, Map<String, DynamicObject> cache) {
        if (pk == null || "0".equals(pk.toString())) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject cached = cache.get(entity + "#" + pk);
        if (cached != null) {
            return cached;
        }
        List<Map<String, Object>> rows = rows("select * from " + type.getAlias() + " where fid = ?", pk);
        if (rows.isEmpty()) {
            return new DynamicObject(type, pk);
        }
        return build(type, rows.get(0), cache);
    }

    private static void fill(DynamicObject object, DynamicObjectType type, Map<String, Object> row, Map<String, DynamicObject> cache) {
        for (IDataEntityProperty item : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (property.isCollection()) {
                DynamicObjectCollection collection = object.getDynamicObjectCollection(property.getName());
                for (Map<String, Object> child : rows("select * from " + property.getTarget() + " where fid = ? order by fseq, fentryid", row.get(type instanceof MainEntityType ? "fid" : "fentryid"))) {
                    DynamicObject element = new DynamicObject(property.getItemType());
                    fill(element, property.getItemType(), child, cache);
                    collection.add(element);
                }
                continue;
            }
            Object value = row.get(property.getAlias());
            if ("ref".equals(property.getKind())) {
                String target = property.getTarget().startsWith("@") ? object.getString(property.getTarget().substring(1)) : property.getTarget();
                object.set(property.getName(), Metadata.get().entities().containsKey(target) ? reference(target, value, cache) : null);
            } else if (value instanceof BigDecimal) {
                BigDecimal decimal = ((BigDecimal) value).stripTrailingZeros();
                object.set(property.getName(), decimal.scale() < 0 ? decimal.setScale(0) : decimal);
            } else {
                object.set(property.getName(), value);
            }
        }
        object.setFromDatabase(true);
    }

    private static List<Map<String, Object>> rows(String sql, Object... params) {
        try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    // ---- writing

    private static void deleteRows(DynamicObjectType type, String table, Object id) {
        for (IDataEntityProperty item : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (property.isCollection()) {
                for (Map<String, Object> child : rows("select fentryid from " + property.getTarget() + " where fid = ?", id)) {
                    deleteRows(property.getItemType(), null, child.get("fentryid"));
                }
                execute("delete from " + property.getTarget() + " where fid = ?", id);
            }
        }
        if (table != null) {
            execute("delete from " + table + " where fid = ?", id);
        }
    }

    private static void insertChildren(DynamicObject object, long parentId) {
        for (IDataEntityProperty item : object.getDataEntityType().getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (!property.isCollection()) {
                continue;
            }
            int seq = 1;
            for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                if (row.getLong("id") == 0) {
                    row.set("id", Database.nextId());
                }
                row.set("seq", seq++);
                insert(property.getTarget(), row, parentId);
                insertChildren(row, row.getLong("id"));
            }
        }
    }

    private static void insert(String table, DynamicObject object, Long parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId);
        }
        for (IDataEntityProperty item : object.getDataEntityType().getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (!property.isCollection()) {
                columns.add(property.getAlias());
                values.add(jdbcValue(object.get(property.getName())));
            }
        }
        execute("insert into " + table + " (" + String.join(",", columns) + ") values ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
    }

    private static Object jdbcValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    private static void execute(String sql, Object... params) {
        try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            st.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }
}
