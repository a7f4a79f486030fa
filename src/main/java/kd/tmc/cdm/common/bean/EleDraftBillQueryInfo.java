/*
 * Collects the parameters of an electronic draft bill query: the source record, account, currency,
 * organization, status and type filters, an issue date range, and paging and batch data. The long
 * and int fields default to 0, except pageNum, which starts at 1. keepFlag starts as "0",
 * isFromBankImport is false, and the other fields stay null until set. No accessor checks or links
 * values, so callers keep the paging fields consistent with each other.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class EleDraftBillQueryInfo implements Serializable {

    /**
     * Stores the caller's DynamicObject reference itself, so changes made through either reference
     * are seen by both.
     */
    private DynamicObject obj;

    private String currencyNumber;

    private String bizSubType;

    private String acct;

    /**
     * billId is a nullable Long, unlike the primitive orgId, accountId and currencyId, which read
     * as 0 when unset.
     */
    private Long billId;

    private String status; // 状态

    private String draftType; // 票据类型

    private Date startDate; // 出票开始日期

    private Date endDate; // 出票结束日期

    /**
     * The field name starts with "is", but its accessors are getFromBankImport and
     * setFromBankImport; as a primitive boolean, it is false until set.
     */
    private boolean isFromBankImport; // 是否来自银企互连导入

    private Date bizDate;

    private String draftBillType; // 票据查询交易类型

    private long orgId;

    private long accountId;
    private long currencyId;

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Reading this field without calling setPageNum yields 1, not 0.
     */
    private int pageNum = 1; // 查询页码

    /**
     * Defaults to the string "0" rather than null.
     */
    private String keepFlag = "0"; // 留存标志

    private String queryBatchSeq; // 查询流水号

    private String isNewECDS; // 是否开启新ECDS

    private int totalPage; // 总页数

    /**
     * concurrent, startPage and endPage are ints with no range checks; nothing here keeps
     * startPage at or below endPage, or either of them within totalPage.
     */
    private int concurrent;

    private int startPage;

    private int endPage;

    public DynamicObject getObj() {
        return obj;
    }

    public void setObj(DynamicObject obj) {
        this.obj = obj;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getBizSubType() {
        return bizSubType;
    }

    public void setBizSubType(String bizSubType) {
        this.bizSubType = bizSubType;
    }

    public String getAcct() {
        return acct;
    }

    public void setAcct(String acct) {
        this.acct = acct;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getKeepFlag() {
        return keepFlag;
    }

    public void setKeepFlag(String keepFlag) {
        this.keepFlag = keepFlag;
    }

    public String getQueryBatchSeq() {
        return queryBatchSeq;
    }

    public void setQueryBatchSeq(String queryBatchSeq) {
        this.queryBatchSeq = queryBatchSeq;
    }

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getConcurrent() {
        return concurrent;
    }

    public void setConcurrent(int concurrent) {
        this.concurrent = concurrent;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public boolean getFromBankImport() {
        return isFromBankImport;
    }

    public void setFromBankImport(boolean fromBankImport) {
        isFromBankImport = fromBankImport;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public String getDraftBillType() {
        return draftBillType;
    }

    public void setDraftBillType(String draftBillType) {
        this.draftBillType = draftBillType;
    }

    public long getOrgId() {
        return orgId;
    }

    /**
     * Takes a primitive long, so passing a null Long here throws NullPointerException on unboxing.
     */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

}
