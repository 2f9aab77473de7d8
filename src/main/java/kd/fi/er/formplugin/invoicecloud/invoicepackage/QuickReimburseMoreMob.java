/*
 * Builds the mobile "more" page of one-tap reimbursement. A list of quick-reimbursement
 * configurations arrives as the "reimconfig" custom parameter and is stored once as JSON in the
 * page cache, and every later step reads it back from there. Each configuration becomes a block
 * menu item keyed by its id. The items are added to the reimtypeblock container when data is
 * created, rebuilt as runtime controls before binding, and given clickable MenuItem instances by
 * onGetControl. A click on a numeric key hands the matching configuration to a service from
 * QuickReimServiceFactory, and search text narrows the items by name.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.MenuItem;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.mcontrol.MBlockMenuItemAp;
import kd.fi.er.business.invoicecloud.invoicepackage.QuickReimServiceFactory;
import kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice.AbstractQuickReimburseService;
import kd.fi.er.common.model.invoice.QuickConfigBo;

import org.apache.commons.lang3.StringUtils;

/**
 * 一键拍照更多页面
 **/
public class QuickReimburseMoreMob extends AbstractMobBillPlugIn implements ClickListener,
    MobileSearchTextChangeListener {
  private static final Log log = LogFactory.getLog(QuickReimburseMoreMob.class);

  /**
   * Key of the container that holds the generated menu items; the search handler removes and
   * re-adds items inside it.
   */
  private static final String BLOCK_PANEL = "reimtypeblock";

  /**
   * Supplies the reimbursement service chosen for a clicked configuration in createBill.
   */
  private QuickReimServiceFactory factory = new QuickReimServiceFactory();

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Text changes of the "search" control are routed to click(MobileSearchTextChangeEvent) below.
    MobileSearch mobileSearch = this.getView().getControl("search");
    mobileSearch.addMobileSearchTextChangeListener(this);
  }

  @Override
  public void initialize() {
    // 获取配置
    if (this.getPageCache().get("reimconfig") == null) {
      // Only the first initialization parses the parameter; once the JSON string is cached, later
      // requests on the same page reuse it, and every other method depends on this cache entry.
      Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
      if (customParams != null) {
        Object o = customParams.get("reimconfig");
        if (o != null) {
          // The parameter is cast to a fastjson JSONArray, converted to typed objects and
          // serialized back, so the cache holds a plain string.
          List<QuickConfigBo> quickConfigBos = ((JSONArray)o).toJavaList(QuickConfigBo.class);
          this.getPageCache().put("reimconfig", JSON.toJSONString(quickConfigBos));
        }
      }
    }
  }

  /**
   * 为配置项及“更多”菜单生成可点击的菜单控件
   */
  @Override
  public void onGetControl(OnGetControlArgs e) {
    super.onGetControl(e);
    String key = e.getKey();
    List<QuickConfigBo> configs = loadCacheQuickReimConfig();
    if (configs == null) {
      return;
    }
    // Accepted keys are the configuration ids as strings, as produced by createApControls, plus
    // the fixed "more" key; any other key is left to the default control lookup.
    List<String> idList = configs.stream().map(dy -> dy.getId().toString()).collect(
            Collectors.toList());
    idList.add("more");
    if (!idList.contains(key)) {
      return;
    }

    // The MenuItem sends clicks back to this plugin, so click(EventObject) receives them.
    MenuItem item = new MenuItem();
    item.setKey(key);
    item.setView(this.getView());
    item.addClickListener(this);
    e.setControl(item);
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    Container menuBlock = this.getControl(BLOCK_PANEL);
    List<QuickConfigBo> configs = loadCacheQuickReimConfig();
    if (configs == null) {
      return;
    }
    // Runtime controls are rebuilt from the same configurations and indexed so the view can
    // resolve their keys, for example "1001", when they are looked up or clicked.
    List<ControlAp> apControls = createApControls(configs);
    List<Control> controls = apControls.stream().map(ap -> ap.buildRuntimeControl()).collect(
        Collectors.toList());
    menuBlock.getItems().addAll(controls);
    this.getView().createControlIndex(menuBlock.getItems());
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // 将传入页面的费用承担公司、申请人、公司和组织赋值到模型中
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    if (customParams != null) {
      this.getModel().setValue("costcompany", customParams.get("costcompany"));
      this.getModel().setValue("applier", customParams.get("applier"));
      this.getModel().setValue("company", customParams.get("company"));
      this.getModel().setValue("org", customParams.get("org"));
    }

    List<QuickConfigBo> quickReimConfig = loadCacheQuickReimConfig();
    // createControl yields the client-side description of each item, which addControls sends to
    // the page so the menu appears.
    List<ControlAp> apControls = createApControls(quickReimConfig);
    Container reimBlock = this.getControl(BLOCK_PANEL);
    List controlItems = apControls.stream().map(apControl -> apControl.createControl()).collect(
            Collectors.toList());
    reimBlock.addControls(controlItems);
  }

  @Override
  public void click(EventObject evt) {
    Control source = (Control)evt.getSource();
    String key = source.getKey();
    // Only numeric keys are configuration ids; "more" and other keys do nothing here. Example: key
    // "1001" passes isNumeric and becomes 1001L.
    if (StringUtils.isNumeric(key)) {
      this.createBill(Long.parseLong(key));
    }
  }

  private void createBill(Long configId) {
    if (configId == null) {
      log.info("一键报销配置为空");
      return;
    }
    String configCache = this.getPageCache().get("reimconfig");
    List<QuickConfigBo> quickConfigCache = JSONArray.parseArray(configCache, QuickConfigBo.class);
    // Ids are compared with equals against the Long argument; if several configurations share an
    // id, the first one is used.
    List<QuickConfigBo> matchConfigBOs = quickConfigCache.stream().filter(
            bo -> bo.getId().equals(configId)).collect(Collectors.toList());
    if (CollectionUtils.isEmpty(matchConfigBOs)) {
      this.getView().showErrorNotification(
              ResManager.loadKDString("未加载到报销流程服务，请检查配置。", "QuickReimburseListMob_1",
                      "fi-er-formplugin"));
      return;
    }
    QuickConfigBo quickConfigBo = matchConfigBOs.get(0);

    // A null service gets the same error message as an id with no matching configuration.
    AbstractQuickReimburseService process = factory.getQuickReimburseService(quickConfigBo,
            this.getView());
    if (process == null) {
      this.getView().showErrorNotification(
              ResManager.loadKDString("未加载到报销流程服务，请检查配置。", "QuickReimburseListMob_1",
                      "fi-er-formplugin"));
      return;
    }
    // The service receives this plugin before create() is called.
    process.setPlugin(this);
    process.create();
  }

  /**
   * 获取缓存中的一键报销配置
   *
   */
  private List<QuickConfigBo> loadCacheQuickReimConfig() {
    List<QuickConfigBo> quickConfigBos = new ArrayList<>();
    String configCache = this.getPageCache().get("reimconfig");
    // An absent or empty cache yields an empty list rather than null.
    if (StringUtils.isNotEmpty(configCache)) {
      quickConfigBos = JSONArray.parseArray(configCache, QuickConfigBo.class);
    }
    return quickConfigBos;
  }

  /**
   * 创建按钮控件
   */
  private List<ControlAp> createApControls(List<QuickConfigBo> configs) {
    List<ControlAp> controlItems = new ArrayList<>(configs.size());
    for (QuickConfigBo config : configs) {
      MBlockMenuItemAp ap = new MBlockMenuItemAp();
      ap.setName(new LocaleString(config.getName()));
      // This id string is the control key that onGetControl, click and the search handler rely on.
      ap.setKey(config.getId().toString());
      ap.setImageKey(config.getMenuImg());
      controlItems.add(ap);
    }
    return controlItems;
  }

  @Override
  public void click(MobileSearchTextChangeEvent event) {
    // 搜索文本
    String searchText = event.getText();
    // 搜索文本为空，则显示全部拍照流程
    List<QuickConfigBo> quickReimConfig = loadCacheQuickReimConfig();
    Container reimBlock = this.getControl(BLOCK_PANEL);
    // All configuration items are removed by key first, so repeated searches do not stack
    // duplicates.
    String[] objects = quickReimConfig.stream().map(config -> config.getId().toString()).toArray(String[]::new);
    reimBlock.deleteControls(objects);
    // contains is case-sensitive, and an empty search text matches every name, so all items come
    // back. Example: text "Taxi" keeps only names containing "Taxi".
    List<QuickConfigBo> searchConfigs = quickReimConfig.stream().filter(config -> config.getName().contains(searchText)).collect(Collectors.toList());
    List<ControlAp> apControls = createApControls(searchConfigs);
    List controlItems = apControls.stream().map(apControl -> apControl.createControl()).collect(
            Collectors.toList());
    reimBlock.addControls(controlItems);
    this.getView().updateView();
  }
}
