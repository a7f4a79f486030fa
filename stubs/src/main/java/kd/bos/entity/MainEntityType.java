// Stand-in for the platform: the metadata of a main entity (bill or basedata).
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    private final String alias;

    public MainEntityType(String name, String alias, Map<String, DynamicProperty> properties) {
        super(name, properties);
        this.alias = alias;
    }

    /** The main table. */
    public String getAlias() {
        return alias;
    }

    /** Another name over this entity's table and properties. */
    public MainEntityType view(String name) {
        return new MainEntityType(name, alias, propertyMap());
    }
}
