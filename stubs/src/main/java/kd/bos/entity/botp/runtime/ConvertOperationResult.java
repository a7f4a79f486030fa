// Stand-in for the platform: the outcome of a BOTP push.
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

/**
 * The target objects a push built, or the message of its failure (then there are none).
 */
public class ConvertOperationResult {
    private final String message;
    private final List<DynamicObject> targets;

    public ConvertOperationResult(String message, List<DynamicObject> targets) {
        this.message = message;
        this.targets = targets;
    }

    public boolean isSuccess() { return message == null; }

    public String getMessage() { return message; }

    /**
     * Lets the provider fill the targets' references, then returns them.
     */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        provider.fillReferenceData(targets.toArray(), targetType);
        return targets;
    }
}
