/*
 * Supplies invoice cloud settings from two sources: global keys read from system properties or a
 * classpath properties file, and per-organization rows of the er_invoicecloudcfg entity. The URL
 * helpers join a base URL setting with a path setting. The organization and tax-number lookups
 * query one config row and turn it into an InvoiceCloudCfgBO only when it is enabled. The
 * single-value getters each repeat that lookup, and getTicketParam builds the signed ticket string
 * passed to the invoice cloud pages.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.common.utils.MD5;

/**
 * 发票云配置：服务地址与页面地址取自 invoicecloud.properties；各组织的企业信息与应用凭据取自发票云配置（er_invoicecloudcfg）
 */
public class KingdeeInvoiceCloudConfig {

    private static final Log log = LogFactory.getLog(KingdeeInvoiceCloudConfig.class);

    /** 组织的发票云配置 */
    public static final String CFG_ENTITY = "er_invoicecloudcfg";

    /**
     * Both getConfig queries select these fields; the tax-number query also adds org.id as orgid.
     */
    private static final String CFG_FIELDS = "id,enable,taxregnum,firmname,clientid,clientsecret,nonoffsetimporttax";

    private static final String SETTING_FILE = "invoicecloud.properties";

    /**
     * Loaded once and shared by all threads; volatile lets the double-checked locking in
     * settings() publish a fully loaded Properties.
     */
    private static volatile Properties settings;

    private KingdeeInvoiceCloudConfig() {
    }

    static Properties settings() {
        if (settings == null) {
            synchronized (KingdeeInvoiceCloudConfig.class) {
                if (settings == null) {
                    Properties properties = new Properties();
                    // A missing file leaves the Properties empty, so every setting then comes only
                    // from system properties or ends up empty.
                    InputStream in = KingdeeInvoiceCloudConfig.class.getClassLoader().getResourceAsStream(SETTING_FILE);
                    if (in != null) {
                        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                            properties.load(reader);
                        } catch (IOException e) {
                            // A read failure is only logged; whatever was loaded so far is still
                            // cached and never read again.
                            log.error("读取发票云配置失败", e);
                        }
                    }
                    settings = properties;
                }
            }
        }
        return settings;
    }

    /**
     * 配置项，系统属性优先于配置文件
     */
    public static String setting(String key) {
        // A JVM system property with the same key overrides the file; a key found nowhere yields
        // "", and the result is always trimmed.
        String value = System.getProperty(key);
        if (value == null) {
            value = settings().getProperty(key, "");
        }
        return value.trim();
    }

    public static String apiUrl(String pathKey) {
        // Joins the two values with no separator, e.g. base "B/" and path "q" give "B/q"; a
        // missing key contributes an empty part.
        return setting("invoicecloud.api.url") + setting(pathKey);
    }

    public static String pageUrl(String pathKey) {
        return setting("invoicecloud.page.url") + setting(pathKey);
    }

    public static String socketUrl() {
        return setting("invoicecloud.socket.url");
    }

    public static int timeout() {
        String value = setting("invoicecloud.timeout");
        // Blank, negative or non-digit values are not numeric, so "5000" gives 5000 but "" or "5s"
        // gives the 10000 ms default.
        return StringUtils.isNumeric(value) ? Integer.parseInt(value) : 10000;
    }

    /**
     * 组织的发票云配置；组织未配置或未启用发票云时返回 null
     */
    public static InvoiceCloudCfgBO getConfig(Long orgId) {
        // Org id 0 is treated like null, meaning no organization.
        if (orgId == null || orgId == 0L) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(CFG_ENTITY, CFG_FIELDS,
                new QFilter[] {new QFilter("org", "=", orgId)});
        return toConfig(row, orgId);
    }

    /**
     * 按企业税号取启用的发票云配置
     */
    public static InvoiceCloudCfgBO getConfig(String taxRegNum) {
        if (StringUtils.isBlank(taxRegNum)) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(CFG_ENTITY, CFG_FIELDS + ",org.id orgid",
                new QFilter[] {new QFilter("taxregnum", "=", taxRegNum)});
        // When no row has that tax number, orgId stays null and toConfig returns null anyway.
        return toConfig(row, row == null ? null : row.getLong("orgid"));
    }

    private static InvoiceCloudCfgBO toConfig(DynamicObject row, Long orgId) {
        // A disabled row yields null just like a missing one, so any returned config has enable
        // set to true.
        if (row == null || !row.getBoolean("enable")) {
            return null;
        }
        InvoiceCloudCfgBO config = new InvoiceCloudCfgBO();
        config.setId(row.getLong("id"));
        config.setInvoiceOrgId(orgId);
        config.setEnable(row.getBoolean("enable"));
        config.setTaxRegnum(row.getString("taxregnum"));
        config.setFirmname(row.getString("firmname"));
        // Blank per-organization credentials fall back to the global client id and secret
        // settings.
        config.setClientId(StringUtils.defaultIfBlank(row.getString("clientid"), setting("invoicecloud.client.id")));
        config.setClientSecret(StringUtils.defaultIfBlank(row.getString("clientsecret"),
                setting("invoicecloud.client.secret")));
        config.setNonOffsetImportTaxAmout(row.getBoolean("nonoffsetimporttax"));
        return config;
    }

    /**
     * 组织是否启用了发票云
     */
    public static boolean isEnabled(Long orgId) {
        InvoiceCloudCfgBO config = getConfig(orgId);
        return config != null && config.isEnable();
    }

    public static String getTaxRegNum(Long orgId) {
        InvoiceCloudCfgBO config = getConfig(orgId);
        return config == null ? null : config.getTaxRegnum();
    }

    /**
     * 组织的企业工商登记名称
     */
    public static String getCompanyNameBy(Long orgId) {
        InvoiceCloudCfgBO config = getConfig(orgId);
        return config == null ? null : config.getFirmname();
    }

    /**
     * 不可抵扣的发票是否也导入进项税额
     */
    public static boolean isNonOffsetImportTaxAmout(Long orgId) {
        InvoiceCloudCfgBO config = getConfig(orgId);
        return config != null && config.isNonOffsetImportTaxAmout();
    }

    public static String getClientId(String taxRegNum) {
        InvoiceCloudCfgBO config = getConfig(taxRegNum);
        // With no enabled config for the tax number, the global credentials are used instead.
        return config == null ? setting("invoicecloud.client.id") : config.getClientId();
    }

    public static String getClientSecret(String taxRegNum) {
        InvoiceCloudCfgBO config = getConfig(taxRegNum);
        return config == null ? setting("invoicecloud.client.secret") : config.getClientSecret();
    }

    /**
     * 发票云页面的票据参数：应用 id、时间戳与签名，签名为 MD5(client_id + client_secret + 税号 + 时间戳)
     */
    public static String getTicketParam(String taxRegNum) {
        String clientId = getClientId(taxRegNum);
        String clientSecret = getClientSecret(taxRegNum);
        String timestamp = String.valueOf(System.currentTimeMillis());
        // Unlike the API request signature, this one includes the tax number; a null tax number
        // signs as empty.
        String sign = MD5.md5crypt(clientId + clientSecret + StringUtils.defaultString(taxRegNum) + timestamp);
        // The parts are joined with dots, e.g. id "c", timestamp "123" and sign "s" give
        // "c.123.s".
        return clientId + "." + timestamp + "." + sign;
    }

    /** 是否使用平台的发票云 */
    public static boolean isEnableXhInvoiceCloud() {
        // Only the text "true", in any letter case, turns on these flags; missing keys read as ""
        // and give false.
        return Boolean.parseBoolean(setting("invoicecloud.xh.enable"));
    }

    /** 移动端是否使用平台的发票云 */
    public static boolean isEnableXhInvoiceCloudInMob() {
        return Boolean.parseBoolean(setting("invoicecloud.xh.mobile.enable"));
    }

    /** 是否把发票附件同步到单据附件 */
    public static boolean syncInvoiceAttachmentToBill() {
        return Boolean.parseBoolean(setting("invoicecloud.attachment.syncToBill"));
    }

    public static String getInvoiceSelectURL_PC() {
        return pageUrl("invoicecloud.page.select.pc");
    }

    public static String getInvoiceSelectURL_mobile() {
        return pageUrl("invoicecloud.page.select.mobile");
    }

    public static String getInvoiceURL_PC() {
        return pageUrl("invoicecloud.page.view.pc");
    }

    public static String getInvoiceURL_mobile() {
        return pageUrl("invoicecloud.page.view.mobile");
    }

    public static String getInvoiceListURL_PC() {
        return pageUrl("invoicecloud.page.list.pc");
    }

    public static String getInvoiceListURL_mobile() {
        return pageUrl("invoicecloud.page.list.mobile");
    }
}
