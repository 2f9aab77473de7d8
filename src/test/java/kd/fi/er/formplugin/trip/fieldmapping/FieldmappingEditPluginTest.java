/*
 * Checks two rules of the field mapping entry. At most one row may be marked as the primary key.
 * Rows marked as default refuse deletion with a message, while other rows can be deleted.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.trip.BehindLicence;

public class FieldmappingEditPluginTest {

    @Test
    public void oneMappedPrimaryKeyAndPresetRowsStay() {
        FormView view = BehindLicence.open("er_trip_fieldmapping", null, null);
        int first = view.getModel().createNewEntryRow("fieldmapentry");
        int second = view.getModel().createNewEntryRow("fieldmapentry");
        view.getModel().setValue("mapisdefault", Boolean.TRUE, first);

        // Marking the second row clears the mark on the first, so only one row holds it.
        view.getModel().setValue("mapprimarykey", Boolean.TRUE, first);
        view.getModel().setValue("mapprimarykey", Boolean.TRUE, second);
        assertEquals(Boolean.FALSE, view.getModel().getValue("mapprimarykey", first));
        assertEquals(Boolean.TRUE, view.getModel().getValue("mapprimarykey", second));

        // The first row is a default row, so its deletion is refused and both rows stay.
        view.getModel().deleteEntryRow("fieldmapentry", first);
        assertEquals(2, view.getModel().getEntryRowCount("fieldmapentry"));
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("系统预置数据，不允许删除"));
        // The second row is not a default row, so deleting it leaves one row.
        view.getModel().deleteEntryRow("fieldmapentry", second);
        assertEquals(1, view.getModel().getEntryRowCount("fieldmapentry"));
    }
}
