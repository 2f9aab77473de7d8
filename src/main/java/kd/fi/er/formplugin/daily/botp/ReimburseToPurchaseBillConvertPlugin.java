/*
 * Blocks the push of public reimbursement bills to purchase bills when any selected bill's company
 * has the purchase-bill parameter off. It loads the selected bills' companies, stops at the first
 * failing one, and then adds a custom filter with a message.
 */
package kd.fi.er.formplugin.daily.botp;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 报销单下推采购转固单的转换插件
 */
public class ReimburseToPurchaseBillConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs args) {
        super.beforeBuildRowCondition(args);
        boolean isConvert = true;
        String errorMsg=null;
        args.getSelectedRows();
        //获取选中行
        List<ListSelectedRow> selectedRows1 = args.getSelectedRows();
        List<Object> pkLists = selectedRows1.stream()
                .map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList());
        //获取报销单单据状态
        DynamicObjectCollection bills = QueryServiceHelper.query("er_publicreimbursebill", "id,company,billstatus",
                new QFilter[]{new QFilter("id", "in", pkLists)});
        for (DynamicObject bill:bills) {
            // A missing company counts the same as a company with the parameter off.
            Long company = bill.getLong("company");
            //如果组织未开启开关，则为false
            if (company==null||!SystemParamterUtil.isToPurchasebill(company)){
                isConvert=false;
                errorMsg=ResManager.loadKDString("未设置生成采购转固单参数，请联系管理员设置。",
                        "ReimburseToPurchaseBillConvertPlugin_0",
                        "fi-er-formplugin", new Object[0]);
                // One failing company is enough to block the whole selection, so the rest are not
                // checked.
                break;
            }
        }
        //不能转单时加入不可满足的过滤条件
        if (!isConvert){
            // The description is the message shown, and the expression and QFilter both hold the
            // billstatus '-1' condition, which the code's own comment treats as one no row can
            // meet.
            args.setCustFilterDesc(errorMsg);
            args.setCustFilterExpression(" billstatus = '-1' ");
            QFilter qFilter = new QFilter("billstatus", "=", "-1");
            args.getCustQFilters().add(qFilter);
        }
    }
}
