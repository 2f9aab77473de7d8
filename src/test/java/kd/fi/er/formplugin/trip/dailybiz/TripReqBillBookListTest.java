/*
 * Checks that the booking choice page is behind a licence while the lists that lead to it are not.
 * The request list and the daily vehicle list both open. The book item shows er_bookchoose, and
 * that page is refused both as a child of the list and when opened on its own.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class TripReqBillBookListTest {

    /** The booking choice that book opens on the request list is a trip-integration page: the licence refuses it, opened so or directly. */
    @Test
    public void theBookingChoiceIsBehindTheTripLicence() {
        FormView list = Start.openList("er_tripreqbill");
        assertFalse(list.getShown().toString(), list.isRefused());
        assertFalse(Start.openList("er_dailyvehiclebill").isRefused());
        Fixtures.act(list, "itemclick book");
        List<FormShowParameter> shown = list.getShownForms();
        // The booking form is the last form the list showed.
        assertEquals("er_bookchoose", shown.get(shown.size() - 1).getFormId());

        for (FormView choice : new FormView[] {Start.openChild(list, shown.get(shown.size() - 1)), Start.open("er_bookchoose", null)}) {
            assertTrue(choice.isRefused());
            // Both ways of opening give the same licence message, which names the licence
            // ESC_TRAIS.
            assertTrue(choice.getShown().toString(), choice.getShown().toString().contains("没有“ESC_TRAIS”的许可，请联系管理员。"));
        }
    }
}
