/*
 * Holds one batch of bills sent for discount trial calculation: a batch sequence id, a count, an
 * ECDS flag kept as a String, and the list of bill details, all set and read through plain
 * accessors.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 票据贴现试算请求请求包
 */
public class DraftBillDiscountCalRequestBody implements Serializable {

    private String batchSeqId; // 上送流水号

    /**
     * totalCount is set separately from details, so nothing here keeps it equal to details.size();
     * being an int, it reads as 0 when never set.
     */
    private int totalCount; // 总条数

    private String isNewECDS; // 是否开启ECDS

    private List<EleBillDiscountCalDetail> details; // 上送的票据信息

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
