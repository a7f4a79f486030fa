// Stand-in for the platform: loads full data entities, references included.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return EntityStore.load(entity, selectFields, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.loadByIds((MainEntityType) type, pks).toArray(new DynamicObject[0]);
    }

    /** The bill of that id, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objects = load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entity));
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> objects = EntityStore.load(entity, selectFields, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /** References are loaded with their objects already, so there is nothing left to fill. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
    }
}
