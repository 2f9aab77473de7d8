/*
 * Drives a mobile expense bill form, covering new, loaded, copied and shared bills. When a bill is
 * created, a map of header defaults is built for the current user, a consignor, an imported
 * invoice package or a passed userInfo, then written into the model along with the cost center and
 * paying company. Field edits go through propertyChanged, which hands each one to a handler that
 * pushes cost company, cost department, quota-control department and totals down into the trip
 * rows and their nested rows. Page-cache keys link the steps: initialize stores "isShare", which
 * initUserInfo and afterBindData read later to switch the form to read-only, and "consignorId" is
 * read once when a new bill is created. afterBindData also shows or hides the loan-balance panel
 * and fills an empty paying company after a push.
 */
package kd.fi.er.formplugin.mobile;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.util.DataCopyUtils;
import kd.fi.er.formplugin.util.FormOperateUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Protected hooks such as isNeedToSetFundingOrg, deptChange, costDeptChange, costCompanyChange and
 * refreshTotalAmount let subclasses change the defaulting and cascading for their own bill types.
 */
public class CoreBaseBillEdit extends AbstractMobBillPlugIn implements ClickListener,RowClickEventListener {

    private static Log logger = LogFactory.getLog(CoreBaseBillEdit.class);

    /**
     * Keys of the cost-center base-data fields that get the F7 filter listener; a key whose
     * control is not on the current form is skipped, so one list serves several bill layouts.
     */
    private static String[] costCenterIds = {"std_costcenter","std_entrycostcenter","travelcostcenter","sdstd_entrycostcenter","std_entrycostcenter_crule"};
    /**
     * Bank logo shown in the payer panel when the payer has no "banklogo" value of its own.
     */
    public static final String DEFAULT_BANK_URL = "/icons/pc/other/Yen_60_60.png";
    private static final String MTOOLBARAP = "mtoolbarap";  /* 底端工具栏 */
    /**
     * Refreshed from the page cache in initUserInfo and afterBindData; only the trimmed value "1"
     * switches on share mode.
     */
    private String isShareStr; /* 判断是否分享 */
    /**
     * Reassigned from getPageCache() in initialize, afterBindData and initUserInfo, so it always
     * refers to this view's cache at the time of use.
     */
    protected IPageCache pageCache;  /* 获取页面缓存 */

    /**
     * Runs before the data events, so the "isShare" flag it caches can be read later in
     * initUserInfo and afterBindData.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        Object isShare = billShowParameter.getCustomParams().get("isShare");
        logger.info("param isShare in tripreimbursebill is:"+ isShare);
        pageCache = this.getPageCache();
        // The key is written only when the custom param exists, so later reads get null and share
        // mode stays off.
        if(isShare!=null)
            pageCache.put("isShare", String.valueOf(isShare));
    }

    /**
     * Decides whose bill this is and which source supplies the header defaults, then fills the
     * model, cost center, origin, toolbar state, traveler controls and paying company in that
     * order.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        IPageCache pageCache = getView().getService(IPageCache.class);
        Long currentUserID;
        // A cached consignor id takes priority over the logged-in user and is removed right after
        // it is read, so only one new bill uses it.
        if (pageCache.get("consignorId") != null ){
            currentUserID = Long.valueOf(pageCache.get("consignorId"));
            pageCache.remove("consignorId");
        }else{
            RequestContext requestContext = RequestContext.get();   // 获取上下文信息
            currentUserID = Long.valueOf(requestContext.getUserId());  //currentUserId指空白页面登陆人ID
        }
        Map<String, Object> billMap;
        // A non-empty "package_import_pc" param builds the defaults from the form's custom params
        // instead of from the user id.
        if (StringUtils.isNotEmpty((String) getView().getFormShowParameter().getCustomParam("package_import_pc"))) {
            billMap = InvoicePackageUtil.createNewData(getView().getFormShowParameter().getCustomParams());
        }else{
            billMap = CoreBaseBillServiceHelper.createNewData(currentUserID);
        }
        Map<String,Object> custom = this.getView().getFormShowParameter().getCustomParams();
        Object parameterStr = custom.get("userInfo");
        // A non-blank userInfo JSON replaces whichever map was built above, using its user id and
        // dept id, so it overrides both the consignor and the package import.
        if(parameterStr!=null && StringUtils.isNotBlank(parameterStr.toString())) {
            UserCurrentDeptInfo userInfo = JSON.parseObject(parameterStr.toString(),UserCurrentDeptInfo.class);
            billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(userInfo.getUserId()), Long.valueOf(userInfo.getDeptId()));
        }
        // extService is given the map before initObjByMap copies it into the model, so whatever
        // the map holds at that point is what reaches the header.
        CoreBaseBillServiceHelper.extService(this.getView(), billMap);    /* 表头填开自定义数据 */
        CoreBaseBillServiceHelper.initObjByMap(model, billMap);
        ErCostCenterUtil.initHeadCostCenter(this.getView(),false);    //新增表头，默认表头成本中心
        model.setValue("origin", 2); //手机端

        //费用承担组织校验不通过时隐藏工具栏
        if (!ErCostCenterUtil.checkCostOrg(this, "6")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tbmain", MTOOLBARAP});
        }
        CommonServiceHelper.setMulWayToVisible(getModel(), getView());   //游记差旅支持表头多出行人 ：控制分录和多人出行按钮的显隐
        CommonServiceHelper.setIsMulTravelers(getModel(),getView());

        // Must run after initObjByMap, because it reads "costcompany", which the defaults have
        // just set.
        this.setFundingOrg();

        // 给原表头cost_org进行赋值
        DataCopyUtils.setOriginValue(this.getView());
    }

    /**
     * Sets "paycompany" to the funding org that CoreBaseBillServiceHelper derives from the current
     * cost company, but only when the hook allows it and a cost company exists. It is called on
     * create, when costcompany changes, and after a push that left paycompany empty.
     */
    private void setFundingOrg() {
        IDataModel model = getModel();
        Object costCompany = model.getValue("costcompany");
        if(this.isNeedToSetFundingOrg() && costCompany != null) {
            logger.info("开始设置支付公司");
            DynamicObject fundingCompany = CoreBaseBillServiceHelper.getFundingOrg((DynamicObject)costCompany);
            model.setValue("paycompany", fundingCompany);
        }
    }

    /**
     * Defaults to true; returning false in a subclass turns off paycompany filling at all three
     * call sites of setFundingOrg.
     */
    protected boolean isNeedToSetFundingOrg() {
        return true;
    }

    protected DynamicObject customerGetFundingOrg() {
        return null;
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        CoreBaseBillServiceHelper.setFromStatus(this);    //如果不是草稿状态，此表单不可编辑
        CommonServiceHelper.setMulWayToVisible(getModel(), getView());   //游记差旅支持表头多出行人 ：控制分录和多人出行按钮的显隐
        CommonServiceHelper.setIsMulTravelers(getModel(), getView());
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DataCopyUtils.afterCopyBill(this.getModel(), this.getView());
        CommonServiceHelper.setMulWayToVisible(getModel(), getView());   //游记差旅支持表头多出行人 ：控制分录和多人出行按钮的显隐
        CommonServiceHelper.setIsMulTravelers(getModel(), getView());
    }

    /**
     * True only when the bill has no "accountentry" rows and billstatus is "A" or "D"; a
     * non-string status counts as empty and yields false. For example, status "A" with 0 rows
     * gives true, while status "A" with 1 row or status "C" with 0 rows gives false.
     */
    protected boolean initAccount() {
        int accRowCount = this.getModel().getEntryRowCount("accountentry");
        String billStatus = "";
        Object statusObj = this.getModel().getValue("billstatus");
        if (statusObj instanceof String) {
            billStatus = (String) statusObj;
        }
        if (accRowCount == 0 && (StringUtils.equals("A", billStatus)
                || StringUtils.equals("D", billStatus))) {
            return true;
        }
        return false;
    }

    /**
     * Only the first entry of the change set is read, so every handler gets the new value of that
     * first changed row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();

        switch (propName) {
            case "applier":
                applierChange(model, propValue);
                break;
            case "company":
                CoreBaseBillServiceHelper.setBillCostOrgUseMode(model);
                break;
            case "org":
                deptChange((DynamicObject) propValue);
                break;
            case "istravelers":
                TripBillTravelerUtils.initGetTravelerDefaultValue(model);
                // Turning the multi-traveler flag off copies the header cost org back down to the
                // entries; turning it on only resets the traveler defaults.
                if(!((Boolean)propValue).booleanValue()) {
                    CoreBaseBillServiceHelper.refreshEntryCostOrgByHeadCostOrg(model);
                }
                break;
            case "costdept":
                costDeptChange(model, propValue);
                break;
            case "costcompany":
                costCompanyChange((DynamicObject) propValue);
                // The paying company is refreshed after the entries are updated, so it follows the
                // newly chosen cost company.
                this.setFundingOrg();
                break;
            // Both cases recompute the header total and reload the loan-balance panel, because the
            // currency decides the balance lookup, the sign and the precision shown.
            case "tripamount":
            case "currency":
                tripAmountChange(model);
                this.initaccbalamount();
                break;
            case "std_costcenter":
                // Only a leaf cost center starts the trip cost-center cascade; empty values and
                // non-leaf nodes are ignored.
                if (propValue != null && propValue != "" && ErCostCenterUtil.isLeafCostCenter(propValue)) {
                   ErCostCenterUtil.costCenterChangeForTrip(this.getView(),propValue);
                }
                    break;
            default:
                break;

        }

    }

    /**
     * Compares the company currently in the model with the company id resolved from the new
     * department, and resets the traveler defaults when needRecoverTravels says they differ in a
     * way that matters. For show type 2 on trip reimbursement bills, it recomputes the
     * quota-control department of every nested row. It unboxes the current "company" pk without a
     * null check.
     */
    protected void deptChange(DynamicObject dept) {
        Long newCompanyId = CoreBaseBillServiceHelper.initCompanyByDept((Long)dept.getPkValue());
        if (TripBillTravelerUtils.needRecoverTravels((Long)((DynamicObject)getModel().getValue("company")).getPkValue(), newCompanyId)){
            TripBillTravelerUtils.initGetTravelerDefaultValue(getModel());
        }
        if(newCompanyId != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes(newCompanyId);
            if (showType == 2){
                // tripEntrys is read once, and index i is used both for this collection and for
                // the model's trip rows, so both must list the rows in the same order.
                DynamicObjectCollection tripEntrys = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
                int entryRowCount = getModel().getEntryRowCount("tripentry");
                for(int i = 0; i < entryRowCount; ++i) {
                    if (ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId())){
                        DynamicObjectCollection entryEntrys = tripEntrys.get(i).getDynamicObjectCollection("entryentity");
                        if(entryEntrys != null && entryEntrys.size() > 0) {
                            for(int j = 0; j < entryEntrys.size(); ++j) {
                                // Indexes (j, i) address nested row j under trip row i; the quota
                                // department comes from that row's expense item and cost
                                // department.
                                Long  quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) getModel().getValue("travelexpenseitem",j,i), (DynamicObject) getModel().getValue("travelcostdept",j,i), getModel());
                                getModel().setValue("travelquotactldept",quotaDeptId, j, i);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the loan balance for the new applier and resets the traveler defaults, which depend
     * on who applies.
     */
    protected void applierChange(IDataModel model, Object propValue) {
        this.initaccbalamount();
        TripBillTravelerUtils.initGetTravelerDefaultValue(model);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.costCenterF7Filter();
    }

    /**
     * One listener instance is shared by every cost-center control found on the form.
     */
    private void costCenterF7Filter() {
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());

        for (String costCenterId : costCenterIds) {
            BasedataEdit costcenter = (BasedataEdit)this.getControl(costCenterId);
            if (costcenter != null) {
                costcenter.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
            }

        }
    }

    /**
     * Returns without a header company. For show types 1 and 3 it writes the new cost company into
     * every trip row and, on trip reimbursement bills, into every nested row; other show types
     * leave the entries unchanged.
     */
    protected void costCompanyChange(DynamicObject cotsCompany) {
        IDataModel model =this.getModel();
        Object company =  model.getValue("company");
        if(company==null)
            return;

        int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
        if (showType == 1 || showType == 3) {
            DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
            int entryRowCount = model.getEntryRowCount("tripentry");
            for (int i = 0; i < entryRowCount; ++i) {
                model.setValue("entrycostcompany", cotsCompany, i);
                if (ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId())) {
                    DynamicObjectCollection entryEntrys = tripEntrys.get(i).getDynamicObjectCollection("entryentity");
                    if (entryEntrys != null && entryEntrys.size() > 0) {
                        for (int j = 0; j < entryEntrys.size(); ++j) {
                            this.getModel().setValue("travelcostcompany", cotsCompany, j, i);
                        }
                    }
                }

            }
        }
    }

    /**
     * Records the company's show type as a string on the header, then chooses one of two cascades.
     * When the company is related and the cost-org use mode is "0", the cost company is derived
     * from the department. Otherwise the current header cost company is copied down as it is.
     * Example: show type 1 with the "Costcompany Unbinding" config not equal to "2" and mode "0"
     * takes the first branch; the same case with the config set to "2" takes the else branch.
     */
    protected void costDeptChange(IDataModel model, Object propValue) {
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        if(company == null) {
            return;
        }

        int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long)company.getPkValue());
        model.setValue("expensesassumeshowtypes", String.valueOf(showType));
        // Unbinding applies only when the config value is "2" and the show type is 1; under any
        // other show type the cost company stays tied to the department.
        boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
        DynamicObject costDept = (DynamicObject)propValue;
        DynamicObject costCompany = (DynamicObject)this.getModel().getValue("costcompany");
        boolean isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode((Long)company.getPkValue()));

        if(!isNotRelated && isModeOne) {
            // Show type 3 updates only the first trip row's cost department and returns early,
            // without touching the header cost company or the cost center.
            if(showType == 3) {
                if(model.getEntryRowCount("tripentry") > 0) {
                    model.setValue("entrycostdept", propValue, 0);
                }
                return;
            }
            CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
            // The cost company is derived from the department, current cost company and company
            // through getAccountOrgId, then written to the header before it is copied down.
            Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
            model.setValue("costcompany", costCompanyId);
            if(showType == 1) {
                int tripCount = model.getEntryRowCount("tripentry");

                for(int i = 0; i < tripCount; ++i) {
                    model.setValue("entrycostcompany", costCompanyId, i);
                    model.setValue("entrycostdept", costDept, i);
                    if(ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId())) {
                        DynamicObjectCollection entryEntrys = model.getEntryEntity("tripentry").get(i).getDynamicObjectCollection("entryentity");
                        if(entryEntrys != null && entryEntrys.size() > 0) {
                            for(int j = 0; j < entryEntrys.size(); ++j) {
                                model.setValue("travelcostcompany", costCompanyId, j, i);
                                model.setValue("travelcostdept", costDept, j, i);
                                Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) getModel().getValue("travelexpenseitem",j,i), (DynamicObject) getModel().getValue("travelcostdept",j,i), getModel());
                                getModel().setValue("travelquotactldept",quotaDeptId,j,i);
                            }
                        }
                    }
                }
            }
        } else {
            // The cost department is always copied to each trip row, but the row-level cost
            // company is written only in mode "0". Nested rows get the header cost company in
            // either mode.
            int tripCount = model.getEntryRowCount("tripentry");

            for(int i = 0; i < tripCount; ++i) {
                if(isModeOne) {
                    model.setValue("entrycostcompany", costCompany, i);
                }
                model.setValue("entrycostdept", costDept, i);
                if(ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId())) {
                    DynamicObjectCollection entryEntrys = model.getEntryEntity("tripentry").get(i).getDynamicObjectCollection("entryentity");
                    if(entryEntrys != null && entryEntrys.size() > 0) {
                        for(int j = 0; j < entryEntrys.size(); ++j) {
                            model.setValue("travelcostcompany", costCompany, j, i);
                            model.setValue("travelcostdept", costDept, j, i);
                            Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) getModel().getValue("travelexpenseitem",j,i), (DynamicObject) getModel().getValue("travelcostdept",j,i), getModel());
                            getModel().setValue("travelquotactldept",quotaDeptId, j, i);
                        }
                    }
                }
            }
        }

        // Outside mode "0" the header cost center is recalculated with true, whereas new bills
        // pass false.
        if(!isModeOne) {
            ErCostCenterUtil.initHeadCostCenter(this.getView(), true);
        }

    }

    /**
     * Sums entryAmountField over every row of entryField and writes the sum only when
     * totalAmountField is non-null; the sum is returned either way. For example, rows of 100.00
     * and 50.50 return 150.50.
     */
    protected BigDecimal refreshTotalAmount(String entryField, String entryAmountField, String totalAmountField) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        IDataModel model = getModel();
        int entryRowCount = model.getEntryRowCount(entryField);
        for (int i = 0; i < entryRowCount; i++) {
            BigDecimal tripAmount = (BigDecimal) model.getValue(entryAmountField, i);
            totalAmount = totalAmount.add(tripAmount);
        }
        if (totalAmountField != null) {
            model.setValue(totalAmountField, totalAmount);
        }

        return totalAmount;
    }

    protected void tripAmountChange(IDataModel model) {
        // Uses the model-taking overload, which also mirrors the trip total into "approveamount".
        this.refreshTotalAmount(model, "tripentry", "tripamount", "amount");
    }

    /**
     * Unlike the overload above, this version always writes the total, and also copies it into
     * "approveamount" when the model defines that property.
     */
    protected BigDecimal refreshTotalAmount(IDataModel model, String entryField, String entryAmountField, String totalAmountField) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        int entryRowCount = model.getEntryRowCount(entryField);

        for(int i = 0; i < entryRowCount; ++i) {
            BigDecimal tripAmount = (BigDecimal)model.getValue(entryAmountField, i);
            totalAmount = totalAmount.add(tripAmount);
        }

        model.setValue(totalAmountField, totalAmount);
        //待审核金额也要随之更新
        if(model.getProperty("approveamount")!=null)
        {
            model.setValue("approveamount", totalAmount);
        }
        return totalAmount;
    }


    /**
     * Fills the applier name and photo before share mode is checked, then runs copy handling,
     * header hiding, the loan-balance panel and paycompany recovery, and sets the cost-org use
     * mode last.
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = getModel();

        this.initUserInfo(model);
        pageCache = this.getPageCache();
        isShareStr = pageCache.get("isShare");
        /* 判断是否分享 */
        if(isShareStr != null && isShareStr.trim().equals("1")) {
            logger.info("is in sharing afterBindData method!" + isShareStr);
            String formid = String.valueOf(model.getValue("formid"));
            if (ErEntityTypeUtils.isTripReqBill(formid)) { /* 若为行程申请*/
                this.getView().setVisible(false, new String[]{MTOOLBARAP});
            }else if(ErEntityTypeUtils.isTripReimburseBill(formid)) { /* 若为差旅报销*/
                this.getView().setVisible(false, new String[]{MTOOLBARAP,"flexpanelap10"});
            }
            this.getView().setStatus(OperationStatus.VIEW);
        }
        String billStatus = (String)model.getValue("billstatus");
        // 复制单据后需要如下数据处理
        if (FormOperateUtil.isCopyOperate(e) && StringUtils.equalsIgnoreCase(billStatus, "A")) {
            DataCopyUtils.handleData(this.getModel(), this.getView());
        }
        // 该字段需要根据参数隐藏
        this.hideBillHead(this.getView());
        // hideBillHead tests the view it is given but always hides panels on this plugin's own
        // view, so this second call hides them here when the parent view meets the scene
        // condition.
        if(this.getView().getParentView() != null) {
            logger.info("父亲页面是:"+this.getView().getParentView().getEntityId());
            this.hideBillHead(this.getView().getParentView());
        }

        this.initaccbalamount();
        //支付公司被清空之后
        if(model.getDataEntity().getDataEntityState().isPushChanged() && this.isNeedToSetFundingOrg()) {
            Object paycompany = model.getValue("paycompany");
            if(paycompany == null) {
                this.setFundingOrg();
            }
        }

        CoreBaseBillServiceHelper.setBillCostOrgUseMode(model);
    }

    private void hideBillHead(IFormView view) {
        if(CommonServiceHelper.isSCENE(view)) {
            logger.info("隐藏申请人面板>>>>>>>>");
            this.getView().setVisible(false, new String[]{"flex_applierinfo"});
            this.getView().setVisible(false, new String[]{"flexpanelap41"});
            this.getView().setVisible(false, new String[]{"flexpanelap4"});
        }
    }

    /**
     * Shows "flex_norepay" only when applier, currency and a non-blank bill status are all
     * present. It hides the panel when the personal loan balance is zero, and also when anything
     * throws. A missing currency sign falls back to "¥", and a precision of 0 is treated as 2. For
     * example, a balance of 1234.5 is rounded half-up to 1234.50 and shown with thousands
     * separators after the sign.
     */
    private void initaccbalamount() {
        String FLEX_NOREPAY = "flex_norepay";
        try{
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            DynamicObject applier = (DynamicObject)this.getModel().getValue("applier");
            String billStatus = (String) this.getModel().getValue("billstatus");

            if (applier != null && currency != null && StringUtils.isNotBlank(billStatus)) {
                //借款的余额面板打开
                this.getView().setVisible(true, new String[]{FLEX_NOREPAY});

                String sign = currency.getString("sign");
                sign = sign == null ? "¥" : sign;
                int amtprecision = currency.getInt("amtprecision");
                amtprecision = amtprecision == 0 ? 2 : amtprecision;

                //展示借款可抵扣余额大于0的币种
                BigDecimal loanBalance = LoanBalanceServiceHelper.getPersonalLoanBalance((Long) applier.getPkValue(), currency.getLong("id"));
                // compareTo is used so that a zero balance of any scale, such as 0.00, counts as
                // zero.
                if(loanBalance.compareTo(BigDecimal.ZERO)==0)
                {
                    this.getView().setVisible(false, new String[]{FLEX_NOREPAY});
                    return;
                }

                //取小数点精度设置
                loanBalance = loanBalance.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);

                //获取具体币种可抵扣金额控件，然后排版数据，把标准的数字排版在每3位增加一个,号
                Label loanBalanceLabel = (Label) this.getControl("lab_norepayamount");
                loanBalanceLabel.setText(sign + AmountUtils.getThousandthFormat(ErCommonUtils.getPk(applier), amtprecision, loanBalance));
            }else{
                this.getView().setVisible(false, new String[]{FLEX_NOREPAY});
            }
        } catch (Exception ex) {
            logger.info(ex.getMessage());
            this.getView().setVisible(false, new String[]{FLEX_NOREPAY});
        }
    }

    /**
     * Takes the applier's name and photo from the model. In share mode it replaces them with a
     * fresh query by bill pk against the entity named in "formid", keeping the model values if no
     * row is found.
     */
    protected void initUserInfo(IDataModel model) {
        pageCache = this.getPageCache();
        isShareStr = pageCache.get("isShare");
        DynamicObject applier = (DynamicObject)model.getValue("applier");
        String applierStr = "";
        String applierPicUrl ="";
        if(applier != null) {
            applierStr = applier.getLocaleString("name").getLocaleValue();
            applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
        }
        logger.info("initUserInfo`s first value:" + applierStr + applierPicUrl);

        /* 分享时，重新设置申请人的照片和姓名 */
        if(isShareStr != null && isShareStr.trim().equals("1")) {
            BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            Object billId = billShowParameter.getPkId();
            logger.info("billPkId:"+ billId);
            if(billId != null) {
                //重新根据billid来获取申请人的id
                String formid = String.valueOf(this.getModel().getValue("formid"));
                QFilter qFilter = new QFilter("id","=",billId);
                // Only the applier id, name and picture are selected; the photo URL is rebuilt
                // from the queried id.
                DynamicObject billInfo = QueryServiceHelper.queryOne(formid, "applier.id,applier.name,applier.picturefield", new QFilter[]{qFilter});
                if (billInfo != null) {
                    applierStr = billInfo.getString("applier.name");
                    applierPicUrl = ErCommonUtils.getUserImageFullPath(billInfo.getLong("applier.id"));
                }
                logger.info("initUserInfo`s thisApplier value:" + billInfo);
            }
        }
        logger.info("initUserInfo`s second value:" + applierStr + applierPicUrl);
        // Both controls are cast and used without a null check, so the form must contain
        // "label_appiler" and "imageap_photo".
        Label label = (Label)this.getControl("label_appiler");
        label.setText(applierStr);
        Image imageap_photo = (Image)this.getControl("imageap_photo");
        imageap_photo.setUrl(applierPicUrl);
    }

    /**
     * Looks only at the first "accountentry" row. A non-blank payer name shows the bank panel with
     * that row's account and bank logo; an empty list or blank name shows the add-payer label and
     * the change button instead.
     */
    public void ishaveAccountEntry(IDataModel model, IFormView view) {
        DynamicObjectCollection accountEntrys = model.getEntryEntity("accountentry");

        if (accountEntrys.size() > 0  && accountEntrys.get(0).get("payername") != null && !StringUtils.isBlank(accountEntrys.get(0).get("payername").toString())) {
            view.setVisible(false, new String[]{"labelap_addpayer"});
            view.setVisible(true,new String[]{"flexpanelap_bank"});

            DynamicObject accountEntry = accountEntrys.get(0);

            String payerAccount = accountEntry.getString("payeraccount");
            DynamicObject payer = accountEntry.getDynamicObject("payer");
            String bankUrl = DEFAULT_BANK_URL;
            if (payer != null && !StringUtils.isEmpty(payer.getString("banklogo")) ) {
                bankUrl = payer.getString("banklogo");
            }

            // The instanceof checks leave a control alone when it is absent or of another type, so
            // layouts without these controls still work.
            Control control = this.getControl("lable_payeraccount02");
            if (control instanceof Label) {
                ((Label)this.getControl("lable_payeraccount02")).setText(payerAccount);
            }

            Control imageap_logo = this.getControl("imageap_logo");
            if (imageap_logo instanceof Image) {
                ((Image)this.getControl("imageap_logo")).setUrl(bankUrl);
            }

        } else {
            view.setVisible(false,new String[]{"flexpanelap_bank"});
            view.setVisible(true,new String[]{"labelap_addpayer","btn_change"});
        }

    }

    /**
     * Keeps a true header flag; when it is false, the value from
     * CommonServiceHelper.initCurrency() is returned instead.
     */
    protected Boolean refreshIsCurrency(IDataModel model) {
        Boolean iscurrency = (Boolean)model.getValue("iscurrency");
        if(!iscurrency) {
            iscurrency = CommonServiceHelper.initCurrency();
        }

        return iscurrency;
    }

    /**
     * 返回的选择申请人结果是一个map，拆分后重新赋值到model.
     */
    protected void setChangeAppilerInfo(IDataModel model, Map<String,Object> paraMap) {
        model.setValue("applier", ErCommonUtils.getObjectValue(paraMap.get("applier")));
        model.setValue("applierpositionstr", paraMap.get("applierpositionstr"));
        model.setValue("tel", paraMap.get("tel"));
    }

    /**
     * The selected org fills both "org" and "costdept", and the cost company is the account org
     * resolved from that same department id.
     */
    protected void orgChanged(IDataModel model,Map<String,Object> paraMap) {
        model.setValue("org",ErCommonUtils.getObjectValue(paraMap.get("org")));  /* 获取申请部门 */
        model.setValue("company",ErCommonUtils.getObjectValue(paraMap.get("company")));
        model.setValue("costdept",ErCommonUtils.getObjectValue(paraMap.get("org")));
        // The cast assumes getObjectValue returns a Long pk for the org entry.
        Long dept = (Long) ErCommonUtils.getObjectValue(paraMap.get("org"));
        model.setValue("costcompany", CoreBaseBillServiceHelper.getAccountOrgId(dept));
    }

    /**
     * Acts only on the "ok" callback id; outside list views the changed flag is cleared first, so
     * the view closes with the model marked unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if ("ok".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            if (!(this.getView() instanceof ListView)) {
                this.getModel().setDataChanged(false);
            }
            this.getView().close();
        }
    }

    /**
     * Handles only the applier-info dialog. It returns when no data comes back or the company pk
     * is 0, and otherwise reads the multi-traveler parameter for that company.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if("er_tripreimappilerinfo".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() == null) return;
            HashMap<String, Object> returnMap = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
            Long companyId = ErCommonUtils.getPk(returnMap.get("company"));
            if (companyId == 0) return;
            boolean ismultravelers = SystemParamterUtil.getIsMulTravelers(companyId);
            // The single-traveler flag is forced to false only when the company disallows multiple
            // travelers, while "ismultravelers" is always rewritten.
            if (!ismultravelers)
                getModel().setValue("istravelers", ismultravelers);
            getModel().setValue("ismultravelers", ismultravelers);

        }
    }
}
