/*
 * Keeps a bill's head standard type and unit (wltype, wlunit) and the matching fields on its
 * expense entry rows consistent. On load the head is aligned to the first expense row. Before
 * binding, the unitshowtypes field is set from a per-company system parameter. In head-unit mode
 * (PublicBillUtil.isHeadUnit), head changes and new rows push the head pair down to every row.
 * Entry edits are passed up through PublicBillUtil.setHeadUnit, and deleting the first row can
 * copy the new first row's pair to the head. Programmatic writes run between beginInit and endInit
 * and are followed by explicit updateView calls.
 */
package kd.fi.er.formplugin.project;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class ErProjectUnitPlugIn extends AbstractBillPlugIn {
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The type and the unit are aligned in different ways: the type is overwritten whenever it
        // differs from the first row, but the unit is filled only when the head has none.
        setFirstErItem("wltype");
        setFirstErProjectItem("wlunit");
    }

    /**
     * 界面加载时的逻辑
     *
     * @param type wltype wlunit
     */
    public void setFirstErItem(String type) {
        // Compares the head's text value of the given field with the matching property on the
        // first expense row and copies the row's value when they differ; with no rows or a null
        // row value the head is left unchanged.
        DynamicObject total = getModel().getDataEntity(true);
        // 对象头的标准类型赋值
        String wltype = total.getString(type);
        // 单据体
        DynamicObjectCollection expenseentryentity = total.getDynamicObjectCollection("expenseentryentity");
        // 当分录有数据时
        if (expenseentryentity.size() > 0) {
            // 分录的标准类型
            String item = expenseentryentity.get(0).getString(PublicBillUtil.getProp(type));
            // 判空
            if (!Objects.isNull(item)) {
                // 若头的标准类型与分录的标准类型不一致
                if (!item.equals(wltype)) {
                    // 将界面加载后的标准类型预赋值为单据体类型
                    getModel().setValue(type, item);
                }
            }
        }
    }

    public void setFirstErProjectItem(String type) {
        // Acts only when the head reference is empty and then fills it with the primary key of the
        // first row's reference; a head value that differs from the row is kept.
        DynamicObject total = getModel().getDataEntity(true);
        // 对象头的标准类型赋值
        DynamicObject wltype = total.getDynamicObject(type);
        // 判空
        if (Objects.isNull(wltype)) {
            // 单据体
            DynamicObjectCollection expenseentryentity = total.getDynamicObjectCollection("expenseentryentity");
            // 当分录有数据时
            if (expenseentryentity.size() > 0) {
                // 分录的标准类型
                DynamicObject item = expenseentryentity.get(0).getDynamicObject(PublicBillUtil.getProp(type));
                // 判空
                if (!Objects.isNull(item)) {
                     getModel().setValue(type, item.getPkValue());
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        refreshUnitShow(company);
    }

    private void refreshUnitShow(DynamicObject company) {
        // A bill with no company queries the parameter with id 0; the display type is written only
        // when the form has an unitshowtypes property and the parameter yields a value.
        UnitShowTypeEnum type = SystemParamterUtil.getUnitShowTypes(company == null ? Long.valueOf(0L) : (Long) company.getPkValue());
        if (this.getModel().getProperty("unitshowtypes") != null && type != null) {
            this.getModel().setValue("unitshowtypes", type.getValue());
        }
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryProp = e.getEntryProp().getName();
        if(entryProp.equals("expenseentryentity")) {
            // Only new expense rows are handled, and only in head-unit mode, where every row, not
            // just the new one, is overwritten with the head's type and unit.
            if (PublicBillUtil.isHeadUnit(getModel())) {
                refreshEntryUnitByHead();
            }
        }

    }

    private void refreshEntryUnitByHead() {
        // 头标准类型变化后，分录标准类型跟着变化
        setEntryUnit("wltype",this.getModel().getValue("wltype"));
        // 头标准单位变化后，分录标准单位跟着变化
        setEntryUnit("wlunit",this.getModel().getValue("wlunit"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read; rowIndex is -1 for head fields and the entry row index
        // for entry fields.
        Object newValue = changeSet[0].getNewValue();   // 新值
        int rowIndex = changeSet[0].getRowIndex();      // 行号，单据头返回-1

        switch (key) {
            case "company":
                refreshUnitShow((DynamicObject)newValue);
                // A company change refreshes the display type and then pushes the head type and
                // unit to all rows, without the head-unit check that the wltype and wlunit case
                // applies.
                refreshEntryUnitByHead();
                break;
            case "entrywltype":
            case "entrywlunit":
                // An entry-level change is passed with its row index to
                // PublicBillUtil.setHeadUnit, which decides whether the head follows it.
                PublicBillUtil.setHeadUnit(rowIndex, this.getView(), newValue , key);
                if ("entrywltype".equals(key)) {
                    this.getModel().beginInit();
                    // Changing the type on the first row clears the head unit, so a unit chosen
                    // for the old type is not kept; the write runs in init mode, and updateView
                    // redraws the field.
                    if (rowIndex == 0) {
                        this.getModel().setValue("wlunit", "");
                        this.getView().updateView("wlunit");
                    }
                    this.getModel().endInit();
                }
                break;
            case "wltype":
            case "wlunit":
                if (PublicBillUtil.isHeadUnit(this.getModel())) {
                    setEntryUnit(key, newValue);
                }
                // After a head type change has been pushed to the rows, each row's unit is also
                // cleared so that no row keeps a unit from the previous type; a head unit change
                // only pushes the unit.
                if ("wltype".equals(key) && PublicBillUtil.isHeadUnit(this.getModel())) {
                    this.getModel().beginInit();
                    int count = this.getModel().getEntryRowCount("expenseentryentity");
                    for (int index = 0; index < count; ++index) {
                        this.getModel().setValue("entrywlunit", "", index);
                        this.getView().updateView("entrywlunit", index);
                    }
                    this.getModel().endInit();
                }
                break;
            default:
                break;
        }
    }

    private void setEntryUnit(String key, Object newValue) {
        // The per-row writes run in init mode so they are not handled as user edits of the entry
        // fields; each row's cell is then redrawn explicitly.
        this.getModel().beginInit();
        int count = getModel().getEntryRowCount("expenseentryentity");
        for (int index = 0; index < count; ++index) {
            this.getModel().setValue(PublicBillUtil.getProp(key),newValue, index);
            this.getView().updateView(PublicBillUtil.getProp(key), index);
        }
        this.getModel().endInit();
    }
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        // The display type is read for the company even when the deleted rows belong to another
        // entry.
        UnitShowTypeEnum type = SystemParamterUtil.getUnitShowTypes(company == null ? Long.valueOf(0L) : (Long) company.getPkValue());
        if("expenseentryentity".equals(entryName)){
            int[] rowIndexs = e.getRowIndexs();
            for (int row : rowIndexs) {
                // Only a deletion that includes the first row matters; e.g. deleting row 0 of
                // three makes the old row 1 the new first row, and when rows remain and the
                // display type is "0" its type and unit are copied to the head.
                if (row == 0) {
                    int count = getModel().getEntryRowCount("expenseentryentity");
                    if (count > 0&&type != null&&StringUtils.equals(type.getValue(),"0")) {
                        // 将分录下副标准类型和单位赋值给主标准类型和单位
                        Object entrywltype = getModel().getValue("entrywltype", 0);
                        Object entrywlunit = getModel().getValue("entrywlunit", 0);
                        // A null type on the new first row leaves the head unchanged, while a null
                        // unit is copied along with a non-null type.
                        if (entrywltype != null) {
                            this.getModel().beginInit();
                            this.getModel().setValue("wltype", entrywltype);
                            this.getModel().setValue("wlunit", entrywlunit);
                            this.getModel().endInit();
                            this.getView().updateView("wltype");
                            this.getView().updateView("wlunit");
                            return;
                        }
                    }
                    // The method returns on the first index 0 it finds, so any remaining deleted
                    // indexes are not examined.
                    return;
                }
            }
            return;
        }
    }
}
