/*
 * Maintains a yearly reimbursement amount control bill, split into quarters or months. On create
 * it fills the year from the opening list page or the current year, and derives the cost company
 * from the company. Month and quarter edits can cascade to later periods and always refresh the
 * stored and displayed year total. The expense item's control method decides which flex panel
 * (quarter or month) is visible, and the item is cleared when the cost company cannot use it.
 * Save-and-audit marks the page cache, and a successful save registers a client callback that then
 * invokes approve.
 */
package kd.fi.er.formplugin.daily.reimctl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant;

import org.apache.commons.lang.StringUtils;

public class ErReimburseAmountPlugin extends AbstractBillPlugIn{
	
	protected boolean flag = false;

	/**
	 * Name of the client callback registered after a successful save-and-audit; clientCallBack
	 * matches it to run the approve operation.
	 */
	private static String CALL_BACK_ID = "callback_approve";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		OrgEdit companyOrgEdit = getControl("company");
		// The company selector is opened with isIncludeAllSub set to true, passed as a custom
		// parameter of the selection form.
		companyOrgEdit.addBeforeF7SelectListener(event -> {
			event.getFormShowParameter().setCustomParam("isIncludeAllSub",true);
		});

		// Item clicks are needed so beforeItemClick can tell save-and-audit apart from other
		// toolbar buttons.
		addItemClickListeners(new String[] { "tbmain", "bar_saveandaudit" });

	}
	
	/**
	 * 新建单据数据包初始化完成后触发
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
    	IDataModel model = getModel();
    	//清单页面打开新建 回显设置年度
    	IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
    	if(parentView != null) {
    		String choosedateyear = parentView.getPageCache().get("choosedateyear");
    		model.setValue("dateyear", choosedateyear);
    	}
    	String dateyear = (String) model.getValue("dateyear");
    	// A missing year, or one that is empty or a single space, falls back to the current
    	// calendar year.
    	if(null == dateyear || "".equals(dateyear) || " ".equals(dateyear)) {
    		LocalDate localDate= LocalDate.now();
    		int currentYear=localDate.getYear();
    		model.setValue("dateyear", currentYear);
    	}
    	
    	// Runs the same cost company defaulting as a company change, for the company already on
    	// the new bill.
    	whenCompanyChange();		
    }
	
	@Override
	public void afterCopyData(EventObject e) {
		IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
    	// A copy counts as a modification only when the parent page cached a source bill id; the
    	// copy then records that id and the source type er_reimctl_modify.
    	if(parentView != null && StringUtils.isNotBlank(parentView.getPageCache().get("copymodify_wbsrcbillid"))) {
    		IDataModel model = getModel();
    		String wbsrcbillid = parentView.getPageCache().get("copymodify_wbsrcbillid");
    		model.setValue("wbsrcbilltype", "er_reimctl_modify");
    		model.setValue("wbsrcbillid", wbsrcbillid);
    	}
	}
    
    @Override
    public void afterBindData(EventObject e) {
   	 super.afterBindData(e);
   	// 初始化弹性域和金额合计值
		showQuotaFlexByCtlMethod(null);
		// isInit true refreshes only the label and does not write totalamount, so binding a bill
		// leaves its stored total untouched.
		calcTotalYearAmount(true);
   }
    
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
		case "month1":
		case "month2":
		case "month3":
		case "month4":
		case "month5":
		case "month6":
		case "month7":
		case "month8":
		case "month9":
		case "month10":
		case "month11":
		case "month12":
			//当月联动
			boolean changeflag = (boolean) model.getValue("amountchangeflag");
			// For "month10" the prefix is "month" and the index string is "10".
			String monthPrefix = propertyName.substring(0, 5);
			String index_str = propertyName.substring(5, propertyName.length());
			if(changeflag) {
				RequestContext requestContext = RequestContext.get();
					String requestId = requestContext.getRequestId();
					// Cascaded setValue calls fire propertyChanged again in the same request. The
					// request id cached by the first change makes those nested events skip, so
					// only the user's edit cascades.
					if(getPageCache().get(requestId) == null && null != requestId) {
						getPageCache().put(requestId, requestId);
						BigDecimal propertyNewValue = (BigDecimal) model.getValue(propertyName);
						updateAfterMonthAmount(monthPrefix, index_str, propertyName, propertyNewValue, model);
					}
			}else {
				calculateTotalMonthAmount(monthPrefix, model);
			}
			break;
		case "quarter1":
		case "quarter2":
		case "quarter3":
		case "quarter4":
			boolean quarterChangeFlag = (boolean) model.getValue("quarterchangeflag");
			BigDecimal propertyNewValue = (BigDecimal) model.getValue(propertyName);
			if(quarterChangeFlag) {
				// Quarter fields end in a single digit, so the last character is the quarter
				// number.
				String quarterIndex = propertyName.substring(propertyName.length()-1);
				// Between beginInit and endInit the cascaded writes raise no change events, which
				// is why the later quarter controls are refreshed by hand afterwards. Example:
				// quarter2 set to 500 also sets quarter3 and quarter4 to 500.
				getModel().beginInit();
				int quarter = Integer.parseInt(quarterIndex);
				for (int i = quarter + 1; i <= 4; i++) {
					getModel().setValue("quarter" + i, propertyNewValue);
				}
				getModel().endInit();
				for (int i = quarter + 1; i <= 4; i++) {
					getView().updateView("quarter" + i);
				}
			}
			// The total is recomputed whether or not the quarters cascaded.
			calcTotalYearAmount(false);
			break;
		case "company":
			ChangeData changeData = e.getChangeSet()[0];
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			// The company cannot be cleared: an empty new value with a previous value restores the
			// old one instead of re-deriving the cost company.
			if (newValue == null && oldValue != null) {
				getModel().setValue("company", oldValue);
			}else {
				whenCompanyChange();
			}
			break;
		case "costcompany":
			Object newCostCompany = e.getChangeSet()[0].getNewValue();
			// The new cost company arrives either as a Long id or as a DynamicObject; both are
			// reduced to the primary key.
			if (newCostCompany instanceof Long) {
				checkExpenseItemValid((Long) newCostCompany);
			}
			// 从网页返回的费用承担公司字段值是一个DynamicObject
			if (newCostCompany instanceof DynamicObject) {
				checkExpenseItemValid((Long) ((DynamicObject) newCostCompany).getPkValue());
			}
			break;
		case "expenseitem":
			ChangeData expensechageData = e.getChangeSet()[0];
			 newValue = expensechageData.getNewValue();
			// Clearing the expense item, including from checkExpenseItemValid, changes neither the
			// flex panels nor the total.
			if(newValue == null) {
				break;
			}
			 String ctlMethod = (String) ((DynamicObject) newValue).get("reimburseamountctlmethod");
			 showQuotaFlexByCtlMethod(ctlMethod);
			 //金额合计
			calcTotalYearAmount(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Looks the current expense item up under the cost company's base data scope. When it falls
	 * outside that scope, the item is cleared. A null company or item does nothing.
	 */
	private void checkExpenseItemValid(Long newCostCompanyPk) {
        if (newCostCompanyPk == null) {
            return;
        }

        Object expenseitem = this.getModel().getValue("expenseitem");
        if (expenseitem == null) {
            return;
        }

        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", newCostCompanyPk);

        DynamicObject single = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "id",
                new QFilter[]{
                        baseDataFilter,
                        QFilter.of("id = ?", ((DynamicObject) expenseitem).getPkValue())
                }
        );

        if (single == null) {
            // 当前选择费用项目不在当前费用承担公司使用范围
            this.getModel().setValue("expenseitem", null);
        }
    }
		
	/**
	 * The checks are separate ifs, not else-ifs, and only four methods are matched. Any other
	 * non-blank method leaves visibility exactly as it was.
	 */
	public void showQuotaFlexByCtlMethod(String ctlMethod) {
		//未传入管控方式时，取费用项目的管控方式；没有费用项目则隐藏季度和月度弹性域
		if(StringUtils.isBlank(ctlMethod)) {
			Object expenseitem = getModel().getValue("expenseitem");
			if(Objects.isNull(expenseitem)) {
				getView().setVisible(Boolean.FALSE, new String[] { "quarterflex","monthflex"});
				return;
			}
			ctlMethod = (String) ((DynamicObject) expenseitem).get("reimburseamountctlmethod");
		}
		 //按年管控时，隐藏季度和月度弹性域
		 if(ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue().equals(ctlMethod)){
				getView().setVisible(Boolean.FALSE, new String[] { "quarterflex","monthflex"});
		}
		//累积分配、当月分配，显示月度弹性域
		if(ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue().equals(ctlMethod)
				|| ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue().equals(ctlMethod)) {
			getView().setVisible(Boolean.FALSE, new String[] { "quarterflex"});
			getView().setVisible(Boolean.TRUE, new String[] { "monthflex"});
		}
		//管控方式为E时，显示季度弹性域
		if("E".equals(ctlMethod)) {
			getView().setVisible(Boolean.TRUE, new String[] { "quarterflex"});
			getView().setVisible(Boolean.FALSE, new String[] { "monthflex"});
		}
	}
	/**
	 * 金额合计
	 */
	private void calcTotalYearAmount(boolean isInit) {
		//如果没有选择费用项目，就不会算合计
		Object expenseitem = getModel().getValue("expenseitem");
		// No expense item means no control method, so neither the stored total nor a label is
		// updated.
		if(expenseitem ==null) {
			return;
		}
		String ctlMethod = (String)((DynamicObject)expenseitem).get("reimburseamountctlmethod");
		 Label totalYearAmountLabel = null;
		 BigDecimal totalYearAmount = BigDecimal.ZERO;
		 // Method E sums quarter1 to quarter4 into the quarter label; for example 100, 200, 0 and
		 // 50 give 350. Methods A and B sum month1 to month12 into the month label.
		 if("E".equalsIgnoreCase(ctlMethod)) {
			 for (int i = 1; i <= 4; i++) {
				 BigDecimal quarterAmount = (BigDecimal) getModel().getValue("quarter" + i);
				 totalYearAmount = totalYearAmount.add(quarterAmount);
			 }
			 totalYearAmountLabel = getControl("quartertotalamount");
		 }
		 if("A".equalsIgnoreCase(ctlMethod) || "B".equalsIgnoreCase(ctlMethod)) {
			 for (int i = 1; i <= 12; i++) {
				 BigDecimal monthAmount = (BigDecimal) getModel().getValue("month" + i);
				 totalYearAmount = totalYearAmount.add(monthAmount);
			 }
			 totalYearAmountLabel = getControl("dateyealabelvalue");
		 }
		 // For any other method the total stays zero and no label is set. A non-init call still
		 // writes that zero to totalamount.
		 if (!isInit) {
			 getModel().setValue("totalamount", totalYearAmount);
		 }
		 if(totalYearAmountLabel != null) {
		 setTotalYearAmountLabelText(totalYearAmount, totalYearAmountLabel);
		 }
	}
	
	
	
	
	protected void whenCompanyChange() {
		DynamicObject company = (DynamicObject) getModel().getValue("company");
		if (company == null) {
			return;
		}
		// The dirty flag is saved and restored around the defaulting, so deriving the cost company
		// does not by itself mark the bill as changed.
		boolean ischanged = getModel().getDataChanged();
		Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId((Long) company.getPkValue(), Boolean.valueOf(true));
		// The cost company is only written when the bill defines that field; it is the accounting
		// org that CoreBaseBillServiceHelper returns for the company.
		if (getModel().getProperty("costcompany") != null) {
            getModel().setValue("costcompany", accountOrgId);
            checkExpenseItemValid(accountOrgId);
        }
		getModel().setDataChanged(ischanged);
	}
	
	protected void updateCurrency(Long companyId, IDataModel model) {
    	// A null or zero company id shows an error notification. A currency already on the bill is
    	// never overwritten by the company's base currency.
    	if (companyId == null || companyId == 0) {
            getView().showErrorNotification(ResManager.loadKDString("公司为空，无法获取币种。",
            		"ErReimburseAmountPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }
    	// 取公司本位币
    	Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId);
        if (model.getValue("currency") == null && null != currencyId) {
            model.setValue("currency", currencyId);
        }
    }
	

	/**
	 * Example: month4 set to 300 writes 300 into month5 through month12. The total is then
	 * recomputed once, because the nested change events stop at the request guard.
	 */
	private void updateAfterMonthAmount(String monthPrefix, String index_str, String propertyName, BigDecimal propertyNewValue,IDataModel	model) {
		int self_index = Integer.parseInt(index_str);
		for(int i = self_index +1; i<=12 ; i++) {
			model.setValue(monthPrefix+""+i, propertyNewValue);
		}
		calculateTotalMonthAmount(monthPrefix, model);
	}
	
	/**
	 * Always writes totalamount and the month label, for any control method, unlike
	 * calcTotalYearAmount.
	 */
	private void calculateTotalMonthAmount(String monthPrefix,IDataModel	model) {
		//合计金额
		BigDecimal totalYearAmount = BigDecimal.ZERO;
		for(int i = 1; i<=12 ; i++) {
			BigDecimal monthAmount = (BigDecimal) model.getValue(monthPrefix+""+i);
			totalYearAmount = totalYearAmount.add(monthAmount);
		}
		model.setValue("totalamount", totalYearAmount);
		Label encashamountlabel = getControl("dateyealabelvalue");
		setTotalYearAmountLabelText(totalYearAmount, encashamountlabel);
	}
	
	
	
	
	
	/**
	 * Without a currency the amount is formatted with no sign at precision 4 and is not rescaled.
	 * With a currency it is rounded half up to amtprecision; 1234.565 at precision 2 becomes
	 * 1234.57.
	 */
	private void setTotalYearAmountLabelText(BigDecimal totalYearAmount, Label totalYearAmountLabel) {
		String currencySign = "";
		 int amountPrecition = 4;
		 DynamicObject currency = (DynamicObject) getModel().getValue("currency");
		 if (currency != null) {
			 currencySign = currency.getString("sign");
			 amountPrecition = currency.getInt("amtprecision");
			 totalYearAmount = totalYearAmount.setScale(amountPrecition, BigDecimal.ROUND_HALF_UP);
		 }
		//格式化
		 String amountStr = AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, totalYearAmount, amountPrecition);
		 totalYearAmountLabel.setText(amountStr);
		 
	}
	  protected List<Long> getAllSubOrgsExcludeCompany(Long companyId) {		    
		    // Passes the company as a one-element list to the org service.
		    return OrgServiceHelper.getAllSubOrgWithoutCompany(Lists.newArrayList(companyId), true);
	 }
	 @Override
		public void beforeItemClick(BeforeItemClickEvent evt) {
			String itemKey = evt.getItemKey();
			// The marker is set only by save-and-audit, and any other toolbar click removes it, so
			// afterDoOperation can tell which button started the operation.
			if ("bar_saveandaudit".equals(itemKey)) {
				getPageCache().put("op_bar_saveandaudit", "true");
			} else {
				getPageCache().remove("op_bar_saveandaudit");
			}
		}
	 
		@Override
		public void beforeDoOperation(BeforeDoOperationEventArgs args) {
			// Clears the cached business data for this bill's entity type before every operation.
			BusinessDataServiceHelper.removeCache(getModel().getDataEntityType());
		}
	 
		@Override
		public void afterDoOperation(AfterDoOperationEventArgs event) {
			super.afterDoOperation(event);
			// Without the save-and-audit marker nothing follows. A failed or result-less operation
			// returns before the marker is removed, so it stays until the next toolbar click.
			if (StringUtils.isBlank(getPageCache().get("op_bar_saveandaudit"))) {
				return;
			}
			boolean isSuccess = false;
			if (event.getOperationResult() != null) {
				isSuccess = event.getOperationResult().isSuccess();
			}
			if (!isSuccess) {
				return;
			}
			getPageCache().remove("op_bar_saveandaudit");
			// Approval is not run here: the client callback comes back to clientCallBack, which
			// invokes approve.
			getView().addClientCallBack(CALL_BACK_ID);
	 
		}
	 
		@Override
		public void clientCallBack(ClientCallBackEvent e) {
			super.clientCallBack(e);
			if (CALL_BACK_ID.equals(e.getName())) {
				getView().invokeOperation("approve");
			}
		}
		
		@Override
		public void queryImportBasedata(QueryImportBasedataEventArgs e) {
			super.queryImportBasedata(e);
			Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
			// Only expense item matches are adjusted; other base data fields keep whatever the
			// import search found.
			for (Map.Entry<BasedataItem, List<Object>> item : searchResult.entrySet()) {
				if (!"expenseitem".equals(item.getKey().getFieldKey())) {
					continue;
				}
				List<Object> value = item.getValue();
				if (value.size() <= 1) {
					// 查询到的数据只有一条，无需处理
					continue;
				}
				// 查询到的费用项目可能多于1个，需筛选出当前费用承担公司的费用项目
				Long companyPk = (Long) this.getModel().getValue("company_id");
				// The company's accounting org defines the scope. Without one, the ambiguous match
				// list is left unchanged.
				Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(companyPk, Boolean.valueOf(true));
				if (accountOrgId == null) {
					continue;
				}
				QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(item.getKey().getEntityNumber(), accountOrgId);
				DynamicObject expenseitem = QueryServiceHelper.queryOne(item.getKey().getEntityNumber(), "id",
						new QFilter[] { new QFilter(item.getKey().getSearchKey(), "=", item.getKey().getSearchValue()),
								baseDataFilter });
				// Several matches shrink to the one id found under that scope; if none is found,
				// all matches are kept.
				if (expenseitem != null) {
					value.clear();
					value.add(expenseitem.get("id"));
				}
			}
		}

}
