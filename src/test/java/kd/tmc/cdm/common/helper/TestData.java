/*
 * Builds entity records from their metadata and name/value pairs, saves them, and loads them back
 * by id. This lets tests set up data and check stored values through the usual service helpers.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Makes and reads back records through the stand-in's ordinary calls.
 */
final class TestData {

    static DynamicObject create(String entity, Object... propertiesAndValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            object.set((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
        }
        return object;
    }

    static DynamicObject save(DynamicObject object) {
        // Saves in place and returns the same object, so its primary key is set for later reload
        // calls.
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    static DynamicObject saved(String entity, Object... propertiesAndValues) {
        return save(create(entity, propertiesAndValues));
    }

    static DynamicObject reload(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private TestData() {
    }
}
