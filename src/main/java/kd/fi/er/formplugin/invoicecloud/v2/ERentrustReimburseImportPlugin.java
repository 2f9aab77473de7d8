/*
 * Validates and reshapes rows of an entrusted-reimbursement batch import before the remaining rows
 * go to the standard BatchImportPlugin save. Each row's start and end dates are parsed and joined
 * into one range string. The delegated bill scope is checked against a configured set of allowed
 * bill names and then turned into bill type numbers. Consignor and trustee user numbers are
 * resolved to their main departments. Rows that fail a check are logged, counted as failed and
 * removed from the list in place.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

public class ERentrustReimburseImportPlugin extends BatchImportPlugin {
	/**
	 * Fixed once at class load from the ALL_BILL_SET config value, split on ";"; each row's
	 * entrusted scope must be a subset of it.
	 */
	private static Set<String> ALL_BILL_SET;
	private final static Log classlogger = LogFactory.getLog(ERentrustReimburseImportPlugin.class);

	static {
		String allBillStr = ErStdConfig.get("ALL_BILL_SET");
		Set<String> tamp = new HashSet<>(8);
		tamp =  Arrays.stream(allBillStr.split(";")).collect(Collectors.toSet());
		ALL_BILL_SET = Collections.unmodifiableSet(tamp);
	}

	/**
	 * 只保留委托方和受托方两个覆盖字段
	 */
	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		List<ComboItem> overrideFieldsConfig = super.getOverrideFieldsConfig();
		List<ComboItem> tripAreaOverrideFieldsConfig = new ArrayList<>(3);
		// Keeps only items whose value is consignor or trustee, in the parent's order.
		for(ComboItem item: overrideFieldsConfig) {
			if("consignor".equals(item.getValue()) || "trustee".equals(item.getValue())) {
				tripAreaOverrideFieldsConfig.add(item);
			}
		}		
		return tripAreaOverrideFieldsConfig;
	}

	@Override
	public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		//获取所有单据名称
		Map<Object, DynamicObject> billType = BusinessDataServiceHelper.loadFromCache("er_billtype", "name", null);
		Set<String> allBillType = billType.values().stream().map(v->v.get("name")).map(v->((OrmLocaleValue)v).getLocaleValue_zh_CN()).collect(Collectors.toSet());
		// An explicit iterator lets rejected rows be removed while walking the list, so super.save
		// sees only the rows left.
		Iterator<ImportBillData> iterator = rowdatas.iterator();
		while(iterator.hasNext()) {
			ImportBillData data = iterator.next();
			JSONObject jsonData = data.getData();
			String startdate = jsonData.getString("startdate");
			String enddate = jsonData.getString("enddate");			
			// A new formatter per row; an unparseable date string drops into the ParseException
			// handler below.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date start = format.parse(startdate);
				long startTime = start.getTime();
				Date end = format.parse(enddate);
				long endTime = end.getTime();
				// Equal dates pass; only a start strictly after the end is rejected.
				if (startTime > endTime) {
					logger.log(data.getStartIndex(), ResManager.loadKDString("导入失败。开始时间应小于结束时间。", "ERentrustReimburseImportPlugin_2", "fi-er-formplugin", new Object[0]));
					logger.fail();
					iterator.remove();
					continue;
				}

				// Stores the raw strings joined by a tilde, so startdate S and enddate E give
				// "S~E".
				jsonData.put("rentrustdate", startdate + "~" + enddate);
				String bills = jsonData.getString("rentrustedscope");
				// A missing or empty scope skips the scope check, the department lookup and the
				// entrustedscope field altogether.
				if(bills != null && bills.length() > 0) {
					// Duplicate names collapse in the set, so "A;A" is checked and translated
					// once.
					Set<String> billSet = Arrays.stream(bills.split(";")).collect(Collectors.toSet());
					boolean flag = ALL_BILL_SET.containsAll(billSet);
					if (!flag) {
						logger.log(data.getStartIndex(), ResManager.loadKDString("导入失败。请检查委托范围字段是否填写正确。", "ERentrustReimburseImportPlugin_1", "fi-er-formplugin", new Object[0]));
						logger.fail();
						iterator.remove();
						continue;
					}

					String consignororgId = jsonData.getJSONObject("consignor") == null ? null : jsonData.getJSONObject("consignor").getString("number");
					String trusteeId = jsonData.getJSONObject("trustee") == null ? null : jsonData.getJSONObject("trustee").getString("number");
					// Departments are filled only when both parties carry a number, and
					// queryDeptrByUserId may still put null into either field.
					if (consignororgId != null && trusteeId != null) {
						jsonData.put("consignororg", queryDeptrByUserId(consignororgId));
						jsonData.put("trusteeorg", queryDeptrByUserId(trusteeId));
					}

					StringBuilder sbd = new StringBuilder();
					// Each name is looked up on its own and names with no matching er_billtype are
					// skipped; each match appends its number plus a comma, so two matches give
					// "N1,N2," with a trailing comma.
					for (String billName : billSet) {
						DynamicObject billtype = QueryServiceHelper.queryOne("er_billtype", "number", new QFilter[]{new QFilter("name", "=", billName)});
						if (billtype != null) {
							sbd.append(billtype.get("number")).append(",");
						}
					}
					// Wraps the numbers as an import reference keyed by number.
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("importprop", "number");
					jsonObject.put("number", sbd.toString());
					jsonData.put("entrustedscope", jsonObject);
				}


			} catch (ParseException e) {
				logger.log(data.getStartIndex(), ResManager.loadKDString("导入失败。时间格式错误。", "ERentrustReimburseImportPlugin_3", "fi-er-formplugin", new Object[0]));
				logger.fail();
				iterator.remove();
			}
		}
		return super.save(rowdatas, logger);
	}

	/**
	 * 根据用户编码查询bos_user的主部门 number，name
	 *
	 * @param id 用户编码
	 * @return 主部门的导入数据，未找到时为 null
	 */
	private JSONObject queryDeptrByUserId(String id) {
		// Looks the user up by number, reading only each job row's part-time flag and department.
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "entryentity.ispartjob, entryentity.dpt",
				new QFilter[]{new QFilter("number", "=", id)});
		if (user != null) {
			DynamicObjectCollection depts = user.getDynamicObjectCollection("entryentity");
			DynamicObject mainDept = null;
			// Each row overwrites mainDept and the loop stops at the first non-part-time row, so
			// if every row is part-time the last row's department is used.
			for (DynamicObject row : depts) {
				mainDept = row.getDynamicObject("dpt");
				//单operator中存在多个dept，取主dept
				if (!row.getBoolean("ispartjob")) {
					break;
				}
			}
			JSONObject dpt = new JSONObject();
			if (mainDept != null) {
				dpt.put("importprop", "number");
				dpt.put("number", mainDept.getString("number"));
				dpt.put("name", mainDept.getLocaleString("name").toString());
				return dpt;
			}
		}
		// Reached when the user is missing, has no job rows, or the chosen row has no department.
		return null;
	}

}
