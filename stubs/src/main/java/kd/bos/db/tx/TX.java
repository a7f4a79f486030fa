// Stand-in for the platform: transactions (a plain handle; the code never rolls back).
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
