/*
 * Describes one bill in a discount trial calculation and is used as the element type of both the
 * request and reply detail lists. All fields, including amounts, dates, rates and day counts, are
 * Strings, so this bean does no parsing or formatting. Callers choose the number and date formats
 * and must convert values before doing any arithmetic. Every field starts null and is set and read
 * through plain accessors.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;

public class EleBillDiscountCalDetail implements Serializable {

    private String noteNo; // 票据号码

    /**
     * The face amount and discountAmount are separate Strings; nothing here derives one from the
     * other or from recInt.
     */
    private String amount; // 票面金额

    private String draftType; // 票据类型

    private String currency; // 币种

    /**
     * issueDate and dueDate are plain Strings, so their format and their order relative to each
     * other are not checked here.
     */
    private String issueDate; // 出票日

    private String dueDate; // 到期日

    private String discountAmount; // 贴现金额

    private String payRateType; // 利率类型

    /**
     * increaseRate has no note of its own and, like the other rate fields, is a String with no
     * checks.
     */
    private String increaseRate;

    /**
     * startNo and endNo are independent Strings with no range check between them.
     */
    private String startNo; // 起始票据印刷号码

    private String endNo; // 结束票据印刷号码

    /**
     * intDaysAdjust and intDays are both Strings, so no sum or comparison between them happens in
     * this class.
     */
    private String intDaysAdjust; // 贴现天数调整天数

    private String intDays; // 贴现天数

    private String recInt; // 贴现利息

    private String discountRate; // 贴现利率

    private String payeeCnapsCode; // 收款人联行行号

    public String getNoteNo() {
        return noteNo;
    }

    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getPayRateType() {
        return payRateType;
    }

    public void setPayRateType(String payRateType) {
        this.payRateType = payRateType;
    }

    public String getIncreaseRate() {
        return increaseRate;
    }

    public void setIncreaseRate(String increaseRate) {
        this.increaseRate = increaseRate;
    }

    public String getStartNo() {
        return startNo;
    }

    public void setStartNo(String startNo) {
        this.startNo = startNo;
    }

    public String getEndNo() {
        return endNo;
    }

    public void setEndNo(String endNo) {
        this.endNo = endNo;
    }

    public String getIntDaysAdjust() {
        return intDaysAdjust;
    }

    public void setIntDaysAdjust(String intDaysAdjust) {
        this.intDaysAdjust = intDaysAdjust;
    }

    public String getIntDays() {
        return intDays;
    }

    public void setIntDays(String intDays) {
        this.intDays = intDays;
    }

    public String getRecInt() {
        return recInt;
    }

    public void setRecInt(String recInt) {
        this.recInt = recInt;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public String getPayeeCnapsCode() {
        return payeeCnapsCode;
    }

    public void setPayeeCnapsCode(String payeeCnapsCode) {
        this.payeeCnapsCode = payeeCnapsCode;
    }
}
