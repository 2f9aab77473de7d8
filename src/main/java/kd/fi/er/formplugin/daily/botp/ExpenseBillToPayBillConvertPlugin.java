/*
 * Checks that the source rows may be pushed, then after field mapping fills two fields on each
 * target bill. It sets the payer bank from the bank of the mapped payer account. It also sets a
 * fund flow item, found by taking the source bill's expense item and looking it up in
 * er_rel_expense_fundflow. afterFieldMapping handles the payer bank per target and gathers one
 * source id per target. setFundFlowItem then runs two batched queries for all targets and writes
 * fundflowitem_id.
 */
package kd.fi.er.formplugin.daily.botp;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErChangeAccountConvertUtils;

public class ExpenseBillToPayBillConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Used only to log payer accounts whose bank is empty.
     */
    private static Log logger = LogFactory.getLog(ExpenseBillToPayBillConvertPlugin.class);

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // The validator's boolean result is discarded here, so this hook has no other effect.
        ErChangeAccountConvertUtils.pushValidator(this,e);
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
    }

    /**
     * 设置目标单据的付款方银行及资金流向
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        //下游表名
        String targetEntityNumber = getTgtMainType().getName();

        //上游表名
        String srcEntityNumber = getSrcMainType().getName();

        // Only target entities keyed by the target main type name are processed.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        List<Object> srcBillPks = Lists.newArrayListWithExpectedSize(billDataEntitys.length);

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            setTargetBillPayerBank(targetBill);

            // ConvertSource holds the source rows mapped into this target; only the first is used,
            // so a target built from several source bills is linked to the first bill's id, and an
            // empty list would fail at get(0).
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");

            DynamicObject srcRow = srcRows.get(0);

            // The id is read through the source "id" field property supplied by the event, not by
            // name from the row.
            srcBillPks.add(e.getFldProperties().get("id").getValue(srcRow));

        }

        // Called once after the loop so that the lookups cover every collected source id in a
        // single pair of queries.
        setFundFlowItem(e, srcEntityNumber, srcBillPks, billDataEntitys);

    }

    //设置资金流向
    private static void setFundFlowItem(AfterFieldMappingEventArgs e, String srcEntityNumber, List<Object> srcBillPks, ExtendedDataEntity[] billDataEntitys) {
        // Whether the source type has a tripentry entry decides which entry holds the expense
        // item.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcEntityNumber);
        DynamicProperty tripexpenseitem = dataEntityType.getProperty("tripentry");
        String expenseItemField;

        if (tripexpenseitem != null) {
            //差旅费
            expenseItemField = "tripentry.tripexpenseitem";
        } else {
            //通用费
            expenseItemField = "expenseentryentity.expenseitem";
        }

        // The query yields one row per entry row, so a bill with several expense lines returns
        // several rows sharing one id.
        DynamicObjectCollection sourcebills = QueryServiceHelper.query(srcEntityNumber, expenseItemField.concat(",id"),
                new QFilter[]{new QFilter("id", "in", srcBillPks)});

        // Duplicate ids keep the first value, so a bill with rows for items A and B maps to
        // whichever of A or B the query returns first.
        Map<Object, Object> sourceExpenseItemMap = sourcebills.stream().collect(
                Collectors.toMap(k -> k.get("id"),
                        v -> v.get(expenseItemField),
                        (a, b) -> a));


        DynamicObjectCollection rel_expesne_fundflow = QueryServiceHelper.query("er_rel_expense_fundflow", "fundflowitem,expenseitem",
                new QFilter[]{new QFilter("expenseitem", "in", sourceExpenseItemMap.values())});

        // If an expense item is linked to several fund flow items, only the first returned link is
        // kept.
        Map<Object, Object> rel_expesne_fundflowMap = rel_expesne_fundflow.stream().collect(Collectors.toMap(k -> k.get("expenseitem"), v -> v.get("fundflowitem"), (a, b) -> a));


        for(ExtendedDataEntity billDataEntity: billDataEntitys){
            DynamicObject targetBill = billDataEntity.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);

            // Uses the same first-row rule as afterFieldMapping, so the key matches an id that was
            // queried.
            Object sourcebillID = e.getFldProperties().get("id").getValue(srcRow);

            Object sourceExpenseItem = sourceExpenseItemMap.get(sourcebillID);
            // When the bill has no expense item, or the item has no fund flow link, the target's
            // fund flow item is left unchanged.
            if(sourceExpenseItem != null){

                Object fundflowitemID = rel_expesne_fundflowMap.get(sourceExpenseItem);
                if(fundflowitemID != null){
                    billDataEntity.setValue("fundflowitem_id", fundflowitemID);
                }

            }
        }
    }
    /**
     * 设置目标单据的付款方开户银行字段值
     */
    private void setTargetBillPayerBank(DynamicObject targetBill) {
        // Nothing is set when no payer account was mapped.
        DynamicObject payerAcctBank = targetBill.getDynamicObject("payeracctbank");
        if (payerAcctBank != null) {
            DynamicObject payerBank = payerAcctBank.getDynamicObject("bank");
            if (payerBank != null) {
                targetBill.set("payerbank_id", payerBank.getPkValue());
            } else {
                // When the account has no bank, payerbank_id stays unset and the account is logged
                // as JSON.
                logger.info("该组织银行账户对应金融机构为空：payeracctbank -->" +
                        SerializationUtils.toJsonString(payerAcctBank) + "-->" + SerializationUtils.toJsonString(payerBank));
            }
        }
    }
}
