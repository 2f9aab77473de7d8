/*
 * Builds the URLs for the invoice cloud pages that select, edit and view invoices, each as a
 * configured base URL followed by key=value pairs joined with '&'. Every builder starts from
 * getInvoicePageCommonParams, which supplies the timestamp, client id, tax number, employee id,
 * random value and an MD5 sign. The builder then adds its own page keys, turns each entry into
 * text through getParamValue, prefixes the base URL and logs the result. The common parameters
 * read the user id from the current RequestContext, so the builders need a thread that carries
 * one.
 */
package kd.fi.er.formplugin.invoicecloud.usecase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class InvoiceCloudURLBuilder {
	private static Log logger = LogFactory.getLog(InvoiceCloudURLBuilder.class);

	/**
	 * 选择发票
	 */
	public static String getSelectInvoiceURL(boolean onPC, String taxRegNum, String timestamp, String random, String bxdKey,
											 String linkKey) {
		Map<String, String> urlParams = getInvoicePageCommonParams(taxRegNum, timestamp, random);
		// 操作方式只有选择，不能查看修改，所以无法传入billNumber或serialNo
		urlParams.put("billNumber", "0");
		urlParams.put("serialNo", "0");
		// 添加ticket、gridParam参数签名
		String ticketParam = KingdeeInvoiceCloudConfig.getTicketParam(taxRegNum);
		urlParams.put("ticketParam", ticketParam);
		// 添加发票填入数据来源参数,发票加签升级使用gridParam
		urlParams.put("indexType", "kingdeecq000");
		// A blank or null bxdKey is sent as "0".
		urlParams.put("bxd_key", StringUtils.defaultIfBlank(bxdKey, "0"));
		urlParams.put("linkKey", linkKey);
		String gridParam = ErStdConfig.gridParam();
		urlParams.put("gridParam", gridParam);

		// 以上数据进行key=value拼接
		String urlParamStr = urlParams.entrySet().stream().map(InvoiceCloudURLBuilder::getParamValue)
				.collect(Collectors.joining("&"));

		// 根据移动端和PC端采用对应URL
		String trdURL = onPC ? KingdeeInvoiceCloudConfig.getInvoiceSelectURL_PC()
				: KingdeeInvoiceCloudConfig.getInvoiceSelectURL_mobile();
		String url = trdURL + "?" + urlParamStr;
		logger.info(String.format(getLogFormatter(), "选择发票", url));
		return url;
	}

	/**
	 * 修改发票，查看发票PC版
	 */
	public static String getEditInvoiceUrlPc(String serialNo, String taxRegNum, String timestamp, String random, String linkKey) {
		Map<String, String> urlParams = getInvoicePageCommonParams(taxRegNum, timestamp, random);
		urlParams.put("billNumber", "0");
		urlParams.put("serialNo", "0");
		// 添加ticket、gridParam参数签名
		String ticketParam = KingdeeInvoiceCloudConfig.getTicketParam(taxRegNum);
		urlParams.put("ticketParam", ticketParam);
		// 添加发票填入数据来源参数,发票加签升级使用gridParam
		urlParams.put("indexType", "kingdeecq000");
		String gridParam = ErStdConfig.gridParam();
		urlParams.put("gridParam", gridParam);

		// A later put on the same key overwrites the earlier one, so the "0" placeholder above is
		// replaced and the edit page opens for this serial number.
		urlParams.put("serialNo", serialNo);
		urlParams.put("linkKey", linkKey);
		// 以上数据进行key=value拼接
		String urlParamStr = urlParams.entrySet().stream().map(InvoiceCloudURLBuilder::getParamValue)
				.collect(Collectors.joining("&"));
		// The edit page takes its base URL from AllInvoiceUrl and has no PC or mobile choice.
		String editInvoiceUrlPc = AllInvoiceUrl.getEditInvoiceUrlPc();
		String url = editInvoiceUrlPc + "?" + urlParamStr;
		logger.info(String.format(getLogFormatter(), "修改发票", url));
		return url;
	}

	/**
	 * 按发票序列号查看发票
	 *
	 * @param serialNo    发票序列号
	 */
	public static String getViewInvoiceURL(boolean onPC, String taxRegNum, String timestamp, String random, String serialNo) {
		Map<String, String> urlParams = getInvoicePageCommonParams(taxRegNum, timestamp, random);
		// 按发票序列号查看，传入参数serialNo
		urlParams.put("serialNo", serialNo);

		// PC不用传该参数，移动端需要
		if (!onPC) {
			// Only the mobile page gets billNumber and indexType. Neither view builder adds
			// ticketParam or gridParam, so the PC request carries only the common parameters and
			// serialNo.
			urlParams.put("billNumber", "0");
			// 添加发票填入数据来源参数,发票加签升级使用gridParam
			urlParams.put("indexType", "kingdeecq000");
		}
		// 以上数据进行key=value拼接
		String urlParamStr = urlParams.entrySet().stream().map(InvoiceCloudURLBuilder::getParamValue)
				.collect(Collectors.joining("&"));

		// 根据移动端和PC端采用对应URL
		String trdURL = onPC ? KingdeeInvoiceCloudConfig.getInvoiceURL_PC() : KingdeeInvoiceCloudConfig.getInvoiceURL_mobile();
		String url = trdURL + "?" + urlParamStr;
		logger.info(String.format(getLogFormatter(), "按发票序列号查看发票", url));
		return url;
	}

	/**
	 * 按单据查看发票
	 *
	 * @param billNumber 单据编号
	 */
	public static String getViewInvoiceListURL(boolean onPC, String taxRegNum, String timestamp, String random, String billNumber) {
		Map<String, String> urlParams = getInvoicePageCommonParams(taxRegNum, timestamp, random);
		// 按单据编号查看发票
		urlParams.put("billNumber", billNumber);

		// 移动端需要传参数
		if (!onPC) {
			// Mirror of the serial-number view: on mobile, serialNo is set to "0" beside the real
			// billNumber.
			urlParams.put("serialNo", "0");
			// 添加发票填入数据来源参数,发票加签升级使用gridParam
			urlParams.put("indexType", "kingdeecq000");
		}
		// 以上数据进行key=value拼接
		String urlParamStr = urlParams.entrySet().stream().map(InvoiceCloudURLBuilder::getParamValue)
				.collect(Collectors.joining("&"));

		// 根据移动端和PC端采用对应URL
		String trdURL = onPC ? KingdeeInvoiceCloudConfig.getInvoiceListURL_PC()
				: KingdeeInvoiceCloudConfig.getInvoiceListURL_mobile();
		String url = trdURL + "?" + urlParamStr;
		logger.info(String.format(getLogFormatter(), "按单据查看发票", url));
		return url;
	}

	/**
	 * @deprecated
	 * 获取每个发票页面的公共参数
	 */
	@Deprecated
	public static Map<String, String> getInvoicePageCommonParams(String taxRegNum, String timestamp, String random) {
		RequestContext requestContext = RequestContext.get();
		String userId = requestContext.getUserId();

		String client_id = KingdeeInvoiceCloudConfig.getClientId(taxRegNum);

		// Client id and secret are looked up per tax number. The secret only feeds the sign and is
		// never put into the map.
		String client_secret = KingdeeInvoiceCloudConfig.getClientSecret(taxRegNum);

		// A HashMap gives no insertion order, so parameters appear in the final URL in hash order
		// rather than in the order they are put.
		Map<String, String> urlParams = new HashMap<>();
		// 时间戳
		urlParams.put("timestamp", timestamp);
		// 应用ID
		urlParams.put("client_id", client_id);
		// 企业纳税识别号
		urlParams.put("tin", taxRegNum);
		// 返回MD5加签
		String rawSign = client_id + client_secret + taxRegNum + userId + timestamp;
		// The raw sign is client_id, client_secret, tin, user id and timestamp concatenated in
		// that order with no separator. The random value is not part of it.
		urlParams.put("sign", MD5.md5crypt(rawSign));
		// 员工id
		urlParams.put("eid", userId);
		// 生成要跳转的发票云页面需要一个随机数
		urlParams.put("random", random);

		return urlParams;
	}

	/**
	 * billNumber、serialNo、timestamp、random、4个参数的value不进行编码
	 */
	private static String getParamValue(Map.Entry<String, String> entry) {
		// These four keys go out raw. Every other value is URL-encoded, so a tin value of "a b&c"
		// becomes "tin=a+b%26c".
		if (entry.getKey().equals("serialNo") || entry.getKey().equals("billNumber") || entry.getKey().equals("timestamp")|| entry.getKey().equals("random")) {
			return entry.getKey() + "=" + entry.getValue();
		}
		return entry.getKey() + "=" + encode(entry.getValue());
	}

	private static String encode(String value) {
		// Blank values, including null, skip encoding and are returned as given.
		if (StringUtils.isBlank(value)) {
			return value;
		}
		String result = "";
		try {
			// URL Encode下
			result = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If the charset were rejected, the error is logged and the empty result set above is
			// returned.
			logger.error(value + "编号错误,错误原因{}", e);
		}
		return result;
	}

	private static String getLogFormatter() {
		// The resource pattern takes the action label as %1$s and the URL as %2$s, so the log text
		// can be localized.
		return ResManager.loadKDString("生成发票云URL，ACTION：%1$s，URL：%2$s。", "InvoiceCloudURLBuilder_1", "fi-er-formplugin", new Object[0]);
	}
}
