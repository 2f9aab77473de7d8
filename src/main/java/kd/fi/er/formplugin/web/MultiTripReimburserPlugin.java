/*
 * Rebuilds the receipt-account entry of a trip reimbursement with one row per traveler when the
 * multravelersrecipt toolbar item is clicked. groupAmountByTravels walks the trip rows and skips
 * month-settlement detail rows. Each remaining amount goes to the row's only traveler, or to the
 * applier when no traveler is set, while rows with several travelers only register their travelers
 * with zero. buildMultiAccountEntry turns each person and amount into an account row from that
 * person's default account and converts the amount to the original currency. A later pass copies a
 * travel cost company from the detail rows onto each account row, and people without a default
 * account are reported in a confirm box.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.common.SettlementTypeEnum;

public class MultiTripReimburserPlugin extends AbstractBillPlugIn
{

  private static final String T_MAIN = "advcontoolbarap2";

  private static final String MULTRAVELERSRECIPT = "multravelersrecipt";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Needed so itemClick receives the multravelersrecipt item from this toolbar.
    this.addItemClickListeners(new String[]{"advcontoolbarap2"});
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);

    if (StringUtils.equals(MULTRAVELERSRECIPT, evt.getItemKey())) {
      // Clearing first keeps repeated clicks from stacking duplicate account rows.
      deleteOldReciptInformation();
      queryAlltripInformationAndAddReciptInformation();
    }
  }

  private void queryAlltripInformationAndAddReciptInformation() {

    // The applier is the fallback receiver for a trip or detail row with no traveler.
    DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");

    // The first map holds summed amounts of travelers who were alone on a row; the second holds
    // zero for travelers on shared rows.
    Map<Long, BigDecimal> reimburserAmountMaps = new HashMap<>(2);
    Map<Long, BigDecimal> noAmountMaps = new HashMap<>(2);
    //获取每个出差人的金额信息
    groupAmountByTravels(applier, reimburserAmountMaps, noAmountMaps);

    //另外放入一些无金额的数值
    noAmountMaps.forEach(reimburserAmountMaps::putIfAbsent);

    //遍历收款信息
    List<Long> reimburseIds = new ArrayList<>(2);
    // After the putIfAbsent merge, a person keeps any summed amount and people only seen on shared
    // rows get zero; e.g. A alone on a 300 row and with B on a 500 row gives A→300 and B→0, so the
    // 500 is credited to nobody. Rows are created in HashMap order, and a false result records the
    // id for the warning.
    reimburserAmountMaps.forEach((reimburserId, approveCurrAmount) -> {
      if (!buildMultiAccountEntry(reimburserId, approveCurrAmount)) {
        reimburseIds.add(reimburserId);
      }
    });

    //查询出差信息出差人所对应的成本公司
    DynamicObjectCollection tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");

    // Maps each traveler id to a cost company. The first detail row with a cost company that names
    // a traveler wins, because later ones are filtered out when a company is already set.
    Map<Long, DynamicObject> payerIdMapAccCostCompany = new HashMap<>(reimburserAmountMaps.size());

    tripEntry.stream().forEach(card -> {
      DynamicObjectCollection detailEntry = card.getDynamicObjectCollection("entryentity");
      detailEntry.stream().forEach(row -> {
        DynamicObject accCostCompany = row.getDynamicObject("travelcostcompany");
        // Rows without a cost company are skipped, so they never claim a traveler in the map.
        if (accCostCompany == null) return;
        Map<Long, DynamicObject> map = row.getDynamicObjectCollection("trip2travelers").stream()
            .filter(Objects::nonNull)
            .collect(Collectors.toMap(traver -> traver.getLong("fbasedataid_id"), traver -> accCostCompany, (v1, v2) -> accCostCompany));
        map.entrySet().stream().filter(entry -> payerIdMapAccCostCompany.get(entry.getKey()) == null).forEach(entry -> {
          DynamicObject object = payerIdMapAccCostCompany.put(entry.getKey(), entry.getValue());
        });
      });
    });

    DynamicObjectCollection accEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry");
    IntStream.range(0, accEntry.size()).forEach(idx ->
    {
      // The person id is read through the payer base data's own payer field and matched against
      // the traveler ids collected above; unmatched rows keep their current acccostcompany.
      Long payerId = accEntry.get(idx).getDynamicObject("payer").getDynamicObject("payer").getLong("id");
      if (payerIdMapAccCostCompany.get(payerId) != null) {
        // The value is written on the row object rather than through model.setValue, so that row's
        // control is refreshed with updateView.
        accEntry.get(idx).set("acccostcompany", payerIdMapAccCostCompany.get(payerId));
        this.getView().updateView("acccostcompany", idx);
      }
    });

    showConfirm(reimburseIds);
  }

  /**
   * 以人为单位累计核销金额
   *
   * @param applier 分录已经选择出差人，默认为申请人
   */
  protected void groupAmountByTravels(DynamicObject applier, Map<Long, BigDecimal> reimburserAmountMaps, Map<Long, BigDecimal> noAmountMaps) {
    // In the new layout each detail row has its own travelers and amount. In the old layout all
    // non-month-settlement amounts of a trip are summed for the trip's travelers, e.g. detail rows
    // of 100, 50 (month settlement) and 30 credit 130.
    if (DailyBillServiceHelper.isNewTripReim(this.getModel())) {
      DynamicObjectCollection tripEntryDOs = this.getModel().getEntryEntity("tripentry");
      for (DynamicObject tripEntry : tripEntryDOs) {
        DynamicObjectCollection entries = tripEntry.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
          if (SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(entry.getString("settlementtype"))) {
            continue;
          }
          DynamicObjectCollection travelers = entry.getDynamicObjectCollection("trip2travelers");
          BigDecimal tripApproveAmount = entry.getBigDecimal("entryappamount");
          addValueToMap(applier, reimburserAmountMaps, noAmountMaps, travelers, tripApproveAmount);
        }
      }
    } else {
      DynamicObjectCollection tripEntryDOs = this.getModel().getEntryEntity("tripentry");
      for (DynamicObject tripEntry : tripEntryDOs) {
        DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
        DynamicObjectCollection entries = tripEntry.getDynamicObjectCollection("entryentity");
        // A one-element array holds the running sum because the lambda cannot reassign a local
        // variable.
        BigDecimal[] tripApproveAmount = {BigDecimal.ZERO};
        entries.stream().filter(e -> !SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(e.getString("settlementtype"))).forEach(e -> {
          tripApproveAmount[0] = tripApproveAmount[0].add(e.getBigDecimal("entryappamount"));
        });
        addValueToMap(applier, reimburserAmountMaps, noAmountMaps, travelers, tripApproveAmount[0]);
      }
    }
  }

  /**
   * 将金额累计到对应的人员Map中
   */
  protected void addValueToMap(DynamicObject applier, Map<Long, BigDecimal> reimburserAmountMaps, Map<Long, BigDecimal> noAmountMaps, DynamicObjectCollection travelers, BigDecimal tripApproveAmount) {
    // With several travelers, no amount is credited and each traveler is only registered with
    // zero; duplicate ids keep the first entry.
    if (travelers.size() > 1) {
      Map<Long, BigDecimal> tripNoAmountMap = travelers.stream().filter(Objects::nonNull).map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toMap(e -> e, e -> (BigDecimal.ZERO), (e1, e2) -> e1));
      noAmountMaps.putAll(tripNoAmountMap);
    } else {
      Long reveiverId;
      if (travelers.isEmpty()) {
        // With no traveler the applier's primary key is cast to Long and receives the amount.
        reveiverId = (Long) applier.getPkValue();
      } else {
        reveiverId = travelers.get(0).getLong("fbasedataid_id");
      }
      // Amounts accumulate per person across rows, e.g. 200 then 150 for the same id gives 350.
      if (reimburserAmountMaps.get(reveiverId) != null) {
        reimburserAmountMaps.put(reveiverId, reimburserAmountMaps.get(reveiverId).add(tripApproveAmount));
      } else {
        reimburserAmountMaps.put(reveiverId, tripApproveAmount);
      }
    }
  }

  /**
   * 查询员工账号为null或为空的人员,提供给操作者提供对应人员的信息
   */
  protected void showConfirm(List<Long> reimburseIds) {
    if (!reimburseIds.isEmpty()) {
      Map<Object, DynamicObject> userArray = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", reimburseIds)});
      if (userArray != null && userArray.size() > 0) {
        List<String> userNameList = new ArrayList<>(userArray.size());
        for (Map.Entry<Object, DynamicObject> entry : userArray.entrySet()) {
          DynamicObject dynamicObject = entry.getValue();
          userNameList.add(dynamicObject.getLocaleString("name").getLocaleValue());
        }

        // The names are formatted through the list's toString, so two users appear as "[A, B]" in
        // the message.
        getView().showConfirm(String.format(ResManager.loadKDString("%s未自动产生收款信息，请手工添加。", "MultiTripReimburserPlugin_0", "fi-er-formplugin"), userNameList), MessageBoxOptions.OK);
      }
    }
  }

  /**
   * 获取行程分录中的出差人
   */
  protected DynamicObjectCollection getTravels(DynamicObject tripEntry) {
    DynamicObjectCollection travels = null;
    // In the new layout the first detail row's trip2travelers collection is taken and the
    // travelers of later rows are added to it; with no detail rows the result is null.
    if (DailyBillServiceHelper.isNewTripReim(this.getModel())) {
      DynamicObjectCollection entries = tripEntry.getDynamicObjectCollection("entryentity");
      for (DynamicObject entry : entries) {
        DynamicObjectCollection trip2travelers = entry.getDynamicObjectCollection("trip2travelers");
        if (travels == null) {
          travels = trip2travelers;
        } else {
          travels.addAll(trip2travelers);
        }
      }
    } else {
      travels = tripEntry.getDynamicObjectCollection("travelers");
    }

    return travels;
  }

  private boolean buildMultiAccountEntry(Long reimburserId, BigDecimal approveCurrAmount) {
    IDataModel model = this.getModel();
    List<DynamicObject> defaultAccounts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(reimburserId, null, false);
    // False means no row was created, and the caller then lists this person in the warning.
    if (defaultAccounts == null || defaultAccounts.isEmpty()) {
      return false;
    }
    DynamicObject defaultAccount = defaultAccounts.get(0);
    if (null == defaultAccount) {
      return false;
    }
    int rowIndex = model.createNewEntryRow("accountentry");
    CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccount);
    Map<String, Object> currencyMap = AmountChangeUtil.getCurrencyPayerAndParam(model, rowIndex, reimburserId);
    // The original-currency amount is derived from the local amount, the currency data and the
    // row's accquotetype, which fillAccountEntry has just populated.
    BigDecimal approveOriAmount = AmountChangeUtil.getOriAmount(approveCurrAmount, currencyMap, (String) model.getValue("accquotetype", rowIndex));
    model.setValue("accountcurrency", currencyMap.get("currencyId"), rowIndex);
    model.setValue("accexchangerate", currencyMap.get("exchangeRate"), rowIndex);
    // Receive and not-yet-paid amounts start equal, both in local and in original currency.
    model.setValue("receiveamount", approveCurrAmount, rowIndex);
    model.setValue("orireceiveamount", approveOriAmount, rowIndex);
    model.setValue("accnotpayamount", approveCurrAmount, rowIndex);
    model.setValue("oriaccnotpayamount", approveOriAmount, rowIndex);
    return true;
  }

  /**
   * 删除原有出差人收款信息
   */
  private void deleteOldReciptInformation() {
    this.getModel().deleteEntryData("accountentry");
  }

}
