// Stand-in for the treasury base module: in-memory mutual-exclusion locks on bills.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * One lock per group, type and id, held until released.
 */
public class MutexServiceHelper {
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /**
     * Takes each free lock (true); a lock already held is refused (false).
     */
    public static Map<String, Boolean> batchRequestWithLostTime(List<String> ids, String group, String type) {
        return forEach(ids, group, type, LOCKS::add);
    }

    /**
     * Releases each held lock (true); false for a lock that was not held.
     */
    public static Map<String, Boolean> batchRelease(List<String> ids, String group, String type) {
        return forEach(ids, group, type, LOCKS::remove);
    }

    private static Map<String, Boolean> forEach(List<String> ids, String group, String type, Predicate<String> action) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        ids.forEach(id -> result.put(id, action.test(group + "/" + type + "/" + id)));
        return result;
    }
}
