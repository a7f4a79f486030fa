/*
 * Adds to the fields inherited from CreditLimitRpcResultBean: an available amount, a real business
 * amount, a target currency id, the amount after exchange conversion, and a credit limit id. Each
 * field is a nullable wrapper with plain accessors. Nothing is checked, defaulted or derived here,
 * so exchangeAmt is never computed from realBizAmt or targetCurrencyId by this class.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;

public class CreditLimitF7ResBean extends CreditLimitRpcResultBean implements Serializable {

    /**
     * 可用额度
     */
    private BigDecimal transScale;

    /**
     * 真实的业务金额
     */
    private BigDecimal realBizAmt;

    /**
     * 目标币别
     */
    private Long targetCurrencyId;

    /**
     * 汇率转化后的金额
     */
    private BigDecimal exchangeAmt;

    /**
     * Reads the creditLimitId field declared just below these accessors; in Java, field order does
     * not affect access from methods.
     */
    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    /**
     * 授信额度
     */
    private Long creditLimitId;

    public BigDecimal getTransScale() {
        return transScale;
    }

    public void setTransScale(BigDecimal transScale) {
        this.transScale = transScale;
    }

    public BigDecimal getRealBizAmt() {
        return realBizAmt;
    }

    public void setRealBizAmt(BigDecimal realBizAmt) {
        this.realBizAmt = realBizAmt;
    }

    public Long getTargetCurrencyId() {
        return targetCurrencyId;
    }

    public void setTargetCurrencyId(Long targetCurrencyId) {
        this.targetCurrencyId = targetCurrencyId;
    }

    public BigDecimal getExchangeAmt() {
        return exchangeAmt;
    }

    public void setExchangeAmt(BigDecimal exchangeAmt) {
        this.exchangeAmt = exchangeAmt;
    }
}
