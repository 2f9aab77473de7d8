/*
 * Tests the mobile payee list of the signed-in user. It must show only that user's cards, and its
 * list control must be visible. Its delete button removes a card the user created, but refuses one
 * the user is only payer of and leaves that card in the store.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class PayerListTest {

    /** The signed-in user's payee list shows the cards that are theirs, not another user's. */
    @Test
    public void thePayeeListShowsTheUsersOwnCards() {
        Fixtures.load("daily/payees.json");
        AbstractListView view = (AbstractListView) Start.open("er_payeerlist_mb", null);
        // Primary keys in list order; a card's index in this list is the row index that the select
        // action takes.
        List<Object> cards = Arrays.asList(view.getCurrentListAllRowCollection().getPrimaryKeyValues());
        assertTrue(cards.toString(), cards.contains(18702L));
        assertFalse(cards.toString(), cards.contains(18703L));
        assertEquals(Boolean.TRUE, view.getVisible().get("billlistap"));
    }

    /** The delete button deletes the user's own payee; one the user is payer of but did not create is refused. */
    @Test
    public void theUsersOwnPayeeIsDeletedAndAnothersIsRefused() {
        Fixtures.load("mobile/payeedelete.json");
        AbstractListView view = (AbstractListView) Start.open("er_payeerlist_mb", null);
        List<Object> cards = Arrays.asList(view.getCurrentListAllRowCollection().getPrimaryKeyValues());
        String printed = Fixtures.act(view, "select " + cards.indexOf(36702L), "click btn_delete");
        assertTrue(printed, printed.contains("当前登录用户非该收款信息的创建者"));
        // The refused card must still exist after the attempt.
        assertTrue(QueryServiceHelper.exists("er_payeer", 36702L));
        // The user's own card is then deleted and must be gone from the store.
        printed = Fixtures.act(view, "select " + cards.indexOf(36701L), "click btn_delete");
        assertTrue(printed, printed.contains("operation delete: success"));
        assertFalse(QueryServiceHelper.exists("er_payeer", 36701L));
    }
}
