/*
 * When OK is clicked, reads the stepper value, bounds it to 2 through 50, returns it to the parent
 * under "splitcount" and closes. registerListener must register btnok for click to fire.
 */
package kd.fi.er.formplugin.daily;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 费用分拆份数
 */
public class ExpenseSplitCountPlugin extends AbstractFormPlugin {
    /**
     * 注册监听器
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        int count = this.getModel().getDataEntity().getInt("stepperfield");
        // For example, 80 becomes 50 and 0 becomes 2.
        if (count > 50){
            count = 50;
        }
        if (count < 2){
            count = 2;
        }
        final Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("splitcount", count);
        this.getView().returnDataToParent((Object)paramMap);
        this.getView().close();
    }
}
