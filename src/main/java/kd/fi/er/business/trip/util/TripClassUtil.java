package kd.fi.er.business.trip.util;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.service.impl.AbstractTripService;

/**
 * Builds a trip service anew with the extension plug-ins set on the business info.
 */
public class TripClassUtil {

    private TripClassUtil() {
    }

    /** A new instance of the class, with the function-to-plug-in map when it is a trip service. */
    public static Object getNewInstance(String className, Map<String, String> pluginMap) {
        try {
            // The class needs a public no-argument constructor. An instance that is not an
            // AbstractTripService is returned without the plug-in map.
            Object instance = Class.forName(className).newInstance();
            if (instance instanceof AbstractTripService) {
                ((AbstractTripService) instance).setPluginMap(pluginMap);
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes this business error, which names the class.
            throw new KDBizException(String.format("商旅集成,无法创建服务：%s", className));
        }
    }
}
