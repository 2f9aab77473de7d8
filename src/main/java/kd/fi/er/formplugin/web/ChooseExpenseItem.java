/*
 * Builds a pickable list of enabled trip expense items for the company passed in by the parent
 * page and returns the clicked item. createNewData reads the "formid" and "companyid" custom
 * parameters and loads the items under a base-data filter. It fills one entry row per item with
 * the item, its id and its icon address, and sets that as the form's data. entryRowClick,
 * registered on the grid in initialize, sends the row's item id and VAT flag back to the parent
 * and closes the form.
 */
package kd.fi.er.formplugin.web;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 *通过此表单控件，选择费用类型
 *
 */
public class ChooseExpenseItem extends AbstractBasePlugIn implements RowClickEventListener {
    @Override
    public void initialize() {
        super.initialize();
        // The grid's row clicks are routed to entryRowClick through this listener.
        AbstractGrid entryentity = this.getControl("entryentity");
        entryentity.addRowClickListener(this);
    }


    @Override
    public void createNewData(BizDataEventArgs e){
        super.createNewData(e);

        // 获取父界面传递过来的信息
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String formId = (String)customParams.get("formid");
        // Without "formid", createNewData leaves the data entity unset and no item rows are built.
        if (formId == null) {
            return;
        }
        QFilter qC = new QFilter("enable", "=", Boolean.TRUE);
        QFilter bdFilter = null;
        Object companyId = customParams.get("companyid");
        // The company id is accepted as Integer (widened to long) or Long; for null or any other
        // type bdFilter stays null and is still placed in the filter array.
        if (companyId == null){
            LogFactory.getLog(ChooseExpenseItem.class).info(ResManager.loadKDString("未获取到公司ID。", "ChooseExpenseItem_0", "fi-er-formplugin", new Object[0]));
        } else if (companyId instanceof Integer) {
            Integer compId = (Integer)companyId;
            bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", compId.longValue());
        } else if (companyId instanceof Long) {
            bdFilter =BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", (Long)companyId);
        }
        QFilter[] qFilters = new QFilter[]{qC,bdFilter};
        String selectExpensePros = "id,number,longnumber,expenseitemicon,isdefault,isvactax";
        DynamicObject[] tripExpenseitems = BusinessDataServiceHelper.load("er_tripexpenseitem", selectExpensePros, qFilters);
        // Items are keyed by primary key, so row order follows the map's iteration order, not
        // necessarily the load order.
        Map<Object, DynamicObject> tripExpenseitem = Arrays.stream(tripExpenseitems).collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
        Set<Map.Entry<Object, DynamicObject>> tripExpenseitemEntries = tripExpenseitem.entrySet();

        DynamicObject chooseExpenseitem = BusinessDataServiceHelper.newDynamicObject("er_chooseexpenseitem");
        DynamicObjectCollection entry = chooseExpenseitem.getDynamicObjectCollection("entryentity");
        for (Map.Entry<Object, DynamicObject> tripExpenseitemEntrie : tripExpenseitemEntries) {
            DynamicObject tripExpenseitemObj = tripExpenseitemEntrie.getValue();
            DynamicObject entryObj = entry.addNew();
            entryObj.set("expenseitem",tripExpenseitemObj);
            // entryRowClick later reads the item id back from this field.
            entryObj.set("expenseitem_Id",tripExpenseitemObj.get("id"));
            // 查询出的费用类型中可能存在图标为空的情况，相对路径补全服务器地址
            String expenseitemicon = (String) tripExpenseitemObj.get("expenseitemicon");
            // The last character of the context path is dropped before a leading-slash icon path
            // is appended. A context path ending ".../app/" plus "/img/x.png" gives
            // ".../app/img/x.png". Icons that are blank or not starting with "/" are stored
            // unchanged.
            if (StringUtils.isNotBlank(expenseitemicon) && expenseitemicon.startsWith("/")){
                String server = RequestContext.get().getClientFullContextPath();
                server = server.substring(0 , server.length()-1);
                expenseitemicon = server + expenseitemicon;
            }
            entryObj.set("expenseitempic",expenseitemicon);
        }
        e.setDataEntity(chooseExpenseitem);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
    }

    @Override
    public void entryRowClick(RowClickEvent rowClickEvent) {
        int rowIndex = rowClickEvent.getRow();
        // A negative row index means no row was hit, so nothing is returned.
        if (rowIndex < 0) {
            return;
        }
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        DynamicObject entryRow = entry.get(rowIndex);
        Long expenseItemId = entryRow.getLong("expenseitem_id");
        Boolean isvactax = entryRow.getBoolean("isvactax");
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("tripexpenseId",expenseItemId);
        returnMap.put("isvactax",isvactax);
        // The parent receives "tripexpenseId" and "isvactax", and the popup closes straight away.
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    /**
     * Double clicks do nothing; the single click has already returned the item.
     */
    public void entryRowDoubleClick(RowClickEvent rowClickEvent) {

    }
}
