/*
 * Shows a mobile menu of quick-reimbursement configurations for the applier's company; tapping one
 * creates a bill through a service from QuickReimServiceFactory. The configuration list is loaded
 * once per company and kept as JSON in the page cache under "reimconfig". onGetControl,
 * beforeBindData, showBlockControls, updateBlockControls and createBill all read that same cached
 * list. New data fills applier, company and cost company before the menu block is built, because
 * the list is chosen by the company in the model. A company change clears the cache and rebuilds
 * the block, and an applier change comes back through closedCallBack.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.MenuItem;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.mcontrol.MBlockMenuItemAp;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.invoicepackage.QuickReimServiceFactory;
import kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice.AbstractQuickReimburseService;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.QuickConfigBo;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ClickListener so that the menu items built in onGetControl send their clicks back to
 * click() on this plugin.
 */
public class QuickReimburseListMob extends AbstractMobBillPlugIn implements ClickListener {
    private static final Log log = LogFactory.getLog(QuickReimburseListMob.class);
    private static final String DEFAULT_FLEX_PANEL = "defaultflexpanelap";
    private static final String DEFAULT_FLEX_PANEL1 = "defaultflexpanelap1";
    private static final String LB_CHANGE = "lb_change";
    private static final String BLOCK_PANEL = "reimtypeblock";
    private static final String ER_DAILY_APPLIER_MOB = "er_daily_applier_mb";
    /**
     * One factory per plugin instance; createBill asks it for the service that matches a chosen
     * configuration.
     */
    private QuickReimServiceFactory factory;

    public QuickReimburseListMob() {
        this.factory = new QuickReimServiceFactory();
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the applier-change label is registered here; the configuration menu items get their
        // listener in onGetControl.
        addClickListeners(new String[]{"lb_change"});
        this.setCostCompanyF7Filter();
    }

    /**
     * Limits the cost-company picker to the ids from findAllCostCompany. A mobile picker gets them
     * as the "range" custom parameter, any other picker as an id "in" filter. A null or empty id
     * list adds no limit, so every company stays selectable.
     */
    protected void setCostCompanyF7Filter() {
        BasedataEdit costCompanyF7 = (BasedataEdit)this.getControl("costcompany");
        if (costCompanyF7 != null) {
            costCompanyF7.addBeforeF7SelectListener((event) -> {
                FormShowParameter formShowParameter = event.getFormShowParameter();
                List<Long> selectIDs = CoreBaseBillServiceHelper.findAllCostCompany();
                if (selectIDs != null && !selectIDs.isEmpty()) {
                    formShowParameter.setCustomParam("isOnlyDisplayOrgLeaves", true);
                    QFilter qFilter = new QFilter("id", "in", selectIDs);
                    if (formShowParameter instanceof MobileFormShowParameter) {
                        formShowParameter.setCustomParam("range", selectIDs);
                    } else {
                        event.getCustomQFilters().add(qFilter);
                    }

                }
            });
        }
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
    }

    /**
     * For a requested key that is a cached configuration id or "more", returns a MenuItem bound to
     * this view with this plugin as listener. Passing false loads the list without showing the
     * missing-company tip.
     */
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        List<QuickConfigBo> configs = this.loadCacheQuickReimConfig(false);
        if (configs != null) {
            List<String> idList = configs.stream().map((dy) -> {
                return dy.getId().toString();
            }).collect(Collectors.toList());
            // "more" is always accepted, even when the block has nine or fewer items and no such
            // control exists.
            idList.add("more");
            if (idList.contains(key)) {
                MenuItem item = new MenuItem();
                item.setKey(key);
                item.setView(this.getView());
                item.addClickListener(this);
                e.setControl(item);
            }
        }
    }

    /**
     * Rebuilds runtime controls for the configuration items, appends them to the block and
     * re-indexes them so that getControl can find them by key.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Container menuBlock = (Container)this.getControl("reimtypeblock");
        List<QuickConfigBo> configs = this.loadCacheQuickReimConfig(true);
        if (configs != null) {
            List<ControlAp> apControls = this.createApControls(configs);
            List<Control> controls = apControls.stream().map((ap) -> {
                return ap.buildRuntimeControl();
            }).collect(Collectors.toList());
            menuBlock.getItems().addAll(controls);
            this.getView().createControlIndex(menuBlock.getItems());
        }
    }

    /**
     * initData must run first: showBlockControls loads configurations by the company that initData
     * writes into the model.
     */
    public void afterCreateNewData(EventObject e) {
        this.initData();
        this.showBlockControls();
    }

    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        // Configuration keys are numeric ids, for example "1024" calls createBill(1024L); "more"
        // and "lb_change" are not numeric and fall through to the checks below.
        if (StringUtils.isNumeric(key)) {
            this.createBill(Long.parseLong(key));
        }

        if ("more".equals(key)) {
            // Opens the floating form that lists every configuration, so items beyond the first
            // eight stay reachable.
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("quickreimmoremob");
            showParameter.setCaption(ResManager.loadKDString("业务事项", "QuickReimburseListMob_6", "fi-er-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // Passes the whole cached list together with the primary keys of the current cost
            // company, applier, org and company, plus the invoice info this form itself was opened
            // with.
            showParameter.getCustomParams().put("reimconfig", this.loadCacheQuickReimConfig(false));
            showParameter.getCustomParams().put("costcompany", ((DynamicObject)this.getModel().getValue("costcompany")).getPkValue());
            showParameter.getCustomParams().put("applier", ((DynamicObject)this.getModel().getValue("applier")).getPkValue());
            showParameter.getCustomParams().put("org", ((DynamicObject)this.getModel().getValue("org")).getPkValue());
            showParameter.getCustomParams().put("company", ((DynamicObject)this.getModel().getValue("company")).getPkValue());
            showParameter.getCustomParams().put("selectedInvoiceInfoBo", this.getView().getFormShowParameter().getCustomParam("selectedInvoiceInfoBo"));
            showParameter.setAppId("exp");
            this.getView().showForm(showParameter);
        }

        if (StringUtils.equals(key, "lb_change")) {
            CommonViewControlUtil.changeApplier(entityName, this, this.getView());
        }

    }

    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles the applier picker's return, matched by action id "er_daily_applier_mb"; other
        // callbacks and null return data are ignored.
        if ("er_daily_applier_mb".equalsIgnoreCase(event.getActionId()) && event.getReturnData() != null) {
            Map<String, Object> returnData = (Map)event.getReturnData();
            if (returnData != null) {
                // setApplierInfo updates the name label, photo, tel and consignorId cache. The
                // position it writes from "applierpositionstr" is then overwritten below by the
                // "position" entry.
                this.setApplierInfo(this.getModel(), returnData);
                DynamicObject applier = (DynamicObject)returnData.get("applier");
                DynamicObject org = (DynamicObject)returnData.get("org");
                DynamicObject company = (DynamicObject)returnData.get("company");
                // The cost company is not taken from the return data; it is derived from the
                // chosen org through getAccountOrgId.
                Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId((Long)org.getPkValue(), Boolean.FALSE);
                Object position = returnData.get("position");
                this.getModel().setValue("applier", applier);
                this.getModel().setValue("org", org);
                this.getModel().setValue("company", company);
                this.getModel().setValue("applierpositionstr", position);
                this.getModel().setValue("costcompany", costCompanyId);
                // The currency is reset to the base currency of the new company and cost company
                // only when the company has a primary key.
                if (company != null && company.getPkValue() != null) {
                    Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompanyId);
                    this.getModel().setValue("currency", baseCurrencyId);
                }
            }
        }

    }

    /**
     * Only the first ChangeData entry is read, and only "company" is handled.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        switch (name) {
            case "company":
                // Clearing the company is undone by writing the old value back, so the field can't
                // be left empty from the UI.
                if (newValue == null) {
                    this.getModel().setValue(name, oldValue);
                } else {
                    DailyBillServiceHelper.refreshCurrency(this.getView(), changeSet);
                    // A new company means a different configuration list, so the menu block is
                    // rebuilt.
                    this.updateBlockControls();
                }
                break;
            default:
                break;
        }
    }

    /**
     * On a cache hit the JSON is parsed back into configurations. On a miss, configurations for
     * the company are fetched, only those with a non-null, non-zero invoice plugin are kept, and
     * they are sorted and cached. An empty match returns an empty list without caching, so the
     * next call queries again. needMeg is passed to getQuickConfigs and decides whether a missing
     * company shows a tip.
     */
    private List<QuickConfigBo> loadCacheQuickReimConfig(boolean needMeg) {
        String configCache = this.getPageCache().get("reimconfig");
        if (StringUtils.isNotEmpty(configCache)) {
            return JSONArray.parseArray(configCache, QuickConfigBo.class);
        } else {
            Long companyId = this.getCompany();
            // A null or zero company id shows the no-company panel and yields an empty list.
            if (companyId != null && companyId != 0L) {
                List<QuickConfigBo> quickConfigs = QuickReimUtil.getQuickConfigs(companyId, needMeg, this.getView(), null);
                List<QuickConfigBo> match = quickConfigs.stream().filter((config) -> {
                    return config.getInvoicePlugin() != null && config.getInvoicePlugin() != 0L;
                }).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(match)) {
                    return Collections.emptyList();
                } else {
                    List<QuickConfigBo> result = QuickReimUtil.getSortConfigs(match);
                    this.getPageCache().put("reimconfig", JSON.toJSONString(result));
                    return result;
                }
            } else {
                this.nullCompanyVisible();
                if (needMeg) {
                    this.getView().showTipNotification(ResManager.loadKDString("未找到申请人公司，请检查。", "QuickReimburseListMob_5", "fi-er-formplugin", new Object[0]));
                }

                return Collections.emptyList();
            }
        }
    }

    /**
     * Reads the page cache directly, relying on loadCacheQuickReimConfig having filled it, since
     * the clicked key came from a control built from that list.
     */
    private void createBill(Long configId) {
        if (configId == null) {
            log.info("一键报销配置为空");
        } else {
            String configCache = this.getPageCache().get("reimconfig");
            List<QuickConfigBo> quickConfigCache = JSONArray.parseArray(configCache, QuickConfigBo.class);
            List<QuickConfigBo> matchConfigBOs = quickConfigCache.stream().filter((bo) -> {
                return bo.getId().equals(configId);
            }).collect(Collectors.toList());
            // The same error is shown whether no cached configuration has this id or the factory
            // returns no service.
            if (CollectionUtils.isEmpty(matchConfigBOs)) {
                this.getView().showErrorNotification(ResManager.loadKDString("未加载到报销流程服务，请检查配置。", "QuickReimburseListMob_1", "fi-er-formplugin", new Object[0]));
            } else {
                QuickConfigBo quickConfigBo = matchConfigBOs.get(0);
                AbstractQuickReimburseService process = this.factory.getQuickReimburseService(quickConfigBo, this.getView());
                if (process == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未加载到报销流程服务，请检查配置。", "QuickReimburseListMob_1", "fi-er-formplugin", new Object[0]));
                } else {
                    // The service receives this plugin before create() runs so that it can work
                    // against this form.
                    process.setPlugin(this);
                    process.create();
                }
            }
        }
    }

    /**
     * Always hides the no-company panel; the no-data panel is shown only when visible is true,
     * which showBlockControls passes when the list is empty.
     */
    private void noDataVisible(boolean visible) {
        this.getView().setVisible(false, new String[]{"defaultflexpanelap1"});
        this.getView().setVisible(visible, new String[]{"defaultflexpanelap"});
    }

    /**
     * The reverse of noDataVisible: shows the no-company panel and hides the no-data panel.
     */
    private void nullCompanyVisible() {
        this.getView().setVisible(true, new String[]{"defaultflexpanelap1"});
        this.getView().setVisible(false, new String[]{"defaultflexpanelap"});
    }

    @Deprecated
    private List<QuickConfigBo> buildConfigModel(DynamicObjectCollection quickReimConfig) {
        List<QuickConfigBo> list = new ArrayList<>();
        if (CollectionUtils.isEmpty(quickReimConfig)) {
            return list;
        } else {
            Iterator<DynamicObject> configIterator = quickReimConfig.iterator();

            while(configIterator.hasNext()) {
                DynamicObject configDo = configIterator.next();
                QuickConfigBo bo = new QuickConfigBo();
                bo.setId(configDo.getLong("id"));
                bo.setName(configDo.getString("name"));
                bo.setMenuImg(configDo.getString("menuimg"));
                bo.setCreateOrg(configDo.getLong("createorg"));
                bo.setCreateTime(configDo.getDate("createtime"));
                bo.setInvoicePlugin(configDo.getLong("invoiceplugin"));
                list.add(bo);
            }

            return list;
        }
    }

    /**
     * Builds one block menu item per configuration, keyed by its id string, so that onGetControl
     * and click can map the key back to the configuration.
     */
    private List<ControlAp> createApControls(List<QuickConfigBo> configs) {
        List<ControlAp> controlItems = new ArrayList<>(configs.size());
        MBlockMenuItemAp ap;
        QuickConfigBo config;
        // Nine items fit exactly. Ten or more become eight items plus "more", for example twelve
        // configurations give eight items and "more", and the last four are reached through the
        // floating list.
        if (configs.size() <= 9) {
            for(Iterator<QuickConfigBo> configIterator = configs.iterator(); configIterator.hasNext(); controlItems.add(ap)) {
                config = configIterator.next();
                ap = new MBlockMenuItemAp();
                ap.setName(new LocaleString(config.getName()));
                ap.setKey(config.getId().toString());
                ap.setImageKey(config.getMenuImg());
            }
        } else {
            // Show the first eight entries and collapse the rest behind a "more" item
            int i;
            for(i = 0; i < 8; ++i) {
                config = configs.get(i);
                ap = new MBlockMenuItemAp();
                ap.setName(new LocaleString(config.getName()));
                ap.setKey(config.getId().toString());
                ap.setImageKey(config.getMenuImg());
                controlItems.add(ap);
            }

            ap = new MBlockMenuItemAp();
            ap.setName(new LocaleString(ResManager.loadKDString("更多", "QuickReimburseListMob_7", "fi-er-formplugin", new Object[0])));
            ap.setKey("more");
            ap.setImageKey("/icons/pc/entrance/addicon_48_48.png");
            controlItems.add(ap);
        }

        return controlItems;
    }

    /**
     * The applier is set by primary key and then read back from the model to get the full object
     * for the name label and photo. Later lines assume an applier was returned. consignorId is
     * cached only when the returned applier is non-null.
     */
    private void setApplierInfo(IDataModel model, Map paraMap) {
        DynamicObject applier = (DynamicObject)paraMap.get("applier");
        model.setValue("applier", applier == null ? null : applier.getPkValue());
        DynamicObject applierobj = (DynamicObject)model.getValue("applier");
        String applierStr = applierobj.getLocaleString("name").getLocaleValue();
        Label applierName = (Label)this.getControl("lb_name");
        applierName.setText(applierStr);
        String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long)applierobj.getPkValue());
        Image imageap_photo = (Image)this.getControl("imageap_photo");
        imageap_photo.setUrl(applierPicUrl);
        model.setValue("applierpositionstr", paraMap.get("applierpositionstr"));
        model.setValue("tel", paraMap.get("tel"));
        if (applier != null) {
            this.getPageCache().put("consignorId", applier.getString("id"));
        }

    }

    /**
     * Fills defaults from createNewData for the logged-in user. The fields are filled only when a
     * non-zero cost company comes back; otherwise the no-company panel and a tip are shown and the
     * model is left unset.
     */
    private void initData() {
        Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> initData = CoreBaseBillServiceHelper.createNewData(currentUserID);
        Long costCompanyId = (Long)initData.get("costcompany");
        if (costCompanyId != null && costCompanyId != 0L) {
            this.getModel().setValue("costcompany", costCompanyId);
            Long applierId = (Long)initData.get("applier");
            this.getModel().setValue("applier", applierId);
            Long companyId = (Long)initData.get("company");
            this.getModel().setValue("company", companyId);
            DynamicObject org = (DynamicObject)initData.get("org");
            this.getModel().setValue("org", org);
            // Reading the applier back after setting it by id gives the loaded object, whose name
            // and primary key feed the label and photo.
            DynamicObject applierObj = (DynamicObject)this.getModel().getValue("applier");
            String applierName = applierObj.getLocaleString("name").getLocaleValue();
            Label applierNameLb = (Label)this.getControl("lb_name");
            applierNameLb.setText(applierName);
            String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long)applierObj.getPkValue());
            Image imageLb = (Image)this.getControl("imageap_photo");
            imageLb.setUrl(applierPicUrl);
            this.getModel().setValue("applierpositionstr", initData.get("applierpositionstr"));
            this.getModel().setValue("tel", initData.get("tel"));
            // costCompanyId is already known to be non-null here, so in effect only a missing
            // company skips the currency.
            if (companyId != null && costCompanyId != null) {
                Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
                this.getModel().setValue("currency", baseCurrencyId);
            }

        } else {
            this.nullCompanyVisible();
            this.getView().showTipNotification(ResManager.loadKDString("当前公司无可用费用承担公司，请切换公司。", "QuickReimburseListMob_2", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * Uses createControl and addControls, which push new controls to a live view, unlike
     * beforeBindData, which appends runtime controls during binding. The no-data panel shows when
     * the list is empty.
     */
    private void showBlockControls() {
        List<QuickConfigBo> quickReimConfig = this.loadCacheQuickReimConfig(true);
        List<ControlAp> apControls = this.createApControls(quickReimConfig);
        Container reimBlock = (Container)this.getControl("reimtypeblock");
        List controlItems = apControls.stream().map((apControl) -> {
            return apControl.createControl();
        }).collect(Collectors.toList());
        reimBlock.addControls(controlItems);
        this.noDataVisible(CollectionUtils.isEmpty(quickReimConfig));
    }

    /**
     * Order matters: the old item keys come from the still-cached list, so the controls are
     * deleted before the cache entry is removed. The removal then forces showBlockControls to
     * query for the new company. "more" is deleted every time, whether or not it was present.
     */
    private void updateBlockControls() {
        Container reimBlock = (Container)this.getControl("reimtypeblock");
        List<QuickConfigBo> quickReimConfig = this.loadCacheQuickReimConfig(false);
        String[] objects = quickReimConfig.stream().map((config) -> {
            return config.getId().toString();
        }).toArray((size) -> {
            return new String[size];
        });
        reimBlock.deleteControls(objects);
        reimBlock.deleteControls(new String[]{"more"});
        this.getPageCache().remove("reimconfig");
        this.showBlockControls();
        this.getView().updateView();
    }

    /**
     * Resolves the company in three steps: the model's company, then the "company" show parameter
     * when it is an Integer or Long (100 becomes 100L; other types are ignored), then the default
     * company from createNewData for the logged-in user.
     */
    private Long getCompany() {
        Long companyId = null;
        IDataModel model = this.getModel();
        if (model != null) {
            DynamicObject company = (DynamicObject)model.getValue("company");
            if (company != null) {
                companyId = (Long)company.getPkValue();
            }
        }

        if (companyId == null) {
            Object company = this.getView().getFormShowParameter().getCustomParam("company");
            if (company instanceof Integer) {
                companyId = ((Integer)company).longValue();
            } else if (company instanceof Long) {
                companyId = (Long)company;
            }
        }

        if (companyId == null) {
            Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
            Map<String, Object> initData = CoreBaseBillServiceHelper.createNewData(currentUserID);
            companyId = (Long)initData.get("company");
        }

        return companyId;
    }

    /**
     * Returns the applier's primary key, falling back to the logged-in user when no applier is
     * set.
     */
    private Long getCurrentUserId() {
        DynamicObject applier = (DynamicObject)this.getModel().getValue("applier");
        Long currentUserId;
        if (applier != null) {
            currentUserId = (Long)applier.getPkValue();
        } else {
            currentUserId = Long.valueOf(RequestContext.get().getUserId());
        }

        return currentUserId;
    }
}
