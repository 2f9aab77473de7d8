package kd.fi.er.formplugin.daily.botp;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the conversions that create a reimbursement bill from an application, a loan or a
 * settlement. A reimbursement made this way writes off in the way its company does (writeofftype)
 * and is dated today when the mapping gave it no date.
 */
public abstract class AbstractToReimburseBotpPlugin extends AbstractConvertPlugIn {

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
            // This is filled only when the bill has the field and the mapping left it blank; a
            // mapped value is kept.
            if (targetBill.getDataEntityType().getProperties().containsKey("writeofftype")
                    && StringUtils.isBlank(targetBill.getString("writeofftype"))) {
                Long companyId = ErCommonUtils.getPk(targetBill.get("company"));
                // Without a company there is no lookup, and the field stays blank.
                Object writeOffType = companyId == null ? null : ErCommonUtils.getLoanCheckType(companyId);
                // A blank type from the company also leaves the field blank.
                if (writeOffType != null && StringUtils.isNotBlank(writeOffType.toString())) {
                    targetBill.set("writeofftype", writeOffType.toString());
                }
            }
            if (targetBill.getDataEntityType().getProperties().containsKey("bizdate") && targetBill.get("bizdate") == null) {
                // The current server date and time.
                targetBill.set("bizdate", new Date());
            }
        }
    }
}
