// Stand-in for the platform: an entity's entry in the table-id register.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private String entityNumber;
    private String entityKey;
    private long tableId;

    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }

    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }

    public Long getTableId() { return tableId; }

    public void setTableId(long tableId) { this.tableId = tableId; }
}
