/*
 * Fills target bills pushed from a checking payment bill. The source period field is added to the
 * query so that afterFieldMapping can read it. For each target bill, that method sets bizdate to
 * the current time. When the first source row's period contains a dot, it builds the monthly
 * settlement description from the segment after the first dot.
 */
package kd.fi.er.formplugin.botp;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * <br/>
 * 下推付款单时设置业务日期，并按源单期间的月份生成摘要<br/>
 * 
 */
public class ErCheckingPayBillToCASPayBillBOTPPlugin extends AbstractConvertPlugIn {

    public ErCheckingPayBillToCASPayBillBOTPPlugin() {
        super();
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Without this field, srcfldPro.get("period") in afterFieldMapping would have no property
        // to read.
        e.addSrcField("period");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            @SuppressWarnings("unchecked")
            List<DynamicObject> srcRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
            // Only the first source row's period is used, even when several source rows merge into
            // one target bill.
            DynamicObject src = srcRows.get(0);
            String period = (String)srcfldPro.get("period").getValue(src);
            billDataEntity.setValue("bizdate", new Date());
            // The description is written only when a text follows the first dot; a period "P.07"
            // yields "07", while a null period or one without a dot leaves the description
            // unchanged.
            if(null != period && period.contains(".") && period.split("\\.").length > 1) {
                billDataEntity.setValue("description", String.format(
                    ResManager.loadKDString("%1$s月商旅月结付款", "ErCheckingPayBillToCASPayBillBOTPPlugin_1", "fi-er-formplugin"),
                    period.split("\\.")[1]));
            }
        }
    }

}
