/*
 * Adds supplement-invoice behaviour to a trip reimbursement bill form. It expands the invoice
 * area, opens a modal supplement page, and guards closing after invoices were imported or deleted.
 * Two page-cache flags ("1"/"0") record those changes. beforeClosed turns them into a prompt, and
 * confirmCallBack either runs the saveinvoice operation or marks the close as allowed.
 * afterDoOperation clears the flags after a successful save or stores noClose after a failed one.
 * The flags and the expanded container apply only when needsuppleinvoice is true and the bill
 * status is outside the locked set.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * 差旅报销单补充发票
 **/
public class ImportInvoiceForTripReimPCSupplementPlugin extends AbstractBillPlugIn {

    /**
     * Operation key of the save started from the close prompt, and also the option variable that
     * afterDoOperation reads to tell that a save came from that prompt.
     */
    private static final String SAVESUPPLEMENTINVOICE = "saveinvoice";
    /**
     * Serves as the confirm callback id, the page-cache key and the cache value that lets the next
     * close go through.
     */
    private static final String CLOSE = "close";
    private static final String IMPORTINVOICE = "importInvoice";
    private static final String DELETEINVOICE = "deleteInvoice";
    /**
     * Bill statuses for which supplement handling is off; a blank status is read as "A", which is
     * in this set.
     */
    private static final Set<String> LOCKSUPPLEMENTSTATUSSET = Collections
            .unmodifiableSet(Sets.newHashSet("A", "B", "C", "D", "H", "I"));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar is only listened to when the form has it; the supplementinvoice item is
        // always registered.
        if (getControl("advcontoolbarap31") != null) {
            addItemClickListeners("advcontoolbarap31");
        }
        addItemClickListeners("supplementinvoice");
    }

    @Override
    public void afterBindData(EventObject e) {
        String billStatus = (String) this.getModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        boolean needsuppleinvoice = (Boolean) this.getModel().getValue("needsuppleinvoice");
        AdvContainer invoiceAdvContainer = this.getControl("invoice_entry_container");
        // Example: a blank status becomes "A" and the container stays collapsed; a status outside
        // the set with needsuppleinvoice true expands it.
        if (!LOCKSUPPLEMENTSTATUSSET.contains(billStatus) && needsuppleinvoice) {
            invoiceAdvContainer.setCollapse(false);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Turning automapinvoice on clears needsuppleinvoice; turning it off leaves
        // needsuppleinvoice unchanged.
        if (StringUtils.equals(key, "automapinvoice") && (Boolean)e.getChangeSet()[0].getNewValue()) {
            this.getModel().setValue("needsuppleinvoice", false);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "supplementinvoice")) {
            showTripSupPage();
        }
    }

    private void showTripSupPage() {
        Map map = new HashMap();
        map.put("formId", "er_tripinvoicesup");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        // The supplement page receives the current number of trip rows as TRIP_COUNT, and its
        // closing is reported back under the callback id supplementinvoice.
        showParameter.setCustomParam("TRIP_COUNT", this.getModel().getEntryRowCount("tripentry"));
        showParameter.setCloseCallBack(new CloseCallBack(this,"supplementinvoice"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Answers the prompt shown by beforeClosed. On Yes the save runs with both option
        // variables set so afterDoOperation can recognise it; any other answer caches CLOSE so the
        // next beforeClosed lets the view close without saving.
        if (StringUtils.equals("close",messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(SAVESUPPLEMENTINVOICE,"true");
                operateOption.setVariableValue(CLOSE, "true");
                this.getView().invokeOperation(SAVESUPPLEMENTINVOICE, operateOption);
            } else {
                this.getPageCache().put(CLOSE, CLOSE);
            }
            // close() fires beforeClosed again, which now finds a cached value instead of
            // prompting a second time.
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        StringBuilder info = invoiceChangeInfo();
        if (info.length() != 0) {
            info.append(",")
                    .append(ResManager.loadKDString("单据未保存，确定是否保存修改。", "ImportInvoiceForDailyReimPCSupplementPlugin_6", "fi-er-formplugin", new Object[0]));
            // A missing entry means no answer yet, so the prompt is shown and this close is
            // cancelled. "close" allows the close, while any other value, such as noClose from a
            // failed save, cancels it. The entry is then removed so a later close prompts again.
            String close = this.getPageCache().get(CLOSE);
            if (close == null) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE, this);
                this.getView().showConfirm(info.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                e.setCancel(true);
            } else {
                if (!StringUtils.equals(close, CLOSE)) {
                    e.setCancel(true);
                }
                this.getPageCache().remove(CLOSE);
            }
        }
    }

    /**
     * Import only gives the imported message, and delete only gives the deleted message. Both
     * together replace the text with the single modified message. An empty result lets
     * beforeClosed pass the close.
     */
    protected StringBuilder invoiceChangeInfo() {
        StringBuilder info = new StringBuilder();
        if (this.isImportInvoice()) {
            info.append(ResManager.loadKDString("已导入发票", "ImportInvoiceForDailyReimPCSupplementPlugin_3", "fi-er-formplugin", new Object[0]));
        }

        if (this.isDeleteInvoice()) {
            if (info.length() != 0) {
                info = new StringBuilder();
                info.append(ResManager.loadKDString("发票信息已修改。", "ImportInvoiceForDailyReimPCSupplementPlugin_4", "fi-er-formplugin", new Object[0]));
            } else {
                info.append(ResManager.loadKDString("已删除发票", "ImportInvoiceForDailyReimPCSupplementPlugin_5", "fi-er-formplugin", new Object[0]));
            }
        }

        return info;
    }
    protected boolean isImportInvoice() {
        String importInvoiceType = this.getPageCache().get(IMPORTINVOICE);
        // A missing cache entry and "0" both count as false.
        return StringUtils.equals(importInvoiceType, "1");
    }

    protected boolean isDeleteInvoice() {
        String deleteInvoiceType = this.getPageCache().get(DELETEINVOICE);
        return StringUtils.equals(deleteInvoiceType, "1");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), SAVESUPPLEMENTINVOICE)) {
            // A successful save resets both flags so the following close does not prompt. A failed
            // save started from the prompt stores noClose, which makes beforeClosed cancel the
            // close.
            if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.setDeleteInvoice(false);
                this.setImportInvoice(false);
            } else if (Boolean.parseBoolean(((Save) afterDoOperationEventArgs.getSource()).getOption().getVariables().get(SAVESUPPLEMENTINVOICE))) {
                this.getPageCache().put(CLOSE, "noClose");
            }
        }
    }

    protected void setImportInvoice(boolean bool) {
        String billStatus = (String) this.getModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        boolean needsuppleinvoice = (Boolean) this.getModel().getValue("needsuppleinvoice");
        // When the status is locked or needsuppleinvoice is false, the cache is left unchanged and
        // any earlier value stays.
        if (!LOCKSUPPLEMENTSTATUSSET.contains(billStatus) && needsuppleinvoice) {
            this.getPageCache().put(IMPORTINVOICE, bool ? "1" : "0");
        }
    }

    protected void setDeleteInvoice(boolean bool) {
        String billStatus = (String) this.getModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        boolean needsuppleinvoice = (Boolean) this.getModel().getValue("needsuppleinvoice");
        if (!LOCKSUPPLEMENTSTATUSSET.contains(billStatus) && needsuppleinvoice) {
            this.getPageCache().put(DELETEINVOICE, bool ? "1" : "0");
        }
    }
}
