/*
 * Lets a user upload an Excel file of entry rows, parses and checks it, and hands the rows back to
 * the form that opened this one. The upload listener reads the first uploaded file through the
 * attachment file service. A sheet handler then checks the template marker, reads field codes and
 * titles, and turns each non-empty data row into a map keyed by field code. The rows pass through
 * a per-entry converter, and if no errors were collected they are cached as JSON in the page
 * cache. Clicking the import button later reads that cache, adds the chosen import method, returns
 * both to the parent and closes.
 */
package kd.fi.er.formplugin.entryimport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.entryimport.excelhandle.AbstractEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.service.EntryImportServiceFactory;

import org.apache.commons.lang.StringUtils;

/**
 *
 *  Description: 明细模板导入主面
 */
public class EntryImport extends AbstractFormPlugin implements UploadListener {

    private static Log logger = LogFactory.getLog(EntryImport.class);

    //文件面板
    private static final String FILEPANEL = "filepanel";

    /**
     * The image control 'btnupload' receives the file, while 'btn_upload' is the import button
     * that sends the parsed rows.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnresetfile", "download", "btn_upload"});
        Image fileLabel = (Image) this.getControl("btnupload");
        fileLabel.addUploadListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The file panel stays hidden and import stays disabled until an upload parses without
        // errors.
        this.getView().setVisible(new Boolean(false), new String[]{FILEPANEL});
        this.getView().setEnable(new Boolean(false), new String[]{"btn_upload"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control contol = (Control) evt.getSource();
        String key = contol.getKey();
        switch (key) {
            case "download": // 明细数据模板下载
                // The bill form id comes from this form's own show parameters and is passed on to
                // the template download form.
                FormShowParameter currShowParameter = this.getView().getFormShowParameter();
                String billFormId = (String) currShowParameter.getCustomParam("BillFormId");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_downloadtemplate");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("BillFormId", billFormId);
                showParameter.setCustomParam("TemplateType", "IMPT");// IMPT/EXPT
                this.getView().showForm(showParameter);
                break;

            case "btnresetfile":
                // Clears the shown file and disables import again. The cached rowDatas entry is
                // left in place until the next error-free upload overwrites it.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(new Boolean(false), new String[]{FILEPANEL});
                this.getView().setVisible(new Boolean(true), new String[]{"uploadpanel"});
                this.getView().setEnable((false), new String[]{"btn_upload"});
                break;

            case "btn_upload":
                uploadData();
                break;

            default:
                break;
        }
    }

    /**
     * 上传明细数据
     */
    private void uploadData() {
        // rowDatas is written only after a parse with no errors, so a missing entry means no
        // usable file has been parsed yet.
        String rowDataString = this.getPageCache().get("rowDatas");
        if (null == rowDataString) {
            this.getView().showTipNotification(ResManager.loadKDString("文档上传中，请稍后重试。",
                    "EntryImport_8", "fi-er-formplugin", new Object[0]));
            return;
        }
        List<Map<String, Object>> rowDatas = (List<Map<String, Object>>) SerializationUtils.fromJsonString(rowDataString, List.class);
        Object importMethod = this.getModel().getValue("imptmethod");

        // The parent receives 'imptmethod' and 'rowDatas'. The latter is a list of row maps keyed
        // by field code, plus 'excelrow'.
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("imptmethod", importMethod);
        returnData.put("rowDatas", rowDatas);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        Object[] urls = evt.getUrls();
        // Only the first URL is used; any further files in the same event are ignored.
        String url = (String) urls[0];
        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = service.getInputStream(url);
        final List<Integer> dataIndexes = new ArrayList<>(); // 记录是否存在空数据
        final List<Integer> mustInputIndexes = new ArrayList<>();// 记录必录字段的列序号
        final StringBuilder errorInfo = new StringBuilder();

        final Map<Integer, String> title = new HashMap<>();// key 为列序号, value 为 excel 的 code;

        List<Map<String, String>> returnData = new ArrayList<>();
        final Map<Integer, String> titleName = new HashMap<>(); // title 的index, name . 主要是用于获取必录字段!

        String billEntryId = (String) this.getView().getFormShowParameter().getCustomParam("BillEntryId");

        // The '_contract' key only picks the converter when the parent form is er_contractbill.
        // The template check below still compares against the plain BillEntryId.
        String billEntryKey = billEntryId;
        if ("er_contractbill".equals(this.getView().getFormShowParameter().getParentFormId())) {
            billEntryKey = billEntryId + "_contract";
        }
        try {
            new ExcelReader()
                    .read(inputStream, new SheetHandler() {

                        // Two layouts are read. By default titles sit on row 3 and data starts on
                        // row 4 (0-based). A row 2 holding any cell with '#' moves these to rows 2
                        // and 3. Row 1 is never read.
                        private Integer titleNameIndex = 3;
                        private Integer dataStartIndex = 4;

                        @Override
                        public void handleRow(ParsedRow row) {
                            // Row 0 must hold a cell whose text after the first ' # ' equals
                            // BillEntryId, ignoring case. For example, 'Items # entry1' matches id
                            // 'ENTRY1'. Otherwise the thrown KDBizException stops the read and
                            // lands in the first catch below.
                            if (row.getRowNum() == 0) {
                                // 校验模板标识
                                if (row.isEmpty()) {
                                    throw new KDBizException(ResManager.loadKDString("模板格式错误，请重新下载模板。",
                                            "EntryImport_0", "fi-er-formplugin", new Object[0]));
                                }
                                Iterator<Map.Entry<Integer, String>> iterator = row.getData().entrySet().iterator();

                                Boolean isGoodField = false;
                                while (iterator.hasNext()) {
                                    Map.Entry<Integer, String> next = iterator.next();
                                    String s = next.getValue();
                                    if (null == s || s.trim().isEmpty()) {
                                        continue;
                                    }
                                    if (s.contains(" # ") && s.split(" # ")[1].equalsIgnoreCase(billEntryId)) {
                                        isGoodField = true;
                                        break;
                                    }
                                }

                                if (!isGoodField) {
                                    throw new KDBizException(ResManager.loadKDString("模板格式错误，请重新下载模板。",
                                            "EntryImport_0", "fi-er-formplugin", new Object[0]));
                                }
                            } else if (row.getRowNum() == 2) {
                                Map<Integer, String> rowTitle = row.getData();
                                Iterator<Map.Entry<Integer, String>> rowTitleColumn = rowTitle.entrySet().iterator();
                                while (rowTitleColumn.hasNext()) {
                                    Map.Entry<Integer, String> rowTitleColumnData = rowTitleColumn.next();
                                    Integer index = rowTitleColumnData.getKey();
                                    String titleStr = rowTitleColumnData.getValue();
                                    // A cell such as '*Amount # amount' marks its column as
                                    // required, maps it to code 'amount' and switches to the
                                    // compact layout. Cells containing '.name' get no code, so
                                    // their column is not copied into data rows. An empty cell, or
                                    // one without '#', is stored whole as its code.
                                    if (!StringUtils.isEmpty(titleStr) && titleStr.contains("#")) {
                                        titleNameIndex = 2;
                                        dataStartIndex = 3;

                                        // 获取必录字段
                                        if (titleStr.startsWith("*")) {
                                            mustInputIndexes.add(index);
                                        }
                                        // 获取实际数据
                                        String titleCode = titleStr.split(" # ")[1];
                                        if (!titleStr.contains(".name")) {
                                            // 基础资料名称不用获取
                                            title.put(index, titleCode);
                                        }
                                    } else {
                                        title.put(index, titleStr);
                                    }

                                }
                            } else if (row.getRowNum() == titleNameIndex.intValue()) {
                                // Reached only in the default layout on row 3, because in the
                                // compact layout row 2 is taken by the branch above. The display
                                // names used in required-field messages come from here, with any
                                // leading '*' dropped.
                                Map<Integer, String> rowTitle = row.getData();
                                Iterator<Map.Entry<Integer, String>> rowTitleColumn = rowTitle.entrySet().iterator();
                                while (rowTitleColumn.hasNext()) {
                                    Map.Entry<Integer, String> rowTitleColumnData = rowTitleColumn.next();
                                    Integer index = rowTitleColumnData.getKey();
                                    String titleStr = rowTitleColumnData.getValue();
                                    if (titleStr.startsWith("*")) {
                                        titleName.put(index, titleStr.substring(1));
                                    } else {
                                        titleName.put(index, titleStr);
                                    }
                                }
                            }
                            // 获取必录字段
                            if (row.getRowNum() == titleNameIndex  && mustInputIndexes.isEmpty()) {// 兼容之前单据
                                // When row 2 marked no required columns, the '*'-prefixed cells of
                                // the title row decide them instead.
                                Map<Integer, String> rowTitle = row.getData();
                                rowTitle.forEach((index,titleName) -> {
                                    if (titleName.startsWith("*")) {
                                        mustInputIndexes.add(index);
                                    }
                                });
                            }
                            if (row.getRowNum() >= dataStartIndex) {// 从数据起始行开始为实际数据
                                // Blank rows are skipped and their numbers never enter
                                // dataIndexes, which is how the gaps below are found.
                                if (!row.isEmpty()) {// 前台需要提示空数据前后行数
                                    dataIndexes.add(row.getRowNum());

                                    // Only the first missing required column of a row is reported,
                                    // using a 1-based row number. The row is still added to
                                    // returnData.
                                    for (Integer index : mustInputIndexes){// 必录字段校验
                                        if ((row.get(index) == null || "".equals(row.get(index)))) {
                                            errorInfo.append(String.format(ResManager.loadKDString("第%1$s行: 存在必录字段[%2$s]未填写, 请补充完整。 \n",
                                                            "EntryImport_12", "fi-er-formplugin", new Object[0]),
                                                    row.getRowNum()+1, titleName.get(index)));
                                            break;
                                        }
                                    }
                                    Map<String, String> dataRow = new HashMap<>();
                                    dataRow.put("excelrow", row.getRowNum() + 1 + "");
                                    // Each column in title is copied under its code; with an empty
                                    // title map no rows are collected at all.
                                    if (title.size() > 0) {
                                        title.forEach((index, key) -> {
                                            dataRow.put(key, row.get(index));
                                        });
                                        returnData.add(dataRow);
                                    }
                                }
                            }
                        }
                    });

            // 在遍历Excel行数据时，只是记录了所有行数据的Index
            for (int i = dataIndexes.size() - 1; i > 0; i--) {
                // Walking back from the end drops each index that directly follows the one before
                // it. This leaves the first data row plus each row that follows a gap. Example:
                // data on rows 4, 5, 7 and 8 leaves 4 and 7.
                if (dataIndexes.get(i) - dataIndexes.get(i - 1) <= 1) {
                    dataIndexes.remove(i);
                }
            }

            // Two or more survivors mean at least one blank row lies between data rows. Blank rows
            // after the last data row are not counted.
            if (dataIndexes.size() >= 2) {

                StringBuilder sb = new StringBuilder();
                Integer i = 1;
                Integer size = dataIndexes.size();
                Integer first = dataIndexes.get(0);
                Integer last = dataIndexes.get(i);
                while (i < size) {
                    sb.append(++first + 1).append("、");
                    if ((first + 1) != last) {
                        continue;
                    }
                    if (++i >= size) {
                        break;
                    }
                    first = last;
                    last = dataIndexes.get(i);
                }
                sb.setLength(sb.length() - 1);
                errorInfo.append(ResManager.loadKDString("存在为空的数据行，请删除后再继续操作。",
                        "EntryImport_4", "fi-er-formplugin", new Object[0]));
                errorInfo.append('\n');
            }

            // 调用转换服务接口, 传递转换后的 Map 数据
            AbstractEntryExcelDataHandler excelDataHander = EntryImportServiceFactory.getExcelDataHandlerService(billEntryKey);
            // The converter is looked up by entry key; when none is found, the rows stay as read.
            if (excelDataHander != null) {
                // The converter works on the parent bill's view, fetched without plugins. It
                // shares errorInfo, which is checked after this block.
                IFormView viewNoPlugin = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                excelDataHander.setView(viewNoPlugin);

                // 添加导入实体的id
                if (returnData.size() > 0) {
                    // The entity id of that view is stored only on the first row, under
                    // 'importentityid'.
                    Map<String, String> map = returnData.get(0);
                    String entityId = viewNoPlugin.getEntityId();
                    if (entityId != null) {
                        map.put("importentityid", entityId);
                    }
                }

                excelDataHander.doConvert(returnData, errorInfo);
            }

        } catch (KDBizException e) {
            this.getView().setEnable((false), new String[]{"btn_upload"});
            this.getView().showMessage(
                    ResManager.loadKDString("文档解析有误，请检查。",
                            "EntryImport_5", "fi-er-formplugin", new Object[0]),
                    e.getMessage(),
                    MessageTypes.Default);
            logger.info("EntryImport >>> " + ThrowableHelper.toString(e));
            return;
        } catch (Exception e) {
            // Any other failure is handled the same way, with a different heading.
            this.getView().setEnable((false), new String[]{"btn_upload"});
            this.getView().showMessage(
                    ResManager.loadKDString("文档解析异常，请联系管理员。",
                            "EntryImport_6", "fi-er-formplugin", new Object[0]),
                    e.getMessage(),
                    MessageTypes.Default);
            logger.info("EntryImport >>> " + ThrowableHelper.toString(e));
            return;
        }

        // Any collected error blocks caching, so an earlier cached parse and the current button
        // state stay as they were.
        if (errorInfo.length() > 0) {
            this.getView().showMessage(
                    ResManager.loadKDString("文档解析存在异常数据，请检查。",
                            "EntryImport_7", "fi-er-formplugin", new Object[0]),
                    errorInfo.toString(),
                    MessageTypes.Default);
        } else {
            // The rows are serialized to JSON and cached for uploadData, then the panels swap and
            // import is enabled.
            String rowDatas = SerializationUtils.toJsonString(returnData);

            //缓存行数数据
            this.getPageCache().put("rowDatas", rowDatas);

            logger.info("EntryImport >> 解析后的数据" + SerializationUtils.toJsonString(rowDatas));

            this.getView().setVisible(new Boolean(true), new String[]{FILEPANEL});
            this.getView().setVisible(new Boolean(false), new String[]{"uploadpanel"});

            // Example: '.../files/items.xlsx' gives the file name 'items.xlsx'.
            this.getModel().setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            this.getModel().setValue("filepath", url);
            this.getView().setEnable((true), new String[]{"btn_upload"});
        }

    }

}
