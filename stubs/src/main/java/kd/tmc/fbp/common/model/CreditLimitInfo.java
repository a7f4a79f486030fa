// Stand-in for the treasury base module: a confirmed use of a credit limit.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The credit limit a bill used, the amount used and the date it was confirmed.
 */
public class CreditLimitInfo {
    private final long creditLimitId;
    private final String creditLimitNo;
    private final BigDecimal bizAmt;
    private final Date confirmDate;

    public CreditLimitInfo(long creditLimitId, String creditLimitNo, BigDecimal bizAmt, Date confirmDate) {
        this.creditLimitId = creditLimitId;
        this.creditLimitNo = creditLimitNo;
        this.bizAmt = bizAmt;
        this.confirmDate = confirmDate;
    }

    public long getCreditLimitId() { return creditLimitId; }

    public String getCreditLimitNo() { return creditLimitNo; }

    public BigDecimal getBizAmt() { return bizAmt; }

    public Date getConfirmDate() { return confirmDate; }
}
