/*
 * Tests the trip request bill form (er_tripreqbill) opened with no parameters. The first test
 * checks how an account row's exchange rate turns a loan amount into its original-currency
 * amounts. The second checks that the tripchange operation waits for a confirmation. The third
 * checks how approved bills from a fixture are sent to a calendar, which is read back over the URL
 * held in the ISC setting yzj_url.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.google.common.io.ByteStreams;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.formplugin.Fixtures;

public class TripReqBillTest {

    @Test
    public void loanAccountRateGivesTheOriginalAmountFromTheLoan() {
        FormView view = Start.open("er_tripreqbill", null);
        // The form must not be refused before its model is used; the shown messages become the
        // failure text.
        assertFalse(view.getShown().toString(), view.isRefused());
        // The bill may already carry an account row, so one is added only when none exists,
        // leaving exactly one row to check.
        if (view.getModel().getEntryRowCount("accountentry") == 0) {
            view.getModel().createNewEntryRow("accountentry");
        }
        assertEquals(1, view.getModel().getEntryRowCount("accountentry"));
        view.getModel().setValue("isloan", Boolean.TRUE);
        view.getModel().setValue("iscurrency", Boolean.TRUE);
        view.getModel().setValue("accountcurrency", 1L, 0);
        view.getModel().setValue("encashamount", new BigDecimal("1000"));

        // Worked example: 1000 / 7.1 = 140.845..., which at two decimals is 140.85. The rate is
        // set last, after the loan flags, row currency and amount are in place.
        view.getModel().setValue("accexchangerate", new BigDecimal("7.1"), 0);

        assertEquals(0, new BigDecimal("140.85").compareTo((BigDecimal) view.getModel().getValue("orireceiveamount", 0)));
        assertEquals(0, new BigDecimal("140.85").compareTo((BigDecimal) view.getModel().getValue("oriaccnotpayamount", 0)));
    }

    @Test
    public void tripChangeAsksFirstAndRunsOnlyOnceConfirmed() {
        FormView view = Start.open("er_tripreqbill", null);
        view.getModel().setValue("description", "change me");

        view.invokeOperation("tripchange");
        // Invoking tripchange must only raise a single confirmation whose callback id is
        // tripchange.
        assertEquals(1, view.getPrompts().size());
        assertEquals("tripchange", view.getPrompts().get(0).getCallBack().getCallBackId());
        // Answering No removes the prompt, and the success text must not appear.
        view.answerConfirm("tripchange", kd.bos.form.MessageBoxResult.No);
        assertEquals(0, view.getPrompts().size());
        assertFalse(view.getShown().toString(), view.getShown().toString().contains("operation tripchange: success"));

        view.invokeOperation("tripchange");
        view.answerConfirm("tripchange", kd.bos.form.MessageBoxResult.Yes);
        assertEquals(0, view.getPrompts().size());
        // endsWith on the list's text requires the success message to be the last thing shown
        // after answering Yes.
        assertTrue(view.getShown().toString(), view.getShown().toString().endsWith("operation tripchange: success]"));
    }

    /**
     * The approved trip requests sent from the page are kept, and listed, by the collaboration calendar; a submitted one is not
     * sent, and one without an applier, or with a blank one, is refused.
     */
    @Test
    public void sendingApprovedTripRequestsPutsThemInTheCalendar() throws IOException {
        Fixtures.load("trip/approvedtrips.json");
        FormView view = Start.open("er_tripreqbill", null);
        // This item click is the only step before the calendar is read, so it is what must send
        // the fixture's approved bills.
        Fixtures.act(view, "itemclick bar_sncyyzj bar_reim");
        // The calendar's address comes from the yzj_url ISC setting. The whole response is read as
        // UTF-8, and the stream is closed by the try.
        try (InputStream in = new URL(IscHelper.getISCSettingValue("yzj_url")).openStream()) {
            String calendar = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
            // This pins the field order and values of the first entry up to the start date's day.
            // Anything after that, such as a time, is not checked.
            assertTrue(calendar, calendar.contains("{\"billNo\":\"TR-YZJ-1\",\"applier\":\"zhangsan\",\"from\":\"北京\",\"to\":\"上海\",\"startDate\":\"2031-11-03"));
            assertTrue(calendar, calendar.contains("\"billNo\":\"TR-YZJ-2\""));
            // These three absent bill numbers cover the cases that are not sent or are refused.
            assertFalse(calendar, calendar.contains("TR-YZJ-3"));
            assertFalse(calendar, calendar.contains("TR-YZJ-4"));
            assertFalse(calendar, calendar.contains("TR-YZJ-5"));
        }
    }
}
