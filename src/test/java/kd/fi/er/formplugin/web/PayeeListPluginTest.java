package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Start;
import kd.bos.mvc.list.AbstractListView;
import kd.fi.er.formplugin.Fixtures;

public class PayeeListPluginTest {

    @Test
    public void payeeListOfTheWholeDeploymentShowsThePayeesIPayOrCreated() {
        Fixtures.load("web/payeelist.json");
        AbstractListView list = (AbstractListView) Start.openList("er_payeer", Collections.<String, Object>singletonMap("datafilter", "true"));
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : list.getCurrentListAllRowCollection()) {
            if (((Long) row.getPrimaryKeyValue()) >= 7511L && ((Long) row.getPrimaryKeyValue()) <= 7513L) {
                pks.add(row.getPrimaryKeyValue());
            }
        }
        assertEquals(Arrays.<Object>asList(7511L, 7513L), pks);
    }
}
