/*
 * Filters and confirms the list of upstream bills that a parent bill form opens for pulling
 * entries. setFilter reads the parent form's payer, companies, currency, expense entries and
 * already chosen write-off entries, and adds them as custom list filters.
 * beforeCreateListDataProvider stores the list's bound entity name in the page cache under
 * "bindEntityId", and both setFilter and beforeClick read that key back. On the "btnok" button,
 * beforeClick queries the selected entries, cancels the confirmation unless they share exactly one
 * payer master id, and writes that id back to the parent form.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 查看上游单据,上查
 */
public class UpDrawPrepayList extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Sets the custom parameter "ismergerows" to false on the bill form opened from this list.
        e.getParameter().setCustomParam("ismergerows", false);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        IFormView parentView = this.getView().getParentView();

        // Without a parent view, no custom filter is added and the list keeps its default rows.
        if (parentView != null) {

            IDataModel parentModel = parentView.getModel();

            String entityId = parentView.getEntityId();
            DynamicObject applier = (DynamicObject) parentModel.getValue("applier");

            // 过滤掉已被核销金额分录选中的单据分录
            List<Long> selectedProjEntryIDs = parentModel.getEntryEntity("writeoffmoney").stream().map(r -> r.getLong("sourceentryid")).collect(Collectors.toList());
            // Any entry whose id already appears as a sourceentryid in the parent's writeoffmoney
            // entries is excluded, so one source entry is not offered twice.
            QFilter selectedEntryQfilter = new QFilter("expenseentryentity.id", "not in", selectedProjEntryIDs);
            DynamicObject billpayerid;
            String billpayertype;
            DynamicObject company;
            DynamicObject costcompany;
            // Checking-pay parents store the same data under other field names (payer, payertype,
            // appliercompany, company). Only this branch records entityId in ActionLocalCache
            // under "setFilter.entityId".
            boolean isCheckingPayBill = ErEntityTypeUtils.isCheckingpayBill(entityId);
            if (isCheckingPayBill) {
                billpayerid = (DynamicObject) parentModel.getValue("payer");
                billpayertype = (String) parentModel.getValue("payertype");
                company = (DynamicObject) parentModel.getValue("appliercompany");
                costcompany = (DynamicObject) parentModel.getValue("company");
                ActionLocalCache.get().put("setFilter.entityId", entityId);
            } else {
                billpayerid = (DynamicObject) parentModel.getValue("billpayerid");
                billpayertype = (String) parentModel.getValue("billpayertype");
                company = (DynamicObject) parentModel.getValue("company");
                costcompany = (DynamicObject) parentModel.getValue("costcompany");
            }

            Set<Long> ids = new HashSet<>();
            // For supplier or customer payers, every record with the same masterid counts. For
            // example, masterid 100 shared by two supplier records yields two ids. A null payer or
            // masterid leaves ids empty, which skips the payer filter below.
            if (StringUtils.equalsAny(billpayertype, "bd_supplier", "bd_customer")) {	// 如果是供应商或客户类型,需要查询关联的全部的供应商或客户
				Long billpayer_masterid = billpayerid != null ? (Long) billpayerid.get("masterid") : null;
				if (billpayer_masterid != null) {
					ids = QueryServiceHelper.query(billpayertype, "id", new QFilter[] { new QFilter("masterid", "=", billpayer_masterid) }).stream()
							.filter(dynamicObject -> dynamicObject.get("id") != null).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
				}
			} else {
				Long billpayer_id = billpayerid != null ? (Long) billpayerid.get("id") : null;
                // Any other payer type contributes only its own id, which is null when the parent
                // has no payer.
                ids.add(billpayer_id);
			}

            String bindEntityId = getView().getPageCache().get("bindEntityId");
            // For checking-pay parents, both entry and header currency must equal the parent's
            // currency, and a missing currency is compared as 0.
            if(isCheckingPayBill){
                // 币别过滤
                long currencyId = parentModel.getValue("currency") == null ? 0 : ErCommonUtils.getPk(parentModel.getValue("currency"));
                selectedEntryQfilter.and("expenseentryentity.entrycurrency", "=", currencyId);
                selectedEntryQfilter.and("currency", "=", currencyId);
            }

            // The payer filter applies only when the list is bound to a prepay bill. A
            // checking-pay parent also needs the trip-up-filter-by-supplier parameter enabled for
            // its company.
            if (ids.size() > 0) {
                // 单据的往来单位过滤
                if(isCheckingPayBill && ErEntityTypeUtils.isPrePayBill(bindEntityId) &&
                        SystemParamterUtil.getIsTripUpFilterBySupplier(ErCommonUtils.getPk(company))) {
                    selectedEntryQfilter.and("billpayerid", "in", ids);
                } else if(!isCheckingPayBill && ErEntityTypeUtils.isPrePayBill(bindEntityId)){
                    selectedEntryQfilter.and("billpayerid", "in", ids);
                }
            }

            // For public reimbursements with detail type "biztype_project" and config value "2",
            // the list keeps only entries sourced from er_applyprojectbill whose source bill
            // number matches a project number in the parent's expense entries.
            if(ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                String detailtype = (String)parentModel.getValue("detailtype");
                String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
                // 单据明细类型为“项目”并且报销单与此项目相关的字段选择项目立项 才需要过滤条件
                if("biztype_project".equals(detailtype) && "2".equals(applyprojectbillRelated)){
                    // 单据类型过滤
                    selectedEntryQfilter.and("expenseentryentity.wbsrcbilltype","=", "er_applyprojectbill");
                    DynamicObjectCollection expenseEntrys = parentModel.getEntryEntity("expenseentryentity");
                    Set<String> projectNoList =expenseEntrys.stream().map(exp -> exp.getString("entryprojectno")).collect(Collectors.toSet());
                    selectedEntryQfilter.and("expenseentryentity.wbsrcbillno","in",projectNoList);
                }
            }

            // Adds the applier, company and cost company restriction built by PublicUpBillUtil,
            // keyed on "costcompany". A null result adds nothing.
            QFilter qFilter = PublicUpBillUtil.getPublicUpBillQfilter(ErCommonUtils.getPk(applier),ErCommonUtils.getPk(company), ErCommonUtils.getPk(costcompany),
                    "costcompany");
            Optional.ofNullable(qFilter).ifPresent(selectedEntryQfilter::and);
            // 清空特殊数据权限
            e.setSpecialDataPermQFilter(null);
            // With the special data permission filter cleared, the accumulated custom filter
            // decides which rows are shown.
            e.addCustomQFilter(selectedEntryQfilter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Caches the list's bound entity name, so later setFilter and beforeClick calls know which
        // bill type is listed.
        BillList source = (BillList) args.getSource();
        String bindEntity = source.getEntityType().getName();
        putCacheEntityId(bindEntity);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering "btnok" is what routes its clicks to beforeClick.
        this.addClickListeners("btnok");
    }

    private void putCacheEntityId(String bindEntity) {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("bindEntityId", bindEntity);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(key.equals("btnok")) {
            //拉单校验往来单位
            IListView view = (IListView) this.getView();
            IPageCache pageCache = view.getPageCache();
            String bindEntityId = pageCache.get("bindEntityId");
            // 没有绑定单据或没有收(付)款单位字段时，跳过校验
            if (bindEntityId == null) {
                return;
            }
            // The check is skipped when the bound bill type has no billpayerid property.
            if (MetadataServiceHelper.getDataEntityType(bindEntityId).getProperty("billpayerid") == null) {
                return;
            }
            // 获取已勾选数据
            ListSelectedRowCollection lists = view.getSelectedRows();
            Long[] enttyIds = null;
            if (lists != null) {
                // Each selected row contributes its entry primary key, with duplicates removed.
                enttyIds = lists.stream().map(row -> row.getEntryPrimaryKeyValue()).distinct().toArray(Long[]::new);
            }

            QFilter entryQfilter = new QFilter("expenseentryentity.id", "in", enttyIds);
            // 获取费用明细的往来单位
            DynamicObjectCollection wlunits = QueryServiceHelper.query(bindEntityId, "billpayerid.masterid", new QFilter[] {entryQfilter});


            // Passes only with exactly one distinct master id. Entries with master ids 5, 5 and 7
            // give a count of 2, and no rows give 0; both cases show the tip and cancel the click.
            boolean isSame = wlunits.stream().map(row -> row.get(0)).distinct().count() == 1;//校验往来单位是否一致
            if (!isSame) {
                view.showTipNotification(ResManager.loadKDString("往来单位不一致，请重新选择。", "UpDrawPrepayList_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 回写往来单位
            if (wlunits.size() > 0) {
                // All rows share the master id, so the first row's value is written to the parent
                // form as its dealing unit.
                ErCommonUtils.setDealUnit(view.getParentView(), (Long)wlunits.get(0).get(0));
            }
        }
    }

}
