/*
 * Serves as a mobile picker that lists source bills for a parent expense form to link, and chooses
 * its filter by the parent-supplied custom parameter sourceFormid: projectBill, contractBill, or
 * reimcontractBill/pubreimcontractBill. initialize builds one QFilter from the parent's custom
 * parameters and sets it on the list control. The search box then adds or swaps a like-filter on
 * that list and remembers the last term in the page cache under "lastSerch". On confirm,
 * beforeClick runs first for the two contract sources: it cancels when a selected contract has
 * on-way prepay or reimbursement bills, and otherwise may clear the parent's contractentry. click
 * then checks that the selection shares one counterparty unit, returns the rows to the parent view
 * and closes.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.model.EntityInfo;

/**
 *
 * 关联项目;只能选未关联的
 */
public class UpDrawProjOrContMobPlugin extends AbstractMobFormPlugin implements MobileSearchTextChangeListener, RowClickEventListener {

    /**
     * Key of the bill list control; initialize, click, beforeClick, checkUnit and the search
     * handler all read or filter this same list.
     */
    private static final String entry = "billlistap";

    private static Log logger = LogFactory.getLog(UpDrawProjOrContMobPlugin.class);

	/**
	 * Builds the list filter once when the form is created. If sourceFormid matches none of the
	 * handled values, setFilter is never called here.
	 */
	@Override
	public void initialize() {
		super.initialize();
		MobileFormShowParameter billShowParameter = (MobileFormShowParameter) getView().getFormShowParameter();
		QFilter selectedEntryQfilter = null;
		Map<String, Object> customParams =  billShowParameter.getCustomParams() ;
		Long costCompany = ErCommonUtils.getPk(customParams.get("costCompany")); //成本公司
		Long company = ErCommonUtils.getPk(customParams.get("company")); //报销公司
		PublicUpBillUtil.getContractCostCompanyFilter(costCompany, company);


		if("projectBill".equals(customParams.get("sourceFormid"))){
			IFormView parentView = getView().getParentView();
			JSONArray entrySourceIds = (JSONArray) customParams.get("entrySourceIds");
			//获取已经存在的数据,并排除
			selectedEntryQfilter = new QFilter("expenseentryentity.id", "not in", entrySourceIds);
			Long applierId = ErCommonUtils.getPk(customParams.get("applierId"));  //人员
			String formId = (String) customParams.get("formId"); //源单标识
			Long billpayerid = ErCommonUtils.getPk(customParams.get("billpayerid")); //收款人

			// Matches the entry's counterparty type to the parent's billpayertype. The blank-type
			// alternative is attached to this same QFilter before it is and-ed in, so both
			// alternatives form one operand of the and.
			QFilter qFiltertype = new QFilter("expenseentryentity.entrywltype", "=", customParams.get("billpayertype"));

			//系统参数控制外部供应商付款单据联查单据是否按往来类型过滤
			//or null
			if(!isFilterSup(parentView)){
				qFiltertype.or(new QFilter("expenseentryentity.entrywltype", "=", " "));
			}
			selectedEntryQfilter.and(qFiltertype);

			//只查询扣除完单据后金额为正数的单据
			selectedEntryQfilter.and(new QFilter("expenseentryentity.orgiexpebalanceamount", ">", 0));

			// Unless the related-bill setting is "2", rows tied up in unfinished downstream bills
			// are filtered out. A public reimbursement parent gets the on-way prepay, loan and
			// contract filters, and a prepay parent gets only the contract one. Each helper can
			// return null, which the checks treat as nothing to add.
			if(!"2".equals(ErStdConfig.getApplyprojectbillRelated())){ //借款关联时
				if(ErEntityTypeUtils.isPublicReimburseBill(formId)){  //对公报销单下拉
					//预算金额控制，且存在在途金额，需要减去在途金额。
					QFilter _qFilter = UpDrawProjectList.getOnWayPrepayBillFilter();
					if (_qFilter !=null ){
						selectedEntryQfilter.and(_qFilter);
					}
					_qFilter = UpDrawProjectList.getOnWayLoanBillFilter();
					if (_qFilter !=null ){
						selectedEntryQfilter.and(_qFilter);
					}
					_qFilter = UpDrawProjectList.getOnWayContractBillFilter();
					if (_qFilter !=null ){
						selectedEntryQfilter.and(_qFilter);
					}
				}
				else if(ErEntityTypeUtils.isPrePayBill(formId)){ //对公付款申请单下拉
					QFilter qFilter = UpDrawProjectList.getOnWayContractBillFilter();
					if(qFilter !=null){
						selectedEntryQfilter.and(qFilter);
					}
				}
			}

			// Adds payer, applier and company restrictions for the parent form, and a null result
			// adds nothing. isFilterSup is evaluated again here, so the parent's company is read a
			// second time.
			QFilter qFilter = PublicUpBillUtil.getPublicUpBill(formId, billpayerid,applierId,company,costCompany,"","",isFilterSup(parentView));
			Optional.ofNullable(qFilter).ifPresent(selectedEntryQfilter::and);
			
			selectedEntryQfilter.and(new QFilter("detailtype", "=", "biztype_applybill")); //借款业务类型
			// customFilterStr is a serialized QFilter from the parent; it is deserialized and
			// and-ed last, so it can only narrow the rows chosen above.
			Object customFilterStr = customParams.get("customFilterStr");
			if(customFilterStr !=null){
				selectedEntryQfilter = selectedEntryQfilter.and(QFilter.fromSerializedString((String)customFilterStr));
			}
			BillList billList = this.getControl(entry);
			billList.setFilter(selectedEntryQfilter);	
		}
		else if("contractBill".equals(customParams.get("sourceFormid"))){
			JSONArray entrySourceIds = (JSONArray) customParams.get("entrySourceIds");
			// For plain contracts, whole bills rather than entries are excluded, so a contract
			// already linked in the parent drops out entirely.
			selectedEntryQfilter = new QFilter("id", "not in", entrySourceIds);
			// The "applierid" value (lower-case d, unlike the project branch) is compared to the
			// supplier number, not to a primary key.
			Object applierId = customParams.get("applierid");  //供应商
			if(applierId !=null){
				selectedEntryQfilter.and("supplier.number","=",applierId);
			}

			Object customFilterStr = customParams.get("customFilterStr");
			if(customFilterStr !=null){
				selectedEntryQfilter = selectedEntryQfilter.and(QFilter.fromSerializedString((String)customFilterStr));
			}
			BillList billList = this.getControl(entry);
			billList.setFilter(selectedEntryQfilter);
		}
		else if("reimcontractBill".equals(customParams.get("sourceFormid")) ||"pubreimcontractBill".equals(customParams.get("sourceFormid")) ){ //对公 / 个人 合同
			// The parent must pass frameworkcontract, because a missing value would be unboxed at
			// the if and throw NullPointerException.
			Boolean frameworkcontract =(Boolean) customParams.get("frameworkcontract");
			if(frameworkcontract){    //是框架合同时
				// Framework contracts are excluded by bill id through sourceIds, while
				// non-framework ones are excluded per expense entry through entrySourceIds.
				JSONArray sourceIds = (JSONArray) customParams.get("sourceIds");
				selectedEntryQfilter = new QFilter("frameworkcontract", "=", true);
				selectedEntryQfilter.and("id", "not in", sourceIds);
			}
			else{
				JSONArray entrySourceIds = (JSONArray) customParams.get("entrySourceIds");

				selectedEntryQfilter = new QFilter("frameworkcontract", "=", false);//是否框架合同 : false
				selectedEntryQfilter.and("expenseentryentity.id", "not in", entrySourceIds);
				if("reimcontractBill".equals(customParams.get("sourceFormid"))) { //对公报销单 可用审批金额 billcanloanamount 未付款金额 notpayamount
					selectedEntryQfilter.and("billcanloanamount", ">", BigDecimal.ZERO);
					selectedEntryQfilter.and("notpayamount", ">",BigDecimal.ZERO);
				}else {  // 对公付款申请单 不用check 可用审批金额
					selectedEntryQfilter.and("balanceamount", ">", BigDecimal.ZERO);
				}
		
				//判断是否控制预算，控制，需减掉在途金额，不控制，则不用
				QFilter qFilter =  PublicUpBillUtil.getOnWayLoanBillFilter();
				if(qFilter!=null){
					selectedEntryQfilter.and(qFilter);
				}
			}
			// Both contract kinds then need the payer among the contract parties, a status of E or
			// F, and the apply-bill detail type.
			Long billpayerid = ErCommonUtils.getPk(customParams.get("billpayer"));
			QFilter pFilter = new QFilter("contractpartyentry.contractparty", "=", billpayerid);
			selectedEntryQfilter.and(pFilter);
			selectedEntryQfilter.and("billstatus", "in",new Object[]{"E","F"});
			selectedEntryQfilter.and("detailtype", "=", "biztype_applybill");
			Boolean contractdeadlinecontrol = ErStdConfig.getContractDeadlineControl();
			if(!contractdeadlinecontrol) {  // 不带出过期合同
				// The date is formatted and parsed back to drop the time of day. Because now is
				// today at 00:00, a contract whose enddate is today still satisfies enddate >= now
				// and is shown.
				Date now = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(new Date()), "yyyy-MM-dd");
				selectedEntryQfilter.and("enddate",">=",now);
			}
			//添加申请人过滤
			QFilter qFilter = PublicUpBillUtil.getPublicUpBillQfilter(ErCommonUtils.getPk(customParams.get("applier")),
					company, costCompany, "costcompany");
			Optional.ofNullable(qFilter).ifPresent(selectedEntryQfilter::and);
			
			BillList billList = this.getControl(entry);
			billList.setFilter(selectedEntryQfilter);
		}
	
	}

	/**
	 * Reads the company from the parent model and asks the system parameter. Any exception, such
	 * as a parent without that field, falls back to false, which in initialize also admits entries
	 * with a blank type.
	 */
	private boolean isFilterSup(IFormView parentView) {
		try {
			Long company = ErCommonUtils.getPk(parentView.getModel().getValue("company"));
			// 系统参数：外部供应商付款单据联查单据是否过滤
			return SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
		}catch (Exception e){
			return false;
		}
	}

	/**
	 * 条件增加，申请人与项目负责人
	 * 申请人为项目负责人加入过滤
	 * @param applierId
	 * @return
	 */
	private QFilter getProjectOwer(Long applierId) {
		// Matches rows where the person is among the project owners through the owner field's
		// FBASEDATAID_id, or where the person is the applier.
		QFilter qFilter = new QFilter("projectower.FBASEDATAID_id","in",applierId);
		qFilter.or("applier.id", "=", applierId);
		return qFilter;
	}
	/**
	 * Registers the buttons and the search box. The search listener is this plugin, so typing
	 * reaches click(MobileSearchTextChangeEvent).
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Container list = this.getControl("cardflexpanelap8");
		addClickListeners(new String[] { "cancel", "confrim" });
		MobileSearch mobileSearch = (MobileSearch)getView().getControl("mobilesearchap");
        mobileSearch.addMobileSearchTextChangeListener(this);
        this.addClickListeners(new String[] { "btn_reimburse", "cardflexpanelap8","billlistap"});
	}
	/**
	 * For confrim, checkUnit decides whether the rows go back. Then the data is returned, the
	 * parent view's actions are sent and this view closes, in that order, so the parent gets the
	 * rows before this form goes away.
	 */
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        Control menuItem = (Control) evt.getSource();
        String key = menuItem.getKey();
        BillList list; 
        ListSelectedRowCollection selectedRows;
        IFormView pView;
        switch (key) {
        case "confrim":
        	list  =  this.getControl(entry);
        	selectedRows =  list.getSelectedRows();
			pView = this.getView().getParentView();

        	// A failed unit check leaves the picker open with the current selection, so the user
        	// can change it.
        	if(!checkUnit(evt, selectedRows)) break;

			this.getView().returnDataToParent(selectedRows);
			this.getView().sendFormAction(pView);
        	this.getView().close();
            break;
        case "cancel":
          this.getView().close();
          break;
        case "cardflexpanelap8":
        	Object source = evt.getSource();
        	BillList control = this.getControl(entry);
        	break;
		default:break;
        }
    }
	/**
	 * Only confirm clicks from the two contract sources are checked here. setCancel(true) stops
	 * the confirm, so nothing is returned to the parent.
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		MobileFormShowParameter billShowParameter = (MobileFormShowParameter) getView().getFormShowParameter();
		Map<String, Object> customParams =  billShowParameter.getCustomParams() ;
		String sourceFormId = (String) customParams.get("sourceFormid");

		if(key.equals("confrim") && ("reimcontractBill".equals(sourceFormId) || "pubreimcontractBill".equals(sourceFormId)) ){
			BillList list  =  this.getControl(entry);
			ListSelectedRowCollection selectedRows =  list.getSelectedRows();
			IFormView pView = this.getView().getParentView();
			Long[] billsId = selectedRows.stream().map(b-> (Long)b.getPrimaryKeyValue()).toArray(Long[]::new);
			//关联项目,存在在途的报销单,不允许关联
			if(!"2".equals(ErStdConfig.getApplyprojectbillRelated())){ //借款单关联时
				EntityInfo prepayInfo =	new EntityInfo.Builder().entityName("er_prepaybill").
						entryName("expenseentryentity").sourceName("wbsrcbillid").build();
				// Bills in any of these statuses count as on-way.
				String OnWayCondition = "B,C,E,F";
				// The on-way query runs against prepay bills twice: first for contracts referenced
				// from expense entries by wbsrcbillid, then for those referenced from contract
				// entries by contractsid. A hit on either cancels the confirm.
				if(ContractUtil.getProjectHasOnWayBills(billsId,prepayInfo, OnWayCondition).size() >0){
					this.getView().showTipNotification(ResManager.loadKDString("合同正在预付的款项，不能进行关联。","PrePayBillEdit_1",
							"fi-er-formplugin",new Object[0]));
					evt.setCancel(true);
					return ;
				}
				prepayInfo =	new EntityInfo.Builder().entityName("er_prepaybill").
						entryName("contractentry").sourceName("contractsid").build();
				if(ContractUtil.getProjectHasOnWayBills(billsId,prepayInfo,OnWayCondition).size() >0){
					this.getView().showTipNotification(ResManager.loadKDString("合同正在预付的款项，不能进行关联。","PrePayBillEdit_1",
							"fi-er-formplugin",new Object[0]));
					evt.setCancel(true);
					return ;
				}
				
				 // Public reimbursement bills are checked in the same two ways only when the
				 // parent is a prepay bill.
				 if(ErEntityTypeUtils.isPrePayBill(pView.getEntityId())) { //对公付款申请单
					 prepayInfo =	new EntityInfo.Builder().entityName("er_publicreimbursebill").
							 entryName("expenseentryentity").sourceName("wbsrcbillid").build();
					 if(ContractUtil.getProjectHasOnWayBills(billsId,prepayInfo,OnWayCondition).size() >0){
						 this.getView().showTipNotification(ResManager.loadKDString("合同正在报销的款项，不能进行关联。","PrePayBillEdit_2",
								 "fi-er-formplugin",new Object[0]));
						 evt.setCancel(true);
						 return ;
					 }
					 prepayInfo =	new EntityInfo.Builder().entityName("er_publicreimbursebill").
							 entryName("contractentry").sourceName("contractsid").build();
					 if(ContractUtil.getProjectHasOnWayBills(billsId,prepayInfo,OnWayCondition).size() >0){
						 this.getView().showTipNotification(ResManager.loadKDString("合同正在报销的款项，不能进行关联。","PrePayBillEdit_2",
								 "fi-er-formplugin",new Object[0]));
						 evt.setCancel(true);
						 return ;
					 }
				 }
			}
			
			// Merges the selected contract ids with those already on the parent's contractentry.
			// If the union is not exactly one contract, or it is one but the only selected row has
			// no entry key, the parent's contract entries are deleted between beginInit and
			// endInit. Example: the parent holds contract 10 and the user picks 11, so the union
			// {10, 11} has size 2 and the entries are cleared; picking 10 again with an entry row
			// keeps them.
			Set<Long> billnocollect = selectedRows.stream().map(b-> (Long)b.getPrimaryKeyValue()).collect(Collectors.toSet());
			Set<Long> pbillnocollect = pView.getModel().getEntryEntity("contractentry").stream().map(b-> (Long)b.get("contractsid")).collect(Collectors.toSet());
			List<Long> entryidcollect = selectedRows.stream().map(b-> (Long)b.getEntryPrimaryKeyValue()).collect(Collectors.toList());
			billnocollect.addAll(pbillnocollect);
			if(billnocollect.size() !=1 || (billnocollect.size() == 1 && entryidcollect.size() == 1 && entryidcollect.get(0) == null) ) {
				pView.getModel().beginInit();
				pView.getModel().deleteEntryData("contractentry");
				pView.getModel().endInit();
			}
			
			
		}
		
	}

	/**选择多个往来单位一致的数据
	 * @param evt
	 * @param selectedRows
	 */
	private boolean checkUnit(EventObject evt, ListSelectedRowCollection selectedRows) {

		// Returns false when the list has no bound entity, and true for an empty selection or for
		// the two contract sources, whose checks happen in beforeClick. Otherwise it queries the
		// counterparty field of the selected rows: entry units by entry id for projectBill, and
		// supplier by bill id for contractBill.
		IFormView view = this.getView();
		MobileFormShowParameter billShowParameter = (MobileFormShowParameter)view.getFormShowParameter();
		Map<String, Object> customParams = billShowParameter.getCustomParams();
		String sourceFormId = (String) customParams.get("sourceFormid");

		String bindEntityId = this.<BillList>getControl(entry).getEntityId();
		if(bindEntityId == null) return false;
		if(selectedRows == null || selectedRows.isEmpty()) return true;
		String selectFieIds = "";
		QFilter entryQfilter = new QFilter("1","=",1);
		if(StringUtils.equals("projectBill",sourceFormId)) {
			selectFieIds = "expenseentryentity.entrywlunit";
			Long[] entityIds = selectedRows.stream()
					.map(row -> row.getEntryPrimaryKeyValue())
					.distinct()
					.toArray(Long[]::new);
			entryQfilter = new QFilter("expenseentryentity.id", "in", entityIds);
		}else if(StringUtils.equals("contractBill",sourceFormId)) {
			selectFieIds = "supplier";
			Long[] entityIds = selectedRows.stream()
					.map(row -> row.getPrimaryKeyValue())
					.distinct()
					.toArray(Long[]::new);
			entryQfilter = new QFilter("id", "in", entityIds);
		}else if(StringUtils.equals("reimcontractBill",sourceFormId) || StringUtils.equals("pubreimcontractBill",sourceFormId)){
			return true;
		}

		DynamicObjectCollection wlunits = QueryServiceHelper.query(bindEntityId, selectFieIds, new QFilter[]{entryQfilter});
		// Counts the distinct values of the single queried column. Example: selected entries with
		// units A, A and B give 2, so the tip shows and false is returned; an empty query result
		// gives 0 and also fails.
		boolean isSame = wlunits.stream().map(row -> row.get(0)).distinct().count() == 1;
		if(!isSame){
			view.showTipNotification(ResManager.loadKDString("往来单位不一致，请重新选择。", "UpDrawProjOrContMobPlugin_0",
					"fi-er-formplugin", new Object[0]));
			return false;
		}
		if(wlunits.size() > 0){
			if(StringUtils.equals("contractBill",sourceFormId))
				view.getParentView().getModel().setValue("billpayertype", "bd_supplier");
			// On success, the shared unit from the first row becomes the parent's deal unit. For
			// contractBill, the payer type is set to supplier first.
			ErCommonUtils.setDealUnit(view.getParentView(),(Long) wlunits.get(0).get(0));
		}
		return true;
	}

    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
         String serch = mobileSearchTextChangeEvent.getText();

         BillList billList = this.getControl(entry);
		// The searched field depends on the list's entity: billno for project bills,
		// contract.billno for contract pay items, and contractcode for contract bills.
		String searchFile = null;
		if ("er_applyprojectbill".equals(billList.getEntityId())) {
			searchFile = "billno";
		}else if ("pmbs_contractpayitem".equals(billList.getEntityId())){
			searchFile = "contract.billno";
		}else if ("er_contractbill".equals(billList.getEntityId())){
			searchFile = "contractcode";
		}
         // The previous term's like-filter is found by operator, field and exact "%term%" value,
         // then removed. Example: after a search for "A1", a search for "B2" on project bills
         // removes billno like %A1% and adds billno like %B2%.
         String lastSerch = getPageCache().get("lastSerch");
         if(lastSerch != null) {
             final String lastField = searchFile;
             final String lastValue = "%" + lastSerch + "%";
             billList.getQueryFilterParameter().getQFilters().removeIf(f -> "like".equalsIgnoreCase(f.getCP())
                     && Objects.equals(f.getProperty(), lastField) && lastValue.equals(f.getValue()));
             // Clearing the cache after removal means a following blank search finds nothing left
             // to remove and just refreshes.
             getPageCache().remove("lastSerch");
         }
         //将搜索的字符串放入查询条件中
         if(StringUtils.isBlank(serch)) {
             billList.refreshData();
         }else {
             // Each non-blank search replaces the previous search's like-filter in the list's
             // filter set. For an entity matching none of the three ids, the field name stays null.
             billList.getQueryFilterParameter().getQFilters().add(new QFilter(searchFile, "like","%"+serch+"%"));
             getPageCache().put("lastSerch", serch);
             billList.refreshData();
         }
    }

	@Override
	public void entryRowClick(RowClickEvent evt) {
		Object source = evt.getSource();
		//点击明细打开标准详情，区分点击合计行的情况
		boolean isEntryEntity = source instanceof Control && Objects.equals(((Control) source).getKey(), "entryentity");
		if (isEntryEntity) {
			FormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
			mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
			mobileFormShowParameter.setFormId("er_mytripstddetail_mb");
			// Passes the trip area id, and the trip area name becomes the caption of the floating
			// form.
			mobileFormShowParameter.setCustomParam("tripareaid", getModel().getValue("fld_tripareaid"));
			String tripareaname = (String) getModel().getValue("fld_tripareaname");
			mobileFormShowParameter.setCaption(tripareaname);
			//弹窗形式打开
			getView().showForm(mobileFormShowParameter);
		}
	}
	

}
