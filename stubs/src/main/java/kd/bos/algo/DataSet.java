// Stand-in for the platform: a query's result rows.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements AutoCloseable {

    private final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /**
     * Empty in this stub, unlike the platform's DataSet, which releases its result when closed.
     */
    @Override
    public void close() {
    }
}
