/*
 * Mobile plugin for adding invoices to chosen expense entries after a bill has been submitted.
 * Clicking btn_suppleinvoice opens a floating selection form and sets a page-cache flag. When that
 * form closes with a non-empty map, importInvoiceMob starts the mobile invoice import, and an
 * "IMPORT_INVOICE_IN_MOB" return is parsed, handled, and its attachments saved and cleaned up.
 * getSelectedItems rebuilds the chosen expense rows from a JSON entry in the page cache, which
 * both check and loadAfterProcessUpdateData depend on. check can reject mixed invoice types.
 * loadAfterProcessUpdateData links the new invoice entries to the chosen rows and then invokes the
 * saveinvoice operation.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.util.SimpleRelateExpenseOrTripItemAndInvoiceUtil;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.PropBo;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForSupplementMobPlugin extends AbstractImportInvoiceSupplementMobPlugin {

    private static final Log log = LogFactory.getLog(ImportInvoiceForSupplementMobPlugin.class);
    /**
     * Serves as the default form id, the close-callback action id, and the page-cache key for the
     * selected rows.
     */
    private static String ER_REIMBURSE_SUPPLEMENT = "er_reimburse_supplement";
    @Override
    public boolean check(InvoiceContext invoiceContext) {
        // Applies only when the configuration requires one invoice type per expense item;
        // returning true means the import was rejected, after the invoice list has been cleared
        // and a tip shown.
        if (ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice()) {
            List<DynamicObject> selectedItems = getSelectedItems();
            DynamicObject bill = this.getView().getModel().getDataEntity(true);
            Map<Long, Set<Long>> expenseInvoiceMap = InvoiceUtils.
                    getInvoiceItemColl(bill, "invoiceandexpense", "expenseentryid", "invoiceentryid");
            DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
            Set<String> importTypes = invoiceContext.getInvoiceVOs().stream().map(InvoiceVO::getInvoiceType).collect(Collectors.toSet());
            // If the import itself holds two types, for example one special and one ordinary VAT
            // invoice, every selected row is reported.
            if (importTypes.size() > 1) {
                invoiceContext.getInvoiceVOs().clear();
                DynamicObjectCollection expenseEntry = this.getModel().getEntryEntity("expenseentryentity");
                // Primary keys are cast to Long and matched against the expense entry rows to find
                // their positions.
                List<Long> idList = selectedItems.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toList());
                List<String> indexs = new ArrayList<>();
                for (int index = 0; index < expenseEntry.size(); index++) {
                    Long pkValue = (Long) expenseEntry.get(index).getPkValue();
                    if (idList.contains(pkValue)) {
                        // Row numbers are 1-based; selected rows at indexes 0 and 2 appear as
                        // "1,3".
                        indexs.add(String.valueOf(index + 1));
                    }
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行费用明细对应的发票必须是同一类型的发票。",
                        "ImportInvoiceForDailyReimPCWithoutExpenseItem_3", "fi-er-formplugin"), String.join(",", indexs.toArray(new String[0]))));
                return true;
            }
            // 同时判断数据库中存在的发票类型
            for (int index = 0; index < selectedItems.size(); index++) {
                DynamicObject dynamicObject = selectedItems.get(index);
                Long pkValue = (Long) dynamicObject.getPkValue();
                Set<Long> invoiceEntryIds = expenseInvoiceMap.get(pkValue);
                // Rows with no linked invoices are skipped, since the import alone was already
                // checked above.
                if (invoiceEntryIds == null || invoiceEntryIds.size() == 0) {
                    continue;
                }
                // Collects the types of invoices already linked to this row through
                // invoiceandexpense.
                Set<String> invoiceTypes = invoices.stream().filter(m -> invoiceEntryIds.contains(m.getLong("id")))
                        .map(m -> m.getString("invoicetype"))
                        .collect(Collectors.toSet());
                // Adds the at most one imported type; a row already linked to type A that receives
                // type B gives a set of size 2 and is rejected.
                invoiceTypes.addAll(invoiceContext.getInvoiceVOs().stream().map(m -> m.getInvoiceType()).collect(Collectors.toSet()));
                if (invoiceTypes.size() > 1) {
                    invoiceContext.getInvoiceVOs().clear();
                    // The reported number is the row's position in the selection list, not its row
                    // in expenseentryentity.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行费用明细对应的发票必须是同一类型的发票。",
                            "ImportInvoiceForDailyReimPCWithoutExpenseItem_3", "fi-er-formplugin"), index + 1));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext invoiceContext) {
        // Runs the parent's update first, which is expected to fill the invoice entry BOs used
        // below.
        super.loadAfterProcessUpdateData(invoiceContext);
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        if (invoiceEntryBOs == null || invoiceEntryBOs.size() == 0) {
            log.error("没有选择待后补发票的费用明细分录, 或是没有发票导入");
            return;
        }
        // These are the ids of the invoice entry rows created by this import.
        Set<Long> newInvoiceIds = invoiceEntryBOs.stream().map(v -> v.getEntryId()).collect(Collectors.toSet());
        List<DynamicObject> selectedItems = getSelectedItems();
        Set<Long> entryIds = selectedItems.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
        // Mapping stops with an error log when there are no selected rows, no new entries, or no
        // imported invoices.
        if (CollectionUtils.isEmpty(entryIds) || newInvoiceIds.size() == 0 || CollectionUtils.isEmpty(invoiceContext.getInvoiceVOs())) {
            log.error("没有选择待后补发票的费用明细分录, 或是没有发票导入");
            return;
        }
        // 发票导入开关打开
        InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), new String[]{"automapinvoice"});
        // 构造映射关系
        List<PropBo> propBos = new ArrayList<>(invoiceEntryBOs.size());
        // Builds one PropBo per new invoice entry, carrying its entry id and serial number for
        // buildMapinfo.
        for (int i = 0; i < invoiceEntryBOs.size(); i++) {
            PropBo propBo = new PropBo();
            propBo.setInvoiceEntryId(invoiceEntryBOs.get(i).getEntryId());
            propBo.setSerialNo(invoiceEntryBOs.get(i).getSerialNo());
            propBos.add(propBo);
        }
        // 构造导入关系
        InvoiceUtils.buildMapinfo(this.getModel(), entryIds, propBos);
        // 设置费用明细上的发票信息
        SimpleRelateExpenseOrTripItemAndInvoiceUtil.refreshExpenseField(this.getModel(), this.getBillOfInvoice(), entryIds, newInvoiceIds);
        OperateOption operateOption = OperateOption.create();
        // Saves only after the mappings and expense fields are set in the model, so the saved bill
        // includes the links.
        this.getView().invokeOperation("saveinvoice", operateOption);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Holds the new value of whichever property changed, read from the first change-set entry
        // only.
        Object automapinvoice = e.getChangeSet()[0].getNewValue();
        // When needsuppleinvoice is switched on, automapinvoice is set to "0" and the user is told
        // invoices can be added after approval.
        if ("needsuppleinvoice".equals(propName) && Boolean.parseBoolean(automapinvoice.toString())) {
            this.getModel().setValue("automapinvoice", "0");
            String str = ResManager.loadKDString("按钮开启后，可在单据审核通过之后补发票。", "ImportInvoiceForSupplementReimMobPlugin_1", "fi-er-formplugin");
            this.getView().showTipNotification(str);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers the supplement button as the only click listener in this plugin.
        addClickListeners("btn_suppleinvoice");
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            // Clicks from other controls fall through without action.
            switch (key) {
                case "btn_suppleinvoice":
                    MobileFormShowParameter showSupplementParameter = new MobileFormShowParameter();
                    String formId = ER_REIMBURSE_SUPPLEMENT;
                    // Daily reimbursement bills open their own supplement form; all other bills
                    // use er_reimburse_supplement.
                    if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())) {
                        formId = "er_dailyreimburse_supple";
                    }
                    showSupplementParameter.setFormId(formId);
                    showSupplementParameter.getOpenStyle().setShowType(ShowType.Floating);
                    // The action id is always ER_REIMBURSE_SUPPLEMENT, whichever form opens, so
                    // closedCallBack matches both forms.
                    showSupplementParameter.setCloseCallBack(new CloseCallBack(this, ER_REIMBURSE_SUPPLEMENT));
                    this.getView().showForm(showSupplementParameter);
                    // Flags that a supplement session has started on this page.
                    this.getPageCache().put("supplementinvoice", "true");
                    break;
            }
        }
    }

    @Override
    protected String getCloseCallBackKey() {
        return "btn_suppleinvoice";
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object result = event.getReturnData();
        // A closed selection form with an empty or non-map result starts no import.
        if (ER_REIMBURSE_SUPPLEMENT.equals(actionId) && result instanceof Map && !((Map) result).isEmpty()) {
            importInvoiceMob("btn_suppleinvoice");
        } else if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST
                        , ""
                        , ResManager.loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2",
                                "fi-er-formplugin")
                        , String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s", "ImportInvoice_3",
                                        "fi-er-formplugin"),
                                importInvoiceReturnData.toJSONString()));
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, this.getModel())) {
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
                //保存原始凭证到交易单据上
                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                InvoicePluginUtils.mobTest(this, returnData);
            }
            log.info("导入发票，刷新按钮控件");
            invoiceDeletePageRule(isDeleting());
            // After the page rules are refreshed, the attachment deletions in the close event are
            // also handled.
            InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
        }
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // 设置invoicentry 为可见
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        // With no invoice rows, visibility and the icon are left as they are.
        if (collection.size() > 0) {
            this.getView().setVisible(true, "invoiceentry");
            Vector vector = this.getView().getControl("vectorap111");
            if (vector != null) {
                // Switches the toggle icon to its collapse glyph to match the now-visible entry
                // list.
                vector.setFontClass("kdfont kdfont-shouqi7");
            }
        }
    }

    /**
     * Overridable: the bill kind is passed to refreshExpenseField when linking invoices.
     */
    protected BillOfInvoice getBillOfInvoice() {
        return BillOfInvoice.DailyReimburseBill;
    }

    @Override
    protected String getClickKey() {
        return "btn_suppleinvoice";
    }

    @Override
    protected List<DynamicObject> getSelectedItems() {
        // 获取选中分录
        String supplementEntryIds = this.getView().getPageCache().get(ER_REIMBURSE_SUPPLEMENT);
        // Returns an empty list when nothing is cached, which makes check skip the per-row loop
        // and loadAfterProcessUpdateData stop early.
        if (StringUtils.isEmpty(supplementEntryIds)) {
            return new ArrayList<>();
        }
        // The JSON map's values are zero-based row indexes into expenseentryentity and its keys
        // are not read; for example, a value of 2 selects the third row.
        Map<Long, Integer> supplementEntryMap = SerializationUtils.fromJsonString(supplementEntryIds, Map.class);
        List<DynamicObject> selectItems = new ArrayList<>(supplementEntryMap.size());
        DynamicObjectCollection expenseEntry = this.getModel().getEntryEntity("expenseentryentity");
        for (Map.Entry<Long, Integer> entry : supplementEntryMap.entrySet()) {
            int rowIndex = entry.getValue();
            // Each cached index must lie within the current expense rows.
            DynamicObject dynamicObject = expenseEntry.get(rowIndex);
            selectItems.add(dynamicObject);
        }

        return selectItems;
    }

}
