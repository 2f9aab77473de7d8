/*
 * Extends mobile bill lists with workflow and trip-booking columns. A wrapped list data provider
 * computes extra data on each page fetch: next-auditor text for bills whose billstatus is not A,
 * D, H or I, and, for er_tripreqbill, the server-booking flag. That data goes into fields, and
 * packageData later reads them to format columns, so formatting depends on getData having run
 * first on the same instance. A click check also blocks pushing a project application from the
 * mobile list when its expense entries span more than one unit or cost company.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动端单据列表工作流信息扩展
 *
 */
public class ErBillAddWorkflowInfoMobPlugin extends AbstractMobListPlugin implements ClickListener {

    private static Log log = LogFactory.getLog(ErBillAddWorkflowInfoMobPlugin.class);

    /**
     * Maps bill id strings to next-auditor text. getNextAuditor replaces it only when a page has
     * qualifying bills, so a page without any keeps the previous map.
     */
    private Map<String, String> auditorsNameMap = new HashMap<>();

    /** 移动是否免审批*/
    private Boolean isnoApprova;
    /**
     * Set only when formId is er_tripreqbill, and then on every page fetch. Otherwise it stays
     * null.
     */
    private Boolean isEnableServer;
    /**
     * Captured before the provider exists so that getData and packageData can both branch on the
     * list's bill form.
     */
    private String formId;

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e){
        BillList billList = (BillList)e.getSource();
        //单据ID
        formId = billList.getBillFormId();
        e.setListDataProvider(new ListDataProvider(){

            @Override
            public DynamicObjectCollection getData(int arg0, int arg1) {
                // The page is fetched as normal, and the bill rows go back unchanged. The steps
                // below only fill the plugin's fields.
                DynamicObjectCollection billDatas = super.getData(arg0, arg1);
                //过滤出单据状态不为A、D、H、I的单据ID集合
                List<String> filterPkIds = billDatas.stream()
                        .filter(bill -> bill.containsProperty("billstatus") && !StringUtils.equalsAny(bill.get("billstatus").toString(), new CharSequence[]{"A", "D", "H", "I"}))
                        .map(bill -> {
                            return bill.get("id").toString();
                        }).collect(Collectors.toList());
                if(!filterPkIds.isEmpty()){
                    getNextAuditor(filterPkIds);
                }
                if ("er_tripreqbill".equals(formId)) {
                    //查询当前用户是否免审批及是否启用服务端预订
                    Long applierId = Long.valueOf(RequestContext.get().getUserId());
                    // The result is stored in isnoApprova. packageData runs the same whitelist
                    // check again for each row's applier.
                    isnoApprova = CommonServiceHelper.noApprovaWhiteList(applierId, "1");

                    // Resolved through the app cache on every page fetch, see getIsEnableServer.
                    isEnableServer = getIsEnableServer();
                }
                return billDatas;
            }
        });

    }

    @Override
    public void packageData(PackageDataEvent e){
        super.packageData(e);
        // Only column descriptors are formatted here.
        if(e.getSource() instanceof ColumnDesc){
            ColumnDesc columnDesc = (ColumnDesc)e.getSource();
            String colKey = columnDesc.getKey();

            if(formId.equals("er_tripreqbill")) {
                //对应移动列表的是否服务端预订
                if (colKey.equalsIgnoreCase("isenableserver")) {
                    // The same page-level flag is shown on every row.
                    e.setFormatValue(isEnableServer);
                } else if (colKey.equalsIgnoreCase("isnoapprovebook")) {
                    DynamicObject rowData = e.getRowData();
                    if (rowData != null ) {
                        Object applier = rowData.get("applier");

                        if (applier != null) {
                            // This runs a whitelist lookup for each formatted row. Rows with no
                            // applier keep their default format value.
                            e.setFormatValue(CommonServiceHelper.noApprovaWhiteList(ErCommonUtils.getPk(applier), "1"));

                        }

                    }
                }
            }

            //设置下一节点审批人组装字段的值
            if(colKey.equalsIgnoreCase("nextauditor") && auditorsNameMap != null && auditorsNameMap.size() > 0){
                // Rows with no entry in the map get a null format value. When the map is empty,
                // the column is not touched.
                String auditor = auditorsNameMap.get(e.getRowData().getPkValue().toString());
                e.setFormatValue(auditor);
            }
        }

    }

    /**
     * 获取下一节点审批人名称
     * @param billIds
     * @return
     */
    private Map<String, String> getNextAuditor(List<String> billIds){
        System.currentTimeMillis();
        // Sized to the number of bills and replaces the previous page's map.
        auditorsNameMap = new HashMap<>(billIds.size());
        //下一节点审批人名称
        Map<String, List<BizProcessStatus>> auditorsStatusMap= WorkflowServiceHelper.getBizProcessStatus(billIds.toArray(new String[billIds.size()]));
        auditorsStatusMap.forEach((k, v) -> {
            StringBuilder auditInfo = new StringBuilder();
            // Only the first status entry of each bill is used.
            BizProcessStatus bizProcessStatus = v.get(0);
            String auditor = bizProcessStatus.getParticipantName();
            String nodeName = bizProcessStatus.getCurrentNodeName();
            String statusName = bizProcessStatus.getProcessStatusName();
            // Process status "2" shows only the status name. Otherwise the text is "A | N" when
            // both auditor A and node N are present, either one alone, or an empty string.
            if(StringUtils.equals(bizProcessStatus.getProcessStatus(), "2")){
                auditInfo.append(statusName);
            }else if(StringUtils.isNotBlank(auditor) && StringUtils.isNotBlank(nodeName)){
                auditInfo.append(auditor).append(" | ").append(nodeName);
            }else{
                if(StringUtils.isNotBlank(auditor)){
                    auditInfo.append(auditor);
                }else if(StringUtils.isNotBlank(nodeName)){
                    auditInfo.append(nodeName);
                }
            }
            auditorsNameMap.put(k, auditInfo.toString());
        });

        return auditorsNameMap;
    }

    /**
     * 获取是否启用服务端预订
     *
     * @return
     */
    private Boolean getIsEnableServer() {
        String enableKey = "trip_flag_isEnableServer";
        String isEnableServer = ErCommonUtils.getKeyValueFromAppCache(enableKey, String.class);
        // Only a cached "1" or "true" skips the lookup. A cached "false", or no entry, recomputes
        // the flag and writes it back.
        if (isEnableServer != null && (isEnableServer.equals("1") || isEnableServer.equals("true"))) {
            return true;
        } else {
            Boolean isEnable = TripCommonUtil.reqBookIsEnableServer(Boolean.FALSE);
            // Stored as Boolean.toString, so a true result is read back as "true" on the next
            // call.
            ErCommonUtils.putKeyValueToAppCache(enableKey, isEnable.toString());
            return isEnable;
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only this button is registered, and beforeClick switches on its key.
        this.addClickListeners(new String[] {"btn_pushpulicreim"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        BillList list = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
        // With no row selected, nothing is checked and the click goes ahead.
        if (listSelectedRowCollection.size() > 0) {
            switch(key) {
                case "btn_pushpulicreim":
                        // Only the first selected row is checked, and its primary key must be a
                        // Long.
                        Long billId = (Long) listSelectedRowCollection.get(0).getPrimaryKeyValue();
                        QFilter qFilter = new QFilter("id", "=", billId);
                        // Returns one row per expense entry, so a bill with several entries yields
                        // several unit values.
                        DynamicObjectCollection bill = QueryServiceHelper.query("er_applyprojectbill", "expenseentryentity.entrywlunit", new QFilter[]{qFilter});
                        if (bill != null && bill.size() > 0) {
                            Set<Long> unitIdSet = (Set)bill.stream().map((v) -> {
                                // Entries without a unit map to 0, which counts as its own value
                                // in the set. Example: units 100, 100 and 0 give {100, 0}, size 2,
                                // and the push is cancelled.
                                return v.getLong("expenseentryentity.entrywlunit") != 0L ? v.getLong("expenseentryentity.entrywlunit") : 0L;
                            }).collect(Collectors.toSet());
                            if (unitIdSet != null && unitIdSet.size() > 1) {
                                this.getView().showErrorNotification(ResManager.loadKDString("移动端不支持立项多往来单位报销，请前往PC端进行操作。", "ERDailyloanMobileListPlugin_5", "fi-er-formplugin", new Object[0]));
                                // Cancelling stops the button's action, and the notification tells
                                // the user to use the PC client.
                                evt.setCancel(true);
                                return;
                            }
                        }

                        // The cost-company check runs only after the unit check has passed, using
                        // the same filter.
                        bill = QueryServiceHelper.query("er_applyprojectbill", "expenseentryentity.entrycostcompany", new QFilter[]{qFilter});
                        if (bill != null && bill.size() > 0) {
                            Set<Long> unitIdSet = (Set)bill.stream().map((v) -> {
                                return v.getLong("expenseentryentity.entrycostcompany") != 0L ? v.getLong("expenseentryentity.entrycostcompany") : 0L;
                            }).collect(Collectors.toSet());
                            if (unitIdSet != null && unitIdSet.size() > 1) {
                                this.getView().showErrorNotification(ResManager.loadKDString("移动端不支持立项多核算组织报销，请前往PC端进行操作。", "ERDailyloanMobileListPlugin_6", "fi-er-formplugin", new Object[0]));
                                evt.setCancel(true);
                                return;
                            }
                        }
                    break;
                default:
                    break;
            }
        }
    }

}
