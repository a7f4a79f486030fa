// Stand-in for the platform: entity metadata read from the metadata files.
package kd.bos.entity;

import kd.bos.orm.impl.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.get().entity(entityNumber);
    }

    /** An entity with no link set gets an empty one, which has no lk item. */
    public static LinkSetElement getLinkSet(String entityNumber) {
        LinkSetElement linkSet = Metadata.get().linkSet(entityNumber);
        return linkSet == null ? new LinkSetElement(null) : linkSet;
    }
}
