/*
 * Manages the payee details kept on each row of the account entry of a reimbursement bill: payee
 * type, the chosen supplier, customer, fund organisation or payer record, payee name, account
 * number, bank and account name. Button clicks on the name and account text fields open the
 * base-data picker or the bank account list for the row's payee type. The closing callback of that
 * list writes the chosen bank details into the focused row. Property-change handling keeps the row
 * consistent: choosing a payee record fills its name and default bank. Typing a name that does not
 * match the chosen record turns the row into an "other" payee and clears the record-derived
 * fields.
 */
package kd.fi.er.formplugin.daily.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.ListConstructorHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractPublicRBSReceivePlugin extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * 收款人类型
     *
     */
    private static String[] payerTypeArray = {PayerTypeEnum.PAYER.getType(), // 收款人
                                              PayerTypeEnum.CASORG.getType(), // 资金组织
                                              PayerTypeEnum.CUSTOMER.getType(), // 客户
                                              PayerTypeEnum.SUPPLIER.getType()}; // 供应商

    public void registerListener(final EventObject e) {

        // The base listeners are kept. The plugin itself then handles the button clicks of both
        // text fields in click.
        super.registerListener(e);

        // 收款人名称控件
        final TextEdit payerName = (TextEdit)this.getControl("payername");

        // 收款人账号
        final TextEdit payerAccount = (TextEdit)this.getControl("payeraccount");
        // 给收款人名称控件添加事件监听
        payerName.addButtonClickListener(this);
        // 给收款人账号控件添加事件监听
        payerAccount.addButtonClickListener(this);

    }

    /**
     * 获取收款人类型
     *
     * @return
     */
    protected String getPayerType() {
        // The payee type is always read from the row that has focus in the account entry grid.
        // Callers therefore act on whichever row the user last clicked.
        final EntryGrid entry = this.getControl("accountentry");
        final int rowIndex = entry.getEntryState().getFocusRow();
        return (String)this.getModel().getValue("payertype", rowIndex);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String fieldKey = e.getProperty().getName();

        // Only the first change of the set is used. Its row index tells which entry row all the
        // following reads and writes target.
        final ChangeData changeData = e.getChangeSet()[0];
        final int rowIndex = changeData.getRowIndex();
        final IDataModel model = this.getModel();
        final Object newValue = changeData.getNewValue();
        final IFormView view = this.getView();

        switch (fieldKey) {
            case "supplier":
            case "customer":
            case "casorg":
            case "payer":
                // 改变收款人–》初始化收款银行、银行账号、账户名称
                setAccountInfoByPayer(fieldKey, rowIndex);
                break;

            case "payertype":
                // 改变收款人类型 ->清空收款人带出的信息。

                // 清空所有可能为收款人的字段中都有可能带出的字段
                PublicReimbursePayerAcctUtils.clearOldPayer(view, rowIndex, (String)newValue);

                break;

            case "payername":
                final String payerName = (String)newValue;
                payerNameChangeAction(payerName, rowIndex);
                break;
            
            case "payeraccount":
                
                // The cast assumes the account field holds text. A null value, as when the field
                // is cleared, is left as it is.
                String payeraccount = (String)newValue;
                //填充的账户，无论复制还是手动输入，去除空格
                if(payeraccount!=null){
                    // All whitespace is removed, including inner spaces, so a pasted value such as
                    // "6222 0000 1234" is stored as "622200001234".
                    model.setValue("payeraccount", payeraccount.replaceAll("\\s", ""), rowIndex);
                }
                break;

            case "paymode":
                // A cleared payment mode leaves the row's account data untouched.
                if (newValue == null) {
                    return;
                }
                final String settlementtype = ((DynamicObject)newValue).getString("settlementtype");
                // Settlement type "0" is the cash marker. The three account fields, the bank and
                // the account name are blanked because a cash payment needs no bank account.
                if ("0".equals(settlementtype)) {// 现金
                    PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccount02", null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccount01", null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccount", null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(model, "payerbank", null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccountname", null, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据不同收款人类型获取对应收款人key值
     * @param payerType
     * @return
     */
    public String getFieldNameByPayerType(String payerType){

        // The comparisons ignore case and accept null. An unknown or null type, and the OTHER
        // type, fall through to the empty string.
        if(StringUtils.equalsIgnoreCase(PayerTypeEnum.SUPPLIER.getType(), payerType)){
            return "supplier";
        } else if(StringUtils.equalsIgnoreCase(PayerTypeEnum.CUSTOMER.getType(), payerType)){
            return  "customer";
        }else if(StringUtils.equalsIgnoreCase(PayerTypeEnum.CASORG.getType(), payerType)){
            return  "casorg";
        }else if(StringUtils.equalsIgnoreCase(PayerTypeEnum.PAYER.getType(), payerType)){
            return  "payer";
        }

        return "";
    }

    /**
     * 收款人名称变化时，做相应的处理
     *
     * @param payerName
     * @param rowIndex
     */
    private void payerNameChangeAction(final String payerName, final int rowIndex) {
        final IDataModel thisModel = this.getModel();
        // Without a payee type the typed name cannot be matched against any record, so nothing is
        // changed.
        final Object payerType = PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "payertype", rowIndex);

        if (payerType == null) {
            return;
        }

        final PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType.toString());
        if (payerTypeEnum != null) {
            DynamicObject payer=null;

            switch (payerTypeEnum) {

                case SUPPLIER: // 供应商
                    payer = (DynamicObject)PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "supplier", rowIndex);
                    break;
                case CUSTOMER: // 客户
                    payer = (DynamicObject)PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "customer", rowIndex);
                    break;
                case CASORG:// 资金组织
                    payer = (DynamicObject)PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "casorg", rowIndex);
                    break;
                case PAYER: // 收款组织
                    payer = (DynamicObject)PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "payer", rowIndex);
                    break;
                case OTHER:// 其他
                    // An "other" payee has no base-data record. The typed name simply becomes the
                    // account name, and the payee limit information on the bill is cleared.
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payeraccountname", payerName, rowIndex);
                    PayeeServiceHelper.clearLimitInfo(this.getModel());
                    return;
                default:
                    break;
            }

            boolean isOther = false;
            final DynamicObject payMode = (DynamicObject)thisModel.getValue("paymode", rowIndex);
            String settlementtype = null;
            if (payMode != null) {
                // The settlement type is kept so that cash rows ("0") can be treated differently
                // below. It stays null when no payment mode is chosen.
                settlementtype = payMode.getString("settlementtype");// 现金标志
            }

            // Any type that reaches this point is not OTHER, because OTHER returned above. So a
            // name typed with no record chosen always makes the row an "other" payee.
            if (payer == null && !payerTypeEnum.getType().equals(PayerTypeEnum.OTHER.getType())) {// 当没有选收款人，又改变名称，属于其他收款人
                isOther = true;
            }

            if (payer != null) {
                String payerStr;
                if (payerTypeEnum == PayerTypeEnum.PAYER) {
                    // For the PAYER type the name is compared with the record's "outpayer" value,
                    // not with its localized name.
                    payerStr = payer.getString("outpayer");

                    if(settlementtype != null && "0".equals(settlementtype)) {
                        //被赋值，不需要界面值payerName
                    } else {
                        //跨网点账户可能存在账户名称，一开始为空，在录入阶段填写，所以需要给赋值。
                        PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payeraccountname", payer.get("payeraccountname"), rowIndex);
                    }

                } else {
                    payerStr = (payer.getLocaleString("name") == null ? null : payer.getLocaleString("name").getLocaleValue());
                }

                // The comparison trims and ignores case. For example, " Acme " matches "acme", but
                // "Acme Ltd" does not match "Acme", and the row becomes an "other" payee.
                if (!StringUtils.equalsIgnoreCase(StringUtils.trim(payerStr), StringUtils.trim(payerName))) {
                    isOther = true;
                }

            }
            if (isOther == true) {
                boolean isClear = false;

                // A non-empty name switches the type to OTHER. On cash rows the account name is
                // then blanked; otherwise the typed name becomes the account name. An emptied name
                // only blanks the account name.
                if (!StringUtils.isEmpty(payerName)) { // 有值，且值发生了变化，设置为其他收款人

                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payertype", PayerTypeEnum.OTHER.getType(), rowIndex);
                    if (settlementtype != null && "0".equals(settlementtype)) {
                        isClear = true;
                    } else {
                        PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payeraccountname", payerName, rowIndex);
                    }
                } else {
                    isClear = true;
                }

                // In init mode, every field filled from a record is cleared. The property checks
                // let the same code run on bills that lack some of these fields.
                thisModel.beginInit();
                // 切换收款人 ，属性有值的，清空

                IDataEntityProperty property = thisModel.getProperty("supplier");
                if (property != null) {
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "supplier", null, rowIndex);
                }

                property = thisModel.getProperty("customer");
                if (property != null) {
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "customer", null, rowIndex);
                }

                property = thisModel.getProperty("casorg");
                if (property != null) {
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "casorg", null, rowIndex);
                }

                property = thisModel.getProperty("payeraccount");
                if (property != null) {
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payeraccount", null, rowIndex);
                }

                property = thisModel.getProperty("payeraccountname");
                if (property != null) {
                    // The account name is cleared only when isClear is set, so a typed name just
                    // stored as account name survives.
                    if (isClear) {
                        PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payeraccountname", null, rowIndex);
                    }
                }

                property = thisModel.getProperty("payerbank");
                if (property != null) {
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payerbank", null, rowIndex);
                }

                // The payer field is cleared without a property check, unlike the fields above.
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payer", null, rowIndex);

                thisModel.endInit();

                // The whole view is refreshed so that all the cleared fields show at once.
                this.getView().updateView();

            }

            // When the bill has no account entry, the name is written through the model in init
            // mode. Otherwise only the affected row is put in init mode and redrawn.
            if (thisModel.getProperty("accountentry") == null || thisModel.getEntryEntity("accountentry") == null) {
                thisModel.beginInit();
                // abbreviate limits the name to 100 characters. A 150-character name becomes its
                // first 97 characters followed by "...".
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payername", StringUtils.abbreviate(payerName, 100), rowIndex);
                thisModel.endInit();

            } else {
                thisModel.getEntryEntity("accountentry").get(rowIndex).beginInit();
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payername", StringUtils.abbreviate(payerName, 100), rowIndex);
                thisModel.getEntryEntity("accountentry").get(rowIndex).endInit();
                this.getView().updateView("payername", rowIndex);
            }
        }
    }

    /**
     * 收款人选择
     */
    public void click(final EventObject evt) {
        super.click(evt);
        final Control control = ((Control)evt.getSource());
        final String keyName = control.getKey();
        // The control key decides the action: the name button opens a payee picker, and the
        // account button opens the payee's bank accounts.
        switch (keyName) {
            case "payername":
                selectPayer();
                break;
            case "payeraccount":
                selectAccountByPayer();
                break;
            default:
                break;
        }
    }

    /**
     * 选择收款人
     */
    private void selectPayer() {
        final String payerType = this.getPayerType();
        // Without a type there is no base-data field to pick from, so the user is asked to choose
        // one first.
        if (StringUtils.isBlank(payerType)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择收款人类型。", "AbstractPublicRBSReceivePlugin_0", "fi-er-formplugin",
                                                             new Object[0]));
            return;
        }
        final PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        if (payerTypeEnum != null) {
            BasedataEdit basedataEdit = null;

            switch (payerTypeEnum) {
                case SUPPLIER: // 供应商
                    // Each type maps to its hidden base-data field. Clicking that field opens its
                    // picker, and the selection comes back through propertyChanged into
                    // setAccountInfoByPayer.
                    basedataEdit = (BasedataEdit)(Object)this.getControl("supplier");
                    break;
                case CUSTOMER: // 客户
                    basedataEdit = (BasedataEdit)(Object)this.getControl("customer");
                    break;
                case CASORG: // 资金组织
                    basedataEdit = (BasedataEdit)(Object)this.getControl("casorg");
                    break;
                case PAYER: // 收款人
                    basedataEdit = (BasedataEdit)(Object)this.getControl("payer");
                    // Before the payer picker opens, the company-level parameter is checked for
                    // the bill's company. When it is "1", the list is filtered to payers whose
                    // currency is not 0. With no company the parameter stays "0" and no filter is
                    // added.
                    basedataEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                        String isgetaccountcurrency = "0";
                        if (this.getModel().getValue("company") != null) {
                            isgetaccountcurrency = SystemParamterUtil
                                .isgetaccountcurrency(
                                    (Long)((DynamicObject)
                                        this.getModel().getValue("company")).getPkValue());
                        }
                        final ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                        if ("1".equals(isgetaccountcurrency)) {
                            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("currency", "!=", 0));
                        }
                    });
                    break;
                // An "other" payee has no record, so no picker is opened.
                case OTHER:
                    return;
                default:
                    break;
            }
            if (basedataEdit != null) {
                basedataEdit.click();
            }
        }
    }

    /**
     * 根据收款人打开收款信息F7
     */
    private void selectAccountByPayer() {
        final String payerType = this.getPayerType();
        if (StringUtils.isBlank(payerType)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择收款人类型。", "AbstractPublicRBSReceivePlugin_0", "fi-er-formplugin",
                                                             new Object[0]));
            return;
        }
        final PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        if (payerTypeEnum != null) {
            DynamicObject payer = null;
            switch (payerTypeEnum) {
                case SUPPLIER: // 供应商
                    // The record is read through getValue without a row index, unlike the
                    // row-based reads used elsewhere in this class.
                    payer = (DynamicObject)this.getModel().getValue("supplier");
                    break;
                case CUSTOMER: // 客户
                    payer = (DynamicObject)this.getModel().getValue("customer");
                    break;
                case CASORG:
                    payer = (DynamicObject)this.getModel().getValue("casorg");
                    break;
                // PAYER and OTHER rows open no bank list here. For PAYER the account is filled
                // from the payer record itself in payerNameChangeAction.
                case PAYER: // 收款人
                case OTHER:
                    return;
                default:
                    break;
            }
            if (payer == null && payerTypeEnum != PayerTypeEnum.PAYER) {
                // A bank list can only be built for a chosen record, so the user is told to pick
                // the payee first.
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择收款人。", "AbstractPublicRBSReceivePlugin_1",
                                                                             "fi-er-formplugin", new Object[0]));
                return;
            }

            if (payer != null) {
                // The primary key is cast to Long, as showBankInfo and the list builders expect.
                this.showBankInfo(payerType, (Long)payer.getPkValue());
            }

        }
    }

    /**
     * 根据收款人获取开户银行和银行账号
     */
    protected void setAccountInfoByPayer(final String payerKindName, Integer rowIndex) {
        final IDataModel thismodel = this.getModel();

        String payerType = null;
        // The field key that changed is mapped back to its payee type. Any other key leaves the
        // type null.
        switch (payerKindName) {
            case "supplier":
                payerType = PayerTypeEnum.SUPPLIER.getType(); // 供应商
                break;

            case "customer":
                payerType = PayerTypeEnum.CUSTOMER.getType(); // 客户
                break;

            case "casorg":
                payerType = PayerTypeEnum.CASORG.getType(); // 资金组织
                break;
            case "payer":
                payerType = PayerTypeEnum.PAYER.getType(); // 收款组织
                break;
            default:
                break;
        }
        if (payerType == null) {
            this.getView()
                .showErrorNotification(
                    String.format(ResManager.loadKDString("收款信息第%s行收款人类型为空", "AbstractPublicRBSReceivePlugin_2", "fi-er-formplugin",
                                                          new Object[0]), rowIndex = rowIndex + 1));
            return;
        }

        final IPageCache thisPageCache = this.getPageCache();
        // The latest payee type is also stored in the page cache under "payertype".
        thisPageCache.put("payertype", payerType);

        // 初始化收款人类型，清空除当前收款人类型其余字段有带出信息

        thismodel.beginInit();
        // In init mode the row's type is set to match the chosen field, and every other payee
        // field on the row is cleared, so that only one payee record is held per row.
        PublicReimbursePayerAcctUtils.setValueDIY(thismodel, "payertype", payerType, rowIndex);
        PublicReimbursePayerAcctUtils.updateViewDIY(this.getView(), "payertype", rowIndex);

        // 清空所有可能为收款人的字段中都有可能带出的字段
        this.clearOtherPayer(payerType, rowIndex);

        thismodel.endInit();

        // For the PAYER type the name and account are not filled here.
        if (payerKindName.equalsIgnoreCase("payer")) {
            // 收款人不在此处做填充开户信息的处理。
            return;
        }

        final DynamicObject payer = (DynamicObject)PublicReimbursePayerAcctUtils.getValueDIY(thismodel, payerKindName, rowIndex);
        // A cleared payee field also clears the payee name.
        if (payer == null) {
            PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", null, rowIndex);
            return;
        }
        final Object payerId = payer.getPkValue();

        String payerName = ((DynamicObject)PublicReimbursePayerAcctUtils.getValueDIY(thismodel, payerKindName, rowIndex)).getLocaleString("name")
            .getLocaleValue();
        if (payerId == null) {// 清空时
            PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", null, rowIndex);
            return;
        }
        // A record without a name is reported to the user, and the row's name is then left empty.
        if (StringUtils.isBlank(payerName)) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("请联系管理员检查该收款人信息是否正确维护。", "AbstractPublicRBSReceivePlugin_4",
                                            "fi-er-formplugin", new Object[0]));
            payerName = null;
        }
        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", payerName, rowIndex);

        // The payee's default account is looked up by type and primary key, and its bank data is
        // filled into the same row.
        final AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(payerType, (Long)payerId);
        PublicReimbursePayerAcctUtils.fillBankInfo(thismodel, accountInfo, rowIndex);
    }

    /**
     * 弹出收款账户F7
     *
     * @param payerEntityType
     * @param payerId
     */
    private void showBankInfo(final String payerEntityType, final Long payerId) {
        final PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerEntityType);
        ListShowParameter lsp = null;
        // Each of supplier, customer and fund organisation has its own bank-account list. Other
        // types leave lsp null unless the extension below supplies one.
        switch (payerTypeEnum) {
            case SUPPLIER: // 供应商
                lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId);
                break;
            case CUSTOMER: // 客户
                lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId);
                break;
            case CASORG:
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payerId);
                break;
            default:
                break;
        }
        // An extension service may supply its own list parameter. Its result replaces the built
        // one unless it is null or the marker "-1".
        final Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.receiveBankInfoF7", "receiveBankInfoF7",
            new Object[] {payerEntityType, payerId, this.getModel()}, new Class[] {String.class, Long.class, BillModel.class});
        if (invokeExtService != null && !"-1".equals(invokeExtService)) {
            lsp = (ListShowParameter)invokeExtService;
        }
        if (lsp != null) {
            // The action id "payeeaccountbank" routes the user's selection back to closedCallBack.
            final CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    /**
     * 关闭返回数据
     */
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if ("payeeaccountbank".equals(actionId)) {
            final Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                final ListSelectedRowCollection rowInfo = (ListSelectedRowCollection)returnData;
                AccountInfo accountInfo = null;
                // 获取挂载收款人的分录
                final EntryGrid entry = this.getControl("accountentry");
                // Without the account entry grid the row index stays -1 and is passed on as is.
                int rowIndex = -1;
                if (entry != null) {
                    rowIndex = entry.getEntryState().getFocusRow();
                }
                final String payerType = this.getPayerType();
                Object entryKey = null ;
                
                // Fund organisation bank rows are identified by the selected row's primary key.
                // Supplier and customer bank rows are identified by their entry primary key. In
                // both cases only the first selected row is used.
                if (PayerTypeEnum.CASORG.getType().equals(payerType)) {
                	entryKey= rowInfo.getPrimaryKeyValues()[0];
                }
                else {
                	entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                }
                accountInfo = PublicReimbursePayerAcctUtils.getBankInfo(payerType, (Long)entryKey);
                PublicReimbursePayerAcctUtils.fillBankInfo(this.getModel(), accountInfo, rowIndex);//填充开户信息
                // After the standard fill, an extension hook receives the same type, key, model
                // and row, so it can adjust the filled values.
                ErExpandServiceFacade.get().invokeExtService("ext.service.er.fillbankInfoPC", "fillbankInfoPC",
                    new Object[] {payerType, (Long)entryKey, this.getModel(), rowIndex},
                    new Class[] {String.class, Long.class, IDataModel.class, Integer.class});
            }
        }
    }

    /**
     * 清除除当前收款人以外所有收款人字段数据。
     *
     */

    private void clearOtherPayer(final String payerType, final int rowIndex) {

        // The list collects every base-data payee type except the current one. For a customer row,
        // for example, it holds supplier, fund organisation and payer.
        final List<String> payerTypeList = new ArrayList<>();
        for (final String payerTypeTemp : payerTypeArray) {
            if (!StringUtils.equalsIgnoreCase(payerType, payerTypeTemp)) {
                payerTypeList.add(payerTypeTemp);
            }
        }

        for (final String payerTypeTemp : payerTypeList) {
            final PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerTypeTemp);
            IDataEntityProperty property = null;
            switch (payerTypeEnum) {
                case SUPPLIER: // 供应商
                    property = this.getModel().getProperty("supplier");
                    // As in payerNameChangeAction, the supplier, customer and fund organisation
                    // fields are cleared only when the bill defines them. The payer field is
                    // cleared without that check.
                    if (property != null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "supplier", null, rowIndex);
                    }
                    break;
                case CUSTOMER: // 客户
                    property = this.getModel().getProperty("customer");
                    if (property != null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "customer", null, rowIndex);
                    }
                    break;
                case CASORG:
                    property = this.getModel().getProperty("casorg");
                    if (property != null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "casorg", null, rowIndex);
                    }
                    break;
                case PAYER:
                    PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payer", null, rowIndex);
                    break;
                case OTHER:
                    return;
                default:
                    break;
            }
        }

    }

}
