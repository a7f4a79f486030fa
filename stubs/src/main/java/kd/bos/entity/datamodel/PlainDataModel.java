// Stand-in for the platform: a data model over one object.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads and writes the values of the object it holds.
 */
public class PlainDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public PlainDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }
}
