/*
 * Runs a quick-reimbursement start page. It fills the applier, company, org, cost and currency
 * fields from the current user's defaults, shows one button per configured business item, and,
 * once an item is selected and "next" is clicked, opens the target bill with those values. Item
 * configs are loaded for the form's company, sorted and cached as JSON under "reimconfig" in the
 * page cache, and every panel operation reads that cache. The panel first shows at most 8 buttons;
 * "more" expands it to all of them and shows a search box that filters by name. Button keys are
 * config ids, so numeric keys mark item buttons throughout.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.invoice.QuickConfigBo;
import kd.fi.er.formplugin.web.TripBaseBillEdit;
import kd.fi.er.model.FormModel;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QuickReimPcPlugin extends AbstractBillPlugIn implements ClickListener, SearchEnterListener {

    /**
     * Key of the container holding one button per business item; each button's key is the string
     * form of its config id.
     */
    private static final String BIZ_ITEM_PANEL = "bizitempanel";
    /**
     * Page-cache key holding the selected config id as a string, written by selectBizItem and read
     * by the "next" toolbar item.
     */
    private static final String BIZ_ITEM_SELECT = "selectBizItem";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "more" expands the item panel and "changeapplier" opens the modal applier dialog, whose
        // result comes back through closedCallBack.
        this.addClickListeners(new String[]{"more","changeapplier"});
        Search search = this.getControl("search");
        search.addEnterListener(this);
        // Of this toolbar's items, only "next" is handled in itemClick.
        this.addItemClickListeners(new String[]{"quickreimtoolbarap"});
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initData must run first: the config load in initBizItemData resolves the company from
        // the model and only falls back to the page parameter or user defaults when the model has
        // none.
        initData();
        initBizItemData();
        // The search box stays hidden until showMoreBizItem expands the panel.
        getView().setVisible(Boolean.FALSE, "search");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Container control = this.getView().getControl(BIZ_ITEM_PANEL);

        // Passing true lets loadCacheQuickReimConfig show a tip when no company is found. Runtime
        // controls are built for every cached config, not just the first 8, so a click on any item
        // button can be resolved to a control.
        List<ControlAp> apControls = createApControls(loadCacheQuickReimConfig(true));

        List<Control> controls = apControls.stream().map(ap -> ap.buildRuntimeControl()).collect(Collectors.toList());

        control.getItems().addAll(controls);
        // Indexing the added items lets the view find an item button by its config-id key.
        this.getView().createControlIndex(control.getItems());

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<QuickConfigBo> quickConfigBos = loadCacheQuickReimConfig(false);
        String more = this.getPageCache().get("more");

        // "more" is empty only before any change or expand; after that the cached flag decides
        // visibility, and the search box shows only once more than 8 items are expanded.
        if (StringUtils.isEmpty(more)) {
            // With 12 configs "more" is shown; with exactly 8 it is hidden, since all of them
            // already fit in the first panel fill.
            if (CollectionUtils.isNotEmpty(quickConfigBos) && quickConfigBos.size() > 8) {
                getView().setVisible(Boolean.TRUE, "more");
            } else {
                getView().setVisible(Boolean.FALSE, "more");
            }
        } else {
            getView().setVisible(Boolean.parseBoolean(more), "more");
            // Example: after an applier change leaves 5 configs, "more" is "false" but 5 is not
            // over 8, so the search box stays hidden.
            getView().setVisible(!Boolean.parseBoolean(more) && CollectionUtils.isNotEmpty(quickConfigBos) && quickConfigBos.size() > 8, "search");
        }


    }



    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Item buttons are added at run time, so a Button is built here for any numeric key
        // matching a cached config id; that is how their clicks reach click(). Keys with no
        // matching config are left to the framework.
        if (StringUtils.isNumeric(key)) {
            List<QuickConfigBo> quickConfigBos = loadCacheQuickReimConfig(false);
            Optional<QuickConfigBo> match = quickConfigBos.stream().filter(config -> config.getId().equals(Long.parseLong(key))).findFirst();

            if (match.isPresent()) {
                Button item = new Button();
                item.setKey(key);
                item.setView(this.getView());
                item.addClickListener(this);

                e.setControl(item);
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch(key) {
            case "changeapplier":
                this.openChangeApplier();
            break;
            case "more":
                this.showMoreBizItem();
            break;
            default:
                // Numeric keys are config ids of item buttons; any other unhandled key is ignored.
                if (StringUtils.isNumeric(key)) {
                    selectBizItem(key);
                }
        }



    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "next":
                // The selection lives only in the page cache; the buttons carry no selected state
                // of their own.
                String selectItem = this.getPageCache().get(BIZ_ITEM_SELECT);
                if (StringUtils.isEmpty(selectItem)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务事项。","QuickReimPcPlugin_3","fi-er-formplugin",new Object[0]));
                    return;
                }
                // The cached id is a config id, which createBill looks up again in the cached
                // config list.
                createBill(Long.parseLong(selectItem));

            break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        IDataModel model = this.getView().getModel();
        if ("er_changeapplier".equals(actionId)) {
            // Lets extension plugins registered under this name take over the dialog result. The
            // flag starts true and is overwritten by the plugin's beforeClosedCallBack result; the
            // default handling below runs only while it is true.
            PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK", null);
            AtomicBoolean b = new AtomicBoolean(true);
            pluginProxy.callReplace(p -> {
                b.set(p.beforeClosedCallBack(TripBaseBillEdit.class, "er_changeapplier", Boolean.TRUE, new Object[]{this.getView(), event.getReturnData()}));
            return null;
        });
            if (b.get()) {
                if (event.getReturnData()!=null){

                    // The dialog returns deptId, newCompanyId and consignorId, which must be
                    // present, plus optional newPositionStr and newtel, which default to empty
                    // strings.
                    Map<?, ?> map = (Map) event.getReturnData();
                    Long deptId=Long.parseLong(map.get("deptId").toString());
                    Long companyId=Long.parseLong(map.get("newCompanyId").toString());
                    String userId=map.get("consignorId").toString();
                    String positionStr=map.get("newPositionStr")==null?"":map.get("newPositionStr").toString();
                    String newTel=map.get("newtel")==null?"":map.get("newtel").toString();
                    // The cost company is not taken from the dialog but derived from the chosen
                    // department's accounting org.
                    Long costCompanyId=CoreBaseBillServiceHelper.getAccountOrgId(deptId);
                    DynamicObject applier = (DynamicObject) model.getValue("applier");
                    String applierId = applier.getPkValue().toString();
                    // Avatar, name label and credit level are refreshed only when the dialog
                    // picked a different person; department, company and contact fields are
                    // updated in either case.
                    if (!applierId.equals(userId)){
                        this.getModel().setValue("applier",Long.parseLong(userId));

                        DynamicObject applierObj = (DynamicObject) this.getModel().getValue("applier");
                        String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applierObj.getPkValue());
                        Image imageLb = this.getControl("imageap_photo");
                        imageLb.setUrl(applierPicUrl);
                        Label applierLabel = this.getView().getControl("applierv");
                        applierLabel.setText(applierObj.getString("name") );
                        String creditLevelStr=CreditLevelServiceHelper.getCreditLevelByUserAndView(userId, this.getView());

                        if(StringUtils.isEmpty(creditLevelStr)){
                            // An empty credit level hides the label rather than showing it blank.
                            this.getView().setVisible(false,"creditlevel");
                        }else {
                            Label control = this.getControl("creditlevel");
                            control.setText(creditLevelStr);
                        }
                    }
                    this.getModel().setValue("costcompany",costCompanyId);
                    this.getModel().setValue("costdept",deptId);
                    this.getModel().setValue("company",companyId);
                    // The org field takes the department id, the same value as the cost
                    // department.
                    this.getModel().setValue("org",deptId);
                    Label orgLabel = this.getView().getControl("orgv");
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    orgLabel.setText(org.getString("name"));
                    Label positionLabel = this.getView().getControl("applierpositionv");
                    positionLabel.setText(positionStr);
                    this.getModel().setValue("applierpositionstr",positionStr);
                    this.getModel().setValue("tel",newTel);

                    DynamicObject company = (DynamicObject) model.getValue("company");
                    DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
                    // Currency is recomputed from the company and cost company only when the
                    // company resolved to a record with a key.
                    if (company != null && company.getPkValue() != null) {

                        Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
                        this.getModel().setValue("currency", baseCurrencyId);

                    }
                }
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change row is read; its new and old values drive the cost-department
        // case.
        ChangeData changeData = valueSet[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        switch (name) {
            case "applier":
            case "company":
                DailyBillServiceHelper.refreshCurrency(this.getView(), valueSet);

                // A new applier or company can change which item configs apply, so every cached
                // config button is removed from the panel, the cache is dropped and
                // initBizItemData reloads and re-inserts up to 8 buttons.
                Container control = getControl(BIZ_ITEM_PANEL);
                List<QuickConfigBo> quickConfigBos = loadCacheQuickReimConfig(false);
                String[] objects = quickConfigBos.stream().map(config -> config.getId().toString()).toArray(String[]::new);
                control.deleteControls(objects);
                this.getPageCache().remove("reimconfig");
                initBizItemData();

                List<QuickConfigBo> newConfigs = loadCacheQuickReimConfig(false);
                // Example: 10 new configs store "true", so afterBindData shows "more" and hides
                // search; 6 store "false", hiding both.
                if (newConfigs.size()>8) {
                    this.getPageCache().put("more", "true");
                } else {
                    this.getPageCache().put("more", "false");
                }
                this.getView().updateView();

                break;
            case "costcompany":
            DailyBillServiceHelper.refreshCurrency(this.getView(), valueSet);
            break;
            case "costdept":
                // A cleared cost department is not accepted: the old value is written back and the
                // return skips the cost-company update.
                if (newValue == null) {
                    this.getModel().setValue("costdept", changeData.getOldValue());
                    return;
                }
                Long costCompanyId;
                // The new value may arrive as a raw id or as a loaded record; either way it maps
                // to that department's accounting org.
                if (newValue instanceof Long) {
                    costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId((Long) newValue);
                } else {
                    costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId((Long) ((DynamicObject) newValue).getPkValue());
                }
                this.getModel().setValue("costcompany", costCompanyId);
                break;

        }
    }

    private void initData() {
        Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
        // Defaults for the request user: ids for cost company, cost department, applier, company
        // and currency, the org as a loaded record, plus position text and telephone.
        Map<String, Object> initData = CoreBaseBillServiceHelper.createNewData(currentUserID);
        Long costCompanyId = (Long) initData.get("costcompany");
        // Null or 0 means no usable cost company; a tip is shown and initialization stops here, so
        // applier, company, org and the labels are not filled.
        if (costCompanyId == null || costCompanyId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前公司未找到可用的费用承担公司，请切换公司。","QuickReimPcPlugin_0","fi-er-formplugin",new Object[0]));
            return;
        }
        this.getModel().setValue("costcompany", costCompanyId);
        this.getModel().setValue("costdept", initData.get("costdept"));
        Long applierId = (Long) initData.get("applier");
        this.getModel().setValue("applier",applierId);
        // An empty credit level hides the label; otherwise its text is shown.
        String creditLevelStr=CreditLevelServiceHelper.getCreditLevelByUserAndView(applierId.toString(),this.getView());
        if(StringUtils.isEmpty(creditLevelStr)){
            this.getView().setVisible(false,"creditlevel");

        }else {
            Label control = this.getControl("creditlevel");
            control.setText(creditLevelStr);
        }

        Long companyId=(Long)initData.get("company");
        this.getModel().setValue("company",companyId);
        // Unlike the other defaults, the org comes as a loaded record, which is also used below
        // for the org label's name.
        DynamicObject org = (DynamicObject)initData.get("org");
        this.getModel().setValue("org",org);


        DynamicObject applierObj = (DynamicObject) this.getModel().getValue("applier");
        String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applierObj.getPkValue());
        Image imageLb = this.getControl("imageap_photo");
        imageLb.setUrl(applierPicUrl);
        Label applierLabel = this.getView().getControl("applierv");
        applierLabel.setText(applierObj.getString("name") );
        Label orgLabel = this.getView().getControl("orgv");
        orgLabel.setText(org.getString("name"));
        Label positionLabel = this.getView().getControl("applierpositionv");
        positionLabel.setText(initData.get("applierpositionstr").toString());
        this.getModel().setValue("applierpositionstr",initData.get("applierpositionstr").toString());
        this.getModel().setValue("tel",initData.get("tel"));
        this.getModel().setValue("currency",initData.get("currency"));

    }

    private void initBizItemData() {
        List<QuickConfigBo> quickConfigs = loadCacheQuickReimConfig(false);

        List<ControlAp> apControls;

        // Only the first 8 configs get buttons at first; e.g. with 11 configs, items 9 to 11
        // appear only after "more" or a search.
        if (quickConfigs.size() > 8) {
            apControls = createApControls(quickConfigs.subList(0, 8));
        } else {
            apControls = createApControls(quickConfigs);
        }

        Container control = getControl(BIZ_ITEM_PANEL);

        // createControl turns each design-time button into the metadata map that insertControls
        // sends to the client.
        List<Map> controlItems = apControls.stream().map(apControl -> apControl.createControl()).collect(Collectors.toList());

        for (int i = controlItems.size()-1;i>=0;i--) {
            Map controlItem = controlItems.get(i);
            List list = new ArrayList();
            list.add(controlItem);
            control.insertControls(-1, list);
        }
    }

    private List<ControlAp> createApControls(List<QuickConfigBo> configs) {
        List<ControlAp> controlItems = new ArrayList<>(configs.size());
        for (QuickConfigBo config : configs) {
            ButtonAp ap = new ButtonAp();
            String name = config.getName();
            // Names of 8 or more characters are cut to their first 7 plus "..."; e.g. a
            // 10-character name shows 7 characters and the ellipsis, while a 7-character name is
            // kept whole. The full name stays in the hover tip.
            if (name.length() >= 8) {
                name = name.substring(0, 7) + "...";
            }
            ap.setName(new LocaleString(name));
            // The numeric config-id key is what click, onGetControl and the delete calls rely on
            // to identify item buttons.
            ap.setKey(config.getId().toString());

            Tips tips = new Tips();
            tips.setTriggerType("hover");
            tips.setContent(new LocaleString(config.getName()));
            tips.setShowIcon(false);
            tips.setType("text");
            tips.setIsConfirm(false);
            ap.setCtlTips(tips);


            ap.setWidth(new LocaleString("140px"));
            ap.setHeight(new LocaleString("90px"));
            ap.setRadius("10px");
            Style style = new Style();
            Margin margin = new Margin();
            margin.setLeft("30px");
            style.setMargin(margin);
            ap.setStyle(style);
            ap.setButtonStyle(2);
            // A config without a menu image falls back to the fixed default icon path.
            ap.setImageKey(StringUtils.isEmpty(config.getMenuImg()) ? "/icons/pc/application/cwy_cwbz_48_48.png" : config.getMenuImg());
            ap.setImgHeight("50px");
            ap.setImgWidth("50px");
            ap.setTextAlign("center");
            ap.setAutoTextWrap(false);
            ap.setForeColor("#000000");
            controlItems.add(ap);
        }
        return controlItems;
    }

    private void openChangeApplier() {
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("showProps", "applierprops");
        // Opens the applier dialog showing the applier properties; closedCallBack handles its
        // result under the action id er_changeapplier.
        FormModel formModel = new FormModel("er_changeapplier", ResManager.loadKDString("个人信息", "CoreBaseBillEdit_3", "fi-er-formplugin", new Object[0]), "1", true, customParam);
        formModel.setShowType(ShowType.Modal);
        ShowPageUtils.showPage(formModel, this);
    }

    private List<QuickConfigBo> loadCacheQuickReimConfig(boolean needMeg) {
        String configCache = this.getPageCache().get("reimconfig");
        // A cache hit is parsed straight from the JSON, so no service call is made and needMeg has
        // no effect.
        if (StringUtils.isNotEmpty(configCache)) {
            return JSONArray.parseArray(configCache, QuickConfigBo.class);
        } else {
            Long companyId = getCompany();
            // A null or 0 company ends the load with an empty list; the tip is shown only when
            // needMeg is true.
            if (companyId == null || companyId == 0) {
                if(needMeg) {
                    this.getView().showTipNotification(ResManager.loadKDString("未找到申请人公司，请检查。","QuickReimPcPlugin_1","fi-er-formplugin",new Object[0]));
                }
                return Collections.EMPTY_LIST;
            }

            List<QuickConfigBo> quickConfigs = QuickReimUtil.getQuickConfigs(companyId, needMeg, getView(), getGroupFilter());
            // Empty results are not cached, so every later call queries again until some configs
            // are found.
            if (CollectionUtils.isEmpty(quickConfigs)) {
                return Collections.EMPTY_LIST;
            }

            List<QuickConfigBo> result = QuickReimUtil.getSortConfigs(quickConfigs);
            // Only the sorted list is cached, so later reads keep the same button order as the
            // first load.
            this.getPageCache().put("reimconfig", JSON.toJSONString(result));
            return result;
        }
    }

    private Long getCurrentUserId() {
        DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
        Long currentUserId;
        if (applier != null) {
            currentUserId = (Long) applier.getPkValue();
        } else {
            currentUserId = Long.valueOf(RequestContext.get().getUserId());
        }
        return currentUserId;
    }

    private void showMoreBizItem() {
        Container control = getView().getControl(BIZ_ITEM_PANEL);
        List<QuickConfigBo> quickConfigBos = loadCacheQuickReimConfig(false);
        String[] objects = quickConfigBos.stream().map(config -> config.getId().toString()).toArray(String[]::new);
        // All cached config buttons are removed first, including any not on screen, so the full
        // list can be added without duplicates.
        control.deleteControls(objects);
        List<ControlAp> apControls = createApControls(quickConfigBos);
        List controlItems = apControls.stream().map(apControl -> apControl.createControl()).collect(Collectors.toList());
        control.addControls(controlItems);

        // "false" makes afterBindData hide "more" and, when there are over 8 configs, show the
        // search box.
        this.getPageCache().put("more", "false");
        getView().setVisible(Boolean.TRUE, "search");
        this.getView().updateView();
    }

    @Override
    public void search(SearchEnterEvent evt) {

        evt.getSource();
        String text = evt.getText();
        Container control = getView().getControl(BIZ_ITEM_PANEL);
        List<QuickConfigBo> quickConfigBos = loadCacheQuickReimConfig(false);
        String[] objects = quickConfigBos.stream().map(config -> config.getId().toString()).toArray(String[]::new);
        // Every config button is cleared before the matches are added, so each search starts from
        // an empty panel.
        control.deleteControls(objects);

        // Matching is a case-sensitive substring test on the full name, not the shortened label;
        // an empty text matches every config and restores the whole list.
        List<QuickConfigBo> match = quickConfigBos.stream().filter(config -> config.getName().contains(text)).collect(Collectors.toList());

        List<ControlAp> apControls = createApControls(match);
        List controlItems = apControls.stream().map(apControl -> apControl.createControl()).collect(Collectors.toList());
        control.addControls(controlItems);

        this.getView().updateView();
    }


    private void selectBizItem(String key) {

        String oldKey = this.getPageCache().get(BIZ_ITEM_SELECT);
        // Clicking the selected item again returns before any style update, which keeps its border
        // in place.
        if (key.equals(oldKey)) {
            // 重复选择一样的，不做处理
            return;
        }

        // The new key is stored before any styling, so "next" sees the selection even if the style
        // update does not show.
        this.getPageCache().put(BIZ_ITEM_SELECT, key);
        // 给选中的业务事项加上边框样式
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> borderMap = new HashMap<>();
        HashMap<String, Object> styleMap = new HashMap<>();
        // The selected button gets a 1px theme-colored border on the right, left and bottom sides
        // and a 10px one on top.
        borderMap.put("r", "1px_solid_themeColor");
        borderMap.put("l", "1px_solid_themeColor");
        borderMap.put("t", "10px_solid_themeColor");
        borderMap.put("b", "1px_solid_themeColor");
        styleMap.put("b", borderMap);
        fieldMap.put("s", styleMap);
        this.getView().updateControlMetadata(key, fieldMap);

        // Only a previous selection needs its border cleared; empty strings reset all four sides.
        if (StringUtils.isNotEmpty(oldKey)) {
            // 清除上次选中项的边框样式
            HashMap<String, Object> oldFieldMap = new HashMap<>();
            HashMap<String, Object> oldBorderMap = new HashMap<>();
            HashMap<String, Object> oldStyleMap = new HashMap<>();
            oldBorderMap.put("r", "");
            oldBorderMap.put("l", "");
            oldBorderMap.put("t", "");
            oldBorderMap.put("b", "");
            oldStyleMap.put("b", oldBorderMap);
            oldFieldMap.put("s", oldStyleMap);
            this.getView().updateControlMetadata(oldKey, oldFieldMap);
        }
    }


    private void createBill(Long billSettingId) {
        List<QuickConfigBo> quickConfigBos = loadCacheQuickReimConfig(false);
        // The id is matched against the cached configs, so a selection made before a cache reload
        // may no longer be found.
        List<QuickConfigBo> configs = quickConfigBos.stream().filter(config -> config.getId()
                .equals(billSettingId)).collect(Collectors.toList());

        QuickConfigBo config = null;
        if (CollectionUtils.isNotEmpty(configs)) {
            config = configs.get(0);
        }

        if (config == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未匹配到可用的业务事项，请刷新界面。","QuickReimPcPlugin_2","fi-er-formplugin",new Object[0]));
            return;
        }

        // The config's group decides the bill to open: the group record's number is used as the
        // form number.
        Long groupId = config.getGroup();
        QFilter billFilter = new QFilter("id", "=", groupId);
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("er_setting_group", "id,number,controlfield", new QFilter[]{billFilter});
        String billNumber = "";
        if (billType != null) {
            billNumber = billType.getString("number");
        }
        // Without a group number there is no form to open, so the method returns without a tip.
        if (StringUtils.isEmpty(billNumber)) {
            return;
        }

        Long bizItemId = config.getBizItem();
        QFilter filter = new QFilter("id", "=", bizItemId);
        // A business item that is not found leaves its number empty; the bill still opens.
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_standard_type", "id,number", new QFilter[]{filter});
        String bizItemNumber = "";
        if (setting != null) {
            bizItemNumber = setting.getString("number");
        }

        // The bill replaces this page in the current form.
        FormModel fm = new FormModel(billNumber, config.getName(), "2");
        fm.setShowType(ShowType.InCurrentForm);
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("bizitem", bizItemNumber);
        customParam.put("package_import_pc", "package_import_pc");

        // Applier, cost company, cost department, company, org and currency are passed by key, so
        // these fields must be filled; initData leaves them empty when it stops early.
        Object userId = ((DynamicObject) this.getModel().getValue("applier")).getPkValue();
        customParam.put("quickreim_applier", userId);
        customParam.put("quickreim_creator", RequestContext.get().getUserId());
        customParam.put("quickreim_costcompany", ((DynamicObject) this.getModel().getValue("costcompany")).getPkValue());
        customParam.put("quickreim_costdept", ((DynamicObject) this.getModel().getValue("costdept")).getPkValue());
        customParam.put("quickreim_company", ((DynamicObject) this.getModel().getValue("company")).getPkValue());
        customParam.put("quickreim_org", ((DynamicObject) this.getModel().getValue("org")).getPkValue());
        customParam.put("quickreim_tel", this.getModel().getValue("tel"));
        customParam.put("quickreim_billstatus","A");
        customParam.put("quickreim_currency",((DynamicObject) this.getModel().getValue("currency")).getPkValue());
        customParam.put("quickreim_applierpositionstr",this.getModel().getValue("applierpositionstr"));
        fm.setCustomParam(customParam);
        ShowPageUtils.showPage(fm, this);
    }

    private QFilter getGroupFilter() {
        // Only the value er_dailyapplybill restricts configs to that group; any other value, or
        // none, selects the daily and public reimbursement groups.
        String group = (String) getView().getFormShowParameter().getCustomParams().get("group");
        QFilter qFilter = null;
        if ("er_dailyapplybill".equals(group)) {
            qFilter = new QFilter("group.number", "=", group);
        } else {
            qFilter = new QFilter("group.number", "in", new String[]{"er_dailyreimbursebill", "er_publicreimbursebill"});
        }
        return qFilter;
    }

    private Long getCompany() {
        // 优先取表单上申请人的公司
        Long companyId = null;
        IDataModel model = this.getModel();
        if (model != null) {
            DynamicObject company = (DynamicObject) model.getValue("company");
            if (company != null) {
                companyId = (Long) company.getPkValue();
            }
        }

        if (companyId == null) {
            // 其次取页面参数传递的company
            Object company = this.getView().getFormShowParameter().getCustomParam("company");
            // Both Integer and Long parameter values are accepted; a value of any other type is
            // ignored and the default lookup applies.
            if (company instanceof Integer) {
                companyId = ((Integer) company).longValue();
            } else if (company instanceof Long) {
                companyId = (Long) company;
            }
        }

        if (companyId == null) {
            Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
            Map<String, Object> initData = CoreBaseBillServiceHelper.createNewData(currentUserID);
            companyId = (Long) initData.get("company");
        }
        return companyId;
    }
}
