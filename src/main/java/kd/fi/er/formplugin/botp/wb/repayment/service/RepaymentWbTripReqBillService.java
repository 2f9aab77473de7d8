/*
 * Handles travel-request loan bills as the source of a repayment. It adds the trip entry's
 * balance, usage, exchange-rate and status fields to the source field list. During the excess
 * check it rejects a repayment entry when the linked trip entry's remaining balance is below zero.
 * The company's loan check type decides whether the original-currency or the base-currency balance
 * is tested.
 */
package kd.fi.er.formplugin.botp.wb.repayment.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅借款单
 */
public class RepaymentWbTripReqBillService extends AbstractRepaymentWbService {

    private static final String PAID_AMOUNT = "oriaccusedamount";

    private static final String ACC_PAID_AMOUNT = "accusedamount";

    private static final String ORI_ACC_BALAMOUNT = "oriaccbalanceamount";

    private static final String ACC_BAL_AMOUNT = "accbalanceamount";

    private static final String ACC_EXCHANGE_RATE = "tripexchangerate";

    public RepaymentWbTripReqBillService(String opType) {
        // The operation type is kept in the inherited opType field for use by the base class.
        this.opType = opType;
    }

    /**
     * 取到差旅借款单的字段
     */
    @Override
    public void addKeys(List<String> fieldKeys) {
        // The base class's keys come first, then the trip-entry fields read here and by the base
        // write-back.
        super.addKeys(fieldKeys);
        fieldKeys.add("balanceamount");
        fieldKeys.add("oriaccusedamount");
        fieldKeys.add("accusedamount");
        fieldKeys.add("oriaccbalanceamount");
        fieldKeys.add("accbalanceamount");
        fieldKeys.add("tripexchangerate");
        fieldKeys.add("returnedamount");
        fieldKeys.add("billstatus");
        fieldKeys.add("triporiaccappamount");
        fieldKeys.add("experepayamount");
    }

    @Override
    public void validator(DynamicObject currObject, DynamicObject tarObject, AfterExcessCheckEventArgs e) {
        super.validator(currObject, tarObject, e);
        // Only a repayment entry row paired with a trip entry row gets the balance check; other
        // pairs get just the base-class validation.
        if (!"repaymententry".equals(tarObject.getDataEntityType().getName()))
            return;
        if (!"tripentry".equals(currObject.getDataEntityType().getName()))
            return;
        // The repayment entry's parent is the repayment header, and its company's primary key is
        // parsed as a long to look up the loan check type.
        DynamicObject repaymentbill = (DynamicObject) tarObject.getParent();
        Object writeOffType =
                ErCommonUtils.getLoanCheckType(Long.parseLong(repaymentbill.getDynamicObject("company").getPkValue().toString()));
        // 校验回写行的借款单余额是否足够冲抵
        if ("1".equals(writeOffType)) {
            if (currObject.getBigDecimal("oriaccbalanceamount").compareTo(
                    BigDecimal.ZERO) < 0) {
                e.setExcess(true);
                e.setMessage(ResManager.loadKDString("分录还款金额不能超出出差申请单(借)分录的未还余额。",
                        "RepaymentWbTripReqBillService_0", "fi-er-formplugin", new Object[0]));
            }
        }
        else {
            if (currObject.getBigDecimal("accbalanceamount").compareTo(
                    BigDecimal.ZERO) < 0) {
                e.setExcess(true);
                e.setMessage(ResManager.loadKDString("分录还款金额（本位币）不得超出出差申请单(借)分录的未还余额（本位币）。",
                        "RepaymentWbTripReqBillService_1", "fi-er-formplugin", new Object[0]));
            }
        }
    }
}
