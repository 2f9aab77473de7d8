/*
 * Copies contract change bills back onto their contracts during BOTP write-back. afterCommitAmount
 * runs once per committed row: it caches the target form id and records, in tarbillids, the target
 * bill id mapped to the source bill id. afterSaveSourceBill then reads those two fields, so it
 * does nothing unless afterCommitAmount has run first. For each recorded target whose detailtype
 * is "biztype_changebill", it copies manually added expense entries, project owners, terms, party
 * rows and party fields onto the matching source bill and increments its change count. At the end,
 * one save call writes all the loaded source bills.
 */
package kd.fi.er.formplugin.publicbiz.botp.wb;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;

import org.apache.commons.lang3.StringUtils;

/**
 * 用于合同变更单反写合同单的自定义插件
 */
public class ContractBillWriteBackPlugin extends AbstractWriteBackPlugIn {

	private static Log logger = LogFactory.getLog(ContractBillWriteBackPlugin.class);

	/**
	 * Each target bill that committed a row, with the source bill of that row.
	 */
	private Map<Object, Object> tarbillids = new LinkedHashMap<>();// 目标单据ID -> 源单据ID
	/**
	 * Filled from the name of getTargetSubMainType on the first committed row and reused as the
	 * form id for loadSingle.
	 */
	private String tarformid;// 目标单据 FormID

	@Override
	public void afterCommitAmount(AfterCommitAmountEventArgs e) {
		super.afterCommitAmount(e);

		// 目标分录实体 和 目标分录行实体
		if (e.getTargetEntity() == null || e.getTargetActiveRow() == null) {
			return;
		}
		// 目标单据
		if (tarformid == null) {
			IDataEntityType tarbilldt = (IDataEntityType)this.getTargetSubMainType();
			String targetformid = tarbilldt.getName();
			tarformid = targetformid;
		}
		// 目标单据ID
		Object tarbillid;
		// A row with no parent is taken to be the bill header itself; otherwise its parent is the
		// bill, so only one level of entry nesting is resolved.
		if (e.getTargetActiveRow().getParent() == null) {
			tarbillid = e.getTargetActiveRow().getPkValue();
		} else {
			tarbillid = ((DynamicObject)e.getTargetActiveRow().getParent()).getPkValue();
		}
		DynamicObject srcRow = e.getSrcActiveRow();
		// The source id is resolved the same way, giving the key later looked up in srcObjs.
		tarbillids.put(tarbillid, srcRow.getParent() == null ? srcRow.getPkValue() : ((DynamicObject)srcRow.getParent()).getPkValue());
	}

	@Override
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
		super.afterSaveSourceBill(e);
		// Nothing was committed, so no contract needs updating.
		if (tarformid == null || tarbillids.isEmpty()) {
			return;
		}

		// 源合同单
		Object[] srcObjIds = Arrays.stream(e.getSrcDataEntities()).map(DataEntityBase::getPkValue).toArray();
		// Keyed by primary key so each recorded source id finds its bill. toMap throws if two
		// loaded bills share a key.
		Map<Object, DynamicObject> srcObjs = Arrays.stream(
			BusinessDataServiceHelper.load(srcObjIds, (IDataEntityType)this.getTargetSubMainType()))
			.collect(Collectors.toMap(DataEntityBase::getPkValue, srcObj -> srcObj));
		logger.info(">>>>>>>>>>>>>>>>>>>>>>>合同变更反写开始>>>>>>srcObjs" + srcObjs.size());
		for (Map.Entry<Object, Object> tarbillid : tarbillids.entrySet()) {
			DynamicObject tarObj = BusinessDataServiceHelper.loadSingle(tarbillid.getKey(), tarformid);
			// 判断合同详细类型，不是合同变更单，不需要反写合同单金额；已删除的变更单不反写
			if (tarObj == null || tarObj.getDynamicObjectType().getProperty("detailtype") == null) {
				continue;
			}
			String detailtype = "biztype_changebill";// 合同变更单详细类型
			if (!detailtype.equals(tarObj.getString("detailtype"))) {
				continue;
			}
			DynamicObject srcObj = srcObjs.get(tarbillid.getValue());
			// 合同变更单中的新增分录
			List<DynamicObject> newEntrys =
				tarObj.getDynamicObjectCollection("expenseentryentity").stream()
					.filter(t -> StringUtils.equals(t.getString("itemfrom"), ItemFrom.Manual.getValue()))
					.collect(Collectors.toList());
			// Only entries whose itemfrom equals the ItemFrom.Manual value count as new and are
			// appended to the contract.
			if (!CollectionUtils.isEmpty(newEntrys)) {
				// 反写合同变更单新增分录到合同
				this.writeBackChangeBillNewEntrys(srcObj, newEntrys);
			}
			/**所有的项目负责人**/
			DynamicObjectCollection projectowers = tarObj.getDynamicObjectCollection("projectower");
			// Owner rows are rebuilt as new objects holding only fbasedataid and fbasedataid_id.
			// The set call below then replaces the contract's whole owner list with these rows.
			List<DynamicObject> addprojectowers = new ArrayList<>(5);
			for (DynamicObject projectower : projectowers) {
				DynamicObjectType dynamicObjectType = (DynamicObjectType)projectower.getDataEntityType();
				DynamicObject d = new DynamicObject(dynamicObjectType);
				d.set("fbasedataid", projectower.get("fbasedataid"));
				d.set("fbasedataid_id", projectower.get("fbasedataid_id"));
				addprojectowers.add(d);
			}
			srcObj.set("projectower", addprojectowers);
			// 变更次数+1
			int changetimes = srcObj.getInt("changetimes");
			// Adds one per processed change bill, for example 2 becomes 3.
			srcObj.set("changetimes", changetimes + 1);
			// 付款条件
			/** 当变更类型为 D 或 C 时，反写合同付款条件行 **/
			if (tarObj.get("changetype") != null
				&& ("D".equals(tarObj.get("changetype")) || "C".equals(tarObj.get("changetype")))) {
				DynamicObjectCollection source = srcObj.getDynamicObjectCollection("termentry");
				// Clearing first makes the contract's term rows a replacement of the change bill's
				// rows rather than an addition to them. Only itemcode, itemname and itemcontent
				// are carried over.
				source.clear();
				DynamicObjectCollection tarObjSource = tarObj.getDynamicObjectCollection("termentry");

				for (DynamicObject item : tarObjSource) {
					DynamicObjectType dynamicObjectType = (DynamicObjectType)item.getDataEntityType();
					DynamicObject itemin = new DynamicObject(dynamicObjectType);
					itemin.set("itemcode", item.get("itemcode"));
					itemin.set("itemname", item.get("itemname"));
					itemin.set("itemcontent", item.get("itemcontent"));
					source.add(itemin);
				}

			}
			/** 当变更类型为 D 或 C 时，反写合同甲乙方清单行 **/
			if (tarObj.get("changetype") != null
				&& ("D".equals(tarObj.get("changetype")) || "C".equals(tarObj.get("changetype")))) {
				// Party rows are replaced the same way, but every property is copied except the
				// three names listed below.
				DynamicObjectCollection source = srcObj.getDynamicObjectCollection("contractpartyentry");
				source.clear();
				DynamicObjectCollection tarObjSource = tarObj.getDynamicObjectCollection("contractpartyentry");
				// 不反写的字段
				ArrayList<String> unwriteback = Lists.newArrayList("id", "srcpartcentryid", "partentryfrom");

				for (DynamicObject item : tarObjSource) {
					DynamicObjectType dynamicObjectType = (DynamicObjectType)item.getDataEntityType();
					DataEntityPropertyCollection properties = dynamicObjectType.getProperties();

					DynamicObject itemin = new DynamicObject(dynamicObjectType);
					for (IDataEntityProperty property : properties) {
						if (unwriteback.contains(property.getName())) {
							continue;
						}
						itemin.set((property.getName()), item.get(property.getName()));
					}

					source.add(itemin);
				}

			}
			/** 反写合同甲方、乙方及其他方 **/
			srcObj.set("parta", tarObj.get("parta"));
			srcObj.set("partatypenew", tarObj.getString("partatypenew"));
			srcObj.set("partanew", tarObj.get("partanew"));
			srcObj.set("partbtype", tarObj.getString("partbtype"));
			srcObj.set("partb", tarObj.get("partb"));
			srcObj.set("partother", tarObj.getString("partother"));
			srcObj.set("partanews", tarObj.getString("partanews"));
			srcObj.set("partbnews", tarObj.getString("partbnews"));

		}
		logger.info(">>>>>>>>>>>>>>>>>>>>>>>合同变更反写结束>>>>>>srcObjs" + srcObjs.size());
		// Every loaded source bill is saved, including any that matched no change bill.
		SaveServiceHelper.save(srcObjs.values().toArray(new DynamicObject[] {}));
	}

	/**
	 * 反写合同变更单新增分录到合同
	 * 
	 * @param srcObj 合同单实体
	 * @param newEntrys 合同变更单中的新增分录
	 */
	private void writeBackChangeBillNewEntrys(DynamicObject srcObj, List<DynamicObject> newEntrys) {
		List<DynamicObject> addEntrys = new ArrayList<>(5);
		BigDecimal changeAmount = BigDecimal.ZERO;// 变更金额（本位币）之和
		BigDecimal changeOriAmount = BigDecimal.ZERO;// 变更金额之和
		BigDecimal changeorientryamount = BigDecimal.ZERO;// 变更金额累计
		/** 需要排除拷贝的字段 **/
		List<String> notCopyPropNames = new ArrayList<>(5);
		// Excluded fields are either set explicitly below or left at their defaults on the new
		// row. For example, taxrate is skipped here and then set at the end of the loop.
		notCopyPropNames.add("id");
		notCopyPropNames.add("expenseamount");// 费用金额
		notCopyPropNames.add("currexpenseamount");// 费用本位币金额
		notCopyPropNames.add("entrycontractamount");// 分录合同金额
		notCopyPropNames.add("entrychangeableamount");// 已生效合同金额
		notCopyPropNames.add("taxrate");// 税率
		notCopyPropNames.add("taxamount");// 已执行税额
		notCopyPropNames.add("orientryamount");// 变更金额

		for (DynamicObject newEntry : newEntrys) {
			EntryType dataEntityType = (EntryType)newEntry.getDataEntityType();
			DynamicObject d = new DynamicObject(dataEntityType);
			for (IDataEntityProperty property : dataEntityType.getProperties()) {
				if (notCopyPropNames.contains(property.getName())) {
					continue;
				}
				d.set(property, newEntry.get(property));
			}
			// The new row's seq is the existing entry count plus the rows already queued plus one.
			// With 3 existing entries, the first new row gets 4 and the second gets 5.
			d.set("seq",
				srcObj.getDynamicObjectCollection("expenseentryentity").size() + addEntrys.size() + 1);// 递增序号
			// The new row's available, balance and change amounts start from the change bill's
			// expense amounts, and its actual tax and amount start from the change bill's tax and
			// orientryamount.
			d.set("canloanamount", newEntry.get("expenseamount"));// 可申请金额
			d.set("canloancurramount", newEntry.get("currexpenseamount"));// 本位币可申请金额
			d.set("orgiexpebalanceamount", newEntry.get("expenseamount"));// 分录费用结余金额
			d.set("expebalanceamount", newEntry.get("currexpenseamount"));// 本位币分录费用结余金额
			d.set("changetaxamount", newEntry.get("taxamount"));// 变更税额
			d.set("changeorientryamount", newEntry.get("orientryamount"));// 变更金额累计
			d.set("entryorichangeamount", newEntry.get("expenseamount"));// 本次变更金额
			d.set("entrychangeamount", newEntry.get("currexpenseamount"));// 本位币本次变更金额
			d.set("actaxamount", newEntry.get("taxamount"));// 实际税额
			d.set("acorientryamount", newEntry.get("orientryamount"));// 实际金额
			// 累计审批金额=费用金额+本次变更金额
			BigDecimal acexpeapproveamount =
				newEntry.getBigDecimal("expenseamount").add(newEntry.getBigDecimal("entryorichangeamount"));
			d.set("acexpeapproveamount", acexpeapproveamount);// 累计审批金额
			// 本位币累计审批金额=本位币费用金额+本位币本次变更金额
			BigDecimal acexpeapprovecurramount =
				newEntry.getBigDecimal("currexpenseamount").add(newEntry.getBigDecimal("entrychangeamount"));
			d.set("acexpeapprovecurramount", acexpeapprovecurramount);// 本位币累计审批金额
			d.set("taxrate", newEntry.get("taxrate"));// 税率
			// These are running totals across all new entries. Two entries of 100 and 50 give
			// changeOriAmount 150.
			changeAmount = changeAmount.add(newEntry.getBigDecimal("currexpenseamount"));// 变更金额（本位币）
			changeOriAmount = changeOriAmount.add(newEntry.getBigDecimal("expenseamount"));// 变更金额
			// 反写累计变更金额
			changeorientryamount = changeorientryamount.add(newEntry.getBigDecimal("orientryamount"));
			addEntrys.add(d);// 添加到集合
		}
		logger.info(">>>>>>>>>>>>>>>>>>>>>>>合同变更反写>>>>>>增行 变更金额本位币之和changeAmount：" + changeAmount
			+ " changeorientryamount:" + changeorientryamount);
		// Rows are appended only after the loop, so the seq calculation above always sees the
		// contract's original entry count.
		srcObj.getDynamicObjectCollection("expenseentryentity").addAll(addEntrys);// 添加合同分录
		// Original-currency header amounts grow by changeOriAmount, local-currency ones by
		// changeAmount, and originalamount by changeorientryamount. For example, oricanloanamount
		// 1000 plus 150 gives 1150.
		srcObj.set("oricanloanamount", srcObj.getBigDecimal("oricanloanamount").add(changeOriAmount));// 可申请金额
		srcObj.set("billcanloanamount", srcObj.getBigDecimal("billcanloanamount").add(changeAmount));// 本位币可申请金额
		srcObj.set("oribalanceamount", srcObj.getBigDecimal("oribalanceamount").add(changeOriAmount));// 合同费用结余金额
		srcObj.set("balanceamount", srcObj.getBigDecimal("balanceamount").add(changeAmount));// 本位币合同费用结余金额
		srcObj.set("changeamount", srcObj.getBigDecimal("changeamount").add(changeAmount));// 变更金额(本位币)
		srcObj.set("orinotpayamount", srcObj.getBigDecimal("orinotpayamount").add(changeOriAmount));// 可付款金额
		srcObj.set("notpayamount", srcObj.getBigDecimal("notpayamount").add(changeAmount));// 本位币可付款金额
		srcObj.set("oriapplyamount", srcObj.getBigDecimal("oriapplyamount").add(changeOriAmount));// 累计申请金额
		srcObj.set("applyamount", srcObj.getBigDecimal("applyamount").add(changeAmount));// 本位币累计申请金额
		srcObj.set("originalamount", srcObj.getBigDecimal("originalamount").add(changeorientryamount));// 变更金额累计
		srcObj.set("invoiceamountremain", srcObj.getBigDecimal("invoiceamountremain").add(changeAmount));// 可开票金额(本位币)

		// This runs after notpayamount has been raised, so it uses the new value: 800 minus a
		// nonpayamount of 300 gives 500. It is skipped unless both properties exist on the
		// contract.
		if (srcObj.containsProperty("availableamount") && srcObj.containsProperty("nonpayamount")) {
			srcObj.set("availableamount",
				srcObj.getBigDecimal("notpayamount").subtract(srcObj.getBigDecimal("nonpayamount")));// 可用还款金额
		}
		// The original-currency pair follows the same rule, using orinotpayamount after its
		// increase.
		if (srcObj.containsProperty("oriavailableamount") && srcObj.containsProperty("orinonpayamount")) {
			srcObj.set("oriavailableamount",
				srcObj.getBigDecimal("orinotpayamount").subtract(srcObj.getBigDecimal("orinonpayamount")));// 可用还款金额（原币）
		}
	}

}
