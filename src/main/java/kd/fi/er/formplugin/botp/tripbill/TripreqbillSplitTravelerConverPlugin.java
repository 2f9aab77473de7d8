/*
 * Splits trip entries by traveler when trip requests are converted to trip reimbursements. After
 * the inherited mapping, afterFieldMapping loads each target bill's source requests sorted by
 * primary key and fills the mulwayto field through BillRelateUtils. It then calls
 * initMappingTargetTripEntrysData, which checks that the target has one trip entry per source
 * entry. That method hands off to maniputlateMappingTargetTripEntrysData, which gives each
 * traveler beyond the first a cloned entry of their own. Finally genOrderEntrys builds the related
 * order entries, and elapsed times are logged for that step and for the whole call.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.utils.BillRelateUtils;

/**
 * @descripttion 出差申请单拆行下推
 */

public class TripreqbillSplitTravelerConverPlugin extends TripreqbillToTripreimbursebillConverPlugin {
    private static final  Log logger = LogFactory.getLog(TripreqbillSplitTravelerConverPlugin.class);

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // beginTime is taken before the super call, so the logged total includes the inherited
        // mapping.
        Long beginTime = System.currentTimeMillis();
        super.afterFieldMapping(e);

        String targetEntityNumber = this.getTgtMainType().getName();

        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> convertSourceBillRows = (List) billDataEntity.getValue("ConvertSource");
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");

            // Source ids come from the id field of each ConvertSource row, with duplicates removed
            // so each request is loaded once.
            Object[] sourceBillPks = convertSourceBillRows.stream().map(r-> srcfldPro.get("id").getValue(r)).distinct().toArray();
            /* 根据id加载源单，并按源单id排序 */
            DynamicObject[] sourceSortedBillCollection =Arrays.stream(BusinessDataServiceHelper.load(sourceBillPks,this.getSrcMainType())).sorted((a,b)->{
                // Bills are ordered ascending by primary key, cast to Long, so the keys must be
                // Long values or the cast throws.
                Long aTripentrysourceid= (Long)a.getPkValue();
                Long bTripentrysourceid= (Long)b.getPkValue();
                if(aTripentrysourceid.compareTo(bTripentrysourceid)<0){
                    return -1;
                }else if(aTripentrysourceid.compareTo(bTripentrysourceid)>0){
                    return 1;
                }else{
                    return aTripentrysourceid.compareTo(bTripentrysourceid);
                }
            }).collect(Collectors.toList()).toArray(new DynamicObject[0]);



            BillRelateUtils.getTargetTripentryMulFieldKeyInfoMutiBOTP("mulwayto", sourceSortedBillCollection, this.getSrcMainType(), this.getTgtMainType(), targetBill);

            /* 处理目标单的行程分录 */
            logger.info("initMappingTargetTripEntrysData(sourceBillCollection, targetTripEntrys)开始执行！！！");
            // Splitting runs after the mulwayto step and before genOrderEntrys, so genOrderEntrys
            // sees the target bill with its trip entries already split.
            initMappingTargetTripEntrysData(sourceSortedBillCollection, targetTripEntrys);

            Long genOrderEntrysBeginTime = System.currentTimeMillis();
            /* 生成关联订单数据 */
            this.genOrderEntrys(billDataEntity, e.getFldProperties(), targetBill);
            Long genOrderEntrysEndTime = System.currentTimeMillis();
            logger.info("genOrderEntrysBeginTime="+ (genOrderEntrysEndTime-genOrderEntrysBeginTime));
        }
        Long endTime = System.currentTimeMillis();
        logger.info("afterFieldMappingSubTime="+ ((endTime-beginTime)));
        System.out.println("test convert");
    }

    /* 将出差申请单当前行的按出行人遍历拆分新的行程分录 */
    protected  void initMappingTargetTripEntrysData(DynamicObject[] sourceBills,
                                                    DynamicObjectCollection targetTripEntrys
                                                    ) throws IndexOutOfBoundsException{
        // Flattens every source trip entry in source-bill order. The target must hold exactly as
        // many entries as this list, one per source entry; otherwise an IndexOutOfBoundsException
        // carrying both sizes aborts the conversion.
        List<DynamicObject> flatTripEntryEntity = Arrays.stream(sourceBills).flatMap(l->l.getDynamicObjectCollection("tripentry").stream()).collect( Collectors.toList());

        if(targetTripEntrys.size()!=flatTripEntryEntity.size()){
            logger.info( "数组不相等！\n" +
                            "targetTripEntrys.size()!=flatTripEntryEntity.size()"+
                            "targetTripEntrys.size():"+targetTripEntrys.size()+"\n"+
                            "flatTripEntryEntity.size()"+
                            flatTripEntryEntity.size());
            throw  new IndexOutOfBoundsException(String.format(ResManager.loadKDString("数组不相等！\n%1$s %2$s %3$s %4$s","TripreqbillSplitTravelerConverPlugin_2", "fi-er-formplugin"),"targetTripEntrys.size()!=flatTripEntryEntity.size();" +
                    "targetTripEntrys.size():", targetTripEntrys.size(),"; flatTripEntryEntity.size()", flatTripEntryEntity.size()));
        }
        // adjuestTripEntrys is applied to the target entries here, before splitting, and again at
        // the end of the manipulation step.
        TripReimburseServiceHelper.adjuestTripEntrys(targetTripEntrys);

        /* 将行程分录中，出行人多人的行程改为单人显示，调整顺序至相同位置 */
        maniputlateMappingTargetTripEntrysData(flatTripEntryEntity,targetTripEntrys);
        logger.info( "maniputlateMappingTargetTripEntrysData执行完毕，调整行程完毕！");
    }

    /**
     * Pairs source entries, sorted by primary key, with target entries by index, so target entry i
     * must match the i-th source entry in that order. Clones are appended past the range the loop
     * reads, so they are never split again.
     */
    protected void maniputlateMappingTargetTripEntrysData(List<DynamicObject> flatTripEntryEntity,
                                                              DynamicObjectCollection targetTripEntrys){
List<DynamicObject> sortedflatTripEntryEntity=flatTripEntryEntity.stream().sorted((a,b)->{
    Long aTripentrysourceid= (Long)a.getPkValue();
    Long bTripentrysourceid= (Long)b.getPkValue();
    if(aTripentrysourceid.compareTo(bTripentrysourceid)<0){
        return -1;
    }else if(aTripentrysourceid.compareTo(bTripentrysourceid)>0){
        return 1;
    }else{
        return aTripentrysourceid.compareTo(bTripentrysourceid);
    }
}).collect( Collectors.toList());
logger.info("maniputlateMappingTargetTripEntrysData已经开始执行");
        for (int i = 0; i < sortedflatTripEntryEntity.size(); i++) {
            DynamicObject sourceTripEntry = sortedflatTripEntryEntity.get(i);
            DynamicObject targetTripEntry = targetTripEntrys.get(i);
            DynamicObjectCollection travelers = sourceTripEntry.getDynamicObjectCollection("travelers");
            if (travelers != null && travelers.size() > 0) {
                // Starting at index 1, each extra traveler gets a clone of the target entry
                // holding only that traveler. For travelers A, B and C, two clones holding B and C
                // are appended and the original keeps A.
                for (int travelerIndex = 1; travelerIndex <travelers.size() ; travelerIndex++) {
                    DynamicObject cloneTargetTripEntry =(DynamicObject)OrmUtils.clone(targetTripEntry,false, true);
                    // The clone's tripentrysourceid is copied from the original, so every split
                    // entry points back to the same source entry.
                    cloneTargetTripEntry.set("tripentrysourceid", targetTripEntry.getLong("tripentrysourceid"));
                    DynamicObject nextTraveler = (DynamicObject)travelers.get(travelerIndex).get("fbasedataid");
                    // 源单出行人从第二个人开始，每人放入一条新生成的行程分录
                    DynamicObjectCollection nextTravelerSet =BillRelateUtils.generateMultiPropValue(cloneTargetTripEntry, null, "travelers", nextTraveler);
                    cloneTargetTripEntry.set("travelers", nextTravelerSet);
                    targetTripEntrys.add(cloneTargetTripEntry);
                }
                // The original entry is narrowed to the first traveler only after it has served as
                // the template for the clones. If that traveler's fbasedataid is null, the
                // original keeps its mapped travelers.
                DynamicObject firstTraveler = (DynamicObject)travelers.get(0).get("fbasedataid");
                if (null != firstTraveler) {
                    DynamicObjectCollection firstTravelerSet =BillRelateUtils.generateMultiPropValue(targetTripEntry, null, "travelers", firstTraveler);
                    targetTripEntry.set("travelers",firstTravelerSet);
                }
            }
        }
        TripReimburseServiceHelper.adjuestTripEntrys(targetTripEntrys);
    }
}
