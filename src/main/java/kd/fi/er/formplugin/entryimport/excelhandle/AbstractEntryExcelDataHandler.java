/*
 * Serves as the base for per-entry Excel import handlers. It keeps the entry identifier a subclass
 * passes in and an optional form view. doConvert is an empty hook that subclasses override to
 * check and rewrite the parsed rows. buildErrorInfo lets them add findings to one shared error
 * buffer.
 */
package kd.fi.er.formplugin.entryimport.excelhandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 
 * <p>录入导入数据抽象处理器。</p>
 *
 */
public class AbstractEntryExcelDataHandler {
    
    // 分录ID
    private String entryId = "";    
    // 当前单据页面
    private IFormView view = null;
    
    public AbstractEntryExcelDataHandler(String entryId) {
        this.entryId = entryId;
    }
    
    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * 
     * <p>分录ID。</p>
     * @return
     */
    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /**
     * <p>数据转换处理。</p>
     * 
     * @param returnData
     * @param errorInfo
     */
    public void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo) {
    }


    /**
     * 
     * <p>错误信息构建。</p>
     * @param errorInfo
     * @param rowNum
     * @param columnName
     * @param content
     * @param notice
     */
    protected void buildErrorInfo(StringBuilder errorInfo, String rowNum, String columnName, String content, String notice) {
        final String strRow = ResManager.loadKDString("第", "AbstractEntryExcelDataHandler_0", "fi-er-formplugin");
        final String strCol = ResManager.loadKDString("行: ", "AbstractEntryExcelDataHandler_1", "fi-er-formplugin");
        // Each call adds exactly one line: the localized row prefix, the row number, the localized
        // separator and the column name, then the offending content in square brackets, then the
        // notice. For row 5, column X and content 9 it reads prefix, 5, separator, X[9], notice.
        errorInfo.append(String.format("%1$s%2$s%3$s%4$s[%5$s]%6$s", strRow, rowNum, strCol, columnName, content, notice));
        errorInfo.append('\n');
    }
     

}
