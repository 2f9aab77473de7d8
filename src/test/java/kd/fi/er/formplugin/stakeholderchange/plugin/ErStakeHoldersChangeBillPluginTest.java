package kd.fi.er.formplugin.stakeholderchange.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

public class ErStakeHoldersChangeBillPluginTest {

    @Test
    public void choosingAnotherBillTypeClearsTheRestOfTheRow() {
        FormView view = Start.open("er_stakeholderchangebill", null);
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("changeentryentity");
        model.setValue("oribilltype", "er_dailyloanbill", row);
        model.setValue("oribillno", "LN-0001", row);
        model.setValue("oribilltype", "er_prepaybill", row);
        assertNull(model.getValue("oribillno", row));
        assertEquals("er_prepaybill", model.getValue("oribilltype", row));
    }
}
