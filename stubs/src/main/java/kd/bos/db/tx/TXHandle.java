// Stand-in for the platform: a transaction handle (the stand-in database auto-commits).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
