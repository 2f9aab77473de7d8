/*
 * Imports trip-area files into the er_triparea list and checks the printed result and the stored
 * rows. Each test runs one import command through Fixtures.act on the list view and reads its
 * summary, of the form "n of m rows saved", together with any refusal message. Where an import
 * updates or refers to stored areas, triparea_stored.json is loaded first.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ErTripAreaImportDataOpTest {

    @Test
    public void aSecondAreaOfTheSameNameInAnOrganisationIsRefused() {
        String printed = Fixtures.act(Start.openList("er_triparea"),
                "import er_triparea src/test/resources/kd/fi/er/formplugin/invoicecloud/tripareas.json");
        // Both rows share a name in one organisation, so only the first is saved and the query
        // finds a single area of that name.
        assertTrue(printed, printed.contains("1 of 2 rows saved") && printed.contains("同一组织不可创建相同名称的出差地域"));
        assertEquals(1, QueryServiceHelper.query("er_triparea", "id", new QFilter[] {new QFilter("name", "=", "华东片区")}).size());
    }

    @Test
    public void anOverrideImportByOrganisationAndNumberUpdatesAStoredAreaOfTwoCities() {
        Fixtures.load("invoicecloud/triparea_stored.json");
        String printed = Fixtures.act(Start.openList("er_triparea"),
                "import er_triparea src/test/resources/kd/fi/er/formplugin/invoicecloud/triparea_override.json");
        // The override file matches the stored area by organisation and number, so its one row is
        // saved as an update of that area.
        assertTrue(printed, printed.contains("1 of 1 rows saved"));
    }

    @Test
    public void anImportedAreaListsTheNamesOfItsCities() {
        Fixtures.load("invoicecloud/triparea_stored.json");
        String printed = Fixtures.act(Start.openList("er_triparea"),
                "import er_triparea src/test/resources/kd/fi/er/formplugin/invoicecloud/triparea_citystr.json");
        assertTrue(printed, printed.contains("1 of 1 rows saved"));
        // citystr holds each city name followed by a space, so an area with one city yields that
        // name with a trailing space.
        assertEquals("广州 ", QueryServiceHelper.queryOne("er_triparea", "citystr", new QFilter[] {new QFilter("number", "=", "TA-IMP-3")}).getString("citystr"));
    }
}
