/*
 * Gathers the inputs for using a credit limit from a business bill: the bill's identity, its
 * organizations, currency, credit type and variety, amounts, a date range, the chosen credit limit
 * and its source bill. Every field is a nullable Long, String, BigDecimal or Date with plain
 * accessors, so no value is checked, defaulted or derived here. Callers must fill what they need
 * and handle nulls when reading.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class CreditLimitUseBean implements Serializable {


    /**
     * Public constant whose text equals its own name; nothing in this class reads it.
     */
    public static final String KEY_F7PARAM = "KEY_F7PARAM";

    /**
     * 单据id
     */
    private Long pkId;

    /**
     * 业务单据的编号
     */
    private String billNo;

    /**
     * 业务单据的type
     */
    private String entityName;

    /**
     * 核算组织
     */
    private Long orgId;

    /**
     * 金融组织
     */
    private Long finOrgId;

    /**
     * 币别
     */
    private Long currencyId;


    /**
     * 授信类型
     */
    private Long creditTypeId;

    /**
     * 授信品种
     */
    private String creditVariety;

    /**
     * 业务金额
     */
    private BigDecimal bizAmt;

    /**
     * 最大可用额度
     */
    private BigDecimal maxAmt;

    /**
     * 开始时间
     */
    private Date startDate;

    /**
     * 结束时间
     */
    private Date endDate;

    /**
     * 授信额度单据的编号
     */
    private String creditLimitNo;

    /**
     * 真实的业务金额
     */
    private BigDecimal realAmt;

    /**
     * 真实的比例
     */
    private BigDecimal realScale;


    /**
     * 授信额度
     */
    private Long creditLimitId;

    /**
     * 授信融资类型
     */
    private String creditFinType;

    /**
     * 来源单id
     */
    private Long sourceBillId;

    /**
     * 来源单类型
     */
    private String sourceType;


    /**
     * Returns null until setPkId is called, as with every field here, since no constructor or
     * initializer sets one.
     */
    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public String getCreditVariety() {
        return creditVariety;
    }

    public void setCreditVariety(String creditVariety) {
        this.creditVariety = creditVariety;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    /**
     * bizAmt, maxAmt, realAmt and realScale are independent fields; setting one never updates
     * another, so any relation between them must be kept by the caller.
     */
    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Stores the passed Date reference itself, not a copy, so changing that Date object later also
     * changes this bean's start date; the same holds for endDate and both getters.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getMaxAmt() {
        return maxAmt;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public BigDecimal getRealAmt() {
        return realAmt;
    }

    public void setRealAmt(BigDecimal realAmt) {
        this.realAmt = realAmt;
    }

    public BigDecimal getRealScale() {
        return realScale;
    }

    public void setRealScale(BigDecimal realScale) {
        this.realScale = realScale;
    }

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    /**
     * creditLimitId and creditLimitNo are stored separately with no consistency check, so nothing
     * here keeps them pointing to the same credit limit.
     */
    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public String getCreditLimitNo() {
        return creditLimitNo;
    }

    public void setCreditLimitNo(String creditLimitNo) {
        this.creditLimitNo = creditLimitNo;
    }

    public String getCreditFinType() {
        return creditFinType;
    }

    public void setCreditFinType(String creditFinType) {
        this.creditFinType = creditFinType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    /**
     * sourceBillId and sourceType describe the source bill, kept apart from pkId and entityName of
     * the bill itself; each value is set on its own.
     */
    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
}
