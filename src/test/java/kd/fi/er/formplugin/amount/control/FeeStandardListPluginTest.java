/*
 * Drives the summary-control toolbar button of the fee standard list twice on the standards of
 * amount/feestandard.json: with one row selected it must answer that at least two rows are needed,
 * and with two rows it must report the standards related.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.Fixtures;

public class FeeStandardListPluginTest {

    @Test
    public void summaryControlFromTheToolbarWantsTwoStandardsThenRelatesThem() {
        Fixtures.load("amount/feestandard.json");
        FormView list = Start.openList("er_standard");
        String one = Fixtures.act(list, "select 0", "itemclick summarycontrol");
        assertTrue(one, one.contains("请选择至少2条数据进行操作。"));
        String two = Fixtures.act(list, "select 0,1", "itemclick summarycontrol");
        assertTrue(two, two.contains("关联标准成功。"));
    }
}
