/*
 * Drives the edit form of project bills, and most of its logic runs only when detailtype is
 * "biztype_changebill". After binding, it reads the change operation that the launching list
 * cached in its page cache under "changeoOpType", and turns it into a changetype on pushed change
 * bills. It blocks adding, copying or deleting expense rows in some cases. After a row copy, it
 * copies company, department, currency and rate onto the new row. When certain amounts change on
 * an apply-project change bill, it recomputes the matching "ac" total fields of that row from the
 * row's other amount fields.
 */
package kd.fi.er.formplugin.publicbiz.bill.project;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class ProjectBillEdit extends AbstractBillPlugIn{
	private static String BAR_TRACKDOWN = "bar_trackdown";
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String opType = "";
        // The parent page is the list that launched the form; when there is none, or it has no
        // cache, opType stays blank.
        IFormView parentview = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if(parentview != null && parentview.getPageCache() != null){
            opType = parentview.getPageCache().get("changeoOpType");
        }
        // Falls back to "pushchange" when nothing was cached, so a pushed change bill then gets
        // change type A.
        if(StringUtils.isBlank(opType)){
        	opType = "pushchange";
        }
        IDataModel model = getModel();
        boolean dataChanged = model.getDataChanged();
        Boolean isPush = model.getDataEntity().getDataEntityState().isPushChanged();
        String detailType = (String)model.getValue("detailtype");
        // Maps pushchange to A, turnup to B and turndown to C; any other cached value leaves
        // changetype untouched.
        if(isPush && detailType.equalsIgnoreCase("biztype_changebill")){
        	switch (opType) {
			case "pushchange":
				model.setValue("changetype", "A");
				break;
			case "turnup":
				model.setValue("changetype", "B");
				break;
			case "turndown":
				model.setValue("changetype", "C");
				break;
			}
        }
        
        // dataChanged was captured before changetype was set, so a bill that was clean when bound
        // is marked clean again and does not look edited.
        if(!dataChanged){
            model.setDataChanged(dataChanged);
        }
        
        IFormView view = getView();
        String billstatus = (String)model.getValue("billstatus");
        // Bills with status C lose the track-down toolbar button.
        if(Objects.equal("C", billstatus)){
        	 view.setVisible(Boolean.FALSE, new String[]{BAR_TRACKDOWN});
        }
         
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        String detailtype = (String)getModel().getValue("detailtype");
        // Read once up front; only the deleteentry branch uses it, to find the row being deleted.
        int currRowIndex = getModel().getEntryCurrentRowIndex("expenseentryentity");
        switch (key) {
	        case "newentry":
	        case "copyentryrow":
	        	if(detailtype.equalsIgnoreCase("biztype_changebill")){
	        		// Counts distinct non-blank source bill numbers across all rows; for rows from
	        		// A, A and B the count is 2, so the add or copy is cancelled.
	        		long relationsize = getModel().getEntryEntity("expenseentryentity").stream()
	        				.filter(o -> StringUtils.isNotBlank(o.getString("wbsrcbillno"))).map(o->o.getString("wbsrcbillno")).distinct().count();
	        		if(relationsize > 1l){
	        			args.setCancel(true);
	        			getView().showTipNotification(ResManager.loadKDString("多对一下推生成的变更单不允许复制或增行。", "ProjectBillEdit_1", "fi-er-formplugin"));
	        		}
	        	}
	        break;
	        case "deleteentry":
	        	if(detailtype.equalsIgnoreCase("biztype_changebill")){
	        		long collect = getModel().getEntryEntity("expenseentryentity").stream()
	        				.filter(o -> StringUtils.isNotBlank(o.getString("wbsrcbillno"))).map(o->o.getString("wbsrcbillno")).count();
	        		String itemfrom = (String)getModel().getValue("itemfrom", currRowIndex);
	        		// Deletion is refused only when the current row's itemfrom equals the Relation
	        		// value; other rows of a change bill can be deleted.
	        		if(StringUtils.equals(itemfrom, ItemFrom.Relation.getValue())){
	        			args.setCancel(true);
	        			getView().showTipNotification(ResManager.loadKDString("关联生成的变更单分录不允许删除。", "ProjectBillEdit_2", "fi-er-formplugin"));
	        		}
	        	}
	        break;
        }
    }
    
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        String detailtype = (String)getModel().getValue("detailtype");
        switch (operateKey) {
			case "copyentryrow":
				if(detailtype.equalsIgnoreCase("biztype_changebill")){
					int count = getModel().getEntryRowCount("expenseentryentity");
					// The code treats the last row as the copy just made; with a single row,
					// copyIndex is 0 and the method returns early.
					int copyIndex = count - 1;
					int currIndex = getModel().getEntryCurrentRowIndex("expenseentryentity");
					if(copyIndex == 0)return;
					// These four row fields are copied by hand from the current row to the copied
					// row, one setValue per field.
					getModel().setValue("entrycostcompany", getModel().getValue("entrycostcompany",currIndex),copyIndex);
					getModel().setValue("entrycostdept", getModel().getValue("entrycostdept",currIndex),copyIndex);
					getModel().setValue("entrycurrency", getModel().getValue("entrycurrency",currIndex),copyIndex);
					getModel().setValue("exchangerate", getModel().getValue("exchangerate",currIndex),copyIndex);
				}
				break;
		}
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is used, giving one new value and one row index.
        Object propValue = valueSet[0].getNewValue();
        Object propValue0 = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        IDataModel model = getModel();
        String detailtype = (String)model.getValue("detailtype");
        switch (propName) {
			case "price":
				if(detailtype.equalsIgnoreCase("biztype_changebill") &&
						ErEntityTypeUtils.isApplyProjectBill(getView().getEntityId())){
					BigDecimal price = (BigDecimal)propValue;
					// The variable name differs from the field: it reads entryapplyprojectamount
					// from the row.
					BigDecimal changeorientryamount = (BigDecimal)model.getValue("entryapplyprojectamount", rowIndex);
					BigDecimal changeprice = (BigDecimal)model.getValue("changeprice", rowIndex);
					// Adjusted price equals new price plus change price plus original entry amount,
					// tax included, for example 100 + 20 + 500 = 620, then converted to local
					// currency.
					BigDecimal acprice = price.add(changeprice).add(changeorientryamount);
					model.setValue("acprice", acprice, rowIndex);
					AmountUtils.refreshCurrAmount(getModel(), acprice, "accurprice","exchangerate","entrycurrency","expquotetype", rowIndex);
				}
				break;
			case "taxamount":
				if(detailtype.equalsIgnoreCase("biztype_changebill") &&
						ErEntityTypeUtils.isApplyProjectBill(getView().getEntityId())){
					BigDecimal taxamount = (BigDecimal)propValue;
					BigDecimal changetaxamount = (BigDecimal)model.getValue("changetaxamount", rowIndex);
					BigDecimal expapplyprojetaxamount = (BigDecimal)model.getValue("oriexpapplyprotaxamount",rowIndex);
					// Adjusted tax is the new tax plus changetaxamount plus
					// oriexpapplyprotaxamount; for example, 10 + 2 + 30 = 42.
					BigDecimal actaxamount = taxamount.add(changetaxamount).add(expapplyprojetaxamount);
					model.setValue("actaxamount", actaxamount, rowIndex);
				}
				break;
			case "orientryamount":
				if(detailtype.equalsIgnoreCase("biztype_changebill") &&
						ErEntityTypeUtils.isApplyProjectBill(getView().getEntityId())){
					BigDecimal orientryamount = (BigDecimal)propValue;
					BigDecimal expapplyprojetaxamount = (BigDecimal)model.getValue("oriexpapplyprotaxamount",rowIndex);
					BigDecimal entryapplyprojectamount = (BigDecimal)model.getValue("entryapplyprojectamount", rowIndex);
					BigDecimal changeorientryamount = (BigDecimal)model.getValue("changeorientryamount", rowIndex);
					// Adds entryapplyprojectamount and changeorientryamount, then subtracts
					// oriexpapplyprotaxamount; for example, 100 + 500 + 20 − 30 = 590.
					model.setValue("acorientryamount", orientryamount.add(entryapplyprojectamount).add(changeorientryamount).subtract(expapplyprojetaxamount), rowIndex);
				}
				break;
			case "expeapproveamount":
				if(detailtype.equalsIgnoreCase("biztype_changebill") &&
						ErEntityTypeUtils.isApplyProjectBill(getView().getEntityId())){
					BigDecimal expeapproveamount = (BigDecimal)propValue;
					BigDecimal changeorientryamount = (BigDecimal)model.getValue("entryapplyprojectamount", rowIndex);
					BigDecimal entryorichangeamount = (BigDecimal)model.getValue("entryorichangeamount", rowIndex);
					// Adds entryapplyprojectamount and entryorichangeamount to the new approved
					// amount; for example, 80 + 500 + 10 = 590, and that total is then converted
					// into acexpeapprovecurramount.
					BigDecimal acexpeapproveamount = expeapproveamount.add(changeorientryamount).add(entryorichangeamount);
					model.setValue("acexpeapproveamount", acexpeapproveamount, rowIndex);
					AmountUtils.refreshCurrAmount(getModel(), acexpeapproveamount, "acexpeapprovecurramount","exchangerate","entrycurrency","expquotetype", rowIndex);
				}
	         break;
			default:
				break;
		}
    }
}
