// Stand-in for the treasury base module: string utilities.
package kd.tmc.fbp.common.util;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * String helpers of the base module.
 */
public class StringUtils {

    /** Renders a set as an SQL IN list, e.g. "(1,2,3)". */
    public static String setToString(Set<?> set) {
        return set.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    }
}
