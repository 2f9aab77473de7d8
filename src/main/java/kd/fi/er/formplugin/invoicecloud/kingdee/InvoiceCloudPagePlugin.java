/*
 * Abstract base plugin for the invoice-cloud page. Before binding data, it dispatches on the
 * "actionType" custom parameter to select, view, edit or delete-attachment flows. Each flow builds
 * a request either from a JSON parameter or from single parameters and asks the factory's
 * InvoiceServiceForPC for an IframeParam. It then renders the returned URL in the "htmlap" control
 * by GET or POST, and every flow except viewing also points the websocket IFrame at the returned
 * socket URL. Events raised by the page arrive in customEvent: invoice data goes to the subclass's
 * handleInvoiceData, while edit and delete results close the page.
 */
package kd.fi.er.formplugin.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;

import org.apache.commons.lang3.StringUtils;

public abstract class InvoiceCloudPagePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(InvoiceCloudPagePlugin.class);

    /**
     * Key of the IFrame control whose src is set to the socket URL from IframeParam in the select,
     * edit and delete flows.
     */
    private static final String IFRAME_WEB_SOCKET = "iframewebsocket";

    /**
     * Key shared by the map returned to the parent and the page cache; the value "1" is written
     * only on the failure path of beforeBindData.
     */
    protected final String STATE = "state";

    @Override
    public void beforeBindData(EventObject e)  {
        try {
            // getParam yields "" for a missing type, which matches no branch, so nothing is
            // rendered; viewInvoice and viewInvoiceList run the same method.
            String actionType = getParam("actionType");
            if("selectInvoice".equals(actionType)) { // 选择发票
                selectInvoice();
            } else if("viewInvoice".equals(actionType)) {//查看发票
                viewInvoiceList();
            } else if("viewInvoiceList".equals(actionType)) {
                viewInvoiceList();
            } else if("editInvoice".equals(actionType)) {//修改发票
                editInvoice();
            } else if("deleteattach".equals(actionType)) {
                deleteAttach();
            }
        } catch (Exception ex) {
            logger.error("加载发票云页面之前出现异常", ex);
            //返回值
            Map<String,Object> m = new HashMap<String, Object>();
            m.put(STATE, "1");
            m.put("msg", ResManager.loadKDString("加载发票云页面时出现异常，请联系管理员。", "InvoiceCloudPagePlugin_0", "fi-er-formplugin", new Object[0]));
            // The map is returned to the parent before the close call; the cache entry records the
            // same failure state on this page.
            this.getView().returnDataToParent(m);
            this.getPageCache().put(STATE, "1");
            this.getView().close();
        }
    }

    /**
     * If "editInvoiceIframeReqParam" holds JSON it is parsed whole; otherwise the request is built
     * from serialNo and taxRegNum plus a ticket parameter looked up by that tax number. The result
     * is always shown with GET, with no POST branch.
     */
    private void editInvoice() {
        String editParamStr = getParam("editInvoiceIframeReqParam");
        EditInvoiceIframeReqParam request = null;
        if(StringUtils.isNotBlank(editParamStr)) {
            logger.info("edit invoice param: "+ editParamStr);
            request = JSON.parseObject(editParamStr, EditInvoiceIframeReqParam.class);
        } else {
            request = new EditInvoiceIframeReqParam();
            request.setSerialNo(getParam("serialNo"));
            request.setTaxRegNum(getParam("taxRegNum"));
            // getTaxRegNum returns the value set on the line above, so that setter must run first.
            request.setTicketParam(KingdeeInvoiceCloudConfig.getTicketParam(request.getTaxRegNum()));
        }
        IframeParam iframeParam = null;
        try {

            InvoiceServiceForPC invoiceServiceForPC = InvoiceServiceFactory.getSingletonService(InvoiceServiceForPC.class);
            // A missing service is turned into an exception so that the catch below shows its
            // message and skips all control updates.
            if (invoiceServiceForPC == null) {
                logger.info("【发票云】未找到构造InvoiceServiceForPC的服务。");
                throw new Exception(ResManager.loadKDString("【发票云】未找到构造InvoiceServiceForPC的服务。", "ImportInvoice_14", "fi-er-formplugin", new Object[0]));
            }
            iframeParam = invoiceServiceForPC.getEditInvoiceIframeParam(request, this.getView());
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
            // Returning here leaves both the socket IFrame and the page content unset.
            return;
        }

        final IFrame websocket = (IFrame) this.getControl(IFRAME_WEB_SOCKET);
        websocket.setSrc(iframeParam.getSocketUrl());
        showURL(iframeParam.getUrl());
    }


    /**
     * The fallback request reads the parent view's data entity: the bill id comes from
     * APIHelper.getBillNoCachedInCloud, the bill number from "billno", and the serial numbers from
     * the "serialNo" parameter parsed as a JSON array such as ["A","B"]. This flow never sets the
     * socket IFrame.
     */
    private void viewInvoiceList() {
        String showInvoiceParamStr = getParam("showInvoiceUrlReqParam");
        ShowInvoiceUrlReqParam request = null;
        if(StringUtils.isNotBlank(showInvoiceParamStr)) {
            request = JSON.parseObject(showInvoiceParamStr, ShowInvoiceUrlReqParam.class);
        } else {
            request = new ShowInvoiceUrlReqParam();
            DynamicObject pDataEntity = this.getView().getParentView().getModel().getDataEntity();
            request.setBillId(APIHelper.getBillNoCachedInCloud(pDataEntity));
            request.setBillNumber(pDataEntity.getString("billno"));
            request.setSerialNos(JSON.parseArray(getParam("serialNo"), String.class));
            request.setTaxRegNum(getParam("taxRegNum"));
        }

        IframeParam iframeParam = null;
        try {
            InvoiceServiceForPC invoiceServiceForPC = InvoiceServiceFactory.getSingletonService(InvoiceServiceForPC.class);
            if (invoiceServiceForPC == null) {
                logger.info("【发票云】未找到构造InvoiceServiceForPC的服务。");
                throw new Exception(ResManager.loadKDString("【发票云】未找到构造InvoiceServiceForPC的服务。", "ImportInvoice_14", "fi-er-formplugin", new Object[0]));
            }
            iframeParam = invoiceServiceForPC.getShowInvoiceIframeParam(request, this.getView());
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }

        // The service decides the transport: GET embeds the URL directly, and anything else goes
        // through a POST form.
        boolean isGetMethod = iframeParam.isGetMethod();
        if(isGetMethod) {
            showURL(iframeParam.getUrl());
        } else {
            showURLByPost(iframeParam);
        }
    }

    /**
     * Each call replaces the whole content of htmlap with one iframe whose src is the escaped URL.
     */
    private void showURL(String url) {
        logger.info("展示URL: "+url);
        // 展示Url
        Html htmlap = this.getControl("htmlap");
        String htmlContent = "<iframe id='invoicepageframe' style='width:100%;border:0px;' src='"
                + escapeHtmlAttribute(url)
                + "' ></iframe>";
        htmlap.setConent(htmlContent);
    }

    /**
     * Same escaping as the mobile plugin: "&" first, so entities are not escaped twice.
     */
    private static String escapeHtmlAttribute(Object value) {
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Builds a hidden POST form whose target is the iframe named myFrame, so the submitted
     * response loads in that iframe. Each content entry becomes a text input with an escaped name
     * and value, e.g. {billId=7} gives <input type="text" name="billId" value="7" />.
     */
    private void showURLByPost(IframeParam iframeParam) {
        Map<String,Object> params = iframeParam.getContent();
        logger.info("展示URL: "+iframeParam.getUrl());
        logger.info("展示的参数： "+iframeParam.getContent());
        // 展示Url
        Html htmlap = this.getControl("htmlap");

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,Object> entry : params.entrySet()) {
            sb.append(String.format("<input type=\"text\" name=\"%s\" value=\"%s\" />\n", escapeHtmlAttribute(entry.getKey()), escapeHtmlAttribute(entry.getValue())));
        }

        String inputParams =sb.toString();


        // The form's target "myFrame" must equal the iframe's name attribute below, or the
        // response would not land in the embedded frame.
        final String htmlContent = "<div style=\"display: flex; flex-direction: column; flex-grow:1\">\n" +
                "      <form\n" +
                "id=\"helperForm\"\n" +
                "target=\"myFrame\"\n" +
                "action=\""+escapeHtmlAttribute(iframeParam.getUrl()) +"\"\n" +
                "style=\"display: none;\"\n" +
                "method=\"POST\">\n"+
                inputParams+
                "<input type=\"submit\" />\n" +
                "      </form>\n" +
                "      <iframe\n" +
                "id=\"invoicepageframe\"\n" +
                "style=\"width:100%;flex-grow: 1\"\n" +
                "name=\"myFrame\"\n" +
                "      >\n" +
                "      </iframe>\n" +
                "    </div>";

        htmlap.setConent(htmlContent);
    }


    /**
     * Starts from an empty request that is replaced when the JSON parameter is present, or filled
     * from bxd_key and taxRegNum otherwise. It then follows the same socket-plus-GET/POST path as
     * selectInvoice but asks for the delete-attachment page.
     */
    private void deleteAttach() {

        ImportInvoiceIframeUrlReqParam request = new ImportInvoiceIframeUrlReqParam();

        String requestJson = getParam("importInvoiceIframeUrlReqParam");
        if (StringUtils.isNotBlank(requestJson)) {
            request = JSON.parseObject(requestJson, ImportInvoiceIframeUrlReqParam.class);
        } else {
            request.setBillId(getParam("bxd_key"));
            request.setTaxRegNum(getParam("taxRegNum"));
        }

        IframeParam iframeParam = null;
        try {
            InvoiceServiceForPC invoiceServiceForPC = InvoiceServiceFactory.getSingletonService(InvoiceServiceForPC.class);
            if (invoiceServiceForPC == null) {
                logger.info("【发票云】未找到构造InvoiceServiceForPC的服务。");
                throw new Exception(ResManager.loadKDString("【发票云】未找到构造InvoiceServiceForPC的服务。", "ImportInvoice_14", "fi-er-formplugin", new Object[0]));
            }
            iframeParam = invoiceServiceForPC.getDeleteAttachIframeParam(request, this.getView());
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }

        final IFrame socketIFrame = (IFrame) this.getControl(IFRAME_WEB_SOCKET);
        socketIFrame.setSrc(iframeParam.getSocketUrl());

        boolean isGetMethod = iframeParam.isGetMethod();
        if(isGetMethod) {
            showURL(iframeParam.getUrl());
        } else {
            showURLByPost(iframeParam);
        }

    }

    private void selectInvoice() {

        ImportInvoiceIframeUrlReqParam request = new ImportInvoiceIframeUrlReqParam();
        String requestJson = "";
        // The assignment inside the condition stores the parameter so the parse below can reuse
        // it.
        if (StringUtils.isNotBlank(requestJson = getParam("importInvoiceIframeUrlReqParam"))) {
            request = JSON.parseObject(requestJson, ImportInvoiceIframeUrlReqParam.class);
        } else {
            request.setBillId(getParam("bxd_key"));
            request.setTaxRegNum(getParam("taxRegNum"));
        }

        IframeParam iframeParam = null;
        try {
            InvoiceServiceForPC invoiceServiceForPC = InvoiceServiceFactory.getSingletonService(InvoiceServiceForPC.class);
            if(invoiceServiceForPC == null) {
                logger.info("【发票云】未找到构造InvoiceServiceForPC的服务。");
                throw new Exception(ResManager.loadKDString("【发票云】未找到构造InvoiceServiceForPC的服务。", "ImportInvoice_14", "fi-er-formplugin", new Object[0]));
            }
            iframeParam = invoiceServiceForPC.getImportInvoiceIframeParam(request, this.getView());
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }

        final IFrame socketIFrame = (IFrame) this.getControl(IFRAME_WEB_SOCKET);
        socketIFrame.setSrc(iframeParam.getSocketUrl());

        boolean isGetMethod = iframeParam.isGetMethod();
        if(isGetMethod) {
            showURL(iframeParam.getUrl());
        } else {
            showURLByPost(iframeParam);
        }

    }

    /**
     * 建立连接时候使用的String
     *
     * @param em
     * @param databaseid
     * @param random
     * @param timestamp
     * @param appsecret
     * @return
     * @deprecated
     */
    @Deprecated
    protected abstract  String getUrlWebSocket(final String em,
                                    final String databaseid,
                                    final String random,
                                    final String timestamp,
                                    final String appsecret);

    /**
     * Milliseconds since the epoch as a decimal string.
     */
    public static String genTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * A new SecureRandom per call, returning a double in [0, 1) as text, such as "0.4172…".
     */
    public static String genRandom() {
        SecureRandom secRandom = new SecureRandom();
        return String.valueOf(secRandom.nextDouble());
    }

    @Override
    public void customEvent(CustomEventArgs e) {

        String eventName = e.getEventName();
        String msg = e.getEventArgs();
        logger.info("【发票云】aws接收前端的调用" + msg);
        // "invoicecloudmsg" matches in any letter case, while "selectInvoice" must match exactly;
        // both hand the raw event arguments to the subclass.
        if ("invoicecloudmsg".equalsIgnoreCase(eventName) || StringUtils.equals(eventName, "selectInvoice")) {
            this.handleInvoiceData(msg);

        } else if(StringUtils.equals(eventName, "editInvoice")) {
            // On success, the new serialNo and the serialNo this page was opened with are returned
            // to the parent as serialNo and oldSerialNo before the page closes.
            EditInvoiceReturnDataVO returnDataVO =  JSON.parseObject(msg, EditInvoiceReturnDataVO.class);
            if(!returnDataVO.getSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("发票云返回数据格式异常，请联系管理员。", "InvoiceCloudPagePlugin_1", "fi-er-formplugin", new Object[0]));
            } else {
                Map<String,String> returnMap = new HashMap<>();
                returnMap.put("serialNo",returnDataVO.getSerialNo());
                returnMap.put("oldSerialNo", getParam("serialNo"));
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
            }
        } else if(StringUtils.equals(eventName, "deleteattach")) {
            this.getView().close();
        }
    }

    /**
     * 处理发票数据
     * @param invoiceData
     */
    protected abstract void handleInvoiceData(String invoiceData);

    /**
     * A missing key or null value gives "", never null, which the flows rely on when isNotBlank
     * chooses between the JSON parameter and the single-parameter fallback.
     */
    protected String getParam(String key) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object object = customParams.get(key);
        if (object != null) {
            return object.toString();
        }
        return "";
    }

    /**
     * Target type for fastjson when parsing the editInvoice event payload; only success and
     * serialNo are read in this class.
     */
    protected static class EditInvoiceReturnDataVO {
        private Boolean success;
        private JSONObject option;
        private String serialNo;


        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

        public void setOption(JSONObject option) {
            this.option = option;
        }

        public JSONObject getOption() {
            return option;
        }
    }
}
