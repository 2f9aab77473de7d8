// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    boolean isDbIgnore();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
