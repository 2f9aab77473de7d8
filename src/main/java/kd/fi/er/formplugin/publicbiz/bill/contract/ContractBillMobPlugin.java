/*
 * Drives the mobile contract bill form: it reacts to form lifecycle events, button clicks,
 * card-entry row clicks, field changes, row deletions and save, submit and copy operations. Most
 * of the work goes to ContractUtil and CommonViewControlUtil static helpers, which receive the
 * plugin's shared data model and view. Add buttons and row clicks open child pages through
 * addContractPartByHand, passing row -1 or the clicked row index and a page id. closedCallBack
 * matches the same ids to refresh the matching entry and its amount labels. The field-change
 * handler keeps derived amounts in step, such as percent × base / 100 rounded to the contract
 * currency precision.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.component.ApprovalRecord;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.field.writeoffmoney.ContractProjectWriteOffFields;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 合同申请单移动插件
 */
public class ContractBillMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

  /**
   * Key of the invoice toolbar, shown or hidden together with two attachment flex containers once
   * a payment plan page closes.
   */
  private static final String INVOICE_ATTACH_TOOLBAR = "invoicecloudtoolbar";
  private static Log logger = LogFactory.getLog(ContractBillMobPlugin.class);

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Every key registered here is dispatched in click, so a new button needs both a key here and
    // a case there.
    this.addClickListeners(new String[] {"btn_contractpart_add", "label_sign_delete",
        "label_sign_done", "image_sign_delete", "btn_plan_add",
        "btn_contractitem_add", "label_item_delete", "label_item_done",
        "btn_contractproject_add", "label_project_delete", "label_project_done",
        "label_exp_delete", "label_exp_done", "relationconpanelapl","flex_addcontractpart","addcontractpart"});
    // The four grids get row-click listeners, and each of their entry keys is handled in
    // entryRowClick, which casts the event source to CardEntry.
    AbstractGrid expenseGrid = this.getView().getControl("expenseentryentity");
    expenseGrid.addRowClickListener(this);
    AbstractGrid contractpartGrid = this.getView().getControl("contractpartyentry");
    contractpartGrid.addRowClickListener(this);
    AbstractGrid contractitemGrid = this.getView().getControl("termentry");
    contractitemGrid.addRowClickListener(this);
    AbstractGrid contractprojectGrid = this.getView().getControl("projectentryentity");
    contractprojectGrid.addRowClickListener(this);

  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // Currency, default party and write-off type are set on the fresh model before the plan entry
    // is cleared.
    ContractUtil.setCurrency(this.getModel());
    // 默认乙方企业
    ContractUtil.setDefaultParty(this.getView());
    ContractUtil.setWriteOffType(this.getModel());
    //新建时清除默认生成费用分摊页签
    if (this.getModel().getEntryRowCount("expenseentryentity") > 0) {
      this.getModel().deleteEntryData("expenseentryentity");
    }
  }

  @Override
  public void afterLoadData(EventObject e) {
    super.afterLoadData(e);
    // User info is written onto the view first, and then setFromStatus receives this plugin.
    CommonViewControlUtil.initViewUserInfo(getModel(), getView());
    CoreBaseBillServiceHelper.setFromStatus(this);
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    IDataModel dataModel = this.getModel();
    IFormView formView = this.getView();
    // The page id is cached only when the bill is opened from a parent view, and the parent can
    // then read it from its own page cache under "billPageId".
    if (formView.getParentView() != null) {
      String billPageId = formView.getPageId();
      IPageCache parentPageCache = formView.getParentView().getService(IPageCache.class);
      parentPageCache.put("billPageId", billPageId);
    }
    // 刷新联系人
    ContractUtil.refreshHeadContacts(formView, e);
    // 控制结束延期日期
    ContractUtil.controlEndDate(dataModel, dataModel.getValue("startdate"),
        this.getControl("enddate"));
    ContractUtil.controlEndDate(dataModel, dataModel.getValue("signdate"),
        this.getControl("changedate"));
    // 设置框架合同收款联动
    ContractUtil.setMobFrameworkcontractChange(dataModel, formView,
        (Boolean) dataModel.getValue("frameworkcontract"));
    // 设置金额控件
    DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
    // Both total labels are formatted with the header currency, which is read once above and used
    // for the expense and project entries alike.
    CommonViewControlUtil.setAmountToLabel(dataModel, formView, "expenseentryentity",
        "currexpenseamount", "label_exp_amount", currency);
    CommonViewControlUtil.setAmountToLabel(dataModel, formView, "projectentryentity",
        "projectwriteoffamount", "label_project_amount", currency);
    // 移动端新增逻辑p合作方基础页面规则
    ContractUtil.contractPageRules(dataModel, formView, "contractpartyentry", false);
    ContractUtil.contractPageRules(dataModel, formView, "termentry", false);
    ContractUtil.contractPageRules(dataModel, formView, "projectentryentity", false);

    // 移动控制预算
    DynamicObject companyObj = (DynamicObject) dataModel.getValue("company");
    // Company resolution: a missing company or a primary key of 0 falls back to the current
    // request's org id, so a new bill with no company still reads a budget parameter, from the
    // user's org.
    Long company = companyObj == null ? null : (Long) companyObj.getPkValue();
    if (company == null || company.compareTo(0L) == 0) {
      company = RequestContext.get().getOrgId();
    }
    // The budgeMsgControl parameter of the resolved company is passed to setBudgetShow together
    // with the visibility flag from isShowBudget, and -1 goes as the last argument.
    String budgeMsgValue = (String) ErCommonUtils.getEMParameter(company,
        "budgeMsgControl");
    // 预算显隐
    ContractUtil.setBudgetShow(dataModel, formView,
        BudgetCommonUtil.isShowBudget(formView.getEntityId(), company), budgeMsgValue, -1);
    // Lock and visibility of the leading fields depend on both detailtype and changetype.
    ContractUtil.setFirstFiledLockAndVisible((String) dataModel.getValue("detailtype"),
        (String) dataModel.getValue("changetype"), dataModel, formView);
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    IDataModel dataModel = this.getModel();
    IFormView formView = this.getView();
    Control control = (Control) evt.getSource();
    String key = control.getKey();
    // Both company checks run before the switch for every registered click, so while either
    // company is empty no child page opens and no entry state changes.
    if (getModel().getValue("company") == null) {
      formView.showErrorNotification(ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
          "ExpenseEntryMobPlugin_0", "fi-er-formplugin"));
      return;
    }
    if (getModel().getValue("costcompany") == null) {
      formView.showErrorNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
          "ExpenseEntryMobPlugin_1", "fi-er-formplugin"));
      return;
    }
    // Each "delete" label passes true and its matching "done" label passes false to
    // contractPageRules for the same entry, while add buttons open a child page with row -1, whose
    // id closedCallBack later matches.
    switch (key) {
      case "label_sign_delete":
        ContractUtil.contractPageRules(dataModel, formView, "contractpartyentry", true);
        break;
      case "label_sign_done":
        ContractUtil.contractPageRules(dataModel, formView, "contractpartyentry", false);
        break;
      // Three controls share the add-party path, so any of them opens the same party page.
      case "btn_contractpart_add":
      case "flex_addcontractpart":
      case "addcontractpart":
        ContractUtil.addContractPartByHand(dataModel, formView, this, -1, "er_contractpart_mb");
        break;
      case "label_item_delete":
        ContractUtil.contractPageRules(dataModel, formView, "termentry", true);
        break;
      case "label_item_done":
        ContractUtil.contractPageRules(dataModel, formView, "termentry", false);
        break;
      case "btn_contractitem_add":
        ContractUtil.addContractPartByHand(dataModel, formView, this, -1, "er_contractitem_mb");
        break;
      case "label_project_delete":
        ContractUtil.contractPageRules(dataModel, formView, "projectentryentity", true);
        break;
      case "label_project_done":
        ContractUtil.contractPageRules(dataModel, formView, "projectentryentity", false);
        break;
      case "btn_contractproject_add":
        // Only party rows whose contractparty is filled are counted, so two rows with empty party
        // names give an empty set, and the project page is blocked when isFilterBySup is true.
        DynamicObjectCollection partycoll = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("contractpartyentry");
        Set<DynamicObject> collect = partycoll.stream()
            .filter(v -> v.getDynamicObject("contractparty") != null).collect(Collectors.toSet());
        if (collect.size() == 0 && ContractUtil.isFilterBySup(dataModel)) {
          formView.showTipNotification(ResManager.loadKDString("请先选择签约方名称。", "ContractBillEdit_2",
              "fi-er-formplugin"));
          // Cancellation applies only when the event is a BeforeClickEvent, and for a plain click
          // the break alone stops the page from opening.
          if (evt instanceof BeforeClickEvent) {
            ((BeforeClickEvent) evt).setCancel(true);
          }
          break;
        }
        ContractUtil.addContractPartByHand(dataModel, formView, this, -1,
            "er_projectfromcontract_mb");
        break;
      case "label_exp_delete":
        ContractUtil.contractPageRules(dataModel, formView, "expenseentryentity", true);
        break;
      case "label_exp_done":
        ContractUtil.contractPageRules(dataModel, formView, "expenseentryentity", false);
        break;
      case "btn_plan_add":
        // A change bill opens the change variant of the plan page, and entryRowClick makes the
        // same choice for existing plan rows.
        if ("biztype_changebill".equals((String) dataModel.getValue("detailtype"))) {
          ContractUtil.addContractPartByHand(dataModel, formView, this, -1,
              "er_contractplan_change_mb");
        } else {
          ContractUtil.addContractPartByHand(dataModel, formView, this, -1, "er_contractplan_mb");
        }
        break;
      // 选择下游合同
      case "relationconpanelapl":
        // Opens the page for choosing downstream contracts, whose result closedCallBack converts
        // into contract relations.
        ContractUtil.addContractPartByHand(dataModel, formView, this, -1,
            "er_draw_concontract_mb");
        break;
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    IDataModel dataModel = this.getModel();
    IFormView formView = this.getView();
    // The same two-element array, view first and then the child page's return data, goes to both
    // extension hooks.
    Object[] parma = new Object[2];
    parma[0] = formView;
    parma[1] = closedCallBackEvent.getReturnData();
    // The flag defaults to TRUE and is replaced only when the before-hook returns a non-null first
    // value, so an empty result leaves every branch enabled.
    Boolean boo = Boolean.TRUE;
    List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(
        ErExtcaseEnum.ER_EXTCASE_BEFORECLOSEDCALLBACK,
        new Object[] {ContractBillMobPlugin.class, closedCallBackEvent.getActionId(), false, parma});
    if (!result.isEmpty() && result.get(0) != null) {
      boo = (Boolean) result.get(0);
    }
    // Only the party, term and plan branches check the flag, while the project-selection,
    // project-entry and downstream-contract branches run whatever the hook returns.
    if ("er_contractpart_mb".equalsIgnoreCase(actionId) && boo) {
      formView.updateView("contractpartyentry");
      // 删除项目分录
      ContractUtil.deleteProjectEntry(null, this.getModel());
      ContractUtil.contractPageRules(dataModel, formView, "contractpartyentry", false);
    } else if ("er_contractitem_mb".equalsIgnoreCase(actionId) && boo) {
      formView.updateView("termentry");
      ContractUtil.contractPageRules(dataModel, formView, "termentry", false);
    } else if ("er_projectfromcontract_mb".equalsIgnoreCase(actionId)) {
      // The project selection page returns selected list rows, which are handed with the source
      // entity er_applyprojectbill to callRleAfterClosedCallBack.
      ListSelectedRowCollection selectBill =
          (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
      String botpId = "1463763069426522112";
      ContractUtil.callRleAfterClosedCallBack(dataModel, formView, selectBill, "er_applyprojectbill",
          botpId, "er_projectfromcontract_mb");
    } else if ("er_contract_project_entry".equalsIgnoreCase(actionId)) {
      ContractUtil.contractPageRules(dataModel, formView, "projectentryentity", false);
      formView.updateView("projectentryentity");
      ContractUtil.setAmountToLabel(dataModel, formView, "projectentryentity",
          "projectwriteoffamount", "label_project_amount",
          (DynamicObject) dataModel.getValue("currency"));
    } else if (("er_contractplan_mb".equalsIgnoreCase(actionId)
        || "er_contractplan_change_mb".equalsIgnoreCase(actionId)) && boo) {
      // Sums are recalculated first so that the refreshed entry, both labels and the budget
      // display read the new totals.
      ContractUtil.calBillSumAmount(dataModel, formView);
      formView.updateView("expenseentryentity");
      ContractUtil.setAmountToLabel(dataModel, formView, "expenseentryentity", "currexpenseamount",
          "label_exp_amount", (DynamicObject) dataModel.getValue("currency"));
      ContractUtil.setAmountToLabel(dataModel, formView, "projectentryentity",
              "projectwriteoffamount", "label_project_amount", (DynamicObject) dataModel.getValue("currency"));
      ContractUtil.contractPageRules(dataModel, formView, "expenseentryentity", false);

      // 移动控制预算
      DynamicObject companyObj = (DynamicObject) dataModel.getValue("company");
      Long company = companyObj == null ? null : (Long) companyObj.getPkValue();
      if (company == null || company.compareTo(0L) == 0) {
        company = RequestContext.get().getOrgId();
      }
      String budgeMsgValue = (String) ErCommonUtils.getEMParameter(company,
          "budgeMsgControl");
      // 预算显隐
      ContractUtil.setBudgetShow(dataModel, formView,
          BudgetCommonUtil.isShowBudget(formView.getEntityId(), company), budgeMsgValue, -1);
      ContractUtil.setFirstFiledLockAndVisible((String) dataModel.getValue("detailtype"),
          (String) dataModel.getValue("changetype"), dataModel, formView);
      formView.updateView("costcompany");
      // The attachment toolbar is toggled only here, after a plan page closes.
      showIfInvoiceAttachToolbar();
    } else if ("er_draw_concontract_mb".equalsIgnoreCase(actionId)) {
      // The chosen upstream contracts are handed with source entity er_contractbill to the same
      // conversion helper used for projects.
      ListSelectedRowCollection selectBill =
          (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
      String botpId = "1443529768774768640";
      ContractUtil.callRleAfterClosedCallBack(dataModel, formView, selectBill, "er_contractbill",
          botpId, "er_draw_concontract_mb");
    }
    // The after-hook runs for every action id, including ones no branch matched, and it gets the
    // same parameter array.
    ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AFTERCLOSEDCALLBACK,
        new Object[] {ContractBillMobPlugin.class, closedCallBackEvent.getActionId(), false, parma});
  }

  private void showIfInvoiceAttachToolbar() {
    // The value is cast to the primitive boolean, and the toolbar and both flex containers share
    // one visibility state.
    boolean enable = (boolean) this.getModel().getValue("isenableinvoice");
    this.getView().setVisible(enable, new String[] { INVOICE_ATTACH_TOOLBAR, "attachflexleft", "attachflexright" });
  }

  @Override
  public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    // Only the plan entry has a pre-delete rule, and the other entries fall through the switch
    // without change.
    String entryName = e.getEntryProp().getName();
    int[] rowIndexs = e.getRowIndexs();
    IDataModel model = this.getModel();
    IFormView view = this.getView();
    switch (entryName) {
      // 收款计划前置校验
      case "expenseentryentity":
        // 框架合同简单模式，不控制
        if ((boolean) model.getValue("frameworkcontract")) {
          // A framework contract skips the check, so any plan row may be deleted.
          return;
        }
        // 变更时的收款计划变更分录不允许删除
        if (model.getValue("detailtype").equals("biztype_changebill")
            && model.getValue("itemfrom", rowIndexs[0]).equals("1")) {
          view.showTipNotification(
              ResManager.loadKDString("关联生成的分录行不允许删除。", "ContractBillEdit_1", "fi-er-formplugin"));
          e.setCancel(true);
          return;
        }
        break;
    }
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    // Write-off type is set again before binding, since a loaded bill does not go through
    // afterCreateNewData, where it is also set.
    ContractUtil.setWriteOffType(this.getModel());
  }

  @Override
  public void entryRowClick(RowClickEvent evt) {
    // 行点击分录后的效果
    CardEntry source = (CardEntry) evt.getSource();
    // The entry key of the clicked card selects the page, so the same page ids as the add buttons
    // are reused with the real row index instead of -1.
    String key = source.getEntryKey();
    IDataModel model = this.getModel();
    IFormView view = this.getView();
    switch (key) {
      case "contractpartyentry":
        // setAndGetSelectedRowEntryId is called for the clicked entry before the child page opens.
        ContractUtil.setAndGetSelectedRowEntryId(model, view, "contractpartyentry");
        ContractUtil.addContractPartByHand(model, view, this, evt.getRow(), "er_contractpart_mb");
        break;
      case "termentry":
        ContractUtil.setAndGetSelectedRowEntryId(model, view, "termentry");
        ContractUtil.addContractPartByHand(model, view, this, evt.getRow(), "er_contractitem_mb");
        break;
      case "projectentryentity":
        ContractUtil.setAndGetSelectedRowEntryId(model, view, "projectentryentity");
        // Project rows open a separate edit page, er_contract_project_entry, which has its own
        // branch in closedCallBack.
        ContractUtil.addContractPartByHand(model, view, this, evt.getRow(),
                "er_contract_project_entry");
        break;
      case "expenseentryentity":
        ContractUtil.setAndGetSelectedRowEntryId(model, view, "expenseentryentity");
        // As in click, a change bill opens the change plan page for an existing row.
        if ("biztype_changebill".equals((String) model.getValue("detailtype"))) {
          ContractUtil.addContractPartByHand(model, view, this, evt.getRow(),
              "er_contractplan_change_mb");
        } else {
          ContractUtil.addContractPartByHand(model, view, this, evt.getRow(), "er_contractplan_mb");
        }
        break;
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propName = e.getProperty().getName();
    // Only the first change in the set supplies the row index and new value, so a batch change is
    // handled as if just its first row changed.
    ChangeData[] valueSet = e.getChangeSet();
    int rowIndex = valueSet[0].getRowIndex();
    Object newValue = valueSet[0].getNewValue();
    IDataModel model = this.getModel();
    IFormView view = this.getView();
    // 付款百分比
    BigDecimal paypercent = BigDecimal.ZERO;
    // 金额
    BigDecimal expenseamount = BigDecimal.ZERO;
    // Write-off type and header currency are read before the switch, and only some branches use
    // them.
    String writeType = (String) model.getValue("writeofftype");
    DynamicObject currency = (DynamicObject) model.getValue("currency");
    switch (propName) {
      case "startdate":
        // 控制结束延期日期
        ContractUtil.controlEndDate(model, newValue, (DateEdit) this.getControl("enddate"));
        break;
      // 框架合同联动显隐
      case "frameworkcontract":
        ContractUtil.setMobFrameworkcontractChange(model, view, (Boolean) newValue);
        break;
      // 关联合同清空合同关联分录
      case "contractsconn":
        // Clearing the related-contracts text, null or empty, deletes every contractrelation row,
        // while a non-empty value leaves them.
        if (StringUtils.isEmpty((String) newValue)) {
          model.deleteEntryData("contractrelation");
        }
        break;
      // 合同金额发生更改时改变项目可执行金额/已警用金额
      case "contractamount":
        // A new contract amount refreshes the project write-off amounts and then the original
        // amounts.
        ContractUtil.refreshWriteOffAmount(model, ContractProjectWriteOffFields.getInstance());
        ContractUtil.refreshOriginalAmount(model, view);
        break;
      case "signdate":
        // bizdate follows signdate only when a date is set, so clearing the sign date keeps the
        // previous business date.
        if (newValue != null) {
          model.setValue("bizdate", newValue);
        }
        break;
      // 是否按比例付款发生改变时清零分摊基数及付款比例
      case "paybyrata":
        // Toggling pay-by-ratio in either direction zeroes both base amounts and then every plan
        // row's percent.
        model.setValue("prorataamount", BigDecimal.ZERO);
        model.setValue("proratataxamount", BigDecimal.ZERO);
        DynamicObjectCollection entryEntitys = model.getEntryEntity("expenseentryentity");
        if (entryEntitys.size() == 0) {
          // return ends the handler here, which has the same effect as break because nothing
          // follows the switch.
          return;
        }
        for (int i = 0; i < entryEntitys.size(); i++) {
          model.setValue("paypercent", BigDecimal.ZERO, i);
        }
        break;
      // 比例发生改变时改变分摊金额
      case "paypercent":
        DynamicObject contractcurrency = (DynamicObject) model.getValue("contractcurrency");
        // Precision comes from the contract currency, not the header currency, so an empty
        // contractcurrency cannot be handled here.
        int entryPrecision = contractcurrency.getInt("amtprecision");
        paypercent = (BigDecimal) newValue;
        // 分摊基数
        BigDecimal prorataamount = (BigDecimal) model.getValue("prorataamount");
        // Example: base 200 and percent 0.0125 give 2.5 / 100 = 0.025, and at precision 2
        // HALF_EVEN rounds it to 0.02 because the retained digit 2 is even.
        expenseamount = prorataamount.multiply(paypercent).divide(BigDecimal.valueOf(100),
            entryPrecision, RoundingMode.HALF_EVEN);
        model.setValue("expenseamount", expenseamount, rowIndex);
        break;
      case "prorataamount":
        // A new base recomputes every plan row with that row's own percent, by the same formula
        // and rounding as the paypercent case.
        DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
        if (entryEntity.size() == 0) {
          return;
        }
        DynamicObject contrpercy = (DynamicObject) model.getValue("contractcurrency");
        int precision = contrpercy.getInt("amtprecision");
        for (int i = 0; i < entryEntity.size(); i++) {
          DynamicObject rowData = entryEntity.get(i);
          paypercent = (BigDecimal) rowData.get("paypercent");
          // The base is read from the model for each row, and each result is written into that
          // row's expenseamount.
          expenseamount = ((BigDecimal) model.getValue("prorataamount")).multiply(paypercent)
              .divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_EVEN);
          model.setValue("expenseamount", expenseamount, i);
        }
        break;
      case "iscurrency":
        // Any change of the flag copies the header currency into contractcurrency, whether the
        // flag turned on or off.
        model.setValue("contractcurrency", model.getValue("currency"));
        break;
      case "projectwriteoffamount":
        // 根据核销金额改变核销原币金额
        if (writeType.equals("2")) {
          ContractUtil.changeOriWriteOffAmount((BigDecimal) newValue, rowIndex, model);
        }
        CommonViewControlUtil.setAmountToLabel(model, view, "projectentryentity",
            "projectwriteoffamount", "label_project_amount", currency);
        break;
      // 改变合同未付金额
      case "expnotpayamount":
        // The header unpaid amount is recalculated from expnotpayamount across the plan entry,
        // with AmountUtils.getEntryAmount reading the rows.
        model.setValue("notpayamount",
            AmountUtils.getEntryAmount(model, "expenseentryentity", "expnotpayamount"));
        break;
      // 当项目填报核销原币金额不为空时，需要改变核销金额
      case "oriprojectwriteoffamount":
        ContractUtil.refreshWriteOffCurrAmount(model, rowIndex, view);
        break;
      // 当计划金额发生变化改变项目可执行预算
      case "expenseamount":
        ContractUtil.refreshWriteOffAmount(model, ContractProjectWriteOffFields.getInstance());
        // After the write-off refresh, the row's new plan amount is copied into its original
        // unpaid amount.
        model.setValue("oriexpnotpayamount", newValue, rowIndex);
        break;
      case "billtaxamount":
        ContractUtil.refreshOriginalAmount(model, view);
        break;
      case "currexpenseamount":
        // The local-currency plan amount becomes the row's unpaid amount before write-offs and the
        // plan total label are refreshed.
        model.setValue("expnotpayamount", newValue, rowIndex);
        ContractUtil.refreshWriteOffAmount(model, ContractProjectWriteOffFields.getInstance());
        CommonViewControlUtil.setAmountToLabel(model, view, "expenseentryentity",
            "currexpenseamount", "label_exp_amount", currency);
        break;
      // 改变未付原币金额
      case "orinotpayamount":
        // Converts the new original unpaid amount with changerate and quotetype, rounding to the
        // header currency precision.
        model.setValue("notpayamount", AmountUtils.getCurrencyAmount((BigDecimal) newValue,
            (BigDecimal) model.getValue("changerate"), currency.getInt("amtprecision"),
            (String) model.getValue("quotetype")));
        break;
      case "changedate":
        Date signdate = (Date) model.getValue("signdate");
        Date changedate = (Date) newValue;
        // A missing sign or change date skips the check, and an earlier change date only shows a
        // tip while the entered value stays.
        if (signdate == null || changedate == null) {
          break;
        }
        if (changedate.before(signdate)) {
          view.showTipNotification(ResManager.loadKDString("变更日期不能早于签订日期。",
              "ContractUtil_38", "fi-er-business"));
        }
        break;
      case "currency":
        // Both total labels are re-rendered with the newly chosen header currency.
        ContractUtil.setAmountToLabel(model, view, "expenseentryentity",
            "currexpenseamount", "label_exp_amount",
            (DynamicObject) model.getValue("currency"));
        ContractUtil.setAmountToLabel(model, view, "projectentryentity",
            "projectwriteoffamount", "label_project_amount",
            (DynamicObject) model.getValue("currency"));
        break;
      case "contractparty":
        // A new party fills the row's phone, and deleteProjectEntry receives the old party before
        // partb is refreshed.
        ContractUtil.setTel(model, rowIndex);
        ContractUtil.deleteProjectEntry(valueSet[0].getOldValue(), model);
        view.updateView("partb");
        break;
      case "partytype":
        // Changing the party type clears the row's phone and calls deleteProjectEntry with the
        // previous value, as a party change does.
        ContractUtil.clearTel(model, rowIndex);
        ContractUtil.deleteProjectEntry(valueSet[0].getOldValue(), model);
        break;
    }
  }

  @Override
  public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    String entryName = e.getEntryProp().getName();
    IDataModel dataModel = this.getModel();
    IFormView formView = this.getView();
    DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
    switch (entryName) {
      case "projectentryentity":
        // After project rows are removed, write-off amounts and the project total label are
        // recomputed, and the entry returns to the non-delete state once it is empty.
        ContractUtil.refreshWriteOffAmount(dataModel, ContractProjectWriteOffFields.getInstance());
        CommonViewControlUtil.setAmountToLabel(dataModel, formView, "projectentryentity",
            "projectwriteoffamount", "label_project_amount", currency);
        if (dataModel.getEntryRowCount("projectentryentity") == 0) {
          ContractUtil.contractPageRules(dataModel, formView, "projectentryentity", false);
        }
        break;
      case "expenseentryentity":
        // Removing plan rows recalculates bill sums before both labels refresh, and the plan entry
        // is reset to the non-delete state when no rows remain.
        ContractUtil.calBillSumAmount(dataModel, formView);
        ContractUtil.setAmountToLabel(dataModel, formView, "expenseentryentity",
            "currexpenseamount", "label_exp_amount",
            (DynamicObject) dataModel.getValue("currency"));
        ContractUtil.setAmountToLabel(dataModel, formView, "projectentryentity",
                "projectwriteoffamount", "label_project_amount", (DynamicObject) dataModel.getValue("currency"));
        if (dataModel.getEntryRowCount("expenseentryentity") == 0) {
          ContractUtil.contractPageRules(dataModel, formView, "expenseentryentity", false);
        }
        break;
      case "contractpartyentry":
        // Removing any party row calls deleteProjectEntry with null, the same call made when the
        // party page closes.
        ContractUtil.deleteProjectEntry(null, this.getModel());
        break;
    }
  }

  @Override
  public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    // Clearing the whole project entry only resets its page state, without the amount refresh that
    // single-row deletion does.
    super.afterDeleteEntry(e);
    String entryName = e.getEntryProp().getName();
    IDataModel dataModel = this.getModel();
    IFormView view = this.getView();
    switch (entryName) {
      case "projectentryentity":
        ContractUtil.contractPageRules(dataModel, view, "projectentryentity", false);
        break;
    }
  }

  // 校验分摊金额是否超分
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    // Save and submit both recompute sums before the ratio-amount check, so the check sees totals
    // that include the latest plan edits.
    super.beforeDoOperation(args);
    String operateKey = ((FormOperate) args.getSource()).getOperateKey();
    IDataModel dataModel = this.getModel();
    IFormView view = this.getView();
    switch (operateKey) {
      case "save":
        ContractUtil.calBillSumAmount(dataModel, view);
        ContractUtil.contractPaybyrataCheckAmount(args, this.getModel(), this.getView());
        break;
      case "submit":
        ContractUtil.calBillSumAmount(dataModel, view);
        ContractUtil.contractPaybyrataCheckAmount(args, this.getModel(), this.getView());
        break;
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    // A failed or missing operation result skips all post-processing.
    super.afterDoOperation(afterDoOperationEventArgs);
    IOperationResult result = afterDoOperationEventArgs.getOperationResult();
    if (result == null || !result.isSuccess()) {
      return;
    }

    String key = afterDoOperationEventArgs.getOperateKey();
    IFormView view = this.getView();
    IFormView parentView = view.getParentView();
    switch (key) {
      case "submit":
        // On a successful submit, a parent view is closed and the action is sent to it.
        if (parentView != null) {
          view.getParentView().close();
          view.sendFormAction(view.getParentView());
        }
        BillShowParameter billShowParameter = (BillShowParameter)view.getFormShowParameter();

        // The bill list opens only for add-new, submit or edit status, and a null show parameter
        // or any other status returns here.
        if (billShowParameter == null || (billShowParameter.getBillStatus().getValue() != BillOperationStatus.ADDNEW.getValue()
                && billShowParameter.getBillStatus().getValue() != BillOperationStatus.SUBMIT.getValue()
                && billShowParameter.getBillStatus().getValue() != BillOperationStatus.EDIT.getValue())) {
          return;
        }
        // Opens the mobile list of this entity with the bos_moblist template and a need_refresh
        // flag of "Y".
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("formId", this.getView().getEntityId());
        paramMap.put("templateId", "bos_moblist");
        Map<String, Object> customParam = new HashMap<>(1);
        customParam.put("need_refresh","Y");
        paramMap.put("customParam", customParam);
        ShowPageUtils.showMobileBillList(paramMap,this);
        break;
      case "copy":
        // 清除复制后的审批记录
        if (parentView != null && StringUtils.equalsIgnoreCase(parentView.getEntityId(), "er_dlbill_tabap")) {
          ApprovalRecord approvalRecord =
              (ApprovalRecord) parentView.getControl("approvalrecordap");
          approvalRecord.setArData(null);
          parentView.updateView("approvalrecordap");
          view.sendFormAction(parentView);
        }
        break;
    }
  }
}
