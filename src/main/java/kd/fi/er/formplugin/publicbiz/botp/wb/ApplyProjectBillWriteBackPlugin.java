/*
 * Writes a change bill (detailtype "biztype_changebill") back to the project application bills it
 * was drawn from. afterCommitAmount runs for committed target rows and records the target form id,
 * target bill id and detailtype once per plugin instance. afterSaveSourceBill relies on that
 * state: it reloads the target bill and the source bills, then appends the target's manually added
 * expense entries to each source bill and rolls their amounts into the header totals. It also
 * copies the project owners, raises changetimes and saves every source bill in one call. If
 * afterCommitAmount never records a target, nothing is written back.
 */
package kd.fi.er.formplugin.publicbiz.botp.wb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.AmountUtils;

import org.apache.commons.lang3.StringUtils;

public class ApplyProjectBillWriteBackPlugin extends AbstractWriteBackPlugIn {

    private static Log logger = LogFactory.getLog(ApplyProjectBillWriteBackPlugin.class);
    /**
     * These three fields are filled from the first committed row only and are not reset in this
     * class, so they keep that row's values for the life of the plugin instance.
     */
    private Object tarbillid;
    private String tarformid;
    private String detailtype;

    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        super.afterCommitAmount(e);
        // Events without a target entity or active row leave the recorded state untouched.
        if (e.getTargetEntity() == null || e.getTargetActiveRow() == null) {
            logger.info("变更单反写>>>>>>>>>>>afterCommitAmount1-return");
            return;
        }
        if (tarformid == null) {
            tarformid = this.getTargetSubMainType().getName();
        }
        if (tarbillid == null) {
            // A null parent means the active row is the bill header itself; otherwise it is an
            // entry row, and its parent holds the bill id.
            if (e.getTargetActiveRow().getParent() == null) {
                tarbillid = e.getTargetActiveRow().getPkValue();
            } else {
                tarbillid = ((DynamicObject) e.getTargetActiveRow().getParent()).getPkValue();
            }
        }
        // detailtype is a header field, so for an entry row it is read from the parent bill.
        if (detailtype == null) {
            if (e.getTargetActiveRow().getParent() == null) {
                detailtype = (String) e.getTargetActiveRow().get("detailtype");
            } else {
                detailtype = (String) ((DynamicObject) e.getTargetActiveRow().getParent()).get("detailtype");
            }
        }
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        logger.info("变更单反写>>>>>>>>>>>afterSaveSourceBill");
        if (tarformid == null || tarbillid == null) {
            return;
        }
        getCurrLinkSetItem();
        // Any other detailtype, including null, ends processing here.
        if (!"biztype_changebill".equals(detailtype)) {
            return;
        }
        logger.info("变更单反写开始：{}" + tarbillid + ">>>>>>>>>>>>>>tarformid:" + tarformid);
        // 反写源单
        DynamicObject tarObj = BusinessDataServiceHelper.loadSingle(tarbillid, tarformid);
        DynamicObject srcDataEntity = e.getSrcDataEntities()[0];
        // 不是申报单不处理
        if (tarObj.getDynamicObjectType().getProperty("detailtype") == null) {
            return;
        }

        // Source bills are reloaded by primary key with the target bill's entity type, so the
        // fields set below are present on them.
        Object[] srcObjIds = Arrays.stream(e.getSrcDataEntities()).map(DataEntityBase::getPkValue).toArray();
        List<DynamicObject> srcObjs =
            Arrays.asList(BusinessDataServiceHelper.load(srcObjIds, tarObj.getDataEntityType()));
        for (DynamicObject srcObj : srcObjs) {
            // 新增行
            List<DynamicObject> newEntrys = tarObj.getDynamicObjectCollection("expenseentryentity").stream()
                .filter(t -> StringUtils.equals(t.getString("itemfrom"), ItemFrom.Manual.getValue()))
                .collect(Collectors.toList());
            // Rows whose itemfrom equals ItemFrom.Manual are the ones added on the change bill;
            // when there are none, source entries and amounts stay as they are.
            if (!CollectionUtils.isEmpty(newEntrys)) {
                // 新增行
                writeBackChangeBillNewEntrys(srcObj, newEntrys);
            }


            // 保存项目负责人
            DynamicObjectCollection projectowers = tarObj.getDynamicObjectCollection("projectower");
            List<DynamicObject> addprojectowers = new ArrayList<>(5);
            // Each owner row is rebuilt as a new object of the same type, carrying only the
            // base-data reference and its id.
            for (DynamicObject projectower : projectowers) {

                DynamicObjectType dynamicObjectType = (DynamicObjectType) projectower.getDataEntityType();
                DynamicObject d = new DynamicObject(dynamicObjectType);
                d.set("fbasedataid", projectower.get("fbasedataid"));
                d.set("fbasedataid_id", projectower.get("fbasedataid_id"));
                addprojectowers.add(d);
            }
            // The list replaces the source bill's owners instead of adding to them, so owners
            // removed on the change bill disappear from the source.
            srcObj.set("projectower", addprojectowers);
            int changetimes = srcObj.getInt("changetimes");
            // Each write-back raises changetimes by one, so 2 becomes 3.
            srcObj.set("changetimes", changetimes + 1);
        }
        // All source bills are saved together, after every one has been updated.
        SaveServiceHelper.save(srcObjs.toArray(new DynamicObject[0]));
    }

    /**
     * Copies each new target entry into a fresh source entry, skipping the properties in
     * notCopyPropNames. It then fills the balance, loanable, change and "ac" fields from the
     * target entry's approved amounts, tax and price. The summed local approved amount is added to
     * the header totals.
     */
    private void writeBackChangeBillNewEntrys(DynamicObject srcObj, List<DynamicObject> newEntrys) {
        List<DynamicObject> addEntrys = new ArrayList<>(5);
        BigDecimal changeAmount = BigDecimal.ZERO;
        // Leaving out id gives each copied row a new identity; the amount, tax and price fields
        // left out here are set explicitly below or keep their defaults.
        List<String> notCopyPropNames = new ArrayList<>(5);
        notCopyPropNames.add("id");
        notCopyPropNames.add("entryapplyprojectamount");
        notCopyPropNames.add("entrychangeableamount");
        notCopyPropNames.add("expenseamount");
        notCopyPropNames.add("currexpenseamount");
        notCopyPropNames.add("expeapproveamount");
        notCopyPropNames.add("expeapprovecurramount");
        notCopyPropNames.add("taxrate");
        notCopyPropNames.add("taxamount");
        notCopyPropNames.add("orientryamount");
        notCopyPropNames.add("price");
        for (DynamicObject newEntry : newEntrys) {
            EntryType dataEntityType = (EntryType) newEntry.getDataEntityType();
            DynamicObject d = new DynamicObject(dataEntityType);
            for (IDataEntityProperty property : dataEntityType.getProperties()) {
                if (notCopyPropNames.contains(property.getName())) {
                    continue;
                }
                d.set(property, newEntry.get(property));
            }
            // seq continues after the existing source entries and the rows already built in this
            // loop; with 3 existing entries and one row built, the next row gets seq 5.
            d.set("seq", srcObj.getDynamicObjectCollection("expenseentryentity").size() + addEntrys.size() + 1);
            d.set("canloanamount", newEntry.get("expeapproveamount"));
            d.set("canloancurramount", newEntry.get("expeapprovecurramount"));
            d.set("orgiexpebalanceamount", newEntry.get("expeapproveamount"));
            d.set("expebalanceamount", newEntry.get("expeapprovecurramount"));
            // 这些保持与内容字段一致
            d.set("changetaxamount", newEntry.get("taxamount"));
            d.set("changeorientryamount", newEntry.get("orientryamount"));
            d.set("entryorichangeamount", newEntry.get("expeapproveamount"));
            d.set("entrychangeamount", newEntry.get("expeapprovecurramount"));
            d.set("changeprice", newEntry.get("price"));
            d.set("changecurprice", newEntry.get("curprice"));
            // 另外设置下面的字段值
            d.set("curprice", BigDecimal.ZERO);
            d.set("approvetax", BigDecimal.ZERO);
            d.set("actaxamount", newEntry.get("taxamount"));
            d.set("acorientryamount", newEntry.get("orientryamount"));
            d.set("acexpeapproveamount", newEntry.get("expeapproveamount"));
            d.set("acexpeapprovecurramount", newEntry.get("expeapprovecurramount"));
            d.set("acprice", newEntry.get("price"));
            d.set("accurprice", newEntry.get("curprice"));
            // 用于计算单据金额
            changeAmount = changeAmount.add(newEntry.getBigDecimal("expeapprovecurramount"));
            addEntrys.add(d);
        }
        // The rows are appended only after the loop because the seq formula adds addEntrys.size();
        // appending inside the loop would count each new row twice.
        srcObj.getDynamicObjectCollection("expenseentryentity").addAll(addEntrys);
        srcObj.set("billcanloanamount", srcObj.getBigDecimal("billcanloanamount").add(changeAmount));
        srcObj.set("balanceamount", srcObj.getBigDecimal("balanceamount").add(changeAmount));
        srcObj.set("changeamount", srcObj.getBigDecimal("changeamount").add(changeAmount));
        srcObj.set("acapproveamount", srcObj.getBigDecimal("acapproveamount").add(changeAmount));
        // notpayamount and the fields checked below exist only on some bill types, hence the
        // property checks.
        if (srcObj.containsProperty("notpayamount")) {
            BigDecimal notpayamount = srcObj.getBigDecimal("notpayamount").add(changeAmount);
            srcObj.set("notpayamount", notpayamount);
            if (srcObj.containsProperty("availableamount") && srcObj.containsProperty("nonpayamount")) {
                // availableamount is recomputed as notpayamount minus nonpayamount; 500 unpaid and
                // 120 nonpay give 380.
                srcObj.set("availableamount", notpayamount.subtract(srcObj.getBigDecimal("nonpayamount")));
            }
        }
        if (srcObj.containsProperty("contractamount")) {
            // Contract totals are recomputed through AmountUtils over all entries, new rows
            // included, instead of being raised by changeAmount.
            BigDecimal contractamount = AmountUtils
                .getEntryAmount(srcObj.getDynamicObjectCollection("expenseentryentity"), "expcontractamount");
            srcObj.set("contractamount", contractamount);
        }
        if (srcObj.containsProperty("cancontractamount")) {
            BigDecimal cancontractamount = AmountUtils
                .getEntryAmount(srcObj.getDynamicObjectCollection("expenseentryentity"), "expcancontractamount");
            srcObj.set("cancontractamount", cancontractamount);
        }
    }


}
