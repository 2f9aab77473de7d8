package kd.fi.er.formplugin.botp.tripbill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;

/**
 * Base of the conversions from a trip request to a (card-style) trip reimbursement by the
 * default mapping: the source bill's id and number are read along, and once the trips are mapped
 * each target bill gets its order rows (genOrderEntrys) and its header amounts are summed from its
 * trips.
 */
public abstract class AbstractTripDefaultToReimburseConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // The source id and number are read along for the subclasses' mapping.
        e.addSrcField("id");
        e.addSrcField("billno");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // No target bill of the target type means nothing is built.
        if (billDataEntitys == null) {
            return;
        }
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // Order rows are made first, so any rows genOrderEntrys adds are in place when the
            // head amounts are summed.
            genOrderEntrys(billDataEntity, e.getFldProperties(), targetBill);
            TripReimburseServiceHelper.updateBillHeadAmount(targetBill);
        }
    }

    /**
     * Adds the order rows of the target bill made from its source rows; none by default.
     */
    protected void genOrderEntrys(ExtendedDataEntity billDataEntity, Map<String, DynamicProperty> srcfldPro,
            DynamicObject targetBill) {
    }
}
