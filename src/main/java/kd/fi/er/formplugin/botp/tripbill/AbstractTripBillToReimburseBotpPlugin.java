package kd.fi.er.formplugin.botp.tripbill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Base of the conversions from a trip bill to a grid-style trip reimbursement. After the field
 * mapping each target bill gets its default trip rows from initDefaultTargetEntryData, which is
 * told the ids of the bill's loan write-off rows (key writeOffEntryId, long[]) so that the rows it
 * creates can be tied to them.
 */
public abstract class AbstractTripBillToReimburseBotpPlugin extends AbstractConvertPlugIn {

    /**
     * Key in targetBillIdMap of the long[] from writeOffEntryIds.
     */
    protected static final String WRITE_OFF_ENTRY_ID = "writeOffEntryId";
    private static final String WRITE_OFF_ENTRY = "writeoffmoney";

    /**
     * Builds the default rows of the target bill from its source rows.
     */
    protected abstract void initDefaultTargetEntryData(DynamicObject targetBill, Map<String, DynamicProperty> srcfldPro,
            List<DynamicObject> convertSourceBillRows, Map<String, Object> targetBillIdMap);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // read by the default rows of every trip bill
        e.addSrcField("id");
        e.addSrcField("billno");
        e.addSrcField("tripday");
        e.addSrcField("tripquotetype");
        e.addSrcField("vehicles");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // No target bill of the target type means there is nothing to fill.
        if (billDataEntitys == null) {
            return;
        }
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // The rows of the source bill that this target bill was made from.
            List<DynamicObject> convertSourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // A fresh map for each bill, so ids of one bill never reach another.
            Map<String, Object> targetBillIdMap = new HashMap<>(2);
            targetBillIdMap.put(WRITE_OFF_ENTRY_ID, writeOffEntryIds(targetBill));
            initDefaultTargetEntryData(targetBill, srcfldPro, convertSourceBillRows, targetBillIdMap);
        }
    }

    /**
     * The ids of the bill's loan write-off rows; a row that has none yet gets one, so it can be
     * referred to before the bill is saved.
     */
    private static long[] writeOffEntryIds(DynamicObject targetBill) {
        // A target without a loan write-off entry gets an empty array, never null.
        if (!targetBill.getDataEntityType().getProperties().containsKey(WRITE_OFF_ENTRY)) {
            return new long[0];
        }
        DynamicObjectCollection rows = targetBill.getDynamicObjectCollection(WRITE_OFF_ENTRY);
        long[] ids = new long[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Object pk = row.getPkValue();
            // A row whose key is null or 0 counts as unsaved. A key that is not a whole number
            // throws NumberFormatException.
            if (pk == null || Long.valueOf(0L).equals(Long.valueOf(pk.toString()))) {
                row.set("id", DBServiceHelper.genGlobalLongId());
                // The new id is flagged as a change made by the push.
                row.getDataEntityState().setPushChanged(true);
            }
            // Every row now has a nonzero id, and ids keeps the rows' order.
            ids[i] = Long.parseLong(row.getPkValue().toString());
        }
        return ids;
    }
}
