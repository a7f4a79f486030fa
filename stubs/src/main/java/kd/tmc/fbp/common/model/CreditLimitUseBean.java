// Stand-in for the treasury base module: a bill's use of a credit limit (the project's bean).
package kd.tmc.fbp.common.model;

/**
 * The project's own bean, plus whether the use only pre-occupies the limit.
 */
public class CreditLimitUseBean extends kd.tmc.cdm.common.bean.CreditLimitUseBean {
    private boolean preOccupy;

    public boolean isPreOccupy() { return preOccupy; }

    public void setPreOccupy(boolean preOccupy) { this.preOccupy = preOccupy; }
}
