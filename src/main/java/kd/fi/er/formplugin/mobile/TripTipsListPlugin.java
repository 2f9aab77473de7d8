/*
 * Shows the current user's upcoming unused flight tickets as cards on a mobile bill. When a new
 * form is created, it queries er_planebill for the user's tickets. Each ticket fills one row of
 * the onetip grid. When there are no tickets, the defaultflexpanelap panel is shown and the grid
 * is left without rows. Row clicks are routed to entryRowClick, and clicking backmainpage opens
 * er_mainpage.
 */
package kd.fi.er.formplugin.mobile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

public class TripTipsListPlugin extends AbstractMobBillPlugIn implements RowClickEventListener {

	private static final String DATE = "date";/* 日期：数据格式："9月16日（明天）" */
	private static final String WEATHER_ICON = "icon";/* 天气图标 */
	private static final String TEMPERATURE_RANGE = "range";/* 温度范围：格式："12/18" */
	private static final String WEATHER_TYPE = "weathertype";/* 天气类型：多云 */
	private static final String BACKMAINPAGE="backmainpage";
	public static final String TIPCARD= "onetip";
	public static final String FROMCITYNAME= "fromcityname";//出发城市
	public static final String TOCITYNAME= "tocityname";//到达城市
	public static final String AIRLINENAME= "airlinename";//航空公司
	public static final String FLIGHTNO= "flightno";// 班次号
	public static final String TAKEOFFTIME= "takeofftime";//起飞时间
	public static final String TAKEOFFTIME_L= "takeofftimel";//隐藏的label字段
	public static final String LANDINGTIME_L= "landingtimel";//隐藏的label字段
	public static final String LANDINGTIME= "landingtime";//到达时间
	public static final String TAKEOFFPORTNAME= "takeoffportname";//起飞机场
	public static final String LANDINGPORTNAME= "landingportname";//落地机场


	/**
	 * Wraps the localized tip label in a leading comma and a trailing colon, so a label "X" yields
	 * ",X:"; it is rebuilt on every call rather than cached.
	 */
	private static String getWENXINTISHI(){
		String tip=  ResManager.loadKDString("温馨提示","TripTipsListPlugin_0","fi-er-formplugin", new Object[0]);
		return String.format("%1$s%2$s%3$s", ",", tip, ":");
		}

	public void initialize() {
		super.initialize();
		this.addClickListeners(new String[] { BACKMAINPAGE });
		// The onetip control must exist and be an AbstractGrid, otherwise this cast fails during
		// initialization; registering here is what routes row clicks to entryRowClick.
		AbstractGrid grid = (AbstractGrid) this.getView().getControl(TIPCARD);
		grid.addRowClickListener(this);
	}

	public void afterCreateNewData(EventObject e) {
		showAllTips();
	}

	/**
	 * 加载当前用户未使用的机票行程，填充到提示卡片中
	 */
	public void showAllTips() {
		RequestContext requestContext = RequestContext.get();
		// The user id arrives as a string and is parsed with Long.valueOf, so a non-numeric id
		// throws NumberFormatException before any query runs.
		String currentId = requestContext.getUserId();
		QFilter filterByUser = new QFilter("sourcetravelerid", "=", Long.valueOf(currentId));
		QFilter filterByState = new QFilter("ticketstatus", "=", "UNUSED");
		// Together with the status filter, this keeps only tickets whose takeoff is now or later,
		// so a past flight drops out even if it is still marked UNUSED.
		QFilter filterByTime = new QFilter(TAKEOFFTIME, ">=", new Date());
		QFilter[] filters = new QFilter[] {filterByUser,filterByState,filterByTime};
		String selectItem ="oabillnum,"+FROMCITYNAME+","+TOCITYNAME+","+AIRLINENAME+","+FLIGHTNO+","+TAKEOFFTIME+",landingtime,"+TAKEOFFPORTNAME+","+LANDINGPORTNAME;
		String orderBys ="takeofftime asc";
		DynamicObject[] tripTipsData = BusinessDataServiceHelper.load("er_planebill", selectItem,filters,orderBys);
		// An empty result shows the placeholder panel and returns before any grid rows are
		// created.
		if (tripTipsData.length==0){
			this.getView().setVisible(true, "defaultflexpanelap");
			return;
		}
		this.getView().setVisible(false, "defaultflexpanelap");
        IDataModel model = this.getModel();
        // All rows are created up front, so loop index i addresses row i, and rows follow the
        // ascending takeoff order of the query.
        model.batchCreateNewEntryRow(TIPCARD, tripTipsData.length);
		// For example, a takeoff on 16 September at 08:05 renders as "09/16 08:05".
		DateFormat df = new SimpleDateFormat("MM/dd HH:mm");
		for (int i=0; i<tripTipsData.length;i++) {
			StringBuilder planeInfo=new StringBuilder();
			DynamicObject temp =tripTipsData[i];
			String fromCityName= temp.getString(FROMCITYNAME);
			String toCityName = temp.getString(TOCITYNAME);
			String airLineName = temp.getString(AIRLINENAME);
			String flightno = temp.getString(FLIGHTNO);
			Date takeOffTime = temp.getDate(TAKEOFFTIME);
			Date landingTime= temp.getDate("landingtime");
			String takeofftime = df.format(takeOffTime);
			String takeOffPortName = temp.getString("takeoffportname");
			String landingPortName = temp.getString("landingportname");
			
			// Both the visible time fields and the hidden label fields receive the same Date
			// values.
			model.setValue(FROMCITYNAME, fromCityName,i);
			model.setValue(TOCITYNAME, toCityName,i);
			model.setValue(AIRLINENAME, airLineName,i);
			model.setValue(FLIGHTNO, flightno,i);
			model.setValue(TAKEOFFTIME, takeOffTime,i);
			model.setValue(TAKEOFFTIME_L, takeOffTime,i);
			model.setValue(LANDINGTIME, landingTime,i);
			model.setValue(LANDINGTIME_L, landingTime,i);
			model.setValue(TAKEOFFPORTNAME, takeOffPortName,i);
			model.setValue(LANDINGPORTNAME, landingPortName,i);
			// The text is assembled as formatted takeoff time, then airline, then the localized
			// "flight to city" phrase, then a comma, then the wrapped tip label.
			planeInfo.append(takeofftime);
			planeInfo.append(airLineName);
			planeInfo.append(String.format(ResManager.loadKDString("%1$s飞往%2$s", "TripTipsListPlugin_1","fi-er-formplugin", new Object[0]),flightno, toCityName));
			model.setValue("ishide","1", i);
			planeInfo.append(",");
			planeInfo.append(getWENXINTISHI());
			model.setValue("tripinfo", planeInfo, i);
			// The weather notice is cleared to an empty string on every row.
			model.setValue("weathernotice", "", i);
			this.getView().updateView();
		}
	}


	public void entryRowClick(RowClickEvent evt) {
		this.clickEntry();
	}

	private void clickEntry() {

	}

	/**
	 * 界面各控件的点击事件，返回首页
	 */
	public void click(EventObject evt) {
		// Only backmainpage is registered as a click listener, so this handler opens the main page
		// with a localized caption whatever the source.
		String backmainpage= ResManager.loadKDString("首页", "TripTipsListPlugin_3", "fi-er-formplugin", new Object[0]);
		ShowPageUtils.showPage(new FormModel("er_mainpage", backmainpage,"11"), this);
	}
}
