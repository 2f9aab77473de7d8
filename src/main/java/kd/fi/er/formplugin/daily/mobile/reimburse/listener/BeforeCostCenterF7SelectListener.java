/*
 * Narrows the cost center picker according to the company's cost organization settings. When the
 * use mode is "0" nothing is filtered. Otherwise enabled leaf centers are listed, and in selection
 * mode 0 the choice is further tied to the cost company held on the same row. The tree side
 * receives each matching center plus all its ancestors, so the hierarchy can still be drawn. The
 * company is resolved from the view passed in at construction.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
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

import org.apache.commons.lang3.StringUtils;

public class BeforeCostCenterF7SelectListener implements BeforeF7SelectListener {
    private IFormView view;

    public BeforeCostCenterF7SelectListener(IFormView view) {
        super();
        this.view = view;
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject company = ErCostCenterUtil.getCompanyForMob(view);
        String costOrgUseMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
        //使用模式为0时不限制成本中心，直接返回
        if ("0".equals(costOrgUseMode)) {
            return;
        }
        //获取成本中心选择方式
        int selectMode = ErCommonUtils.getCostCenterSelect((Long) company.getPkValue());
        // The always-true filter keeps modes other than 0 unrestricted apart from the leaf and
        // enable conditions added below.
        QFilter treeFilter = new QFilter("1", "=", 1);
        if (selectMode == 0) {
            BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
            String entryKey = source.getEntryKey();
            // A null entry key means the field sits on the bill header, which the cost-field map
            // looks up under "head".
            entryKey = (entryKey == null) ? "head" : entryKey;
            ThreeTuple<String, String, String> costTuple = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get(entryKey);
            if (costTuple == null) {
                // An entry key with no mapping gets an always-false filter, so the picker shows no
                // centers.
                treeFilter = QFilter.of("1!=1", new Object[0]);
            } else {
                String costDeptKey = costTuple.item1;
                String costComKey = costTuple.item2;
                int index = beforeF7SelectEvent.getRow();
                int pIndex = -1;
                if (StringUtils.equals("head", entryKey)) {
                    // Header fields are read with row index -1.
                    index = -1;
                }
                if (StringUtils.equals("entryentity", entryKey)) {
                    // For "entryentity" the row is nested under "tripentry", so the parent row
                    // index is taken from tripentry's current row.
                    pIndex = source.getModel().getEntryCurrentRowIndex("tripentry");
                }
                //有成本公司时取其下的成本中心, 否则取所有有核算组织的成本中心
                DynamicObject costCom = (DynamicObject) source.getModel().getValue(costComKey, index, pIndex);
                QFilter f = null;
                if (costCom == null) {
                    // With no cost company chosen, every center that has a non-zero accountorg
                    // qualifies.
                    f = new QFilter("accountorg", "!=", 0);
                } else {
                    f = new QFilter("accountorg", "=", costCom.getPkValue());
                }
                //如果是移动端界面, 还要选出顶级的作为树
                if (isMobView(view)) {
                    // On mobile, root centers (parent 0) are added with OR so the tree has
                    // top-level nodes.
                    f.or("parent", "=", Integer.valueOf(0));
                }
                Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bos_costcenter", new QFilter[]{f});
                Set<Long> centerIds = new HashSet<>();
                Set<Long> parentIds = new HashSet<>();
                dys.forEach((key, value) -> {
                    centerIds.add((Long) value.getPkValue());
                    getParentIds(value, parentIds);
                });
                // Adding ancestors means a center whose ancestors fail the accountorg test still
                // shows its path in the tree. For example, center C under B under A yields {C, B,
                // A}.
                centerIds.addAll(parentIds);
                treeFilter = new QFilter("id", "in", centerIds);
            }
        }
        // The cast assumes the picker is a list form; the filters are attached to its list and
        // tree filter parameters.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        //添加过滤条件
        QFilter listFilter = new QFilter("1", "=", 1);
        //为叶子节点
        listFilter.and(new QFilter("isleaf", "=", true).and(treeFilter));
        //启用状态
        listFilter.and(new QFilter("enable", "=", "1"));
        treeFilter.and(new QFilter("enable", "=", "1"));
        showParameter.getListFilterParameter().getQFilters().add(listFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(treeFilter);
    }

    /**
     * Walks up the parent chain, adding each ancestor's id. Each parent is reloaded by id and the
     * walk continues from the loaded copy. It stops when a node has no parent or the reload finds
     * nothing.
     */
    private void getParentIds(DynamicObject item, Set<Long> pIds) {
        DynamicObject parent = item.getDynamicObject("parent");
        if (parent == null) {
            return;
        }
        pIds.add((Long) parent.getPkValue());
        List<DynamicObject> dys = ErCostCenterUtil.getCostCenterByFilter(new QFilter("id", "=", parent.getPkValue()));
        if (dys == null || dys.isEmpty()) {
            return;
        }
        getParentIds(dys.get(0), pIds);
    }

    private boolean isMobView(IFormView view) {
        boolean isMobView = false;
        if (view instanceof IMobileView) {
            isMobView = true;
        }
        return isMobView;
    }
}
