package kd.fi.er.formplugin.botp.tripbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;

/**
 * Base of the conversions from a trip request to a (card-style) trip reimbursement by the
 * default mapping: the source bill's id and number are read along, and once the trips are mapped
 * the target bill's header amounts are summed from its trips.
 */
public abstract class AbstractTripDefaultToReimburseConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField("id");
        e.addSrcField("billno");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        if (billDataEntitys == null) {
            return;
        }
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            TripReimburseServiceHelper.updateBillHeadAmount(targetBill);
        }
    }
}
