/*
 * Imports relation files into the invoice-relation list and reads the saved records back by
 * number. One file must save a single relation whose repeated and blank rows were dropped and
 * whose default expense item was taken. Another file has two default items; it must be refused
 * with its error message and save nothing.
 */
package kd.fi.er.formplugin.invoicecloud.v2.relation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class RelationImportDataOpTest {

    private static final String DIR = "src/test/resources/kd/fi/er/formplugin/invoicecloud/";

    /**
     * Returns the relation with the given number, or null when none was saved; the second test
     * relies on that null.
     */
    private static DynamicObject relation(String number) {
        return BusinessDataServiceHelper.loadSingle("er_invoicerelation", new QFilter[] {new QFilter("number", "=", number)});
    }

    @Test
    public void aRelationFileImportsWithoutItsRepeatedAndBlankRowsAndTakesItsDefaultItem() {
        Fixtures.load("invoicecloud/relationitems.json");
        String printed = Fixtures.act(Start.openList("er_invoicerelation"), "import er_invoicerelation " + DIR + "relations.json");
        assertTrue(printed, printed.contains("1 of 1 rows saved"));
        DynamicObject relation = relation("REL-1");
        // Only one entry row survives once the repeated and blank rows are removed.
        assertEquals(1, relation.getDynamicObjectCollection("entryentity").size());
        // Two items are kept in the range, and the default item becomes the header expense item.
        assertEquals(2, relation.getDynamicObjectCollection("expitemrange").size());
        assertEquals("EI-REL2", relation.getDynamicObject("expenseitem").getString("number"));
    }

    @Test
    public void twoDefaultItemsRefuseTheFile() {
        Fixtures.load("invoicecloud/relationitems.json");
        String printed = Fixtures.act(Start.openList("er_invoicerelation"), "import er_invoicerelation " + DIR + "relations_twodefaults.json");
        assertTrue(printed, printed.contains("只能设置一个费用项目为默认值。"));
        // Nothing from the refused file may be saved, so its relation number finds no record.
        assertEquals(null, relation("REL-9"));
    }
}
