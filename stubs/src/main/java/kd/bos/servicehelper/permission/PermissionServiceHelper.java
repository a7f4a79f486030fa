// Stand-in for the platform: roles (perm_role) and their users.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    /**
     * The users of the role whose id is given as text.
     */
    public static List<Long> getUsersByRoleID(String roleId) {
        return QueryServiceHelper.query("perm_role", "users.user", new QFilter[]{new QFilter("id", "=", roleId)})
                .stream().map(row -> row.getLong("users.user")).filter(id -> id != 0L).collect(Collectors.toList());
    }
}
