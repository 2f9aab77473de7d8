package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.Fixtures;

public class ERentrustReimburseImportPluginTest {

    /** The scope's bill type names become the bill types, the trustee his department; a row ending before it starts is refused. */
    @Test
    public void anEntrustmentFileImportsItsScopeByBillTypeNames() {
        Fixtures.load("invoicecloud/entrust.json");
        String printed = Fixtures.act(Start.openList("er_entrustreimburse"),
                "import er_entrustreimburse src/test/resources/kd/fi/er/formplugin/invoicecloud/entrustrows.json");
        assertTrue(printed, printed.contains("1 of 2 rows saved") && printed.contains("导入失败。开始时间应小于结束时间。"));
        DynamicObject entrust = BusinessDataServiceHelper.loadSingle("er_entrustreimburse", new QFilter[] {new QFilter("number", "=", "WT-1")});
        assertEquals("2026-05-01~2026-05-31", entrust.getString("rentrustdate"));
        assertEquals(2, entrust.getDynamicObjectCollection("entrustedscope").size());
        assertEquals(100002L, entrust.getDynamicObject("trusteeorg").getPkValue());
    }

    /** A configured scope name that no bill type has is left out of the scope; the row is still saved. */
    @Test
    public void aScopeNameNoBillTypeHasIsLeftOut() {
        Fixtures.load("invoicecloud/entrust.json");
        String printed = Fixtures.act(Start.openList("er_entrustreimburse"),
                "import er_entrustreimburse src/test/resources/kd/fi/er/formplugin/invoicecloud/entrustrows_nobilltype.json");
        assertTrue(printed, printed.contains("1 of 1 rows saved"));
        DynamicObject entrust = BusinessDataServiceHelper.loadSingle("er_entrustreimburse", new QFilter[] {new QFilter("number", "=", "WT-3")});
        assertEquals(1, entrust.getDynamicObjectCollection("entrustedscope").size());
    }
}
