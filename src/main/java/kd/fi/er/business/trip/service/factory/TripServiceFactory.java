package kd.fi.er.business.trip.service.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.service.impl.CTripService;
import kd.fi.er.business.trip.service.impl.DiDiTripService;
import kd.fi.er.business.trip.service.impl.ETripService;
import kd.fi.er.business.trip.service.impl.GaoDeTripService;
import kd.fi.er.business.trip.service.impl.MeiTuanTripService;
import kd.fi.er.business.trip.service.impl.TTripService;

/**
 * Gives the trip service of a supplier by the service's name ("CTripService", "TTripService",
 * "DiDiTripService", "MeiTuanTripService", "ETripService", "GaoDeTripService"). A service rebuilt
 * with extension plug-ins replaces the registered one.
 */
public class TripServiceFactory {

    /**
     * Concurrent, because register can replace a service while other threads look services up.
     */
    private static final Map<String, ITripService> SERVICES = new ConcurrentHashMap<>(8);

    static {
        // Registered eagerly when the class loads. A later register under the same name replaces
        // the entry.
        register("CTripService", new CTripService());
        register("TTripService", new TTripService());
        register("DiDiTripService", new DiDiTripService());
        register("MeiTuanTripService", new MeiTuanTripService());
        register("ETripService", new ETripService());
        register("GaoDeTripService", new GaoDeTripService());
    }

    private TripServiceFactory() {
    }

    /** The service registered under the name, or null. */
    public static ITripService getTripService(String serviceName) {
        // A null name is checked here because a ConcurrentHashMap throws on a null key.
        return serviceName == null ? null : SERVICES.get(serviceName);
    }

    public static void register(String serviceName, ITripService service) {
        // A null name or service makes the ConcurrentHashMap throw.
        SERVICES.put(serviceName, service);
    }
}
