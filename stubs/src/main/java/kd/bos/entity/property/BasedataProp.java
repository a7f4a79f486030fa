// Stand-in for the platform: a reference (basedata) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String alias, String target) {
        super(name, "ref", alias, target);
    }

    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(getTarget());
    }
}
