/*
 * Groups settled trip orders by company and operation type, adds up their total amounts, and saves
 * one new pay bill per group in a single save operation. A caller builds an instance with
 * getInstance, calls doExecute, then reads getOperationResult. That result stays null until
 * doExecute has run.
 */
package kd.fi.er.business.servicehelper.pay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Pays settled trip orders: one pay record (er_checkingpaybill) for the orders of each company
 * and operation type.
 */
public class GeneratePayAssistant {

    private final DynamicObject[] settles;
    private OperationResult operationResult;

    private GeneratePayAssistant(DynamicObject[] settles) {
        this.settles = settles;
    }

    public static GeneratePayAssistant getInstance(DynamicObject[] settles) {
        return new GeneratePayAssistant(settles);
    }

    public void doExecute() {
        // The LinkedHashMap keeps groups in the order their first order appears. The key joins the
        // company key from ErCommonUtils.getPk and the operation type with "|", so company 100
        // with operation type "1" gives "100|1".
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject settle : settles) {
            groups.computeIfAbsent(ErCommonUtils.getPk(settle.get("company")) + "|" + settle.getString("operationtype"),
                k -> new ArrayList<>()).add(settle);
        }
        List<DynamicObject> payBills = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            // Orders in a group share company and operation type, but the form id and happenddate
            // of the pay bill are taken from the group's first order only.
            DynamicObject first = group.get(0);
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject settle : group) {
                Object amount = settle.get("totalamount");
                // A null or non-BigDecimal amount counts as zero, so amounts 120.50 and null add
                // up to 120.50.
                total = total.add(amount instanceof BigDecimal ? (BigDecimal) amount : BigDecimal.ZERO);
            }
            DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("er_checkingpaybill");
            payBill.set("company", ErCommonUtils.getPk(first.get("company")));
            payBill.set("operationtype", first.get("operationtype"));
            payBill.set("orderformid", first.getDataEntityType().getName());
            payBill.set("happenddate", first.get("happenddate"));
            payBill.set("totalamount", total);
            payBill.set("billstatus", "A");
            payBill.set("createtime", new Date());
            payBills.add(payBill);
        }
        // All pay bills go to one save call; with no settled orders, an empty array is passed.
        operationResult = OperationServiceHelper.executeOperate("save", "er_checkingpaybill",
            payBills.toArray(new DynamicObject[0]), OperateOption.create());
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
