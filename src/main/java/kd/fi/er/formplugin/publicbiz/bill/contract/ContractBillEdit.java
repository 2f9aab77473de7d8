/*
 * Edit-form plugin for a contract bill that keeps head totals, change type, party rows and
 * write-off amounts in step with the user's edits, row changes and bill operations. Lifecycle
 * hooks fill defaults: the company parameter er010 becomes writeofftype, and pushed change bills
 * get a change type from the parent page's cache. propertyChanged is the hub where one field's
 * change writes others. Several of those writes reach fields that have their own cases, so values
 * flow along chains such as currexpenseamount to expnotpayamount to notpayamount to
 * availableamount. Most of the calculation lives in ContractUtil and AmountUtils, and this plugin
 * decides when each helper runs.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.common.field.writeoffmoney.ContractProjectWriteOffFields;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 合同单编辑界面插件
 */
public class ContractBillEdit extends AbstractBillPlugIn implements ClickListener, ICloseCallBack, HyperLinkClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// contractsconn and wbsrcbillno get click handling here. click casts every source to
		// TextEdit, so any control added to this list must be a text field.
		addClickListeners("contractsconn","wbsrcbillno");
		
		//项目费用页签行单击事件
		EntryGrid entryGrid = getControl("projectentryentity");
		// Each grid is hooked only when the form contains it, so a layout without one of these
		// entries still loads.
		if(!ObjectUtils.isEmpty(entryGrid)) {
			entryGrid.addHyperClickListener(this);
		}
		//费用明细页签行单击事件
		EntryGrid expentryGrid = getControl("expenseentryentity");
		if(!ObjectUtils.isEmpty(expentryGrid)) {
			expentryGrid.addHyperClickListener(this);
		}
		
		//乙方过滤
		ContractUtil.setContractPartF7Filter(this.getModel(), this.getView());
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ContractUtil.setCurrency(this.getModel());
        ContractUtil.setDefaultParty(this.getView());
        // writeofftype is set again in beforeBindData, so a new bill gets it on both paths.
        setWriteOffType();
    }

    /**
     * Reads the company's er010 expense parameter and stores it in writeofftype. The
     * projectwriteoffamount case acts only when this value is "2".
     */
    private void setWriteOffType() {
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        String writeType = (String) ErCommonUtils
                .getEMParameter(ErCommonUtils.getPk(company), "er010");
        this.getModel().setValue("writeofftype", writeType);
    }

    private String getWriteOffType() {
        return (String) this.getModel().getValue("writeofftype");
    }

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

        IFormView view = getView();
        ContractUtil.refreshHeadContacts(this.getView(), e);

		String opType = "";
		// The parent view is read without plugins, only for its page cache, where the launching
		// list leaves the chosen change button under the key changeoOpType.
		IFormView parentview = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if(parentview!=null&&parentview.getPageCache()!=null){
			opType = parentview.getPageCache().get("changeoOpType");
		}

		// With no parent or no cached value, the change is treated as bar_changea.
		if (StringUtils.isBlank(opType)) {
			opType = "bar_changea";
		}
		IDataModel model = this.getModel();
        boolean dataChanged = model.getDataChanged();
        Boolean isPush = model.getDataEntity().getDataEntityState().isPushChanged();
        String detailType = (String) model.getValue("detailtype");

        // Only pushed change bills take a change type from the button. Types A and C also clear
        // the expense amounts through ContractUtil, while B and D keep them.
        if (isPush && detailType.equalsIgnoreCase("biztype_changebill")) {
            switch (opType) {
                case "bar_changea":
                    model.setValue("changetype", "A");
                    ContractUtil.clearExpAmount(model, view);
                    break;
                case "bar_changeb":
                    model.setValue("changetype", "B");
                    break;
                case "bar_changec":
                    model.setValue("changetype", "C");
                    ContractUtil.clearExpAmount(model, view);
                    break;
                // bar_changed has no statements and falls through, so both buttons map to change
                // type D.
                case "bar_changed":
                    //框架合同修改与变更类型D相同
                case "bar_changed_frame":

                    model.setValue("changetype", "D");
                    break;

            }

        }


		//关联生成时，若签约方名称都为空，则由项目服务商带出签约合同方为"是"的签约方，签约方类型保持一致
		if(isPush  && model.getEntryRowCount("projectentryentity")>0) {
			DynamicObject unit = (DynamicObject) this.getModel().getValue("projectwunit", 0);
			String projectwtype = (String) this.getModel().getValue("projectwtype", 0);
			if(unit != null) {
				DynamicObjectCollection partycoll = this.getModel().getDataEntity(true).getDynamicObjectCollection("contractpartyentry");
				//乙方如果有数据了，就不带出
				Set<DynamicObject> collect = partycoll.stream()
						.filter(v -> v.getDynamicObject("contractparty") != null).collect(Collectors.toSet());
				// The loop stops at the first row whose signcontract is "1", the value
				// newentrypartyb gives party-B rows. That row and the head partb/partbtype fields
				// get the unit and its type.
				if(collect.size()==0) {
					for(int i=0; i<partycoll.size();i++) {
						DynamicObject partyObj=partycoll.get(i);
						if("1".equals(partyObj.getString("signcontract"))) {
							this.getModel().setValue("contractparty", unit,i);
							this.getModel().setValue("partytype", projectwtype,i);
							//单据头乙方也带出
							this.getModel().setValue("partb", unit);
							this.getModel().setValue("partbtype", projectwtype);
							break;
						}
					}
				}
			}
		}

		// The defaults written above would mark the model as changed. Restoring the flag read
		// before them means a bill that was clean on opening is not reported as edited.
		if (!dataChanged) {
			model.setDataChanged(dataChanged);
		}
		// The project panel is collapsed when the project entry is empty and expanded otherwise.
		// advconap32 below does the same for termentry.
		AdvContainer projectContainer = (AdvContainer) this.getControl("advconapproject");
		int entryRowCount = this.getModel().getEntryRowCount("projectentryentity");
		if(entryRowCount<1){
			projectContainer.setCollapse(true);
		}
		else{
			projectContainer.setCollapse(false);
		}

		int itemRowCount = this.getModel().getEntryRowCount("termentry");
		AdvContainer advconap32 = (AdvContainer) view.getControl("advconap32");

		if(itemRowCount>0)
			advconap32.setCollapse(false);
		else
			advconap32.setCollapse(true);


		// Pushed bills other than stop bills get their reimbursed and unreimbursed amounts
		// recomputed from the project entry.
		if (isPush && !detailType.equals("biztype_stopbill")){
            //关联生成单据或修改 重新刷新单据的金额
            ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
        }

		
		// The same helper bounds enddate by startdate and changedate by signdate, so these two
		// calls set up both date pairs.
		ContractUtil.controlEndDate(model, model.getValue("startdate"), (DateEdit) this.getControl("enddate"));
		//框架合同控制管控方式 
		ContractUtil.setFrameworkcontractChange(model, this.getView(), (Boolean) this.getModel().getValue("frameworkcontract"));
		//单据日期不能早于签订日期
		ContractUtil.controlEndDate(model, model.getValue("signdate"), (DateEdit) this.getControl("changedate"));
	}

    @Override
    public void click(EventObject e) {
        super.click(e);
        // Only contractsconn is acted on. Its operation, selectcontracts, comes back through
        // afterDoOperation, which fills the head's connected contracts.
        String key = ((TextEdit) (e.getSource())).getKey();
        switch (key) {

            case "contractsconn":
                this.getView().invokeOperation("selectcontracts");
                break;
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so rowIndex is the row of that first
        // change. On head fields it is not used.
        int rowIndex = valueSet[0].getRowIndex();
        valueSet[0].getOldValue();
        Object newValue = valueSet[0].getNewValue();
        boolean isCountByExpense = true;
        IDataModel model = getModel();
        BigDecimal paypercent = BigDecimal.ZERO;
        BigDecimal expenseamount = BigDecimal.ZERO;
        

        switch (propName) {
            case "frameworkcontract":
            	ContractUtil.setFrameworkcontractChange(model, this.getView(), (Boolean)newValue);
            	break;
            case "currexpenseamount":
                // Copies the new amount into the same row's expnotpayamount, which the
                // expnotpayamount case sums into notpayamount. The head totals are then rebuilt
                // from the expense entry.
                model.setValue("expnotpayamount", newValue, rowIndex);
                //计算单据头本次可借款
                sumBillAmount(model);
                //刷新已报销、未报销
                ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
                break;
            case "orinotpayamount":
                BigDecimal amount = (BigDecimal) newValue;
                BigDecimal changerate = (BigDecimal) model.getValue("changerate");
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                int amtprecision = currency.getInt("amtprecision");
                String expquotetype = (String) model.getValue("quotetype");
                // The original-currency unreimbursed amount is turned into local currency using
                // the head rate, the currency's amount precision and the quote type. The result is
                // written to notpayamount.
                BigDecimal currNotPayAmount = AmountUtils.getCurrencyAmount(amount, changerate, amtprecision, expquotetype);
                model.setValue("notpayamount", currNotPayAmount);

                BigDecimal orinonpayAmount = (BigDecimal) model.getValue("orinonpayamount");
                // The original-currency available amount is the unreimbursed amount minus the
                // non-payable part. For example, 1000 - 300 = 700.
                model.setValue("oriavailableamount", amount.subtract(orinonpayAmount));
                break;
            //计算未报销
            case "expnotpayamount": {
                // notpayamount becomes the sum of expnotpayamount over all expense rows, not only
                // the changed one.
                getModel().setValue("notpayamount", AmountUtils.getEntryAmount(getModel(), "expenseentryentity", "expnotpayamount"));
            }
            break;

            //汇总合同单金额
            case "billtaxamount": {
                ContractUtil.refreshOriginalAmount( getModel(), getView());
            }
            break;

            //乙方变化时，乙方电话字段清空
            case "contractparty": {
                // A new party clears that row's phone number. Project rows tied to the old party
                // value are removed, and partb is redrawn because the helpers may have changed it.
                ContractUtil.setTel(getModel(), rowIndex);
                ContractUtil.deleteProjectEntry(valueSet[0].getOldValue(), getModel());

                getView().updateView("partb");

        
            }
            break;
			case "contractsconn": {
				// Clearing the connected-contracts text, to null or "", removes every
				// contractrelation row. Non-empty text leaves the rows as they are.
				if(org.apache.commons.lang.StringUtils.isEmpty((String)newValue))
					getModel().deleteEntryData("contractrelation");
				break;
			}

            //签约方类型变化时，要删除对应的分录，key是乙方名称，电话，关联主台账id，签约合同方
            case "partytype": {
                ContractUtil.clearTel(getModel(), rowIndex);
                // Changing the party type clears the phone number and removes project rows keyed
                // by the old type, just as a change of party does.
                ContractUtil.deleteProjectEntry(valueSet[0].getOldValue(), getModel());
        
            }
            break;

            // 合同变更： 变更类型变换
            case "changetype": {

                // Apply bills keep all expense rows whatever the change type.
                if (model.getValue("detailtype").equals("biztype_applybill")) {
                    return;
                }

                int expcount = model.getEntryRowCount("expenseentryentity");

                // Change type C keeps every expense row. The other types remove the rows whose
                // itemfrom is "0".
                if (newValue.equals("C") || newValue.equals("C")) {
                    break;
                }

                // Rows are deleted from the last index down, so a deletion never shifts a row that
                // is still to be checked. For example, with "0" at rows 1 and 3, row 3 goes first
                // and row 1 is still at index 1.
                for (int i = expcount - 1; i >= 0; i--) {
                    if (model.getValue("itemfrom", i).equals("0"))
                        model.deleteEntryRow("expenseentryentity", i);
                }

            }
            break;
            //合同金额变化
            case "contractamount": {
                //刷新已报销、未报销
                ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
                ContractUtil.refreshOriginalAmount(getModel(), getView());

                break;
            }
            //费用明细金额同步到原币未报销金额
            case "expenseamount":
                //刷新已报销、未报销
                ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
                // The row's oriexpnotpayamount follows its expenseamount. Write-off totals are
                // refreshed first, from the project entry.
                model.setValue("oriexpnotpayamount", newValue, rowIndex);
                break;
            //回填合同原币的已报销
            case "oriprojectwriteoffamount":
                ContractUtil.refreshWriteOffCurrAmount(getModel(), rowIndex,getView());
                break;
            case "projectwriteoffamount":
                String writeType = this.getWriteOffType();
                // Local write-off amounts are carried back to original currency only under
                // write-off type "2". Other types leave the original amount alone.
                if (writeType.equals("2")) {
                    ContractUtil.changeOriWriteOffAmount((BigDecimal) newValue, rowIndex, model);
                }
                break;
            //单据币别联动
            case "iscurrency":
                // Copies the head currency into contractcurrency. The new value of iscurrency is
                // not checked, so either toggle direction copies it.
                getModel().setValue("contractcurrency", getModel().getValue("currency"));
                break;

            case "startdate":
                //预计结束日期联动
                ContractUtil.controlEndDate(this.getModel(), newValue,
                        (DateEdit) this.getControl("enddate"));
                break;
            case "changedate":
                Date signdate = getModel().getDataEntity().getDate("signdate");
                Date changedate = (Date) newValue;
                // A change date before the sign date only shows a warning. The value is kept, and
                // either date being empty skips the check.
                if (changedate != null && signdate != null && changedate.before(signdate)) {
                    getView().showTipNotification(ResManager.loadKDString("变更日期不能早于签订日期。", "ContractUtil_38", "fi-er-business", new Object[0]));
                }
                break;
            case "expebalanceamount"://联动更新费用明细页签的“合同余额”
                // balanceamount on the head is the sum of expebalanceamount over all expense rows.
                model.setValue("balanceamount", AmountUtils.getEntryAmount(getModel(), "expenseentryentity", "expebalanceamount"));
                break;
            case "oriapplyamount":
                break;

            case "orientryamount":
                //汇总合同单金额
                ContractUtil.refreshOriginalAmount(getModel(), getView());
                break;

            // 按比例支付
            case "paybyrata": {
                // Switching pay-by-ratio mode zeroes the ratio base amounts and, if there are
                // expense rows, every row's paypercent. The ratio split then starts again from
                // zero.
                model.setValue("prorataamount", BigDecimal.ZERO);
                model.setValue("proratataxamount", BigDecimal.ZERO);
                DynamicObjectCollection entryEntitys = model.getEntryEntity("expenseentryentity");
                if (entryEntitys.size() == 0) {
                    return;
                }
                for (int i = 0; i < entryEntitys.size(); i++) {
                    model.setValue("paypercent", BigDecimal.ZERO, i);
                }
            }
            break;
            // 比例分配
            case "paypercent": {
                // The precision comes from contractcurrency, not the head currency, so the row
                // amounts round to the contract currency's decimals.
                int entryPrecision = ((DynamicObject) model.getValue("contractcurrency")).getInt("amtprecision");
                paypercent = (BigDecimal) newValue;
                //赋值按比例关联金额和费用申请金额
                BigDecimal prorataamount = (BigDecimal) model.getValue("prorataamount");
                // The row amount is prorataamount × paypercent / 100, rounded half-even. For
                // example, 1000 × 25 / 100 = 250.00, and 100 × 12.345 / 100 = 12.345 rounds to
                // 12.34.
                expenseamount = prorataamount
                        .multiply(paypercent)
                        .divide(BigDecimal.valueOf(100), entryPrecision, RoundingMode.HALF_EVEN);

                // Writing expenseamount reaches the expenseamount case, which refreshes write-offs
                // and mirrors the value into oriexpnotpayamount.
                model.setValue("expenseamount", expenseamount, rowIndex);
                break;

            }
            case "prorataamount": {
                DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
                if (entryEntity.size() == 0) {
                    return;
                }

                int precision = ((DynamicObject) model.getValue("contractcurrency")).getInt("amtprecision");
                // A new base amount recomputes every row with that row's own paypercent. The
                // formula and rounding are the same as in the paypercent case.
                for (int i = 0; i < entryEntity.size(); i++) {
                    paypercent = (BigDecimal) entryEntity.get(i).get("paypercent");
                    expenseamount = ((BigDecimal) model.getValue("prorataamount"))
                            .multiply(paypercent)
                            .divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_EVEN);
                    model.setValue("expenseamount", expenseamount, i);
                }
                break;
            }
            case "notpayamount": {
                //本次可借款 = 未报销-不可借款金额
                BigDecimal notpayamount = (BigDecimal) newValue;
                BigDecimal nonpayAmount = (BigDecimal) model.getValue("nonpayamount");
                // The available amount is the unreimbursed amount minus the non-payable part. For
                // example, 800 - 150 = 650, and a larger non-payable amount gives a negative
                // value.
                model.setValue("availableamount", notpayamount.subtract(nonpayAmount));
                break;
            }
            case "std_entrycostcenter":
                // Only a non-null cost center is passed on to update the row's cost-related
                // fields.
                if (!(newValue == null || newValue == "")) {
                    ErCostCenterUtil.costEntryCenterChangeContractForPC(getView(), newValue, rowIndex);
                }
                break;

            case "entrycostcompany": {
                int entryRowCount = this.getModel().getEntryRowCount("expenseentryentity");
                if (entryRowCount > 0) {
                    // After a cost company change, the row's expense item is cleared if
                    // ContractUtil rejects it for that row.
                    if (!ContractUtil.checkExpenseItem(getModel(), getView(), rowIndex)) {
                        this.getModel().setValue("expenseitem", null, rowIndex);
                    }
                }
                break;
            }
        }
    }

    /**
     * 单据头本次可借款等等字段汇总(即商务卡金额字段汇总)
     * @param dataModel 数据模型
     **/
    private void sumBillAmount(IDataModel dataModel) {

        // 费用明细原币金额之和
        BigDecimal expenseamount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expenseamount");

        // All three head fields get the same sum of expenseamount over the expense rows. Writing
        // orinotpayamount then sets off its own case, which recomputes notpayamount and
        // oriavailableamount.
        dataModel.setValue("oribalanceamount", expenseamount);
        dataModel.setValue("oricanloanamount", expenseamount);
        //单据头原币未报与匹配原币未报保持一致
        dataModel.setValue("orinotpayamount", expenseamount);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        super.beforeDoOperation(e);
        String key = ((FormOperate) e.getSource()).getOperateKey();
        List<String> status = new ArrayList<>();
        // The status goes into a one-item list because ContractUtil.isFrozen takes a list of
        // statuses.
        status.add((String) getModel().getValue("billstatus"));

        // A frozen bill cancels the operations ContractUtil marks as blocked. Cancelling does not
        // skip the switch below, whose case for the same key still runs.
        if (ContractUtil.isFrozen(status) && ContractUtil.isFrozenOp(key)) {
            e.setCancel(true);
            String opName = ((FormOperate) e.getSource()).getOperateName().toString();
            getView().showTipNotification(String.format(ResManager.loadKDString("单据处于冻结状态，无法执行该操作。", "ContractBillEdit_3", "fi-er-formplugin", new Object[0]), opName));

        }

        switch (key) {
            case "draw_project": {
                DynamicObjectCollection partycoll = this.getModel().getDataEntity(true).getDynamicObjectCollection("contractpartyentry");
                Set<DynamicObject> collect = partycoll.stream()
                        .filter(v -> v.getDynamicObject("contractparty") != null).collect(Collectors.toSet());
                // Drawing project rows needs at least one party row with a contractparty, but only
                // when ContractUtil filters project rows by supplier.
                if (!(collect.size()>0) && ContractUtil.isFilterBySup(this.getModel())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择签约方名称。", "ContractBillEdit_2", "fi-er-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            }
            case "frozen": {
                // Freezing and unfreezing act on the saved bill by primary key, so they expect a
                // bill that has already been stored.
                ContractUtil.froze((Long) this.getModel().getDataEntity().getPkValue(), this.getView());
                break;
            }
            case "unfrozen": {
                ContractUtil.unFroze((Long) this.getModel().getDataEntity().getPkValue(), this.getView());
                break;
            }
            case "save":
            case "submit":
                // Save and submit check the pay-by-ratio amounts, and the helper receives the
                // event so it can cancel the operation.
                ContractUtil.contractPaybyrataCheckAmount(e, this.getModel(), this.getView());
                break;

            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();

        IDataModel model = this.getModel();

        switch (key) {
            // 返回合同单数据
            case "selectcontracts":
            	// Finishes the flow that click starts for contractsconn, moving the selected
            	// contracts onto the head.
            	ContractUtil.setHeadConnContracts(getModel());
                break;

            // 直接修改单据状态
            case "unfrozen": {
                OperationResult opResult = e.getOperationResult();
                // A success message is shown only when the unfreeze operation result reports
                // success. A failure adds no message here.
                if (opResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("解冻成功。", "ContractBillList_7", "fi-er-formplugin", new Object[0]));
                }
                break;
            }
            case "newentrypartya": {
            	int entryRowCount = model.getEntryRowCount("contractpartyentry");
            	// The row just added is taken to be the last one. Party-A rows get signcontract
            	// "0" and type bos_org, and party-B rows below get "1" and bd_supplier.
            	model.setValue("signcontract", "0",entryRowCount-1);
            	model.setValue("partytype", "bos_org",entryRowCount-1);
            	
            	break;
            }
            case "newentrypartyb": {
            	int entryRowCounts = model.getEntryRowCount("contractpartyentry");
            	model.setValue("signcontract", "1",entryRowCounts-1);
            	model.setValue("partytype", "bd_supplier",entryRowCounts-1);
            	
            	break;
            }
        }
    }

	
	
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Nothing beyond the base class's handling is added for closed child forms.
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        switch (entryName) {
            case "contractpartyentry": {
                kd.bos.entity.datamodel.RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                break;
            }

            // A new project row changes the write-off base, so reimbursed and unreimbursed amounts
            // are recomputed.
            case "projectentryentity":
                //刷新已报销、未报销
                ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (entryName) {
            // 如果表单来源不是手工新增的不允许删除。
            case "expenseentryentity": {
                // On a framework contract, any expense row may be deleted, whatever its source.
                if ((Boolean) getModel().getValue("frameworkcontract")) {//框架合同不做来源校验
				    break;
                }
                // Every selected row is checked, so a multi-row delete is cancelled if any of the
                // rows was brought in by a push.
                if ((model.getValue("detailtype").equals("biztype_changebill"))
                        && Arrays.stream(rowIndexs).anyMatch(i -> "1".equals(model.getValue("itemfrom", i)))) {
                    view.showTipNotification(ResManager.loadKDString("关联生成的分录行不允许删除。", "ContractBillEdit_1", "fi-er-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            }
            case "contractpartyentry": {
                // On change bills a party row whose partentryfrom is "botp" was brought in by a
                // push and cannot be deleted; every selected row is checked.
                if ((model.getValue("detailtype").equals("biztype_changebill"))
                        && Arrays.stream(rowIndexs).anyMatch(i -> "botp".equals(model.getValue("partentryfrom", i)))) {
                    view.showTipNotification(ResManager.loadKDString("关联生成的分录行不允许删除。", "ContractBillEdit_1", "fi-er-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();
        switch (entryName) {
            // After expense rows are deleted, the head ratio totals are rebuilt first, and then
            // ContractUtil refreshes the other head amounts from the expense rows that remain.
            case "expenseentryentity":
                //计算单据头本次可借款
                sumBillAmount(dataModel);
                ContractUtil.refreshHeadAmountByExpense(getModel(), getView());
                break;
            case "projectentryentity":
                //刷新已报销、未报销
                ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
                break;
            case "contractpartyentry":
                // null is passed as the old party value, letting ContractUtil clear project rows
                // after a party row is removed.
                ContractUtil.deleteProjectEntry(null, getModel());
                break;
            default:
                break;
        }
    }
    
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
       String fieldName = evt.getFieldName();
       int rowIndex = evt.getRowIndex();
       switch (fieldName) {
        // Project bill numbers and wbsrcbillno links open their source documents through
        // ContractUtil, using the row that was clicked. Other hyperlink fields are ignored.
        case "projectbillno":
        	ContractUtil.handleProjectHyperLink(getModel(), getView(), rowIndex);
   		    break;
   		case "wbsrcbillno":
			ContractUtil.handlePurContractHyperLink(getModel(), getView(), rowIndex);
   		    break;
       
       }
	}

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // writeofftype is read again from the company parameter before each bind. An opened bill
        // therefore uses the company's current er010 setting, not the value it was saved with.
        setWriteOffType();
    }
}
