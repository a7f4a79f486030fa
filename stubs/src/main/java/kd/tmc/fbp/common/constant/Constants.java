// Stand-in for the treasury base module: common constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/**
 * Common constants of the base module.
 */
public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
