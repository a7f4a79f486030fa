// Stand-in for the platform: form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The data behind a form.
 */
public interface IDataModel {

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    void setValue(String key, Object value);
}
