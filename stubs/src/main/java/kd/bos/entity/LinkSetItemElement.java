// Stand-in for the platform: one item (lk table) of an entity's BOTP link set.
package kd.bos.entity;

public class LinkSetItemElement {

    private final String tableName;

    public LinkSetItemElement(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
