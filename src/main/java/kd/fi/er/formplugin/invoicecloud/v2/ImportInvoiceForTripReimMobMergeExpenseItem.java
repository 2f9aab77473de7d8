/*
 * Mobile trip-reimbursement item form plugin that plugs trip-specific services into the inherited
 * invoice import flow. It reports the TripItem bill type, builds the mobile trip entry creation
 * service and the trip item mapping service for the currently selected item, and supplies an
 * incremental merge service. A click on "invoice_add" starts the mobile import. A click on
 * "importinvoicemergebyitem" first checks the required trip fields and then sets "editentry". When
 * the mobile import page closes, the returned JSON is logged, parsed and applied to the parent
 * view's model, and its attachments are saved. Edits to tax or item in/out amounts trigger
 * recalculation helpers.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripEntryEntityServiceImplForMob;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingTripItemForMobImpl;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 行程合并报销明细
 */
public class ImportInvoiceForTripReimMobMergeExpenseItem extends AbstractImportInvoiceForReimMobByItemEntry {
    /**
     * Used for reflection failures in requiredProps and for tracing returned data in
     * closedCallBack.
     */
    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimMobMergeExpenseItem.class);

    /**
     * Property keys checked in this order before the merge-by-item action; the first null value
     * stops the check.
     */
    private static final String[] requiredProps = {"from", "to", "startdate", "enddate", "vehicles", "tripexpenseitem"};

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }



    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // The mobile trip entry service works on this form's model and is told which item is
        // selected, so created rows follow that item.
        CreateTripItemEntryServiceImpl createExpenseItemEntryServiceImpl =
                new CreateTripEntryEntityServiceImplForMob(invoiceContext,getModel());
        createExpenseItemEntryServiceImpl.setCurSelectedItem(getSelectedItem());
        return createExpenseItemEntryServiceImpl;
    }

    @Override
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // The mapping service also receives the selected item, so mapping and creation share the
        // same item.
        return new MappingTripItemForMobImpl(invoiceContext,getSelectedItem());
    }

    @Override
    protected int getCurrentIndex() {
        return getModel().getEntryCurrentRowIndex("entryentity");
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the two keys that click dispatches on; any other control key does nothing
        // there.
        this.addClickListeners("importinvoicemergebyitem", "invoice_add");
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Sources that are not controls fall through with no action.
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if (StringUtils.equals(key, "invoice_add")) {
                importInvoiceMob("invoice_add");
            } else if (StringUtils.equals(key, "importinvoicemergebyitem")) {
                //必填字段提示
                if (!requiredProps(this.getModel(), requiredProps)) {
                    return;
                }
                // Only reached after all six properties are non-null.
                this.getModel().setValue("editentry", "4");
            }
        }

    }

    /**
     * Only null counts as missing, so any non-null value passes; it returns false at the first
     * missing property after showing one tip for it.
     */
    private boolean requiredProps(IDataModel model, String[] props) {
        for (String propName : props) {
            IDataEntityProperty property = model.getProperty(propName);
            Object propValue = model.getValue(propName);
            if (propValue == null) {
                String displayNameStr = null;
                try {
                    // The display name is fetched reflectively from the property's runtime class;
                    // on failure the error is logged and the name stays null, so String.format
                    // puts "null" into the tip.
                    LocaleString displayName = (LocaleString) property.getClass().getMethod("getDisplayName").invoke(property);
                    displayNameStr = displayName.getLocaleValue();
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    log.error(e);
                }
                getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "ImportInvoiceForTripReimMobMergeExpenseItem_0", "fi-er-formplugin"), displayNameStr));
                return false;
            }
        }
        return true;
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only the mobile import action is processed here; handleDeleteAttachment below runs for
        // every closed callback.
        String actionId = event.getActionId();
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            // Only a JSONObject result is parsed; otherwise the simulator path runs when both the
            // intranet flag and the mobile simulator setting are on.
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                        ResManager.loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2", "fi-er-formplugin"),
                        String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s", "ImportInvoice_3", "fi-er-formplugin"),
                                importInvoiceReturnData.toJSONString()));
                // Round-trips through a JSON string so fastjson binds the data into
                // SimpleXhInvoiceVO.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // Invoices are applied to the parent view's model; on a false result the page
                    // rule runs and attachment saving is skipped.
                    if(!handleXhInvoice(this,simpleXhInvoiceVO,this.getView().getParentView().getModel())){
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
                // Attachments are saved even when the invoice data is null or empty.
                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                InvoicePluginUtils.mobTest(this, returnData);
            }
            // Reached on every path of this action except the early return, which calls the same
            // rule itself.
            invoiceDeletePageRule(isDeleting());
        }
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
    }

    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // Ignores the passed entity and reads "company" from this form's own model.
        return (DynamicObject) getModel().getValue("company");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Casts every source to Control; only "invoice_add" runs the import check before the
        // click.
        Control cot = (Control) evt.getSource();
        String key = cot.getKey();
        if (StringUtils.equals(key, "invoice_add")) {
            checkInvoiceImport(evt, key);
        }
    }

    @Override
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int index) {
        // Always builds the merge service on this form's model with the flag set to true, whatever
        // the index.
        return new IncrementalMergeExpenseOrTripItemInvoiceServiceImp(invoiceContext,this.getModel(), true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The super call runs first, so inherited change handling happens before the amount
        // helpers.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        switch (name) {
            case "taxamount":
                // Only the first entry of the change set is used, with its row and parent row
                // indices.
                AmountChangeUtil.updateInOutAmount(getModel(),valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(), ChangeField.TAX_AMOUNT);
                break;
            case "iteminoutamount":
                // An item in/out amount edit refreshes the invoice offset and out amount on the
                // view for that row.
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(getView(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex());
                break;
            default:
                break;
        }
    }

    @Override
    protected String getClickKey() {
        // Same key as the import button handled in click.
        return "invoice_add";
    }
}
