/*
 * Tests the payee list (form er_payeer) opened with the datafilter parameter set to true. Each
 * test loads a JSON fixture and opens the list. The first test checks which fixture payees the
 * list shows. The other two check what the clearauth and clearandeditauth operations leave in the
 * stored payee. Those two find payee 931301 by scanning the list rows for its index and drive the
 * list through Fixtures.act. They then reload the payee with BusinessDataServiceHelper to check
 * its userid entries and isshare flag.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Start;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class PayeeListPluginTest {

    @Test
    public void payeeListOfTheWholeDeploymentShowsThePayeesIPayOrCreated() {
        Fixtures.load("web/payeelist.json");
        AbstractListView list = (AbstractListView) Start.openList("er_payeer", Collections.<String, Object>singletonMap("datafilter", "true"));
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : list.getCurrentListAllRowCollection()) {
            // Only the fixture's ids 7511 to 7513 are kept, so any other payees the list shows do
            // not affect the check. The cast assumes the list's keys are Long.
            if (((Long) row.getPrimaryKeyValue()) >= 7511L && ((Long) row.getPrimaryKeyValue()) <= 7513L) {
                pks.add(row.getPrimaryKeyValue());
            }
        }
        // The comparison is order-sensitive: 7512 must be missing, and 7511 must come before 7513
        // in the list's row order.
        assertEquals(Arrays.<Object>asList(7511L, 7513L), pks);
    }

    @Test
    public void clearingAPayeesUsersTakesThemOutOfItsUserTable() {
        Fixtures.load("web/payeeusers.json");
        AbstractListView list = (AbstractListView) Start.openList("er_payeer", Collections.<String, Object>singletonMap("datafilter", "true"));
        int row = 0;
        // Long.valueOf(...).equals matches only a Long key of the same value. If 931301 is not
        // listed, get runs past the end and throws instead of failing an assertion.
        while (!Long.valueOf(931301L).equals(list.getCurrentListAllRowCollection().get(row).getPrimaryKeyValue())) {
            row++;
        }
        // The select step takes the row index found above, so the operation acts on payee 931301
        // only. The text returned by act is what the assertion searches.
        String printed = Fixtures.act(list, "select " + row, "op clearauth", "confirm clearauthConfirm yes");
        assertTrue(printed, printed.contains("取消授权成功"));
        // The payee is reloaded by id, so the checks see what the operation stored rather than the
        // list's row.
        DynamicObject payee = BusinessDataServiceHelper.loadSingle(931301L, "er_payeer");
        assertEquals(0, payee.getDynamicObjectCollection("userid").size());
        assertFalse(payee.getBoolean("isshare"));
    }

    /** Clearing and granting again leaves a payee only the users picked now. */
    @Test
    public void clearingAndGrantingAgainLeavesAPayeeOnlyThePickedUsers() {
        Fixtures.load("web/payeeusers.json");
        AbstractListView list = (AbstractListView) Start.openList("er_payeer", Collections.<String, Object>singletonMap("datafilter", "true"));
        int row = 0;
        while (!Long.valueOf(931301L).equals(list.getCurrentListAllRowCollection().get(row).getPrimaryKeyValue())) {
            row++;
        }
        // Unlike the plain clearing, this run opens a child page, picks its first row and goes
        // back. The size check below expects exactly that one pick to be stored.
        String printed = Fixtures.act(list, "select " + row, "op clearandeditauth", "child", "select 0", "back");
        assertTrue(printed, printed.contains("授权成功"));
        // its two users before are gone: only the one picked is left
        assertEquals(1, BusinessDataServiceHelper.loadSingle(931301L, "er_payeer").getDynamicObjectCollection("userid").size());
    }
}
