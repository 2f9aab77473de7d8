/*
 * Pushes public reimbursement bills to finance AP bills and handles loan write-off according to a
 * global setting read in initVariable, which defaults to "1". In mode "1", afterCreateTarget
 * rejects any source bill whose write-off rows name more than one distinct loan bill. In mode "2",
 * beforeBuildRowCondition traces the selected bills back to prepay or daily loan bills, then
 * forward to their cas_paybill pay bills. It keeps pay bills whose payment type biztype is "202"
 * and stores them in itemList. afterCreateLink then adds one preentry row to each AP bill for
 * every entry row of each stored pay bill traced from that AP bill's own sources. itemList and
 * mode are shared between the hooks, so they rely on that order of calls.
 */
package kd.fi.er.formplugin.daily.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErChangeAccountConvertUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 对公报销单下推财务应付单的转换插件，处理借款核销
 */
public class PubReimburseToFinApBotpPlugin extends AbstractConvertPlugIn {
	/**
	 * Filled only in mode "2" when pay bills are found; afterCreateLink treats null or empty as
	 * nothing to add.
	 */
	List<DynamicObject> itemList;
	
	private static final String stdConfigKey = "PubReimburseToFinApMode";
	
	//对应到费用全局参数pubReimburseToFinApMode
	private String mode;
	
	@Override
	public void initVariable(InitVariableEventArgs e) {
		// A blank setting falls back to mode "1".
		this.mode = ErStdConfig.get(stdConfigKey);
		mode = StringUtils.isBlank(mode) ? "1" : mode;
	} 
	
	/**
	 * 创建目标单时触发，检查当前单据核销的借款单数量
	 */ 
	@Override
	public void afterCreateTarget(AfterCreateTargetEventArgs e) {
			String tgtEntityNumber = getTgtMainType().getName();
			//上游表名
			String srcEntityNNumber = getSrcMainType().getName();
			ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtEntityNumber);
			for (ExtendedDataEntity billDataEntity : billDataEntitys) {

				List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
				DynamicObject srcRow0 = srcRows.get(0);
				// The first source row's id identifies the reimbursement bill whose write-off rows
				// are loaded.
				long srcId = srcRow0.getLong("id");
				// 获取单据
				Set<String> loanbillNumbers = BusinessDataServiceHelper.loadSingle(srcEntityNNumber,
						"writeoffmoney,writeoffmoney.loanbillnov1",
						new QFilter[] { new QFilter("id", "=", srcId) }).getDynamicObjectCollection("writeoffmoney")
								.stream().filter(row -> !StringUtils.isBlank(row.getString("loanbillnov1")))
								.map(row -> row.getString("loanbillnov1")).collect(Collectors.toSet());
				// Loan numbers are collected as a set of non-blank values. For example, rows L1,
				// L1 and blank give size 1 and pass, while L1 and L2 give size 2 and stop the
				// whole push.
				if("1".equals(mode) && loanbillNumbers.size() > 1) {
					throw new KDBizException(
							ResManager.loadKDString("费用全局参数”PubReimburseToFinApMode“设置为1，且当前单据存在多笔核销借款，不能正常下推映射至财务应付单核销，需将费用全局参数PubReimburseToFinApMode调整为2再执行该操作。","PubReimburseToFinApBotpPlugin_0",
									"fi-er-formplugin", new Object[0]));
				}
			}
		
	}
	
	@Override
	public
	void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		super.beforeBuildRowCondition(e);
		
		// When the validator returns true, pay bill collection is skipped for this push.
		if (ErChangeAccountConvertUtils.pushValidator(this,e)) {
			return;
		}
		//获取选中行
		if("2".equals(mode)) {
			List<ListSelectedRow> selectedRows = e.getSelectedRows();
			List<Object> pkLists = selectedRows.stream()
					.map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList());
			// An empty selection leaves itemList untouched.
			if(pkLists == null || pkLists.size() == 0) {
				return;
			}
			//选中单据ID数组
			Long[] pkArray = new Long[pkLists.size()];
			int index = 0; 
			for (Object pk : pkLists) {
				// The cast requires Long primary keys; any other key type throws
				// ClassCastException.
				pkArray[index] = (Long)pk;
				index += 1;
			}
			// The result maps each upstream entity number to the ids of the bills the selected
			// reimbursements came from.
			Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("er_publicreimbursebill", pkArray);
			List<DynamicObject> payList = new ArrayList<DynamicObject>();
			//源单类型、ID
			for(Map.Entry<String, HashSet<Long>> entry : sourceBillMap.entrySet()) {
				// Only prepay and daily loan source types can lead to pay bills that are written
				// off here.
				if(!ErEntityTypeUtils.isPrePayBill(entry.getKey()) && !ErEntityTypeUtils.isDailyLoanBill(entry.getKey())) {
					continue;
				}
				Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(
						entry.getKey(), entry.getValue().toArray(new Long[0]));
				if(targetBills.get("cas_paybill") != null && targetBills.get("cas_paybill").size() > 0) {
					// The loaded fields are exactly those copied into preentry later, plus
					// paymenttype for the biztype filter.
					DynamicObject[] paybillList = Arrays.stream(BusinessDataServiceHelper.load("cas_paybill"
							,"id,billno,org,paymenttype,currency,exchangerate,payeetype,payeename,entry.settleorg,entry.e_payableamt, entry.e_actamt,entry.e_unsettledamt,bizdate,description"
							,new QFilter[] {new QFilter("id", "in", targetBills.get("cas_paybill").toArray(new Long[0]))}))
							.filter(bill-> "202".equals(bill.getDynamicObject("paymenttype").getString("biztype")))
							.collect(Collectors.toList())
							.toArray(new DynamicObject[0]);
					payList.addAll(Arrays.asList(paybillList));
				}
			}
			// If no pay bill matched, any earlier value of itemList is kept.
			if(!payList.isEmpty()) {
				this.itemList = payList;
			}
		}
	}
	
	@Override
	public void afterCreateLink(AfterCreateLinkEventArgs e) {
		super.afterCreateLink(e);
		if("2".equals(mode)) {
			if(itemList == null || itemList.size() < 1) {
				return;
			}
			Map<String, List<ExtendedDataEntity>> extDataEntityMap = e.getTargetExtDataEntitySet().getExtDataEntityMap();
			// Only targets of type ap_finapbill receive write-off rows.
			List<ExtendedDataEntity> ap_finapbill = extDataEntityMap.get("ap_finapbill");
			if(ap_finapbill == null || ap_finapbill.isEmpty()) {
				return;
			}
			for(ExtendedDataEntity ite: ap_finapbill) {
				DynamicObject dataEntity = ite.getDataEntity();
				DynamicObjectCollection preentry = dataEntity.getDynamicObjectCollection("preentry");
				List<DynamicObject> srcRows = (List<DynamicObject>) ite.getValue("ConvertSource");
				// The trace is repeated per AP bill on its distinct source ids, which narrows the
				// pay bills gathered for the whole selection to those of this bill.
				Set<Long> payIds = findPayBillIds(srcRows.stream().map(row -> row.getLong("id")).distinct().toArray(Long[]::new));
				
				// Only the pay bills that belong to this AP bill's own source bills are added.
				for(DynamicObject item :itemList) {
					if(!payIds.contains(item.getPkValue())) {
						continue;
					}
					DynamicObjectCollection entry = item.getDynamicObjectCollection("entry");
					for(DynamicObject in:entry) {
						// Each pay bill entry row becomes one preentry row, built with preentry's
						// own row type.
						DynamicObject offRow = new DynamicObject(preentry.getDynamicObjectType());
						offRow.set("y_billid", item.getPkValue());
						offRow.set("y_billtype", "cas_paybill");
						offRow.set("y_billno", item.get("billno"));
						offRow.set("y_currency", item.get("currency"));
						offRow.set("y_exchangerate", item.get("exchangerate"));
						offRow.set("y_asstacttype", item.get("payeetype"));
						offRow.set("y_asstact", item.get("payeename"));
						offRow.set("y_amount", in.get("e_payableamt"));
						offRow.set("y_actamt", in.get("e_actamt"));
						offRow.set("y_unsettleamt", in.get("e_unsettledamt"));
						offRow.set("y_date", item.get("bizdate"));
						offRow.set("y_description", item.get("description"));
						// Numbered from the current size, e.g. a preentry with 2 rows gives the
						// new row seq 3.
						offRow.set("seq", preentry.size() + 1);
						preentry.add(offRow);
					}
				}
			}
		}
	}
	
	/**
	 * Repeats the trace from beforeBuildRowCondition without the biztype filter and returns an
	 * empty set when no pay bill is linked.
	 */
	private Set<Long> findPayBillIds(Long[] srcIds) {
		Set<Long> payIds = new HashSet<Long>();
		Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("er_publicreimbursebill", srcIds);
		for(Map.Entry<String, HashSet<Long>> entry : sourceBillMap.entrySet()) {
			if(!ErEntityTypeUtils.isPrePayBill(entry.getKey()) && !ErEntityTypeUtils.isDailyLoanBill(entry.getKey())) {
				continue;
			}
			HashSet<Long> payBillIds = BFTrackerServiceHelper.findTargetBills(
					entry.getKey(), entry.getValue().toArray(new Long[0])).get("cas_paybill");
			if(payBillIds != null) {
				payIds.addAll(payBillIds);
			}
		}
		return payIds;
	}
}
