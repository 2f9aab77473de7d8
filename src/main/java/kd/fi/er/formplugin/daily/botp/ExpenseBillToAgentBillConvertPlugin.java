/*
 * Converts expense reimbursement bills into agent payment bills, routing each one to the fund
 * organization entrusted by the bill's cost company. Before rows are built, pushValidator runs
 * first; then each selected bill's cost company is resolved through getBankRollOrg, and the push
 * is blocked if any company has none. After field mapping, each target bill gets that fund
 * organization as org_id. setFundFlowItem then fills the fund flow item on every target entry row
 * from the first expense item of its source bill. costcompany is added to the source query so both
 * steps can read it.
 */
package kd.fi.er.formplugin.daily.botp;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.er.business.utils.ErChangeAccountConvertUtils;

/**
 * 费用报销单下推代理付款单
 *
 */
public class ExpenseBillToAgentBillConvertPlugin extends AbstractConvertPlugIn{

    private static Log logger = LogFactory.getLog(ExpenseBillToAgentBillConvertPlugin.class);
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField("costcompany");
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);

        // 基础校验
        if(ErChangeAccountConvertUtils.pushValidator(this, e)){
            return;
        }

        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        List<Object> pkLists = selectedRows.stream().map(v->v.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] load = BusinessDataServiceHelper.load(this.getSrcMainType().getName(), "costcompany.id,costcompany.name",new QFilter[]{new QFilter("id","in",pkLists)});
        boolean bankOrg = true;
        String errorMsg = null;
        // Stops at the first bill whose cost company has no fund organization, so the message
        // names only that company.
        for(DynamicObject srcBill : load){
            if(getBankRollOrg(srcBill.getDynamicObject("costcompany").getPkValue()).longValue() == 0){
                bankOrg = false;
                errorMsg = String.format(ResManager.loadKDString("费用承担公司“%s”未设置资金组织委托，无法下推。", "ExpenseBillToAgentBillConvertPlugin_0", "fi-er-formplugin", new Object[0]), srcBill.getDynamicObject("costcompany").get("name"));
                break;
            }
        }

        if(!bankOrg){
            // The message becomes the filter description, and the blocking condition is applied
            // both as a text expression and as a QFilter.
            e.setCustFilterDesc(errorMsg);
            e.setCustFilterExpression(" billstatus = '-1' "); //过滤条件不成立，无法下推单据。
            QFilter qFilter = new QFilter("billstatus", "=", "-1");
            e.getCustQFilters().add(qFilter);
        }
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        List<Object> srcBillPks = Lists.newArrayListWithExpectedSize(billDataEntitys.length);
        String srcEntityNumber = this.getSrcMainType().getName();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            @SuppressWarnings("unchecked")
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);
            srcBillPks.add((e.getFldProperties().get("id")).getValue(srcRow));

            // The fund organization is looked up for each target bill; a cost company with none
            // yields 0, which is set as org_id unchanged.
            Object costCompany = e.getFldProperties().get("costcompany").getValue(srcRow);
            Long bankRollOrg = getBankRollOrg(costCompany);
            // 目标单组织取费用承担公司对应的资金组织
            billDataEntity.getDataEntity().set("org_id", bankRollOrg);
        }
        // Runs after the loop because it needs the ids of all source bills at once for its batch
        // queries.
        setFundFlowItem(e, srcEntityNumber, srcBillPks, billDataEntitys);
    }

    private static void setFundFlowItem(AfterFieldMappingEventArgs e, String srcEntityNumber, List<Object> srcBillPks, ExtendedDataEntity[] billDataEntitys) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcEntityNumber);
        // Bill types that have a tripentry entry take expense items from their trip rows; all
        // others take them from expenseentryentity.
        DynamicProperty tripexpenseitem = dataEntityType.getProperty("tripentry");
        String expenseItemField;
        if (tripexpenseitem != null ) {
            expenseItemField =  "tripentry.tripexpenseitem";
        } else {
            expenseItemField = "expenseentryentity.expenseitem";
        }
        //过滤出源单单据费用项目
        DynamicObjectCollection sourcebills = QueryServiceHelper.query(srcEntityNumber, expenseItemField.concat(",id"),
                new QFilter[]{new QFilter("id", "in", srcBillPks)});
        // The query returns one row per entry, so a bill id can appear several times, and the
        // merge keeps the first item found: bill 100 with entries for items A and B maps to A.
        Map<Object, Object> sourceExpenseItemMap = sourcebills.stream().collect(Collectors.toMap(k -> k.get("id"), v -> v.get(expenseItemField), (existing, replacement) -> existing));

        //得到费用项目与资金流项目的映射关系
        DynamicObjectCollection rel_expesne_fundflow = QueryServiceHelper.query("er_rel_expense_fundflow","fundflowitem,expenseitem",
                new QFilter[]{new QFilter("expenseitem", "in", sourceExpenseItemMap.values())});
        // When one expense item has several mappings, the first fund flow item is kept.
        Map<Object, Object> rel_expesne_fundflowMap = rel_expesne_fundflow.stream().collect(Collectors.toMap(k -> k.get("expenseitem"), v -> v.get("fundflowitem"), (existing, replacement) -> existing));
        //设置资金流项目
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            billDataEntity.getDataEntity();
            @SuppressWarnings("unchecked")
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);
            Object sourcebillID = (e.getFldProperties().get("id")).getValue(srcRow);

            Object sourceExpenseItem = sourceExpenseItemMap.get(sourcebillID);
            if (sourceExpenseItem != null) {
                Object fundflowitemID = rel_expesne_fundflowMap.get(sourceExpenseItem);
                if (fundflowitemID != null ) {
                    // Every row of the target entry gets the same fund flow item: bill 100 maps to
                    // item A, A maps to F, so all rows get F. Rows stay unchanged when no item or
                    // mapping is found.
                    DynamicObjectCollection coll = billDataEntity.getDataEntity().getDynamicObjectCollection("entry");
                    coll.forEach(v->v.set("e_fundflowitem_id", fundflowitemID));
                }
            }
        }
    }

    /**
     * Returns the fund organization for an org, or 0 when there is none. It first asks
     * OrgServiceHelper.getToOrg for the org delegated between the two org types; if that yields 0,
     * it falls back to the org itself when that org is flagged as a fund organization.
     */
    private static Long getBankRollOrg(Object org) {
        Long companyId = 0L;
        // Accepts any value whose text is a number, such as a Long primary key.
        Long orgId = Long.valueOf(org.toString());
        try{
            String fromOrgType = "10";
            String toOrgType = "08";
            Long billTypeId = Long.valueOf("0");
            companyId = OrgServiceHelper.getToOrg(fromOrgType, toOrgType, orgId, billTypeId);
        }catch(Exception e){
            logger.info(String.format("getBankRollOrg error ：orgId = %s",orgId)+ "exmsg:"+e.getMessage());
        }

        if(companyId.longValue() == 0 && isBankRollOrg(orgId)){
            companyId = orgId;
        }
        return companyId;
    }

    /**
     * True when a bos_org record with this id has fisbankroll set.
     */
    private static boolean isBankRollOrg(Long orgId){
        QFilter idFilter = new QFilter("id", "=", orgId);
        QFilter dutyFilter = new QFilter("fisbankroll", "=", true);
        QFilter[] filters = {idFilter, dutyFilter};
        return  QueryServiceHelper.exists("bos_org", filters);
    }
}
