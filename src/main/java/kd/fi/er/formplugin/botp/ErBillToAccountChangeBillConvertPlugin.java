/*
 * Builds the push from expense bills into er_accountchangebill, the bill that changes payment
 * information. beforeBuildRowCondition first excludes bills of companies that
 * ErCommonUtils.storageLimits restricts. It then finds account entries that already have an open
 * downstream change bill, excludes them and stops. For public reimbursement bills it adds status
 * and downstream-document rules. afterBuildQueryParemeter adds accountentry.supplier for three
 * source types, and afterFieldMapping relies on that field to set supplier_id on each
 * originalentry row. afterFieldMapping then copies every new originalentry row into changeentry
 * through ORIGIN_CHANGE_PROP_MAP.
 */
package kd.fi.er.formplugin.botp;

import com.google.common.collect.ArrayListMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErChangeAccountConvertUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class ErBillToAccountChangeBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * <单据体对应关系>
     */
    private static final Map<String, String> ORIGIN_CHANGE_PROP_MAP;
    private static final String FINAPBILL_ENTITYID = "ap_finapbill";
    private static final String APPLYPAY_ENTITYID = "er_applypaybill";

    static {
        // Each pair maps an originalentry field to its changeentry field; for example,
        // sourceamount is copied into changeamount. The keys are distinct, so Collectors.toMap
        // does not fail on duplicates.
        String[][] strs = { { "sourcebillno", "changebillno" }, { "sourcerow", "changerow" },
                { "payertype", "changepayertype" }, { "payername", "changepayername" },
                { "supplier", "changesupplier" }, { "customer", "changecustomer" }, { "casorg", "changecasorg" },
                { "payeer", "changepayeer" }, { "payeraccount", "changepayeraccount" },
                { "supplier_id", "changesupplier_id" }, { "payeraccountname", "changepayeraccountname" },
                { "payerbank", "changepayerbank" }, { "sourcecurrency", "changecurrency" },
                { "sourceamount", "changeamount" }, { "sourcebillid", "changebillid" },
                { "sourceentryid", "changeentryid" }, { "sourcebilltype", "changebilltype" } };
        Map<String, String> tamp = Arrays.stream(strs).collect(Collectors.toMap(entry -> entry[0], entry -> entry[1]));
        ORIGIN_CHANGE_PROP_MAP = Collections.unmodifiableMap(tamp);
    }

    /**
     * 构建取数条件之前
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {

        super.beforeBuildRowCondition(e);

        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // The cast assumes that every selected row's primary key is a Long.
        Long[] billIDs = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).toArray(Long[]::new);
        String srcBillType = this.getSrcMainType().getName();

        // 不允许下推当前隐藏收款信息的单据
        DynamicObjectCollection query =
            QueryServiceHelper.query(srcBillType, "id,company", new QFilter[] {new QFilter("id", "in", billIDs)});
        // Groups bill ids by company, so the storage-limit check runs once per company instead of
        // once per bill.
        ArrayListMultimap<Long, Long> multiMap = ArrayListMultimap.create();
        for (int i = 0; i < query.size(); i++) {
            multiMap.put(query.get(i).getLong("company"), query.get(i).getLong("id"));
        }
        // 选用排除法
        List<QFilter> custQFilters = e.getCustQFilters();
        if (!multiMap.isEmpty()) {
            Set<Long> keySet = multiMap.keySet();
            // Bills of every limited company are excluded together, and the later checks still run.
            List<Long> limitedIds = new ArrayList<>();
            for (Long companyid : keySet) {
                if (ErCommonUtils.storageLimits(companyid, srcBillType)) {
                    // For example, bills 1 and 2 of limited company 10 and bill 3 of unlimited
                    // company 20 give limitedIds [1, 2] and the expression "id not in (1,2)".
                    limitedIds.addAll(multiMap.get(companyid));
                }
            }
            if (!limitedIds.isEmpty()) {
                e.setCustFilterDesc(ResManager.loadKDString("选中单据没有收款信息，不支持收款信息变更", "ErBillToAccountChangeBillConvertPlugin_storageLimits", "fi-er-formplugin"));
                e.setCustFilterExpression(
                    String.format("id not in (%s)", StringUtils.join(limitedIds, ",")));
                custQFilters.add(new QFilter("id", "not in", limitedIds));
            }
        }

        // 1.1 下游是否已存在下推的收款信息变更单
        List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds(srcBillType, billIDs, null);
        // Link rows are kept only when their table id equals that of er_accountchangebill's
        // originalentry table, so links to other downstream documents are ignored.
        Long tableID = EntityMetadataCache.loadTableDefine("er_accountchangebill", "originalentry").getTableId();
        Set<Long> exsitPushEntry = bfRows.stream().filter(bfRow -> bfRow.getId().getTableId().compareTo(tableID) == 0)
            .map(bfRow -> bfRow.getId().getEntryId()).collect(Collectors.toSet());
        // 查询状态不为E、I的下游变更单
        QFilter qFilter = new QFilter("originalentry.id", "in", exsitPushEntry);
        qFilter.and("billstatus", "not in", new String[] {"E", "I"});
        DynamicObjectCollection exsitChangeBill = QueryServiceHelper.query("er_accountchangebill",
            "billno,originalentry.sourceentryid, originalentry.sourcebillno, originalentry.sourcerow",
            new QFilter[] {qFilter});

        // 若已存在下游变更单，不允许再下推，设置不选中单据
        Set<Long> sourceEntryIds = exsitChangeBill.stream()
            .map(row -> Long.valueOf(row.getString("originalentry.sourceentryid"))).collect(Collectors.toSet());
        if (!exsitChangeBill.isEmpty()) {
            String template = ResManager.loadKDString("单据%1$s收款信息第%2$s行存下游存在途收款信息变更单%3$s，无法再进行收款信息变更。",
                "ErBillToAccountChangeBillConvertPlugin_0", "fi-er-formplugin");
            StringBuilder errMsgBuilder = new StringBuilder();
            // Each blocking change-bill entry adds one line naming the source bill, source row and
            // change bill number.
            for (DynamicObject bill : exsitChangeBill) {
                errMsgBuilder.append(String.format(template, bill.getString("originalentry.sourcebillno"),
                    bill.getString("originalentry.sourcerow"), bill.getString("billno")));
                errMsgBuilder.append("\n");
            }
            e.setCustFilterDesc(errMsgBuilder.toString());
            // Only the account entries that already have a change bill are excluded. The return
            // skips the public reimbursement checks below.
            e.setCustFilterExpression(
                String.format("accountentry.id not in (%s)", StringUtils.join(sourceEntryIds.toArray(), ",")));
            custQFilters.add(new QFilter("accountentry.id", "not in", sourceEntryIds));
            return;
        }

        // 2、公共付款审核完成，下游没有财务应付单备付款
        if (ErEntityTypeUtils.isPublicReimburseBill(srcBillType)) {
            ErChangeAccountConvertUtils.PublicReimBurseBFRowDataHandler handler =
                ErChangeAccountConvertUtils.PublicReimBurseBFRowDataHandlerBuilder().setBFRow(bfRows).build();
            Map<Long, List<Long>> finApbill = handler.getFinApbill();
            // Any downstream financial payable bill stops the whole push by narrowing the
            // condition to billstatus '-1'.
            if (!finApbill.isEmpty()) {
                String errMsg = ResManager.loadKDString("当前单据下游存在财务应付单，不能进行收款信息变更。",
                    "ErBillToAccountChangeBillConvertPlugin_2", "fi-er-formplugin");
                e.setCustFilterDesc(errMsg);
                e.setCustFilterExpression("billstatus = '-1'");
                e.getCustQFilters().add(new QFilter("billstatus", "=", "-1"));
                return;
            }

            Set<Long> canSelectApplyPaybillPks = handler.getAccountEntryAssociateWithApplyPayBill();
            // When account entries are linked to payment application bills, rows are limited to
            // those entries, in status E, or in F with a nonzero buildedamount.
            if (!canSelectApplyPaybillPks.isEmpty()) {
                custQFilters.add(
                    new QFilter("billstatus", "=", "E").or(new QFilter("billstatus", "=", "F")
                        .and(new QFilter("accountentry.buildedamount", "!=", BigDecimal.ZERO))));
                custQFilters.add(new QFilter("accountentry.id", "in", canSelectApplyPaybillPks));
                String msg = ResManager.loadKDString("单据状态为审核通过、等待付款（对应收款分录的已出单金额为0或下游挂账付款申请单已出单金额为0），才可以进行下推变更。",
                    "ErBillToAccountChangeBillConvertPlugin_3", "fi-er-formplugin");
                e.setCustFilterDesc(msg);
                e.setCustFilterExpression(String.format("billstatus= 'E' or (billstatus='F' and accountentry.buildedamount!=0) and accountentry.id in (%s)",
                    StringUtils.join(canSelectApplyPaybillPks.toArray(), ",")));
                return;
            }

            // 无下游挂账付款申请单
            QFilter originalQFilter = new QFilter("billstatus", "=", "E")
                .or(new QFilter("billstatus", "=", "F")
                    .and(new QFilter("accountentry.buildedamount", "=", BigDecimal.ZERO)));
            e.getCustQFilters().add(originalQFilter);
            e.setCustFilterExpression("billstatus= 'E' or ( billstatus='F' and accountentry.buildedamount=0 )");
            e.setCustFilterDesc(ResManager.loadKDString("单据状态为审核通过、等待付款（对应收款分录的已出单金额为0），才可以进行下推变更。",
                "ErBillToAccountChangeBillConvertPlugin_4", "fi-er-formplugin"));
        }

    }

    /**
     * 构建源单查询参数后
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        String entityNum = this.getSrcMainType().getName();
        // The supplier of the account entry is queried only for these three source types, matching
        // the check in afterFieldMapping.
        if ("er_publicreimbursebill".equals(entityNum) || "er_prepaybill".equals(entityNum)
                || "er_dailyloanbill".equals(entityNum)) {
            e.addSrcField("accountentry.supplier");
        }
    }

    /**
     * 字段映射之后
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        String srcEntityNum = this.getSrcMainType().getName();
        if ("er_publicreimbursebill".equals(srcEntityNum) || "er_prepaybill".equals(srcEntityNum)
                || "er_dailyloanbill".equals(srcEntityNum)) {
            DynamicProperty dynamicProperty = e.getFldProperties().get("accountentry.supplier");
            // Each element wraps one mapped originalentry row together with the source rows it
            // came from.
            ExtendedDataEntity[] changeentries = e.getTargetExtDataEntitySet().FindByEntityKey("originalentry");

            for (ExtendedDataEntity entry : changeentries) {
                @SuppressWarnings("unchecked")
                List<DynamicObject> convertSource = (List<DynamicObject>)entry.getValue("ConvertSource");
                if (convertSource == null || convertSource.isEmpty()) {
                    continue;
                }
                DynamicObject targetEntry = entry.getDataEntity();
                // The supplier of the first source row is written into supplier_id.
                targetEntry.set("supplier_id", dynamicProperty.getValue(convertSource.get(0)));
            }
        }

        ExtendedDataEntity[] changeBills = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity extendedData : changeBills) {
            DynamicObject targetBill = extendedData.getDataEntity();
            createChangeEntry(targetBill);
        }
    }

    /**
     * <创建changeEntry>
     */
    private void createChangeEntry(DynamicObject targetBill) {
        DynamicObjectCollection changeEntry = targetBill.getDynamicObjectCollection("changeentry");
        DynamicObjectCollection originEntry = targetBill.getDynamicObjectCollection("originalentry");

        // Starting at the current changeentry count leaves existing change rows in place and adds
        // one only for each later originalentry row. For example, with 1 change row and 3 original
        // rows, original rows 1 and 2 are copied. This assumes the rows correspond by position.
        int index = changeEntry.size();
        for (int i = index; i < originEntry.size(); i++) {
            DynamicObject originRow = originEntry.get(i);
            DynamicObject changeRow = changeEntry.addNew();
            for (Map.Entry<String, String> entry : ORIGIN_CHANGE_PROP_MAP.entrySet()) {
                changeRow.set(entry.getValue(), originRow.get(entry.getKey()));
            }
        }
    }

}
