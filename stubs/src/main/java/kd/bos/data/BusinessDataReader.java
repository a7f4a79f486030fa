// Stand-in for the platform: fills references of data entities.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {

    /** References are loaded with their objects already, so there is nothing left to fill. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
    }
}
