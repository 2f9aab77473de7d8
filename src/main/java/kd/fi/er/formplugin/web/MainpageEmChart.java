/*
 * Draws a bar chart of order totals summed per company, for orders whose isapprove and isreimburse
 * flags are "0". The chart shows the largest companies first, with at most eleven bars.
 * afterCreateNewData runs fetchData, which queries the orders, sums the amounts by company, puts
 * the top entries into the static names and values lists, and toggles panel visibility. It then
 * copies those lists and hands the copies to paintChart. The static lists are shared by every
 * instance, so filling and copying happen under one lock on names, and painting works from the
 * private copies.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;

public class MainpageEmChart extends AbstractFormPlugin {

	/**
	 * Holds the chart control from the most recent paintChart call.
	 */
	protected HistogramChart customChart = null;

	/**
	 * This list is static, so one pair of lists serves every instance. fetchData clears and
	 * refills both lists, so they are read only under the lock on names.
	 */
	protected final static List<String> names = new ArrayList<String>();

	protected final static List<BigDecimal> values = new ArrayList<BigDecimal>();

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		List<String> xName;
		List<BigDecimal> yValue;
		// The lock on names guards both lists, because values is written only inside fetchData,
		// which runs under this same lock.
		synchronized (names) {
			fetchData();
			xName = new ArrayList<String>(names);
			yValue = new ArrayList<BigDecimal>(values);
		}
		paintChart(xName, yValue);
	}

	private void fetchData() {
		// The filter excludes orders with no total, with the initial amount ConvertUtil supplies,
		// with no happenddate, or with producttype "2".
		QFilter filter = new QFilter("totalamount", "is not null", "");
		filter.and("totalamount", "!=", ConvertUtil.getOrderAmountInit());
		filter.and(new QFilter("isapprove", "=", "0"));
		filter.and(new QFilter("isreimburse", "=", "0"));
		filter.and(new QFilter("happenddate", "is not null", null));
		filter.and(new QFilter("producttype", "!=", "2"));
		DynamicObjectCollection orderBills = QueryServiceHelper.query("er_allorderbill", "totalamount,company,company.name",
				new QFilter[] { filter });
		// When no orders match, flex_quesheng is shown and flexpanelap1 hidden, and the static
		// lists keep their earlier contents.
		if (orderBills == null || orderBills.isEmpty()) {
			getView().setVisible(true, new String[] { "flex_quesheng" });
			getView().setVisible(false, new String[] { "flexpanelap1" });
			return;
		}
		getView().setVisible(false, new String[] { "flex_quesheng" });
		// Groups the orders by the string value of the company field, one bucket per company.
		Map<String, List<DynamicObject>> byCompany = orderBills.parallelStream()
				.collect(Collectors.groupingBy(d -> d.getString("company")));
		List<String> xName = new ArrayList<>();
		List<BigDecimal> yValue = new ArrayList<>();
		for (Map.Entry<String, List<DynamicObject>> entry : byCompany.entrySet()) {
			List<DynamicObject> companys = entry.getValue();
			String expCompanyName = null;
			BigDecimal totalAmount = new BigDecimal(0);
			for (DynamicObject obj : companys) {
				// Column 0 is totalamount and column 2 is company.name, following the selected
				// field list; the name from the bucket's last row is the one kept.
				totalAmount = obj.getBigDecimal(0).add(totalAmount);
				expCompanyName = obj.getString(2);
				if (expCompanyName == null) {
					expCompanyName = ResManager.loadKDString("未名公司",
							"MainpageEmChart_0", "fi-er-formplugin", new Object[0]);
				}
			}
			// intValue truncates, so a company whose sum is below 1, such as 0.75, is left off the
			// chart.
			if (totalAmount != null && totalAmount.intValue() > 0) {
				xName.add(expCompanyName);
				// Rounding mode 2 is ROUND_CEILING, so 12.341 becomes 12.35.
				yValue.add(totalAmount.setScale(2, 2));
			}
		}
		names.clear();
		values.clear();
		// Eleven or fewer companies are all shown; twelve or more are cut to the top ten.
		int length = yValue.size() > 11 ? 10 : yValue.size();
		List<BigDecimal> tmp = new ArrayList<BigDecimal>();
		tmp.addAll(yValue);
		// Selection by repeated maximum: each pass takes the largest value still in tmp, with ties
		// going to the earlier index, then zeroes it so it is not picked again. Every kept value
		// is at least 1, so each pass finds a new entry. Example: sums 5, 30 and 12 come out as
		// 30, 12, 5.
		for (int i = 0; i < length; i++) {
			BigDecimal max = new BigDecimal(0);
			int index = 0;
			for (int j = 0; j < yValue.size(); j++) {
				if (tmp.get(j).subtract(max).doubleValue() > 0) {
					index = j;
					max = tmp.get(j);
				}
			}
			names.add(xName.get(index));
			values.add(yValue.get(index));
			tmp.set(index, new BigDecimal(0));
		}
	}

	private void paintChart(List<String> xName, List<BigDecimal> yValue) {
		customChart = (HistogramChart) (this.getControl("expchart"));
		customChart.clearData();
		customChart.setDraggable(true);
		customChart.setShowTooltip(true);
		customChart.setTitleAlign(XAlign.left, YAlign.top);
		customChart.setMargin(Position.left, "30px");
		customChart.setMargin(Position.right, "10px");
		BarSeries barSeries = customChart.createBarSeries(ResManager.loadKDString("累计金额",
				"MainpageEmChart_1", "fi-er-formplugin", new Object[0]));
		// Bars get narrower as more companies are shown; the last width applies only when eleven
		// are charted.
		if (xName.size() < 5) {
			barSeries.setBarWidth("100");
		} else if (xName.size() < 9) {
			barSeries.setBarWidth("50");
		} else if (xName.size() < 11) {
			barSeries.setBarWidth("45");
		} else {
			barSeries.setBarWidth("4");
		}

		Axis xAxis = customChart.createXAxis(ResManager.loadKDString("未报销公司",
				"MainpageEmChart_2", "fi-er-formplugin", new Object[0]),
				AxisType.category);
		Map<String, String> axisLabel = new HashMap<String, String>();
		xAxis.setPropValue("axisLabel", axisLabel);
		xAxis.setCategorys(xName);
		Axis yAxis = customChart.createYAxis(ResManager.loadKDString("单位: 千元 ",
				"MainpageEmChart_3", "fi-er-formplugin", new Object[0]),
				AxisType.value);
		barSeries.setColor("#5F8AFF");
		for (BigDecimal amount : yValue) {
			// Bar values are in thousands to match the y-axis title, rounded up to two places, so
			// 12345.67 becomes 12.35.
			amount = amount.divide(new BigDecimal(1000), 2, 2);
			barSeries.addData(amount);
		}
		setLableStyle(barSeries);
		setLinearGradient(barSeries, "#5E80EB", "#83bff6");
		setLineColor(xAxis, "#666666");
		setLineColor(yAxis, "#666666");

		// 刷新图表
		customChart.refresh();
	}

	private void setLableStyle(BarSeries barSeries) {
		Label label = new Label();
		label.setShow(true);
		label.setPosition(Position.top);
		label.setColor("#5F8AFF");
		// The formatter prints two decimals with comma thousands separators, so 1234.5 shows as
		// 1,234.50.
		label.setFormatter(
				"function(itemValue,index){var itemData = itemValue.value;return itemData.toFixed(2).replace(/\\d{1,3}(?=(\\d{3})+(\\.\\d*)?$)/g,'$&,');}");
		barSeries.setLabel(label);
		// Registering label.normal.formatter as a function path makes the chart treat the
		// formatter string as a JavaScript function rather than text.
		List<Object> funPath = new ArrayList<Object>();
		funPath.add("label");
		funPath.add("normal");
		funPath.add("formatter");
		barSeries.addFuncPath(funPath);
	}

	private void setLinearGradient(BarSeries barSeries, String color1, String color2) {
		// 注册一下该属性是js函数样式
		List<Object> funPath = new ArrayList<Object>();
		funPath.add("itemStyle");
		funPath.add("normal");
		funPath.add("color");
		barSeries.addFuncPath(funPath);

		HashMap<String, Object> map = new HashMap<String, Object>();
		HashMap<String, Object> normap = new HashMap<String, Object>();
		// The gradient runs from (0,1) to (0,0), bottom to top, from color1 to color2. The string
		// is evaluated as script because of the path registered above.
		map.put("color",
				"new echarts.graphic.LinearGradient(0, 1, 0, 0, [{\"offset\": 0,\"color\": '" + color1
						+ "'}, {\"offset\": 1, \"color\": '" + color2 + "'}])");
		normap.put("normal", map);
		barSeries.setPropValue("itemStyle", normap);
	}

	/**
	 * Sets axisLine.lineStyle.color on the given axis.
	 */
	private void setLineColor(Axis axis, String color) {
		Map<String, Object> axisLineMap = new HashMap<String, Object>();
		Map<String, Object> lineStyleMap = new HashMap<String, Object>();
		lineStyleMap.put("color", color);
		axisLineMap.put("lineStyle", lineStyleMap);
		axis.setPropValue("axisLine", axisLineMap);
	}

}
