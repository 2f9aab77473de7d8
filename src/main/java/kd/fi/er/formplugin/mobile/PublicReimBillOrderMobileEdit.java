/*
 * Mobile bill plugin that keeps the orderentry rows in step with the expenseentryentity rows.
 * Before expense rows are deleted, their primary keys are saved in ActionLocalCache. After the
 * delete, beforeDeleteRow and afterDeleteRow remove the order rows that point at those keys and
 * recompute monthsettleamount. Clicking image_order opens the er_reimbursedetail_mb form for the
 * current expense row, passing its related order number, order form id and currency.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.dailybiz.DailyReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

public class PublicReimBillOrderMobileEdit extends AbstractBillPlugIn {

	/**
	 * ActionLocalCache key that carries the deleted expense-row keys from beforeDeleteRow to
	 * afterDeleteRow.
	 */
	private static final String DELETE_EXPENSE_ENTRY_IDS = "DELETE_EXPENSE_ENTRY_IDS_MOB";
	
	private static final Log logger = LogFactory.getLog(PublicReimBillOrderMobileEdit.class);
	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("image_order");
    }
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		if("expenseentryentity".equals(entryName)) {
			IDataModel model = this.getModel();
			int[] rowIndexs = e.getRowIndexs();
			// Keys must be read now, while the rows still exist in the model. After the delete the
			// row indexes no longer point at them.
			List<Long> deleteIDS = new ArrayList<Long>(rowIndexs.length);
	        for(int rowIndex : rowIndexs) {
	        	Long id =ErCommonUtils.getPk(model.getEntryRowEntity(entryName, rowIndex));
	            deleteIDS.add(id);
	        }
	        ActionLocalCache.get().put(DELETE_EXPENSE_ENTRY_IDS, deleteIDS);
		}
	}
	@Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if("expenseentryentity".equals(entryName)) {
        	IDataModel model = this.getModel();
        	// Falls back to an empty list when beforeDeleteRow stored nothing, so the order-row
        	// cleanup is skipped.
        	List<Long> deleteIds = (List<Long>) ActionLocalCache.get().getDefaultIfNull(DELETE_EXPENSE_ENTRY_IDS, new ArrayList<>());
        	if(deleteIds.size()>0) {
        		List<Integer> needDeleteRows = new ArrayList<>();
        		DynamicObjectCollection orderEntries = model.getEntryEntity("orderentry");
        		// Collects the indexes of order rows whose ordexpenseentryid is one of the deleted
        		// keys. For example, deleting the expense row with key 7 collects every order row
        		// that carries ordexpenseentryid 7.
        		for(int i = 0;i<orderEntries.size();i++) {
        			DynamicObject orderEntry = orderEntries.get(i);
        			Long ordexpenseentryid = orderEntry.getLong("ordexpenseentryid");
        			if(deleteIds.contains(ordexpenseentryid)) {
        				needDeleteRows.add(i);
        			}
        		}
        		// All matching order rows are deleted in one call, after the scan, so the indexes
        		// collected above stay valid.
        		model.deleteEntryRows("orderentry", needDeleteRows.stream().mapToInt(Integer::intValue).toArray());
        	}
        	// 月结金额 = 费用明细金额
        	BigDecimal monthSettleAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "tripbookcuramount");
        	model.setValue("monthsettleamount", monthSettleAmount);
        }
	}
	@Override
    public void click(EventObject evt) {
		super.click(evt);
		if(evt.getSource() instanceof Control) {
            Control ctl = (Control)evt.getSource();
            if(StringUtils.equalsIgnoreCase(ctl.getKey(), "image_order")) {
                IDataModel model = this.getModel();
                Map<String,Object> paramMap = new HashMap<>();
                Map<String,Object> mapCustomParam = new HashMap<>();
                // The form opened below is for the current row of the expense entry.
                int index = model.getEntryCurrentRowIndex("expenseentryentity");
                paramMap.put("formId", "er_reimbursedetail_mb");
                paramMap.put("formName", ResManager.loadKDString("费用明细月结分录详情", "PublicReimBillOrderMobileEdit_0", "fi-er-formplugin"));
                paramMap.put("formType", "5");
                paramMap.put("needCallBack", true);
                DynamicObject expenseEntryRow = model.getEntryRowEntity("expenseentryentity", index);
                DynamicObjectCollection orderEntrys = model.getEntryEntity("orderentry");
                // Looks up the orderentry rows related to this expense row's primary key.
                Map<String, String> orderMap = DailyReimCreateOrderEntrysUtil.getRelationOrderMap(orderEntrys,
                    ErCommonUtils.getPk(expenseEntryRow));
                // Falls back to an empty string when no related order number or form id is found,
                // so the opened form always receives both keys.
                mapCustomParam.put("ordernum", orderMap.getOrDefault("orderNum", ""));
                mapCustomParam.put("currencyId", ErCommonUtils.getPk(expenseEntryRow.getDynamicObject("entrycurrency")));
                mapCustomParam.put("orderformid", orderMap.getOrDefault("orderFormid", ""));
                paramMap.put("customParam", mapCustomParam);
                ShowPageUtils.showPage(paramMap, this);
            }
        }
    }

}
