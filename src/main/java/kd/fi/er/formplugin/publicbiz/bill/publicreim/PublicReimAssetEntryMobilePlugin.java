/*
 * Edits the asset entries of a public reimbursement bill on mobile, as a child page opened from a
 * parent bill page. When new data is created, cost department and business date are copied from
 * the parent. After binding, the parent's asset row at the passed index is copied in if that index
 * exists, and the header fields are filled from the parent. Each entry row then gets the header
 * currency unless the page was opened to edit an existing row. On save, rows missing an asset
 * currency stop the save; otherwise the rows are written back into the parent's assetentry
 * collection, and the parent is refreshed before this page closes.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.er.business.common.IErBillSettingRule;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;
import kd.fi.er.formplugin.util.EntryCopyUtil;

public class PublicReimAssetEntryMobilePlugin extends AbsPublicReimAssetBillEdit implements IErBillSettingRule {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons get click listeners, but only btn_save does anything in click; buttonap
        // falls through as a no-op.
        this.addClickListeners(new String[]{"btn_save", "buttonap"});
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 关闭页面，不用检查页面数据是否更改
        e.setCheckDataChange(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        IFormView view = this.getView();
        // The parent is looked up by its page id without plugins; when there is none, costdept and
        // bizdate are left as they were.
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            IDataModel parentModel = parentView.getModel();
            model.setValue("costdept", parentModel.getValue("costdept"));
            model.setValue("bizdate", parentModel.getValue("bizdate"));
        }

        // The base handling runs after the parent values are set, so it sees them already in the
        // model.
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        FormShowParameter param = view.getFormShowParameter();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        FormShowParameter formShowParameter = view.getFormShowParameter();
        formShowParameter.getCustomParam("billstatus");
        CoreBaseBillServiceHelper.setFromStatus(this);
        ShowPageUtils.setMobilePageFormStatus(this.getView());
        this.setCurrency();
        this.getView().getEntityId();
        Object isMultiReimburser = formShowParameter.getCustomParam("ismultireimburser");
        if (isMultiReimburser != null) {
            this.getModel().setValue("ismultireimburser", isMultiReimburser);
        }

        Object index = formShowParameter.getCustomParam("index");
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        if (index != null) {
            DynamicObjectCollection expenseColl = parentModel.getEntryEntity("assetentry");
            // The index param is parsed from its string form and must be below the parent's row
            // count: index 2 with 3 parent rows copies row 2, while index 2 with 2 rows copies
            // nothing.
            if (expenseColl.size() > Integer.parseInt(index.toString())) {
                // 新增行
                model.beginInit();
                // Adding the row between beginInit and endInit loads it as initial data rather
                // than as a user edit.
                int newRowIndex = MobileEntryUtil.addEntryToModel(getModel(), "assetentry", expenseColl.get((Integer) index), true);
                model.endInit();
                this.getView().updateView("assetentry", newRowIndex);

                // A negative index from addEntryToModel means no row was added, so there is no row
                // whose id could be set.
                if (newRowIndex > -1) {
                    // 新增行的id取父单据对应明细的id
                    DynamicObject expenseItemEntryDO = dataEntity.getDynamicObjectCollection("assetentry").get(newRowIndex);
                    DynamicObject expenseItemEntryParentDO = expenseColl.get(Integer.parseInt(index.toString()));
                    expenseItemEntryDO.set("id", expenseItemEntryParentDO.getPkValue());
                }
            }
        }

        //币别显示
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // Without the entryedit param, each row's assetcurrency is set to the header currency;
        // with it, the rows keep the currency they already carry.
        int entryRowCount = this.getModel().getEntryRowCount("assetentry");
        if (entryRowCount > 0) {
            this.getView().getParentView().getModel();
            for (int i = 0; i < entryRowCount; i++) {
                param = this.getView().getFormShowParameter();
                if (param.getCustomParam("entryedit") != null) {
                    // 移动双击编辑，明细有币别
                } else {
                    // 新增
                    model.setValue("assetcurrency", ErCommonUtils.getObjectValue(currency), i);

                }
            }
        }

        // 成本公司
        Object costCompanyId = formShowParameter.getCustomParam("costcompany");
        // When the costcompany param is not passed, costcompany is set to null.
        model.setValue("costcompany", costCompanyId);

        // This is the same parent view as above; assettype and assetorg are copied only when it
        // exists.
        IFormView parentParentView = this.getView().getParentView();
        if (parentParentView != null) {
            this.getModel().setValue("assettype", parentParentView.getModel().getValue("assettype"));
            this.getModel().setValue("assetorg", parentParentView.getModel().getValue("assetorg"));
        }

        // 组织
        model.setValue("org", parentModel.getValue("org"));
        // 公司
        model.setValue("company", parentModel.getValue("company"));
        // 报销人
        model.setValue("applier", parentModel.getValue("applier"));
        // 单据状态
        model.setValue("billstatus", parentModel.getValue("billstatus"));
        // 业务日期
        model.setValue("bizdate", parentModel.getValue("bizdate"));
        // 报销类型
        model.setValue("reimbursetype", parentModel.getValue("reimbursetype"));
        //业务活动
        model.setValue("bizitem", parentModel.getValue("bizitem"));
        // The mobile form status is applied again after all the parent values are written, and the
        // bill setting rules run last.
        ShowPageUtils.setMobilePageFormStatus(this.getView());
        billSettingRule();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btn_save":
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("assetentry");

                // This is a comma-separated list of required fields, split for each row; at
                // present it holds one field.
                String requireds = "assetcurrency";
                for (DynamicObject expenseEntry : entryEntity) {
                    // The first row that fails validation ends the click, so the page stays open
                    // and the parent is not changed.
                    if (!CommonServiceHelper.requireValidate(expenseEntry, requireds.split(","), this)) {
                        return;
                    }
                }

                IFormView parentView = this.getView().getParentView();
                DynamicObject parentDataEntity = parentView.getModel().getDataEntity(true);
                DynamicObjectCollection parentExpenseEntry = parentDataEntity.getDynamicObjectCollection("assetentry");

                FormShowParameter param = this.getView().getFormShowParameter();
                // In edit mode, the parent's row at index is updated from these rows; otherwise
                // the rows are copied into the parent's collection.
                if (param.getCustomParam("entryedit") != null) {
                    int index = (Integer) param.getCustomParam("index");
                    EntryCopyUtil.updateColl2TargetColl(parentExpenseEntry, entryEntity, index);
                } else {
                    EntryCopyUtil.copyColl2TargetColl(parentExpenseEntry, entryEntity);
                }

                // The parent is refreshed and its form action sent before closing, so the parent
                // client shows the changed entries.
                parentView.updateView("assetentry");
                this.getView().sendFormAction(parentView);
                this.getView().close();
                break;
            case "buttonap":
                break;
            default:
        }

    }

    /**
     * All property changes go to the shared propertyChange handling.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //公共属性变化事件
        propertyChange(e);
    }

    protected BillSettingRuleInfo ruleInfo = null;

    /**
     * The header currency is taken from the parent bill through ErCommonUtils.getObjectValue, and
     * is left unchanged when there is no parent view.
     */
    @Override
    void setCurrency() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            this.getModel().setValue("currency", ErCommonUtils.getObjectValue(parentView.getModel().getValue("currency")));
        }
    }

    /**
     * 获取视图
     *
     * @return 当前视图
     */
    public IFormView getFormView() {
        // Returns the current view to callers outside this class.
        return this.getView();
    }
}
