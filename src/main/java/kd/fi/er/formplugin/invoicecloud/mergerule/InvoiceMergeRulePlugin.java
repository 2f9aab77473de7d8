/*
 * Manages the merge condition panel on a merge-rule form. The panel is collapsed whenever the
 * merge type is "1", both when data is bound and when the user changes the merge type. Switching
 * to "1" also resets every match flag and the custom rule fields. For invoice type "30", binding
 * cuts the merge type choices down to the two values "1" and "2".
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.er.formplugin.invoicecloud.offset.InvoiceCustomRulePlugin;

/**
 * @Description 票据归集-定义合并条件
 */
public class InvoiceMergeRulePlugin extends InvoiceCustomRulePlugin {

    /**
     * Runs on each data bind, so the panel state follows the stored merge type and not only later
     * edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        Container mergeInfoCon = (Container) this.getControl("mergecondpanel");
        // 合并方式是否选择不合并
        Object mergeType = this.getModel().getValue("mergetype");
        boolean notMergeByMergeType = "1".equals(mergeType);
        // 不合并的情况下，折叠表单
        mergeInfoCon.setCollapse(notMergeByMergeType);

        Object invoicetype = this.getModel().getValue("invoicetype");
        // Only invoice type "30" gets the reduced list, and other types keep the options defined
        // on the form. The null check skips the rewrite when the form has no mergetype control.
        if ("30".equals(invoicetype)) {
            ComboEdit mergeTypeControl = (ComboEdit)this.getControl("mergetype");
            if (mergeTypeControl != null) {
                List<ComboItem> comboItems = new ArrayList<>(2);

                ComboItem noMerge = new ComboItem();
                noMerge.setCaption(new LocaleString(ResManager.loadKDString("不合并", "InvoiceMergeRulePlugin_0", "fi-er-formplugin", new Object[0])));
                noMerge.setValue("1");
                comboItems.add(noMerge);

                ComboItem sameMerge = new ComboItem();
                sameMerge.setCaption(new LocaleString(ResManager.loadKDString("同一发票合并", "InvoiceMergeRulePlugin_1", "fi-er-formplugin", new Object[0])));
                sameMerge.setValue("2");
                comboItems.add(sameMerge);

                mergeTypeControl.setComboItems(comboItems);
            }
        }
    }

    /**
     * Supplies the field entity name through the parent plugin's hook.
     */
    @Override
    protected String getUserDefineFieldEntityName() {
        return "er_userdefinerulefield";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 属性名
        String name = e.getProperty().getName();
        // Only the new value from the first change row is read.
        Object newValue = e.getChangeSet()[0].getNewValue();

        Container mergeInfoCon = (Container) this.getControl("mergecondpanel");
        switch (name) {
            // 选择合并方式
            case "mergetype":
                // 选择不合并的情况下,折叠合并策略
                boolean notMergeByMergeType = "1".equals(newValue);
                mergeInfoCon.setCollapse(notMergeByMergeType);
                // Settings are cleared only on a switch to "1", so switching to another type keeps
                // whatever was already set.
                if (notMergeByMergeType) {
                    clearSetting();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 恢复到默认属性
     */
    private void clearSetting() {
        // Resets the eight match flags to false and blanks both the stored rule JSON and its
        // script, so a rule left from earlier editing is not kept once merging is off.
        IDataModel model = getModel();
        model.setValue("goodcodeequal", false);
        model.setValue("goodnameequal", false);
        model.setValue("taxrateequal", false);
        model.setValue("taxnumequal", false);
        model.setValue("buyernameequal", false);
        model.setValue("salernameequal", false);
        model.setValue("passengerequal", false);
        model.setValue("itemequal", false);
        model.setValue("userdefinerule", "");
        model.setValue("js", "");
    }
}
