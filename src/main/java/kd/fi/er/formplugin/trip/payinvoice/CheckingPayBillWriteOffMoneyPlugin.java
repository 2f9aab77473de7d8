/*
 * Keeps the write-off money entry "writeoffmoney" on a checking payment bill in step with the bill
 * header. Edits to a row's write-off amount, to the payment amount "actentryamount", or to the
 * payer all change the write-off rows and then recompute the header totals through
 * CheckingPayBillWriteOffMoneyUtil. The "deleteaccentry" operation does the same recompute. After
 * each recompute the three header fields "totalaccloanamount", "settleamount" and
 * "totalamount_head" are redrawn. Toolbar clicks are checked before they run, and a hyperlink on a
 * grid row opens that row's source bill.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.fi.er.business.trip.util.CheckingPayBillWriteOffMoneyUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;

/**
 * 
 *对账付款单核销资金单 插件 
 * 
 */
public class CheckingPayBillWriteOffMoneyPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid listener is added only when the control exists on this form, so hyperLinkClick
        // fires only for "writeoffmoney" cells.
        AbstractGrid writeoffapplyEntry = (AbstractGrid)this.getControl("writeoffmoney");
        if(writeoffapplyEntry != null){
            writeoffapplyEntry.addHyperClickListener(this);
        }
        // Toolbar item clicks from "advcontoolbarap3" are routed to beforeItemClick, where
        // "addprepay" is checked.
        if(this.getView().getControl("advcontoolbarap3")!=null) {
            this.addItemClickListeners("advcontoolbarap3");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Container advconap = (Container) this.getControl("advconap2");
        if(advconap!=null) {
            // The panel is expanded when there is at least one write-off row and collapsed when
            // there are none; for example, 0 rows gives setCollapse(true).
            int entryRowCount = this.getModel().getEntryRowCount("writeoffmoney");
            if (entryRowCount > 0) {
                advconap.setCollapse(false);
            }else {
                advconap.setCollapse(true);
            }
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();

        // With no applier company the method returns before any check, so every toolbar item,
        // "addprepay" included, proceeds.
        Object appliercompany = this.getModel().getValue("appliercompany");
        if(appliercompany == null){
            return;
        }
        long companyId = ((DynamicObject)appliercompany).getLong("id");
        Boolean isTripUpFilterBySupplier = SystemParamterUtil.getIsTripUpFilterBySupplier(companyId);
        /**
         * 添加预付款之前，增加收款人为空的判断。
         */
        if("addprepay".equals(itemKey) && isTripUpFilterBySupplier && this.getModel().getValue("payer") == null){
            // "addprepay" is blocked only when the company's supplier-filter parameter is on and
            // no payer is chosen; the tip is shown and the click is cancelled.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人。",
                "CheckingPayBillWriteOffMoneyPlugin_0", "fi-er-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    //寻源
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //申请单号的超链接
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Only the "loanbillnov1" column acts as a link; clicks on other columns do nothing.
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("loanbillnov1".equals(fieldName)) {
            //获取行实体
            DynamicObject entry = this.getModel().getEntryRowEntity("writeoffmoney", rowIndex);
            //申请单实体type标识
            String entityId = entry.getString("srcbilltype");
            // The row's stored source bill type and source bill id are used to open the source
            // document in a linked form.
            long sourcebillid = entry.getLong("sourcebillid");
            //利用源单据id进行跳转
            ShowPageUtils.openLinkedForm(sourcebillid,entityId,this.getView());

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so rowIndex is the entry row of that
        // single change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if ("accloanamount".equals(propName)) {
            //核销金额
            DynamicObject entry = model.getEntryRowEntity("writeoffmoney", rowIndex);
            BigDecimal loanamount = entry.getBigDecimal("loanamount");
            BigDecimal newAccValue = (BigDecimal) newValue;
            // A write-off above the row's pending amount is rejected by restoring the old value.
            // For example, with loanamount 100, a new value of 120 is reverted, while 100 is
            // accepted.
            if (loanamount.compareTo(newAccValue) < 0) {
                //待核销金额小于核销金额
                this.getModel().setValue("accloanamount", oldValue, rowIndex);
            } else {
                // The accepted amount is converted into "curraccloanamount" using the row's
                // exchange rate, currency and quote type.
                AmountUtils.refreshCurrAmount(model, (BigDecimal) newValue, "curraccloanamount",
                        "loanexchangerate", "loancurrency", "writeoffquotetype", rowIndex);
                //计算表头核销金额合计
                CheckingPayBillWriteOffMoneyUtil.refreshCheckingPayHeadAmount(this.getModel().getDataEntity(true));
                // Header totals are redrawn only on the accepted path; a reverted value leaves
                // them unchanged.
                view.updateView("totalaccloanamount");
                view.updateView("settleamount");
                view.updateView("totalamount_head");
            }
        }else if("actentryamount".equals(propName)){
            //处理付款金额！
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection writeoffmoney = dataEntity.getDynamicObjectCollection("writeoffmoney");
            if (writeoffmoney != null && !writeoffmoney.isEmpty()) {
                int precision = AmountUtils.getAmountFieldPrecision(dataEntity, "currency");
                DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                // The payment total is summed over every "entryentity" row and then spread over
                // the write-off rows in row order. For example, a total of 150 with pending
                // amounts 100 and 80 gives 100 to the first row and 50 to the second, and any
                // later rows get 0.
                BigDecimal actentryamount = AmountUtils.getEntryAmount(entryentity, "actentryamount");
                for(int i=0;i<writeoffmoney.size();i++){
                    DynamicObject entry = writeoffmoney.get(i);
                    BigDecimal loanamount = entry.getBigDecimal("loanamount");
                    // When the remaining payment equals the pending amount, the else branch is
                    // taken; it writes the same amount and leaves 0 remaining.
                    if(actentryamount.compareTo(loanamount)>0){
                        //付款金额大于待核销金额
                        entry.set("accloanamount",loanamount);
                        // The local-currency amount is rounded to the precision of the header
                        // "currency" field, not a per-row precision.
                        BigDecimal currLoanAmount = AmountUtils.getCurrencyAmount(loanamount, entry.getBigDecimal("loanexchangerate"),
                                precision, entry.getString("writeoffquotetype"));
                        entry.set("curraccloanamount",currLoanAmount);
                        actentryamount = actentryamount.subtract(loanamount);
                    }else{
                        //付款金额不大于待核销金额
                        entry.set("accloanamount",actentryamount);
                        BigDecimal currLoanAmount = AmountUtils.getCurrencyAmount(actentryamount, entry.getBigDecimal("loanexchangerate"),
                                precision, entry.getString("writeoffquotetype"));
                        entry.set("curraccloanamount",currLoanAmount);
                        // Once the payment is used up, every later row is set to zero write-off.
                        actentryamount = BigDecimal.ZERO;
                    }
                }
                // The rows were changed directly on the data entity, so the grid is redrawn to
                // show the new amounts.
                view.updateView("writeoffmoney");
            }
            //计算表头核销金额合计
            CheckingPayBillWriteOffMoneyUtil.refreshCheckingPayHeadAmount(this.getModel().getDataEntity(true));
            view.updateView("totalaccloanamount");
            view.updateView("settleamount");
            view.updateView("totalamount_head");
        }else if("payer".equals(propName)){
            //收款人后，过滤
            Boolean isTripUpFilterBySupplier = SystemParamterUtil.getIsTripUpFilterBySupplier(ErCommonUtils.getPk(model.getValue("appliercompany")));
            //如果开启，则删除不满足逻辑的核销金额行
            if(isTripUpFilterBySupplier){
                // The new payer's primary key is compared with each row's source counterparty
                // "srcentrywlunit".
                Long payerId = ErCommonUtils.getPk(newValue);
                DynamicObjectCollection writeoffmoney = model.getDataEntity(true).getDynamicObjectCollection("writeoffmoney");
                if (writeoffmoney == null || writeoffmoney.isEmpty()) {
                    // This early return also skips the header recompute, which is not needed
                    // because no rows changed.
                    return;
                }
                Iterator<DynamicObject> iterator = writeoffmoney.iterator();
                while(iterator.hasNext()){
                    DynamicObject entry = iterator.next();
                    String srcbilltype = entry.getString("srcbilltype");
                    DynamicObject srcentrywlunit = entry.getDynamicObject("srcentrywlunit");
                    //不相等，且是预付款单 ，删除
                    if(!Objects.equals(payerId,ErCommonUtils.getPk(srcentrywlunit)) && ErEntityTypeUtils.isPrePayBill(srcbilltype)){
                        // Rows are removed through the iterator so the collection is not changed
                        // outside the iteration.
                        iterator.remove();
                    }
                }
                view.updateView("writeoffmoney");
                //重新计算 付款和核销合计
                CheckingPayBillWriteOffMoneyUtil.refreshCheckingPayHeadAmount(this.getModel().getDataEntity(true));
                view.updateView("totalaccloanamount");
                view.updateView("settleamount");
                view.updateView("totalamount_head");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IDataModel model = this.getModel();
        String opKey = e.getOperateKey();
        // "deleteaccentry" is the only operation handled here; it recomputes and redraws the
        // header totals after rows are deleted.
        switch (opKey) {
            case "deleteaccentry": {
                //计算表头核销金额合计
                CheckingPayBillWriteOffMoneyUtil.refreshCheckingPayHeadAmount(this.getModel().getDataEntity(true));
                IFormView view = this.getView();
                view.updateView("totalaccloanamount");
                view.updateView("settleamount");
                view.updateView("totalamount_head");
                break;
            }
        }
    }
}
