/*
 * Runs a scripted session on a new account change bill. The script loads a paid loan, opens the
 * draw view, switches it to loan bills, picks two payee rows and saves. Start.on binds the view to
 * a print stream, and perform runs each line in order against the current view, including the
 * child form the draw opens.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ErAccountChangeBillPluginTest {

    /** A new account change of the signed-in user draws the two payee rows of a paid loan through its draw view and saves. */
    @Test
    public void accountChangeDrawsTwoPayeeRowsOfALoanAndSaves() {
        Fixtures.load("daily/paidloan.json");
        // The script's output goes to an in-memory buffer that is never read.
        Start start = Start.on(Start.open("er_accountchangebill", null), new PrintStream(new ByteArrayOutputStream(), true));
        for (String line : new String[] {"op draw", "child er_accchange_drawview", "set billType er_dailyloanbill", "click switch",
                "select 0,1 entryentity", "click btnok", "itemclick bar_save"}) {
            start.perform(line);
        }
        IDataModel model = start.view().getModel();
        // The applier is the signed-in user, whose key is 100001.
        assertEquals(100001L, ((DynamicObject) model.getValue("applier")).getPkValue());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), "er_accountchangebill");
        // Both picked rows become original entries, and the second row keeps its loan bill number.
        // The change entry's second row carries the new payee account.
        assertEquals(2, saved.getDynamicObjectCollection("originalentry").size());
        assertEquals("JK-7211", saved.getDynamicObjectCollection("originalentry").get(1).getString("sourcebillno"));
        assertEquals("6222000033334444", saved.getDynamicObjectCollection("changeentry").get(1).getString("changepayeraccount"));
    }
}
