// Stand-in for the host platform.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

/** The model of a list: the entity it lists. */
public interface IListModel {
    String getEntityId();

    MainEntityType getDataEntityType();
}
