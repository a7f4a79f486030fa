// Stand-in for the platform: string utilities.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Plain string checks and joining.
 */
public class StringUtils {

    /** Null, or text that is empty or only whitespace. */
    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String join(Object[] items, String separator) {
        return Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(separator));
    }
}
