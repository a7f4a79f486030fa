// Stand-in for the treasury base module: a paid-status update for a transaction handling bill.
package kd.tmc.fbp.common.bean;

/**
 * What to update (bill, status, draft number) and, once handled, its outcome.
 */
public class TransBillUpdatePaidInfo {
    private long bizBillId;
    private String draftBillno;
    private String paidStatus;
    private long transBillId;
    private boolean success;
    private String errorMsg;

    public void setBizBillId(long bizBillId) { this.bizBillId = bizBillId; }

    public String getDraftBillno() { return draftBillno; }

    public void setDraftBillno(String draftBillno) { this.draftBillno = draftBillno; }

    public String getPaidStatus() { return paidStatus; }

    public void setPaidStatus(String paidStatus) { this.paidStatus = paidStatus; }

    public long getTransBillId() { return transBillId; }

    public void setTransBillId(long transBillId) { this.transBillId = transBillId; }

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getErrorMsg() { return errorMsg; }

    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
}
