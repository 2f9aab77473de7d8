// Stand-in for the host platform.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Fills base-data references of loaded objects. */
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, IDataEntityType dataEntityType);
}
