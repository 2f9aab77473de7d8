/*
 * Lets the user pick fee standards on a mobile form and hands the chosen ids back to the page that
 * opened it. When the form's data is created, afterCreateNewData fills the entryentity grid with
 * the standards queried for the parent page's company and bizitem. A click on fillbill then checks
 * the selected rows against the parent page's header business fields. The data is returned either
 * directly or, when a conflict prompt is shown, from the "cover" confirm callback. Both paths
 * build the returned ids with getPks from the rows currently selected in the grid.
 */
package kd.fi.er.formplugin.amount.control;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;

public class FeeStandardSelectMob extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() is never raised for the fillbill control, so nothing
        // could be returned to the parent.
        this.addClickListeners(new String[] {"fillbill"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("fillbill".equals(((Control) evt.getSource()).getKey())) {
            IFormView view = this.getView();
            EntryGrid entryGrid = this.getControl("entryentity");
            // 选中行
            int[] selectedRows = entryGrid.getSelectRows();
            // An empty selection stops here with a message, so the later code can assume at least
            // one row and one pk.
            if (selectedRows.length == 0) {
                // 至少需要选择一条费用标准。
                view.showMessage(
                    ResManager.loadKDString("至少需要选择一条费用标准。", "FeeStandardSelect_please_sel", "fi-er-formplugin"));
                return;
            }
            // 验证费用标准的维度字段，即业务字段
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            if (parentView != null) {
                // Standards are loaded from cache by the feestandid values of the selected rows,
                // so two rows with the same id become one map entry.
                Map<Object, DynamicObject> loadFromCache =
                    BusinessDataServiceHelper.loadFromCache(this.getPks(selectedRows), "er_standard");
                // The same dimension list drives both the same-values check across the selection
                // and the comparison with the parent header.
                List<String> headPropDimensions = FeeStandardHelper.getHeadPropDimensions(parentView);
                // 若选择了标准，且头部业务字段有有任何的值（比如目的地为国内，就有值），则选择的数据的业务信息，要求需要完全相同。
                // 多个不同的业务信息只能选择一个。
                if (selectedRows.length > 1 && FeeStandardHelper.existHeadProp(parentView.getModel())
                    && dimensionConflict(loadFromCache, headPropDimensions)) {
                    // 所选费用标准的业务信息不完全相同，请重新选择。
                    view.showMessage(
                        ResManager.loadKDString("所选费用标准的业务信息不完全相同，请重新选择。", "FeeStandardSelect_please_resel", "fi-er-formplugin"));
                    return;
                }
                // 数据选择后，若单据已有业务信息，则给出提示，提示信息为 XXX与单据已有业务信息冲突，是否覆盖？
                // 比如目的地为国内，而选择了境外的标准时，就属于信息不同的。
                if (this.needConfirm(loadFromCache, headPropDimensions, parentView)) {
                    // 所选费用标准的业务信息与单据现有业务信息冲突，是否覆盖？
                    view.showConfirm(
                        ResManager.loadKDString("所选费用标准的业务信息与单据现有业务信息冲突，是否覆盖？", "FeeStandardSelect_confirm_cover",
                            "fi-er-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cover", this));
                    // The view stays open here; the ids are returned only from confirmCallBack
                    // when its callback id is "cover".
                    return;
                }
            }
            // 一切符合，则返回选择的多行数据到父页面。
            view.returnDataToParent(this.getPks(selectedRows));
            // 关闭页面
            view.close();
        }
    }

    /**
     * The returned array follows the order of selectedRows and has one feestandid per selected
     * row, read from the model by row index.
     */
    private Object[] getPks(int[] selectedRows) {
        Object[] pks = new Object[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            pks[i] = this.getModel().getValue("feestandid", selectedRows[i]);
        }
        return pks;
    }

    /**
     * Returns true when any non-null header value differs from the first loaded standard, or when
     * the header has any business field data at all. For example, header dimension X = A with
     * standard X = B gives true in the loop; with X = B it still gives true if existHeadProp
     * reports header data.
     */
    private boolean needConfirm(Map<Object, DynamicObject> loadFromCache, List<String> headPropDimensions,
        IFormView parentView) {
        // 此时已经过踢除信息不完全相同之后，已在相同的基础下，因此只要选择第一条数据来处理即可
        DynamicObject feeStand = loadFromCache.values().iterator().next();// map取第一个数据
        for (String dimension : headPropDimensions) {
            Object value = parentView.getModel().getValue(dimension);
            if (value != null && !FeeStandardHelper.equals(feeStand.get(dimension), value)) {
                return true;
            }
        }
        // 若头部存在业务字段的数据，则需要提示
        if (FeeStandardHelper.existHeadProp(parentView.getModel())) {
            return true;
        }
        return false;
    }

    /**
     * The first standard's value for each dimension is recorded with putIfAbsent, and every later
     * standard is compared against it. For example, values A, A, B for one dimension return true
     * on the third standard, while A, A, A run through and return false.
     */
    private boolean dimensionConflict(Map<Object, DynamicObject> loadFromCache, List<String> headPropDimensions) {// 比对第一条与接下来的信息是否一致，不需要管头部的信息
        Map<String, Object> dimensionMap = Maps.newHashMapWithExpectedSize(loadFromCache.size());
        for (DynamicObject feeStand : loadFromCache.values()) {
            for (String dimension : headPropDimensions) {
                Object value = feeStand.get(dimension);
                dimensionMap.putIfAbsent(dimension, value);
                if (!FeeStandardHelper.equals(dimensionMap.get(dimension), value)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Filling the grid here means the list is present as soon as the form opens.
        this.paintEntry();
    }

    private void paintEntry() {
        IFormView view = this.getView();
        // With no parent view there is no company or bizitem to query, so the grid stays empty and
        // datatag is left unchanged.
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            DynamicObject company = (DynamicObject) parentView.getModel().getValue("company");
            DynamicObject bizitem = (DynamicObject) parentView.getModel().getValue("bizitem");
            Collection<DynamicObject> myFeeStandard = FeeStandardHelper.queryFeeStandard(company, bizitem);
            Iterator<DynamicObject> iterator = myFeeStandard.iterator();
            if (!myFeeStandard.isEmpty()) {// 填充费用标准分录
                // All rows are created and filled between beginInit and endInit, and updateView
                // then refreshes the grid once.
                this.getModel().beginInit();
                // The i-th queried standard is written into the i-th newly created row, and i
                // advances once per standard.
                int[] rowIndexs = this.getModel().batchCreateNewEntryRow("entryentity", myFeeStandard.size());
                int i = 0;
                while (iterator.hasNext()) {
                    DynamicObject feeStand = iterator.next();
                    this.getModel().setValue("feestandid", feeStand.getPkValue(), rowIndexs[i]);
                    this.getModel().setValue("stardardtype", feeStand.get("stardardtype"), rowIndexs[i]);
                    this.getModel().setValue("dimension", feeStand.get("dimension"), rowIndexs[i]);
                    this.getModel().setValue("feestandstr", FeeStandardHelper.getDesc(feeStand), rowIndexs[i]);
                    this.getModel().setValue("expenseitem", feeStand.get("expenseitem"), rowIndexs[i]);
                    // otherstand and otherfeestandstr are written only for standards flagged
                    // otherstand, so other rows keep their default values.
                    if (feeStand.getBoolean("otherstand")) {
                        this.getModel().setValue("otherstand", Boolean.valueOf(true), rowIndexs[i]);
                        this.getModel().setValue("otherfeestandstr", FeeStandardHelper.getOtherDesc(feeStand),
                            rowIndexs[i]);
                    }
                    i++;
                }
                this.getModel().endInit();
                this.getView().updateView("entryentity");
            } else {
                // datatag is set to 0 only when the query returned no standards.
                this.getModel().setValue("datatag", (Object) 0);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 选择覆盖
        if ("cover".equals(messageBoxClosedEvent.getCallBackId())
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The selection is read again from the grid at callback time, not kept from the click
            // that opened the prompt.
            EntryGrid entryGrid = this.getControl("entryentity");
            // 选中行
            int[] selectedRows = entryGrid.getSelectRows();

            IFormView view = this.getView();
            // 一切符合，则返回选择的多行数据到父页面。
            view.returnDataToParent(this.getPks(selectedRows));
            // 关闭页面
            view.close();
        }
    }
}
