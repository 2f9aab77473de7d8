/*
 * Fills in trip reimbursement bills built by a bill conversion, working on the target data after
 * the field mapping has run. afterBuildQueryParemeter adds extra source fields so the later events
 * can read them. afterFieldMapping then sets travelers and from/to cities on each tripentry row,
 * syncs the head and row cost fields, and blanks expense items the cost department may not use. It
 * ends with refreshInvoiceEntry, which gives the new rows IDs and relinks invoice rows to them.
 * afterConvert finally copies invoice types onto converted items that have matched invoices and
 * refreshes their offsets.
 */
package kd.fi.er.formplugin.pool.botp;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.pool.reim.util.ReimBotpUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class AbstractExpensePoolToTripBotpPlugin extends AbstractConvertPlugIn {

    private final static Log logger = LogFactory.getLog(AbstractExpensePoolToTripBotpPlugin.class);
    /**
     * Head fields passed to ReimBotpUtils.handleHead together with the target keys that the rule
     * maps; the set is unmodifiable because the static instance is shared by every conversion.
     */
    private final static Set<String> NOTNEEDMAPFIELD = Collections.unmodifiableSet(Sets.newHashSet("costcompany", "costdept"));

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // The added source fields reach later events through getFldProperties even when the rule
        // maps none of them: applier is read in setTravelers, and the date and city fields are
        // read in handleFeeHappenedInfos.
        super.afterBuildQueryParemeter(e);
        e.addSrcField("formgroup");
        e.addSrcField("startdate");
        e.addSrcField("tripfrom");
        e.addSrcField("tripto");
        e.addSrcField("tripcheckindate");
        e.addSrcField("tripdeparturedate");
        e.addSrcField("tripcityfield");
        e.addSrcField("expenseitem.attribute");
        e.addSrcField("formid");
        e.addSrcField("happendate");
        e.addSrcField("currency");
        e.addSrcField("applier");
    }

    /**
     * 事件中对明细行的费用类型进行过滤
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // 源单字段属性
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();

        // Each tripentry row carries, under "ConvertSource", the list of source rows merged into
        // it.
        ExtendedDataEntity[] itemRows = e.getTargetExtDataEntitySet().FindByEntityKey("tripentry");
        printLogger("generate expense data：" + itemRows.length);

        // Target field keys mapped by the current rule, collected so handleHead can tell mapped
        // head fields from unmapped ones.
        Set<String> mapFieldSet = getRule()
                .getFieldMapPolicy()
                .getFieldMaps()
                .stream()
                .map(item -> item.getTargetFieldKey())
                .collect(Collectors.toSet());

        ReimBotpUtils.handleHead(NOTNEEDMAPFIELD, e.getTargetExtDataEntitySet().FindByEntityKey(getTargetNumber()), mapFieldSet);
        // Besides building the company to departments map, this call copies cost company and
        // department between head and rows, so it must run before entrycostdept is read in the
        // loop below.
        Map<Long, Set<Long>> targetCostDeptPkIds = getTargetCostDeptPkId(e.getTargetExtDataEntitySet());
        // 传入 根据承担部承担公司查询可用的费用类型
        Map<Long, Set<Object>> costDeptIdAndItemIdsMap = ReimBotpUtils.getCostAllowUseItemIds(getTargetNumber(), targetCostDeptPkIds);
        // 获取可用差旅费用类型
        List<Long> relatedExpenseItemByBillType = CommonServiceHelper.getRelatedExpenseItemByBillType("er_tripreimbursebill");

        // Travelers and cities are set before the department check, so they apply even to rows
        // that the continue statements skip.
        for (int i = 0; i < itemRows.length; i++) {
            List<DynamicObject> convertSource = (List<DynamicObject>) itemRows[i].getValue("ConvertSource");
            //带出申请人
            setTravelers(itemRows[i], fldProperties, convertSource);
            // 设置出发地、目的地
            setCity(itemRows[i], fldProperties, convertSource);
            //校验费用类型是否可以在该部门使用
            DynamicObject entrycostdept = itemRows[i].getDataEntity().getDynamicObject("entrycostdept");
            // A row without a cost department keeps its expense item unchecked.
            if (entrycostdept == null) {
                continue;
            }

            // get returns null when the cost department was not part of the lookup, and such rows
            // skip the item check. The write-off items are added to the set held in the map, so
            // they stay in it for later rows with the same department.
            Set<Object> expenseItemIds = costDeptIdAndItemIdsMap.get(entrycostdept.getPkValue());
            if (expenseItemIds == null) {
                continue;
            }
            //加上核销规则
            List<Long> extItem = ReimBotpUtils.expenseOfWriteOffApply(itemRows[i].getDataEntity());
            // Write-off items widen the allowed set for this row and every later row sharing the
            // department, because the set is the one held in the map.
            expenseItemIds.addAll(extItem);
            DynamicObject expenseItem = itemRows[i].getDataEntity().getDynamicObject("tripexpenseitem");
            //不在费用类型里或不在差旅费用类型里,置空费用项目
            if (expenseItem != null && (!expenseItemIds.contains(expenseItem.getPkValue()) || !relatedExpenseItemByBillType.contains(expenseItem.getPkValue()))) {
                itemRows[i].getDataEntity().set("tripexpenseitem", null);
            }

        }

        // Runs only after every row is handled, so IDs and invoice links reflect the final row
        // values.
        refreshInvoiceEntry(e.getTargetExtDataEntitySet());
    }

    private void setTravelers(ExtendedDataEntity itemRow, Map<String, DynamicProperty> fldProperties, List<DynamicObject> convertSource) {
        // Only the first merged source row gives the applicant; the cast unboxes the value, so the
        // applier field must hold a non-null Long.
        long applicantId = (long) convertSource.get(0).get(fldProperties.get("applier"));
        //设置申请人
        DynamicObjectCollection travelerSet = this.generateMultiPropValue(itemRow.getDataEntity(), null, "travelers", applicantId);
        itemRow.getDataEntity().set("travelers", travelerSet);
    }

    private void setCity(ExtendedDataEntity itemRow, Map<String, DynamicProperty> fldProperties, List<DynamicObject> convertSource) {
        // 出发地、目的地；取费用发生信息的最早城市为出发地；取费用发生信息的最晚城市为目的地
        // 有“入住日期”或"离店日期"时取对应日期，否则有 "开始日期" 取"出发地", 否则 "费用发生日期" 取"费用发生地点"
        Object from = null, to = null;
        // Candidates come as (date, city) pairs from every merged source row.
        List<SrcModel> srcModels = handleFeeHappenedInfos(fldProperties, convertSource);
        // Pairs whose city ID is 0 are dropped so an empty city never becomes the start or end.
        srcModels.removeIf(srcModel -> (long) srcModel.getCity() == 0L);
        logger.info("费用池下推差旅报销单 费用发生信息:" + srcModels);
        if (!srcModels.isEmpty()) {
            // 最早时间：
            from = srcModels.stream().min(Comparator.comparing(SrcModel::getDate)).get().getCity();
            // 最晚时间
            to = srcModels.stream().max(Comparator.comparing(SrcModel::getDate)).get().getCity();
        }

        // from and to stay null when no candidate survives, and then the mapped values on the row
        // are left as they are.
        if (from != null) {
            itemRow.setValue("from_id", from);
        }

        if (to != null) {
            itemRow.setValue("to_id", to);
        }
    }


    /**
     * Per source row, a departure date ends the search after adding check-in and departure pairs,
     * both with tripcityfield. A row with only a check-in date falls through and may also add a
     * start date or happen date pair, so it can give two pairs. With no dates at all it adds
     * nothing.
     */
    private List<SrcModel> handleFeeHappenedInfos(Map<String, DynamicProperty> fldProperties, List<DynamicObject> convertSource) {
        List<SrcModel> srcModels = new ArrayList<>();
        convertSource.forEach(src -> {
            // 当有“入住日期”，取入住日期
            Date tripCheckInDate = src.getDate(fldProperties.get("tripcheckindate"));
            if (tripCheckInDate != null) {
                Object tripCityField = src.get(fldProperties.get("tripcityfield"));
                SrcModel srcModel = new SrcModel();
                srcModel.setDate(tripCheckInDate);
                srcModel.setCity(tripCityField);
                srcModels.add(srcModel);
            }
            // 有"离店日期" 取离店日期
            Date tripDepartureDate = src.getDate(fldProperties.get("tripdeparturedate"));
            if (tripDepartureDate != null) {
                Object tripCityField = src.get(fldProperties.get("tripcityfield"));
                SrcModel srcModel = new SrcModel();
                srcModel.setCity(tripCityField);
                srcModel.setDate(tripDepartureDate);
                srcModels.add(srcModel);
                // Inside forEach, return only moves on to the next source row.
                return;
            }
            // 否则 "开始日期" 取"出发地"
            Date startDate = src.getDate(fldProperties.get("startdate"));
            if (startDate != null) {
                Object tripFrom = src.get(fldProperties.get("tripfrom"));
                SrcModel srcModel = new SrcModel();
                srcModel.setDate(startDate);
                srcModel.setCity(tripFrom);
                srcModels.add(srcModel);
                return;
            }
            // 否则 "费用发生日期" 取"费用发生地点"
            Date happenDate = src.getDate(fldProperties.get("happendate"));
            if (happenDate != null) {
                Object tripCityField = src.get(fldProperties.get("tripcityfield"));
                SrcModel srcModel = new SrcModel();
                srcModel.setDate(happenDate);
                srcModel.setCity(tripCityField);
                srcModels.add(srcModel);
                return;
            }
        });

        return srcModels;
    }


    /**
     * 1、设置目标单、明细及发票行ID，并回填发票明细关联的明细行ID和发票头行ID；
     * 2、如果明细存在多个币别，则设置单据多币别字段为true；
     * 3、设置是否多出差人。
     */
    protected void refreshInvoiceEntry(ExtendedDataEntitySet dataEntitySet) {
        // Head entities of the target bills, found by the target main entity name.
        ExtendedDataEntity[] extendedDataEntities = dataEntitySet.FindByEntityKey(getTargetNumber());
        //设置目标单ID
        setAndGetSelectedRowEntryId(extendedDataEntities);
        //设置目标单的被下推明细ID
        ExtendedDataEntity[] targetItemEntrys = dataEntitySet.FindByEntityKey("entryentity");
        // Without converted item rows the method stops here, and the currency, invoice and
        // multi-traveler settings below are skipped.
        if (targetItemEntrys == null || targetItemEntrys.length == 0) {
            return;
        }
        setAndGetSelectedRowEntryId(targetItemEntrys);
        // Primary keys of rows created by this conversion; rows already present on a bill fall
        // outside this set and keep their source fields.
        Set<Long> convertItemIds = Arrays.stream(targetItemEntrys).map(item -> (Long) item.getDataEntity().getPkValue()).collect(Collectors.toSet());
        //源头单据明细 ID与目标明细ID映射
        Map<Long, Long> sItemIdAndTItemId = Maps.newHashMapWithExpectedSize(targetItemEntrys.length);
        for (int i = 0; i < extendedDataEntities.length; i++) {
            DynamicObject targetBill = extendedDataEntities[i].getDataEntity();
            // Used as a set of currency IDs. Seeding it with the base currency means any entry
            // currency other than the base makes its size at least 2; e.g. base CNY with entries
            // in CNY and USD gives size 2 and iscurrency true.
            HashMap<Long, Long> iscurrencyMap = new HashMap<>();
            //设置明细行的源单类型
            DynamicObjectCollection tripentry = targetBill.getDynamicObjectCollection("tripentry");
            DynamicObject company = targetBill.getDynamicObject("company");
            DynamicObject costcompany = targetBill.getDynamicObject("costcompany");
            Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costcompany);
            iscurrencyMap.put(currencyId, currencyId);

            for (int k = 0; k < tripentry.size(); k++) {
                DynamicObject item = tripentry.get(k);
                DynamicObjectCollection entryentity = (DynamicObjectCollection) item.get("entryentity");
                for (int j = 0; j < entryentity.size(); j++) {
                    DynamicObject entryentityItem = entryentity.get(j);
                    Long entrycurrency = entryentityItem.getLong("entrycurrency.id");
                    // Currencies of every entry row count here, not only converted ones.
                    iscurrencyMap.put(entrycurrency, entrycurrency);

                    Long entryentityItemId = (Long) entryentityItem.getPkValue();
                    if (convertItemIds.contains(entryentityItemId)) {
                        // 设置源单ID and 源单对象的单据类型
                        Long srcBillid = entryentityItem.getLong("wbsrcbillid");
                        entryentityItem.set("wbsrcbilltype", getSrcMainType().getName());
                        sItemIdAndTItemId.put(srcBillid, entryentityItemId);

                        String invoiceNo = entryentityItem.getString("invoiceno_entry");
                        // A non-blank invoice number marks the item as coming from the invoice
                        // cloud.
                        if (StringUtils.isNotBlank(invoiceNo)) {
                            entryentityItem.set("itemfrom", ItemFrom.InvoiceCloud.getValue());
                        }
                    }
                }
            }

            if (iscurrencyMap.size() >= 2) {
                //是否多币别单据==true
                targetBill.set("iscurrency", true);
            }

            // This is fetched again for each bill; IDs assigned on an earlier pass are kept,
            // because setAndGetSelectedRowEntryId skips rows that already have a key.
            ExtendedDataEntity[] targetInvoiceEntry = dataEntitySet.FindByEntityKey("invoiceentry");
            setAndGetSelectedRowEntryId(targetInvoiceEntry);
            Set<Long> convertInviceIds = Arrays.stream(targetInvoiceEntry).map(item -> (Long) item.getDataEntity().getPkValue()).collect(Collectors.toSet());
            printLogger("generate invoice data：" + targetInvoiceEntry.length);
            // Relinking happens only when the conversion created invoice rows.
            if (targetInvoiceEntry != null && targetInvoiceEntry.length != 0) {
                //获取所有发票ID
                DynamicObjectCollection invoiceEntry = targetBill.getDynamicObjectCollection("invoiceentry");
                // 获取所有发票明细
                ExtendedDataEntity[] targetInvoiceItemEntry = dataEntitySet.FindByEntityKey("invoiceitementry");
                setAndGetSelectedRowEntryId(targetInvoiceItemEntry);
                Set<Long> convertInviceItemIds = Arrays.stream(targetInvoiceItemEntry).map(item -> (Long) item.getDataEntity().getPkValue()).collect(Collectors.toSet());
                // 设置map key -- srcid; value:targetid
                Map<Long, Long> sInvocieIdAndTInvocieId = Maps.newHashMapWithExpectedSize(targetInvoiceEntry.length);

                //设置发票行srcid和对应单据类型
                for (DynamicObject invoice : invoiceEntry) {
                    Long tarEntryid = (Long) invoice.getPkValue();
                    if (convertInviceIds.contains(tarEntryid)) {
                        //获取被下推发票单的ID
                        Long srcEntryid = invoice.getLong("invoicesrcentryid");
                        //设置被下推单单据类型
                        invoice.set("invoicesrcbilltype", getSrcMainType().getName());
                        sInvocieIdAndTInvocieId.put(srcEntryid, tarEntryid);
                    }
                }
                // 设置发票明细行的明细行ID和发票头行ID
                DynamicObjectCollection invoiceItemEntry = targetBill.getDynamicObjectCollection("invoiceitementry");
                // Converted invoice item rows still hold source IDs in itementryid and
                // invoiceheadentryid; each is swapped for the matching target ID, and a source ID
                // missing from its map sets the field to null.
                for (DynamicObject invoiceItem : invoiceItemEntry) {
                    //过滤掉无源
                    if (convertInviceItemIds.contains(invoiceItem.getPkValue())) {
                        Long itemId = invoiceItem.getLong("itementryid");
                        Long targetItemEntryId = sItemIdAndTItemId.get(itemId);
                        invoiceItem.set("itementryid", targetItemEntryId);

                        Long invoiceId = invoiceItem.getLong("invoiceheadentryid");
                        Long targetInvoiceEntryId = sInvocieIdAndTInvocieId.get(invoiceId);
                        invoiceItem.set("invoiceheadentryid", targetInvoiceEntryId);
                    }
                }
                printLogger("expenseEntityMap: " + sItemIdAndTItemId + " , invoiceentryMapid：" + sInvocieIdAndTInvocieId);
            }
            if (company != null) {
                // The multi-traveler flag comes from the system parameter of the bill's company
                // and is left unset when the company is null.
                targetBill.set("ismultravelers", SystemParamterUtil.getIsMulTravelers((Long) company.getPkValue()));
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // Runs after conversion, when rows already carry the IDs assigned in refreshInvoiceEntry,
        // so item keys here match those used for invoice matching.
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(getTargetNumber());
        //设置目标单的被下推明细ID
        ExtendedDataEntity[] targetItemEntrys = e.getTargetExtDataEntitySet().FindByEntityKey("entryentity");
        if (targetItemEntrys == null || targetItemEntrys.length == 0) {
            return;
        }

        Set<Long> convertItemIds = Arrays.stream(targetItemEntrys).map(item -> (Long) item.getDataEntity().getPkValue()).collect(Collectors.toSet());
        //自动匹配发票关联关系
        ExtendedDataEntity[] targetInvoiceEntry = e.getTargetExtDataEntitySet().FindByEntityKey("invoiceentry");

        // Bills without converted invoice rows need no invoice types or offsets.
        if (targetInvoiceEntry == null || targetInvoiceEntry.length == 0) {
            return;
        }
        for (int i = 0; i < extendedDataEntities.length; i++) {
            DynamicObject targetBill = extendedDataEntities[i].getDataEntity();
            //获取所有发票ID
            Map<Long, Set<Long>> invoiceItemMap = InvoiceUtils.autoMapInvoiceMappingInfo(targetBill);
            DynamicObjectCollection invoiceEntry = targetBill.getDynamicObjectCollection("invoiceentry");

            DynamicObjectCollection tripentry = targetBill.getDynamicObjectCollection("tripentry");
            for (int k = 0; k < tripentry.size(); k++) {
                DynamicObject item = tripentry.get(k);
                DynamicObjectCollection entryentity = (DynamicObjectCollection) item.get("entryentity");
                for (int j = 0; j < entryentity.size(); j++) {
                    DynamicObject entryentityItem = entryentity.get(j);
                    Long entryentityItemId = (Long) entryentityItem.getPkValue();
                    if (convertItemIds.contains(entryentityItemId)) {
                        // 设置业务活动详情发票类型
                        Set<Long> invoiceIds = invoiceItemMap.get(entryentityItemId);
                        if (invoiceIds != null) {
                            // The type comes from the first invoice entry in collection order
                            // whose key is in the set, not from any order within the set.
                            String type = invoiceEntry.stream().filter(itemTemp -> {
                                return invoiceIds.contains(ErCommonUtils.getPk(itemTemp));
                            }).findFirst().get().getString("invoicetype");
                            entryentityItem.set("invoicetypeitem", type);
                            // j is the item's position inside entryentity and k the trip row's
                            // position inside tripentry, the same indexes the loops use.
                            InvoiceOffsetUtils.refreshItemsOffset(targetBill, BillExpenseInfoFildKeyType.TripReimburse, j, k);
                        }
                    }
                }
            }

        }

    }

    /**
     * Generates one ID per row in a single batch, typed by the first row's entity; rows with a
     * non-zero key keep it and their generated ID is simply not used. Null or empty input returns
     * at once.
     */
    private void setAndGetSelectedRowEntryId(ExtendedDataEntity[] itemRows) {
        if (ArrayUtils.isEmpty(itemRows)) {
            return;
        }
        ORM orm = ORM.create();
        long[] ids = orm.genLongIds(itemRows[0].getDataEntity().getDataEntityType(), itemRows.length);
        for (int i = 0; i < itemRows.length; i++) {
            Long pkid = (Long) itemRows[i].getDataEntity().getPkValue();
            if (pkid != null && pkid != 0) {
                continue;
            }
            itemRows[i].setValue("id", ids[i]);
        }
    }


    /**
     * 获取目标单名
     */
    protected String getTargetNumber() {
        // Used as the entity key when FindByEntityKey looks up head entities.
        return getTgtMainType().getName();
    }

    /**
     * 根据归属公司、组织获取费用承担部门
     */
    protected Map<Long, Set<Long>> getTargetCostDeptPkId(ExtendedDataEntitySet dataEntitySet) {
        // Returns cost company ID to the set of cost department IDs used on tripentry rows. As a
        // side effect it aligns head and row cost fields according to the operation type and the
        // company's show type parameter.
        ExtendedDataEntity[] extendedDataEntities = dataEntitySet.FindByEntityKey(getTargetNumber());

        ExtendedDataEntity[] itemRows = dataEntitySet.FindByEntityKey("tripentry");
        Map<Long, Set<Long>> targetCostDeptPkIds = Maps.newHashMapWithExpectedSize(itemRows.length);
        if (itemRows == null || itemRows.length == 0) {
            return targetCostDeptPkIds;
        }

        Set<Long> convertItemIds = Arrays.stream(itemRows).map(item -> (Long) item.getDataEntity().getPkValue()).collect(Collectors.toSet());
        // Draw adds source rows onto an existing bill; push creates new bills; other operation
        // types skip both sync blocks.
        boolean isDraw = ConvertOpType.Draw == getOpType();
        boolean isPush = ConvertOpType.Push == getOpType();
        for (int i = 0; i < extendedDataEntities.length; i++) {
            DynamicObject targetBill = extendedDataEntities[i].getDataEntity();
            DynamicObject company = targetBill.getDynamicObject("company");
            // A bill without a company is skipped; later bills are still collected.
            if (company == null) {
                logger.info("下游单据单头申请人公司为空");
                continue;
            }
            //获取系统参数，费用承担公司的显示方式
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            DynamicObjectCollection entityColl = targetBill.getDynamicObjectCollection("tripentry");

            //若是选单，且显示方式为1，则设置被转换明细行的费用承担公司和费用承担部门，为单据头的费用承担公司和费用承担部门
            if (isDraw && showType == 1) {
                DynamicObject costcompany = targetBill.getDynamicObject("costcompany");
                DynamicObject costdept = targetBill.getDynamicObject("costdept");
                for (DynamicObject entity : entityColl) {
                    if (convertItemIds.contains(ErCommonUtils.getPk(entity))) {
                        entity.set("entrycostdept", costdept);
                        entity.set("entrycostcompany", costcompany);
                    }
                }
            }

            // 若是下推，或选单且显示方式为2，则设置单据头的费用承担公司和费用承担部门，为单据明细行的第一条的费用承担公司和费用承担部门
            if (isPush || (isDraw && showType == 2)) {
                DynamicObject entrycostcompany = entityColl.get(0).getDynamicObject("entrycostcompany");
                DynamicObject entrycostdept = entityColl.get(0).getDynamicObject("entrycostdept");
                targetBill.set("costdept", entrycostdept);
                targetBill.set("costcompany", entrycostcompany);
            }

            // Every row, converted or not, adds its department under its company; rows whose
            // company key is null or 0 are left out, while a null department key is still added.
            for (DynamicObject entity : entityColl) {
                Long entryCompanyId = ErCommonUtils.getPk(entity.getDynamicObject("entrycostcompany"));
                Long entryCostDeptId = ErCommonUtils.getPk(entity.getDynamicObject("entrycostdept"));
                Set<Long> deptSet = targetCostDeptPkIds.get(entryCompanyId);

                if (entryCompanyId == null || entryCompanyId == 0) {
                    continue;
                }
                if (deptSet == null) {
                    deptSet = Sets.newHashSetWithExpectedSize(entityColl.size());
                    targetCostDeptPkIds.put(entryCompanyId, deptSet);
                }
                deptSet.add(entryCostDeptId);

            }

        }
        return targetCostDeptPkIds;

    }

    /**
     * 设置基础数据控件的多选属性
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject entity, DynamicObject subEntity, String propName, long pkValue) {

        // formID is the name of the entity type's parent form and entityName the entry's own name;
        // both are needed to find the property in the cached metadata.
        String formID = entity.getDataEntityType().getParent().getName();
        String entityName = entity.getDataEntityType().getName();
        IDataEntityProperty currentProperty;
        // With a subEntity the property is looked up in the "entryentity" sub-entry under the
        // given entry; the subEntity itself serves only as this switch.
        if (subEntity != null) {
            IDataEntityProperty subEntry = (SubEntryProp) ((EntryProp) EntityMetadataCache.getDataEntityType(formID)
                    .getProperties().get(entityName)).getDynamicCollectionItemPropertyType()
                    .getProperties().get("entryentity");
            currentProperty = ((SubEntryProp) subEntry).getDynamicCollectionItemPropertyType()
                    .getProperties().get(propName);
        } else {
            currentProperty = (MulBasedataProp) ((EntryProp) EntityMetadataCache.getDataEntityType(formID)
                    .getProperties().get(entityName)).getDynamicCollectionItemPropertyType()
                    .getProperties().get(propName);
        }

        DynamicObjectType currentProType = ((MulBasedataProp) currentProperty).getDynamicCollectionItemPropertyType();
        //存储要处理的userID值
        Map<Object, DynamicObject> finalUserIDSet = new HashMap<>();
        DynamicObject newObj = new DynamicObject(currentProType);
        // Both fbasedataid and fbasedataid_id are set to the same ID on the new multi-select row.
        newObj.set("fbasedataid", pkValue);
        newObj.set("fbasedataid_id", pkValue);
        finalUserIDSet.put(pkValue, newObj);

        // The collection is created with entity as its parent before the row is added.
        DynamicObjectCollection collection = new DynamicObjectCollection(currentProType, entity);
        for (Map.Entry<Object, DynamicObject> entry : finalUserIDSet.entrySet()) {
            collection.add(entry.getValue());
        }
        return collection;
    }

    protected void printLogger(String info) {
        // Every message is prefixed with operation type, source and target entity names and rule
        // ID, so entries from different conversions can be told apart.
        String fmt = "operationType：%s, sourcebill：%s, tagertbill：%s, botpRuleId:%s, information：%s";
        logger.info(String.format(fmt, getOpType(), getSrcMainType().getName(), getTgtMainType().getName(), getRule().getId(), info));
    }

    /**
     * One candidate (date, city) pair taken from a source row; setCity orders the candidates by
     * date to pick the start and end cities.
     */
    static class SrcModel {
        private Long srcId;
        private Date date;
        private Object city;

        public Long getSrcId() {
            return srcId;
        }

        public void setSrcId(Long srcId) {
            this.srcId = srcId;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public Object getCity() {
            return city;
        }

        public void setCity(Object city) {
            this.city = city;
        }

        @Override
        public String toString() {
            return "SrcModel{" +
                    "srcId=" + srcId +
                    ", date=" + date +
                    ", city=" + city +
                    '}';
        }
    }


}
