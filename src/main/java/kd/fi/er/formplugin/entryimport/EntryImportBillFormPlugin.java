/*
 * Adds rows imported from a spreadsheet into an entry grid of the current expense bill. Clicking
 * one of six import operations opens the er_entryimport dialog modally. When that dialog closes
 * with data, the plugin opens a progress form and runs the matching row handler on a background
 * task. The task and the progress form share state through the page cache: task_percent reports
 * progress and task_error carries error text. When the progress form closes, the plugin refreshes
 * the view and shows any collected errors.
 */
package kd.fi.er.formplugin.entryimport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.entryimport.datahandle.AbstractEntryModelDataHandler;
import kd.fi.er.formplugin.entryimport.service.EntryImportServiceFactory;

import org.apache.commons.lang3.StringUtils;

public class EntryImportBillFormPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog("EntryImportBillFormPlugin");
    private static final String EXP_ENTRYIMPORTOP = "expentryimport";
    private static final String EXP_ENTRY = "expenseentryentity";
    private static final String ACC_ENTRYIMPORTOP = "accentryimport";
    private static final String ACC_ENTRY = "accountentry";
    private static final String TRIP_ACCENTRYIMPORTOP = "tripaccentryimport";
    private static final String TRIP_ENTRYENTITYIMPORTOP = "tripgridentryimport";
    private static final String TRIP_ACCENTRY = ACC_ENTRY;
    private static final String TRIP_ENTRYENTITY = "entryentity";
    private static final String ASSET_ENTRYENTITY = "assetentry";

    private static final String RULEENTRY_IMPORTOP="ruleentryimport";

    private static final String ASSET_IMPORTOP="assetentryimport";

    /**
     * Maps each toolbar operation key to the action id of the dialog's close callback, so
     * closedCallBack can tell which import finished. Its values are also the set of action ids
     * that closedCallBack treats as import results.
     */
    private static final Map<String, String> ENTRYOP_TO_ACTID = new HashMap(2);
    /**
     * Maps each operation key to the entry entity the rows go into, passed to the import dialog as
     * BillEntryId. Both trip-account and account imports target the same account entry.
     */
    private static final Map<String, String> ENTRYOP_TO_ENTRYID = new HashMap(2);

    static {
        ENTRYOP_TO_ACTID.put("expentryimport", "er_entryimport");
        ENTRYOP_TO_ACTID.put("accentryimport", "er_accentryimport");
        ENTRYOP_TO_ACTID.put("tripaccentryimport", "er_tripaccentryimport");

        ENTRYOP_TO_ACTID.put(RULEENTRY_IMPORTOP, "er_shareentryimport");

        ENTRYOP_TO_ACTID.put("tripgridentryimport", "er_tripgridentryimport");
        ENTRYOP_TO_ACTID.put(ASSET_IMPORTOP,"er_assetentryimport");

        ENTRYOP_TO_ENTRYID.put("expentryimport", EXP_ENTRY);
        ENTRYOP_TO_ENTRYID.put("accentryimport", ACC_ENTRY);
        ENTRYOP_TO_ENTRYID.put("tripaccentryimport", ACC_ENTRY);
        ENTRYOP_TO_ENTRYID.put(RULEENTRY_IMPORTOP,"expenseentryentity_rule");
        ENTRYOP_TO_ENTRYID.put("tripgridentryimport", TRIP_ENTRYENTITY);
        ENTRYOP_TO_ENTRYID.put(ASSET_IMPORTOP,"assetentry");
    }

    /**
     * Only clicks on these toolbars reach itemClick, so an import button on any other toolbar
     * would be ignored.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"advcontoolbarap3","receiveentrytoolbar","advcontoolbarap2","doing_advcontoolbarap","trip2advtoolbar","advcontoolbarap31"});
    }

    /**
     * Any of the six import keys opens the same dialog modally, differing only in the entry id and
     * callback action id taken from the two maps; other keys fall through with no effect.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String optKey = evt.getOperationKey();
        switch(optKey) {
            case "expentryimport":
            case "accentryimport":
            case "ruleentryimport":
            case "tripaccentryimport":
            case "tripgridentryimport":
            case "assetentryimport":
                FormShowParameter showForm = new FormShowParameter();
                showForm.setFormId("er_entryimport");
                showForm.getOpenStyle().setShowType(ShowType.Modal);
                // The bill's entity type name tells the dialog which bill form it is importing
                // for.
                String billFormId = this.getModel().getDataEntityType().getName();
                logger.info("\u5206\u5f55\u5bfc\u5165 >>> \u5355\u636eid: " + billFormId);
                HashMap params = new HashMap();
                params.put("BillFormId", billFormId);
                params.put("BillEntryId", ENTRYOP_TO_ENTRYID.get(optKey));
                showForm.setCustomParams(params);
                // The close callback id comes from ENTRYOP_TO_ACTID, which is what lets
                // closedCallBack pick a handler later.
                showForm.setCloseCallBack(new CloseCallBack(this, ENTRYOP_TO_ACTID.get(optKey)));
                this.getView().showForm(showForm);
                break;
            default:
                break;
        }
    }

    /**
     * Handles two kinds of close: the progress form, and the import dialog returning parsed rows.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Once the progress form closes, the background import is over. The pay-amount label is
        // refreshed only if this bill has it. updateView pushes the model changes made off the UI
        // thread to the client. task_percent is cleared so a later import starts fresh, and
        // task_error is shown once and then removed.
        if ("er_progressbar".equals(actionId)) {
            if (this.getControl("totalencashamountlabel") != null) {
                WriteOffMoneyUtils.showPayAmount(this.getModel(), (Label)this.getControl("totalencashamountlabel"));
            }

            this.getView().getPageCache().put("isImport", "true");
            this.getView().updateView();
            this.getView().getPageCache().remove("task_percent");
            String taskError = this.getView().getPageCache().get("task_error");
            if (StringUtils.isNotBlank(taskError)) {
                this.getView().showMessage(ResManager.loadKDString("\u90e8\u5206\u6570\u636e\u5bfc\u5165\u5f02\u5e38\uff0c\u8be6\u60c5\u5982\u4e0b\u3002", "EntryImportBillFormPlugin_1", "fi-er-formplugin", new Object[0]), taskError, MessageTypes.Default);
                this.getView().getPageCache().remove("task_error");
            }
        }

        // A null return (the dialog closed without data) starts neither the progress form nor the
        // background task.
        if (ENTRYOP_TO_ACTID.values().contains(actionId)) {
            Map<String, Object> returnData = (Map<String,Object>)e.getReturnData();
            if (returnData != null) {
                logger.info("EntryImport >> \u5bfc\u5165\u6570\u636e\u5185\u5bb9 >> " + SerializationUtils.toJsonString(returnData));
                IDataModel model = this.getModel();
                IFormView view = this.getView();
                IPageCache pageCache = this.getPageCache();
                // For shared-rule and asset imports, rows are applied right here on the calling
                // thread before the progress form opens. The background switch has no case for
                // these action ids, so the task only sets task_percent to 100.
                if (StringUtils.equals(actionId, "er_shareentryimport")) {
                    dealModelDataAfterEntryImport("expenseentryentity_rule",model, view, pageCache,returnData);
                }
                if (StringUtils.equals(actionId, "er_assetentryimport")) {
                    dealModelDataAfterEntryImport(ASSET_ENTRYENTITY,model, view, pageCache,returnData);
                }
                // The progress bar polls task_percent while the import runs in the background
                Map<String, Object> paramMap = new HashMap();
                paramMap.put("formId", "er_progressbar");
                paramMap.put("showType", ShowType.Modal);
                paramMap.put("needCallBack", Boolean.TRUE);
                ShowPageUtils.showWebForm(paramMap, this);
                // Runs the import under the caller's RequestContext so the handler's model and
                // cache calls act on this same bill page. model, view and pageCache are the
                // instances captured above.
                ThreadService.execute(new Runnable() {
                    public void run() {
                        try {
                            // Waits 500 ms before applying the data.
                            Thread.sleep(500L);
                            AbstractEntryModelDataHandler dataHandler = null;
                            switch(actionId) {
                                case "er_entryimport":
                                    dataHandler = EntryImportServiceFactory.getModelDataHandlerService(EXP_ENTRY);
                                    break;
                                case "er_accentryimport":
                                // Both account imports share the handler registered for the
                                // account entry.
                                case "er_tripaccentryimport":
                                    dataHandler = EntryImportServiceFactory.getModelDataHandlerService(ACC_ENTRY);
                                    break;
                                case "er_tripgridentryimport":
                                    dataHandler = EntryImportServiceFactory.getModelDataHandlerService(TRIP_ENTRYENTITY);
                                    break;
                                default:
                                    break;
                            }

                            if (dataHandler != null) {
                                dataHandler.setEntryData(model, view, pageCache, returnData);
                                view.getActionResult();
                            }
                        } catch (Exception ex) {
                            EntryImportBillFormPlugin.logger.error("execute entryimport error:", ex);
                            // Keeps the first error already in task_error, such as per-row errors
                            // written by the handler, rather than overwriting it with this
                            // exception.
                            String error = pageCache.get("task_error");
                            if (error != null && !error.isEmpty()) {
                                return;
                            }

                            view.getPageCache().put("task_error", ex.getMessage());
                            return;
                        } finally {
                            // Set in finally so the progress form sees completion even when the
                            // handler throws.
                            pageCache.put("task_percent", "100");
                        }

                    }
                }, TaskType.ER_WORK_TASK, RequestContext.get());
            }
        }
    }

    /**
     * Applies returned rows synchronously with the handler registered for the given entry. It
     * follows the same error rule as the background task: an existing task_error is kept,
     * otherwise the exception message is stored. It always marks task_percent as 100.
     */
    private void dealModelDataAfterEntryImport(String entryEntityName,IDataModel model, IFormView view, IPageCache pageCache,Map<String, Object> returnData) {
        try {
            AbstractEntryModelDataHandler dataHandler = null;

            dataHandler = EntryImportServiceFactory.getModelDataHandlerService(entryEntityName);

            if (dataHandler != null) {
                dataHandler.setEntryData(model, view, pageCache, returnData);
                view.getActionResult();
            }
        }catch(Exception e){
            logger.error("execute entryimport error:", e.getMessage());
            String error = pageCache.get("task_error");
            if (error != null && !error.isEmpty()) {
                return;
            }

            view.getPageCache().put("task_error", e.getMessage());
            return;
        }finally{
            pageCache.put("task_percent", "100");}

    }
}
