/*
 * Customises the fee-standard bill list in two ways. It reshapes the biz item filter: standard
 * types "asset" and "expense" are dropped from its options, and every type except those and
 * "otherexpenses" is preselected. It also handles quick-new toolbar items by opening a page in a
 * new main tab.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

public class FeeStandardFilterListPlugin extends AbstractListPlugin {

    /**
     * Field name of the common filter column whose options and defaults are adjusted.
     */
    private static final String BIZITEM = "bizitem.number";
    private static final Log logger = LogFactory.getLog(FeeStandardFilterListPlugin.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        // 过滤掉业务类型和标准类型重合的情况
        List<FilterColumn> commonFilterColumns = e.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            if (BIZITEM.equals(fieldName)) {
                // Both sets come from cached "er_standard_type" records: the first set becomes the
                // default filter values, and the second set is removed from the options.
                Collection<DynamicObject> bizitems = BusinessDataServiceHelper.loadFromCache("er_standard_type"
                        , new QFilter[]{new QFilter("number", "not in", new String[]{"asset","expense","otherexpenses"})}).values();
                Collection<DynamicObject> otherbizitems = BusinessDataServiceHelper.loadFromCache("er_standard_type"
                        , new QFilter[]{new QFilter("number", "in", new String[]{"asset","expense"})}).values();
                if (!otherbizitems.isEmpty()) {
                    List<DynamicObject> bizitemList = otherbizitems.stream().collect(Collectors.toList());
                    if (bizitemList != null && bizitemList.size() > 0) {
                        List<String> bizitemIdList = bizitemList.stream().map(v -> String.valueOf(v.getPkValue())).collect(Collectors.toList());
                        List<ComboItem> comboItems = ((CommonBaseDataFilterColumn) filterColumn).getComboItems();
                        if (comboItems != null && comboItems.size() > 0) {
                            List<ComboItem> newComboItems = new ArrayList<>();
                            for(ComboItem comboItem:comboItems){
                                // Option values are compared with the string form of each removed
                                // record's primary key.
                                if (!bizitemIdList.contains(comboItem.getValue())) {
                                    newComboItems.add(comboItem);
                                }
                            }
                            // If removing them would leave no options at all, the original option
                            // list is kept.
                            if (!newComboItems.isEmpty()) {
                                ((CommonBaseDataFilterColumn) filterColumn).setComboItems(newComboItems);
                            }
                        }
                    }
                }

                if (!bizitems.isEmpty()) {
                    List<DynamicObject> bizitemList = bizitems.stream().collect(Collectors.toList());
                    if (bizitemList != null && bizitemList.size() > 0) {
                        // "otherexpenses" is in neither set, so it remains a selectable option but
                        // is not preselected.
                        filterColumn.setDefaultValues(bizitemList.stream().map(v -> String.valueOf(v.getPkValue())).collect(Collectors.toList()));
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "quicknew":

                // The quick-reimbursement page receives the list's entity id as "group".
                FormModel fm = new FormModel("er_quickreimpc"
                        , ResManager.loadKDString("选择业务事项", "FeeStandardFilterListPlugin_0", "fi-er-formplugin",new Object[0])
                        , "1");
                fm.setShowType(ShowType.MainNewTabPage);
                Map<String,Object> customParam = new HashMap<>();
                customParam.put("group",((ListView) getView()).getListModel().getEntityId());
                fm.setCustomParam(customParam);
                ShowPageUtils.showPage(fm,this);
                break;
            case "quicknew_en":
                // Each of these items opens the list's own entity form, each with a different
                // preset bizitem key.
                quickNew("entertainment_bill");
                break;
            case "quicknew_meet":
                quickNew("meetting_bill");
                break;
            case "quicknew_en_entry":
                quickNew("entertainment");
                break;
            case "quicknew_meet_entry":
                quickNew("meetting");
                break;
            default:
                break;
        }
    }

    private void quickNew(String bizitem) {
        // The list's entity id decides which form opens, and the bizitem key is passed as a custom
        // parameter for that form to read.
        FormModel formModel = new FormModel(((ListView) getView()).getListModel().getEntityId(), null, "2");
        formModel.setShowType(ShowType.MainNewTabPage);
        Map<String, Object> params = new HashMap<>();
        params.put("bizitem", bizitem);
        formModel.setCustomParam(params);
        ShowPageUtils.showPage(formModel, this);
    }
}
