/*
 * Form plugin for the public reimbursement bill edit page. It reacts to platform events to keep
 * the expense, write-off (writeoffmoney), receipt (accountentry), contract and invoice entries
 * consistent with each other. When a pushed bill is bound, afterBindData normalises its expense
 * rows. For contract bills it also compares the rows' contractitem IDs with the list cached under
 * selectedPkIds, loads prepay bills for new IDs and appends write-off rows linked back to the
 * prepay entries. Property changes on business type, payer, approved amounts and contract
 * write-off fields either clear dependent entries or recompute original and local currency amounts
 * from the exchange rate and quote type. The page cache also carries insertcompnameid from
 * afterAddRow to confirmCallBack, and writeOffType for the contract write-off handlers.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.license.LicenseUtils;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.publicbiz.bill.common.ChangedAccountByPayer;

import org.apache.commons.lang.StringUtils;

public class PublicReimBillEdit extends AbstractBillPlugIn {
    /**
     * Page cache key for the contract source IDs already drawn. The cached value is a JSON object
     * whose single property uses this same name and holds a list of longs. It is written by
     * afterBindData and, after deleteentry, by afterDoOperation.
     */
    private static final String pageCacheKey = "selectedPkIds";
    protected static Log logger = LogFactory.getLog(PublicReimBillEdit.class);

    @Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formShowParameter = e.getFormShowParameter();
		String appId = formShowParameter.getAppId();
		if (StringUtils.equalsIgnoreCase("dhc", appId) && "er_publicreimbursebill".equals(formShowParameter.getFormId())) {
			String menupath = (String) formShowParameter.getCustomParam("menupath");
			if (StringUtils.isNotEmpty(menupath) && "dhc_expenseaccounting".equals(menupath)) {// 费用核算 → EXP
				LicenseUtils.checkLicenseByAppId(e,"EXP");
			}else if (StringUtils.isNotEmpty(menupath) && "dhc_vendorpayment".equals(menupath)) {// 供应商付款 → CEXP
				LicenseUtils.checkLicenseByAppId(e,"CEXP");
			}else {
				LicenseUtils.checkLicenseByAppIds(e, new String[] { "EXP", "CEXP" });
			}
		}
	}
    
    @Override
    public void registerListener(EventObject e) {
        // The F7 listener is attached only when the payer type already equals bos_org at
        // registration time; it then passes initOrgFuncId "10" to the selection form. A payer type
        // changed later in the same session neither adds nor removes the listener.
        super.registerListener(e);
        IDataModel model = this.getModel();
        BasedataEdit billpayeridEdit = this.getControl("billpayerid");
        String billpayertype = (String) model.getValue("billpayertype");
        if (billpayeridEdit != null && "bos_org".equals(billpayertype)) {
            billpayeridEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    evt.getFormShowParameter().setCustomParam("initOrgFuncId", "10");
                }
            });
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Only a true iscurrency in the imported source row is copied to the model. A false or
        // missing value leaves the field as the import set it.
        super.afterImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        if (sourceData.get("iscurrency") != null && (Boolean) sourceData.get("iscurrency")) {
            this.getModel().setValue("iscurrency", true);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after the bill is bound to the view. The dirty flag is read first and restored at
        // the end, so the setValue calls made here while normalising a pushed bill do not mark the
        // bill as edited. relationcontract falls back to "0" when no company is set.
        super.afterBindData(e);
        IDataModel model = getModel();
        boolean ischanged = model.getDataChanged();
        viewControlByAppId();
        String relationcontract = "0";
        if (model.getValue("company") != null) {
            relationcontract = SystemParamterUtil.getRelationContract((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
        }
        // detailtype is read with toString, so the business type must already hold a value when
        // the bill is bound.
        String detailType = model.getValue("detailtype").toString();
        model.setValue("relationcontract", relationcontract);
        // With the contract-relation parameter at "1" and business type biztype_contractestimate,
        // the framework contract flag is switched on.
        if ("1".equals(relationcontract) && StringUtils.equalsIgnoreCase(detailType, "biztype_contractestimate")) {
            model.setValue("frameworkcontract", true);
        }

        // Everything up to the else branch runs only for bills whose data state reports push
        // changes. The branch is chosen by business type: project; contract as judged by
        // WriteOffMoneyUtils.isContract; pushed contract with relation "1"; or relation "1"
        // without push.
        if (getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            if (StringUtils.equalsIgnoreCase(detailType, "biztype_project")) {
                DynamicObjectCollection wentry = model.getEntryEntity("writeoffmoney");
                // 重新赋值冲借款分录的费用项目字段
                if (wentry != null) {
                    int size = wentry.size();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            DynamicObject entry = wentry.get(i);
                            // Setting null and then the same object back makes the second set a
                            // real change from empty rather than a repeat of the stored value.
                            DynamicObject c = entry.getDynamicObject("sourceexpenseitem");
                            entry.set("sourceexpenseitem", null);
                            entry.set("sourceexpenseitem", c);
                        }
                    }
                }
                // isonway follows the project-bill relation setting: "2" sets it to true, and any
                // other value sets it to false.
                if ("2".equals(ErStdConfig.getApplyprojectbillRelated())) {
                    model.setValue("isonway", true);
                } else {
                    model.setValue("isonway", false);
                }
                setExpContactCode(model);
            } else if (WriteOffMoneyUtils.isContract(getModel())) {
                // 分录的头寸公司和头寸部门为空时取表头
                Object costCompany = model.getValue("costcompany");
                Object costDept = model.getValue("costdept");
                DynamicObjectCollection expCol = model.getEntryEntity("expenseentryentity");
                List<Long> selectedPkIds = new ArrayList<>();
                // For each expense row, starting at the collection's start row index, a blank
                // entry cost company or department inherits the header value. A nonzero
                // contractitem ID is queued for write-off drawing. Currency, rates and amounts are
                // then written again so they register as changes.
                for (int expStartIndex = expCol.getStartRowIndex(); expStartIndex < expCol.size(); expStartIndex++) {
                    Long srcBillId = expCol.get(expStartIndex).getLong("contractitem");
                    if (model.getValue("entrycostcompany", expStartIndex) == null) {
                        model.setValue("entrycostcompany", costCompany, expStartIndex);
                    }
                    if (model.getValue("entrycostdept", expStartIndex) == null) {
                        model.setValue("entrycostdept", costDept, expStartIndex);
                    }
                    if (!Objects.equals(srcBillId, 0L)) {
                        selectedPkIds.add(srcBillId);
                    }
                    DynamicObject entrycurrency = expCol.get(expStartIndex).getDynamicObject("entrycurrency");
                    // 重置费用币别
                    model.beginInit();
                    model.setValue("entrycurrency", null, expStartIndex);
                    model.endInit();
                    model.setValue("entrycurrency", entrycurrency, expStartIndex);

                    // 核销汇率和换算方式取费用明细
                    model.setValue("wbexchangrate", model.getValue("exchangerate", expStartIndex), expStartIndex);
                    model.setValue("wbquotetype", model.getValue("expquotetype", expStartIndex), expStartIndex);
                    BigDecimal expAmount = expCol.get(expStartIndex).getBigDecimal("expenseamount");
                    BigDecimal appexpAmount = expCol.get(expStartIndex).getBigDecimal("expeapproveamount");
                    // 金额清零后重新赋值
                    model.beginInit();
                    model.setValue("expenseamount",0,expStartIndex);
                    model.setValue("expeapproveamount",0,expStartIndex);
                    model.endInit();
                    model.setValue("expenseamount", expAmount, expStartIndex);
                    model.setValue("expeapproveamount", appexpAmount, expStartIndex);
                }
                // 根据选取的单据，生成冲借款单据
                if (selectedPkIds.size() != 0) {
                    IPageCache pageCache = getPageCache();
                    String selectedPkIdsInCache = pageCache.get(pageCacheKey);
                    JSONObject jsonObject = new JSONObject();
                    // 判断新的选中的主键与缓存中的主键，如果内容改变再更新缓存
                    if (selectedPkIdsInCache != null) {
                        Object oldSelectedPkIds = JSONObject.parseObject(selectedPkIdsInCache, HashMap.class).get("selectedPkIds");
                        // If the cached property is not a list, nothing is drawn and the cache
                        // keeps its old content.
                        if (oldSelectedPkIds instanceof List) {
                            // 对比选中的新老集合差集, 新选中的 - 已缓存的 = 需要上拉的
                            @SuppressWarnings("unchecked")
                            List<Long> diffSelectedPkIds = selectedPkIds.stream().filter(s -> !((List<Long>) oldSelectedPkIds).contains(s)).collect(Collectors.toList());
                            UpToSrcBill(diffSelectedPkIds, "er_prepaybill");
                            jsonObject.put(pageCacheKey, selectedPkIds);
                            pageCache.put(pageCacheKey, jsonObject.toJSONString());
                        }
                    } else {
                        jsonObject.put(pageCacheKey, selectedPkIds);// 转成json对象
                        pageCache.put(pageCacheKey, jsonObject.toJSONString());
                        UpToSrcBill(selectedPkIds, "er_prepaybill");
                    }
                    // 冲借款分录有行，页签展开，无则默认折叠
                    Container advconap = this.getControl("advconap");
                    if (advconap != null) {
                        if (getModel().getEntryRowCount("writeoffmoney") > 0)
                            advconap.setCollapse(Boolean.FALSE);
                        else
                            advconap.setCollapse(Boolean.TRUE);
                    }
                }

                // 收款明细
                DynamicObjectCollection accCol = model.getEntryEntity("accountentry");
                // Receipt rows get the default pay mode and the header payer as supplier. With
                // exactly one receipt row, the receive amount is first set from payamount. Any row
                // whose exchange rate compares equal to zero has it replaced by 1.
                if (accCol.size() != 0) {
                    DynamicObject paymode = PayeeServiceHelper.getDefaultPayMode();
                    DynamicObject billpayerid = (DynamicObject) model.getValue("billpayerid");
                    if (accCol.size() == 1){
                        BigDecimal payamount = (BigDecimal) model.getValue("payamount");
                        AmountChangeUtil.setReciveAmount(getView(), model, payamount, "0");
                    }

                    for (int accIndex = 0; accIndex < accCol.size(); accIndex++) {
                        model.setValue("paymode", paymode, accIndex);
                        model.setValue("supplier", billpayerid, accIndex);
                        BigDecimal accExchangeRate = accCol.get(accIndex).getBigDecimal("accexchangerate");
                        if (BigDecimal.ZERO.compareTo(accExchangeRate) == 0) {
                            model.setValue("accexchangerate", BigDecimal.ONE, accIndex);
                        }

                    }
                }
            } else if (((String) model.getValue("relationcontract")).equals("1") && StringUtils.equalsIgnoreCase(detailType, "biztype_contract") && "true".equals(model.getValue("ispush"))) {// 关联合同参数打开且业务类型为合同
                /*****
                 *
                 * 从合同转入
                 */
                // 更新核销原币和核销本位币
                PublicBillUtil.writeOffContract(getModel(), PublicContractWriteOffFields.getInstance());
                // For a pushed contract, the write-off original and local amounts are recomputed
                // before prepay contract handling runs on the result. Then the business type is
                // locked and the add-contract button hidden.
                PublicBillUtil.handlePrePayContract(getModel(), getView());
                getView().setEnable(false, new String[] { "detailtype" });// 禁用业务类型
                getView().setVisible(false, new String[] { "add_reimcontract" });// 合同转过来的不能使用关联合同

                DynamicObject dataEntity = getModel().getDataEntity();
                IDataEntityProperty frameworkcontract = dataEntity.getDataEntityType().getProperties().get("frameworkcontract");
                if (frameworkcontract != null) {
                    dataEntity.getBoolean("frameworkcontract");
                }
            } else if (((String) model.getValue("relationcontract")).equals("1") && !"true".equals(model.getValue("ispush"))) {
                // setExpContactCode repeats this relation and push check itself and copies the
                // first contract row's code and name onto every expense row.
                setExpContactCode(model);
            }
        } else {
            DynamicObject dataEntity = getModel().getDataEntity();
            IDataEntityProperty frameworkcontract = dataEntity.getDataEntityType().getProperties().get("frameworkcontract");
            String ispush = (String) getModel().getValue("ispush");
            if (frameworkcontract != null) {
                boolean dataEntityBoolean = dataEntity.getBoolean("frameworkcontract");
                if (dataEntityBoolean && "true".equals(ispush)) {

                }
            }
        }

        // These steps run on every bind, pushed or not: the contract tab collapse state, the payer
        // amount label when a payer is set, and the header contracts link, refreshed with no
        // specific entry name.
        closeContractEntry();
        DynamicObject billpayer = (DynamicObject) getModel().getValue("billpayerid");
        if(billpayer != null){
            ChangedAccountByPayer.setTotalbillPayeramountLab(getModel(),this.getView(),billpayer);
        }
        // For bills not created by push, the company parameter value computed at the top is
        // written again here, after the other steps.
        if (getModel().getProperty("relationcontract") != null && !getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            getModel().setValue("relationcontract", relationcontract);
        }

        ContractUtil.changeBillHeadContractsconn(getModel(), null);
        // Restores the dirty flag captured at the start. Values changed above stay in the model,
        // but they do not make the bill count as changed.
        getModel().setDataChanged(ischanged);
    }

    /**
     * 关闭合同分录
     */
    private void closeContractEntry() {
        // Collapses the contract tab when contractentry has no rows and expands it otherwise.
        // Mobile views return early. The PC layout must contain advconap_contract, because the
        // control is used directly.
        IFormView view = this.getView();
        //移动端不处理
        if(view instanceof MobileBillView || view instanceof MobileFormView) {
            return;
        }
        AdvContainer projectContainer = this.getControl("advconap_contract");
        int entryRowCount = getModel().getEntryRowCount("contractentry");
        if (entryRowCount < 1) {
            projectContainer.setCollapse(true);
        } else {
            projectContainer.setCollapse(false);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Dispatches on the entry that lost rows. Invoice deletions recompute contract invoice
        // amounts. Expense deletions refresh contract codes, write-off rows and contract write-off
        // totals. Write-off deletions rerun prepay contract handling. Receipt deletions recompute
        // the on-account flag.
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        switch (entryName) {
            case "invoiceentry":
                PublicBillUtil.calContractInvoiceAmount(getModel());
                break;
            case "expenseentryentity":
                // 更新合同编码，费用分录删除行之后
                ContractUtil.changeBillHeadContractsconn(getModel(), e.getEntryProp().getName());
                // 刷新冲借款信息
                PublicBillUtil.refreshWriteEntry(model, this.getView());
                // 更新核销原币和核销本位币
                PublicBillUtil.writeOffContract(getModel(), PublicContractWriteOffFields.getInstance());
                // 刷新冲借款视图
                PublicBillUtil.updateContractWriteoffView(model, this.getView());

                break;
            case "writeoffmoney":
                PublicBillUtil.handlePrePayContract(getModel(), getView());
                break;
            // 合同分录删空后清空费用明细的合同号和合同名称
            case "contractentry":
                // Contract number and name are blanked on expense rows only once the contract
                // entry is empty. The write-off totals and view are refreshed after any contract
                // row deletion.
                if (model.getEntryRowCount("contractentry") == 0) {
                    DynamicObjectCollection expentryEntity = model.getEntryEntity("expenseentryentity");
                    if (expentryEntity.size() > 0) {
                        for (int i = 0; i < expentryEntity.size(); i++) {
                            model.setValue("entrycontractno", "", i);
                            model.setValue("entrycontractname", "", i);
                        }
                    }
                }
                // 更新核销原币和核销本位币
                PublicBillUtil.writeOffContract(model, PublicContractWriteOffFields.getInstance());
                // 刷新冲借款视图
                PublicBillUtil.updateContractWriteoffView(model, this.getView());
                break;
            // 删除行之后 是否挂账
            case "accountentry":
                WriteOffMoneyUtils.setIsOnAccount(getView());
                break;
            default:
                break;
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Dispatches on the entry that gained rows. New write-off rows rerun prepay contract
        // handling. New invoice rows ask for confirmation when an import left a nonempty issuer
        // company ID in the page cache under insertcompnameid.
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        switch (entryName) {
            case "expenseentryentity":
                String ispush = (String) model.getValue("ispush");
                String detailtype = (String) model.getValue("detailtype");
                Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");
                // 关联合同？
                String relationcontract = (String) model.getValue("relationcontract");
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                if ("1".equals(relationcontract)) {
                    if (!"true".equals(ispush) || frameworkcontract || !frameworkcontract) {

                        // When contract rows exist, new expense rows take the contract code and
                        // name of the first contract row; afterwards the header contracts link is
                        // refreshed for the expense entry.
                        int contractRowCount = model.getEntryEntity("contractentry").size();
                        // 有合同分录带出合同数据
                        if (contractRowCount > 0) {
                            // 合同编码和名称
                            String contractcode = (String) model.getValue("contractcode", 0);
                            String contractname = (String) model.getValue("contractname", 0);
                            if (rowDataEntities.length > 0) {
                                // Each added row is addressed by its own row index, so an insert
                                // in the middle of the grid fills exactly the inserted rows.
                                for (RowDataEntity rowDataEntity : rowDataEntities) {
                                    int rowIndex = rowDataEntity.getRowIndex();
                                    model.setValue("entrycontractno", contractcode, rowIndex);
                                    model.setValue("entrycontractname", contractname, rowIndex);
                                }
                            }
                        }
                    }
                }
                // 更新合同编码，费用分录新增行之后
                ContractUtil.changeBillHeadContractsconn(model, e.getEntryProp().getName());
                break;
            case "writeoffmoney":
                PublicBillUtil.handlePrePayContract(getModel(), getView());
                break;
            case "invoiceentry":
                String insertCompnameId = getPageCache().get("insertcompnameid");
                if (insertCompnameId != null && !StringUtils.equals(insertCompnameId, "")) {
                    // The answer arrives in confirmCallBack under the callback ID Confirm, which
                    // then reads the same cache key.
                    this.getView().showConfirm(ResManager.loadKDString("本次导入发票的开票公司与当前单据不一致，请确认是否覆盖。", "ImportInvoiceForPubReimPCPlugin_4", "fi-er-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("Confirm", this));
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // On Yes for the Confirm callback, the payer becomes the company ID cached during invoice
        // import. The cache entry is removed after every callback, including a No answer, so the
        // next added invoice row does not ask again unless an import stores a new ID.
        if (StringUtils.equals("Confirm", e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            IDataModel model = this.getModel();
            String insertCompnameId = getPageCache().get("insertcompnameid");
            model.setValue("billpayerid", insertCompnameId);
            this.getView().updateView("billpayerid");
        }
        getPageCache().remove("insertcompnameid");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After batchcreateaccount on a contract or contract-estimate bill, the receipt entry is
        // rebuilt from the expense rows.
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            // 批量转挂账
            if (StringUtils.equalsIgnoreCase(operateKey, "batchcreateaccount")) {
                IDataModel model = this.getModel();
                String detailType = model.getValue("detailtype").toString();
                if (StringUtils.equalsIgnoreCase(detailType, "biztype_contract") || StringUtils.equalsIgnoreCase(detailType, "biztype_contractestimate")
                ) {
                    expBatchUpToAccount();
                }
            }
        } else if (source instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) source;
            String operateKey = deleteEntry.getOperateKey();
            // After deleteentry on a contract bill, the selectedPkIds cache is rewritten from the
            // wbsrcbillid of the expense rows that remain, replacing the list afterBindData
            // stored.
            if (StringUtils.equalsIgnoreCase(operateKey, "deleteentry")) {
                IDataModel model = this.getModel();
                String detailType = model.getValue("detailtype").toString();
                if (StringUtils.equalsIgnoreCase(detailType, "biztype_contract")) {
                    IPageCache pageCache = getPageCache();
                    JSONObject jsonObject = new JSONObject();
                    DynamicObjectCollection expColl = model.getEntryEntity("expenseentryentity");
                    List<Long> selectedPkIds = expColl.stream().map(r -> r.getLong("wbsrcbillid")).collect(Collectors.toList());
                    jsonObject.put(pageCacheKey, selectedPkIds);// 转成json对象
                    pageCache.put(pageCacheKey, jsonObject.toJSONString());
                }
            }
        }
    }

    /**
     * Comma-separated field list used when UpToSrcBill loads prepay bills. Any field that
     * createAndBuildEntry or createWriteOffLoanRow reads from the loaded bills must appear here.
     * Names prefixed expenseentryentity. are entry fields; the others are read as header or entry
     * fields by the load call.
     */
    protected static String getPrepayBillSelectedFields() {
        // 查询字段
        List<String> disPrepaySelfs = new ArrayList<>();
        disPrepaySelfs.add("id");
        disPrepaySelfs.add("billno");
        disPrepaySelfs.add("applier");
        disPrepaySelfs.add("description");
        disPrepaySelfs.add("bizdate");
        disPrepaySelfs.add("billstatus");
        disPrepaySelfs.add("currency");
        disPrepaySelfs.add("costcompany");
        disPrepaySelfs.add("costdept");
        disPrepaySelfs.add("billpayertype");
        disPrepaySelfs.add("billpayerid");
        disPrepaySelfs.add("expenseentryentity.id");
        disPrepaySelfs.add("expenseentryentity.expenseitem");
        disPrepaySelfs.add("expenseentryentity.entryprojectno");
        disPrepaySelfs.add("expenseentryentity.entrycontractno");
        disPrepaySelfs.add("expenseentryentity.entrycurrency");
        disPrepaySelfs.add("expenseentryentity.exchangerate");
        disPrepaySelfs.add("expenseentryentity.orgiexpebalanceamount");
        disPrepaySelfs.add("expenseentryentity.expebalanceamount");
        disPrepaySelfs.add("expenseentryentity.wbsrcbillid");
        disPrepaySelfs.add("expenseentryentity.wbsrcentryid");
        disPrepaySelfs.add("entrycostdept");
        disPrepaySelfs.add("entrycostcompany");
        return String.join(",", disPrepaySelfs);
    }

    /**
     * 上拉单据
     */
    private void UpToSrcBill(List<Long> selectedPkIds, String formId) {
        // Only the er_prepaybill form ID does anything. It loads prepay bills that have an expense
        // entry whose wbsrcbillid is among the given IDs, and passes them with the
        // contract-to-prepay mapping to createAndBuildEntry. An empty result adds no rows.
        DynamicObject[] tgtBillsOfSrc = null;// 目标单据
        logger.info("上拉合同的id：" + selectedPkIds.toString());
        switch (formId) {
            case "er_prepaybill":
                tgtBillsOfSrc = BusinessDataServiceHelper.load("er_prepaybill", getPrepayBillSelectedFields(), new QFilter[] { new QFilter("expenseentryentity.wbsrcbillid", "in", selectedPkIds) });
                logger.info("所找到的对应的预付单" + Arrays.toString(tgtBillsOfSrc));
                // 预付
                if (tgtBillsOfSrc != null && tgtBillsOfSrc.length != 0) {

                    // 根据预付单生成冲借款分录
                    createAndBuildEntry(tgtBillsOfSrc, getContToPrepayRecordMap());

                }
                break;
            default:
                break;
        }
    }


    private Map<String, String> getContToPrepayRecordMap() {

        // Names the entities createAndBuildEntry needs. The reimbursement entry's link rows hold
        // the source IDs. The contract pay item form and entry are queried for linked rows. The
        // prepay bill form and entry supply the table ID that filters those rows, and their
        // entries become write-off rows.
        Map<String, String> prepayRecordMap = new HashMap<>();
        prepayRecordMap.put("entryId", "expenseentryentity");
        prepayRecordMap.put("tgtFormId", "pmbs_contractpayitem");
        prepayRecordMap.put("tgtEntryId", "pmbs_contractpayitem");
        prepayRecordMap.put("srcOfTgtFormId", "er_prepaybill");
        prepayRecordMap.put("srcOfTgtEntryId", "expenseentryentity");
        return prepayRecordMap;
    }

    private void createAndBuildEntry(DynamicObject[] tgtBillsOfSrc, Map<String, String> recordMap) {
        // Matches loaded prepay entries to this bill in three passes and appends one write-off row
        // per matched entry with an open balance.
        String entryId = recordMap.get("entryId");
        String tgtFormId = recordMap.get("tgtFormId");
        String tgtEntryId = recordMap.get("tgtEntryId");
        String srcOfTgtFormId = recordMap.get("srcOfTgtFormId");
        String srcOfTgtEntryId = recordMap.get("srcOfTgtEntryId");

        IDataModel model = this.getModel();
        // 主费用报销单，分录明细集合
        DynamicObjectCollection expColl = model.getEntryEntity("expenseentryentity");
        // 上拉关联id集合
        List<Long> sourceIds = new ArrayList<>();
        // key：源分录id，value：费用明细行
        Map<Long, DynamicObject> mapSourceIdToPublicBills = new HashMap<>();
        // First pass: every nonzero source ID in the expense rows' link entries
        // (expenseentryentity_lk_sid) is collected and mapped to its row. A repeated ID keeps the
        // last row, and the map is used only for presence checks below.
        for (DynamicObject row : expColl) {
            // 关联id，如果关联id大于0，将关联的id找出，并放在上拉单据的map集合中
            DynamicObjectCollection linkRows = row.getDynamicObjectCollection(entryId + "_lk");
            for (DynamicObject linkRow : linkRows) {
                // 源分录id
                Long sourceId = linkRow.getLong(entryId + "_lk_sid");
                if (sourceId.compareTo(Long.valueOf("0")) != 0) {
                    // 关联id
                    sourceIds.add(sourceId);

                    mapSourceIdToPublicBills.put(sourceId, row);
                }
            }
        }
        // 根据上拉id查询，目标单据分录id
        List<BFRow> targetRows = BFTrackerServiceHelper.loadTargetRowIds(tgtFormId, tgtEntryId, sourceIds.toArray(new Long[sourceIds.size()]));
        // Table ID of er_prepaybill's expenseentryentity. It filters the tracker rows here and is
        // stored as the source table on every generated write-off link row.
        Long tgtTable = EntityMetadataCache.loadTableDefine(srcOfTgtFormId, srcOfTgtEntryId).getTableId();
        // key:关联表分录pk,value:费用明细行
        Map<Long, DynamicObject> publicreimBillEntryRows = new TreeMap<>();
        // 以关联表为根据，将对应报销单分录取出
        for (BFRow targetRow : targetRows) {
            // 关联表分录的表id必须和预付单分录表id一致
            if (tgtTable.compareTo(targetRow.getId().getTableId()) != 0) {
                continue;
            }
            // 源分录id
            Long sourceEntryId = targetRow.getSId().getEntryId();
            DynamicObject publicReimBill = mapSourceIdToPublicBills.get(sourceEntryId);
            if (publicReimBill == null) {
                continue;
            }
            Long targetEntryId = targetRow.getId().getEntryId();
            publicreimBillEntryRows.put(targetEntryId, publicReimBill);
        }
        // 只处理已审核的预付单
        for (DynamicObject srcBill : tgtBillsOfSrc) {
            // Third pass: for entries of bills with status "G" whose ID matched above, a write-off
            // row is created only when the original-currency open balance is above zero. A null,
            // zero or negative balance is logged and skipped. Example: matched balances 500, 0 and
            // null produce one row.
            String billstatus = srcBill.getString("billstatus");
            if ("G".equals(billstatus)) {
                DynamicObjectCollection srcOfTgtEntrys = srcBill.getDynamicObjectCollection(srcOfTgtEntryId);
                for (int i = 0; i < srcOfTgtEntrys.size(); i++) {
                    // ======er_prepaybill,expenseentryentity
                    DynamicObject srcOfTgtEntry = srcOfTgtEntrys.get(i);
                    Long srcOfTgtBillExpenseId = (Long) srcOfTgtEntry.getPkValue();
                    DynamicObject publicReimburseBill = publicreimBillEntryRows.get(srcOfTgtBillExpenseId);
                    if (publicReimburseBill != null) {
                        // 尚未核销金额
                        BigDecimal iexpebalanceAmount = srcOfTgtEntry.getBigDecimal("orgiexpebalanceamount");
                        if (iexpebalanceAmount != null && iexpebalanceAmount.compareTo(BigDecimal.ZERO) > 0) {
                            createWriteOffLoanRow(srcOfTgtEntry, tgtTable);

                        } else {
                            logger.info("预付分录pk:" + srcOfTgtEntry.getPkValue() + ",因未核销余额小于0，过滤");
                        }
                    }
                }
            }
        }
    }

    private void createWriteOffLoanRow(DynamicObject srcOfTgtEntry, Long targetTableId) {
        // Builds one write-off row from a prepay entry and its bill. Header data supplies the bill
        // number, applicant name, date, description and payer. Entry data supplies cost
        // organisation, currency, rate, expense item and source entry. The full open balance, in
        // original and local currency, fills both the loan amount and the current write-off
        // amount.
        IDataModel model = this.getModel();
        // 冲借款分录
        // 原借款
        DynamicObject billEntity = (DynamicObject) srcOfTgtEntry.getParent();
        // - 单据编号
        String billno = billEntity.getString("billno");
        // - 申请人姓名
        String applierName = billEntity.getDynamicObject("applier").getString("name");
        // - 立项日期
        Date projApplyDate = billEntity.getDate("bizdate");
        // 事由
        String projDescription = billEntity.getString("description");
        // - 单据当事人类型、单据当事人 ( 供应商、客户 )
        String billPayerType = billEntity.getString("billpayertype");
        DynamicObject billPayerId = billEntity.getDynamicObject("billpayerid");
        // - 头寸公司、头寸部门 ( 按分录取值 )
        DynamicObject entrycostdept = srcOfTgtEntry.getDynamicObject("entrycostdept");
        DynamicObject entrycostcompany = srcOfTgtEntry.getDynamicObject("entrycostcompany");
        // 源头分录id
        long wbsrcentryid = srcOfTgtEntry.getLong("wbsrcentryid");
        // - 币别
        DynamicObject projCurrency = srcOfTgtEntry.getDynamicObject("entrycurrency");
        // 费用类型
        DynamicObject projExpenseitem = srcOfTgtEntry.getDynamicObject("expenseitem");
        // - 汇率
        BigDecimal exchangerate = srcOfTgtEntry.getBigDecimal("exchangerate");
        // 原借款原币
        BigDecimal orgiExpeBalanceAmount = srcOfTgtEntry.getBigDecimal("orgiexpebalanceamount");
        // 原借款本位币
        BigDecimal curExpeBalanceAmount = srcOfTgtEntry.getBigDecimal("expebalanceamount");

        // Index of the appended write-off row; the setValue calls below address it.
        int index = model.createNewEntryRow("writeoffmoney");
        // 冲借款头寸
        model.setValue("sourceentrycostdept", entrycostdept, index);
        model.setValue("sourceentrycostcompany", entrycostcompany, index);

        // 借款单编号
        model.setValue("loanbillnov1", billno, index);
        // 当事人类型
        model.setValue("srcentrywltype", billPayerType, index);
        // 往来单位
        model.setValue("srcentrywlunit", billPayerId, index);
        model.setValue("srcbilltype", "er_prepaybill", index);
        // 申请人
        model.setValue("loanperson", applierName, index);
        // 立项日期
        model.setValue("loanapplydatev1", projApplyDate, index);
        // 事由
        model.setValue("loandescriptionv1", projDescription, index);
        // 币别
        model.setValue("loancurrency", projCurrency, index);

        model.setValue("loanexchangerate", exchangerate, index);
        // 预付款核销金额
        model.setValue("loanamount", orgiExpeBalanceAmount, index);
        model.setValue("currloanamount", curExpeBalanceAmount, index);
        // 当前核销
        model.setValue("accloanamount", orgiExpeBalanceAmount, index);
        model.setValue("curraccloanamount", curExpeBalanceAmount, index);
        // 源单
        model.setValue("sourcebillid", billEntity.getPkValue(), index);
        // 源单分录
        model.setValue("sourceentryid", srcOfTgtEntry.getPkValue(), index);
        model.setValue("sourcesign", 1);// 非红冲标识
        // 费用类型
        model.setValue("sourceexpenseitem", projExpenseitem, index);
        // 源头分录id
        model.setValue("srcofsrcentryid", wbsrcentryid, index);


        // 生成冲借款分录，用于关联原表
        DynamicObjectCollection offLinkRows = model.getEntryEntity("writeoffmoney").get(index).getDynamicObjectCollection("writeoffmoney_lk");
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        // 给生成的冲借款关联单据赋值
        {
            // field seq
            offLinkRow.set("seq", 1);

            // field stableid
            offLinkRow.set("writeoffmoney_lk_stableid", targetTableId);

            // field sbillid
            offLinkRow.set("writeoffmoney_lk_sbillid", billEntity.getPkValue());

            // field sid
            offLinkRow.set("writeoffmoney_lk_sid", srcOfTgtEntry.getPkValue());
        }
        // 将生成的关联表链接，加入 冲借款分录的关联表链接集合
        offLinkRows.add(offLinkRow);
    }

    // 根据应用控制合同相关控件的显示
    protected void viewControlByAppId() {
        // On PC views, the business type, contract tab and framework contract controls are hidden
        // for app exp and shown for any other app; mobile views are left untouched. A Gdetailtype
        // setting of "true" then shows all three, whatever the app or view type.
        IFormView view = this.getView();
        String appId = view.getFormShowParameter().getAppId();
        if (!(view instanceof MobileBillView || view instanceof MobileFormView)) {
            if (StringUtils.equalsIgnoreCase(appId, "exp")) {
                view.setVisible(Boolean.FALSE, new String[] { "detailtype" });// 业务类型
                view.setVisible(Boolean.FALSE, new String[] { "advconap_contract" });// 合同信息
                view.setVisible(Boolean.FALSE, new String[] { "frameworkcontract" });// 框架合同
            } else {
                view.setVisible(Boolean.TRUE, new String[] { "detailtype" });// 业务类型
                view.setVisible(Boolean.TRUE, new String[] { "advconap_contract" });// 合同信息
                view.setVisible(Boolean.TRUE, new String[] { "frameworkcontract" });// 框架合同
            }
        }
        if ("true".equals(ErStdConfig.get("Gdetailtype"))) {
            view.setVisible(Boolean.TRUE, new String[] { "detailtype" });// 业务类型
            view.setVisible(Boolean.TRUE, new String[] { "advconap_contract" });// 合同信息
            view.setVisible(Boolean.TRUE, new String[] { "frameworkcontract" });// 框架合同
        }
    }

    /**
     * 删除明细时候 删除预付款明细
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Runs before rows are removed, while the given indexes still point at the rows being
        // deleted. Only expense row deletions on business types other than biztype_other are
        // handled. They remove the write-off rows and, on contract bills, the receipt rows that
        // came from the same sources.
        EntryProp entryProp = e.getEntryProp();
        IDataModel model = this.getModel();
        int[] rowIndexs = e.getRowIndexs();

        String detailtype = (String) model.getValue("detailtype");
        if (!StringUtils.equalsIgnoreCase(detailtype, "biztype_other") && (StringUtils.equalsIgnoreCase(entryProp.getName(), "expenseentryentity"))) {
            // 费用明细集合
            DynamicObjectCollection expenseEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("expenseentryentity");
            // 根据源头id集合进行删除
            Set<Long> sourceEntryIds = null;
            // The key used to match deleted rows depends on business type: wbsrcentryid for
            // project and wbsrcbillid for contract. For any other type the set stays null, so no
            // write-off or receipt row matches.
            if (StringUtils.equalsIgnoreCase(detailtype, "biztype_project")) {
                sourceEntryIds = getSrcEntryIds(rowIndexs, expenseEntryEntity, "wbsrcentryid");
            }
            if (StringUtils.equalsIgnoreCase(detailtype, "biztype_contract")) {
                sourceEntryIds = getSrcEntryIds(rowIndexs, expenseEntryEntity, "wbsrcbillid");
            }
            // 冲借款分录
            DynamicObjectCollection writeOffMoneyEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("writeoffmoney");
            List<Integer> prepayEntryIndex = new ArrayList<>();
            if (writeOffMoneyEntryEntity != null && writeOffMoneyEntryEntity.size() != 0) {
                // Write-off rows drawn from prepay or daily loan bills are marked when their
                // srcofsrcentryid is in the set. Example: deleting a contract row with wbsrcbillid
                // 900 marks every such write-off row whose srcofsrcentryid is 900.
                for (int i = writeOffMoneyEntryEntity.getStartRowIndex(); i < writeOffMoneyEntryEntity.size(); i++) {
                    // 冲准预付款，日常借款
                    if ((StringUtils.equalsIgnoreCase("er_prepaybill", writeOffMoneyEntryEntity.get(i).getString("srcbilltype"))
                            || StringUtils.equalsIgnoreCase("er_dailyloanbill", writeOffMoneyEntryEntity.get(i).getString("srcbilltype")))
                            && sourceEntryIds != null && sourceEntryIds.contains(writeOffMoneyEntryEntity.get(i).getLong("srcofsrcentryid"))) {
                        prepayEntryIndex.add(i);
                    }
                }
                // Marked indexes are collected first and deleted in one call after the loop, so
                // the loop's indexes stay valid while it runs.
                removeBySrcEntryIds("writeoffmoney", prepayEntryIndex);
            }
            if (StringUtils.equalsIgnoreCase(detailtype, "biztype_contract")) {
                // 收款明细
                DynamicObjectCollection accountCollection = this.getModel().getDataEntity().getDynamicObjectCollection("accountentry");
                List<Integer> contItemEntryIndex = new ArrayList<>();
                if (accountCollection != null && accountCollection.size() != 0) {
                    for (int i = accountCollection.getStartRowIndex(); i < accountCollection.size(); i++) {
                        // Receipt rows match on recsrcbillid, which expBatchUpToAccount fills from
                        // contractitem or wbsrcbillid.
                        if (sourceEntryIds != null && sourceEntryIds.contains(accountCollection.get(i).getLong("recsrcbillid"))) {
                            contItemEntryIndex.add(i);
                        }
                    }
                    removeBySrcEntryIds("accountentry", contItemEntryIndex);
                }
            }
        }

    }

    /**
     * 获取源头分录id
     */
    private Set<Long> getSrcEntryIds(int[] rowIndexs, DynamicObjectCollection entryEntity, String srcEntryId) {
        Set<Long> sourceEntryIds = new HashSet<>();
        // Reads the named long field from each given row index. Rows the collection returns as
        // null are skipped, and repeated values collapse in the set.
        Arrays.stream(rowIndexs).forEach(index -> Optional.ofNullable(entryEntity.get(index)).ifPresent(row -> sourceEntryIds.add(row.getLong(srcEntryId))));
        return sourceEntryIds;
    }

    /**
     * 根据源头分录id删除对应分录
     */
    private void removeBySrcEntryIds(String collectionId, List<Integer> removeEntryIndexs) {
        // Converts the collected indexes to an int array and deletes those rows of the named entry
        // in one model call; an empty list gives an empty array.
        int[] removeEntryIndex = removeEntryIndexs.stream().mapToInt(Integer::intValue).toArray();
        Optional.ofNullable(removeEntryIndex).ifPresent(p -> this.getModel().deleteEntryRows(collectionId, p));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first element of the change set is read, so for a multi-row change the old
        // value, new value and row index all come from its first row.
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        IDataModel model = this.getModel();
        switch (propName) {
            case "detailtype":
                // Dependent entries are cleared unless the relation parameter is "1", both values
                // are present and the switch is between biztype_contract and biztype_other in
                // either direction. Example: with relation "1", contract to other keeps the rows,
                // while project to contract clears them. With relation "0", any switch clears
                // them.
                if ((!"1".equals(model.getValue("relationcontract")) || oldValue == null
                        || propValue == null) || !(
                        (StringUtils.equals(oldValue.toString(), "biztype_contract") && (StringUtils.equals(propValue.toString(), "biztype_other"))) || (StringUtils.equals(oldValue.toString(), "biztype_other") && (StringUtils.equals(propValue.toString(), "biztype_contract")))
                )
                ) {
                    // Related entries go first, through entryMaintainRelateEntry; then the
                    // write-off and contract entries are emptied.
                    entryMaintainRelateEntry((String) propValue, (String) oldValue);
                    model.deleteEntryData("writeoffmoney");
                    model.deleteEntryData("contractentry");
                    logger.info("对公报销单切换关联业务时，清空费用明细分录和关联合同分录，需要清空冲借款分录,不然会有脏数据。");
                }

                if (("1".equals(model.getValue("relationcontract")) && StringUtils.equalsIgnoreCase((String) propValue, "biztype_contractestimate"))) {
                    model.setValue("frameworkcontract", true);
                }
                break;
            // 申请核销金额
            case "expeapproveamount":
            // A change to either approved amount recomputes that row's write-off original and
            // local amounts, then the contract write-off totals. The contract write-off columns of
            // the first contract row are refreshed only on non-pushed framework contract bills
            // that have contract rows.
            case "expeapprovecurramount":
                // 计算核销本位币
                recountWriteBackAmount(model, rowIndex);
                // 更新去向合同
                PublicBillUtil.writeOffContract(model, PublicContractWriteOffFields.getInstance());

                // 框架合同且非推单时，刷新合同分录的核销字段
                Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");
                String ispush = (String) model.getValue("ispush");
                if (frameworkcontract && !"true".equals(ispush) && model.getEntryRowCount("contractentry") > 0) {
                    ErCommonUtils.updateView(getView(), 0, new String[] { "contractcurrwriteoff", "contractwriteoff", "contractreimamount","contractcurrreimamhttount" });
                }
                break;
            // 是否挂账
            case "ispaynow":
                WriteOffMoneyUtils.setIsOnAccount(getView());
                break;
            // 往来单位变化，按参数删除关联分录及往来单位不一致的预付冲借款
            case "billpayertype":
            case "billpayerid":

                // With the company's filter-by-supplier parameter on and a business type other
                // than biztype_other, a payer change clears dependent entries and then removes
                // prepay write-off rows whose counterparty differs from the new payer.
                Long company = ErCommonUtils.getPk(getModel().getValue("company"));
                Boolean isFilterSup = SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
                if (!"biztype_other".equals(model.getValue("detailtype"))) {
                    if (isFilterSup) {
                        entryMaintainRelateEntry();//删除费用明细和收款明细
                        // 删除冲借款，且是非合同类型单据的
                        Object billpayeridObj = model.getValue("billpayerid");
                        // When the payer is empty, -1 is compared instead of a payer primary key.
                        Object billpayerid=-1;
                        if (billpayeridObj != null) {
                            billpayerid = ((DynamicObject) billpayeridObj).getPkValue();
                        }
                        Object billpayeridFinal=billpayerid;
                        DynamicObjectCollection writeoffmoney = (DynamicObjectCollection)this.getModel().getValue("writeoffmoney");
                        Optional.ofNullable(writeoffmoney).ifPresent(dt -> {
                            if (!StringUtils.equalsIgnoreCase(dt.toString(), "biztype_other")) {
                                // 反向删除往来单位不一致的预付冲借款行
                                for (int index = writeoffmoney.size() - 1; index >= 0; index--) {
                                    DynamicObject write = writeoffmoney.get(index);
                                    String billType = (String)write.get("srcbilltype");
                                    if (ErEntityTypeUtils.isPrePayBill(billType)) {
                                        Object srcentrywlunit_id = write.get("srcentrywlunit_id");
                                        if (!billpayeridFinal.equals(srcentrywlunit_id)) {
                                            getModel().deleteEntryRow("writeoffmoney", index);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

                break;
            case "contractwriteoff":
                // Editing a contract row's original write-off refreshes its local write-off amount
                // first and then the contract invoice amounts.
                PublicBillUtil.refreshContractCurrWriteAmount(model, (BigDecimal) propValue, rowIndex);
                PublicBillUtil.calContractInvoiceAmount(model);
                break;
            case "totalamount":
            case "invoicecurrency":
                PublicBillUtil.calContractInvoiceAmount(model);
                break;
            case "frameworkcontract":
                // 清空合同分录
                this.getModel().deleteEntryData("contractentry");

                DynamicObjectCollection expentryEntity = model.getEntryEntity("expenseentryentity");
                if (expentryEntity.size() > 0) {
                    for (int i = 0; i < expentryEntity.size(); i++) {
                        model.setValue("entrycontractno", "", i);
                        model.setValue("entrycontractname", "", i);
                    }
                }
                break;
            case "contractcurrwriteoff":
                // The write-off type comes from the page cache key writeOffType when present,
                // otherwise from the bill's writeofftype field. The same lookup precedes the two
                // reimbursement amount cases below.
                String writeoffType = getWriteOffType();
                if (StringUtils.isEmpty(writeoffType)) {
                    writeoffType = (String) model.getValue("writeofftype");
                }
                // 本位币核销
                if (writeoffType.equals(WriteOffTypeEnum.CURR_WO.getValue())) {
                    // Only local-currency write-off is handled. All writes happen in init mode,
                    // and the two columns are refreshed explicitly at the end.
                    model.beginInit();
                    // 可核销金额
                    BigDecimal contractcanamount = (BigDecimal) model.getValue("contractcanamount", rowIndex);
                    // 本位币可核销金额
                    BigDecimal contractcurrcanamount = (BigDecimal) model.getValue("contractcurrcanamount", rowIndex);
                    // 本次核销本位币
                    BigDecimal contractcurrwriteoff = (BigDecimal) propValue;
                    // 判断，如果大于可核销金额
                    if (contractcurrwriteoff.compareTo(contractcurrcanamount) > 0) {
                        // A local amount above the row's local available amount is reverted to the
                        // old value. endInit is called before break here because break leaves the
                        // switch and skips the endInit further down.
                        model.setValue(propName, oldValue, rowIndex);
                        model.endInit();
                        this.getView().updateView(propName, rowIndex);
                        break;
                    } else if (contractcurrwriteoff.compareTo(contractcurrcanamount) == 0) {
                        // 等于本位币可核销金额时取可核销金额
                        model.setValue("contractwriteoff", contractcanamount, rowIndex);
                    } else {
                        // 按汇率换算核销金额
                        // 报销币
                        String cnquotetype = (String) this.getModel().getValue("contractexpquotetype", rowIndex);
                        BigDecimal cnexchangerate = (BigDecimal) model.getValue("contractexpchangerate", rowIndex);
                        // 申请币
                        DynamicObject contractexpcurrency = (DynamicObject) model.getValue("contractexpcurrency", 0);
                        int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(contractexpcurrency));
                        BigDecimal contractwriteoff = StringUtils.equals("0", cnquotetype) ? contractcurrwriteoff.divide(cnexchangerate, amountPrecision, RoundingMode.HALF_UP) : contractcurrwriteoff.multiply(cnexchangerate).setScale(amountPrecision, RoundingMode.HALF_UP);
                        // 超过可核销金额时取可核销金额
                        if (contractwriteoff.compareTo(contractcanamount) > 0) {
                            model.setValue("contractwriteoff", contractcanamount, rowIndex);
                        } else {
                            model.setValue("contractwriteoff", contractwriteoff, rowIndex);
                        }
                    }
                    model.endInit();
                    this.getView().updateView("contractcurrwriteoff", rowIndex);
                    this.getView().updateView("contractwriteoff", rowIndex);
                }
                break;
            case "curraccloanamount":
                // 重新计算合同核销
                PublicBillUtil.writeOffContract(model, PublicContractWriteOffFields.getInstance());
                break;
            // 当前核销原币化当前核销本币
            case "contractreimamount":
                writeoffType = getWriteOffType();
                if (StringUtils.isEmpty(writeoffType)) {
                    writeoffType = (String) model.getValue("writeofftype");
                }
                // 原币核销
                if (writeoffType.equals(WriteOffTypeEnum.ORGI_WO.getValue())) {
                    PublicBillUtil.contractreimAmountChange(model, this.getView(), propValue, oldValue, rowIndex);
                }
                break;
            case "contractcurrreimamhttount":
                writeoffType = getWriteOffType();
                if (StringUtils.isEmpty(writeoffType)) {
                    writeoffType = (String) model.getValue("writeofftype");
                }
                // 本位币核销
                if (writeoffType.equals(WriteOffTypeEnum.CURR_WO.getValue())) {
                    PublicBillUtil.contractcurAmountChange(model, this.getView(), propValue, oldValue, rowIndex);
                }
                break;
            // 挂账时更改value
            case "receiveamount":
                // Receipt amount changes recompute the on-account flag, as do ispaynow changes and
                // receipt row deletions.
                WriteOffMoneyUtils.setIsOnAccount(getView());
                break;
        }
    }

    /**
     * 删除关联分录（费用明细及收款明细）
     */
    private void entryMaintainRelateEntry(String newValue, String oldValue) {
        // Clears dependent rows for the new business type. It then empties the receipt entry when
        // either the new or the old type is biztype_contract or biztype_contractestimate. Example:
        // other to project keeps receipt rows, while contract to other clears them.
        deleteEntry(newValue);
        if (StringUtils.equalsIgnoreCase(newValue, "biztype_contract") || StringUtils.equalsIgnoreCase(newValue, "biztype_contractestimate")) {
            getModel().deleteEntryData("accountentry");
        } else if (StringUtils.equalsIgnoreCase(oldValue, "biztype_contract") || StringUtils.equalsIgnoreCase(oldValue, "biztype_contractestimate")) {
            getModel().deleteEntryData("accountentry");
        }
    }

    /**
     * 往来单位变化时删除关联分录
     */
    private void entryMaintainRelateEntry() {
        // Payer-change variant: it uses the current business type and does nothing when that type
        // is empty or biztype_other. Receipt rows are not emptied here.
        Object detailType = this.getModel().getValue("detailtype");
        Optional.ofNullable(detailType).ifPresent(dt -> {
            if (!StringUtils.equalsIgnoreCase(dt.toString(), "biztype_other")) {
                deleteEntry(dt.toString());
            }
        });
    }

    /**
     * 删除行
     */
    private void deleteEntry(String newValue) {
        IFormView view = this.getView();
        // Clears entries through PublicUpBillUtil with this view. Then, when the new type is
        // biztype_other and no expense row is left, it adds one empty expense row through the
        // newentry operation, on PC views only.
        PublicUpBillUtil.deleteEntryByBillpayerChanged(view);
        DynamicObjectCollection expenseEntry = getModel().getEntryEntity("expenseentryentity");
        if (StringUtils.equalsIgnoreCase(newValue, "biztype_other") && expenseEntry.size() == 0) {
            // 非移动端手动添加一行费用明细
            if (!(view instanceof MobileBillView || view instanceof MobileFormView)) {
                view.invokeOperation("newentry");
            }
        }
    }

    /**
     * 核销金额，根据核销类型计算，按汇率在原币和本位币之间换算
     */
    public static void recountWriteBackAmount(IDataModel model, int index) {
        // Fills wbamount and wbcuramount of one row from the approved amounts. For
        // original-currency write-off, the original amount is kept and the local one derived;
        // otherwise the local amount is kept and the original derived. A zero rate yields 0 on the
        // derived side. Precision comes from wbcurrency, with half-up rounding.
        String writeOffType = (String) model.getValue("writeofftype");
        BigDecimal wbExchangRate = (BigDecimal) model.getValue("wbexchangrate", index);
        // When the form has no wbquotetype property, the quote type defaults to "0".
        String quoteType = model.getProperty("wbquotetype") == null ? "0" : (String) model.getValue("wbquotetype", index);
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
            BigDecimal amount = (BigDecimal) model.getValue("expeapproveamount", index);
            BigDecimal curAmount = BigDecimal.ZERO;
            if (wbExchangRate.compareTo(BigDecimal.ZERO) != 0) {
                // Quote "0" multiplies the original amount by the rate; other quote types divide.
                // Example: 100 at rate 7.2 gives 720.00 with quote "0" and 13.89 otherwise, at
                // precision 2.
                if (org.apache.commons.lang3.StringUtils.equals("0", quoteType)) {
                    curAmount = amount.multiply(wbExchangRate).setScale(AmountUtils.getCurrencyPrecision(model, "wbcurrency"), RoundingMode.HALF_UP);
                } else {
                    curAmount = amount.divide(wbExchangRate, AmountUtils.getCurrencyPrecision(model, "wbcurrency"), RoundingMode.HALF_UP);
                }
            }
            model.setValue("wbamount", amount, index);
            model.setValue("wbcuramount", curAmount, index);
        } else {
            BigDecimal curAmount = (BigDecimal) model.getValue("expeapprovecurramount", index);
            // 通过本位币计算原币
            model.setValue("wbcuramount", curAmount, index);
            if (wbExchangRate.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal amount;
                // The inverse of the branch above: quote "0" divides the local amount by the rate,
                // and others multiply. Example: local 720 at rate 7.2 gives 100.00 with quote "0".
                if (org.apache.commons.lang3.StringUtils.equals("0", quoteType)) {
                    amount = curAmount.divide(wbExchangRate, AmountUtils.getCurrencyPrecision(model, "wbcurrency"), RoundingMode.HALF_UP);
                } else {
                    amount = curAmount.multiply(wbExchangRate).setScale(AmountUtils.getCurrencyPrecision(model, "wbcurrency"), RoundingMode.HALF_UP);
                }
                model.setValue("wbamount", amount, index);
            } else {
                model.setValue("wbamount", BigDecimal.ZERO, index);
            }
        }
    }

    /**
     * 一键挂账、批量挂账
     */
    private void expBatchUpToAccount() {
        // Builds one receipt row per expense row, index for index. Each row copies currency, rate
        // and approved amounts and gets a link row to the contract pay item table. With no expense
        // rows, the method only shows a tip.
        IDataModel model = this.getModel();
        DynamicObjectCollection expColl = model.getEntryEntity("expenseentryentity");
        if (expColl.size() != 0) {
            // 收款明细行数少于费用明细时补行，否则清空后重新建行
            int diff = expColl.size() - model.getEntryEntity("accountentry").size();
            if (diff > 0) {
                model.batchCreateNewEntryRow("accountentry", diff);
            } else {
                model.deleteEntryData("accountentry");
                model.batchCreateNewEntryRow("accountentry", expColl.size());
            }

            DynamicObjectCollection accColl = model.getEntryEntity("accountentry");
            // Table ID of the contract pay item entry, stored as the source table of every receipt
            // link row.
            Long tableId = EntityMetadataCache.loadTableDefine("pmbs_contractpayitem", "pmbs_contractpayitem").getTableId();

            for (int i = 0; i < expColl.size(); i++) {
                long wbSrcBillId = expColl.get(i).getLong("wbsrcbillid");
                long wbSrcEntryId = expColl.get(i).getLong("wbsrcentryid");
                String wbSrcBillNo = expColl.get(i).getString("wbsrcbillno");

                DynamicObject expCurrency = expColl.get(i).getDynamicObject("entrycurrency");
                BigDecimal expeExchangeRate = expColl.get(i).getBigDecimal("exchangerate");
                BigDecimal expeApproveAmount = expColl.get(i).getBigDecimal("expeapproveamount");
                BigDecimal expeApproveCurAmount = expColl.get(i).getBigDecimal("expeapprovecurramount");
                long contractItemId = expColl.get(i).getLong("contractitem");
                // A positive contractitem ID is used as both the source bill ID and the source
                // entry ID; otherwise wbsrcbillid and wbsrcentryid are used. Example: contractitem
                // 0, wbsrcbillid 900 and wbsrcentryid 901 give 900 and 901.
                long comparedSrcId = contractItemId > 0 ? contractItemId : wbSrcBillId;
                long comparedSrcEntryId = contractItemId > 0 ? contractItemId:wbSrcEntryId;

                // 收款明细加入关联合同的关联关系
                DynamicObjectCollection accColl_lk = accColl.get(i).getDynamicObjectCollection("accountentry_lk");
                DynamicObject linkRow = new DynamicObject(accColl_lk.getDynamicObjectType());

                linkRow.set("seq", 1);
                linkRow.set("accountentry_lk_stableid", tableId);
                linkRow.set("accountentry_lk_sbillid", comparedSrcId);
                linkRow.set("accountentry_lk_sid", comparedSrcId);

                accColl_lk.add(linkRow);

                model.setValue("recsrcbillid", comparedSrcId, i);
                model.setValue("recsrcentryid", comparedSrcEntryId, i);
                model.setValue("recsrcbillno", wbSrcBillNo, i);
                model.setValue("accountcurrency", expCurrency, i);
                model.setValue("accexchangerate", expeExchangeRate, i);
                model.setValue("orireceiveamount", expeApproveAmount, i);
                model.setValue("receiveamount", expeApproveCurAmount, i);
                // 扩展字段
                expToAccEntryExtendFields(expColl.get(i), i);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先添加费用明细。", "PublicReimBillEdit_1", "fi-er-formplugin"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Cancels operations that fail a check. Each check stops at the first failing row and
        // reports its one-based row number.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        EntryGrid expenseEntryGrid = this.getControl("expenseentryentity");
        switch (operateKey) {
            case "drawunframcontract":
            case "drawframcontract":
                IPageCache pageCache = getPageCache();
                // The draw flag is written to the page cache before the payer check, so it is
                // present even when the operation is then cancelled.
                pageCache.put("draw", "isdraw");
                if (model.getValue("billpayerid") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写往来单位。", "PublicReimBillEdit_6", "fi-er-formplugin"));
                    args.setCancel(true);
                    return;
                }
                break;
            case "draw_prepay":
                String detailtype = (String) model.getValue("detailtype");
                String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
                // For project bills with the project-bill relation setting "2", drawing
                // prepayments requires PublicBillUtil.checkProjectNo to pass.
                if ("biztype_project".equals(detailtype) && "2".equals(applyprojectbillRelated)) {
                    if (!PublicBillUtil.checkProjectNo(this.getView())) {
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            case "copyentryrowforred":
                // Copying rows for red offset is refused if any selected expense row is already a
                // red offset row. deleteexpentry, below, is allowed only when every selected row
                // is one.
                Boolean expisredoffset = false;
                int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
                for (int i = 0; i < selectedExpenseEntryRowsArr.length; i++) {
                    expisredoffset = (Boolean) model.getValue("expisredoffset", selectedExpenseEntryRowsArr[i]);
                    if (expisredoffset) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行明细为红冲分录，无法再冲销。", "PublicReimBillEdit_7", "fi-er-formplugin"), selectedExpenseEntryRowsArr[i] + 1));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            case "deleteexpentry":
                int[] selectedExpenseEntryRows = expenseEntryGrid.getSelectRows();
                for (int i = 0; i < selectedExpenseEntryRows.length; i++) {
                    expisredoffset = (Boolean) model.getValue("expisredoffset", selectedExpenseEntryRows[i]);
                    if (!expisredoffset) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行明细为非红冲分录，无法删除。", "PublicReimBillEdit_5", "fi-er-formplugin"), selectedExpenseEntryRows[i] + 1));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            case "submit":
                // Submit checks each invoice row: invoice type "30" needs a currency, and rows
                // marked for multiple reimbursement need a nonzero poolreimburseamount.
                DynamicObjectCollection invoices = model.getEntryEntity("invoiceentry");
                for (int index = 0; index < invoices.size(); index++) {
                    DynamicObject invoice = invoices.get(index);
                    String invoiceType = invoice.getString("invoicetype");
                    BigDecimal poolReimAmount = invoice.getBigDecimal("poolreimburseamount");
                    boolean ismutilreimburse = invoice.getBoolean("ismutilreimburse");
                    DynamicObject invoicecurrency = invoice.getDynamicObject("invoicecurrency");
                    // 形式发票的发票币种必录
                    if ("30".equals(invoiceType) && null == invoicecurrency) {
                        String tip = ResManager.loadKDString("第%s行发票信息,形式发票发票币种必录。", "PublicReimBillEdit_9", "fi-er-formplugin");
                        this.getView().showTipNotification(String.format(tip, index + 1));
                        args.setCancel(true);
                        return;
                    }
                    if (ismutilreimburse && (null == poolReimAmount || BigDecimal.ZERO.compareTo(poolReimAmount) == 0)) {
                        String tip = ResManager.loadKDString("第%s行发票信息,多次报销本次报销金额必录。", "PublicReimBillEdit_10", "fi-er-formplugin");
                        this.getView().showTipNotification(String.format(tip, index + 1));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
        }
    }

    /**
     * 费用明细带出第一行合同分录的合同编码和名称
     */
    private void setExpContactCode(IDataModel model) {
        // Runs only for bills with relation "1" that were not pushed. Every expense row gets the
        // contract code and name of the first contract row, and nothing changes when the contract
        // entry is empty.
        if (((String) model.getValue("relationcontract")).equals("1") && !"true".equals(model.getValue("ispush"))) {
            // 无合同分录直接跳过
            if (model.getEntryEntity("contractentry").size() == 0) {
                return;
            }
            // 合同编码和名称取第一行分录
            String contractcode = (String) this.getModel().getValue("contractcode", 0);
            String contractname = (String) this.getModel().getValue("contractname", 0);
            DynamicObjectCollection expsCol = model.getEntryEntity("expenseentryentity");
            if (expsCol.size() > 0) {
                for (int i = 0; i < expsCol.size(); i++) {
                    model.setValue("entrycontractno", contractcode, i);
                    model.setValue("entrycontractname", contractname, i);
                }
            }
        }
    }

    /**
     * Extension hook that expBatchUpToAccount calls for each receipt row it builds, with the
     * source expense row and the receipt row index; it does nothing here.
     */
    protected void expToAccEntryExtendFields(DynamicObject expRow, int rowIndex) {
    }

    /**
     * 获取核销类型
     */
    private String getWriteOffType() {
        // Returns the write-off type stored in the page cache, or null when none is stored;
        // callers then fall back to the writeofftype field.
        IPageCache pageCache = getPageCache();
        return pageCache.get("writeOffType");
    }
}
