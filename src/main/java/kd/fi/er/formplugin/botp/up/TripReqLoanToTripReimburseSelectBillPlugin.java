/*
 * Sets the istravelers flag on converted target bills when their loan write-off rows point to a
 * trip request that already carries that flag. After field mapping, it takes every target data
 * entity of the main type and skips those whose flag is already set. For each remaining bill it
 * runs one existence query against er_tripreqbill.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TripReqLoanToTripReimburseSelectBillPlugin extends AbstractConvertPlugIn  {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            boolean isTravelers = targetBill.getBoolean("istravelers");
            // 当前单据未标记代他人行程时，按冲借款分录的单据id查询出差申请单是否为代他人行程，如果是，也标志为true
            if (!isTravelers) {
                DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("clearloanentry");
                // Blank loanbillid values are dropped and the rest are parsed as longs, so
                // duplicate ids collapse into one. A value that is not a number makes Long.valueOf
                // throw.
                Set<Long> idSet = entry.stream().map(row -> row.getString("loanbillid")).filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toSet());
                QFilter qFilter = new QFilter("id", "in", idSet);
                qFilter.and("istravelers", "=", Boolean.TRUE);
                // exists is true when at least one referenced trip request has istravelers set.
                // The flag is only ever raised here, never cleared.
                boolean upBillIsTravelers = QueryServiceHelper.exists("er_tripreqbill", new QFilter[]{qFilter});
                if (upBillIsTravelers){
                    targetBill.set("istravelers", true);
                }
            }
        }
    }
}
