// Stand-in for the platform: a dynamic entity type (main entity, entry row or plain query row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties;

    public DynamicObjectType(String name) {
        this(name, new LinkedHashMap<>());
    }

    protected DynamicObjectType(String name, Map<String, DynamicProperty> properties) {
        this.name = name;
        this.properties = properties;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        for (IDataEntityProperty property : properties.values()) {
            list.add(property);
        }
        return list;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    protected Map<String, DynamicProperty> propertyMap() {
        return properties;
    }
}
