/*
 * Handles the multi-currency automatic receipt toolbar button. It first checks whether the bill
 * may use it. It then asks the subclass for amounts grouped by currency and rebuilds the account
 * entry from them. fillAcctEntry clears the account rows and loads the applier's own payer
 * accounts grouped by currency. It then writes one row per currency that has an account. Amounts
 * in currencies without an account are folded into one shared row in the bill currency at rate 1,
 * and their names are reported. Subclasses supply the amount map and the name of the loan
 * write-off entry.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 *  多币种自动收款
 */
abstract class AbstractMultiCurrencyAutoPayPlugin extends AbstractFormPlugin {

	/**
	 * Compared case-insensitively with the clicked item key, so any other toolbar item passes
	 * through after the super call.
	 */
	private static final String MULTICURRENCYPAY_BTN = "multicurrencyautopay";

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (StringUtils.equalsIgnoreCase(MULTICURRENCYPAY_BTN, itemKey)) {
			IDataModel model = getModel();

			// Trip request bills always pass. Other bills are refused with a tip when their loan
			// write-off entry holds any row.
			if (isAllowMultiCurrencyAutoPay(model)) {
				DynamicObject billObj = model.getDataEntity(true);

				// When the subclass returns null or an empty map, fillAcctEntry returns before
				// deleting anything, so existing account rows stay as they are.
				Map<Object, List<BigDecimal>> accAmountInfoColl = getMuiltCurrencyAccAmountInfoOApplier(billObj);
				fillAcctEntry(accAmountInfoColl, model);
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("存在冲借款，不支持多币种收款自动收款。", "AbstractMultiCurrencyPayPlugin_0", "fi-er-formplugin"));
				return;
			}
		}

	}
	

	/**
	 * 按申请人计算多币种支出根据币别分组之后的付款金额
	 * @return Map  key:币别id ,value.list（0.支出金额，1.原币金额，2.汇率）
	 */
	protected abstract Map<Object, List<BigDecimal>> getMuiltCurrencyAccAmountInfoOApplier(
			DynamicObject billObj);


	/**
	 * 生成多币种收款分录
	 * 
	 * @param accAmountInfoColl {currencyID : List<{总支出金额，费用金额，汇率}>}
	 */
	private void fillAcctEntry(Map<Object, List<BigDecimal>> accAmountInfoColl, IDataModel model) {
		if (accAmountInfoColl == null || accAmountInfoColl.size() <= 0)
			return;

		Long applierId = (Long) ((DynamicObject) model.getValue("applier")).getPkValue();
		
		// Every click rebuilds the account entry from scratch instead of appending to earlier
		// results.
		model.deleteEntryData("accountentry");
		
		List<DynamicObject> payerAccInfo = PayeeServiceHelper.getPayerAccountByPayerID(applierId, false);
		
		// Keeps only accounts that carry a currency and whose payer is the applier, keyed by
		// currency primary key. Accounts without a currency are dropped.
		Map<Object, List<DynamicObject>> payerInfoGroupByCurcy = payerAccInfo.stream()
				.filter(payerInfo -> payerInfo.getDynamicObject("CURRENCY")!= null
			    && payerInfo.getDynamicObject("payer").getPkValue().equals(applierId))
				.collect(Collectors.groupingBy(payerInfo
						-> payerInfo.getDynamicObject("CURRENCY").getPkValue()));
		
		Iterator<Map.Entry<Object, List<BigDecimal>>> iterator = accAmountInfoColl.entrySet().iterator();
		List<String> missCurrency = new ArrayList<String>();
		Object currencyID  = ((DynamicObject)model.getValue("currency")).getPkValue();
		DynamicObject currency;
		// Index of the one row shared by the bill currency and the fallback amounts. -1 means it
		// has not been created yet. Both branches below create it on first use and add to it
		// afterwards.
		int currencyIndex = -1;
		while(iterator.hasNext()) {
			Map.Entry<Object, List<BigDecimal>> entry = iterator.next();
			Object entryCurrencyID = entry.getKey();
			List<BigDecimal> amtList = entry.getValue();
			int rowIndex;
			BigDecimal oriReceiveAmount;
			List<DynamicObject> accInfoList = payerInfoGroupByCurcy.get(entryCurrencyID);
			// The applier has an account in this currency, so the amount at index 0 is used with
			// the subclass's rate.
			if (accInfoList != null && accInfoList.size() > 0) {
				oriReceiveAmount = amtList.get(0);
				// The bill-currency group shares the fallback row. For example, if a currency
				// without an account already put 100 into that row, a bill-currency amount of 50
				// makes it 150, and the payer filled earlier is kept.
				if(currencyID.equals(entryCurrencyID)){
					if(currencyIndex == -1) {
						currencyIndex = model.createNewEntryRow("accountentry");
						model.setValue("payertype", PayerTypeEnum.PAYER.getType(), currencyIndex);
						CoreBaseBillServiceHelper.fillAccountEntry(model, currencyIndex,
								getDefaultPayerFromMuiltCurrrency(accInfoList));
					}else {
						oriReceiveAmount = oriReceiveAmount.add((BigDecimal)model.getValue("orireceiveamount",currencyIndex));
					}
					rowIndex = currencyIndex;
				}else {
					// Every other currency that has an account gets its own new row, filled from
					// that currency's default account.
					rowIndex = model.createNewEntryRow("accountentry");
					model.setValue("payertype", PayerTypeEnum.PAYER.getType(), rowIndex);
					CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex,
							getDefaultPayerFromMuiltCurrrency(accInfoList));				
				}
			}else {
				// No account exists in this currency. The rate entry of the subclass's list is
				// overwritten with 1, and the original amount at index 1 is used in the
				// bill-currency row.
				amtList.set(2, BigDecimal.ONE);
				oriReceiveAmount = amtList.get(1);
				if(currencyIndex == -1) {
					currencyIndex = model.createNewEntryRow("accountentry");
					model.setValue("payertype", PayerTypeEnum.PAYER.getType(), currencyIndex);		
				    // The shared row still tries the applier's account in the bill currency. Only
				    // when none exists are the payer fields cleared and the user asked to enter
				    // them by hand.
				    List<DynamicObject> currencyAcctInfoList = payerInfoGroupByCurcy.get(currencyID);				    
				    if(currencyAcctInfoList == null || currencyAcctInfoList.size() == 0) {
						model.setValue("payer",null,currencyIndex);
						if("er_tripreqbill".equalsIgnoreCase(model.getDataEntityType().toString())){
							// Payer name is cleared between beginInit and endInit so no change
							// event fires, which is why the view is refreshed explicitly
							// afterwards.
							model.beginInit();
							model.setValue("payername",null,currencyIndex);
							model.endInit();
							getView().updateView("payername", currencyIndex);
							DynamicObject paymode = (DynamicObject) model.getValue("paymode", currencyIndex);
							String settlementtype = null;
							if(paymode!=null) {
								settlementtype = paymode.getString("settlementtype");
							}
							// With settlement type "0", the whole method returns here. No amount
							// is written for this row, later currency groups are not processed,
							// and the summary message is not shown.
							if ("0".equals(settlementtype)) {
								return;
							}
							model.setValue("payeraccount02",null,currencyIndex);
							model.setValue("payeraccount",null,currencyIndex);
							model.setValue("payeraccount01",null,currencyIndex);
							model.setValue("payerbank",null,currencyIndex);
						}
						// Setting the account currency first lets its localized name be read back
						// for the message.
						model.setValue("accountcurrency",currencyID,currencyIndex);
						String currencyName = ((DynamicObject) model.getValue("accountcurrency", currencyIndex))
								.getLocaleString("name").getLocaleValue();
						this.getView().showConfirm(String.format(ResManager.loadKDString(
								"%s币种没有自动产生收款信息，请手工添加。",
								"AbstractMultiCurrencyPayPlugin_1", "fi-er-formplugin"), currencyName),
								MessageBoxOptions.OK);
				    }else {
						CoreBaseBillServiceHelper.fillAccountEntry(model, currencyIndex,
								getDefaultPayerFromMuiltCurrrency(currencyAcctInfoList));
				    }
				}else {
					oriReceiveAmount = oriReceiveAmount.add((BigDecimal)model.getValue("orireceiveamount",currencyIndex));
				}
				rowIndex = currencyIndex;
								
				// A currency not found in the cache is simply left out of the summary message.
				currency = BusinessDataServiceHelper.loadSingleFromCache(entryCurrencyID, "bd_currency");
				if(currency!=null) {
					missCurrency.add(currency.getLocaleString("name").getLocaleValue());
				}
				
			}
			 model.setValue("orireceiveamount",oriReceiveAmount, rowIndex);
			 // The rate is set during init so no change event is raised for it; the amount on the
			 // previous line is set normally.
			 model.beginInit();
			 model.setValue("accexchangerate",amtList.get(2), rowIndex);
			 model.endInit();
		}
		if(!missCurrency.isEmpty()) {
			// All missing currency names appear in one message, formatted as a list, for example
			// "[USD, EUR]".
			this.getView().showConfirm(
					String.format(ResManager.loadKDString("%s币种没有自动产生收款信息，已按单据本位币换算收款。",
							"AbstractMultiCurrencyPayPlugin_2", "fi-er-formplugin"), missCurrency),
					MessageBoxOptions.OK);
           
		}
	}

	/**
	 * 判定单据是否能多币种自动收款
	 */
	private boolean isAllowMultiCurrencyAutoPay(IDataModel model) {

		if ("er_tripreqbill".equalsIgnoreCase(model.getDataEntityType().getName())) {
			return true;
		}
		String writeLoanNumber = getWriteOffLoanEntryNumber();
		if (!StringUtils.isEmpty(writeLoanNumber)) {
			DynamicObjectCollection dynamicObjectCollection = model
					.getEntryEntity(writeLoanNumber);
			if (dynamicObjectCollection!= null && dynamicObjectCollection.size() > 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 获取冲销借款分录英文名称
	 */
	protected abstract String getWriteOffLoanEntryNumber();

	/**
	 * Returns the first account flagged isdefault, or the first account when none is flagged.
	 * Callers pass only lists already checked to be non-empty.
	 */
	private DynamicObject getDefaultPayerFromMuiltCurrrency(List<DynamicObject> accInfoList) {
        DynamicObject defaultAcct = accInfoList.get(0);       
        for(int i=1 ; i<accInfoList.size();i++) {
        	DynamicObject tempDy = accInfoList.get(i);
        	if(tempDy.getBoolean("isdefault")) {
        		defaultAcct = tempDy;
        		break;
        	}
        }
		return defaultAcct;
	}
}
