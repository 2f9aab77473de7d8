// Replacement of the outside services, their start: serves the invoice cloud, travel suppliers, EAS approval records, EAS facade, integration platform and collaboration calendar on the addresses the settings give, and deploys the budget control service.
package kd.bos.host.outside;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Starts the replacements of the seven outside services that the application calls, once. Each answers from the
 * records loaded into the store; a record without a field that a request asks for does not match it. Only the
 * invoice cloud and the travel suppliers know their clients, from records of their own, and refuse other callers;
 * the others answer any caller.
 * <ul>
 * <li>the invoice cloud at invoicecloud.api.url (invoicecloud.properties): reads invoicecloud_client, _invoice and
 * _attachment; checks the tax number and the sign of one of its clients (an image upload: the user key it gave), and
 * refuses an update that matches no invoice, an attachment list without bxd_key and an image notice without billNumber;</li>
 * <li>each travel supplier at trip.supplier.NUMBER.url (trip.properties): reads its tripsupplier_* records; checks
 * the client's id and secret (DiDi: the sign too) and the token it gave on every later call;</li>
 * <li>the EAS approval records at eas.approvalrecord.url (er-eas.properties): reads eas_approvalrecord of the bill
 * and form asked;</li>
 * <li>the budget control service BgControlService of epm/eb, deployed on this host (DispatchServiceHelper): reads
 * eb_budget and the saved bills;</li>
 * <li>the EAS facade at eas_url (er-isc.properties): reads eas_budget and the saved bills; refuses a company that no
 * organisation has;</li>
 * <li>the integration platform at isc_url (er-isc.properties): runs a flow only when an isc_flow record holds its
 * number and method; reads eas_contract for the contract import;</li>
 * <li>the collaboration calendar at yzj_url (er-isc.properties): keeps the trips sent with a bill number, applier and
 * start date as yzj_trip, and refuses the others.</li>
 * </ul>
 * A system property of a setting's name is taken before the file's. The servers run as long as the program.
 */
public final class OutsideServices {

    private static boolean started;

    private OutsideServices() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Map<String, HttpHandler> services = new LinkedHashMap<>();
        Settings invoiceCloud = new Settings("invoicecloud.properties");
        services.put(invoiceCloud.get("invoicecloud.api.url"), new InvoiceCloudService(invoiceCloud));
        Settings trip = new Settings("trip.properties");
        for (String key : trip.names("trip.supplier.")) {
            if (key.endsWith(".url")) {
                services.put(trip.get(key), new TripSupplierService(key.substring("trip.supplier.".length(), key.length() - 4), trip.get(key)));
            }
        }
        services.put(new Settings("er-eas.properties").get("eas.approvalrecord.url"), new EasApprovalService());
        IntegrationService.onSettings(new Settings("er-isc.properties"), services);
        serve(services);
        DispatchServiceHelper.register("epm", "eb", "BgControlService", new BudgetControlService());
    }

    /** One server a port, with a context for each address on it; started from a daemon thread, so that its threads end with the program. */
    private static void serve(final Map<String, HttpHandler> services) {
        Thread starter = new Thread(() -> {
            Map<String, HttpServer> servers = new LinkedHashMap<>();
            for (Map.Entry<String, HttpHandler> service : services.entrySet()) {
                if (service.getKey().isEmpty()) {
                    continue;
                }
                URI address = URI.create(service.getKey());
                String hostPort = address.getHost() + ":" + address.getPort();
                if (!servers.containsKey(hostPort)) {
                    servers.put(hostPort, bind(address));
                }
                HttpServer server = servers.get(hostPort);
                if (server != null) {
                    server.createContext(address.getPath(), service.getValue());
                }
            }
            for (HttpServer server : servers.values()) {
                if (server != null) {
                    server.start();
                }
            }
        }, "outside-services");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A server on the address's host and port; null, with a word on standard error, when the port stays taken. */
    private static HttpServer bind(URI address) {
        for (int attempt = 0;; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
            } catch (BindException e) {
                if (attempt >= 40) {
                    System.err.println("outside services: " + address.getHost() + ":" + address.getPort() + " is taken, not served here");
                    return null;
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException stop) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot serve " + address, e);
            }
        }
    }

    /** The settings of a file of the class path; a system property of the same name is taken first. */
    static final class Settings {
        private final Properties file = new Properties();

        Settings(String name) {
            try (InputStream in = OutsideServices.class.getClassLoader().getResourceAsStream(name)) {
                if (in != null) {
                    file.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + name, e);
            }
        }

        String get(String key) {
            return System.getProperty(key, file.getProperty(key, "")).trim();
        }

        List<String> names(String prefix) {
            List<String> names = new ArrayList<>();
            for (String key : file.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    names.add(key);
                }
            }
            return names;
        }
    }
}
