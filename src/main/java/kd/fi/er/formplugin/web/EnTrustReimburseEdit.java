/*
 * Backs the edit form for reimbursement delegation records, in which a consignor hands
 * reimbursement work for a set of bill types to a trustee over a date range. A new record shows
 * multi-select consignor and trustee fields and is prefilled with every bill type whose number
 * starts with "er" and a date range. On save of a new record, the plugin cancels the form's own
 * save and builds one record per consignor–trustee pair, copying the current model values into
 * each. An existing record shows single consignor and trustee fields, and only refreshes derived
 * display fields before the normal save runs.
 */
package kd.fi.er.formplugin.web;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * Form plugin whose new-record and existing-record paths use different field pairs:
 * MULCONSIGNOR/MULTRUSTEE while adding, CONSIGNOR/TRUSTEE once loaded.
 */
public class EnTrustReimburseEdit extends AbstractBasePlugIn{
    private static Log logger=LogFactory.getLog(EnTrustReimburseEdit.class);
    private static final String MULTRUSTEE = "multrustee";
    private static final String MULCONSIGNOR = "mulconsignor";
    private static final String TRUSTEE = "trustee";
    private static final String CONSIGNOR = "consignor";
    /**
     * New records show only the multi-select fields; the single fields stay hidden until the
     * record is loaded again.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        fillDefaultValue();
        String appId = getView().getFormShowParameter().getAppId();
        //完整应用下委托人固定为当前用户
        if(CommonServiceHelper.isFullApp(appId)){
            // In the full application the only consignor allowed is the signed-in user, so the
            // field is set to that id and then locked.
            getModel().setValue(MULCONSIGNOR,new Object[]{RequestContext.get().getUserId()});
            getView().setEnable(false, MULCONSIGNOR);
        }
        getView().setVisible(true,new String[]{MULTRUSTEE,MULCONSIGNOR});
        getView().setVisible(false,new String[]{TRUSTEE,CONSIGNOR});
    }

    /**
     * Prefills the delegation scope and the start and end dates, then returns the same model it
     * filled.
     */
    protected IDataModel fillDefaultValue(){
        IDataModel model = getModel();

        // Collects the id of every bill type whose number matches "er%", so the default scope
        // covers all of them.
        List<Long> id_list = QueryServiceHelper.query("er_billtype","id",new QFilter[]
                {new QFilter("number", "like","er%")})
                .stream().map(id -> id.getLong("id")).collect(Collectors.toList());
        Object[] pks = id_list.toArray();
        model.setValue("entrustedscope",pks);

        //获取系统时间设置默认开始日期和结束日期
        Date currendate = TimeServiceHelper.getCurrentSystemTime();
        // Both branches build a pattern that matches its own literal, so they parse to the same
        // fixed far-future end date whatever the language.
        String language = ResManager.getLanguage();
        String dateStr = "12-31-2099";
        SimpleDateFormat sdf;
        if("zh_CN".equals(language) || "zh_TW".equals(language)){
            sdf = new SimpleDateFormat("MM-dd-yyyy");
        } else{
            sdf = new SimpleDateFormat("dd.MM.yyyy");
            dateStr = "31.12.2099";
        }

        // The start date is set before parsing, so it is kept even if parsing fails; a parse
        // failure is only logged and leaves the end date unset.
        try {
            model.setValue("startdate",currendate);
            Date endDate = sdf.parse(dateStr);
            model.setValue("enddate",endDate);
        } catch (ParseException e1) {
            logger.error(e1);
        }
        return model;
    }

    /**
     * Saved records are edited one consignor–trustee pair at a time, so the single fields replace
     * the multi-select ones.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        getView().setVisible(false,new String[]{MULTRUSTEE,MULCONSIGNOR});
        getView().setVisible(true,new String[]{TRUSTEE,CONSIGNOR});
        String appId = getView().getFormShowParameter().getAppId();
        if(CommonServiceHelper.isFullApp(appId)){
            setViewStatus();
        }
        // Clears the changed flag after the view-status changes above, so opening a record does
        // not count as an unsaved edit.
        getModel().setDataChanged(false);
    }

    /**
     * Locks the form when the loaded record belongs to someone else; with no consignor set it
     * changes nothing.
     */
    protected void setViewStatus() {
        DynamicObject consigor=(DynamicObject)getModel().getValue(CONSIGNOR);
        if(consigor!=null) {
            // Compares the user id with the consignor's primary key as strings; any other user
            // gets a read-only view with the save controls hidden.
            if(!RequestContext.get().getUserId().equals(consigor.getPkValue().toString())) {
                getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                getView().setVisible(false, "operatepanel", "bar_save");
            }
            else {
                // The owner may still edit the record but cannot move it to a different consignor.
                getView().setEnable(false, CONSIGNOR);
            }
        }
    }

    /**
     * Acts only on "save"; every other operation key passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if("save".equals(operateKey)){
            // check reports every missing party before the save is cancelled, so the user sees all
            // of the errors together.
            if(!check()) {
                args.setCancel(true);
                return;
            }
            OperationStatus status = getView().getFormShowParameter().getStatus();
            IDataModel model = getModel();

            if(OperationStatus.ADDNEW.equals(status)){
                DynamicObjectCollection mulconsignor = (DynamicObjectCollection) model.getValue(MULCONSIGNOR);
                DynamicObjectCollection multrustee = (DynamicObjectCollection) model.getValue(MULTRUSTEE);

                // With no consignors or no trustees selected the method returns without
                // cancelling, so the standard save goes ahead.
                if(mulconsignor.isEmpty() || multrustee.isEmpty()){
                    return;
                }

                List<DynamicObject> addNewList = new ArrayList<>();
                DynamicObjectCollection value = (DynamicObjectCollection) model.getValue("entrustedscope");
                //取出范围分录pkid
                long[] PKids = DBServiceHelper.genLongIds("t_er_entrustreimbursescop", mulconsignor.size() * multrustee.size() * value.size());
                // One id per scope row of every generated record: with 2 consignors, 3 trustees
                // and 4 bill types, 24 ids are drawn and i runs from 0 to 23 across both loops.
                int i=0;
                // Grows into an OR of one "consignor and trustee" condition per pair, used after
                // the loop to look for relations that already exist.
                QFilter qFilter = null;
                // Each pass of the inner loop overwrites the shared model with one pair's values
                // and then copies the model into a new record, so the order of these steps
                // matters.
                for (int m = 0; m<mulconsignor.size() ; m++) {
                    DynamicObject consignor = mulconsignor.get(m);
                    for (int t = 0; t<multrustee.size() ; t++) {
                        DynamicObject trustee = multrustee.get(t);
                        // Reads the user id from property index 2 of the multi-select row; a null
                        // id or a pair with the same person on both sides aborts the whole save
                        // with an exception.
                        Long consignorid = (Long) consignor.get(2);
                        Long trusteeid = (Long) trustee.get(2);
                        if(consignorid == null || trusteeid == null || trusteeid.equals(consignorid)){
                            throw new KDBizException(ResManager.loadKDString("委托人和受托人相同，无法保存。", "EnTrustReimburseEdit_9", "fi-er-formplugin", new Object[0]));
                        }

                        QFilter filter = QFilter.of("consignor=? and trustee = ?",new Object[] {consignorid,trusteeid});
                        if(qFilter == null){
                            qFilter = filter;
                        }else {
                            qFilter = qFilter.or(filter);
                        }

                        // The single fields are written into the model so that the property copy
                        // further down carries this pair into the new record.
                        model.setValue(CONSIGNOR,consignorid);
                        model.setValue(TRUSTEE,trusteeid);
                        //委托人部门
                        Map<String, Object> consignorMap = CommonServiceHelper.getUserMap(consignorid);
                        // The department comes from the user map's "org" entry; when it is absent,
                        // the previous pair's department stays in the model.
                        DynamicObject consignordpt  = (DynamicObject)consignorMap.get("org");
                        if(consignordpt != null){
                            model.setValue("consignororg",consignordpt.getLong("id"));
                        }

                        //受托人部门
                        Map<String, Object> trusteerMap = CommonServiceHelper.getUserMap(trusteeid);
                        DynamicObject trusteedpt  = (DynamicObject)trusteerMap.get("org");
                        if(trusteedpt != null){
                            model.setValue("trusteeorg",trusteedpt.getLong("id"));
                        }

                        //委托日期
                        Date startDate = (Date)model.getValue("startdate");
                        // Chinese languages use a dash pattern and the rest use dots; the two
                        // dates are joined with "~" into one display string.
                        SimpleDateFormat sdf;
                        String language = ResManager.getLanguage();
                        if("zh_CN".equals(language) || "zh_TW".equals(language)){
                            sdf = new SimpleDateFormat("yyyy-MM-dd");
                        } else{
                            sdf = new SimpleDateFormat("dd.MM.yyyy");
                        }
                        String startDateStr = sdf.format(startDate);
                        Date endDate = (Date)model.getValue("enddate");
                        String endDateStr = sdf.format(endDate);
                        model.setValue("rentrustdate",startDateStr+"~"+endDateStr);
                        //委托范围配合展示
                        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("er_entrustreimburse");
                        // Each new record gets its own scope rows, which are not copied from the
                        // model but rebuilt from the selected bill types.
                        DynamicObjectCollection packagetEntrys = newDynamicObject.getDynamicObjectCollection("entrustedscope");
                        StringBuilder rentrustedscopeBuilder = new StringBuilder();
                         // Also builds the display text as each bill type's simplified-Chinese
                         // name followed by ";", so two types give "A;B;".
                         for (DynamicObject ob:value) {
                            DynamicObject billTypeObject = ob.getDynamicObject("FBaseDataId");
                            rentrustedscopeBuilder.append(billTypeObject.getLocaleString("name").getLocaleValue_zh_CN()).append(";");
                            DynamicObject newscope = packagetEntrys.addNew();
                            newscope.set("fbasedataid",billTypeObject);
                            newscope.set("fbasedataid_id",billTypeObject.getPkValue());
                            //赋值pkid
                            newscope.set("pkid", PKids[i]);
                            // i is never reset, so each scope row across all pairs takes the next
                            // unused id.
                            i++;
                        }
                        model.setValue("rentrustedscope",rentrustedscopeBuilder.toString());

                        // Copies every model property except the id and the scope, so each record
                        // gets a fresh id and keeps the scope rows built above.
                        DataEntityPropertyCollection props = model.getDataEntityType().getProperties();
                        for (IDataEntityProperty property : props) {
                            String propertyName = property.getName();
                            if("id".equals(propertyName) || "entrustedscope".equals(propertyName))
                                continue;
                            newDynamicObject.set(propertyName,model.getValue(propertyName));
                        }
                        addNewList.add(newDynamicObject);
                    }
                }
                // Cancels the form's own save in every case from here on; the records are saved
                // through OperationServiceHelper below instead.
                args.setCancel(true);
                if(addNewList.size()<=0){
                    getModel().setDataChanged(false);
                    getView().close();
                    return;
                }

                // A single query over all pairs: if any one pair already exists, nothing is saved
                // and the form stays open with a notice.
                DynamicObject object = QueryServiceHelper.queryOne("er_entrustreimburse","id",new QFilter[]{qFilter});
                if(object != null){
                    getView().showTipNotification(ResManager.loadKDString("该委托关系已存在，不可重复。",
                            "EnTrustReimburseEdit_10", "fi-er-formplugin", new Object[0]));
                    return;
                }
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", "er_entrustreimburse", addNewList.toArray(new DynamicObject[0]), OperateOption.create());
                // On failure the error is shown and the form stays open, so the user can correct
                // the values and try again.
                if(!saveResult.isSuccess()){
                    getView().showErrorNotification(saveResult.getMessage());
                    return;
                }
                // Clears the changed flag before closing, so closing raises no unsaved-changes
                // prompt.
                getModel().setDataChanged(false);
                getView().close();
            }else{
                //编辑保存
                DynamicObject consignor = (DynamicObject)model.getValue(CONSIGNOR);
                DynamicObject trustee = (DynamicObject)model.getValue(TRUSTEE);
                // Editing path: recomputes the derived fields for the single pair, and the
                // standard save then stores them; with either party missing nothing is recomputed.
                if(Objects.nonNull(consignor) && Objects.nonNull(trustee)){
                    Long consignorid = (Long)consignor.getPkValue();
                    Long trusteeid = (Long)trustee.getPkValue();
                    //委托人部门
                    Map<String, Object> consignorMap = CommonServiceHelper.getUserMap(consignorid);
                    DynamicObject consignordpt  = (DynamicObject)consignorMap.get("org");
                    if(consignordpt != null){
                        model.setValue("consignororg",consignordpt.getLong("id"));
                    }
                    //受托人部门
                    Map<String, Object> trusteerMap = CommonServiceHelper.getUserMap(trusteeid);
                    DynamicObject trusteedpt  = (DynamicObject)trusteerMap.get("org");
                    if(trusteedpt != null){
                        model.setValue("trusteeorg",trusteedpt.getLong("id"));
                    }

                    //委托日期
                    Date startDate = (Date)model.getValue("startdate");
                    //yyyy-MM-dd
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // Unlike the add path, the date range here always uses the dash pattern,
                    // whatever the language.
                    String startDateStr = sdf.format(startDate);
                    Date endDate = (Date)model.getValue("enddate");
                    String endDateStr = sdf.format(endDate);
                    model.setValue("rentrustdate",startDateStr+"~"+endDateStr);

                    //委托范围配合展示
                    DynamicObjectCollection value = (DynamicObjectCollection) model.getValue("entrustedscope");
                    // Rebuilds the scope display text in the same "name;" form as the add path,
                    // without touching the scope rows themselves.
                    StringBuilder rentrustedscopeBuilder = new StringBuilder();
                    for (DynamicObject ob:value) {
                        DynamicObject billTypeObject = ob.getDynamicObject("FBaseDataId");
                        rentrustedscopeBuilder.append(billTypeObject.getLocaleString("name").getLocaleValue_zh_CN()).append(";");

                    }
                    model.setValue("rentrustedscope",rentrustedscopeBuilder.toString());

                }

            }

        }
    }


    /**
     * Each party counts as present when either its single field or a non-empty multi-select list
     * holds a value; each missing party shows its own error.
     */
    private Boolean check(){
        boolean result = true;
        Object trustee = getModel().getValue(TRUSTEE);
        Object consignor = getModel().getValue(CONSIGNOR);
        Object mulconsignor = getModel().getValue(MULCONSIGNOR);
        Object multrustee = getModel().getValue(MULTRUSTEE);

        // The null check comes first, so the cast to Collection runs only on a non-null value.
        if(consignor == null && (mulconsignor == null ||((Collection)mulconsignor).isEmpty()) ){
            getView().showErrorNotification(ResManager.loadKDString("委托人不能为空。","EnTrustReimburseEdit_7", "fi-er-formplugin", new Object[0]));
            result = false;
        }
        if(trustee == null && (multrustee == null ||((Collection)multrustee).isEmpty()) ){
            getView().showErrorNotification(ResManager.loadKDString("受托人不能为空。","EnTrustReimburseEdit_8", "fi-er-formplugin", new Object[0]));
            result = false;
        }
        return result;
    }
}
