/*
 * Runs the mobile trip reimbursement bill form by reacting to button clicks, card-entry row
 * clicks, field changes, row deletions and closed child pages. Adding a trip item first opens an
 * expense-item picker. Its first selection comes back in closedCallBack and opens the item edit
 * page with row index -1. Clicking an existing row opens the same page with that row's index. When
 * the edit page closes, the returned index drives a chain of amount refreshes for that row, the
 * trip entry, the head and the loan-clearing rows. A separate path opens an expense record list
 * and pulls the chosen records into this bill through a BOTP draw conversion.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.pool.ExpensePoolUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.formplugin.pool.botp.model.BotpDrawParam;
import kd.fi.er.formplugin.web.AbstractTripReimburseBillEditNew;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单--移动端
 */
public class TripReimburseBillMobNew extends AbstractTripReimburseBillEditNew implements RowClickEventListener {

    private static final String BTN_ADDTRIPITEM = "btn_addtripitem";
    private static final String ER_TRIPITEM_EDIT_MB = "er_tripitem_edit_mb";
    private static final String LAB_ENTRY_DELETE = "lab_entry_delete";
    private static final String LAB_ENTRY_DONE = "lab_entry_done";
    private static final String TRIP = "lab_entry_done";
    /**
     * Close-callback action id of the expense-item picker, matched in closedCallBack to start
     * editing a new row.
     */
    private final static String TRIPEXPENSEACTIONID="showEspenseItem";
    private final static String RECORDPOOLDRAW = "recordpooldraw";
    /**
     * Form id of the expense record list, also used as its close-callback action id in
     * closedCallBack.
     */
    private final static String RECORDLIST = "er_trip_pool_list_card_mb";


    /**
     * Besides the four clickable controls, this hooks row clicks on the entryentity card grid so
     * that entryRowClick can open the edit page.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_ADDTRIPITEM, LAB_ENTRY_DELETE, LAB_ENTRY_DONE,RECORDPOOLDRAW);
        AbstractGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    /**
     * The delete and done labels only switch the editentry field between "1" and "0". The
     * pool-draw button opens the record list, whose result is handled later in closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BTN_ADDTRIPITEM:
                openTripExpneseF7SelectView();
                break;
            case LAB_ENTRY_DELETE:
                getModel().setValue("editentry", "1");
                break;
            case LAB_ENTRY_DONE:
                getModel().setValue("editentry", "0");
                break;
            case RECORDPOOLDRAW:
                //从费用记录池选择
                openSelectRecordList();
            default:
                break;
        }
    }

 /**
  * The company field must be filled before this runs, because its primary key is read without a
  * null check. The picker's selection returns under TRIPEXPENSEACTIONID.
  */
 protected void openTripExpneseF7SelectView() {
  Map<String, Object> mapCustomParam = Maps.newHashMapWithExpectedSize(1);
  Long companyId = (Long) ((DynamicObject) getModel().getValue("company")).getPkValue();
  TripReimburseConsumcordPlugin.openTripExpneseF7SelectView(this, getView(), mapCustomParam,companyId,TRIPEXPENSEACTIONID);
 }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row clicks from any card entry other than entryentity are ignored.
        CardEntry source = (CardEntry) evt.getSource();
        if ("entryentity".equals(source.getEntryKey())) {
            // 打开二级页面
            this.openSecondView(evt.getRow());
        }
    }

    protected void openSecondView(int rowIndex) {
        // Passing no expense item id means an existing row is edited as it is.
        this.openSecondView(rowIndex, null);
    }

    /**
     * Builds the edit page's custom parameters: the row index, an optional expense item id, the
     * company id as a string when a company is set, workflow parameters and the form status.
     * needCallBack asks for a result, which closedCallBack matches against getTripitemEditForm().
     */
    protected void openSecondView(int rowIndex, Object tripExpenseItemId) {
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        param.put("index", rowIndex);
        param.put("tripexpenseitem", tripExpenseItemId);
        DynamicObject company = (DynamicObject)getModel().getValue("company");
        if (company!=null){
            param.put("company", company.getPkValue().toString());
        }
        // 工作流相关参数
        ErMobWorkFlowOtherViewEditUtils.setWorkFlowParams(param, this.getView());
        paramMap.put("formId", getTripitemEditForm());
        paramMap.put("formType", "5");
        ShowPageUtils.setFormStatusToCustomParam(param, getView());
        paramMap.put("customParam", param);
        paramMap.put("needCallBack", Boolean.TRUE);
        doParamMap(paramMap);
        ShowPageUtils.showPage(paramMap, this);
    }

    /**
     * Empty hook that lets subclasses change the page parameters just before showPage runs.
     */
    protected void doParamMap(Map<String, Object> paramMap) {
    }

    /**
     * Subclasses may return another edit form. closedCallBack compares against this same value, so
     * opening and handling the result stay in step.
     */
    protected String getTripitemEditForm() {
        return ER_TRIPITEM_EDIT_MB;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (this.getTripitemEditForm().equalsIgnoreCase(event.getActionId())) {
            // The edit page's return data is cast to a map, and its "index" entry selects the row
            // to recalculate.
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();

            Object index = returnData.get("index");

            if (index instanceof Integer) {
                Integer rowIndex = (Integer) index;
                // Parent index 0 means only the entryentity rows under the first tripentry row are
                // touched, which matches openSelectRecordList reading tripentry row 0.
                Integer parentIndex = 0;

                // The approved original amount is reset to the row's original amount, and the
                // local approved amount is derived from it using the row's exchange rate and quote
                // type.
                BigDecimal oriEntryAmount = (BigDecimal) getModel().getValue("orientryamount", rowIndex, parentIndex);
                getModel().setValue("orientryappamount", oriEntryAmount, rowIndex, parentIndex);
                AmountUtils.refreshCurrAmount(getModel(), oriEntryAmount, "entryappamount", "exchangerate", "detailquotetype", rowIndex, parentIndex);

                //审批税额取税额
                BigDecimal taxAmount = (BigDecimal) getModel().getValue("taxamount", rowIndex, parentIndex);
                getModel().setValue("approvetax", taxAmount, rowIndex, parentIndex);

                // Refreshes run from the row outward: in/out amounts, invoice offset, trip entry
                // and head totals, payable amount by loan check type, then the approved untaxed
                // sum for trip row 0.
                AmountChangeUtil.updateInOutAmount(getModel(), rowIndex, parentIndex, ChangeField.All);
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(getView(), rowIndex, parentIndex);
                AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), parentIndex);
                AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), (String) this.getModel().getValue("loanchecktype"));
                CalculateTripSumUtil.calculateAppnotaxamount(this.getView(),0);

            }
            // These calls run whenever the edit page closes, even when no Integer index was
            // returned. The loop then redraws every loanclearamount cell so recalculated clearing
            // amounts become visible.
            TripReimburseFormPluginUtil.afterEditTrip(this, this.getModel());
            CalculateTripSumUtil.calculate(getModel().getDataEntity(true), null);
            int entryRowCount = getModel().getEntryRowCount("clearloanentry");
            for (int i = 0; i < entryRowCount; i++) {
                this.getView().updateView("loanclearamount", i);
            }
        } else if(TRIPEXPENSEACTIONID.equalsIgnoreCase(event.getActionId())){
          // Only the first selected primary key is used. The edit page opens with row index -1
          // instead of an existing row.
          ListSelectedRowCollection selectRows = (ListSelectedRowCollection)event.getReturnData();
           if (selectRows!=null&&selectRows.size()>0){
             this.openSecondView(-1, selectRows.getPrimaryKeyValues()[0]);
           }
        } else if(RECORDLIST.equalsIgnoreCase(event.getActionId())){
           // The draw runs only when the list returned a BotpDrawParam. The pay and receive
           // amounts are refreshed in every case, including when the list closed without a
           // selection.
           Object returnObj = event.getReturnData();
           if(returnObj instanceof BotpDrawParam){
              BotpDrawParam bdp = (BotpDrawParam)returnObj;
              drawRecordToTripNew(bdp);
           }
           //刷新付款金额与收款金额
            String loanType = (String) getModel().getValue("loanchecktype");
            AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), loanType);
            AmountChangeUtil.refreshReceiveAmount(this.getView(), this.getModel(),
                                                  (BigDecimal) getModel().getValue("encashamount"),loanType);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so a change that covers several rows
        // uses that entry's value and row.
        Object propValue = e.getChangeSet()[0].getNewValue();
        String loanType=(String) this.getModel().getValue("loanchecktype");
       // Before any field-specific handling, an empty loan check type is filled from the company's
       // setting. When no company is set, it stays empty.
       if(StringUtils.isEmpty(loanType)){
          Long companyId=ErCommonUtils.getPk(this.getModel().getValue("company"));
          if(companyId!=null){
        	  //根据公司获取借款校验方式
              loanType=(String) ErCommonUtils.getLoanCheckType(companyId);
              this.getModel().setValue("loanchecktype",loanType);
          }
       }    
        //实际付款金额改变时刷新收款金额
        if ("encashamount".equals(propName)) {
        	 // A new actual payment amount recalculates the receive amount and is also copied into
        	 // notpayamount.
        	 AmountChangeUtil.refreshReceiveAmount(this.getView(), this.getModel(), (BigDecimal) e.getChangeSet()[0].getNewValue(),(String)this.getModel().getValue("loanchecktype"));
        	 this.getModel().setValue("notpayamount", (BigDecimal) propValue);
        } else if (StringUtils.equals(propName, "loanclearoriamount")) {
			IDataModel model = this.getModel();
			ChangeData[] valueSet = e.getChangeSet();
			int rowIndex = valueSet[0].getRowIndex();
			loanType=(String)model.getValue("loanchecktype");
			// Local clearing amounts follow the original amount only when the loan check type is
			// "1". The write happens between beginInit and endInit, so it raises no change event
			// of its own, and the cell is then redrawn by hand.
			if(StringUtils.equals("1", loanType)){
				model.beginInit();
				// 本币随原币变动
				AmountUtils.refreshCurrAmount(model, (BigDecimal) propValue, "loanclearamount",
						"loanexchangerate", "loanentryquotetype", rowIndex);
				model.endInit();
				this.getView().updateView("loanclearamount", rowIndex);
			}
		} else if (StringUtils.equals(propName, "taxamount")) {
			// 税额变化时重算不含税金额
			refreshNotaxAmount(e.getChangeSet()[0].getRowIndex(), e.getChangeSet()[0].getParentRowIndex());
		} 
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Deletions in other entries are ignored. After removing an expense row, the edit labels
        // are updated and the amounts under trip row 0 are recalculated before the trip totals.
        if ("entryentity".equals(e.getEntryProp().getName())) {
            entryPageRule();
            //数据剔除完毕之后重新计算费用与冲借款金额
            AmountChangeUtil.recalcReimburseAmountField(getView(), this.getModel(),
                    0, Lists.newArrayList(0), false);
            TripReimburseFormPluginUtil.afterEditTrip(this, this.getModel());
            CalculateTripSumUtil.calculate(getModel().getDataEntity(true), null);
        }
    }

    /**
     * With zero expense rows, the editentry flag is forced back to "0" and both labels are hidden,
     * so the delete state cannot remain with nothing to delete. Any other count shows both labels.
     */
    protected void entryPageRule() {
        int index = getModel().getEntryRowCount("entryentity");
        if (index == 0) {
            getModel().setValue("editentry", "0");
            getView().setVisible(Boolean.FALSE, LAB_ENTRY_DELETE, LAB_ENTRY_DONE);
        } else {
            getView().setVisible(Boolean.TRUE, LAB_ENTRY_DELETE, LAB_ENTRY_DONE);
        }

    }

    @Override
    protected String getBillTypeId() {
        // Fixed bill type id for this mobile form, consumed by the parent class.
        return "994703198491204608";
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, this sets visibility, syncs the edit labels with the current row count,
        // refreshes bill info after a push and fills the department and position labels.
        super.afterBindData(e);
        CommonServiceHelper.setMulWayToVisible(getModel(), getView());
        entryPageRule();
        ExpensePoolUtil.afterPushRefreshBillInfo(this.getView());
        initDeptAndPostionLab();
    }

    /**
     * 设置部门和岗位标签
     */

    private void initDeptAndPostionLab() {
        // Each label keeps its previous text when its source field is empty. The position is read
        // as a localized string in the current locale.
        Object deptDO = (DynamicObject) getModel().getValue("org");
        if (deptDO != null) {
            Label deptLab = (Label) this.getControl("lab_dept");
            deptLab.setText(((DynamicObject) deptDO).getString("name"));
        }
        Object position = getModel().getValue("applierpositionstr");
        if (position != null) {
            Label positionLab = (Label) this.getControl("lab_position");
            positionLab.setText(((ILocaleString) position).getLocaleValue());
        }

    }

    /**
     * @Description: 根据税额计算出不含税金额
     * @return: void
     */
    private void refreshNotaxAmount(int rowIndex, int parentIndex) {
        IDataModel model = this.getModel();

        BigDecimal orientryAmount = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);

        // Deductible tax is set before the null defaulting below, so it receives the raw tax
        // value, which may be null.
        refreshDeductibletax(model, taxAmount, rowIndex, parentIndex);

        orientryAmount = ObjectUtils.defaultIfNull(orientryAmount, BigDecimal.ZERO);
        taxAmount = ObjectUtils.defaultIfNull(taxAmount, BigDecimal.ZERO);

        // Missing values count as zero. For example, an amount of 106.00 with 6.00 tax gives
        // 100.00, and a missing tax leaves the full 106.00.
        BigDecimal noTaxAmount = orientryAmount.subtract(taxAmount);

        model.setValue("notaxamount", noTaxAmount, rowIndex, parentIndex);
    }


    /**
     * 设置可抵扣税额
     *
     * @param dataModel
     * @param taxAmount
     * @param index
     * @param parentIndex
     */
    private void refreshDeductibletax(IDataModel dataModel, BigDecimal taxAmount,
                                      int index, int parentIndex) {
        //可抵扣增值税
        Boolean select = (Boolean) dataModel.getValue("offset", index, parentIndex);
        // When the offset box is ticked, deductible tax equals the row's tax amount; otherwise it
        // is set to zero.
        if (select) {
            dataModel.setValue("deductibletax", taxAmount, index, parentIndex);
        } else {
            dataModel.setValue("deductibletax", BigDecimal.ZERO, index, parentIndex);
        }
    }

	private void drawRecordToTripNew(BotpDrawParam bdp){
        // Draws from expense record bills into a trip reimbursement bill using a fixed conversion
        // rule and app id.
        String ruleId="1321563225497779200";
        DrawArgs drawArg = BotpDrawServiceUtil.buildDrawArgs("er_expense_recordbill",
                "er_tripreimbursebill", getView(), bdp.getSelectedRowsColl(), ruleId);
        drawArg.setAppId("18X6P1ZSXS44");
        ConvertOperationResult result = ConvertServiceHelper.draw(drawArg);
        List<DynamicObject> resultList = new ArrayList<>();
        // When the draw fails, the result list stays empty, so nothing is pushed, but the bill
        // info refresh and full view update still run.
        if (result.isSuccess()) {
            BotpDrawServiceUtil.dealResult(result, resultList, 
            (BillEntityType) getModel().getDataEntityType());
        }
        for (DynamicObject bill : resultList) {
            ((IBillModel)getModel()).push(bill);
        }
        ExpensePoolUtil.afterDrawRefreshBillInfo(this.getView());
        this.getView().updateView();
	}
	   /**
     * 打开费用记录选择列表
     */
    private void openSelectRecordList() {
      BotpDrawParam bdp = new BotpDrawParam();
      bdp.setSourceEntityNumber("er_expense_recordbill");
      bdp.setTargetEntityNumber("er_tripreimbursebill");
      // Collects the source record id of every expense row under the first trip row and passes
      // them as already selected records. At least one tripentry row must exist, because get(0) is
      // called.
      Set<Long> selectRecord = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry")
                                   .get(0).getDynamicObjectCollection("entryentity").stream()
                                   .map(item -> item.getLong("wbsrcbillid"))
                                   .collect(Collectors.toSet());
      bdp.setSrcSelectedRecordId(selectRecord);
      FormModel formModel =
            new FormModel(RECORDLIST, ResManager.loadKDString("选择费用记录", "TripReimburseBillMobNew_0", "fi-er-formplugin", new Object[0]),
                  "5", true);
      FormShowParameter formShowParameter = formModel.getFormShowParameter();
      // The callback id RECORDLIST routes the list's returned BotpDrawParam back to
      // closedCallBack.
      formShowParameter.setCloseCallBack(new CloseCallBack(this, RECORDLIST));
      formShowParameter.setCustomParam("botpDrawParam", bdp);
	  formShowParameter.setCustomParam("checkRightAppId", "exp");
      // The applicant and cost company primary keys are passed to the list along with the draw
      // parameter.
      formShowParameter.setCustomParam("applicant", ErCommonUtils.getPk(this.getModel().getValue("applier")));
      formShowParameter.setCustomParam("costCompany", ErCommonUtils.getPk(this.getModel().getValue("costcompany")));
      getView().showForm(formShowParameter);
    }
}
