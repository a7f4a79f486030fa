// Stand-in for the platform: an entity type of the metadata.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
