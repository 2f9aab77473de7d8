/*
 * Extends the trip reimbursement edit plugin with a traveler F7 filter, a trip-date limit, airport
 * construction fee visibility and trip day counts. After binding, fee visibility is computed from
 * trip row 0 and the trip date is capped at today when a company parameter equals "0". Changes to
 * the start or end date recompute the day count, traveler changes update the traveler count, and
 * expense item changes refresh fee visibility for the parent trip row. The bill type is resolved
 * from the form layout when the form id differs from the entity id.
 */
package kd.fi.er.formplugin.web;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销表单插件
 */
public class TripReimburseBillEditNew extends  AbstractTripReimburseBillEditNew {

    private static Log logger = LogFactory.getLog(TripReimburseBillEditNew.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        setTravelsF7Filter();
    }

    /**
     * 获取单据类型
     *
     * @return
     */
    @Override
    protected String getBillTypeId() {
        String billTypeId = null;
        BillShowParameter formShowParameter =(BillShowParameter) this.getView().getFormShowParameter();

        // When the form id equals the entity id the form is not a layout, so no bill type is
        // looked up and the result is null.
        if (!StringUtils.equals(formShowParameter.getFormId(),getView().getEntityId())){
            Object billIdByLayOutForm = getBillTypeIdByLayOutForm(formShowParameter.getFormId());
            if (billIdByLayOutForm!=null){
                billTypeId = billIdByLayOutForm.toString();
                return billTypeId;
            }
        }
        return null;
    }

    /**
     * 出行人筛选
     */
    protected void setTravelsF7Filter() {
        MulBasedataEdit travelersF7 = (MulBasedataEdit) this.getControl("trip2travelers");
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // The traveler filter is built from the company and org values present when listeners are
        // registered.
        TripBillTravelerUtils.getF7FilterInfo(company,org,travelersF7);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showAirPortConstructionfee(0);
        setTripDateControl();
    }

    /**
     * 日期选择范围参数为"0"时，行程日期最大只能选到今天
     */
    private void setTripDateControl() {
        Long companyID = ErCommonUtils.getPk(this.getModel().getValue("company"));
        if(companyID == null) {
            // With no company on the bill, it falls back to the current user's company, taking the
            // value under "id".
            Map<String, Object> companyMap = CommonServiceHelper.getCompanyByUserId(RequestContext.get().getCurrUserId());
            if(companyMap != null)
                companyID = (Long) companyMap.get("id");
        }
        // Only a parameter value of "0" limits the date; any other value, or no company at all,
        // leaves the range open.
        if(companyID != null && StringUtils.equals(SystemParamterUtil.getTripReimDateSelectRange(companyID), "0")){
            DateRangeEdit tripDate = (DateRangeEdit) this.getControl("trip2tripdate");
            LocalDate now = LocalDate.now();
            tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        }
    }

    /**
     * 通过表单编码获取单据类型-根据单据布局
     * @param formId
     * @return
     */
    private Object getBillTypeIdByLayOutForm(String formId) {
        QFilter qFilter = new QFilter("number","=",formId);
        // Two lookups: the form metadata id by number, then a bill type whose layoutsolution is
        // that id; each query is limited to one key, so only the first match is used.
        List<Object> solutionPks = QueryServiceHelper.queryPrimaryKeys("bos_formmeta", new QFilter[]{qFilter}, "id", 1);
        if (!solutionPks.isEmpty()){
            qFilter = new QFilter("layoutsolution","=",solutionPks.get(0));
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_billtype", new QFilter[]{qFilter}, "id",1);
            if (!pks.isEmpty()){
                return pks.get(0);
            }
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex= e.getChangeSet()[0].getRowIndex();
        int parentIndex = e.getChangeSet()[0].getParentRowIndex();

        switch (propName) {
            case "trip2startdate":
                Date startDate = (Date)newValue;
                Date endDate = (Date)this.getModel().getValue("trip2enddate",rowIndex,parentIndex);
                // The other end of the range is read from the same trip row, so either date change
                // recomputes the days from both.
                setTripDays(startDate,endDate,rowIndex);
                break;
            case "trip2enddate":
                endDate = (Date) newValue;
                startDate = (Date)this.getModel().getValue("trip2startdate",rowIndex,parentIndex);
                setTripDays(startDate,endDate,rowIndex);
                break;
            case "trip2travelers":
                IDataModel model = this.getModel();
                // An empty traveler selection is rejected by restoring the old value and
                // returning, so the traveler count is not changed.
                if (newValue==null || ((DynamicObjectCollection)newValue).isEmpty()){
                    Object oldValue = e.getChangeSet()[0].getOldValue();
                    model.setValue("trip2travelers",oldValue,rowIndex,parentIndex);
                    return;
                }
                // The traveler count always equals the number of selected travelers.
                model.setValue("trip2travelerscount",((DynamicObjectCollection)newValue).size(),rowIndex,parentIndex);
                break;
            case "expenseitem":
                // parentIndex is the trip row holding the changed expense row.
                showAirPortConstructionfee(parentIndex);
                break;
        }

    }

    /**
     * 机建费
     * @param tripEntryIndex
     */
    protected void showAirPortConstructionfee(int tripEntryIndex) {
        // 只有飞机才有机建费
        this.getView().setVisible(existAirPlane(tripEntryIndex), "airportconstructionfee");
    }

    /**
     * 判断是否有飞机
     * @param tripEntryIndex
     * @return
     */
    protected boolean existAirPlane(int tripEntryIndex) {
        // The airport construction fee is shown only when some expense row of the trip row has the
        // AirPlane attribute.
        return existExpense(tripEntryIndex, ErTripExpenseItemConstant.Attribute.AirPlane.getValue());
    }

    /**
     * 是否有某个类型的费用
     * @param tripEntryIndex
     * @param attributes
     * @return
     */
    private boolean existExpense(int tripEntryIndex, String... attributes) {
        DynamicObject tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(tripEntryIndex);
        DynamicObjectCollection entryColl = tripEntry.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryColl) {
            // Each expense row's item attribute is read through the expenseitem.attribute path;
            // the first match returns true, and an empty entry gives false.
            if(Arrays.asList(attributes).contains(entry.get("expenseitem.attribute"))){
                return true;
            }
        }
        return false;
    }

    /**
	 * 根据开始结束日期计算行程天数
	 * @param startDate
	 * @param endDate
	 */
    protected void setTripDays(Date startDate, Date endDate, int rowIndex) {
    	// The day count from calcDays is written to row rowIndex under trip row 0.
    	this.getModel().setValue("daycount", CommonServiceHelper.calcDays(startDate, endDate),rowIndex,0);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if("entryentity".equals(e.getEntryProp().getName())){
            // Deleting an expense row re-checks fee visibility, always for trip row 0.
            showAirPortConstructionfee(0);
        }
    }

}
