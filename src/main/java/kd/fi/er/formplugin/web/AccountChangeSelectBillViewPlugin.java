/*
 * Lists the account entries of expense bills whose applier matches the parent form's applier and
 * that can still be account-changed, then returns the rows the user picks to the parent form.
 * afterBindData loads travel reimbursement bills first. The "switch" button reloads the grid for
 * the bill type in the "billType" field, and the page cache key "switch" remembers the last loaded
 * type so that a repeated click does nothing. refreshEntry queries the entries, removeRepeatBill
 * drops unsuitable ones, and the grid rows are reused, added or trimmed to match. On "btnok",
 * getAllSelectRows groups the chosen rows by bill type for the parent.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErChangeAccountConvertUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 账户变更选单页面
 */
public class AccountChangeSelectBillViewPlugin extends AbstractFormPlugin {

  @Override
  public void registerListener(EventObject e) {
    // Both controls are handled in click, which dispatches on the control key.
    this.addClickListeners("switch", "btnok");
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);

    //默认加载差旅报销单
    this.refreshEntry("er_tripreimbursebill");
    // Records the loaded type so that a later "switch" click can see whether the chosen type
    // differs.
    getPageCache().put("switch", "er_tripreimbursebill");
  }

  private void refreshEntry(String billType) {
    // The copy loop below writes each selected column to the grid row under the same name, so
    // every alias here (sourcebillid, sourceentryid, row, currency, amount, and the rest) needs a
    // matching field in entryentity.
    String filedS =
        "billno, description,billstatus, id as sourcebillid,  "
            + " accountentry.id as sourceentryid, accountentry.seq as row, accountentry.payertype as payertype, "
            + " accountentry.payername as payername, accountentry.payeraccount as payeraccount,"
            + "accountentry.accountcurrency as currency,accountentry.orireceiveamount as amount,accountentry.buildedamount as buildedamount";

    // Reads the applier from the parent view's model, so this form only works when opened from a
    // parent that has an "applier" field.
    QFilter commontQfilter =
        new QFilter("applier.id", "=",
            ErCommonUtils.getPk(this.getView().getParentView().getModel().getValue("applier")));

    /**
     * 单据状态为“F”且已生成金额为0，或单据状态为“E”
     */
    QFilter originQfilter =
        new QFilter("billstatus", "=", "F")
            .and("accountentry.buildedamount", "=", 0).or("billstatus", "=", "E");

    commontQfilter.and(originQfilter);

    /**
     * 父页面已经选择的分录不再加载
     */
    List<Long> existEntryIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam(billType);
    // The parent passes, under a custom parameter keyed by bill type, the entry ids it already
    // holds; these are excluded so an entry cannot be picked twice.
    if (existEntryIds != null && !existEntryIds.isEmpty()) {
      commontQfilter.and(new QFilter("accountentry.id", "not in", existEntryIds));
    }

    // Applies per-type changes; for public reimbursement bills this replaces the status and
    // built-amount conditions added above.
    commontQfilter = qfilterPostProcess(billType, commontQfilter);
    DynamicObjectCollection records =
        QueryServiceHelper.query(billType, filedS, new QFilter[]{commontQfilter});

    //去除已存在变更单或不满足条件的单据
    removeRepeatBill(records, billType);

    // 先获取当前面板已有的数据，如果数据不足够则新增
    DynamicObjectCollection entry =
        this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

    // Returning here also keeps records.get(0) below from running on an empty result.
    if (records.isEmpty()) {
      /**
       * 清空分录
       */
      this.getModel().deleteEntryData("entryentity");
      return;
    }

    // Each distinct currency id is loaded once from the cache, because the query returns only the
    // id while the grid row needs the currency object.
    Long[] currencyId =
        records.stream().map(record -> record.getLong("currency")).distinct()
            .toArray(Long[]::new);

    Map<Object, DynamicObject> currencyMap =
        BusinessDataServiceHelper.loadFromCache(currencyId, "bd_currency");

    // Drops surplus rows left from an earlier load; for example, 5 existing rows and 3 records
    // give index {3, 4}, so rows 3 and 4 are deleted.
    if (entry.size() > records.size()) {
      int[] index = IntStream.range(records.size(), entry.size()).toArray();
      this.getModel().deleteEntryRows("entryentity", index);
    }

    // All records share the query's column set, so the first record's properties serve for every
    // row.
    DataEntityPropertyCollection properties = records.get(0).getDataEntityType().getProperties();

    for (int i = 0; i < records.size(); i++) {
      DynamicObject record = records.get(i);
      DynamicObject row;
      // Existing rows are overwritten in place and new rows are appended only past the current
      // end.
      if (i >= entry.size()) {
        row = entry.addNew();
      } else {
        row = entry.get(i);
      }

      for (IDataEntityProperty property : properties) {
        String propName = property.getName();
        if (StringUtils.equals("currency", propName)) {
          row.set(propName, currencyMap.get(record.get(propName)));
          continue;
        }
        row.set(propName, record.get(propName));
      }
    }

    // Fills in the referenced data of every grid row so that the display fields of base-data
    // columns resolve before the view is refreshed.
    BusinessDataReader.loadRefence(entry.toArray(new DynamicObject[entry.size()]),
        entry.getDynamicObjectType());

    this.getView().updateView("entryentity");
  }

  private QFilter qfilterPostProcess(String billType, QFilter qFilter) {

    // 差旅申请单只取需借款的单据
    if (ErEntityTypeUtils.isTripReqBill(billType)) {
      // Travel request bills are further limited to those marked as needing a loan.
      return qFilter.and("isloan", "=", Boolean.TRUE);
    }

    // 对公报销单：屏蔽原有的状态及已生成金额条件，只按单据状态为E或F过滤
    if (ErEntityTypeUtils.isPublicReimburseBill(billType)) {
      // The joined text is "billstatus,accountentry.buildedamount"; a nested condition is masked
      // when its property name occurs inside that text.
      String removeNestFilters = String.join(",", "billstatus", "accountentry.buildedamount");
      qFilter.getNests(true).stream()
              .filter(nest -> removeNestFilters.contains(nest.getFilter().getProperty()))
              .forEach(QFilter.QFilterNest::maskCurrent);

      // Once those nests are masked, status E or F is the only remaining status rule for this
      // type.
      qFilter.and(new QFilter("billstatus", "=", "E").or(new QFilter("billstatus", "=", "F")));

      return qFilter;
    }

    return qFilter;
  }

  @Override
  public void click(EventObject evt) {
    Control source = (Control) evt.getSource();

    String key = source.getKey();

    IFormView view = this.getView();

    String billType = (String) this.getModel().getValue("billType");

    switch (key) {
      case "switch":
        String preBiiType = this.getPageCache().get("switch");
        // Clicking "switch" without changing the bill type keeps the current grid and its
        // selection.
        if (StringUtils.equals(preBiiType, billType)) {
          return;
        }

        this.refreshEntry(billType);
        this.getPageCache().put("switch", billType);
        break;
      case "btnok":
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectRow = entryGrid.getSelectRows();

        // With no row selected, the user gets an error and the form stays open.
        if (selectRow.length == 0) {
          this.getView().showErrorNotification(ResManager.loadKDString("请选择至少一行数据。",
              "AccountChangeSelectBillViewPlugin_1", "fi-er-formplugin", new Object[0]));
          return;
        }

        // The map is keyed by bill type; sendFormAction then pushes the returned data to the
        // parent before this form closes.
        view.returnDataToParent(this.getAllSelectRows(selectRow));

        view.sendFormAction(view.getParentView());
        view.close();
        break;
      default:
        break;
    }
  }

  /**
   * Builds one selected-row collection per bill type. rowKey counts across the whole selection in
   * order, not per type; for example, selected rows 2, 5 and 7 with types A, B and A give A the
   * keys 0 and 2 and give B the key 1. Page index is always 0.
   */
  private Map<String, ListSelectedRowCollection> getAllSelectRows(int[] rowIndexs) {
    IDataModel model = this.getModel();
    Map<String, ListSelectedRowCollection> returnData = new HashMap<String, ListSelectedRowCollection>();

    // 索引为第几个选中的数据
    int index = 0;
    for (int i : rowIndexs) {
      String formType = (String) model.getValue("billType", i);
      ListSelectedRowCollection listSelectedRowCollection = returnData.get(formType);

      if (listSelectedRowCollection == null) {
        listSelectedRowCollection = new ListSelectedRowCollection();
        returnData.put(formType, listSelectedRowCollection);
      }

      ListSelectedRow listSelectedRow =
          new ListSelectedRow(
              Long.valueOf((String) model.getValue("sourcebillid", i)),
              Boolean.valueOf(true));

      listSelectedRow.setBillNo((String) model.getValue("billno", i));
      listSelectedRow.setEntryEntityKey("accountentry");
      listSelectedRow.setEntryPrimaryKeyValue(
          Long.parseLong((String) model.getValue("sourceentryid", i)));
      listSelectedRow.setPageIndex(0);
      listSelectedRow.setRowKey(index++);
      listSelectedRow.setFormID(formType);
      listSelectedRowCollection.add(listSelectedRow);
    }

    return returnData;
  }

  /**
   * 去除已存在有效变更单或不满足条件的单据
   */
  private void removeRepeatBill(DynamicObjectCollection records, String billType) {
    // One id per record, so a bill with several entries appears more than once.
    Long[] billIDs =
        records.stream().map(record -> record.getLong("sourcebillid"))
            .toArray(Long[]::new);

    // The table id of the change bill's "originalentry" entry limits the tracked links to those
    // that reach that entry.
    Long tableID =
        EntityMetadataCache.loadTableDefine("er_accountchangebill", "originalentry")
            .getTableId();

    // Loads the downstream rows generated from these bills through the bill-conversion tracker.
    List<BFRow> bfRows =
        BFTrackerServiceHelper.loadTargetRowIds(billType, billIDs, null);

    Set<Long> exsitPushEntry =
        bfRows.stream().filter(bfRow -> bfRow.getId().getTableId().compareTo(tableID) == 0)
            .map(bfRow -> bfRow.getId().getEntryId())
            .collect(Collectors.toSet());

    QFilter qFilter = new QFilter("originalentry.id", "in", exsitPushEntry);
    qFilter.and("billstatus", "not in", new String[]{"E", "I"});

    DynamicObjectCollection exsitChangeBill =
        QueryServiceHelper.query("er_accountchangebill",
            "originalentry.sourceentryid", new QFilter[]{qFilter});

    Set<Long> sourceEntryIds =
        exsitChangeBill.stream()
            .map(row -> Long.valueOf(row.getString("originalentry.sourceentryid")))
            .collect(Collectors.toSet());

    // Drops every entry that already has a blocking change bill.
    records.removeIf(row -> sourceEntryIds.contains(row.getLong("sourceentryid")));

    // 对公报销单：按下游单据关联情况及单据状态、已生成金额进一步过滤
    if (ErEntityTypeUtils.isPublicReimburseBill(billType)) {
      ErChangeAccountConvertUtils.PublicReimBurseBFRowDataHandler handler =
              ErChangeAccountConvertUtils.PublicReimBurseBFRowDataHandlerBuilder()
              .setBFRow(bfRows)
              .build();

      Map<Long, List<Long>> finApbill = handler.getFinApbill();
      Set<Long> ApplyPayBill = handler.getAccountEntryAssociateWithApplyPayBill();
      // Rules in order: a bill linked to a payable bill is removed; status E is kept; a zero built
      // amount is kept only with status F; status F with a non-zero built amount is kept only when
      // the entry is linked to a payment application. Example: status F, built amount 100, entry
      // not linked, so the row is removed.
      records.removeIf(row -> {
        // 已关联应付单的单据去除
        if (!finApbill.isEmpty() && finApbill.containsKey(row.getLong("sourcebillid"))) {
          return true;
        }

        String billstatus = row.getString("billstatus");
        if ("E".equals(billstatus)) {
          return false;
        }

        BigDecimal buildedamount = row.getBigDecimal("buildedamount");
        boolean waitPayBillStatus = "F".equals(billstatus);
        // A missing built amount counts as zero.
        boolean buildeAmountEqZero = (buildedamount == null? BigDecimal.ZERO : buildedamount)
                .compareTo(BigDecimal.ZERO) == 0;

        if (buildeAmountEqZero) {
          return !waitPayBillStatus;
        }

        if (waitPayBillStatus
                && !ApplyPayBill.isEmpty()
                && ApplyPayBill.contains(row.getLong("sourceentryid"))) {
          return false;
        }

        return waitPayBillStatus;
      });
    }
  }
}
