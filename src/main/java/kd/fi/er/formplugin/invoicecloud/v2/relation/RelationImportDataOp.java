/*
 * Cleans up the rows of an invoice-to-expense mapping import before the batch import framework
 * saves them. In "new" import mode, dataValidate first checks the expense item range entry of
 * every bill. Then save drops mapping entries whose mapfactor is blank, along with repeats that
 * differ only by row number. It also drops expense item rows whose number was already seen, and
 * fills the header expense item from the default row or the first remaining row. Any other import
 * mode saves the rows unchanged; EntityInfo is a plain bean that fastjson fills from each mapping
 * entry so its mapfactor can be read.
 */
package kd.fi.er.formplugin.invoicecloud.v2.relation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

public class RelationImportDataOp extends BatchImportPlugin {

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {

        return super.getOverrideFieldsConfig();
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The import type comes from the context options; only the exact value "new" gets
        // filtering, and every other value, null included, goes straight to the parent save.
        String importType = (String)this.ctx.getOption().get("importtype");
        int idx;
        JSONObject jsonData;
        JSONArray entryentity;
        String goodsInfo;
        EntityInfo info;
        if (StringUtils.equals(importType, "new")) {
            List<ImportBillData> afterFilterRowDatas = Lists.newArrayListWithExpectedSize(rowdatas.size());
            // Validation covers all bills at once, so a single bad row in any bill leaves
            // afterFilterRowDatas empty and nothing from this batch is passed on to the parent
            // save.
            if(dataValidate(rowdatas, logger)){
                for(ImportBillData data : rowdatas){
                    jsonData = data.getData();
                    entryentity = jsonData.getJSONArray("entryentity");
                    //存放新建的商品名称
                	List<String> goodsNameInfos = Lists.newArrayList();
                	//经过过滤后导入的商品名称
                	List<Object> goodsNameImportInfos = Lists.newArrayList();
                	
                    // The null check in the loop condition lets bills without a mapping entry pass
                    // through; their entry is then replaced by an empty list.
                    for(idx = 0; entryentity != null && idx < entryentity.size(); idx++) {
                    	JSONObject goodsNameInfo = (JSONObject)entryentity.get(idx);
                        goodsInfo = JSON.toJSONString(goodsNameInfo);
                        info = JSON.parseObject(goodsInfo,  EntityInfo.class);
                        // The dedup key is the serialized entry with its comma-prefixed rowNum
                        // member cut out, so {"mapfactor":"A","rowNum":3} and the same entry with
                        // rowNum 5 both reduce to {"mapfactor":"A"} and only the first is kept.
                        String substr = goodsInfo.replaceAll(",\"rowNum\":\\d*", "");
                        // Entries whose mapfactor is blank are dropped even when unique; kept
                        // entries are added as the original JSONObject, rowNum included.
                        if(!goodsNameInfos.contains(substr) 
                        		&& StringUtils.isNotBlank(info.getMapfactor()) ) {
                        	goodsNameInfos.add(substr);
                        	goodsNameImportInfos.add(goodsNameInfo);
                        }
                    }
                    
                    //经过过滤后存放导入的数据
                    jsonData.put("entryentity", goodsNameImportInfos);
                    //存放新建的费用项目
                    List<String> expItemNumbers = Lists.newArrayList();
                    //存放需要导入的实体费用项目
                    List<Object> expItemNumberImport = Lists.newArrayList();
                    
                    JSONArray expitemrange = jsonData.getJSONArray("expitemrange");
                    if(expitemrange != null && expitemrange.size() > 0) {
                        // dataValidate has already required each row here to carry an expense item
                        // with a non-empty number, so entryexpenseitem is not null in this loop.
                        for(idx = 0; idx < expitemrange.size(); ++idx) {
                        	JSONObject row = (JSONObject)expitemrange.get(idx);
                        	JSONObject entryexpenseitem = row.getJSONObject("entryexpenseitem");//费用项目
                        	String expNumber = entryexpenseitem.getString("number");
                            // Only the first row for each expense item number is kept; a later
                            // duplicate, and any isdefault flag on it, is ignored.
                            if(!expItemNumbers.contains(expNumber)) {
                            	expItemNumbers.add(expNumber);
                            	expItemNumberImport.add(row);
                            	
                            	Boolean isdefault = row.getBoolean("isdefault");
                            	// dataValidate allows at most one isdefault row per bill, so this
                            	// sets the header expense item at most once.
                            	if (isdefault != null && isdefault) {
                            		jsonData.put("expenseitem", entryexpenseitem);
								}
                            }
                        }
                    }
                    
                    // Fallback: with rows A and B kept and no default, the header takes A's
                    // expense item; a header value already present in the imported data is left as
                    // is.
                    if(expItemNumberImport.size() != 0 
                    		&& jsonData.get("expenseitem") == null) {
                    	jsonData.put("expenseitem", ((JSONObject)expItemNumberImport.get(0)).getJSONObject("entryexpenseitem"));
                    }
                    jsonData.put("expitemrange", expItemNumberImport);
                    
                    afterFilterRowDatas.add(data);
                }
            }
            return super.save(afterFilterRowDatas, logger);
        }else {
            return super.save(rowdatas, logger);
        }
    }

    /**
     * Checks each bill's expense item range and stops at the first problem, handing the row number
     * and message to ImportUtils.assertFalse and returning its result; it returns true only when
     * every row of every bill passes, and bills without range rows are not checked.
     */
    private boolean dataValidate(List<ImportBillData> rowdatas, ImportLogger logger){

        int idx;
        JSONObject jsonData;
        Integer rowNum;
        for(ImportBillData data : rowdatas){
            jsonData = data.getData();
            JSONArray expitemrange = jsonData.getJSONArray("expitemrange");
            if(expitemrange != null && expitemrange.size() > 0){
                // Reset for each bill, so every bill may have its own single default row.
                boolean defaultSelect = false;
                for(idx = 0; idx < expitemrange.size(); ++idx){
                    JSONObject row = (JSONObject)expitemrange.get(idx);
                    rowNum = row.getInteger("rowNum");
                    Boolean isDefault = row.getBoolean("isdefault");
                    if(isDefault == null){
                        isDefault = false;
                    }
                    // A second isdefault row fails, so flags true, false, true trip on the third
                    // row; a missing flag counts as false.
                    if(isDefault && defaultSelect){
                        return ImportUtils.assertFalse(logger, rowNum, ResManager.loadKDString("只能设置一个费用项目为默认值。",
                                "RelationImportDataOp_0", "fi-er-formplugin"));
                    }
                    defaultSelect |= isDefault;
                    JSONObject entryexpenseitem = row.getJSONObject("entryexpenseitem");//费用项目
                    // A missing item, a missing number or an empty number all fail; a number made
                    // only of spaces passes.
                    if(entryexpenseitem == null || entryexpenseitem.getString("number") == null || entryexpenseitem.getString("number").equals("")){
                        return ImportUtils.assertFalse(logger, rowNum, ResManager.loadKDString("模版中缺少必填项：[费用项目范围]分录中[费用项目.编码]字段。",
                                "RelationImportDataOp_1", "fi-er-formplugin"));
                    }
                }
            }
        }
        return true;
    }

    /**
     * Fastjson binds entry keys to these properties by name; save reads only mapfactor.
     */
    public static class EntityInfo {
        private String inv_mappingtype;

        private int rowNum;

        private String invoicefactor;

        private String mapfactor;

        public String getInv_mappingtype() {
            return inv_mappingtype;
        }

        public void setInv_mappingtype(String inv_mappingtype) {
            this.inv_mappingtype = inv_mappingtype;
        }

        public int getRowNum() {
            return rowNum;
        }

        public void setRowNum(int rowNum) {
            this.rowNum = rowNum;
        }

        public String getInvoicefactor() {
            return invoicefactor;
        }

        public void setInvoicefactor(String invoicefactor) {
            this.invoicefactor = invoicefactor;
        }

        public String getMapfactor() {
            return mapfactor;
        }

        public void setMapfactor(String mapfactor) {
            this.mapfactor = mapfactor;
        }
    }

}
