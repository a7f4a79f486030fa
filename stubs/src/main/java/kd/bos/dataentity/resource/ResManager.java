// Stand-in for the platform: localized text resources.
package kd.bos.dataentity.resource;

/**
 * Returns the given text itself, formatted with the arguments when there are any.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
