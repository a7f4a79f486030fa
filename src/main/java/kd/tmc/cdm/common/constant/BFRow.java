package kd.tmc.cdm.common.constant;

/**
 * One BOTP link row: the tracker row id with the source and target table ids and bill ids.
 */
public class BFRow {

    private final Long id;
    private final Long sBillId;
    private final Long sTableId;
    private final Long tTableId;
    private final Long tBillId;

    /**
     * Argument order is id, source bill, source table, target table, target bill; the getters keep
     * the casing of getsBillid, gettTableId and getTbillId.
     */
    public BFRow(Long id, Long sBillId, Long sTableId, Long tTableId, Long tBillId) {
        this.id = id;
        this.sBillId = sBillId;
        this.sTableId = sTableId;
        this.tTableId = tTableId;
        this.tBillId = tBillId;
    }

    public Long getId() {
        return id;
    }

    public Long getsTableId() {
        return sTableId;
    }

    public Long getsBillid() {
        return sBillId;
    }

    public Long gettTableId() {
        return tTableId;
    }

    public Long getTbillId() {
        return tBillId;
    }
}
