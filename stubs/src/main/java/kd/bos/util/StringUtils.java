// Stand-in for the platform: string utilities.
package kd.bos.util;

/**
 * Plain string checks.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
