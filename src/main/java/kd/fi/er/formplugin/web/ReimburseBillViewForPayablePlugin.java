/*
 * Extends a reimbursement bill form for companies that turn public reimbursements into payables.
 * afterBindData hides the iscrepayableentry field unless the app is em and the company has that
 * switch on. On submit, beforeDoOperation calls isHaveLoanBillToWriteValidate, which cancels the
 * submit and shows a confirmation when the first payee still has open loan bills. confirmCallBack
 * then invokes submit again with the afterconfirm option, so on the second pass the check lets the
 * submit through.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.StringUtils;

public class ReimburseBillViewForPayablePlugin extends AbstractBillPlugIn {

    private static final String KEY_SUBMIT = "submit";
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView thisView = this.getView();
        String appId = this.getView().getFormShowParameter().getAppId();

        // With no company, nothing is hidden; otherwise the company is cast to a loaded object to
        // read its Long key.
        if(this.getModel().getValue("company") !=null){
            Long companyId = (Long) ((DynamicObject)this.getModel().getValue("company")).getPkValue();
            //非em应用或公司未启用对公报销转应付时隐藏该字段
            if (!StringUtils.equalsIgnoreCase("em", appId)
                    || !SystemParamterUtil.isPublicreimToPayable(companyId)) {
                thisView.setVisible(false, "iscrepayableentry");
            }
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = ((FormOperate) args.getSource());
        String operationKey = operate.getOperateKey();
        switch (operationKey) {
            case "submit":
                // The flag that tryGetVariableValue returns for afterconfirm tells a resubmission
                // from confirmCallBack apart from the first submit.
                boolean isAfterConfirm = operate.getOption()
                        .tryGetVariableValue(ReimburseBillViewForPayablePlugin.OPPARAM_AFTERCONFIRM,new RefObject<>());
                boolean isHaveToWrite = isHaveLoanBillToWriteValidate(isAfterConfirm);
                // Cancelling stops this submit while the confirmation is open, and the user's
                // answer starts a new one.
                if (isHaveToWrite) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }

    }

    private boolean isHaveLoanBillToWriteValidate(boolean isAfterConfirm){
        //单据公司
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        if (company == null) {
            return false;
        }
        Long companyId = (Long) company.getPkValue();
        //未二次确认且启用开关
        if(!isAfterConfirm && SystemParamterUtil.isPublicreimToPayable(companyId)){
            boolean isHave = Boolean.FALSE;
            DynamicObject reimBill = this.getModel().getDataEntity();
            Object applierId = reimBill.getDynamicObject("applier").getPkValue();
            DynamicObjectCollection accountEntrys = reimBill.getDynamicObjectCollection("accountentry");
            DynamicObjectCollection writeLoanEntry = reimBill.getDynamicObjectCollection("writeoffmoney");
            // A bill without account entries is not checked.
            if(accountEntrys ==null || accountEntrys.size()<=0){
                return false;
            }else{
                //排除本单已冲销的借款单
                List<Long> sourceBillIdList = new ArrayList<>();
                // Loan bills already written off in this bill are excluded by their ids, which are
                // stored as strings and parsed to Long for the not-in filter.
                for(DynamicObject writeEntry:writeLoanEntry){
                    String sourceBillId = writeEntry.getString("sourcebillid");
                    if(sourceBillId !=null){
                        sourceBillIdList.add(Long.valueOf(sourceBillId));
                    }
                }
                //取第一条数据
                String payerName =accountEntrys.get(0).getString("payername");
                BigDecimal receivAmount = accountEntrys.get(0).getBigDecimal("orireceiveamount");
                //收款金额为0时不校验
                if(receivAmount.compareTo(BigDecimal.ZERO) == 0){
                    return false;
                }
                // A loan bill counts when it has the same applier, an account entry with the same
                // payee name, a positive balance and status G, and is not among this bill's
                // write-off sources.
                QFilter[] qFilters = {
                        new QFilter("applier", "=", applierId),
                        new QFilter("accountentry.payername", "=", payerName),
                        new QFilter("balanceamount", ">", 0),
                        new QFilter("billstatus", "=", "G"),
                        new QFilter("id", "not in", sourceBillIdList)
                };
                DynamicObjectCollection loanBill = QueryServiceHelper.query("er_dailyloanbill"
                        , "id", qFilters);
                // Any match shows an OK/Cancel prompt naming the payee, with KEY_SUBMIT as the
                // callback id, and returns true so that the submit is cancelled.
                if (loanBill.size() > 0 ){
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_SUBMIT, this);
                    this.getView().showConfirm(
                            String.format(ResManager.loadKDString("收款人:%s存在预付款未冲销，确认是否提交？",
                                            "ReimburseBillViewForPayablePlugin_2","fi-er-formplugin", new Object[0])
                                    , payerName), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            confirmCallBacks);
                    return true;
                }
            }
            return isHave;
        }
        return false;

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Confirming invokes submit again with afterconfirm set, so beforeDoOperation skips the
        // loan check instead of asking again.
        if (StringUtils.equals(KEY_SUBMIT, messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation(KEY_SUBMIT, operateOption);
        }
    }

}
