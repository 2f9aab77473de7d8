/*
 * Limits the cost-center picker opened from a trip entry to enabled cost centers. The company is
 * read from the parent view's model, and the cost company is read from this view's model. If cost
 * centers are not enabled for the company, no filter is added. In reference mode, the allowed ids
 * are the cost centers of the chosen accounting org plus all their ancestors, so the tree still
 * shows the path down to them. Outside mobile views, the list is also limited to leaf nodes.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;

public class TripBeforeCostCenterF7SelectListener implements BeforeF7SelectListener {

    /**
     * Its parent model supplies the company, and its own model supplies the cost company field.
     */
    private IFormView view;
    public TripBeforeCostCenterF7SelectListener(IFormView view){
        this.view = view;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = view.getParentView().getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        // 成本中心启用模式 0：不启用
        String selectUseMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
        if ("0".equals(selectUseMode)) {
            return;
        }
        // 成本中心存储模式 0：引用成本中心
        int selectMode = ErCommonUtils.getCostCenterSelect((Long) company.getPkValue());
        // This filter is always true, and it remains the tree filter whenever the storage mode is
        // not 0.
        QFilter treeFilter = new QFilter("1", "=", 1);
        if(selectMode == 0){
            BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
            String entryKey = "tripentry";
            ThreeTuple<String, String, String> costTuple = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get(entryKey);
            if (costTuple == null) {
                // With no mapping for the trip entry, this filter matches no row, so the picker
                // lists nothing.
                treeFilter = QFilter.of("1!=1");
            } else {
                String costDeptKey = costTuple.item1;// 对应成本部门
                String costComKey = costTuple.item2;// 成本中心
                DynamicObject costCom = (DynamicObject) view.getModel().getValue(costComKey);
                QFilter f = null;
                // Without a cost company, every cost center whose accounting org is nonzero is
                // loaded.
                if(costCom==null){
                    f = new QFilter("accountorg","!=",0);
                }else{
                    f = new QFilter("accountorg","=",costCom.getPkValue());
                }
                Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bos_costcenter", new QFilter[]{f});
                Set<Long> centerIds = new HashSet<>();
                Set<Long> pIds = new HashSet<>();
                dys.forEach((k,v)->{
                    centerIds.add((Long) v.getPkValue());
                    // 往上遍历记录id
                    getParentIds(v,pIds);
                });
                // Ancestor ids are merged in. For example, leaf 30 under 20 under 10 gives {30,
                // 20, 10}.
                centerIds.addAll(pIds);
                treeFilter = new QFilter("id","in",centerIds);
            }
        }
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        QFilter listFilter = new QFilter("1","=",1);
        // On mobile the isleaf condition is dropped, so parent nodes can also be picked from the
        // list.
        if(!this.isMobView(this.view)){
            listFilter = new QFilter("isleaf", "=", true).and(treeFilter);
        }else{
            listFilter.and(treeFilter);
        }
        listFilter.and(new QFilter("enable","=","1"));
        treeFilter.and(new QFilter("enable","=","1"));
        showParameter.getListFilterParameter().getQFilters().add(listFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(treeFilter);
    }

    /**
     * 往上递归父id
     * @param item 当前节点
     * @param pIds 父id记录容器
     */
    private void getParentIds(DynamicObject item,Set<Long> pIds){
        // Climbs one level per call, reloading the parent by id to reach its own parent. It stops
        // at a node with no parent or when the lookup returns nothing.
        DynamicObject parent = item.getDynamicObject("parent");
        if (parent == null) {
            return;
        }
        pIds.add((Long) parent.getPkValue());
        List<DynamicObject> dys = ErCostCenterUtil.getCostCenterByFilter(new QFilter("id", "=", parent.getPkValue()));
        if(dys==null || dys.isEmpty()){
            return;
        }
        // 递归
        getParentIds(dys.get(0),pIds);
    }

    private boolean isMobView(IFormView view) {
        boolean isMobView = false;
        // True only when the view is a mobile view.
        if (view instanceof IMobileView) {
            isMobView = true;
        }
        return isMobView;
    }
}
