// Stand-in for the platform: a BOTP link row as seen from its target bill.
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId sId;

    public BFRow(BFRowId sId) {
        this.sId = sId;
    }

    /**
     * The source side of the link.
     */
    public BFRowId getSId() { return sId; }
}
