// Stand-in for the platform: data entity handed to operation plug-ins.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Wraps the bill an operation works on.
 */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
