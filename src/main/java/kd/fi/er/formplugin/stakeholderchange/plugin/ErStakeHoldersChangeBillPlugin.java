/*
 * Drives the edit form of a stakeholder change bill: a header describing the applicant, and a
 * change entry where each row points to an original bill by entity id (oribilltype) and bill
 * number and holds the stakeholders before and after the change. New bills are filled from the
 * current or passed-in user, and every data bind refreshes the header labels and fills empty
 * stakeholderafter cells from project owners looked up by original bill id. Clicks open modal
 * forms (applicant change, original bill picker, user F7) whose results come back through
 * closedCallBack, and the toolbar item reloads qualifying bills of three entities into the entry.
 * The model field isclearentry is a shared flag: propertyChanged wipes a row on a bill type change
 * only while it is empty or "true", so code that writes rows sets it to "false" first and
 * closedCallBack sets it back to "true". The page cache carries "newtel" from closedCallBack to
 * initUserInfo.
 */
package kd.fi.er.formplugin.stakeholderchange.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.formplugin.stakeholderchange.util.ErStakeHolderChangeBillUtil;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

/**
 * 利益相关人变更申请单
 */
public class ErStakeHoldersChangeBillPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    private Log logger = LogFactory.getLog(ErStakeHoldersChangeBillPlugin.class);

    /**
     * Assigned in initialize and read by initUserInfo for the "newtel" key; closedCallBack writes
     * that key through the view's IPageCache service rather than through this field.
     */
    protected IPageCache pageCache;

    @Override
    public void initialize() {
        super.initialize();

        pageCache = this.getPageCache();
    }

    @Override
    public void registerListener(EventObject e) {
        // Only changeapplier and creditlevel have a branch in click; clicks on the other two keys
        // reach its default case and do nothing.
        addClickListeners(new String[]{"changeapplier", "creditlevel", "stakeholderafter", "changetype"});

        EntryGrid accountentry = this.getControl("changeentryentity");
        // Row clicks on the change entry go to entryRowClick, where a click on the bill number
        // cell opens either the original bill picker or the linked bill.
        accountentry.addRowClickListener(this);

        // Toolbar clicks go to itemClick, which reacts only to the get_changebilldata item.
        this.addItemClickListeners(new String[]{"changetoolbar"});

        // The F7 handler must be attached during listener registration so that it is already in
        // place when the user first opens the picker.
        initF7();

    }

    /**
     * Sets up the applierafter user picker: sub-organisations are included, and before each
     * opening the list is narrowed by the bill's org and the current row's original bill type,
     * limited to unfrozen org structures, and made single-select.
     */
    public void initF7(){
        UserEdit applierF7 = this.getControl("applierafter");
        applierF7.setIsIncludeAllSub(true);

        // The lambda runs on every opening, so the filters always reflect the current org and the
        // row that currently has focus.
        applierF7.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            //显示orgtreeview控件，前面不勾选以过滤
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // When no org is set the id falls back to 0, so the helper always receives a non-null
            // id.
            DynamicObject dept = this.getModel().getDataEntity(true).getDynamicObject("org");
            Long deptId;
            if (dept != null) {
                deptId = (Long) dept.getPkValue();
            } else {
                deptId = 0L;
            }

            // Expects a current row in the change entry; the row's oribilltype selects the
            // applicant strategy, and a null type is passed as an empty string.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("changeentryentity");
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)this.getModel().getDataEntity(true).get("changeentryentity");
            Object billtype = dynamicObjects.get(entryCurrentRowIndex).get("oribilltype");

            //将选人过滤切换为向前征兆的人员策略
            QFilter qFilterApplierF7 = CoreBaseBillServiceHelper.getApplierSelectFilterByCurOrgId(deptId, billtype == null ? "" : billtype.toString());
            listShowParameter.getListFilterParameter().getQFilters().add(qFilterApplierF7);
            // When the helper's filter nests a condition whose property names contain the
            // substring "id", that condition's value is taken as a set of user ids. Those users
            // are loaded and the distinct departments of all their assignment rows become an extra
            // "in" filter on entryentity.dpt. If several nests match, the last one wins; with no
            // match, no department filter is added.
            List<QFilter.QFilterNest> nests = qFilterApplierF7.getNests(true);
            if (nests.size() != 0) {
                QFilter idFilter = null;
                for (QFilter.QFilterNest nest : nests) {
                    if (Arrays.toString(nest.getFilter().getProperties()).contains("id")) {
                        idFilter = nest.getFilter();
                    }
                }
                if (idFilter != null) {
                    Set<Long> applierIds = (Set<Long>) idFilter.getValue();
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("entryentity.dpt", "in", BusinessDataServiceHelper.loadFromCache(
                            "bos_user", new QFilter[]{new QFilter("id", "in", applierIds)}).values().stream().flatMap(e -> e.getDynamicObjectCollection("entryentity").stream())
                            .map(r -> ErCommonUtils.getPk(r.get("dpt"))).distinct().toArray()));
                }
            }

            //设置过滤条件，过滤已离职的员工
            QFilter freezeFilter = new QFilter("entryentity.orgstructure.isfreeze", "=", false);
            listShowParameter.getListFilterParameter().setFilter(freezeFilter);

            // The action id "applierafter" routes the selected row to the matching branch of
            // closedCallBack.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "applierafter"));
            listShowParameter.setCustomParam("ismergerows", false); //去掉全录
            listShowParameter.setMultiSelect(false);//单选
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only for new bills; loaded bills take their values from storage instead.
        initInfo();
    }

    /**
     * 申请单再次新建不支持选人，所以需要通过下面的方式赋值人员
     */
    private void initInfo() {
        IDataModel model = this.getView().getModel();
        Long currentUserID = 0L;
        RequestContext requestContext = RequestContext.get();
        currentUserID = Long.valueOf(requestContext.getUserId());
        // The default data is built for the logged-in user; a non-blank "userInfo" JSON in the
        // custom params replaces it with data built for that user and department, as the picker is
        // not offered when the bill is created again.
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(currentUserID);

        Map<String, Object> custom = this.getView().getFormShowParameter().getCustomParams();
        Object parameterStr = custom.get("userInfo");
        if (parameterStr != null && StringUtils.isNotBlank(parameterStr.toString())) {
            UserCurrentDeptInfo userInfo = JSON.parseObject(parameterStr.toString(), UserCurrentDeptInfo.class);
            billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(userInfo.getUserId()), Long.valueOf(userInfo.getDeptId()));
        }
        CoreBaseBillServiceHelper.initObjByMap(model, billMap);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Header labels are refreshed on every bind, for new and loaded bills alike, before the
        // entry rows are filled.
        initUserInfo();

        IDataModel model = this.getModel();

        //判断当前变更类型
        setApplierVisible();

        //填充前后利益相关人数据
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("changeentryentity");

        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        //获取单据编号，基于编号查询项目经理字段
        Map<Object, List<DynamicObject>> billTypeMap = dynamicObjects.stream().filter(dynamicObject -> dynamicObject.get("oribilltype") != null).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.get("oribilltype")));
        Map<String, Long> billNoAndBillIdMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, List<Long>> billEntryIdAndBillIdMap = Maps.newHashMapWithExpectedSize(16);
        // For each entity, the rows' bill numbers are resolved to ids in one query. Example: rows
        // (er_dailyloanbill, A1), (er_dailyloanbill, A2), (er_tripreqbill, B1) produce two queries
        // and {er_dailyloanbill: [id(A1), id(A2)], er_tripreqbill: [id(B1)]}. The number-to-id map
        // is shared across entities, so a number present in two entities keeps the id from the
        // entity handled last.
        billTypeMap.forEach((entityid, v) -> {
            //根据实体标识切换获取编号
            Set<Object> billNos = v.stream().map(obj -> obj.get("oribillno"))
                    .collect(Collectors.toSet());
            DynamicObjectCollection data = QueryServiceHelper.query(entityid.toString(), "id,billno",
                    new QFilter[]{new QFilter("billno", "in", billNos)});
            // Collectors.toMap throws an IllegalStateException if one entity returns the same
            // billno twice.
            billNoAndBillIdMap.putAll(data.stream()
                    .collect(Collectors.toMap(obj -> obj.getString("billno"), obj -> obj.getLong("id"))));
            List<Long> oriBillIds = data.stream().map(obj -> obj.getLong("id"))
                    .collect(Collectors.toList());
            billEntryIdAndBillIdMap.put(entityid.toString(), oriBillIds);
        });

        int size = dynamicObjects.size();
        // One call resolves project owners for all entities at once; the result is looked up below
        // by original bill id.
        Map<Long, DynamicObjectCollection> resultMap = ErStakeHolderChangeBillUtil.dealProjectOwner(billEntryIdAndBillIdMap);
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            // 基于编号赋值业务数据id
            String billNo = dynamicObject.getString("oribillno");
            Long oribillid = billNoAndBillIdMap.get(billNo);

            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("stakeholderafter");
            // Only rows whose stakeholderafter is still empty and whose number resolved to an id
            // are filled, so stakeholders already chosen on the row are kept across binds.
            if ((!CollectionUtils.isNotEmpty(dynamicObjectCollection)) && oribillid != null && StringUtils.isNotEmpty(oribillid.toString())) {
                long billId = Long.parseLong(oribillid.toString());
                if (resultMap.containsKey(billId)) {
                    DynamicObjectCollection datas = resultMap.get(billId);
                    //负值操作选人控件，将字符串显示为"人员1，人员2..."
                    model.setValue("stakeholderafter", datas.size() == 0 ? "" : datas, i);
                }
            }
        }

    }

    /**
     * A changetype of "1" hides both applierbefore and applierafter, any other value shows them,
     * and a null value leaves their visibility as it is.
     */
    private void setApplierVisible() {
        IDataModel model = this.getModel();
        Object value = model.getValue("changetype");
        if (!Objects.isNull(value)) {
            String valueStr = (String) value;
            if ("1".equals(valueStr)) {
                //变更人选择：只读
                this.getView().setVisible(Boolean.FALSE, new String[]{"applierbefore"});
                //申请人变更前面板可见性设置和本人变更类型可见性对齐
                this.getView().setVisible(Boolean.FALSE, new String[]{"applierafter"});
            } else {
                //变更人选择：可见
                this.getView().setVisible(Boolean.TRUE, new String[]{"applierbefore"});
                //申请人变更前面板可见性设置和本人变更类型可见性对齐
                this.getView().setVisible(Boolean.TRUE, new String[]{"applierafter"});
            }
        }
    }

    /**
     * Copies the applicant, department, phone and position into the header labels, sets the
     * applicant photo, and shows the credit level or hides its label when the level is empty.
     */
    private void initUserInfo() {
        IDataModel model = this.getModel();
        String applierStr = null;
        String deptStr = null;
        String applierPicUrl = null;
        String positionStr = null;

        DynamicObject applier = (DynamicObject) model.getValue("applier");
        DynamicObject dept = (DynamicObject) model.getValue("org");
        // Expects applierpositionstr to be non-null, since toString is called on it directly.
        positionStr = model.getValue("applierpositionstr").toString();
        String telStr = (String) model.getValue("tel");
        if (applier != null) {
            applierStr = applier.getLocaleString("name").getLocaleValue();
            applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
        }
        if (dept != null) {
            deptStr = dept.getLocaleString("name").getLocaleValue();
        }
        ((Label) this.getControl("applierv")).setText(applierStr);
        ((Label) this.getControl("orgv")).setText(deptStr);
        // A phone number cached by the applicant-change dialog overrides the stored one and is
        // written back to the model, so the field and the telv label agree.
        telStr = pageCache.get("newtel") != null ? pageCache.get("newtel") : telStr;
        this.getModel().setValue("tel", telStr);
        ((Label) this.getControl("telv")).setText(telStr);
        ((Label) this.getControl("applierpositionv")).setText(positionStr);

        Image applierPic = (Image) this.getControl("applierpic");
        // With no applicant the URL stays null.
        applierPic.setUrl(applierPicUrl);
        if (applier != null) {
            String appilerIdStr = String.valueOf(applier.getPkValue());
            // Credit level is looked up only when there is an applicant; the label is hidden when
            // the result is empty and is not made visible again here.
            String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(appilerIdStr, this.getView());
            if (StringUtils.isEmpty(creditlevelStr)) {
                this.getView().setVisible(false, new String[]{"creditlevel"});
            } else {
                ((Label) this.getControl("creditlevel")).setText(creditlevelStr);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is used; its row index addresses the entry row when the changed
        // field is an entry field.
        if (changeSet == null) {
            return;
        }
        int rowIndex = changeSet[0].getRowIndex();

        IDataModel model = this.getModel();

        final Object propValue = changeSet[0].getNewValue();
        switch (propName) {
            // Changing the original bill type empties every other field of the row, unless the
            // isclearentry flag holds a non-empty value other than "true".
            case "oribilltype":  //当值发生变更时，清空分录
                DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getDataEntity(true).get("changeentryentity");
                if (CollectionUtils.isEmpty(dynamicObjects)) {
                    return;
                }
                Object clearEntry = model.getValue("isclearentry");
                // Null, empty or "true" lets the clearing run; "false", set before the picker
                // opens and while rows are filled by setData, skips it and stays in force until
                // closedCallBack resets the flag.
                if (!Objects.isNull(clearEntry) && !StringUtils.equals("", clearEntry.toString()) && !"true".equals(clearEntry.toString())) {
                    break;
                }
                EntryGrid entry = this.getControl("changeentryentity");
                List<FieldEdit> s = entry.getFieldEdits();
                //清空分录内其他数据
                for (FieldEdit fieldEdit : s) {
                    // Every field edit of the grid except oribilltype itself is set to null on the
                    // changed row.
                    String field = fieldEdit.getKey();
                    if (propName.equals(field)) {
                        continue;
                    }
                    model.setValue(field, null, rowIndex);
                }
                break;
            case "applier":
            case "applierpositionstr":
            case "tel":
            case "org":
                // The label key is the field name with a lower-case v appended; the position field uses applierpositionv.
                String labelKey = "applierpositionstr".equals(propName) ? "applierpositionv" : propName + "v";
                ErStakeHolderChangeBillUtil.refreshBaseInfoLabel(propValue, (Label) this.getControl(labelKey));
                break;
            case "changetype":
                //当变更类型为本人，变更人信息字段只读
                setApplierVisible();
                break;

            // Company changes and all other fields need no reaction here.
            case "company":
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        final String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Opens the applicant-change form modally; closedCallBack reads its returned map under
            // the action id "er_changeapplier".
            case "changeapplier":
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("showProps", "applierprops");
                FormModel formModel = new FormModel("er_changeapplier",
                        ResManager.loadKDString("个人信息", "CoreBaseBillEdit_3", "fi-er-formplugin"),
                        "1",true,customParam);

                formModel.setShowType(ShowType.Modal);

                ShowPageUtils.showPage(formModel, this);
                break;
            case "creditlevel":
                // Expects an applicant on the bill, since its primary key is read without a null
                // check.
                DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
                CreditLevelServiceHelper.showCreditFilesForm(this.getView(), String.valueOf(applier.getPkValue()));
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid source = evt.getSource() instanceof EntryGrid ? (EntryGrid) evt.getSource() : null;
        assert source != null;
        String key = source.getEntryKey();
        int row = evt.getRow();

        // A negative row means no data row was hit, so nothing happens.
        if (row < 0) {
            return;
        }
        switch (key) {
            case "changeentryentity":
                String focusField = source.getEntryState().getFocusField();
                // Only a click on the bill number cell has an effect; other cells of the row are
                // ignored.
                switch (focusField) {
                    case "oribillno":  //触发勾选单据弹框
                        Object billStatus = this.getModel().getValue("billstatus");
                        // Without a bill status the click is ignored.
                        if(Objects.isNull(billStatus)){
                            return;
                        }
                        String billStatusStr = (String) billStatus;
                        // In any status other than "A" the cell acts as a link: the original bill
                        // is looked up by type and number and opened, and nothing happens if
                        // either value is missing or no bill matches.
                        if (!"A".equals(billStatusStr)) {
                            Object billtype = this.getModel().getValue("oribilltype");
                            Object billno = this.getModel().getValue("oribillno");
                            if(billtype == null || billno == null){
                                return;
                            }
                            QFilter[] filters = new  QFilter[]{new QFilter("billno","=",billno.toString())};
                            DynamicObject dailyloanbill = QueryServiceHelper.queryOne(billtype.toString(), "id", filters);
                            if(dailyloanbill != null){
                                Object pkValue = dailyloanbill.get("id");
                                ShowPageUtils.openLinkedForm(pkValue, billtype.toString(), getView());
                            }
                            return;
                        }
                        // The picker needs the entity id from oribilltype, so an empty type stops
                        // here with a tip naming the field by its display name.
                        if (!judgeRelateFieldIsNotNull("oribilltype")) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "ErStakeHoldersChangeBillPlugin_02", "fi-er-formplugin"), getLocaleName("oribilltype")));
                            return;
                        }
                        // Set to "false" before opening the picker so that values written for this
                        // row do not trigger the row clearing in propertyChanged.
                        this.getModel().setValue("isclearentry", "false");

                        //打开原始单据类型单据选择弹框
                        listOriBillDataByBillType("oribilltype", row);
                        break;
                    default:
                        break;
                }
        }

    }

    /**
     * 原始单据选择
     *
     * @param formId
     * @param rowIndex
     */
    private void listOriBillDataByBillType(String formId, int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        IDataModel model = this.getModel();
        String entryId = model.getValue(formId).toString();

        //带出当前人员作为查询条件
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getDataEntity(true).get("changeentryentity");
        DynamicObject dynamicObject = dynamicObjects.get(rowIndex);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("er_stakeholderbillrelated");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The empty action id matches neither branch of closedCallBack, so on close only its first
        // step, setting isclearentry to "true", runs for this dialog.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ""));
        formShowParameter.setCustomParam("entryId", entryId); // 实体id
        formShowParameter.setCustomParam("currentUserId", ErCommonUtils.getPk(model.getValue("applier"))); //当前申请人
        formShowParameter.setCustomParam("currentRowIndex", rowIndex);
        // "update" is 1 when the row already has a bill number and 0 when it is empty or blank.
        if(dynamicObject.get("oribillno") != null && !StringUtils.equals("",dynamicObject.get("oribillno").toString())){
            formShowParameter.setCustomParam("update", 1);
        }else {
            formShowParameter.setCustomParam("update", 0);
        }
        //判断关联单据不能重复
        List<Object> billNos = dynamicObjects.stream().filter(obj ->obj.get("oribillno") != null).map(obj -> obj.get("oribillno"))
                .collect(Collectors.toList());
        formShowParameter.setCustomParam("billNos", billNos);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 获取标签名称
     *
     * @param relateField
     * @return
     */
    private String getLocaleName(String relateField) {
        IDataEntityProperty property = this.getModel().getProperty(relateField);
        String displayNameStr = "";
        try {
            LocaleString displayName = (LocaleString) property.getClass().getMethod("getDisplayName").invoke(property);
            displayNameStr = displayName.getLocaleValue();
        } catch (Exception e) {
            logger.error("获取标签名称失败:" + e.getMessage());
        }
        return displayNameStr;
    }

    /**
     * 判断指定字段是否都不为空
     *
     * @param relateField 字段
     * @return true 不是空
     */
    private boolean judgeRelateFieldIsNotNull(String relateField) {
        IDataModel model = this.getModel();
        Object value = model.getValue(relateField);
        if (Objects.isNull(value) || StringUtils.equals("", value.toString())) {
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Set before branching, so closing any of this plugin's dialogs, the original bill picker
        // included, re-enables row clearing.
        this.getModel().setValue("isclearentry", "true");
        String actionId = closedCallBackEvent.getActionId();
        IDataModel model = this.getView().getModel();

        if ("er_changeapplier".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                Map<?, ?> map = (Map<?, ?>) closedCallBackEvent.getReturnData();
                // The returned map must contain deptId, consignorId and newtel; a missing key
                // throws on toString.
                long deptId = Long.parseLong(map.get("deptId").toString());
                // 处理人id
                String userId = map.get("consignorId").toString();
                String newtel = map.get("newtel").toString();
                DynamicObject applier = (DynamicObject) model.getValue("applier");
                String applierId = applier.getPkValue().toString();
                IPageCache pageCache = this.getView().getService(IPageCache.class);
                // Only when the returned user differs from the current applicant are the
                // applicant, photo and phone replaced, the user kept as consignorId in the page
                // cache, and all change rows deleted, as those rows belong to the previous
                // applicant.
                if (!applierId.equals(userId)) {
                    model.setValue("applier", Long.valueOf(userId));
                    String applierPicUrl = ErCommonUtils.getUserImageFullPath(Long.valueOf(userId));
                    Image applierPic = (Image) this.getControl("applierpic");
                    applierPic.setUrl(applierPicUrl);
                    model.setValue("tel", newtel);
                    ((Label) this.getView().getControl("telv")).setText(newtel);
                    // 保存处理人
                    pageCache.put("consignorId", userId);


                    applier = (DynamicObject) model.getValue("applier");

                    //更换被转人时，原来页面的数据全部清空

                    DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("changeentryentity");
                    if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                        this.getModel().deleteEntryData("changeentryentity");
                    }
                }
                // These updates run even when the applicant is unchanged: position, company, and
                // the same department set as both org and cost department.
                model.setValue("applierpositionstr", (String) map.get("newPositionStr"));
                ((Label) this.getView().getControl("applierpositionv")).setText((String) map.get("newPositionStr"));
                model.setValue("company", map.get("newCompanyId"));
                model.setValue("org", Long.valueOf(deptId));
                model.setValue("costdept", Long.valueOf(deptId));
                // Cached so that the next initUserInfo shows this phone number instead of the
                // stored one.
                pageCache.put("newtel", newtel);
                // Credit level is read for the returned user id, whether or not the applicant
                // changed.
                String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(userId, this.getView());
                if (StringUtils.isEmpty(creditlevelStr)) {
                    this.getView().setVisible(false, new String[]{"creditlevel"});
                } else {
                    ((Label) this.getControl("creditlevel")).setText(creditlevelStr);
                }
            }
        } else if ("applierafter".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null == returnData) {
                return;
            }
            if (returnData.size() < 1) {
                return;
            }

            // Only the first selected row is used; the picker is single-select.
            ListSelectedRow listSelectedRow = returnData.get(0);
            Long userId = (Long) listSelectedRow.getPrimaryKeyValue();
            DynamicObject user = CommonServiceHelper.getUser(userId);
            // 所选人员的任职分录id
            Long entryPkValue = (Long) listSelectedRow.getEntryPrimaryKeyValue();
            DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");
            DynamicObject deptEntry = null;
            // Without an assignment key, any assignment that is not part-time is taken; otherwise
            // the assignment with that key. When nothing matches, no value is written.
            if (entryPkValue == null) { // 这种从人员描述过来，没有主任职，专任职
                deptEntry = deptEntrys.stream().filter(deptE -> !deptE.getBoolean("ispartjob")).findAny().orElse(null);
            }else{   // 用户入口分录
                deptEntry = deptEntrys.stream().filter(deptE -> Objects.equals(entryPkValue, deptE.getPkValue())).findAny().orElse(null);
            }
            if (deptEntry != null) {
                Long dpt = ErCommonUtils.getPk(deptEntry.getDynamicObject("dpt"));
                // The base currency for the department's company and accounting org is only
                // checked for presence; when it is missing the exception is thrown before any
                // value is written.
                Long costCompany = CoreBaseBillServiceHelper.getAccountOrgId(true, dpt);
                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(dpt);//所属公司
                DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(companyId, costCompany);
                if (currency == null) {
                    throw new KDBizException(ResManager.loadKDString("请联系管理员设置本位币。", "ChangeApplier_3", "fi-er-formplugin"));
                }
                // The chosen user goes into the current row of the change entry.
                model.setValue("applierafter", userId, model.getEntryCurrentRowIndex("changeentryentity"));

                model.setValue("srcdeptid", dpt);
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        logger.info("获取变更数据入口");
        String itemKey = evt.getItemKey();
        if (StringUtils.equals("get_changebilldata", itemKey)) {
            //删除已经给的业务数据
            List<String> needDataEntryId = Lists.newArrayListWithCapacity(3);
            needDataEntryId.add("er_dailyloanbill");
            needDataEntryId.add("er_tripreqbill");
            needDataEntryId.add("er_prepaybill");
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getDataEntity(true).get("changeentryentity");

            // Rows of these types are removed first, so repeated clicks replace rather than
            // duplicate them.
            delEntryByNeedDataEntryId(needDataEntryId, dynamicObjects);
            getNeedData(needDataEntryId);
        }

    }

    /**
     * 基于需要获取数据的实体删除对应的分录数据
     *
     * @param needDataEntryId 需要获取的实体
     * @param dynamicObjects  前端页面所有的分录数据
     */
    private void delEntryByNeedDataEntryId(List<String> needDataEntryId, DynamicObjectCollection dynamicObjects) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        List<DynamicObject> delEntryData = dynamicObjects.stream().filter(obj ->
                obj.get("oribilltype") != null && needDataEntryId.contains(obj.get("oribilltype").toString()))
                .collect(Collectors.toList());

        List<Integer> delIndex = Lists.newArrayListWithCapacity(delEntryData.size());
        if (CollectionUtils.isEmpty(delEntryData)) {
            return;
        }
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            if (delEntryData.contains(dynamicObject)) {
                delIndex.add(i);
            }
        }
        int[] tem = new int[delIndex.size()];
        for (int i = 0; i < delIndex.size(); i++) {
            tem[i] = delIndex.get(i);
        }

        this.getModel().deleteEntryRows("changeentryentity", tem);
    }


    /**
     * 获取对应的数据并填充到分录
     *
     * @param needDataEntryId 需要获取实体
     */
    private void getNeedData(List<String> needDataEntryId) {
        IDataModel model = this.getModel();
        Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
        String billStatus = "G";
        QFilter qFilter = new QFilter("creator", "=", applierId).or(new QFilter("applier", "=", applierId))
                .and(new QFilter("billstatus", "=", billStatus)).and(new QFilter("balanceamount", ">", 0));
        DynamicObjectCollection totalData = new DynamicObjectCollection();
        Map<String, DynamicObjectCollection> entryMap = new HashMap<>(16);
        Map<Long, DynamicObjectCollection> userMap = new HashMap<>(16);
        // 基于项目id获取项目经理
        //查询项目经理
        Map<String, List<Long>> billEntryIdAndBillIdMap = Maps.newHashMapWithExpectedSize(16);
        for (int i = 0; i < needDataEntryId.size(); i++) {
            // projectower is read under the alias projectname, which setData later overwrites with
            // the owners' names.
            DynamicObjectCollection data = QueryServiceHelper.query(needDataEntryId.get(i),
                    "id,billno,bizdate,description,projectower as projectname,applier",
                    new QFilter[]{qFilter});
            // Only entities with results are registered, both for the owner lookup and for
            // filling.
            if (!CollectionUtils.isEmpty(data)) {
                List<Long> oriBillIds = data.stream().map(obj -> obj.getLong("id"))
                        .collect(Collectors.toList());
                billEntryIdAndBillIdMap.put(needDataEntryId.get(i), oriBillIds);
                entryMap.put(needDataEntryId.get(i), data);
            }
        }

        // One owner lookup covers the bills of all entities, keyed by original bill id.
        userMap.putAll(ErStakeHolderChangeBillUtil.dealProjectOwner(billEntryIdAndBillIdMap));

        // Rows are added in list order, so daily loan bills come first, then trip requests, then
        // prepayments; totalData serves only to detect that nothing was found.
        for (int i = 0; i < needDataEntryId.size(); i++) {
            String entityId = needDataEntryId.get(i);
            if (entryMap.containsKey(entityId)) {
                // 获取当前实体的数据
                DynamicObjectCollection data = entryMap.get(entityId);
                if (!CollectionUtils.isEmpty(data)) {
                    setData(data, model, userMap, entityId);
                    totalData.addAll(data);
                }
            }
        }
        if (CollectionUtils.isEmpty(totalData)) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到对应数据。", "ErStakeHoldersChangeBillPlugin", "fi-er-formplugin"));
        }
    }


    /**
     * @param totalData 多个实体的单据
     * @param model     表模型
     * @param userMap   原始单据与项目经理的关系
     * @param entityId  当前处理的实体id
     */
    private void setData(DynamicObjectCollection totalData, IDataModel model, Map<Long, DynamicObjectCollection> userMap, String entityId) {
        logger.info(totalData.size() + ",长度");

        for (int i = 0; i < totalData.size(); i++) {
            DynamicObject dynamicObject = totalData.get(i);
            int newRowIndex = model.createNewEntryRow("changeentryentity");
            // Set before each row is filled so that writing the bill type does not trigger the row
            // clearing in propertyChanged.
            model.setValue("isclearentry", "false");

            // 设置一行基础数据
            ErStakeHolderChangeBillUtil.setDataByIndex(model, newRowIndex, dynamicObject, entityId);
            model.setValue("oribillid", dynamicObject.getLong("id"));

            // 设置前利益相关人 申请人
            try {
                // Cleared first so the row shows an empty value when the bill has no owner entry.
                model.setValue("stakeholderbefore", "", newRowIndex);
                if (dynamicObject.get("id") != null && StringUtils.isNotEmpty(dynamicObject.getString("id"))) {
                    DynamicObjectCollection dynamicObjects = userMap.get(dynamicObject.getLong("id"));
                    if (dynamicObjects != null) {
                        dynamicObject.set("projectname", ErStakeHolderChangeBillUtil.dealUserName(dynamicObjects));
                        model.setValue("stakeholderbefore", dynamicObject.get("projectname"), newRowIndex);
                        model.setValue("stakeholderafter", dynamicObjects.size() == 0 ? "" : dynamicObjects, newRowIndex);
                    }
                }
            } catch (Exception e) {
                // A failure on one bill is logged with its index and data and the loop continues,
                // leaving that row with whatever was already written.
                logger.error("问题定位:" + i + "对象:" + dynamicObject + "用户map:" + userMap + "使用字段:" + dynamicObject.get("id"));
            }

        }
    }


    @Override
    public void afterLoadData(EventObject e) {
        //设置从任务流入的来源数据
        CoreBaseBillServiceHelper.setFromStatus(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        final String objectId = eventArgs.getOperateKey();

        IFormView view = this.getView();
        switch (objectId) {
            // A successful unsubmit puts the view back in edit state.
            case "unsubmit":
                //取消提交操作
                if (eventArgs.getOperationResult().isSuccess()) {
                    ((IBillView) view).setBillStatus(BillOperationStatus.EDIT);
                }
                break;
            // A successful invalidation switches the view to audit state; the case then reaches
            // default, which does nothing.
            case "invalidbtn":
                //变更废弃后，切换为审核状态
                if (eventArgs.getOperationResult().isSuccess()) {
                    ((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
                }
            default:
                break;
        }

    }

}
