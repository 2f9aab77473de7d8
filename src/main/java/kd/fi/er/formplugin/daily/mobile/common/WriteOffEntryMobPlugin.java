/*
 * Drives the write-off section of a mobile reimbursement bill. The entry is writeoffmoney for
 * public and daily bills and clearloanentry for trip bills, chosen by entity id. Tapping a row
 * opens the matching child write-off form with the row index and entry key. closedCallBack writes
 * the returned amounts into that row and refreshes totals, pay amounts and write-off button
 * visibility. Deleting writeoffmoney rows refreshes the same totals. Tapping the flex head toggles
 * the entry's visibility. The write-off type comes from the company's loan check setting and falls
 * back to the current-currency type.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.propertychange.DailyReimbursePropChange;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.mobile.ErReimburseUpRequestMobPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 移动端核销台账处理
 */
public class WriteOffEntryMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {
    /**
     * These form ids are the actionIds that closedCallBack matches to tell daily and public
     * returns from trip returns.
     */
    private static final String TRIP_REIM_WRITEOFF_FORM_ID = "er_tripreim_writeoff_mb";
    private static final String PUBIC_REIM_WRITEOFF_FORM_ID = "er_pubreim_writeoff_mb";
    private static final String DAILY_REIM_WRITEOFF_FORM_ID = "er_dailyreim_writeoff_mb";

    private static final String WRITE_OFF_MONEY_FLEX_HEAD= "writeoffmoneyflexhead";

    /**
     * Being static, this flag is shared by every instance of the plugin in the JVM rather than
     * kept per form. Each tap of the flex head flips it.
     */
    private static boolean SHOW_WRITE_OFF_ENTRY = false;

    private static final Log logger = LogFactory.getLog(WriteOffEntryMobPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Throws for bill types other than public, daily or trip. A missing grid is only logged,
        // and rows are then not clickable.
        String entryIdentifier = getEntryIdentifier();
        AbstractGrid expenseGrid = (AbstractGrid)this.getView().getControl(entryIdentifier);
        if (expenseGrid != null) {
            expenseGrid.addRowClickListener(this);
        } else {
            logger.info("Grid {} doesn't exist.", entryIdentifier);
        }
        addClickListeners(WRITE_OFF_MONEY_FLEX_HEAD);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(WRITE_OFF_MONEY_FLEX_HEAD,key)){
            SHOW_WRITE_OFF_ENTRY=!SHOW_WRITE_OFF_ENTRY;
            // Shows or hides the write-off entry to match the flipped flag.
            getView().setVisible(SHOW_WRITE_OFF_ENTRY,getEntryIdentifier());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        writeOffPageRules();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        writeOffPageRules();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        // Only writeoffmoney deletions trigger a refresh; clearloanentry deletions do not. The
        // refresh runs in order: summary rows, received totals, the sum of curraccloanamount into
        // totalaccloanamount, and then the amount label in normal mode.
        if ("writeoffmoney".equals(entryName)) {
            // 刷新核销行对应的报销汇总行
            DailyReimbursePropChange.refreshWriteOffAmount(getModel());
            // 刷新核销金额合计值
            WriteOffMoneyUtils.refreshReceiveAmount(getModel(), getWriteOffType(), getView());
            // 刷新核销单据金额合计值
            BigDecimal totalWriteOffAmount = AmountUtils.getEntryAmount(getModel(), "writeoffmoney", "curraccloanamount");
            getModel().setValue("totalaccloanamount", totalWriteOffAmount);
            // 刷新核销金额、核销（申请）本币金额为0的控制 false-正常刷新
            CommonUtilHelper.setWriteOffAmountLable(getModel(), getView(),false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        writeOffPageRules();
    }

    private void writeOffPageRules() {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry source = (CardEntry)evt.getSource();
        String identifier=getEntryIdentifier();
        // Taps on other card entries are ignored.
        if (identifier.equals(source.getEntryKey())) {
            Map<String, Object> showParams = new HashMap<>();
            Map<String, Object> customParams = new HashMap<>();
            int rowIndex = evt.getRow();
            // The child's afterCreateNewData reads "index" and "entryIdentifier" to copy this row,
            // and returns the index as "rowIndex".
            customParams.put("index", rowIndex);
            customParams.put("entryIdentifier",identifier);
            // 填充当前单据状态，方便判断传递数据
            ShowPageUtils.setFormStatusToCustomParam(customParams, getView());
            showParams.put("customParam", customParams);

            // The app id defaults to "exp". Because "cexp" is checked last, it wins when both
            // modules are licensed.
            Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
            String appid = "exp";
            if (CollectionUtils.isNotEmpty(licenseModules)) {
                if (licenseModules.stream().anyMatch(module -> "exp".equalsIgnoreCase(module))) {
                    //差旅报销云
                    appid = "exp";
                }
                if (licenseModules.stream().anyMatch(module -> "cexp".equalsIgnoreCase(module))) {
                    //企业费用版
                    appid = "cexp";
                }
            }
            // 填充appid
            showParams.put("appId", appid);
            showParams.put("formId", getShowFormId());
            showParams.put("formType", "6");
            // Requesting a callback is what makes closedCallBack run when the child form closes.
            showParams.put("needCallBack", Boolean.TRUE);
            // 供子类补充打开参数
            doParamMap(showParams);
            ShowPageUtils.showPage(showParams, this);
        }
    }

    /**
     * 根据单据类型获取单据分录的Identify
     */
    private String getEntryIdentifier() {
        // Public and daily bills share writeoffmoney, and trip bills use clearloanentry. Any other
        // entity id is a state error.
        String entityId = this.getView().getEntityId();
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return "writeoffmoney";
        }
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return "writeoffmoney";
        }
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return "clearloanentry";
        }
        throw new IllegalStateException(String.format("Invalid entity id : %s", entityId));
    }


    protected void doParamMap(Map<String, Object> paramMap) {
    }

    /**
     * 根据单据类型获取明细填写单据标识
     */
    private String getShowFormId() {
        // Maps each bill type to its own child write-off form, with the same error for unknown
        // types.
        String entityId = this.getView().getEntityId();
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return PUBIC_REIM_WRITEOFF_FORM_ID;
        }
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return DAILY_REIM_WRITEOFF_FORM_ID;
        }
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return TRIP_REIM_WRITEOFF_FORM_ID;
        }
        throw new IllegalStateException(String.format("Invalid entity id : %s", entityId));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return becomes an empty map, so rowIndex is null and the write-back is skipped,
        // but button visibility is still refreshed.
        if (DAILY_REIM_WRITEOFF_FORM_ID.equals(actionId) || PUBIC_REIM_WRITEOFF_FORM_ID.equals(actionId)) {
            Map<String, Object> returnMap = returnData == null ? new HashMap<>() : (Map<String, Object>) returnData;
            Integer rowIndex = (Integer) returnMap.get("rowIndex");
            DynamicObjectCollection data = (DynamicObjectCollection) returnMap.get("data");
            if (rowIndex != null && rowIndex != -1 && data != null && !data.isEmpty()) {
                // 核销本币字段根据核销类型处理后再赋值
                String writeOffType = getWriteOffType();
                // Only the child's first row is read, since the child holds the single copied row.
                // Its local amount is taken only for the original-currency type; the original
                // amount is always written and then passed to the loan amount change check.
                if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
                    getModel().setValue("accloanamount", data.get(0).get("accloanamount"), rowIndex);
                }
                Object curLoanAmount = data.get(0).get("curraccloanamount");
                getModel().setValue("curraccloanamount",curLoanAmount ,rowIndex);
                WriteOffMoneyUtils.curCheckLoanAmountChange(curLoanAmount,rowIndex,writeOffType,getModel(),getView());
                // 刷新核销金额
                CommonUtilHelper.setWriteOffAmountLable(getModel(), getView());
            }
            //处理按钮可见隐藏
            ErReimburseUpRequestMobPlugin.hiddenOrShowWriteOff(getModel(),getView(),false);
        }
        // Trip returns copy both clear amounts. The total clear amount, the pay amount and the
        // buttons are refreshed even when nothing came back.
        if(TRIP_REIM_WRITEOFF_FORM_ID.equals(actionId)){
            Map<String, Object> returnMap = returnData == null ? new HashMap<>() : (Map<String, Object>) returnData;
            Integer rowIndex = (Integer) returnMap.get("rowIndex");
            DynamicObjectCollection data = (DynamicObjectCollection) returnMap.get("data");
            if (rowIndex != null && rowIndex != -1 && data != null && !data.isEmpty()) {
                // 回写核销原币、核销本币
                getModel().setValue("loanclearoriamount", data.get(0).get("loanclearoriamount"), rowIndex);
                getModel().setValue("loanclearamount",data.get(0).get("loanclearamount") , rowIndex);
            }
            //核销的总金额
            BigDecimal totalClearLoanAmount = AmountUtils.getEntryAmount(getModel(), "clearloanentry",
                "loanclearamount");
            AmountChangeUtil.refreshPayAmount(this.getView(), getModel(),(String) getModel().getValue("loanchecktype"));
            getModel().setValue("checkloanamount",totalClearLoanAmount);
            //处理按钮可见隐藏
            ErReimburseUpRequestMobPlugin.hiddenOrShow(getModel(),getView(),false,"clearloanentry","lab_done_writeoff","lab_delete_writeoff","image_delete_writeoff");
        }
    }

    /**
     * 获取核销类型
     */
    private String getWriteOffType() {
        // The current-currency type is used when no company is set, or when the company's loan
        // check type is null or empty; the empty case is logged as a warning.
        String woType = WriteOffTypeEnum.CURR_WO.getValue();
        Object company = this.getModel().getValue("company");
        if (company instanceof DynamicObject) {
            // The company key is parsed from its string form into a long id for the lookup.
            long companyid = Long.parseLong(((DynamicObject) company).getPkValue().toString());
            woType = (String) ErCommonUtils.getLoanCheckType(companyid);
            if (woType == null || woType.isEmpty()) {
                logger.warn(String.format("公司 {%s}：未设置核销方式", ((DynamicObject) company).getPkValue()));
                woType = WriteOffTypeEnum.CURR_WO.getValue();
            }
        }
        return woType;
    }
}
