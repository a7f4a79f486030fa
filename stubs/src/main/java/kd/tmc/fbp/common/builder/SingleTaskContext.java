// Stand-in for the treasury base module: context of a single formula task.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * Holds the source entity type of the rows a formula reads.
 */
public class SingleTaskContext implements ISingleTaskContext {
    private MainEntityType srcEntityType;

    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}
