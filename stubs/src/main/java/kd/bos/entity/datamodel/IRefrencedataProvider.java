// Stand-in for the platform: reference data provider of BOTP conversion.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Fills the referenced data of converted objects.
 */
public interface IRefrencedataProvider {

    void fillReferenceData(Object[] objs, IDataEntityType dType);
}
