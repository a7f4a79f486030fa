// Stand-in for the platform: a property of a dynamic entity type (kind, column, target).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    /** text, long, int, decimal, boolean, date, ref, mref or entry. */
    private final String kind;
    private final String name;
    private final String alias;
    private final String target;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String alias, String target) {
        this.name = name;
        this.kind = kind;
        this.alias = alias;
        this.target = target;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public String getKind() {
        return kind;
    }

    /** The referenced entity of a reference, or the table of a collection. */
    public String getTarget() {
        return target;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mref".equals(kind);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
