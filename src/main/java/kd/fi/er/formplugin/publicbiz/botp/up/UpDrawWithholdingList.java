/*
 * Restricts the list used to pick rows for a parent reimbursement form. It gathers the withholding
 * source entry ids already held in the parent's "withholdingentry" rows and hides those expense
 * entries. Once the parent has been saved, it also hides entries linked to it. It then adds the
 * applier, company and cost company filter from PublicUpBillUtil, clears the special
 * data-permission filter and adds the combined custom filter.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class UpDrawWithholdingList extends AbstractListPlugin {
    public UpDrawWithholdingList() {
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // A custom filter is added only when the list is opened from a parent form.
        IFormView parentView = getView().getParentView();
        if(parentView!=null){
            String formId = parentView.getEntityId();
            IDataModel parentModel = parentView.getModel();//主表数据对象

            if(parentModel == null) return;
            String entrysourceId = null;
            DynamicObjectCollection whCollection = null;
            QFilter bizQFilter = null;
            DynamicObject applier = (DynamicObject) parentModel.getValue("applier") ;
            if(ErEntityTypeUtils.isPublicReimburseBill(formId)){
                entrysourceId = "whsrcentryid";
                whCollection = parentModel.getEntryEntity("withholdingentry");
            }
            // Daily reimbursement bills read the same entry and the same source-id column as
            // public ones.
            if(ErEntityTypeUtils.isDailyReimburseBill(formId)){
                entrysourceId = "whsrcentryid";
                whCollection = parentModel.getEntryEntity("withholdingentry");
            }

            String finalEntrysourceId = entrysourceId;
            Long[] entrySourceIds = null;
            if(whCollection != null){
                // Several withholding rows may point at the same source entry, so ids collapse to
                // distinct values; rows holding 7, 7 and 9 give {7, 9}.
                entrySourceIds = whCollection.stream().map(row -> row.getLong(finalEntrysourceId)).distinct().toArray(Long[]::new);
            }
            QFilter selectedEntryQfilter = new QFilter("expenseentryentity.id", "not in", entrySourceIds);
            // An unsaved parent has a null or zero id, so this extra condition applies only once
            // the parent has a real id.
            if(null != parentModel.getValue("id") && 0 != (Long) parentModel.getValue("id")){
                selectedEntryQfilter.and("expenseentryentity.wbsrcbillid", "!=", parentModel.getValue("id"));//已经被外部其他单据选中且为当前单据的不显示
            }
            QFilter qFilter = PublicUpBillUtil.getPublicUpBillQfilter(ErCommonUtils.getPk(applier), ErCommonUtils.getPk(parentModel.getValue("company")),
                    ErCommonUtils.getPk(parentModel.getValue("costcompany")), "costcompany");
            // The applier and company condition is ANDed in only when the helper returns a filter.
            Optional.ofNullable(qFilter).ifPresent(selectedEntryQfilter::and);
            e.setSpecialDataPermQFilter(null);
            e.addCustomQFilter(selectedEntryQfilter);
        }
    }
}
