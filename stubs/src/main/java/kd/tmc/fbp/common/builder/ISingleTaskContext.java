// Stand-in for the treasury base module: context of a single formula task.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * The context a formula is evaluated in.
 */
public interface ISingleTaskContext {

    void setSrcEntityType(MainEntityType srcEntityType);
}
