/*
 * Shows the trip services the user has not yet granted as checkable rows, and saves a grant record
 * for each checked row when OK is clicked. beforeBindData fills the entry grid from the service
 * list carried in the form's show parameters. afterBindData disables OK when the grid holds the
 * whole not-granted list, and propertyChanged turns OK on or off as check boxes change. On OK, one
 * er_trip_usergrant record is saved per checked row and then synced on a background task, and the
 * form closes whatever happened. Clicking a service name opens its authorization description in a
 * modal.
 */
package kd.fi.er.formplugin.trip.home;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;

public class TripAuthPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(TripAuthPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // 注册按钮点击和超链接点击监听
        this.addClickListeners("btnok");
        // The grid may be absent from the layout; only when it exists is this plugin registered
        // for its hyperlink clicks.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        if(!ObjectUtils.isEmpty(entryGrid)) {
            entryGrid.addHyperClickListener(this);
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        this.showData();
    }

    /**
     * Lists the not-granted services named by the view parameter, filtered by judgeTrial, one row
     * each with the service number in servername. Rows are created in one batch before filling, so
     * row i matches list item i. Any failure is only logged, and the grid keeps whatever was
     * filled so far.
     */
    private void showData() {
        try {
            IDataModel model = this.getModel();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String serverStr = TripUserGrantUtils.getViewParamServer(formShowParameter);
            int index = 0;
            // 未授权的服务
            DynamicObjectCollection enables = TripUserGrantUtils.getNotGrantServers(serverStr);
            // 试用服务
            List<DynamicObject> newEnables = TripUserGrantUtils.judgeTrial(enables);
            // 创建行集合
            model.batchCreateNewEntryRow("entryentity", newEnables.size());
            for (int i = 0; i < newEnables.size(); i++) {
                DynamicObject dynamicObject = newEnables.get(i);
                model.setValue("servername", dynamicObject.getString("number"), i);
            }
            // Refreshes the grid on the client so the values set above are shown.
            this.getView().updateView("entryentity");
        } catch (Exception e) {
            logger.error("数据展示错误:", e);
        }
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        IFormView view = this.getView();

        try {
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            IDataModel model = this.getModel();
            FormShowParameter formShowParameter = view.getFormShowParameter();

            // Only btnok is registered in registerListener, so this is the only case; any other
            // key just reaches the finally block.
            switch(key) {
                case "btnok":
                    // The request context supplies the user name, login IP, client and user id
                    // stored on each grant record.
                    RequestContext context = RequestContext.get();
                    String currentUserNo = TripUserGrantUtils.getCurrentUserNo();
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType("er_trip_usergrant");
                    List<DynamicObject> needDatas = Lists.newArrayListWithCapacity(16);
                    DynamicObjectCollection modelEntryEntity = model.getEntryEntity("entryentity");
                    for (int i = 0; i < modelEntryEntity.size(); i++) {
                        DynamicObject dynamicObject = modelEntryEntity.get(i);
                        boolean grant = dynamicObject.getBoolean("check");
                        // Unchecked rows and rows without a service name produce no record; if no
                        // row qualifies, nothing is saved and the form just closes.
                        if (!grant || StringUtils.isEmpty(dynamicObject.getString("servername"))) {
                            continue;
                        }
                        // 新建待授权对象
                        DynamicObject waitAddDynamicObject = new DynamicObject(entityType);
                        // 查询内容,然后保存
                        String serverName = dynamicObject.getString("servername");
                        // The first matching server row supplies the authorized content tag. An
                        // empty result makes get(0) throw, which the catch logs; nothing is saved,
                        // because saving happens after the loop, and the view still closes.
                        DynamicObjectCollection servers = TripUserGrantUtils.getServers(serverName);
                        waitAddDynamicObject.set("grantusername", context.getUserName());
                        waitAddDynamicObject.set("grantservers", serverName);
                        waitAddDynamicObject.set("grant", "1");
                        waitAddDynamicObject.set("grantuserno", currentUserNo);
                        waitAddDynamicObject.set("grantcontent_tag", servers.get(0).getString("authroziedcontent_tag"));
                        waitAddDynamicObject.set("grantip", context.getLoginIP());
                        waitAddDynamicObject.set("granttime", new Date());
                        waitAddDynamicObject.set("grantmodel", context.getClient());
                        waitAddDynamicObject.set("grantuser", context.getCurrUserId());
                        needDatas.add(waitAddDynamicObject);
                    }
                    // 有授权数据时保存
                    if(CollectionUtils.isNotEmpty(needDatas)) {
                        // 外部登录信息
                        Object loginExternalPlatforms = formShowParameter.getCustomParam("loginExternalPlatforms");
                        // Records are saved before the background sync starts, so the sync task
                        // receives the same objects after they are persisted.
                        SaveServiceHelper.save(needDatas.toArray(new DynamicObject[0]));
                        // 异步同步授权信息
                        ThreadService.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Runs after click returns; applyBillId is read from the captured
                                // show parameter at run time, while loginExternalPlatforms was
                                // read beforehand.
                                TripUserGrantUtils.syncData(needDatas, loginExternalPlatforms, formShowParameter.getCustomParam("applyBillId"));
                            }
                        }, TaskType.ER_TRIP_TASK, RequestContext.get());
                    }
                    break;
            }
        } catch (Exception e) {
            logger.error("设置授权数据失败:", e);
        } finally {
            // Closes the dialog on every click, including after an exception or when nothing was
            // checked.
            view.close();
        }
    }

    /**
     * Recomputes the not-granted list and disables OK when the grid has at least as many rows as
     * that list. For example, 3 services and the 3 rows built by showData disable the button, so
     * it starts off until a box is checked. An empty grid, or a list larger than the grid, leaves
     * the button as it is.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            // 未授权的服务
            DynamicObjectCollection notGrantServers = TripUserGrantUtils.getNotGrantServers(TripUserGrantUtils.getViewParamServer(this.getView().getFormShowParameter()));
            // 过滤后
            List<DynamicObject> newEnables = TripUserGrantUtils.judgeTrial(notGrantServers);
            // 未授权的总数
            int size = newEnables.size();
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            if(CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            int tmpTotal = entryEntity.size();
            if(size > tmpTotal) {
                return;
            }
            // 按钮不可用
            view.setEnable(Boolean.FALSE,  new String[]{"btnok"});
        } catch (Exception ex) {
            logger.error("初始化数据错误:", ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String name = e.getProperty().getName();
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            ChangeData[] changeSet = e.getChangeSet();
            // 校验那个字段
            if(!name.startsWith("check")) {
                return;
            }
            // 变动
            if(changeSet == null || changeSet.length == 0) {
                return;
            }
            Object newValue = changeSet[0].getNewValue();
            if(newValue == null) {
                return;
            }
            String s = newValue.toString();
            // Checking a box always enables OK without scanning the rows.
            if("true".equals(s)) {
                view.setEnable(Boolean.TRUE,  new String[]{"btnok"});
                return;
            }

            // After a box is unchecked, OK stays enabled only if some row is still checked. For
            // example, rows [false, true, false] keep it on and all false turn it off. An empty
            // grid returns without changing the button.
            boolean okVisible = Boolean.FALSE;
            DynamicObjectCollection modelEntryEntity = model.getEntryEntity("entryentity");
            if(CollectionUtils.isEmpty(modelEntryEntity)) {
                return;
            }
            int size = modelEntryEntity.size();
            for (int i = 0; i < size; i++) {
                DynamicObject dynamicObject = modelEntryEntity.get(i);
                boolean grant = dynamicObject.getBoolean("check");
                if(grant) {
                    okVisible = Boolean.TRUE;
                    break;
                }
            }
            view.setEnable(okVisible,  new String[]{"btnok"});
        } catch (Exception ex) {
            logger.error("属性修改错误:", ex);
        }
    }

    /**
     * Opens er_trip_grantcontent as a modal with a localized title, passing the clicked row's
     * servername as the server custom parameter; a row without a name opens nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        Object server = this.getModel().getValue("servername", rowIndex);
        if(server == null) {
            return;
        }
        Map<String, Object> customParamMap = new HashMap<>(16);
        customParamMap.put("server", server);
        FormModel formModel = new FormModel("er_trip_grantcontent",
                ResManager.loadKDString("授权说明", "TravelExpenseBillPlugin_3", "fi-er-formplugin",
                        new Object[0]),
                "1", true, customParamMap);
        formModel.setShowType(ShowType.Modal);
        ShowPageUtils.showPage(formModel, this);
    }
}
