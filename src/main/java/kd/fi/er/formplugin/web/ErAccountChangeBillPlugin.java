/*
 * Form plugin for a bill that changes the payee data on rows of other expense bills. Source bill
 * rows are drawn into the bill through conversion rules chosen per source bill type, and rows in
 * the change entry are tied to rows in the original entry by bill id and entry id. Edits in the
 * change entry keep the payee name, the payee base data fields and the bank account fields
 * consistent. A changed payee type is either kept, with the row's payee fields cleared, or rolled
 * back, depending on the row's bill type. Deleting original rows also removes their change rows,
 * with the before and after delete events sharing the deleted keys through the page cache.
 */
package kd.fi.er.formplugin.web;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.common.AccountChangeUtil;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @desc 收款人变更申请单插件
 */
public class ErAccountChangeBillPlugin extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    /**
     * 下游单据转单规则map
     */
    public static final Map<String, String> RULEID_MAP;

    /**
     * 收款人类型与收款人表单标识Map
     */
    public static final Map<String, String> PAYERTYPE_MAP;

    /**
     * 变更的属性
     */
    public static final String[] CHANGE_PROP;

    static {
        // Maps each source bill type key to the conversion rule id used when drawing it into this
        // bill, and getRuleId reads it. The merge function keeps the first value if a key were
        // listed twice.
        Map<String, String> tamp = Arrays.stream(new String[][] {
                {"er_tripreimbursebill", "1579015114017753088"}, // 差旅报销单
                {"er_dailyreimbursebill", "1578985910614116352"}, // 费用报销单
                {"er_publicreimbursebill", "1579005024963414016"}, // 对公报销单
                {"er_dailyloanbill", "1574516860853275648"}, // 费用借款单
                {"er_prepaybill", "1579046137849989120"},//对公预付单
                {"er_tripreqbill", "1583935055494167552"},// 出差申请单
        }).collect(Collectors.toMap(item -> item[0], item -> item[1], (v1, v2) -> v1));
        // Wrapped as unmodifiable because the map is a public static field shared by every
        // instance of the plugin.
        RULEID_MAP = Collections.unmodifiableMap(tamp);

        // Maps a payee type value to the key of the change entry's base data field that holds a
        // payee of that type; selectPayer uses it to open the matching F7.
        tamp = Arrays.stream(new String[][] {
                {"bd_supplier", "changesupplier"},
                {"bd_customer", "changecustomer"},
                {"bos_org", "changecasorg"},
                {"er_payeer", "changepayeer"}
        }).collect(Collectors.toMap(item -> item[0], item -> item[1], (v1, v2) -> v1));
        PAYERTYPE_MAP = Collections.unmodifiableMap(tamp);

        // The change entry fields that clearRowData sets to null when a payee type change is kept:
        // the name, all four base data payee fields and the three bank fields, so no value of the
        // old type is left on the row.
        CHANGE_PROP = new String[] {
                "changepayername",
                "changesupplier", "changecustomer", "changecasorg", "changepayeer",
                "changepayeraccount", "changepayeraccountname", "changepayerbank"
        };
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 收款人
        TextEdit payerName = (TextEdit) getControl("changepayername");
        // Clicks on the payee name and bank account text fields are handled in click(), which
        // opens a payee or account picker.
        payerName.addClickListener(this);
        // 银行账号
        TextEdit changepayeraccount = (TextEdit) getControl("changepayeraccount");
        changepayeraccount.addClickListener(this);

        EntryGrid changeEntry = getControl("changeentry");
        // Hyperlink clicks in either grid go to hyperLinkClick, which opens the source bill or the
        // changed bill of that row.
        changeEntry.addHyperClickListener(this);
        EntryGrid originEntry = getControl("originalentry");
        originEntry.addHyperClickListener(this);

        // 基础资料多选关闭
        Arrays.stream(new String[] {"changesupplier", "changecustomer", "changecasorg", "changepayeer"}).forEach(fieldName -> {
            BasedataEdit control = getControl(fieldName);
            control.setF7BatchFill(false);
        });

        // 给基础资料F7控件添加权限事件
        // The focused row is read each time an F7 opens, so the filters use the row focused when
        // the dialog opens. With no rows or no focus, no filter is added.
        BasedataEdit changesupplierCardF7 = getControl("changesupplier");
        BasedataEdit changecustomerCardF7 = getControl("changecustomer");
        BasedataEdit changecasorgCardF7 = getControl("changecasorg");
        BasedataEdit changepayeerCardF7 = getControl("changepayeer");

        // The supplier list is narrowed to the supplier in the focused row's original supplier
        // field. Existing filters are cleared first, then an id filter and the base data filter
        // for that supplier's create org are added, so only the same supplier can be picked.
        changesupplierCardF7.addBeforeF7SelectListener(event -> {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject supplier = getFocusRowValue("supplier");
            if (supplier != null && listShowParameter != null && listShowParameter.getListFilterParameter().getQFilters() != null) {
                listShowParameter.getListFilterParameter().getQFilters().clear();
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", supplier.getPkValue()));

                // 过滤下创建组织的基础资料
                DynamicObject supplierObj = BusinessDataServiceHelper.loadSingle(
                        PayerTypeEnum.SUPPLIER.getType(),
                        "createorg.id",
                        new QFilter[] {new QFilter("id", "=", supplier.getPkValue())}
                );
                // Builds the supplier base data visibility filter for the supplier's own create
                // org, which is loaded just above with only the createorg.id field.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(
                        PayerTypeEnum.SUPPLIER.getType(),
                        supplierObj.getLong("createorg.id")
                );
                listShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
            }
        });
        // Unlike the supplier list, the customer and contact unit lists keep their existing
        // filters and only add an id filter for the focused row's original value.
        changecustomerCardF7.addBeforeF7SelectListener(event -> {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject customer = getFocusRowValue("customer");
            if (customer != null && listShowParameter != null
                    && listShowParameter.getListFilterParameter().getQFilters() != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", customer.getPkValue()));
            }
        });
        changecasorgCardF7.addBeforeF7SelectListener(event -> {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject casorg = getFocusRowValue("casorg");
            if (casorg != null && listShowParameter != null
                    && listShowParameter.getListFilterParameter().getQFilters() != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", casorg.getPkValue()));
            }
        });
        changepayeerCardF7.addBeforeF7SelectListener(event -> {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject payeer = getFocusRowValue("payeer");
            if (payeer != null && listShowParameter != null
                    && listShowParameter.getListFilterParameter().getQFilters() != null) {
                // Payee records are matched on their payer reference, so any payee record that
                // shares the original row's payer can be picked, not only the original record.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("payer.id", "=", ((DynamicObject) payeer.get("payer")).getPkValue()));
            }
        });
    }

    /**
     * Returns the value of fieldName on the change entry's focused row, or null when the entry has
     * no rows or no row has focus; each F7 listener then adds no filter.
     */
    private DynamicObject getFocusRowValue(String fieldName) {
        EntryGrid entryGrid = this.getControl("changeentry");
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (getModel().getEntryRowCount("changeentry") == 0 || focusRow < 0) {
            return null;
        }
        return (DynamicObject) this.getModel().getValue(fieldName, focusRow);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the applier related fields of a new bill through ShowUserInfoUtils.
        ShowUserInfoUtils.initUserInfo(this.getModel(), this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        // After each data bind, copies the applier, org, phone, position and photo from the model
        // into the header labels and image, and shows or hides the credit level.
        IDataModel model = this.getModel();
        String applierStr = null;
        String deptStr = null;
        String applierPicUrl = null;
        String positionStr = null;
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        DynamicObject dept = (DynamicObject) model.getValue("org");
        positionStr = model.getValue("applierpositionstr").toString();
        if (applier != null) {
            applierStr = applier.getLocaleString("name").getLocaleValue();
            // The photo URL is built from the applier's primary key; with no applier, the image
            // URL is set to null and the name label is set to null.
            applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
        }
        if (dept != null) {
            deptStr = dept.getLocaleString("name").getLocaleValue();
        }
        ((Label)this.getControl("applierv")).setText(applierStr);
        ((Label)this.getControl("orgv")).setText(deptStr);

        String telStr = (String) model.getValue("tel");
        model.setValue("tel", telStr);
        ((Label)this.getControl("telv")).setText(telStr);
        ((Label)this.getControl("applierpositionv")).setText(positionStr);
        Image applierPic = (Image) this.getControl("applierpic");
        applierPic.setUrl(applierPicUrl);

        if (null != applier) {
            String appilerIdStr = String.valueOf(applier.getPkValue());
            // The credit level is looked up by the applier id as a string. With no applier, the
            // credit level control is neither filled nor hidden.
            String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(appilerIdStr, this.getView());
            if (StringUtils.isEmpty(creditlevelStr)) { // 无信用等级时，需要隐藏，不显示
                this.getView().setVisible(Boolean.FALSE, new String[]{"creditlevel"});
            } else {
                Label creditLevelLabel = (Label) this.getControl("creditlevel");
                creditLevelLabel.setText(creditlevelStr);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read, so one row index is handled per event.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();

        Object newValue = changeData.getNewValue();
        // A cleared value returns here, so clearing a field never rewrites or clears the row's
        // other payee fields.
        if (newValue == null) {
            return;
        }

        switch (fieldKey) {
            case "changepayername": { // 收款人
                changePayerNameDataConsistent(newValue, rowIndex);
            }
            break;
            case "changesupplier": // 供应商
            case "changecustomer": // 客户
            case "changecasorg": { // 往来单位

                // 设置收款人取基础的名称
                String payerName = ((DynamicObject) newValue).getLocaleString("name").getLocaleValue();
                model.setValue("changepayername", payerName, rowIndex);

                Object changePayerType = model.getValue("changepayertype", rowIndex);
                AccountInfo accInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo((String) changePayerType, ErCommonUtils.getPk(newValue));
                this.fillRowData(accInfo, rowIndex);
            }
            break;
            case "changepayeer": { // 收款人
                DynamicObject payer = (DynamicObject) newValue;
                // A payee record supplies the name and bank fields directly: the name comes from
                // outpayer, the account and account name are copied, and the bank is set by its
                // id.
                model.setValue("changepayername", payer.get("outpayer"), rowIndex);
                // 同时需要填充收款人银行户名、银行账号、开户银行
                getModel().setValue("changepayeraccount", payer.get("payeraccount"), rowIndex);
                getModel().setValue("changepayeraccountname", payer.get("payeraccountname"), rowIndex);
                getModel().setValue("changepayerbank", payer.getLong("payerbank_Id"), rowIndex);
            }
            break;
            case "changepayertype": {
                // 【收款人类型】变化时校验下游单据是否支持
                String billType = (String) this.getModel().getValue("changebilltype", rowIndex);
                // For loan, public reimbursement and prepay rows, the new type is kept and every
                // CHANGE_PROP field on the row is cleared, because values chosen under the old
                // type no longer match it.
                if (org.apache.commons.lang3.StringUtils.equalsAny(billType,
                        new CharSequence[]{"er_dailyloanbill", "er_publicreimbursebill", "er_prepaybill"})) {
                    // 费用借款单，对公报销单，对公预付单 -->清除收款人相关字段，然后不往下走
                    clearRowData(rowIndex);
                } else {
                    // 不支持变更收款人类型，然后回滚
                    if (this.getPageCache().get("isrevert") != null) {
                        this.getPageCache().remove("isrevert");
                        return;
                    }
                    // The tip names the bill through getBillTypeName, which falls back to the raw
                    // bill type key.
                    String tips = String.format(
                            ResManager.loadKDString(
                                    "%1$s不支持变更收款人类型。",
                                    "ErAccountChangeBillPlugin_01",
                                    "fi-er-formplugin",
                                    new Object[0]
                            ),
                            getBillTypeName(billType)
                    );
                    this.getView().showTipNotification(tips);
                    this.getPageCache().put("isrevert", "true");
                    this.getModel().setValue(fieldKey, changeData.getOldValue(), rowIndex);
                }
            }
            break;
            default:
        }
    }

    /**
     * Keeps a typed payee name equal to the localized name of the row's payee base data record.
     * For example, with type supplier and a supplier named A, typing B puts A back. With type
     * other, no type, or no base data record, the typed name stays.
     */
    private void changePayerNameDataConsistent(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        String changepayertype = (String) model.getValue("changepayertype", rowIndex);
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(changepayertype);
        if (payerTypeEnum == null || PayerTypeEnum.OTHER.compareTo(payerTypeEnum) == 0) { // 收款人类型为空 或者 为其他时，不走变更逻辑
            return;
        }

        DynamicObject payer = null;
        switch (payerTypeEnum) {
            case SUPPLIER:
                payer = (DynamicObject) model.getValue("changesupplier", rowIndex);
                break;
            case CUSTOMER:
                payer = (DynamicObject) model.getValue("changecustomer", rowIndex);
                break;
            case CASORG:
                payer = (DynamicObject) model.getValue("changecasorg", rowIndex);
                break;
            case PAYER:
                payer = (DynamicObject) model.getValue("changepayeer", rowIndex);
                break;
        }
        if (payer == null) { // 上面判断收款人类型不为空，此处收款人却为空，直接return
            return;
        }

        String stdChangePayerName = payer.getLocaleString("name").getLocaleValue();
        if (!org.apache.commons.lang3.StringUtils.equals(stdChangePayerName, (String) newValue)) {
            // The reset runs between beginInit and endInit so the write is not handled as a user
            // change, and updateView then refreshes that cell on screen.
            model.beginInit();
            model.setValue("changepayername", stdChangePayerName, rowIndex);
            model.endInit();
            getView().updateView("changepayername", rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String keyName = control.getKey();
        switch (keyName){
            case "changepayername": { // 收款人
                selectPayer();
            }
            break;
            case "changepayeraccount": { // 银行账号，弹出收款人账号列表
                // AccountChangeUtil builds the account list for the focused row's payee. A null
                // parameter means no list is shown; otherwise the pick returns to closedCallBack
                // under the changepayeraccountbank action id.
                ListShowParameter lsp = AccountChangeUtil.selectAccountByChangePayer(this.getView(),this.getModel());
                if (lsp != null) {
                    CloseCallBack closeCallBack = new CloseCallBack(this, "changepayeraccountbank") ;
                    lsp.setCloseCallBack(closeCallBack);
                    this.getView().showForm(lsp);
                }
            }
            break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // For the draw operation, a modal draw view is opened before the operation runs; its
        // result returns to closedCallBack under the er_accchange_drawview action id.
        if (operateKey.equals("draw")) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("er_accchange_drawview");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_accchange_drawview"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

            // 已经存在或下推的单据记录
            final Map<String, List<Long>> existRecordMap = this.getModel().getDataEntity(true).getDynamicObjectCollection("originalentry").stream()
                    .filter(m -> m.getLong("sourceentryid") > 0)
                    .collect(Collectors.groupingBy(
                            row -> row.getString("sourcebilltype"), Collectors.mapping(row -> Long.valueOf(row.getString("sourceentryid")), Collectors.toList())
                    ));
            for (Map.Entry<String, List<Long>> entry : existRecordMap.entrySet()) {
                if (entry.getValue().isEmpty()) {
                    continue;
                }
                formShowParameter.setCustomParam(entry.getKey(), entry.getValue());
            }

            this.getView().showForm(formShowParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (org.apache.commons.lang3.StringUtils.equals(actionId, "er_accchange_drawview")) {
            // The draw view returns the selected rows keyed by source bill type; an absent or
            // empty map ends the callback with no change.
            Map<String, ListSelectedRowCollection> resultMap = (Map<String, ListSelectedRowCollection>)event.getReturnData();
            if (resultMap == null || resultMap.size() == 0) {
                return;
            }

            Iterator<Map.Entry<String, ListSelectedRowCollection>> iterator = resultMap.entrySet().iterator();
            List<DynamicObject> dataEntitysDyn = Lists.newArrayListWithExpectedSize(4);
            while(iterator.hasNext()) {
                Map.Entry<String, ListSelectedRowCollection> next = iterator.next();

                String srcBillType = next.getKey();
                ListSelectedRowCollection row = next.getValue();
                // Each source bill type is drawn on its own, with the rule from getRuleId. A
                // result that is not successful is skipped and the remaining types are still
                // drawn.
                DrawArgs drawArgs = buildDrawArgs(srcBillType, "er_accountchangebill", this.getView(), row, this.getRuleId(srcBillType));
                ConvertOperationResult result = ConvertServiceHelper.draw(drawArgs);
                if (result.isSuccess()) {
                    // The provider loads referenced data into the converted objects; the same
                    // provider is passed when the target objects are loaded and when the result is
                    // released.
                    IRefrencedataProvider refProvider = new IRefrencedataProvider() {
                        @Override
                        public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                            BusinessDataReader.loadRefence(dataEntitys, type);
                        }
                    };
                    List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider, (BillEntityType) this.getModel().getDataEntityType());
                    // dataEntitysDyn gathers targets across all source types; the targets of
                    // each pass are pushed in that pass.
                    dataEntitysDyn.addAll(dataEntitys);
                    // Each converted object is pushed into this bill's model. The view is
                    // refreshed once, after all source types are handled.
                    for (DynamicObject dataEntity : dataEntitys) {
                        ((IBillModel) this.getModel()).push(dataEntity);
                    }
                    result.release(refProvider, (BillEntityType) this.getModel().getDataEntityType());
                }
            }
            this.getView().updateView();
        } else if ("changepayeraccountbank".equals(actionId)) { // 填充收款人银行户名、银行账号、开户银行
            Object returnData = event.getReturnData();
            if (returnData != null) {
                int rowIndex;
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection)returnData;
                EntryGrid entry = this.getControl("changeentry");
                if (entry != null) {
                    // The focused change entry row receives the bank data; if the grid control is
                    // not found, the index is -1.
                    rowIndex = entry.getEntryState().getFocusRow(); //行号
                } else {
                    rowIndex = -1;
                }

                // 收款人类型
                String payerType = AccountChangeUtil.getPayerType(this.getView(),this.getModel());
                Object entryKey;
                // For contact unit and payee types, the picked list row's own primary key
                // identifies the account. For the other types, the account is an entry row, so its
                // entry primary key is used. Only the first selected row is read in both cases.
                if (!PayerTypeEnum.CASORG.getType().equals(payerType) && !PayerTypeEnum.PAYER.getType().equals(payerType)) {
                    // entry主键
                    entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                } else {
                    // 主键
                    entryKey = rowInfo.getPrimaryKeyValues()[0];
                }

                // The account id loads the bank info that fillBankInfo writes to the row. The same
                // payer type, id, model and row are then passed to the extension service, with
                // parameter types String, Long, IDataModel and Integer.
                AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getBankInfo(payerType, (Long)entryKey);
                AccountChangeUtil.fillBankInfo(this.getModel(), accountInfo, rowIndex);
                // 调用填充银行信息的扩展服务
                ErExpandServiceFacade.get().invokeExtService("ext.service.er.fillbankInfoPC",
                        "fillbankInfoPC",
                        new Object[] {
                            payerType,
                            (Long)entryKey,
                            getModel(),
                            rowIndex
                        },
                        new Class[] {
                            String.class,
                            Long.class,
                            IDataModel.class,
                            Integer.class
                        });
            }
        }
    }

    /**
     * 获取转换规则ID
     * @param billType 源单单据标识
     * @return 转换规则ID
     */
    protected String getRuleId(String billType) {
        // Returns null for a bill type that has no entry in RULEID_MAP.
        return RULEID_MAP.get(billType);
    }

    /**
     * 选择收款人
     */
    private void selectPayer() {
        EntryGrid entryGrid = this.getControl("changeentry");
        // The focused row's payee type selects the base data field through PAYERTYPE_MAP. Clicking
        // that field opens its F7, which is filtered by the listeners set in registerListener, and
        // the pick then flows back through propertyChanged.
        int focusRow = entryGrid.getEntryState().getFocusRow(); //行号

        // 收款人类型
        String payerType = (String) this.getModel().getValue("changepayertype", focusRow);
        DynamicObject payeer = (DynamicObject) getModel().getValue("payeer", focusRow);

        if (org.apache.commons.lang3.StringUtils.equals(payerType, "other") || (payeer != null && payeer.get("payer") == null)) {
            // 收款人为“其他”类型时，点击收款人则不打开弹框，可手工录入收款人
            // 收款人类型为收款人，但是基础资料值为空时，点击收款人则不打开弹框
            return;
        }
        BasedataEdit basedataEdit = this.getControl(PAYERTYPE_MAP.get(payerType));
        basedataEdit.click();
    }

    /**
     * 填充收款人对应的账户信息
     * @param accInfo 账户信息
     * @param rowIndex 分录行号
     */
    private void fillRowData(AccountInfo accInfo, int rowIndex) {
        if (accInfo == null) {
            return;
        }

        // The three bank fields are written between beginInit and endInit so the writes are not
        // handled as user edits. A null accInfo leaves the fields unchanged.
        this.getModel().beginInit();

        this.getModel().setValue("changepayeraccount", accInfo.getAccount(), rowIndex);
        this.getModel().setValue("changepayeraccountname", accInfo.getAccountName(), rowIndex);
        this.getModel().setValue("changepayerbank", accInfo.getBeBank(), rowIndex);

        this.getModel().endInit();
    }

    /**
     * 清除指定行的信息
     * @param rowIndex 行索引
     */
    private void clearRowData(int rowIndex) {
        IDataModel model = this.getModel();
        model.beginInit();
        // Each CHANGE_PROP field is set to null in init mode, and then the whole change entry row
        // is refreshed on screen.
        for (String propName : CHANGE_PROP) {
            model.setValue(propName, null, rowIndex);
        }
        model.endInit();
        getView().updateView("changeentry", rowIndex);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (!org.apache.commons.lang3.StringUtils.equals(entryName, "originalentry")) {
            return;
        }
        // Only original entry deletions are tracked. The rows are read here, before they are
        // removed, and grouped as source bill id -> set of source entry ids. The map is stored as
        // JSON in the page cache under the entry name for afterDeleteRow. For example, deleting
        // the rows of bill 100 with entries 1 and 2 stores {"100":["1","2"]}.
        Map<String, Set<String>> delRowMap = new HashMap<>(e.getRowIndexs().length);
        DynamicObjectCollection delEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        for (int index : e.getRowIndexs()) {
            DynamicObject row = delEntry.get(index);
            String srcBillId = row.getString("sourcebillid");
            String srcEntryId = row.getString("sourceentryid");
            if (delRowMap.containsKey(srcBillId)) {
                delRowMap.get(srcBillId).add(srcEntryId);
            } else {
                delRowMap.put(srcBillId, new HashSet<>(1));
                delRowMap.get(srcBillId).add(srcEntryId);
            }
        }

        this.getView().getPageCache().put(entryName, JSON.toJSONString(delRowMap));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (!org.apache.commons.lang3.StringUtils.equals(entryName, "originalentry")) {
            return;
        }

        // The JSON arrays read back from the cache arrive as lists and are turned into sets for
        // lookup.
        Map<String, Object> tamp = (Map<String, Object>) JSON.parse(this.getPageCache().get(entryName));
        Map<String, Set<String>> delRow = tamp.entrySet().stream().collect(
                Collectors.toMap(entry -> entry.getKey(), entry -> new HashSet<>((List<String>)entry.getValue()))
        );

        final DynamicObjectCollection changeEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("changeentry");
        // Selects the change rows whose changebillid is a deleted source bill id and whose
        // changeentryid is in that bill's deleted entry ids. With the example above, a change row
        // with bill 100 and entry 2 is deleted, and one with bill 100 and entry 3 stays.
        int[] indexs = IntStream.range(0, changeEntry.size()).filter(
                idx -> {
                    Set<String> entrySet = delRow.get(changeEntry.get(idx).getString("changebillid"));
                    return entrySet != null && entrySet.contains(changeEntry.get(idx).getString("changeentryid"));
                }
        ).toArray();
        if (indexs.length != 0) {
            this.getModel().deleteEntryRows("changeentry", indexs);
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // A click on the source bill number opens the source bill, and a click on the change bill
        // number opens the changed bill, using the type and id stored on the same row. Clicks on
        // other fields are ignored.
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        String billType, billID;

        if (org.apache.commons.lang3.StringUtils.equals(fieldName, "sourcebillno")) {
            billType = (String) this.getModel().getValue("sourcebilltype", rowIndex);
            billID = (String) this.getModel().getValue("sourcebillid", rowIndex);
        } else if (org.apache.commons.lang3.StringUtils.equals(fieldName, "changebillno")) {
            billType = (String) this.getModel().getValue("changebilltype", rowIndex);
            billID = (String) this.getModel().getValue("changebillid", rowIndex);
        } else {
            return;
        }

        // The bill id is stored as a string and is parsed to a Long to serve as the primary key.
        this.openLinkedForm(Long.valueOf(billID), billType);
    }

    /**
     * Shows the bill read-only in a new main tab, with the same parent form id as this view.
     */
    private void openLinkedForm(Object pkValue, String FormId) {
        IFormView view = this.getView();
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(FormId);
        this.getView().showForm(parameter);
    }

    /**
     * 获取模型对应的单据名称
     * @param billType 单据标识
     * @return 该单据的单据名称
     */
    private String getBillTypeName(String billType) {
        // The names cover the three drawn bill types in RULEID_MAP whose payee type change
        // propertyChanged rolls back; any other key is returned unchanged.
        switch (billType) {
            case "er_tripreimbursebill": return ResManager.loadKDString("差旅报销单", "ErAccountChangeBillPlugin_02", "fi-er-formplugin", new Object[0]);
            case "er_dailyreimbursebill": return ResManager.loadKDString("费用报销单", "ErAccountChangeBillPlugin_03", "fi-er-formplugin", new Object[0]);
            case "er_tripreqbill": return ResManager.loadKDString("出差申请单", "ErAccountChangeBillPlugin_04", "fi-er-formplugin", new Object[0]);
            default: return billType;
        }
    }

    /**
     * 建立选单相关参数
     * @param srcEntity 源单单据标识
     * @param tarEntity 目标单单据标识
     * @param tarView   目标单视图
     * @param rows      选中的源单行信息
     * @param ruleId    转换规则ID
     * @return  选单相关参数
     */
    private DrawArgs buildDrawArgs(String srcEntity, String tarEntity, IFormView tarView,
                                   ListSelectedRowCollection rows, String ruleId) {
        // Builds the draw request for one source type: the selected source rows, this page's id as
        // the target page, the rule id, and a request for a conversion report.
        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(srcEntity);
        args.setTargetEntityNumber(tarEntity);
        args.getSelectedRows().addAll(rows);
        args.setTargetPageId(tarView.getPageId());
        args.setRuleId(ruleId);
        args.setBuildConvReport(true);
        return args;
    }
}
