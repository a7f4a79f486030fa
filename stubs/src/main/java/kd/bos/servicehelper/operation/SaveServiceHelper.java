// Stand-in for the platform: saves bills with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return EntityStore.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        EntityStore.save(objects);
    }
}
