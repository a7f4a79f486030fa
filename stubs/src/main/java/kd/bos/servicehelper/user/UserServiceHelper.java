// Stand-in for the platform: users (bos_user) and the orgs they belong to.
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    /**
     * Whether each user is enabled; an unknown user is not.
     */
    public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
        Map<Long, Boolean> result = new LinkedHashMap<>();
        userIds.forEach(id -> result.put(id, false));
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,enable", new QFilter[]{new QFilter("id", "in", userIds)})) {
            result.put(user.getLong("id"), user.getBoolean("enable"));
        }
        return result;
    }

    /**
     * The users with one of the orgs in their org entry. The stand-in does not use the int and the
     * two flags.
     */
    public static Set<Long> getAllUsersOfOrg(int mode, List<Long> orgIds, boolean flag1, boolean flag2) {
        return QueryServiceHelper.query("bos_user", "id", new QFilter[]{new QFilter("entryentity.dpt", "in", orgIds)})
                .stream().map(user -> user.getLong("id")).collect(Collectors.toSet());
    }
}
