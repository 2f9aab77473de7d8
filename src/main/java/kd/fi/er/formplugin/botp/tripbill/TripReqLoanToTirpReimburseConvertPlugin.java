/*
 * Extends the trip-request-to-reimbursement conversion: after the inherited field mapping, the
 * travelers on each generated reimbursement bill's trip entries are filled from the source trip
 * requests. For every target bill it collects the source ids from its ConvertSource rows and loads
 * those requests with only their trip entries and travelers. It then passes them, with the source
 * and target types, to BillRelateUtils to fill the travelers field on the target bill.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.BillRelateUtils;

/**
 * @descripttion 出差申请单（借）下推出差报销单
 */
public class TripReqLoanToTirpReimburseConvertPlugin extends AbstractTripDefaultToReimburseConvertPlugin {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);

        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> convertSourceBillRows = (List) billDataEntity.getValue("ConvertSource");
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // distinct makes a source bill that feeds several rows appear once in the IN filter.
            Object[] sourceBills = convertSourceBillRows.stream()
                    .map(l -> srcfldPro.get("id").getValue(l))
                    .distinct().collect(Collectors.toList()).toArray();

            DynamicObject[] sourceBillCollection = BusinessDataServiceHelper.load(this.getSrcMainType().getName(),
                    "id,tripentry,tripentry.travelers",
                    new QFilter[]{new QFilter("id", QCP.in, Arrays.stream(sourceBills).collect(Collectors.toList()))});
            BillRelateUtils.getTargetTripentryMulFieldKeyInfoMutiBOTP("travelers", sourceBillCollection, this.getSrcMainType(), this.getTgtMainType(), targetBill);


        }
    }
}
