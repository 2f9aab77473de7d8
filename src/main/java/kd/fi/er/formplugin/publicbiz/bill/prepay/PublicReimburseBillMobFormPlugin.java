/*
 * Drives the mobile form of a public reimbursement bill: it keeps the head amount current before
 * saving, limits the detail-type choices, shows or hides the add buttons, and pulls selected
 * source rows into the bill. afterBindData and propertyChanged both call
 * changeVisibleByDetailType, which decides which add buttons are visible. It uses the detail type,
 * the company's relation-contract parameter, the framework-contract flag and the push flag. Each
 * add button or label opens a floating picker whose CloseCallBack action id tells closedCallBack
 * which source entity and conversion rule to use. callRleAfterClosedCallBack then draws the chosen
 * rows into this bill and recalculates receive amounts, contract write-off or prepay write-off,
 * depending on that action id.
 */
package kd.fi.er.formplugin.publicbiz.bill.prepay;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.fi.er.formplugin.daily.mobile.common.ExpenseEntryMobPlugin;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.reimburse.ErReimburseBaseBillEdit;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.mobile.ErReimburseUpRequestMobPlugin;

import org.apache.commons.lang3.StringUtils;

public class PublicReimburseBillMobFormPlugin extends AbstractMobBillPlugIn implements ClickListener {
    /**
     * Form ids of the floating pickers for projects, contract pay items, contracts and prepay
     * bills; the methods below pass the same ids as string literals.
     */
    private static final String projectFromId = "er_pub_drawproject_mb";
    private static final String contractFromId = "er_draw_contractitem_mb";
    private static final String pubreimcontractFromId = "er_pub_drawcontract_mb";
    private static final String pubpreypayFromId = "er_draw_prepay_mb";

    private static final Log log = LogFactory.getLog(PublicReimburseBillMobFormPlugin.class);
    private static final String PAGE_CACHE_NOT_FIRST_LOAD = "pageCacheNotFirstLoad";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (operate instanceof Save || operate instanceof Submit) {
            ErReimburseBaseBillEdit.refreshBillHeadAmount(getModel());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();
        // The detail-type combo is filtered before the visibility rules run, because the
        // visibility rules read the detailtype value the combo now shows.
        this.resetDetailTypeComboItems();
        this.changeVisibleByDetailType();
        String entityId = this.getView().getEntityId();

        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            // A bill created by a push carries entry amounts that have not been totalled on this
            // form yet, so the amounts are refreshed once here.
            if (dataModel.getDataEntity().getDataEntityState().isPushChanged()) {
                ExpenseEntryMobPlugin.refreshAmount(this.getModel(), this.getView());
            }
            // The write-off section is toggled only when the view really is a mobile bill view, so
            // it is skipped for other view types that host this plugin.
            if (this.getView() instanceof MobileBillView) {
                ErReimburseUpRequestMobPlugin.hiddenOrShowWriteOff(this.getModel(), this.getView(), false);
            }
        }

        // Runs for every entity, not only public reimbursement bills, and puts the contract area
        // into its non-delete state (FALSE), the same state the done label restores.
        CommonViewControlUtil.contractPageRule(dataModel, formView, Boolean.FALSE);
    }

    /**
     * Rebuilds the detailtype combo from the field metadata, keeping only visible items and
     * dropping both estimate values. For example, metadata with visible biztype_other,
     * biztype_project and biztype_estimate leaves two options. If the metadata has no items, an
     * empty list is still set, so the combo ends up with no options at all.
     */
    private void resetDetailTypeComboItems() {
        IFormView thisview = this.getView();
        ComboEdit comboEdit = thisview.getControl("detailtype");
        if (comboEdit != null) {
            ComboProp comboEditProp = (ComboProp) comboEdit.getProperty();
            if (comboEditProp != null) {
                List<ComboItem> items = Lists.newArrayList();
                List<ValueMapItem> valueMapItems = comboEditProp.getComboItems();
                if (valueMapItems != null && valueMapItems.size() > 0) {
                    for (ValueMapItem item : valueMapItems) {
                        if (!"biztype_estimate".equals(item.getValue()) && !"biztype_contractestimate".equals(item.getValue()) && item.isItemVisible()) {
                            ComboItem comboItem = new ComboItem();
                            comboItem.setValue(item.getValue());
                            comboItem.setCaption(item.getName());
                            items.add(comboItem);
                        }
                    }
                }

                comboEdit.setComboItems(items);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the new and old values belong to the
        // first changed row.
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        // A detail-type change first recalculates button visibility and then decides whether the
        // existing entries may stay.
        if ("detailtype".equalsIgnoreCase(propName)) {
            this.changeVisibleByDetailType();
            // 切换关联业务清空配置了关联合同的费用明细、发票分录、关联合同分录
            String relationcontract = SystemParamterUtil.getRelationContract(ErCommonUtils.getPk(dataModel.getValue("company")));
            // Entries are kept only when the company's relation-contract parameter is "1" and the
            // switch is between biztype_contract and biztype_other in either direction. Any other
            // switch clears the expense, invoice, invoice-item, invoice-and-expense and account
            // entries. Examples are project to other, a null old value on the first set, or any
            // switch when the parameter is "0".
            if ("1".equals(relationcontract) && oldValue != null && propValue != null &&
                    (StringUtils.equals(oldValue.toString(),"biztype_contract") && StringUtils.equals(propValue.toString(),"biztype_other") ||
                            StringUtils.equals(oldValue.toString(),"biztype_other") && StringUtils.equals(propValue.toString(),"biztype_contract"))) {
                // 关联合同时在合同与其他之间切换，保留已有分录
            } else {
                dataModel.deleteEntryData("expenseentryentity");
                dataModel.deleteEntryData("invoiceentry");
                dataModel.deleteEntryData("invoiceitementry");
                dataModel.deleteEntryData("invoiceandexpense");
                dataModel.deleteEntryData("accountentry");
                log.info("切换关联业务清空费用明细分录、发票分录、关联合同分录、收款分录");
            }
            // After the entries may have been cleared, the expense total and the receive-amount
            // label are recalculated, so the label never shows a sum of deleted account rows.
            CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            CommonViewControlUtil.setAmountToLabel(getModel(), getView(), "accountentry", "receiveamount", "label_account_amount", currency);
        } else if ("applier".equalsIgnoreCase(propName)) {
            // A new applier always resets the detail type to biztype_other, whatever it was
            // before.
            this.handleApplierChanged();
        } else if ("frameworkcontract".equalsIgnoreCase(propName)) {
            // The framework flag swaps which contract add button is visible: true shows
            // btn_concontract_add, which opens the contract picker with frameworkcontract TRUE;
            // false shows btn_reimcontract_add.
            if ((Boolean)propValue) {
                view.setVisible(Boolean.TRUE, new String[]{"btn_concontract_add"});
                view.setVisible(Boolean.FALSE, new String[]{"btn_reimcontract_add"});
            } else {
                view.setVisible(Boolean.TRUE, new String[]{"btn_reimcontract_add"});
                view.setVisible(Boolean.FALSE, new String[]{"btn_concontract_add"});
            }
        } else if ("relationcontract".equalsIgnoreCase(propName)) {
            // A change of the relation-contract field only re-runs visibility and amount
            // refreshes; unlike a detail-type change, it never deletes entries.
            this.changeVisibleByDetailType();
            CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            CommonViewControlUtil.setAmountToLabel(getModel(), getView(), "accountentry", "receiveamount", "label_account_amount", currency);
        }

    }

    private void handleApplierChanged() {
        this.getModel().setValue("detailtype", "biztype_other");
    }

    /**
     * Decision table for the add buttons. relationcontract stays "0" when no company is set, and
     * that hides both contract buttons. With biztype_other, the expense add buttons and
     * flexpanelap2 are shown and the project and contract-item buttons are hidden. For any other
     * type, btn_project_add shows only for biztype_project and flexpanelap2 hides for it.
     * frameworkcontract is unboxed only when the parameter is "1".
     */
    private void changeVisibleByDetailType() {
        IDataModel model = this.getModel();
        String relationcontract = "0";
        String ispush = (String)model.getValue("ispush");
        Boolean frameworkcontract = (Boolean)model.getValue("frameworkcontract");
        if (model.getValue("company") != null) {
            relationcontract = SystemParamterUtil.getRelationContract((Long)((DynamicObject)model.getValue("company")).getPkValue());
        }

        Object newValue = model.getValue("detailtype");
        IFormView view = this.getView();
        // For example, with detailtype biztype_other, parameter "1" and frameworkcontract false,
        // btn_reimcontract_add shows and btn_concontract_add hides.
        if ("biztype_other".equals(newValue)) {
            view.setVisible(Boolean.FALSE, new String[]{"btn_project_add", "btn_contract_add"});
            view.setVisible(Boolean.TRUE, new String[]{"addexpensebuttonflex", "btn_expense_add"});
            if ("1".equals(relationcontract)) {
                if (!frameworkcontract) {
                    view.setVisible(Boolean.FALSE, new String[]{"btn_concontract_add"});
                    view.setVisible(Boolean.TRUE, new String[]{"btn_reimcontract_add"});
                } else {
                    view.setVisible(Boolean.TRUE, new String[]{"btn_concontract_add"});
                    view.setVisible(Boolean.FALSE, new String[]{"btn_reimcontract_add"});
                }
            } else {
                view.setVisible(Boolean.FALSE, new String[]{"btn_concontract_add","btn_reimcontract_add"});
            }

            view.setVisible(Boolean.TRUE, new String[]{"flexpanelap2"});
        } else {
            boolean project = "biztype_project".equals(newValue);
            // Under relation-contract, the contract-item button is always hidden and expense entry
            // is allowed except on project bills. Without it, expense entry is hidden and
            // btn_contract_add appears for every non-project type. For example, biztype_contract
            // with parameter "0" shows btn_contract_add, btn_project_add stays hidden and
            // flexpanelap2 is shown.
            if ("1".equals(relationcontract)) {
                if (project) {
                    view.setVisible(Boolean.FALSE, new String[]{"addexpensebuttonflex", "btn_expense_add"});
                } else {
                    view.setVisible(Boolean.TRUE, new String[]{"addexpensebuttonflex", "btn_expense_add"});
                }

                if (!frameworkcontract) {
                    view.setVisible(Boolean.FALSE, new String[]{"btn_concontract_add"});
                    view.setVisible(Boolean.TRUE, new String[]{"btn_reimcontract_add"});
                } else {
                    view.setVisible(Boolean.TRUE, new String[]{"btn_concontract_add"});
                    view.setVisible(Boolean.FALSE, new String[]{"btn_reimcontract_add"});
                }

                view.setVisible(Boolean.FALSE, new String[]{"btn_contract_add"});
            } else {
                view.setVisible(Boolean.FALSE, new String[]{"addexpensebuttonflex", "btn_expense_add"});
                view.setVisible(!project, new String[]{"btn_contract_add"});
                view.setVisible(Boolean.FALSE, new String[]{"btn_concontract_add","btn_reimcontract_add"});
            }

            view.setVisible(project, new String[]{"btn_project_add"});
            view.setVisible(!project, new String[]{"flexpanelap2"});
        }

        // This check runs last, so a pushed bill never offers either contract add button, whatever
        // the rules above set.
        if ("true".equals(ispush)) {
            view.setVisible(Boolean.FALSE, new String[]{"btn_concontract_add","btn_reimcontract_add"});
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every key listed here is routed to click; the expense add buttons are not registered, so
        // their clicks are not handled by this plugin.
        this.addClickListeners(new String[]{"btn_project_add", "btn_contract_add", "btn_concontract_add", "btn_reimcontract_add","label_conract_delete","label_contract_done", "lab_draw_prepay"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();

        // Each key maps to one picker or page-state change; clicks on other controls fall through
        // with no action here.
        if ("btn_project_add".equals(key)) {
            this.addProject(evt);
        } else if ("btn_contract_add".equals(key)) {
            this.addContract(evt);
        } else if ("btn_concontract_add".equals(key) || "btn_reimcontract_add".equals(key)) {
            this.addReimContract(evt);
        } else if ("label_conract_delete".equals(key)) {
            // The delete label switches the contract area into delete mode (TRUE) and the done
            // label switches it back (FALSE).
            CommonViewControlUtil.contractPageRule(dataModel, formView, Boolean.TRUE);
        } else if ("label_contract_done".equals(key)) {
            CommonViewControlUtil.contractPageRule(dataModel, formView, Boolean.FALSE);
        } else if ("lab_draw_prepay".equals(key)) {
            String detailtype = (String)dataModel.getValue("detailtype");
            // The prepay picker opens only after two checks: when the company filters by supplier,
            // a bill payer must be chosen; for a project bill with the apply-project relation
            // config "2", PublicBillUtil.checkProjectNo must also pass.
            if (isFilterSup() && dataModel.getValue("billpayerid") == null) {
                formView.showTipNotification(ResManager.loadKDString("请先选择往来单位。", "PublicReimburseBotpUpPlugin_0", "fi-er-formplugin", new Object[0]));
                return;
            }
            if ("biztype_project".equals(detailtype) && "2".equals(ErStdConfig.getApplyprojectbillRelated()) &&
                    !PublicBillUtil.checkProjectNo(formView)) {
                return;
            }
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("er_draw_prepay_mb");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // The callback action id is the form id itself, which is the "er_draw_prepay_mb"
            // branch that closedCallBack matches.
            showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
            formView.showForm(showParameter);
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Removing the last contract row resets the contract area to its non-delete state, and
        // removing write-off rows refreshes the write-off amount label; deletions from other
        // entries do nothing here.
        switch (name) {
            case "contractentry":
                int contractEntrySize = model.getEntryRowCount("contractentry");
                if (contractEntrySize == 0) {
                    CommonViewControlUtil.contractPageRule(model, view, Boolean.FALSE);
                }
                break;
            case "writeoffmoney":
                CommonUtilHelper.setWriteOffAmountLable(model, view);
                break;
        }

    }

    /**
     * Opens the contract pay-item picker. It passes the distinct wbsrcentryid values of the
     * current expense rows as entrySourceIds; for example, rows with 11, 11 and 12 pass [11, 12].
     * The rows are read before the supplier check, so a blocked click still builds the list. The
     * serialized filter keeps only items with reimbursableamt above zero whose contract status
     * number is "04".
     */
    private void addContract(EventObject evt) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParam = new HashMap<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection expCollection = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        Long[] entrySourceIds = null;
        if (expCollection != null) {
            entrySourceIds = expCollection.stream().map(row -> row.getLong("wbsrcentryid")).distinct().toArray(Long[]::new);
        }
        DynamicObject applier = (DynamicObject) model.getValue("billpayerid");
        if (isFilterSup() && applier == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择往来单位。", "PublicReimburseBillMobFormPlugin_3", "fi-er-formplugin", new Object[0]));
            return;
        }
        showParameter.setFormId("er_draw_contractitem_mb");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setAppId("1GARA29DA8+R");
        // The action id select_contract_bill makes closedCallBack draw from pmbs_contractpayitem
        // and later recompute local amounts per expense row.
        showParameter.setCloseCallBack(new CloseCallBack(this, "select_contract_bill"));
        customParam.put("entrySourceIds", Arrays.stream(entrySourceIds).toArray());
        customParam.put("sourceFormid", "contractBill");
        customParam.put("costCompany", ErCommonUtils.getPk(getModel().getValue("costcompany")));
        customParam.put("company", ErCommonUtils.getPk(getModel().getValue("company")));
        // The bill payer's number, not its primary key, is sent under the applierid key.
        if (applier != null) {
            customParam.put("applierid", applier.get("number"));
        }
        QFilter botpFilter = new QFilter("reimbursableamt", ">", 0);
        botpFilter = botpFilter.and("contract.contractstatus.number", "in", "04");
        customParam.put("customFilterStr", botpFilter.toSerializedString());
        showParameter.setCustomParams(customParam);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the project picker with the same distinct expense source entry ids, plus company, cost
     * company, applier, bill payer, payer type and this form's entity id. When supplier filtering
     * applies and there is no bill payer, it shows a tip and cancels the event if it is a
     * BeforeClickEvent.
     */
    private void addProject(EventObject evt) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParam = new HashMap<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection expCollection = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        Long[] entrySourceIds = null;
        if (expCollection != null) {
            entrySourceIds = expCollection.stream().map(row -> row.getLong("wbsrcentryid")).distinct().toArray(Long[]::new);
        }

        if (isFilterSup() && this.getModel().getValue("billpayerid") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择往来单位。", "PublicReimburseBillMobFormPlugin_3", "fi-er-formplugin", new Object[0]));
            if (evt instanceof BeforeClickEvent) {
                ((BeforeClickEvent)evt).setCancel(true);
            }

        } else {
            showParameter.setFormId("er_pub_drawproject_mb");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCloseCallBack(new CloseCallBack(this, "select_project_bill"));
            showParameter.setAppId("1GARA29DA8+R");
            customParam.put("entrySourceIds", Arrays.stream(entrySourceIds).toArray());
            customParam.put("sourceFormid", "projectBill");
            customParam.put("costCompany", ErCommonUtils.getPk(getModel().getValue("costcompany")));
            customParam.put("company", ErCommonUtils.getPk(getModel().getValue("company")));
            customParam.put("applierId", ErCommonUtils.getPk(getModel().getValue("applier")));
            customParam.put("formId", this.getView().getEntityId());
            customParam.put("billpayerid", ErCommonUtils.getPk(getModel().getValue("billpayerid")));
            customParam.put("billpayertype", getModel().getValue("billpayertype"));

            // The picker list is limited to source bills in status "E" whose currency equals this
            // bill's currency, so drawn amounts need no currency mixing.
            QFilter ruleFilter = new QFilter("billstatus", "=", "E");
            ruleFilter = ruleFilter.and("currency", "=", ErCommonUtils.getPk(model.getValue("currency")));
            customParam.put("customFilterStr", ruleFilter.toSerializedString());
            showParameter.setCustomParams(customParam);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the contract picker for either button. Unlike the other pickers, it always requires a
     * bill payer, whatever the supplier-filter parameter says. The clicked key chooses both the
     * framework flag sent to the picker and the callback id, which later selects the conversion
     * rule.
     */
    private void addReimContract(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParam = new HashMap<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection contractCollection = model.getEntryEntity("contractentry");
        Long[] sourceIds = null;
        Long[] entrySourceIds = null;
        DynamicObject billpayer = (DynamicObject)model.getValue("billpayerid");
        if (billpayer == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择往来单位。", "PrePayMobEdit_0", "fi-er-formplugin", new Object[0]));
        } else {
            showParameter.setFormId("er_pub_drawcontract_mb");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setAppId("1GARA29DA8+R");
            if ("btn_concontract_add".equals(key)) {
                showParameter.setCloseCallBack(new CloseCallBack(this, "select_concontract_bill"));
                customParam.put("frameworkcontract", Boolean.TRUE);
            } else {
                showParameter.setCloseCallBack(new CloseCallBack(this, "select_reimcontract_bill"));
                customParam.put("frameworkcontract", Boolean.FALSE);
            }

            // Distinct source entry ids and source contract ids of the existing contract rows are
            // sent separately; for example, two rows from contract 5 with entries 8 and 9 give
            // sourceIds [5] and entrySourceIds [8, 9].
            if (contractCollection != null) {
                entrySourceIds = contractCollection.stream().map((row) -> row.getLong("contractsrcentryid")).distinct().toArray(Long[]::new);
                sourceIds = contractCollection.stream().map((row) -> row.getLong("contractsid")).distinct().toArray(Long[]::new);
            }

            customParam.put("entrySourceIds", Arrays.stream(entrySourceIds).toArray());
            customParam.put("sourceIds", Arrays.stream(sourceIds).toArray());
            customParam.put("sourceFormid", "pubreimcontractBill");
            customParam.put("costCompany", ErCommonUtils.getPk(model.getValue("costcompany")));
            customParam.put("company", ErCommonUtils.getPk(model.getValue("company")));
            customParam.put("applier", ErCommonUtils.getPk(model.getValue("applier")));
            customParam.put("billpayer", ErCommonUtils.getPk(billpayer));
            showParameter.setCustomParams(customParam);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Reads the company-level parameter deciding whether upstream pickers must filter by supplier;
     * the company's primary key is the lookup key.
     */
    private boolean isFilterSup() {
        Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
        return SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        IDataModel model = this.getModel();
        String actionId = event.getActionId();
        if (StringUtils.equals(actionId, "select_project_bill")) {
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection)event.getReturnData();
            String botpId = "1118651014484977664";
            this.callRleAfterClosedCallBack(model, selectBill, "er_applyprojectbill", botpId, "select_project_bill");
        } else if (StringUtils.equals(actionId, "select_contract_bill")) {
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection)event.getReturnData();
            String botpId = "1169498026969047040";
            this.callRleAfterClosedCallBack(model, selectBill, "pmbs_contractpayitem", botpId, "select_contract_bill");
        } else if (StringUtils.equals(actionId, "select_concontract_bill")) {
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection)event.getReturnData();
            String botpId = "1584977819061053440";
            this.callRleAfterClosedCallBack(model, selectBill, "er_contractbill", botpId, "select_concontract_bill");
        } else if (StringUtils.equals(actionId, "select_reimcontract_bill")) {
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection)event.getReturnData();
            String botpId = "1576896511969905664";
            this.callRleAfterClosedCallBack(model, selectBill, "er_contractbill", botpId, "select_reimcontract_bill");
        } else if (StringUtils.equals(actionId, "er_draw_prepay_mb")) {
            ListSelectedRowCollection selectBill = (ListSelectedRowCollection)event.getReturnData();
            String botpId = "1132478843148526592";
            this.callRleAfterClosedCallBack(model, selectBill, "er_prepaybill", botpId, "er_draw_prepay_mb");
        }
    }


    /**
     * Does nothing for a null or empty selection. Otherwise it draws the selected rows into this
     * bill's entity type with the given rule. When the draw fails, resultList stays empty, so
     * nothing is pushed, but the view update and recalculations below still run.
     */
    private void callRleAfterClosedCallBack(IDataModel model, ListSelectedRowCollection selectBill, String entityNumber, String RuleId, String actionId) {
        if (selectBill != null && !selectBill.isEmpty()) {
            DrawArgs args = BotpDrawServiceUtil.buildDrawArgs(entityNumber, model.getDataEntityType().getName(), this.getView(), selectBill, RuleId);
            List<DynamicObject> resultList = Lists.newArrayListWithExpectedSize(4);
            ConvertOperationResult result = ConvertServiceHelper.draw(args);
            if (result.isSuccess()) {
                BotpDrawServiceUtil.dealResult(result, resultList, (BillEntityType)model.getDataEntityType());
            }

            for (DynamicObject bill : resultList) {
                // Rows drawn from contract pay items get their local amounts here: a zero exchange
                // rate is set to 1. Then amount times rate is rounded half-up (mode 4) to the
                // entry currency's precision. For example, 33.335 with rate 0, so rate 1, at
                // precision 2 gives 33.34 for both local amount fields.
                if (actionId.equals("select_contract_bill")) {
                    bill.getDynamicObjectCollection("expenseentryentity").stream().forEach(dynamicobject -> {
                        BigDecimal exchangerate = (BigDecimal) dynamicobject.get("exchangerate");
                        if (exchangerate.compareTo(BigDecimal.ZERO) == 0) {
                            dynamicobject.set("exchangerate", new BigDecimal("1"));
                        }

                        int amtprecision = ((DynamicObject) dynamicobject.get("entrycurrency")).getInt("amtprecision");
                        BigDecimal expenseamount = ((BigDecimal) dynamicobject.get("expenseamount")).multiply((BigDecimal) dynamicobject.get("exchangerate")).setScale(amtprecision, 4);
                        dynamicobject.set("currexpenseamount", expenseamount);
                        dynamicobject.set("expeapprovecurramount", expenseamount);
                    });
                }
                ((IBillModel)model).push(bill);
            }

            this.getView().updateView();
            // Receive amounts are refreshed only when account rows exist. The write-off type comes
            // from the company's loan check type and falls back to the current write-off type when
            // there is no company or the value is empty.
            DynamicObjectCollection accountEntries = model.getEntryEntity("accountentry");
            if (!accountEntries.isEmpty()) {
                DynamicObject company = (DynamicObject)this.getModel().getValue("company");
                Object woType = null;
                if (company != null) {
                    woType = ErCommonUtils.getLoanCheckType(Long.parseLong(company.getPkValue().toString()));
                }

                if (woType == null || woType.toString().isEmpty()) {
                    woType = WriteOffTypeEnum.CURR_WO.getValue();
                }

                WriteOffMoneyUtils.refreshReceiveAmount(model, woType.toString(), this.getView());
            }

            // Contract and project draws update contact info and contract write-off. When
            // writefftype is "1" and contract rows exist, each row's current write amount is
            // refreshed from its own contractwriteoff by row index, before the write-off view is
            // redrawn.
            if ("select_concontract_bill".equals(actionId) || "select_reimcontract_bill".equals(actionId) || "select_project_bill".equals(actionId)) {
                PublicBillUtil.setExpContactInfo(model, this.getView());
                PublicBillUtil.writeOffContract(model, PublicContractWriteOffFields.getInstance());
                String writeOffType = (String)model.getValue("writeofftype");
                if ("1".equals(writeOffType) && model.getEntryRowCount("contractentry") > 0) {
                    DynamicObjectCollection contracts = model.getEntryEntity("contractentry");

                    for(int i = 0; i < contracts.size(); ++i) {
                        PublicBillUtil.refreshContractCurrWriteAmount(model, contracts.get(i).getBigDecimal("contractwriteoff"), i);
                    }
                }

                PublicBillUtil.updateContractWriteoffView(model, this.getView());
            }

            // A prepay draw rebuilds the write-off info, re-evaluates whether the write-off
            // section is shown, and redraws only the writeoffmoney entry.
            if ("er_draw_prepay_mb".equals(actionId)) {
                PublicBillUtil.refreshWriteOffInfo(model);
                ErReimburseUpRequestMobPlugin.hiddenOrShowWriteOff(model, this.getView(), false);
                this.getView().updateView("writeoffmoney");
            }
        }
    }
}
