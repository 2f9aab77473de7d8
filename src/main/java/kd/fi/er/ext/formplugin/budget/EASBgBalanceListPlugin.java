/*
 * Shows a budget balance grid for the bill held in the parent view. After data binding it checks
 * that the parent has a bill model and builds target JSON from that bill. It sends the JSON
 * through a configured integration flow, or straight to the facade when no flow is set, and turns
 * failures into messages. The reply is parsed into column headers (dimensiondata) and rows
 * (budgetdata). Grid columns are created on the client, then rows are pushed in the same column
 * order. A conversion error hides the grid and shows the stack trace in the error field instead.
 */
package kd.fi.er.ext.formplugin.budget;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;

public class EASBgBalanceListPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(EASBgBalanceListPlugin.class);
    /**
     * Client control keys for the grid that receives budget rows and for the text field that
     * replaces it on error; setMsg repeats the same literals.
     */
    private static final String tableKey = "budgetdata";
    private static final String msgKey = "errormsg";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);


        // Without a parent view there is no bill to query, so the form stops with a tip and leaves
        // the grid empty.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            // <弹窗>
            getView().showTipNotification(ResManager.loadKDString("当前实体为空，无可用预算。", "EASBgBalanceListPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        IDataModel model = parentView.getModel();
        if (model == null) {
            getView().showTipNotification(ResManager.loadKDString("当前实体为空，无可用预算。", "EASBgBalanceListPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }


        BillEntityType mainType = null;
        // Only bill entity types can be queried; any other data entity type leaves mainType null
        // and ends with a tip.
        if (model.getDataEntityType() instanceof BillEntityType) {
            mainType = (BillEntityType) model.getDataEntityType();
        }
        // 非单据类型，无法查询预算
        if (mainType == null) {
            getView().showTipNotification(ResManager.loadKDString("当前实体不是单据类型，无可用预算。", "EASBgBalanceListPlugin_1", "fi-er-formplugin", new Object[0]));
            return;
        }
        // 事前分摊单据未提交时不可查询
        DynamicObject billDO = model.getDataEntity(true);
        // The integration number found for this bill drives both the share-budget check and the
        // JSON layout built below.
        String iscNumber = IscHelper.getEasBgIscNumber(billDO);
        String billstatus = billDO.getString("billstatus");
        // Share-budget bills with a null status or status A stop here with a tip, so the remote
        // service is never called for them.
        if (IscHelper.isEasShareBudget(iscNumber) && (billstatus == null || billstatus.equals("A"))) {
            getView().showTipNotification(ResManager.loadKDString("事前分摊仅支持提交后查看预算。", "EASBgBalanceListPlugin_8", "fi-er-formplugin", new Object[0]));
            return;
        }

        // 根据不同单据类型，EAS不同单据类型组装单据Json参数
        Object bgJson = null;
        try {
            String targetJson = IscHelper.buildTargetBillJson(billDO, iscNumber);
            // 1 组装的JSON参数给到集成平台
            // 空分录
            if (targetJson.contains("\"entries\":[]")) {
                getView().showTipNotification(ResManager.loadKDString("本单据无可用预算余额，分录为空。", "EASBgBalanceListPlugin_2", "fi-er-formplugin", new Object[0]));
                return;
            } else {
                String flowNumber = IscHelper.getISCSettingValue("eas_query_bg_flownum");// 配置参数
                // 配置了集成服务流程则走流程，否则直接调用EAS接口
                if (StringUtils.isNotBlank(flowNumber)) {
                    bgJson = IscHelper.execBudgetService(flowNumber, "btnQueryEASBillBudget", targetJson);
                } else {
                    bgJson = IscHelper.doEASFacade("btnQueryEASBillBudget", targetJson);
                }
            }
        } catch (KDBizException kdBizExcepetion) {
            // Business exceptions are logged at info level and answered with a fixed message, so
            // their own text is not shown to the user.
            logger.info("EAS集成,查询预算失败,集成平台转换单据数据出错 或者 集成云设置-连接配置编号不存在:" + kdBizExcepetion.getMessage());
            // <弹窗>
            getView().showMessage(ResManager.loadKDString("查询预算失败。原因可能是集成平台转换单据数据出错或者“集成云设置>连接配置”编码不存在，请联系管理员。", "BillShowBudgetEAS_1",
                    "fi-er-formplugin", new Object[0]));
            return;
        } catch (Exception exception) {
            logger.error("EAS集成,查询预算失败,请联系管理员!详细信息:", exception);
            String detail = ErExceptionServiceHelper.getStackTrace(exception);
            // start is used only to test for the BgControlException: marker; the whole trace, not
            // the part after the marker, is handed to getExceptionDescription.
            int start = detail.lastIndexOf("BgControlException:");
            if (start == -1) {
                // <弹窗>
                getView().showMessage(
                        String.format(ResManager.loadKDString("预算查询失败，请联系管理员。",
                                "EM-W-774784", "fi-er-formplugin", new Object[0]))
                );
            } else {
                // <弹窗>
                getView().showMessage(
                        String.format(ResManager.loadKDString("查询预算失败,请联系管理员。详细信息:%s",
                                "EASBgBalanceListPlugin_3", "fi-er-formplugin", new Object[0]), IscHelper.getExceptionDescription(detail))
                );
            }
            return;
        }

        // 数据转换
        convertJsonData(bgJson);
    }


    private void convertJsonData(Object bgJson) {
        try {
            // String.valueOf turns whatever the service returned into text before parsing; the
            // result is read as a map with the keys dimensiondata and budgetdata.
            Map<String, Object> bgMap =
                    SerializationUtils.fromJsonString(String.valueOf(bgJson), Map.class);
            if (bgMap == null || bgMap.size() < 1) {
                // <弹窗>
                getView().showTipNotification(ResManager.loadKDString("本单据无可用预算余额。",
                        "EASBgBalanceListPlugin_4", "fi-er-formplugin", new Object[0]));
            } else {
                //列头
                Map<String, String> dimensiondata = (Map) bgMap.get("dimensiondata");
                // dimensiondata maps each column's data key to its header text; iterating its keys
                // sets the column order both here and in getDataIndex.
                if (dimensiondata == null || dimensiondata.size() < 1) {
                    // <弹窗>
                    getView().showTipNotification(ResManager.loadKDString("本单据无可用预算余额，维度为空。",
                            "EASBgBalanceListPlugin_5", "fi-er-formplugin", new Object[0]));
                } else {
                    //数据
                    List<Map<String, String>> budgetdata = (List) bgMap.get("budgetdata");
                    if (budgetdata == null || budgetdata.isEmpty()) {
                        // <弹窗>
                        getView().showTipNotification(ResManager.loadKDString("本单据无可用预算余额，预算数据为空。",
                                "EASBgBalanceListPlugin_6", "fi-er-formplugin", new Object[0]));
                    } else {
                        // Each row holds its 1-based position twice, for rk and fseq, then one
                        // value per dimension key, with an empty string where a value is missing.
                        List<List<Object>> data = new ArrayList<>();
                        int i = 0;
                        for (Map<String, String> budgetdataMap : budgetdata) {
                            List<Object> row = new ArrayList<>();
                            // 控制数据转换在 1000 以内
                            i++;
                            int index = i;
                            // i is increased before the check, so entries 1 to 1000 are kept and
                            // the loop stops at the 1001st; for example, 1500 entries give 1000
                            // rows.
                            if (i > 1000) {
                                break;
                            }
                            row.add(index);
                            row.add(index);
                            // With dimension keys org and amt and a third entry {amt: "5"}, the
                            // row becomes [3, 3, "", "5"].
                            for (String dimensionKey : dimensiondata.keySet()) {
                                row.add(budgetdataMap.get(dimensionKey) == null ? "" : budgetdataMap.get(dimensionKey));
                            }
                            data.add(row);
                        }
                        // Columns are built first and rows sent after, both from the same
                        // dimensiondata keys, so row values line up with column positions.
                        createGrid(dimensiondata);
                        setData(dimensiondata, data);
                    }
                }
            }
        } catch (Exception ex) {
            // Any parsing or casting error, such as a payload section that is not a map or list,
            // is shown as a stack trace in the error field instead of the grid.
            setError(ex);
        }
    }

    private void createGrid(Map<String, String> colNameInfos) {
        // Tells the grid which data keys hold the row key and the sequence number.
        Map<String, Object> args = new HashMap(4);
        args.put("rk", "rk");
        args.put("seq", "fseq");
        args.put("columns", this.createColumns(colNameInfos));
        Map<String, Object> meta = new HashMap(4);
        meta.put("key", tableKey);
        meta.put("methodname", "createGridColumns");
        meta.put("args", new Map[]{args});
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The grid method runs on the client through InvokeControlMethod with this one argument
        // map; the grid is then shown and the error field hidden.
        clientViewProxy.addAction("InvokeControlMethod", meta);
        this.getView().setVisible(true, new String[]{tableKey});
        this.getView().setVisible(false, new String[]{msgKey});
    }

    private List<Map<String, Object>> createColumns(Map<String, String> colNameInfos) {
        List<Map<String, Object>> cols = new ArrayList(16);
        // The sequence column always comes first, followed by one column per dimension in the
        // map's iteration order.
        cols.add(this.genSeqColumn());
        for (Map.Entry<String, String> colNameInfo : colNameInfos.entrySet()) {
            String colKey = colNameInfo.getKey();
            String colValue = colNameInfo.getValue();
            cols.add(this.createColumn(colKey, colValue));
        }
        return cols;
    }

    private Map<String, Object> genSeqColumn() {
        Map<String, Object> map = new HashMap(8);
        map.put("dataIndex", "fseq");
        map.put("header", new LocaleString(ResManager.loadKDString("序号",
                "EASBgBalanceListPlugin_7", "fi-er-formplugin", new Object[0])));
        // The sequence column is marked fixed and uses a number field with a set width, unlike the
        // dimension columns.
        map.put("isColPageFixed", true);
        map.put("type", "numberfield");
        map.put("width", 100);
        return map;
    }


    private Map<String, Object> createColumn(String name, String header) {
        Map<String, Object> map = new HashMap(4);
        map.put("dataIndex", name);
        // Dimension headers use the text sent by the service as is, not a localized resource.
        map.put("header", new LocaleString(header));
        map.put("visible", true);
        return map;
    }

    private void setData(Map<String, String> colNameInfos, List<List<Object>> rs) {
        Map<String, Object> data = new HashMap(4);
        data.put("dataindex", this.getDataIndex(colNameInfos));
        data.put("rows", rs);
        // datacount is the number of rows actually sent, at most 1000 after the cap in
        // convertJsonData.
        data.put("datacount", rs.size());
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty(tableKey, "data", data);
    }

    /**
     * Maps each data key to its position in a row: rk 0, fseq 1, then dimension keys from 2; for
     * example, keys org and amt give org 2 and amt 3, matching rows [n, n, org, amt].
     */
    private Map<String, Integer> getDataIndex(Map<String, String> colNameInfos) {
        List<String> colNames = new ArrayList();
        colNames.addAll(colNameInfos.keySet());
        Map<String, Integer> dataIndex = new LinkedHashMap(4);
        dataIndex.put("rk", 0);
        dataIndex.put("fseq", 1);
        for (int i = 0; i < colNames.size(); ++i) {
            dataIndex.put(colNames.get(i), i + 2);
        }

        return dataIndex;
    }

    private void setError(Throwable ex) {
        // The full stack trace is shown, not just the exception message.
        this.setMsg(ErExceptionServiceHelper.getStackTrace(ex));
    }

    private void setMsg(String msg) {
        this.getView().setVisible(false, new String[]{"budgetdata"});
        this.getView().setVisible(true, new String[]{"errormsg"});
        // Writes the message into the errormsg field with a trailing line break, after swapping
        // which control is visible.
        this.getModel().setValue("errormsg", msg + "\r\n");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // setMsg writes errormsg into the model, so without this the form would see a data change
        // when it closes.
        super.beforeClosed(e);
        // 不需要提示用户是否保存修改
        e.setCheckDataChange(false);
    }

}
