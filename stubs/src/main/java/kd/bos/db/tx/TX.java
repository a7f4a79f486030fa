// Stand-in for the platform: transactions on the stand-in's one connection (see TXHandle).
package kd.bos.db.tx;

public class TX {

    /**
     * Here a handle opened while another is open joins that transaction, unlike a real
     * requires-new transaction, which commits or rolls back on its own.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
