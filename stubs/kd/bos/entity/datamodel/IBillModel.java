// Stand-in for the host platform.
package kd.bos.entity.datamodel;

/** The data of a bill form. */
public interface IBillModel extends IDataModel {
    /** Puts a whole bill into the model in place of its data. */
    void push(Object dataEntity);

    boolean isFromImport();

    void setFromImport(boolean fromImport);
}
