// Stand-in for the platform: copies data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {

    /**
     * A deep copy of the object: entry rows are copied, references are shared. With clearPk the copy and
     * its rows get no ids, so saving makes new ones.
     */
    public static Object clone(DynamicObject obj, DynamicObjectType type, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty item : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (property.isCollection()) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(property.getName());
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    rows.add((DynamicObject) clone(row, property.getItemType(), onlyDbProperty, clearPk));
                }
            } else if (!(clearPk && "id".equals(property.getName()))) {
                copy.set(property.getName(), obj.get(property.getName()));
            }
        }
        return copy;
    }
}
