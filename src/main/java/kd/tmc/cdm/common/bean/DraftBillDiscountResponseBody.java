/*
 * Mirrors the request body's four fields for the reply to a discount trial calculation, with the
 * details list holding the returned bill entries and the batch id and ECDS flag as Strings.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;
import java.util.List;

public class DraftBillDiscountResponseBody implements Serializable {

    private String batchSeqId; // 上送流水号

    /**
     * totalCount is a primitive int, so it reads as 0 when never set, and it is not checked
     * against the size of the details list.
     */
    private int totalCount; // 总条数

    private String isNewECDS; // 是否开启ECDS

    private List<EleBillDiscountCalDetail> details; // 返回的票据信息

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }

    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }
}
