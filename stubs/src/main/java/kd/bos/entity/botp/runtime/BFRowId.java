// Stand-in for the platform: one side (table and bill) of a BOTP link.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long mainTableId;
    private final Long billId;

    public BFRowId(Long mainTableId, Long billId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
    }

    public Long getMainTableId() { return mainTableId; }

    public Long getBillId() { return billId; }
}
