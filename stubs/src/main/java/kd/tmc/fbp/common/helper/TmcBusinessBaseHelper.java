// Stand-in for the treasury base module: business helper.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Business helpers of the base module.
 */
public class TmcBusinessBaseHelper {

    /** Rounds half up to scale decimals and groups thousands, e.g. "1,234.50". */
    public static String formatDecimal(BigDecimal value, int scale) {
        return String.format(Locale.ROOT, "%,." + scale + "f", value.setScale(scale, RoundingMode.HALF_UP));
    }
}
