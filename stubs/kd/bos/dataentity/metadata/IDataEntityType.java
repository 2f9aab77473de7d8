// Stand-in for the host platform: the shape of an entity (its name and properties).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getProperty(String name);

    IDataEntityProperty getPrimaryKey();

    IDataEntityType getParent();

    Object createInstance();
}
