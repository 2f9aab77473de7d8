/*
 * Edit plugin for a trip service provider record, whose entryentity rows map functions to
 * extension plugin class paths. A new record takes its number from the "number" custom parameter.
 * On save, savePlugin maps the provider number to a trip service class name and rejects other
 * providers. It then caches the data entity in the action-local cache and builds a new service
 * instance from the enabled plugin rows. Finally it calls that instance's updateService method
 * through reflection. Any failure raises KDBizException.
 */
package kd.fi.er.formplugin.trip.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务商扩展插件设置编辑界面
 * 商旅配置单据新增/编辑面板
 */
public class ErBizInfoPluginSetEdit extends AbstractBasePlugIn {

    private static Log logger = LogFactory.getLog(ErBizInfoPluginSetEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        String number = (String) billShowParameter.getCustomParam("number");
        // The parameter is applied only when the model has no number yet and the parameter is not
        // blank; the data-changed flag is saved and restored so this prefill does not mark the
        // form as edited.
        if (model.getValue("number") == null && StringUtils.isNotBlank(number)) {
            Boolean changeFlag = model.getDataChanged();
            model.setValue("number", number);
            model.setDataChanged(changeFlag);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if ("save".equals(operateKey)) {
            savePlugin();
        }
    }

    /**
     * 服务商插件设置
     */
    public void savePlugin() {

        Map<String, String> pluginMap = getPluginMap();

        String serverNumber = (String) getModel().getValue("number");

        String tripServiceClazz = "";
        // Numbers match Supplier names case-insensitively; e.g. "didi" selects DiDiTripService,
        // while a null or unmatched number throws before anything is cached.
        if (Supplier.XIECHENG.name().equalsIgnoreCase(serverNumber)) {
            tripServiceClazz = "CTripService";
        } else if (Supplier.ZHONGXING.name().equalsIgnoreCase(serverNumber)) {
            tripServiceClazz = "ETripService";
        } else if (Supplier.CHAILVYIHAO.name().equalsIgnoreCase(serverNumber)) {
            tripServiceClazz = "TTripService";
        } else if (Supplier.DIDI.name().equalsIgnoreCase(serverNumber)) {
            tripServiceClazz = "DiDiTripService";
        } else if (Supplier.MEITUAN.name().equalsIgnoreCase(serverNumber)) {
            tripServiceClazz = "MeiTuanTripService";
        } else {
            throw new KDBizException(ResManager.loadKDString("该服务商暂不支持设置扩展插件。", "ErBizInfoPluginSetEdit_3", "fi-er-formplugin", new Object[0]));
        }

        DynamicObject bizInfo_dataEntity = getModel().getDataEntity(true);
        // The data entity, with its entry rows, is cached under bizInfo_dataEntity before the new
        // service is built.
        ActionLocalCache.get().put("bizInfo_dataEntity", bizInfo_dataEntity);
        ITripService tripService = TripServiceFactory.getTripService(tripServiceClazz);
        // The registered service is used only for its class; the instance that gets updated is a
        // fresh one built from that class name and the plugin map.
        Class clazz = tripService.getClass();
        try {
            //新建一个接口服务
            tripService = (ITripService) TripClassUtil.getNewInstance(clazz.getName(), pluginMap);
            Method updateService = clazz.getDeclaredMethod("updateService", ITripService.class);
            updateService.setAccessible(true);
            // updateService must be declared on that class itself with one ITripService parameter;
            // it is invoked on the new instance with that same instance as argument.
            updateService.invoke(tripService, tripService);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.error("服务商扩展插件设置失败:" + e);
            throw new KDBizException(String.format(ResManager.loadKDString("服务商扩展插件设置失败:%s", "ErBizInfoPluginSetEdit_0", "fi-er-formplugin", new Object[0]),e));
        }
    }


    /**
     * 从单据上获取扩展插件，并放到map中
     *
     * @return 功能与插件类路径的映射
     */
    private Map<String, String> getPluginMap() {

        Map<String, String> pluginMap = new HashMap<>();
        DynamicObjectCollection pluginDetails = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (pluginDetails == null || pluginDetails.size() < 1) {
            return pluginMap;
        }
        for (DynamicObject pluginDetail : pluginDetails) {
            String function = pluginDetail.getString("function");
            String classpath = pluginDetail.getString("classpath");
            boolean enable = pluginDetail.getBoolean("enable");
            // Only enabled rows with both a function and a class path are kept, with the path
            // trimmed; if a function repeats, the last such row's path wins.
            if (StringUtils.isNotBlank(function) && StringUtils.isNotBlank(classpath) && enable) {
                pluginMap.put(function, classpath.trim());
            }
        }
        return pluginMap;

    }


}
