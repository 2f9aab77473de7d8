/*
 * Validates toolbar clicks and operations on the selected contract bills before they run; each
 * failed rule shows a tip and cancels the event. beforeItemClick sends the five change buttons to
 * checkChangePush, which needs exactly one selected bill. It checks that bill's own fields, the
 * contract bills linked to it and its downstream bills, then stores the button key in the page
 * cache under "changeoOpType". beforeDoOperation applies the frozen and integrated-bill gates
 * first, then per-operation checks. docontractsign opens the er_contractsign modal, whose close is
 * handled by closedCallBack to sync attachments; import clicks and message-box replies go to
 * IscHelper.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang.StringUtils;

/**
 * The plugin keeps no per-instance state. The only value carried between events is the change type
 * written to the page cache by checkChangePush.
 */
public class ContractBillList extends AbstractListPlugin {
    /**
     * The five change-button keys double as the changeoOpType passed to checkChangePush. There,
     * bar_changed_frame skips the framework and pay-by-ratio rules, bar_changea and bar_changec
     * get the pay-by-ratio rule, and bar_changeb adds the tax-rate check.
     */
    private static final String BAR_CHANGEA = "bar_changea";
	private static final String BAR_CHANGEB = "bar_changeb";
	private static final String BAR_CHANGEC = "bar_changec";
	private static final String BAR_CHANGED = "bar_changed";
	private static final String BAR_CHANGED_FRAME = "bar_changed_frame";
    private static final String EXPENSEENTRYENTITY_SOURCEBILLNO = "expenseentryentity.wbsrcbillno";
    private static final String EXPENSEENTRYENTITY_WBSRCBILLTYPE = "expenseentryentity.wbsrcbilltype";
    private final static Log logger = LogFactory.getLog(ContractBillList.class);
    // Operations that integrated bills are not allowed to run
    private static String[] opkey = {"submit", "docontractsign", "updateconsign", "frozen", "unfrozen", "closebill",
            "pushtocontractstop"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These are the six keys that beforeItemClick switches on; the change buttons and
        // barstopbill are all registered here.
        addItemClickListeners("bar_changea","bar_changeb","bar_changec","bar_changed","bar_changed_frame","barstopbill");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    	String itemKey = evt.getItemKey();
        // Each change button passes its own key plus a localized title, which checkChangePush puts
        // into its framework and pay-by-ratio tips. barstopbill only gets the single-row check.
        switch (itemKey){
        	case "bar_changea":
        		this.checkChangePush(evt, BAR_CHANGEA,ResManager.loadKDString("\u53d8\u66f4\u91d1\u989d","ContractBillList_90", "fi-er-formplugin", new Object[0]));
        		break;
        	case "bar_changeb":
        		this.checkChangePush(evt, BAR_CHANGEB,ResManager.loadKDString("\u53d8\u66f4\u7a0e\u7387","ContractBillList_91", "fi-er-formplugin", new Object[0]));
        		break;
        	case "bar_changec":
        		this.checkChangePush(evt, BAR_CHANGEC,ResManager.loadKDString("\u6b64\u53d8\u66f4\u64cd\u4f5c","ContractBillList_92", "fi-er-formplugin", new Object[0]));
        		break;
        	case "bar_changed":
        		this.checkChangePush(evt, BAR_CHANGED,ResManager.loadKDString("\u53d8\u66f4\u5176\u4ed6","ContractBillList_93", "fi-er-formplugin", new Object[0]));
        		break;
        	case "bar_changed_frame":
        		this.checkChangePush(evt, BAR_CHANGED_FRAME,ResManager.loadKDString("\u53d8\u66f4\u6846\u67b6\u5408\u540c","ContractBillList_94", "fi-er-formplugin", new Object[0]));
        		break;
        	case "barstopbill":
	            // Keys are collected into a Set, so the count is of distinct bills. Zero or two or
	            // more distinct bills cancel the click.
	            Set<Object> ids = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
	            if (ids.size() != 1){
	            	getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u8fdb\u884c\u64cd\u4f5c\u3002","ContractBillList_1", "fi-er-formplugin", new Object[0]));
	                evt.setCancel(true);
	            }
	            break;
            default:
            	break;
        }
    }
    /**
     * Runs its checks in a fixed order: single selection, the bill's own fields, the tax-rate
     * rule, downstream bills by srcsourceid, then ContractUtil's on-way check. Each failure shows
     * one tip, cancels the click and returns. Later checks and the cache write are then skipped.
     */
    private void checkChangePush(BeforeItemClickEvent evt,String changeoOpType,String itemTitle) {
    	Set<Object> ids = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if (ids.size() != 1){
        	getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u8fdb\u884c\u64cd\u4f5c\u3002","ContractBillList_1", "fi-er-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        
        // The entity id comes from the list model, so the field query below reads the entity this
        // list shows rather than a fixed form id.
        IListView listView = (IListView)this.getView();
        String entityName = listView.getListModel().getEntityId();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();

        // After the size check there is one distinct key, so in practice this loop checks the one
        // selected bill.
        for(ListSelectedRow selectedRow : selectedRows) {
        	Object primaryKeyValues = selectedRow.getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id", "=", primaryKeyValues);
            // queryOne returns only the listed fields. sbilltype, frameworkcontract, paybyrata and
            // detailtype drive the three rules below.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "frameworkcontract,billno,paybyrata,stdbilltype,detailtype,sbilltype",
                    new QFilter[]{qFilter});
            // Integrated bills cannot be changed
            if("1".equals(dynamicObject.get("sbilltype"))) {
                // The tip reads billno so the user sees which bill is integrated.
                this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7\uff1a%1$s\u4e3a\u96c6\u6210\u5355\u636e\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u64cd\u4f5c\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002","ContractBillList_28", "fi-er-formplugin", new Object[0]),dynamicObject.getString("billno"))));
                evt.setCancel(true);
                return ;
            }
            // Any change button except bar_changed_frame is refused for a framework contract.
            // bar_changed_frame passes this check whatever the flag is.
            if(!BAR_CHANGED_FRAME.equals(changeoOpType) && dynamicObject.getBoolean("frameworkcontract")) {
            	this.getView().showTipNotification(String.format(ResManager.loadKDString("\u6846\u67b6\u5408\u540c\u4e0d\u652f\u6301%1$s\u3002","ContractBillList_95", "fi-er-formplugin", new Object[0]),itemTitle));
                evt.setCancel(true);
                return;
            }
            // Example: an apply-bill-type contract with paybyrata true is refused for bar_changea
            // or bar_changec. The same contract passes this check for bar_changeb or bar_changed.
            if(!BAR_CHANGED_FRAME.equals(changeoOpType) && "biztype_applybill".equals(dynamicObject.getString("detailtype")) 
            		&& dynamicObject.getBoolean("paybyrata") && (BAR_CHANGEA.equals(changeoOpType)||BAR_CHANGEC.equals(changeoOpType))) {
            	this.getView().showTipNotification(String.format(ResManager.loadKDString("\u6309\u6bd4\u4f8b\u652f\u4ed8\u5408\u540c\u6682\u65f6\u4e0d\u652f\u6301%1$s\u3002","ContractBillList_97", "fi-er-formplugin", new Object[0]),itemTitle));
                evt.setCancel(true);
                return;
            }
        }
        // Statuses are matched with String.contains against this comma list. A status "C" is
        // found, while "E" is not, so the bill passes.
        String OnWayCondition = "A,B,C,D";
        String selectedProperties = String.join(",","id","billstatus","stdbilltype","changetype");
        if(BAR_CHANGEB.equals(changeoOpType)) {
        	// A tax rate change is refused once an amount change has been made
        	String changetypes = "A,C";
        	// Finds contract bills whose expense entries point back to the selected bill through
        	// wbsrcbillid, limited to the listed statuses. Any one of them with changetype "A" or
        	// "C" refuses the tax-rate change.
        	QFilter qFilter = new QFilter("expenseentryentity.wbsrcbillid", "in", ids);
    		qFilter.and("billstatus", "in", Lists.newArrayList("A","B","C","D","E","J","I"));
    		QFilter[] filters = {qFilter};
        	DynamicObject[] loads = BusinessDataServiceHelper.load("er_contractbill", selectedProperties, filters);
        	// changetypes is also matched by contains. A loaded bill with changetype "C" sets the
        	// flag; one with "B" does not.
        	boolean boochangetype = Arrays.stream(loads).anyMatch(v -> changetypes.contains(v.getString("changetype")));
        	if(boochangetype) {
        		this.getView().showTipNotification(String.format(ResManager.loadKDString("\u5df2\u505a\u8fc7\u91d1\u989d\u53d8\u66f4\u7684\u5355\u636e\u4e0d\u53ef\u53d8\u66f4\u7a0e\u7387\u3002","ContractBillList_98", "fi-er-formplugin", new Object[0])));
                evt.setCancel(true);
                return;
        	}
        }
        
        // Counts contract bills created from the selected one (srcsourceid) whose status is in
        // OnWayCondition. One such bill is enough to refuse the change.
        DynamicObjectCollection prepayBills = QueryServiceHelper.query("er_contractbill", selectedProperties, new QFilter[]{new QFilter("srcsourceid", "in", ids)});
        long count = prepayBills.stream().filter(
                prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus"))
        ).count();
        if (count > 0) {
            this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("\u5b58\u5728\u672a\u5b8c\u6210\u7684\u4e0b\u6e38\u5355\u636e\uff0c\u8bf7\u5148\u5b8c\u6210\u6d41\u7a0b\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\u201c%1$s\u201d\u3002","ContractBillList_9", "fi-er-formplugin", new Object[0]),ResManager.loadKDString("\u53d8\u66f4","ContractBillList_96", "fi-er-formplugin", new Object[0]))));
            evt.setCancel(true);
            return;
        }


        
        // A second downstream check runs through ContractUtil over the selected rows, with the
        // same status list. It shows the same ContractBillList_9 tip when it finds any.
        List onwayids = ContractUtil.checkHasOnWayBills(selectedRows, OnWayCondition);
        if (onwayids.size() > 0) {
            this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("\u5b58\u5728\u672a\u5b8c\u6210\u7684\u4e0b\u6e38\u5355\u636e\uff0c\u8bf7\u5148\u5b8c\u6210\u6d41\u7a0b\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\u201c%1$s\u201d\u3002","ContractBillList_9", "fi-er-formplugin", new Object[0]),ResManager.loadKDString("\u53d8\u66f4","ContractBillList_96", "fi-er-formplugin", new Object[0]))));
            evt.setCancel(true);
            return;
        }
        // The value is written only after every check passed, so a cancelled click leaves any
        // earlier value in the cache unchanged.
        this.getView().getPageCache().put("changeoOpType", changeoOpType);
    }

    /**
     * Only frozen and unfrozen get a success tip here, and only when the operation result reports
     * success. audit and all other keys fall through with no message.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        IOperationResult result = e.getOperationResult();
        this.getModel();
        ListView listView = (ListView)this.getView();
        ListSelectedRowCollection selectedRowCollection = listView.getSelectedRows();
        List<Object> pks = selectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        switch (key) {
            case "audit":
                break;
            case "unfrozen":
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u89e3\u51bb\u6210\u529f\u3002","ContractBillList_7", "fi-er-formplugin", new Object[0]));
                }
                break;
            case "frozen":
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u51bb\u7ed3\u6210\u529f\u3002","ContractBillList_8", "fi-er-formplugin", new Object[0]));
                }
                break;
        }
    }

    /**
     * Order matters. The frozen gate applies to every operation that ContractUtil.isFrozenOp
     * accepts, and the integrated-bill gate to the keys in opkey. Only then does the per-operation
     * switch run, so its checks never see frozen or integrated bills for those keys.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Primary keys are cast to Long here and in several cases below, so the list's keys must
        // be Long values.
        List<Long> lists = args.getListSelectedData().stream().map(v -> (Long) v.getPrimaryKeyValue()).collect(Collectors.toList());
        String opName = ((FormOperate) args.getSource()).getOperateName().toString();
        String OnWayStatus = "A,B,C,D";
        // Frozen bills cannot run operations that are blocked while frozen
        if (ContractUtil.isFrozen(args.getListSelectedData().stream().map(ListSelectedRow::getBillStatus).collect(Collectors.toList())) && ContractUtil.isFrozenOp(operateKey)) {
            args.setCancel(true);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u5355\u636e\u5904\u4e8e\u51bb\u7ed3\u72b6\u6001\uff0c\u65e0\u6cd5\u6267\u884c\u8be5\u64cd\u4f5c\u3002","ContractBillList_4", "fi-er-formplugin", new Object[0]), opName));
            return;
        }
        // For keys in opkey, the selected bills are queried and the numbers of those with
        // sbilltype "1" are gathered into a Set. The tip lists them via Set.toString, for example
        // "[CB001, CB002]".
        if (Arrays.stream(opkey).anyMatch(v -> operateKey.equals(v))) {
            DynamicObjectCollection selectedBills = QueryServiceHelper.query("er_contractbill", "id,billno,detailtype,billstatus,sbilltype", new QFilter[]{new QFilter("id", "in", lists)});
            Set<String> collect = selectedBills.stream().filter(o-> o.get("sbilltype").equals("1")).map(o -> o.getString("billno")).collect(Collectors.toSet());
            if (collect.size() > 0) {
                this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7\uff1a%1$s\u4e3a\u96c6\u6210\u5355\u636e\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u64cd\u4f5c\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002","ContractBillList_28", "fi-er-formplugin", new Object[0]),collect.toString())));
                args.setCancel(true);
                return;
            }
        }
        ListSelectedRowCollection rows = args.getListSelectedData();
        switch (operateKey) {
            case "unfrozen":
                // Every selected row is passed to ContractUtil.unFroze, even after an earlier row
                // returned false. A single false cancels the whole operation.
                for (ListSelectedRow row : rows) {
                    boolean resultData = ContractUtil.unFroze((Long) row.getPrimaryKeyValue(), this.getView());
                    if (!resultData) {
                        args.setCancel(true);
                    }
                }
                break;
            case "frozen":
                // Same pattern as unfrozen: each row goes through ContractUtil.froze, and any
                // false result cancels the operation.
                for (ListSelectedRow row : rows) {
                    boolean resultData = ContractUtil.froze((Long) row.getPrimaryKeyValue(), this.getView());
                    if (!resultData) {
                        args.setCancel(true);
                    }
                }
                break;
            case "pushtocontractstop":
                // Two downstream checks run for stopping a contract. The first cancels without
                // returning, so the srcsourceid query below still runs and can show a second tip.
                List list = ContractUtil.checkDownBills(rows, operateKey);
                if (list.size() > 0) {
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("\u5b58\u5728\u672a\u5b8c\u6210\u7684\u4e0b\u6e38\u5355\u636e\uff0c\u8bf7\u5148\u5b8c\u6210\u6d41\u7a0b\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\u201c%1$s\u201d\u3002","ContractBillList_9", "fi-er-formplugin", new Object[0]),opName)));
                    args.setCancel(true);
                }
                String OnWayCondition = "A,B,C,D";
                String selectedProperties = String.join(",","id","billstatus");
                // Same srcsourceid rule as in checkChangePush, applied to all selected keys rather
                // than one.
                DynamicObjectCollection prepayBills = QueryServiceHelper.query("er_contractbill", selectedProperties, new QFilter[]{new QFilter("srcsourceid", "in", lists)});
                long count = prepayBills.stream().filter(
                        prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus"))
                ).count();
                if (count > 0) {
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("\u5b58\u5728\u672a\u5b8c\u6210\u7684\u4e0b\u6e38\u5355\u636e\uff0c\u8bf7\u5148\u5b8c\u6210\u6d41\u7a0b\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\u201c%1$s\u201d\u3002","ContractBillList_9", "fi-er-formplugin", new Object[0]),opName)));
                    args.setCancel(true);
                    return;
                }
                break;

            case "pushcostestimatebill":
                // checkCostestimatebill has already cancelled and shown its own tip when it
                // returns false. Returning here skips the downstream check.
                boolean b = checkCostestimatebill(args, this.getView(), rows);
                if (!b) {
                    return;
                }
                List listContract = ContractUtil.checkDownBills(rows, operateKey);
                if (listContract.size() > 0) {
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("\u5b58\u5728\u672a\u5b8c\u6210\u7684\u4e0b\u6e38\u5355\u636e\uff0c\u8bf7\u5148\u5b8c\u6210\u6d41\u7a0b\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\u201c%1$s\u201d\u3002","ContractBillList_9", "fi-er-formplugin", new Object[0]),opName)));
                    args.setCancel(true);
                }
                break;
            case "docontractsign":
            	// Signing and updating signing share one routine. The operation key decides which
            	// bill status is required and which caption the sign form gets.
            	docontractsign(args, this.getView(), rows, operateKey);
            	break;
            case "updateconsign":
            	docontractsign(args, this.getView(), rows, operateKey);
            	break;
            case "pushwithholding":
                // Withholding relies only on ContractUtil.checkMultiPublicReim; a false result
                // cancels the operation.
                if (!ContractUtil.checkMultiPublicReim(rows, this.getView())) {
                    args.setCancel(true);
                }
                break;
            case "pushcontractchange":
                List onwaylist = ContractUtil.checkDownBills(rows, operateKey);
                if (onwaylist.size() > 0) {
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("\u5b58\u5728\u672a\u5b8c\u6210\u7684\u4e0b\u6e38\u5355\u636e\uff0c\u8bf7\u5148\u5b8c\u6210\u6d41\u7a0b\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\u201c%1$s\u201d\u3002","ContractBillList_9", "fi-er-formplugin", new Object[0]),opName)));
                    args.setCancel(true);
                }
                break;
            case "changedprojectower":
            	QFilter qFilter = new QFilter("id", "in", lists);
        		String OnWayCondition1 = "H,I,J";
        		// One query feeds both rules below, and the status rule runs first. Example: a
        		// selected bill in status "I" is refused before its detail type is looked at.
        		DynamicObjectCollection selectedBills = QueryServiceHelper.query("er_contractbill", "id,detailtype,billstatus", new QFilter[] {qFilter});
        		
        		// Bills in status H, I or J cannot change the responsible person
        		Set billstatusSet = selectedBills.stream().filter(v -> OnWayCondition1.contains(v.getString("billstatus"))).collect(Collectors.toSet());
        		if(billstatusSet.size() > 0) {
        			this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u5355\u636e\u7684\u5355\u636e\u72b6\u6001\u4e0d\u652f\u6301\u53d8\u66f4\u5e72\u7cfb\u4eba\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5355\u636e\u3002","ContractBillList_2", "fi-er-formplugin", new Object[0]));
        			args.setCancel(true);
                    return;
        		}
        		
        		// Stop bills and change bills cannot change the responsible person
        		Set detailtypeSet = selectedBills.stream().filter(v -> "biztype_stopbill".equals(v.get("detailtype")) || "biztype_changebill".equals(v.get("detailtype"))).collect(Collectors.toSet());
        		if(detailtypeSet.size() > 0) {
        			this.getView().showTipNotification(ResManager.loadKDString("\u5408\u540c\u53d8\u66f4\u5355/\u5408\u540c\u7ec8\u6b62\u5355\u4e0d\u652f\u6301\u53d8\u66f4\u5e72\u7cfb\u4eba\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5355\u636e\u3002","ContractBillList_3", "fi-er-formplugin", new Object[0]));
        			args.setCancel(true);
                    return;
        		}
            	break;
            	
			// Checks run in order: related-contract check, downstream repayment check,
			// downstream-bill check, then the multiple public reimbursement check. The last two
			// cancel without stopping, so both tips can appear together.
			case "publicreimburse":
				if (!ContractUtil.checkRelationContract(this.getView(), rows, ResManager.loadKDString("\u5bf9\u516c\u62a5\u9500\u5355","ApplyPayMobEdit_1", "fi-er-formplugin", new Object[0]))) {
                    args.setCancel(true);
                    return;
                }
                if (!checkDownRepayBill()) {
                    args.setCancel(true);
                    break;
                }
				OnWayStatus += ",F";
				List listpub1 = ContractUtil.checkDownBills(rows, operateKey);
                if (listpub1.size() > 0) {
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("\u5b58\u5728\u672a\u5b8c\u6210\u7684\u4e0b\u6e38\u5355\u636e\uff0c\u8bf7\u5148\u5b8c\u6210\u6d41\u7a0b\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\u201c%1$s\u201d\u3002","ContractBillList_9", "fi-er-formplugin", new Object[0]),opName)));
                    args.setCancel(true);
                }
                if (!ContractUtil.checkMultiPublicReim(rows, this.getView())) {
                    args.setCancel(true);
                }
				break;
				
        	case "pushtoprepay":
				// Same sequence as publicreimburse with a different bill title. break here ends
				// the method just as return does there, since nothing follows the switch.
				if (!ContractUtil.checkRelationContract(this.getView(), rows, ResManager.loadKDString("\u9884\u4ed8\u5355", "ErHomeAddNewDialogPlugin_5", "fi-er-formplugin", new Object[0]))) {
                    args.setCancel(true);
                    break;
                }
                if (!checkDownRepayBill()) {
                    args.setCancel(true);
                    break;
                }
				OnWayStatus += ",F";
				List listpre = ContractUtil.checkDownBills(rows, operateKey);
                if (listpre.size() > 0) {
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("\u5b58\u5728\u672a\u5b8c\u6210\u7684\u4e0b\u6e38\u5355\u636e\uff0c\u8bf7\u5148\u5b8c\u6210\u6d41\u7a0b\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\u201c%1$s\u201d\u3002","ContractBillList_9", "fi-er-formplugin", new Object[0]),opName)));
                    args.setCancel(true);
                }
                if (!ContractUtil.checkMultiPublicReim(rows, this.getView())) {
                    args.setCancel(true);
                }
        		break;
            default:
                break;
        }
    }
    
    /**
     * importdts hands off to IscHelper.checkExistBefore. Any exception is only logged, so the
     * click completes without an error reaching the user from this method.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey) {
        case "importdts":
        	try {
        		IscHelper.checkExistBefore(this.getView(), true);
        	} catch (Exception e) {
                logger.error("ContractBillList>>>>>itemClick>:\u5931\u8d25\uff0c\u539f\u56e0\u5982\u4e0b\uff1a", e);
			}
        	break;
        }
    }

    /**
     * Every message-box close on this list goes to IscHelper.importConfirmCallBack. An IOException
     * from it is logged and not rethrown.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
    	super.confirmCallBack(evt);
    	try {
    		IscHelper.importConfirmCallBack(evt,this.getView());
		} catch (IOException e) {
			logger.error("ErAbstractReportList>>>confirmCallBack:\u5931\u8d25\uff0c\u5931\u8d25\u539f\u56e0\u5982\u4e0b\uff1a", e);
		}
    }
    
    /**
     * Checks whether the selected contracts may be pushed to a cost estimate bill.
     *
     * @param args
     * @param view
     * @param selectedRows
     * @return
     */
    private boolean checkCostestimatebill(BeforeDoOperationEventArgs args, IFormView view, ListSelectedRowCollection selectedRows) {
    	
    	// An empty selection is refused up front, before any query runs.
    	if (selectedRows.size() <= 0) {
            view.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u8fdb\u884c\u64cd\u4f5c\u3002","ContractBillList_10", "fi-er-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        Object[] primaryKeyValue = selectedRows.getPrimaryKeyValues();
        QFilter filter = new QFilter("id", "in", primaryKeyValue);
        String selectFields = "company,id,frameworkcontract,enddate,billno";
        DynamicObjectCollection contractDy = QueryServiceHelper.query("er_contractbill", selectFields, new QFilter[]{filter});
        // Only framework contracts may be pushed
        long frameworkcontract = contractDy.stream().filter(it -> !it.getBoolean("frameworkcontract")).count();
        if (frameworkcontract > 0) {
            args.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("\u4ec5\u6846\u67b6\u5408\u540c\u53ef\u4e0b\u63a8\u8d39\u7528\u6682\u4f30\u5355\u3002","ContractBillList_15", "fi-er-formplugin", new Object[0]));
            return false;
        }
        // The deadline check below runs only when this setting is false; when it is true, expired
        // contracts may be pushed.
        Boolean contractdeadlinecontrol = ErStdConfig.getContractDeadlineControl();
        logger.info(">>>>>>>>>>>>>>>>>contractdeadlinecontrol:" + contractdeadlinecontrol);
        if (!contractdeadlinecontrol) {
            // Contracts whose end date has passed cannot be pushed
            Date now = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(new Date()), "yyyy-MM-dd");

            StringBuilder errorbillno = new StringBuilder();

            contractDy.stream().forEach(row -> {
                Date enddate = row.get("enddate") != null ? TripCommonUtil.strToDate(TripCommonUtil.DateToStr((Date) row.get("enddate")), "yyyy-MM-dd") : null;
                if (enddate != null && now.after(enddate)) {
                    // Bill numbers are appended with a leading space each, e.g. " CB001 CB002",
                    // and the whole string fills the tip's placeholder.
                    errorbillno.append(" ").append(row.get("billno"));
                }
            });
            logger.info(">>>>>>>>>>>>>>>>>contractdeadlinecontrol>>>>errorbillno:" + errorbillno);
            if (errorbillno.length() > 0) {
                view.showTipNotification(String.format(ResManager.loadKDString("\u5355\u636e\u201c%1$s\u201d\u5df2\u8d85\u8fc7\u5408\u540c\u622a\u6b62\u65e5\u671f\uff0c\u65e0\u6cd5\u4e0b\u63a8\u3002","ContractBillList_24", "fi-er-formplugin", new Object[0]),errorbillno));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    /**
     * Requires exactly one distinct selected key; duplicate rows of the same bill still count as
     * one. It queries that bill plus bills whose expense entries reference it, applies the
     * detail-type and status rules, then opens er_contractsign as a modal. The operation itself is
     * cancelled only when a rule fails.
     */
    private void docontractsign(BeforeDoOperationEventArgs args, IFormView view, ListSelectedRowCollection selectedRows, String operateKey) {
    	Set<Long> collect = selectedRows.stream().map(b -> ((Long) b.getPrimaryKeyValue())).collect(Collectors.toSet());
    	if (collect.size() <= 1 && collect.size() > 0) {
    		// With one distinct key, element 0 is that bill's id even when the same bill appears
    		// in several rows.
    		Object[] primaryKeyValue = selectedRows.getPrimaryKeyValues();
			QFilter filter = new QFilter("id", "=", primaryKeyValue[0]);
			QFilter filters = new QFilter("expenseentryentity.wbsrcbillid", "=", primaryKeyValue[0]);
			String selectFields = "id,billno,billstatus,detailtype,changetype";
			// filter becomes "id = key OR wbsrcbillid = key", so contractDy holds the selected
			// bill and any contract bills pointing back to it.
			Optional.ofNullable(filters).ifPresent(filter::or);
			DynamicObjectCollection contractDy = QueryServiceHelper.query("er_contractbill", selectFields, new QFilter[] { filter });
			String formname = ResManager.loadKDString("\u786e\u8ba4\u7b7e\u7ea6\u4fe1\u606f","ContractBillList_12", "fi-er-formplugin", new Object[0]);
			// At least one apply-bill-type record must be in the result, otherwise the operation
			// is refused.
			List<DynamicObject> applybillDy = contractDy.stream().filter(v->"biztype_applybill".equals(v.getString("detailtype"))).collect(Collectors.toList());
			if(applybillDy.size() == 0) {
				view.showTipNotification(ResManager.loadKDString("\u5355\u636e\u7c7b\u578b\u4e3a\u201c\u5408\u540c\u53f0\u8d26\u201d\uff0c\u624d\u80fd\u6267\u884c\u6b64\u64cd\u4f5c\u3002","ContractBillList_31", "fi-er-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			String OnWayCondition = "A,B,C,D";
	        // A change bill among the linked records, with a status in OnWayCondition, blocks both
	        // signing operations.
	        List<DynamicObject> changebillDy = contractDy.stream().filter(v->"biztype_changebill".equals(v.getString("detailtype")) 
	        		 && OnWayCondition.contains(v.getString("billstatus"))).collect(Collectors.toList());
            if (changebillDy.size() > 0) {
                view.showTipNotification(ResManager.loadKDString("\u5b58\u5728\u672a\u5b8c\u6210\u7684\u4e0b\u6e38\u53d8\u66f4\u5355\u636e\uff0c\u8bf7\u5148\u5b8c\u6210\u6d41\u7a0b\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\u3002","ContractBillList_30", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
			// Only the first apply-bill record in query order is checked. updateconsign requires
			// status "F" and switches the caption to ContractBillList_13, while docontractsign
			// requires status "E".
			if("updateconsign".equals(operateKey) && applybillDy.size() > 0) {
				if(!"F".equals(applybillDy.get(0).get("billstatus")) || !"biztype_applybill".equals(applybillDy.get(0).getString("detailtype"))) {
					view.showTipNotification(ResManager.loadKDString("\u5355\u636e\u7c7b\u578b\u4e3a\u201c\u5408\u540c\u53f0\u8d26\u201d\uff0c\u5408\u540c\u72b6\u6001\u4e3a\u201c\u6267\u884c\u4e2d\u201d\u65f6\u624d\u80fd\u6267\u884c\u6b64\u64cd\u4f5c\u3002","ContractBillList_14", "fi-er-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				} else {
					formname = ResManager.loadKDString("\u66f4\u65b0\u7b7e\u7ea6\u4fe1\u606f","ContractBillList_13", "fi-er-formplugin", new Object[0]);
				}
			} else if("docontractsign".equals(operateKey) && applybillDy.size() > 0) {
				if(!"E".equals(applybillDy.get(0).get("billstatus")) || !"biztype_applybill".equals(applybillDy.get(0).getString("detailtype"))) {
					view.showTipNotification(ResManager.loadKDString("\u5355\u636e\u7c7b\u578b\u4e3a\u201c\u5408\u540c\u53f0\u8d26\u201d\uff0c\u5408\u540c\u72b6\u6001\u4e3a\u201c\u5ba1\u6838\u901a\u8fc7\u201d\u65f6\u624d\u80fd\u6267\u884c\u6b64\u64cd\u4f5c\u3002","ContractBillList_11", "fi-er-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
        	FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParam = new HashMap<>();
            // The sign form receives the selected bill's id as contractId. The callback id
            // "er_contractsign" is what closedCallBack matches on.
            customParam.put("contractId", primaryKeyValue[0]);
            showParameter.setFormId("er_contractsign");
            showParameter.setCustomParams(customParam);
            showParameter.setCaption(formname);
            showParameter.setCloseCallBack(new CloseCallBack(this, "er_contractsign"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
    	} else {
    		view.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u8fdb\u884c\u64cd\u4f5c\u3002","ContractBillList_10", "fi-er-formplugin", new Object[0]));
			args.setCancel(true);
    	}
    }
    
    /**
     * Acts only on the er_contractsign callback. Attachments are synced only when the returned map
     * holds both "ok" and "attachmentData"; a null return, such as from closing the form without
     * confirming, does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
    	super.closedCallBack(evt);
    	String actionId = evt.getActionId();
        if (StringUtils.equalsIgnoreCase("er_contractsign", actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData == null || !returnData.containsKey("ok") || !returnData.containsKey("attachmentData")) {
                return;
            }
            ContractUtil.synAttachment(getView(),returnData);
        }
    }
    
    /**
     * Returns false and shows a tip if a selected bill already has an in-process downstream repayment bill.
     */
	private boolean checkDownRepayBill() {
		// Reads the selection from the view rather than from the operation args. It stops at the
		// first bill with an on-way repayment bill, and the tip names only that bill's number.
		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
		for (ListSelectedRow row : selectedRows) {
			if (PublicUpBillUtil.hasDownOnwayRepayBills("er_contractbill", row)) {
				String billNo = row.getBillNo();
				this.getView().showTipNotification(ResManager.loadKDString("\u5355\u636e\u201c%s\u201d\u5df2\u5b58\u5728\u5728\u9014\u4e0b\u6e38\u8fd8\u6b3e\u5355\uff0c\u4e0d\u5141\u8bb8\u540c\u65f6\u5173\u8054\u9884\u4ed8/\u501f\u6b3e/\u62a5\u9500\u3002", "ProjectPushValidatePlugin_2", "fi-er-formplugin", new Object[]{billNo}));
				return false;
			}
		}
		return true;
	}
}
