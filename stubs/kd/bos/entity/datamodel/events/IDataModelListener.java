// Stand-in for the host platform.
package kd.bos.entity.datamodel.events;

/** Hears what a data model does: the view hands it on to its plug-ins. */
public interface IDataModelListener {
    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    default void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
    }

    default void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }
}
