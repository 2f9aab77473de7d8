/*
 * Builds the receipt-account entry of a trip request from the travelers named in its trip rows
 * when the multravelersrecipt toolbar item is clicked. itemClick first clears accountentry, and
 * mulTravelersReceive then collects the distinct traveler ids. For each id it looks up a default
 * account and adds one account row with zero amounts, taking the currency and exchange rate from
 * AmountChangeUtil. Travelers without a usable account are collected and named in a confirm box by
 * showConfirm. New bills are passed to CommonServiceHelper.setIsMulTravelers together with the
 * view.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;

public class MultiPayeeTripReqPlugin extends AbstractBillPlugIn
{

  private static final String T_MAIN = "advcontoolbarap2";

  private static final String MULTRAVELERSRECIPT = "multravelersrecipt";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Without this registration, itemClick never receives the multravelersrecipt item from this
    // toolbar.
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
      // Clearing first means repeated clicks rebuild the entry instead of appending a second set
      // of rows.
      deleteOldReciptInformation();
      mulTravelersReceive();
    }
  }

  /**
   * 多出差人收款信息
   */
  private void mulTravelersReceive() {
    IDataModel model = this.getModel();
    DynamicObject dataEntity = model.getDataEntity(true);
    DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
    HashSet<Long> idSet = new HashSet<>();
    HashSet<Long> errIdSet = new HashSet<>();
    for (DynamicObject entry : tripEntry) {
      DynamicObjectCollection travelers = entry.getDynamicObjectCollection("travelers");
      for (DynamicObject traveler : travelers) {
        // The set collapses a traveler listed on several trips into one id, so each person gets at
        // most one account row.
        idSet.add(ErCommonUtils.getPk(traveler.getDynamicObject("fbasedataid")));
      }
    }
    // A null id is dropped so it never reaches the account lookup.
    idSet.remove(null);
    for (Long travelerId : idSet) {
      // Only the first default account is used; a null list, an empty list or a null first element
      // all put the person into errIdSet.
      List<DynamicObject> defaultAccounts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(travelerId, null, false);
      if (defaultAccounts == null || defaultAccounts.isEmpty()) {
        errIdSet.add(travelerId);
        continue;
      }
      DynamicObject defaultAccount = defaultAccounts.get(0);
      if (null == defaultAccount) {
        errIdSet.add(travelerId);
      } else {
        // Each new row is filled from the account first, and only then are its currency, rate and
        // four amount fields set for that row index.
        int rowIndex = model.createNewEntryRow("accountentry");
        CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccount);
        Map<String, Object> currencyMap = AmountChangeUtil.getCurrencyPayerAndParam(model, rowIndex, travelerId);
        model.setValue("accountcurrency", currencyMap.get("currencyId"), rowIndex);
        model.setValue("accexchangerate", currencyMap.get("exchangeRate"), rowIndex);
        model.setValue("receiveamount", BigDecimal.ZERO, rowIndex);
        model.setValue("orireceiveamount", BigDecimal.ZERO, rowIndex);
        model.setValue("accnotpayamount", BigDecimal.ZERO, rowIndex);
        model.setValue("oriaccnotpayamount", BigDecimal.ZERO, rowIndex);
      }
    }
    // 单条明细核销金额则需要填充到明细核销金额中
    int entryRowCount = model.getEntryRowCount("accountentry");
    if (entryRowCount == 1) {
      // The amount is kept, reset to zero inside beginInit and endInit, then set back, so the last
      // setValue is a change from zero to the original value rather than a no-op; whatever reacts
      // to approveamount changes therefore runs again now that exactly one account row exists.
      BigDecimal approveamount = dataEntity.getBigDecimal("approveamount");
      model.beginInit();
      model.setValue("approveamount", BigDecimal.ZERO);
      model.endInit();
      model.setValue("approveamount", approveamount);
    }
    showConfirm(errIdSet);
  }

  /**
   * 查询员工账号为null或为空的人员,提供给操作者提供对应人员的信息
   */
  protected void showConfirm(Set<Long> reimburseIds) {
    // An empty set or a cache result with no users shows nothing; otherwise names are joined with
    // a full-width comma and the last comma is removed, e.g. users A and B give "A，B".
    if (!reimburseIds.isEmpty()) {
      Map<Object, DynamicObject> userArray = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", reimburseIds)});
      if (userArray != null && !userArray.isEmpty()) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Object, DynamicObject> entry : userArray.entrySet()) {
          DynamicObject dynamicObject = entry.getValue();
          builder.append(dynamicObject.getLocaleString("name").getLocaleValue()).append('，');
        }
        builder.deleteCharAt(builder.lastIndexOf("，"));
        getView().showConfirm(String.format(ResManager.loadKDString("%s未自动产生收款信息，请手工添加。", "MultiTripReimburserPlugin_0", "fi-er-formplugin"), builder), MessageBoxOptions.OK);
      }
    }
  }

  /**
   * 删除旧的收款信息
   */
  private void deleteOldReciptInformation() {
    this.getModel().deleteEntryData("accountentry");
  }

}
