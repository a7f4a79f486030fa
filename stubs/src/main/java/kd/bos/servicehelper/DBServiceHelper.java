// Stand-in for the platform: global ids from the database's one sequence.
package kd.bos.servicehelper;

import kd.bos.orm.impl.Database;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Database.nextId();
    }
}
