/*
 * Pushes vehicle checking bills to reimbursement bills on top of CheckingBillToReimBotpPlugin. It
 * adds totalnotactrecamt to the source query. It blocks the push when a selected bill fails the
 * status rules, or when an order in er_allorderbill with a selected bill number is already
 * reimbursed. It builds the description from company name and month.
 */
package kd.fi.er.formplugin.daily.botp;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.CarTypeEnum;

/**
 * 用车对账单下推报销单的转单插件
 */
public class VehiclecheckingbillToReimBotpPlugin extends CheckingBillToReimBotpPlugin {

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // Added after the parent's fields so this amount is also available to mapping.
        e.addSrcField("totalnotactrecamt");
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);

        //获取已选中单据列表
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Parsing through toString accepts keys held as either numbers or strings.
        List<Long> pkLists = selectedRows.stream()
                .map(v -> Long.parseLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        List<Object> billnoLists = selectedRows.stream()
                .map(v -> v.getBillNo()).collect(Collectors.toList());

        //不等于对平,c=已审核,用车类型为差旅用车就不能下推
        String selectProperties = "id";
        // Meant to find any selected bill that is not balanced, is not in status "C" or is of
        // travel vehicle type.
        QFilter filter = new QFilter("isbalance", "!=", "1");
        filter.or("billstatus", "!=", "C");
        filter.or("vehicletype", "=", CarTypeEnum.TRAVEL.getCode());
        filter.and("id", "in", pkLists);
        DynamicObjectCollection sourceBills=QueryServiceHelper.query(getSrcMainType().getName(), selectProperties,
                new QFilter[]{filter});

        //已报销的用车订单不能下推
        filter=new QFilter("isreimburse","=","1");
        //单号在订单编号中
        filter.and("ordernum", "in", billnoLists);

        DynamicObjectCollection sourceOrderBills=QueryServiceHelper.query("er_allorderbill", selectProperties,
                new QFilter[]{filter});

        //如果存在则不能转单，加入不可满足的过滤条件
        if((sourceBills!=null&&sourceBills.size()>0)||(sourceOrderBills!=null&&sourceOrderBills.size()>0)){

            e.setCustFilterDesc(ResManager.loadKDString("单据状态不为“已审核”、“已对平”、“未报销”，用车类型为差旅用车不能进行报销。",
                    "VehiclecheckingbillToReimBotpPlugin_2",
                    "fi-er-formplugin", new Object[0]));
            e.setCustFilterExpression(" billstatus = '-1' ");
            QFilter qFilter = new QFilter("billstatus", "=", "-1");
            e.getCustQFilters().add(qFilter);
        }
    }

    @Override
    protected String generateDescription(DynamicObject costCompany, Date happenddate) {
        String description = "";
        // Returns an empty string when either company or date is missing.
        if (null != costCompany && null != happenddate) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(happenddate);
            // Calendar.MONTH counts from 0, so a March date gives 3 and the result is the company
            // name, then "3", then the localized text.
            int month = cal.get(Calendar.MONTH) + 1;
            description = String.format("%1$s%2$s%3$s", costCompany.getString("name"), month,
                    ResManager.loadKDString("月用车费用报销。", "VehiclecheckingbillToReimBotpPlugin_0",
                    "fi-er-formplugin", new Object[0]));
        }
        return description;
    }

}
