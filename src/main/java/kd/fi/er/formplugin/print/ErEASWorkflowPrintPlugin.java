/*
 * Adds approval records that come from EAS to a workflow approval-line print data source when the
 * platform loaded no rows for it. afterLoadData fetches the records through ErDailyWorkFlowService
 * using the bill's form id and business key. buildEASApproveItemDataSet turns each record, and
 * each of its children, into print rows. getDataSetByMap fills a row through the static field
 * mapping, and setDataSetIfAbsent stores only text and date values.
 */
package kd.fi.er.formplugin.print;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.datasource.WorkflowDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.fi.er.formplugin.daily.web.workflow.ErDailyWorkFlowService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 处理EAS审批过来的流程打印
 */
public class ErEASWorkflowPrintPlugin extends AbstractPrintPlugin {

    /**
     * Maps each print-template field key to the key read from an EAS approval record or its child;
     * these five template fields are the only ones given a source key.
     */
    private static final Map<String, String> mappingField = new HashMap<>();
    private static Log logger = LogFactory.getLog(ErEASWorkflowPrintPlugin.class);

    static {
        mappingField.put("activityName", "aactdefname");
        mappingField.put("resultName", "resultName");
        mappingField.put("message", "message");
        mappingField.put("assignee", "userName");
        mappingField.put("time", "time");
    }


    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);

        // The event's own row list is appended to in place, so the rows added below are the ones
        // the template prints.
        List<DataRowSet> billDataRows = evt.getDataRowSets();
        PrtDataSource dataSource = evt.getDataSource();
        String dsName = dataSource.getDsName();

        // 只处理EAS单据过来的审批记录
        if (billDataRows.size() == 0 && dsName.contains("workflow.approveline") && dataSource instanceof WorkflowDataSource) {
            WorkflowDataSource workflowDataSource = (WorkflowDataSource)dataSource;
            // Without a business key there is no bill to look EAS records up for, so the data set
            // stays empty.
            if(StringUtils.isEmpty(workflowDataSource.getBusinessKey())){
                return ;
            }
            // Records are fetched by the form id and business key of the bill being printed, then
            // shaped into rows holding only the template's query fields.
            List<Map<String, Object>> easApprovalRecordItems = ErDailyWorkFlowService.getEASApprovalRecordItems(workflowDataSource.getFormId(), workflowDataSource.getBusinessKey());
            List<DataRowSet> easApproveItemDataSets = buildEASApproveItemDataSet(easApprovalRecordItems, dataSource.getQueryField());
            // Null means no EAS records came back, and the row list is then left empty.
            if(easApproveItemDataSets != null){
                billDataRows.addAll(easApproveItemDataSets);
            }
        }
    }

    /**
     * 将EAS审批意见转成datarowSet，构建打印的审批意见，例：
     * 经理 同意
     * 会计主管 同意
     */
    private List<DataRowSet> buildEASApproveItemDataSet(List<Map<String, Object>> easApprovalRecordItems,List<String> queryFields) {
        // Null rather than an empty list signals that there are no records; the caller checks for
        // it.
        if (easApprovalRecordItems == null || easApprovalRecordItems.size() == 0) {
            return null;
        }
        logger.info("ErEASWorkflowPrintPlugin>>>获取到EAS审批信息："+easApprovalRecordItems);
        logger.info("ErEASWorkflowPrintPlugin>>>打印模板上分录的字段为："+queryFields );

        ArrayList<DataRowSet> dataRowSets = new ArrayList<>();
        for (Map<String, Object> easApprovalRecordItem : easApprovalRecordItems) {
            // children 可能是Map 也可能是list
            Object children = easApprovalRecordItem.get("children");
            // A single child map yields one row that combines parent and child values.
            if (children instanceof Map) {
                logger.info("ErEASWorkflowPrintPlugin>>>children的数据结构：Map");
                Map mapChildren = (Map) children;
                dataRowSets.add(getDataSetByMap(queryFields, easApprovalRecordItem, mapChildren));
            } else if (children instanceof List) {
                logger.info("ErEASWorkflowPrintPlugin>>>children的数据结构：List");

                // A child list yields one row per child, each also carrying the parent's values;
                // e.g. a record whose children list holds two maps gives two rows sharing the
                // parent's non-null fields.
                List<Map<String, Object>> childrenList = (List) children;
                List<DataRowSet> dataRowSetList = new ArrayList<>(12);
                for (Map<String, Object> childrenMap : childrenList) {
                    dataRowSetList.add(getDataSetByMap(queryFields, easApprovalRecordItem, childrenMap));
                }
                dataRowSets.addAll(dataRowSetList);
            }else {
                // Any other shape, including no children at all, gives one row built from the
                // record alone.
                dataRowSets.add(getDataSetByMap(queryFields, easApprovalRecordItem,null));
                logger.info("ErEASWorkflowPrintPlugin>>>children暂不支持的数据结构：" + (children == null ? null : children.getClass()));
            }
        }
        return dataRowSets;
    }

    /**
     * For each template field the parent record's value is used when non-null, and the child map
     * is consulted only otherwise, so a key present in both prints the parent's value.
     */
    private DataRowSet getDataSetByMap(List<String> queryFields, Map<String, Object> easApprovalRecordItem, Map<String, Object> childrenMap) {
        DataRowSet dataRowSet = new DataRowSet();
        for (String queryField : queryFields) {
            String mapping = mappingField.get(queryField);
            Object fieldVale = easApprovalRecordItem.get(mapping);
            if (fieldVale == null && childrenMap != null) {
                // 从  parent 和 child中找值， 用child的值填充上parent
                fieldVale = childrenMap.get(mapping);
            }
            logger.info("ErEASWorkflowPrintPlugin>>>打印分录key:" + queryField + "->对应EAS map的key:" + mapping + "->获取的值：" + fieldVale);
            setDataSetIfAbsent(dataRowSet, queryField, fieldVale);
        }
        return dataRowSet;
    }

    /**
     * Only String and Date values are written; a Date is rendered with the pattern below, and any
     * other type or null leaves the field unset on the row.
     */
    private void setDataSetIfAbsent(DataRowSet dataSet, String fieldKey, Object field) {
        if (field instanceof String) {
            dataSet.put(fieldKey, new TextField((String) field));
        }
        if(field instanceof Date){
            dataSet.put(fieldKey, new TextField(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) field)));
        }
    }


}
