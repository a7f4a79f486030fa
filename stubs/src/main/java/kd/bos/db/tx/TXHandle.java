// Stand-in for the platform: a transaction handle on the stand-in's one connection; handles nest, and the outermost commits, or rolls back when any was marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.orm.impl.Database;

public class TXHandle implements AutoCloseable {

    private static int depth;
    private static boolean rollback;

    /**
     * The platform's requiresNew gives each handle its own transaction, but here a nested handle
     * shares its outer handle's commit or rollback.
     */
    TXHandle() {
        synchronized (Database.class) {
            try {
                if (depth++ == 0) {
                    Database.connection().setAutoCommit(false);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void markRollback() {
        synchronized (Database.class) {
            rollback = true;
        }
    }

    @Override
    public void close() {
        synchronized (Database.class) {
            if (--depth > 0) {
                return;
            }
            try {
                Connection connection = Database.connection();
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            } finally {
                rollback = false;
            }
        }
    }
}
