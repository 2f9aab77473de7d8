/*
 * Checks and completes pushes of header-paid bills into payment or payroll bills. Before the row
 * condition is built, it loads the selected source bills. Those flagged ispaybyhead that
 * PayeeServiceHelper.storageLimits accepts are excluded when the storagelimit.pushallow setting is
 * off, and that path returns without running ErChangeAccountConvertUtils.pushValidator. In every
 * other case pushValidator runs. After field mapping, each target bill whose first source row is
 * paid by header has the blank fields of its entry rows filled from the first entry row.
 */
package kd.fi.er.formplugin.botp;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErChangeAccountConvertUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 按表头付款的单据下推付款/代发单据插件
 */
public class ErBillPayByHeadToCasBillConvertPlugin extends AbstractConvertPlugIn {

    private static String CAS_BILL_ENTRY = "entry";

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // afterFieldMapping reads ispaybyhead through the event's field properties, so the field
        // must be added to the source query here.
        e.addSrcField("ispaybyhead");
        e.addSrcField("id");
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);

        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // The selected primary keys drive a fresh load of id, company and ispaybyhead, so the
        // check uses stored values rather than anything on the list rows.
        List<Object> pkLists = selectedRows.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList());
        String selectProperties = "id,company,ispaybyhead";
        QFilter filter = new QFilter("id", "in", pkLists);
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(getSrcMainType().getName(), selectProperties,
                new QFilter[] { filter });
        if (sourceBills != null && sourceBills.length > 0) {
            List<Object> list = Lists.newArrayListWithExpectedSize(sourceBills.length);
            for (DynamicObject bill : sourceBills) {
                // The property is looked up on the loaded type before getBoolean, so a source type
                // without an ispaybyhead field is skipped instead of being read.
                if (bill.getDynamicObjectType().getProperty("ispaybyhead") != null && bill.getBoolean("ispaybyhead")
                        && (PayeeServiceHelper.storageLimits(bill))) {
                    list.add(bill.getPkValue());
                }
            }
            if (!list.isEmpty()) {
                // Restricted bills are excluded only when pushing them is disallowed; when the
                // setting is true, they go on to the common push validator.
                if (!ErStdConfig.getBoolean("storagelimit.pushallow")) {
                    e.setCustFilterDesc(ResManager.loadKDString("隐藏收款信息单据暂不支持下推付款/代发。",
                            "ErBillPayByHeadToCasBillConvert_notallowpush", "fi-er-formplugin"));
                    // The text expression and the QFilter carry the same exclusion; for restricted
                    // ids 101 and 102 the expression is " id not in (101,102) ".
                    e.setCustFilterExpression(String.format(" id not in (%s) ", StringUtils.join(list, ",")));
                    QFilter qFilter = new QFilter("id", "not in", list);
                    e.getCustQFilters().add(qFilter);
                    // Returning here skips pushValidator for the remaining bills.
                    return;
                }
            }
        }
        ErChangeAccountConvertUtils.pushValidator(this, e);
    }

    /**
     * 按表头付款时，用目标单第一行分录的值补全其余分录的空值
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
            // The pay-by-header flag is read from the first source row only.
            DynamicObject srcRow = srcRows.get(0);
            Boolean isPayByHead = (Boolean)e.getFldProperties().get("ispaybyhead").getValue(srcRow);
            if(isPayByHead){
                DynamicObjectCollection tarBillEntryCollection = dataEntity.getDataEntity().getDynamicObjectCollection(CAS_BILL_ENTRY);
                this.fillTarEntryDefValueByFirstEntry(tarBillEntryCollection);
            }
        }
    }

    /**
     * 将第一行单据体的值赋值给下推目标单据的所有单据体的值（如果有空的）
     */
    private void fillTarEntryDefValueByFirstEntry(DynamicObjectCollection tarBillEntryCollection){
        // A null or empty entry collection leaves the target bill unchanged.
        if(tarBillEntryCollection == null || tarBillEntryCollection.size() <= 0) return;
        DynamicObject firstEntry = tarBillEntryCollection.get(0);
        // The scan starts at index 1 because row 0 is the template that supplies the values.
        for(int i=1;i<tarBillEntryCollection.size();i++){
            DynamicObject entry = tarBillEntryCollection.get(i);
            DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
            for(IDataEntityProperty property : properties){
                String propertyName = property.getName();
                Object value = entry.get(propertyName);
                // A value counts as blank only when it is null, an empty String or a Long equal to
                // 0. For example, a row whose text field is "" takes row 0's text, while a
                // BigDecimal 0 or a Boolean false is kept.
                if(value == null || (value instanceof String && StringUtils.isEmpty((String) value))
                        || (value instanceof Long && ((Long) value).compareTo(0L) == 0)){
                    entry.set(propertyName,firstEntry.get(propertyName));
                }
            }
        }
    }
}
