/*
 * Static helpers for the mobile daily expense bill views: they fill the applicant header and the
 * payer block from the data model, show or hide the expense and contract sections by their entry
 * row counts, and write a formatted total of an entry's amount field to a label. Each method works
 * on the model and view passed in and keeps no fields of its own. initViewUserInfo picks
 * setPayerLabel or setPayerLabelForOther based on what the first accountentry row holds, and
 * setExpenseAmount delegates the summing and formatting to setAmountToLabel. The only state kept
 * across calls is the updateReimburseAmount flag in ThreadCache, which lets setExpenseAmount write
 * reimburseamount only once per thread cache scope.
 */
package kd.fi.er.formplugin.daily.mobile.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.daily.mobile.util.model.KeyVisibleControl;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonViewControlUtil {

    /**
     * 初始化申请人，申请部门，支付账号等用户信息
     *
     * @param model 模型上下文
     * @param formView 页面view对象
     */
    public static void initViewUserInfo(IDataModel model, final IFormView formView) {
        //申请人信息
        DynamicObject applier = (DynamicObject) model.getValue("applier");

        // Photo and name are filled only when an applier is set; otherwise the controls keep
        // whatever they already show.
        if (applier != null) {
            // 申请人头像
            final String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
            final Image apPhoto = (Image) formView.getControl("imageap_photo");
            apPhoto.setUrl(applierPicUrl);
            String name = applier.getString("name");
            final Label nameLabel = (Label) formView.getControl("lb_name");
            nameLabel.setText(name);
        }

        //申请部门
        DynamicObject dept = (DynamicObject) model.getValue("org");
        if (dept != null) {
            Label deptName = (Label) formView.getControl("lb_org");
            if (deptName != null) {
                deptName.setText(dept.getString("name"));
            }
        }

        //以下单据类型不显示支付账号
        String entityId = formView.getEntityId();
        // Repayment, daily apply, public reimburse and daily loan bills have no payer block, so
        // the method stops before touching payer controls.
        if (ErEntityTypeUtils.isRepaymentBill(entityId) || ErEntityTypeUtils.isDailyApplyBill(entityId)) {
            return;
        }
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return;
        }
        if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
            return;
        }
        // Bill types whose model has no accountentry property also stop here, before any row of it
        // is read.
        if (model.getProperty("accountentry") == null) {// 无收款信息
            return;
        }
        int entryRowCount = model.getEntryRowCount("accountentry");
        // 支付账号信息
        DynamicObject payer = (DynamicObject) model.getValue("payer", 0);
        Object payerName = model.getValue("payername", 0);
        // Both payer values come from row 0, and the count check decides whether they are used. A
        // base-data payer takes priority; a non-blank typed payer name falls back to the plain
        // account text; with neither, the account controls are hidden and the add-payer prompt is
        // shown.
        if (entryRowCount > 0 && payer != null) {
            setPayerLabel(payer, formView);
        } else if (entryRowCount > 0 && payerName != null && StringUtils
                .isNotBlank(payerName.toString())) {
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection accountentry = dataEntity
                    .getDynamicObjectCollection("accountentry");
            // The row is taken from the data entity because setPayerLabelForOther reads
            // payeraccount directly from the row object.
            setPayerLabelForOther(accountentry.get(0), formView);
        } else {
            formView.setVisible(false, "lb_payaccount", "image_bankurl");
            formView.setVisible(true, "labelap_addpayer");
        }

    }

    /**
     * 其他支付账户
     */
    public static void setPayerLabelForOther(DynamicObject accountEntry, IFormView view){
        // Used when the payer was typed in rather than picked: it shows the row's payeraccount
        // text and a fixed icon instead of a bank logo, then swaps the add-payer prompt for the
        // account controls.
        Label lbPayAccount = (Label) view.getControl("lb_payaccount");

        if (lbPayAccount != null) {
            lbPayAccount.setText(accountEntry.getString("payeraccount"));
        }
        
        final Image image = (Image) view.getControl("image_bankurl");
        if (image != null) {
        	image.setUrl("/icons/pc/other/Yen_60_60.png");
        }
        view.setVisible(true, "lb_payaccount", "image_bankurl");
        view.setVisible(false, "labelap_addpayer");
    }
    /**
     * 支付账户
     */
    public static void setPayerLabel(DynamicObject payer, IFormView view){
        // A null payer puts the view back into the "add payer" state, the same result as the last
        // branch of initViewUserInfo.
        if (payer == null) {
            view.setVisible(false, "lb_payaccount", "image_bankurl");
            view.setVisible(true, "labelap_addpayer");
            return;
        }
        Label lbPayAccount = (Label) view.getControl("lb_payaccount");

        if (lbPayAccount != null) {
            lbPayAccount.setText(payer.getString("payeraccount02"));// 账号
        }
        // The icon is updated only when the payer has a bank logo; otherwise the image keeps its
        // previous URL, even though it is made visible below.
        if (!StringUtils.isEmpty(payer.getString("banklogo"))) {
            final String bankUrl = payer.getString("banklogo");
            final Image image = (Image) view.getControl("image_bankurl");
            if (image != null) {
                image.setUrl(bankUrl);
            }
        }
        view.setVisible(true, "lb_payaccount", "image_bankurl");
        view.setVisible(false, "labelap_addpayer");
    }


    /**
     * 申请人详情弹出界面
     * @param billtype
     * @param formPlugin
     * @param fromView
     */
    public static void changeApplier(String billtype, IFormPlugin formPlugin,IFormView fromView){
        // Opens the er_daily_applier_mb form as a floating mobile bill, passing
        // operation=changeapplier and the bill type as custom parameters.
        Map<String, Object> customParams = new HashMap();

        String operation = "changeapplier";
        customParams.put("operation", operation);
        customParams.put("billtype", billtype);
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        String formId = "er_daily_applier_mb";
        showParameter.setFormId(formId);
        showParameter.setCaption(ResManager.loadKDString("申请人信息", "CommonViewControlUtil_0", "fi-er-formplugin",
                new Object[0]));
        // The close callback's action id is the form id, so the calling plugin can recognize the
        // return of this form by that id.
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, formId));
        ShowType showType = (ShowType)ObjectUtils.defaultIfNull(ShowType.Floating, ShowType.Floating);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParams(customParams);
        showParameter.setHasRight(true);
        fromView.showForm(showParameter);
    }

    /**
     * 费用信息视图显示控制
     * @param model 模型
     * @param view 视图
     */
    public static void expensePageRules(IDataModel model, final IFormView view) {
        // The delete label is always shown and the done label always hidden here, whichever branch
        // runs below.
        int expenseEntrySize = model.getEntryRowCount("expenseentryentity");
        final KeyVisibleControl control = new KeyVisibleControl(view);
        view.setVisible(true,"label_expense_delete");
        view.setVisible(false,"label_expense_done");
        // With no expense rows, the section, the entry list and the attachment area are hidden,
        // while the add, save and submit buttons stay visible.
        if (expenseEntrySize == 0) {
            view.setVisible(false, "expenseflex");
            view.setVisible(false,"expenseentryentity");
            view.setVisible(true, "btn_expense_add");
            view.setVisible(false, "flex_attachment");
            view.setVisible(true, "btn_save");
            view.setVisible(true, "btn_submit");

        } else {
        	
        	// These keys go through the KeyVisibleControl; the branch's direct setVisible calls
        	// act on the view right away.
        	control.setTrue("btn_addsection","flex_count");
        	control.setFalse("label_expense_done","lab_done");
        	control.setTrue("btn_save","btn_submit");
        	view.setVisible(true, "expenseflex");
            view.setVisible(true,"expenseentryentity");
            view.setVisible(true, "btn_expense_add");
            view.setVisible(true, "flex_attachment");
        }
        // refreshView is called last, after every setTrue and setFalse call on the control, and
        // also in the empty branch where none were made.
        control.refreshView();

    }

    /**
     * 设置费用汇总金额
     * @param model 模型
     * @param formView 视图
     */
    public static void setExpenseAmount(IDataModel model, IFormView formView) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // Sums currexpenseamount over all expense rows, shows it in label_expense_amount, and gets
        // back the rounded total.
        BigDecimal reimburseamount = setAmountToLabel(model, formView, "expenseentryentity", "currexpenseamount",
                "label_expense_amount", currency);

        // The total goes to reimburseamount only if the model has that field and the thread flag
        // is absent. Setting the flag right after means later calls in the same ThreadCache scope
        // only refresh the label.
        if (null != model.getProperty("reimburseamount") && !ThreadCache.exists("updateReimburseAmount")) {
            model.setValue("reimburseamount", reimburseamount);
            ThreadCache.put("updateReimburseAmount", 1);
        }
    }

    public static BigDecimal setAmountToLabel(IDataModel model, IFormView formView, String entryName, String amtFieldName, String labelName,
                                              DynamicObject currency){
        // The result is the sum of amtFieldName over the rows of entryName.
        BigDecimal loanAmount = AmountUtils.getEntryAmount(model, entryName, amtFieldName);
        String currencySign = "";
        // Without a currency, the sign stays empty and the amount keeps its own scale, but it is
        // formatted with 4 decimals.
        int amountPrecition = 4;
        if(currency !=null){
            currencySign =  currency.getString("sign");
            amountPrecition =  currency.getInt("amtprecision");
            // With a currency, the total is rounded half-up to its amtprecision. Example: 12.345
            // with precision 2 becomes 12.35, and that rounded value is both shown and returned.
            loanAmount = loanAmount.setScale(amountPrecition, RoundingMode.HALF_UP);
        }
        // Formatting follows the current user's number settings, looked up by the user id of the
        // request context.
        String formatMoneyByUser = AmountUtils.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()), currencySign, amountPrecition,
                loanAmount);
        final Label expenseAmount = (Label)formView.getControl(labelName);
        // A missing label is skipped, so the method still returns the amount for forms that lack
        // the control.
        if (expenseAmount != null) {
            expenseAmount.setText(formatMoneyByUser);
            formView.updateView(labelName);
        }
        return  loanAmount;
    }

    /**
     * 合同信息视图显示控制
     * @param model 模型
     * @param view 视图
     */
    public static void contractPageRule(IDataModel model, final IFormView view, final boolean delete) {
        // 合同分录行数
        int contractEntrySize = model.getEntryRowCount("contractentry");
        final KeyVisibleControl control = new KeyVisibleControl(view);
        // delete=true means edit mode is on: the "done" label replaces the "delete" label, and
        // each card's delete icon is shown.
        if (delete) {
            view.setVisible(true, "label_contract_done");
            view.setVisible(false, "label_conract_delete");
        } else {
            view.setVisible(false, "label_contract_done");
            view.setVisible(true, "label_conract_delete");
        }
        if (contractEntrySize == 0) {// 无合同分录
            // 合同分录隐藏
            view.setVisible(false, "contractflex");
            view.setVisible(false, "contractentry");
        } else {
            view.setVisible(true, "contractflex");
            view.setVisible(true,"contractentry");
            // The card control is looked up only when rows exist, and the loop gives every row's
            // image_contract_delete the same visibility as delete.
            final CardEntry accountCard = (CardEntry) view.getControl("contractentry");
            int accountEntrySize = model.getEntryRowCount("contractentry");
            for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                accountCard.setChildVisible(delete, rowIndex, new String[] { "image_contract_delete" });
            }
        }
        // Like expensePageRules, refreshView runs after the direct view changes.
        control.refreshView();
    }


}
