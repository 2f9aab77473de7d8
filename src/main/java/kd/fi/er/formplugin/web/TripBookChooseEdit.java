/*
 * Dialog of travel booking buttons for several suppliers. A click on a listed button returns the
 * caller's billId custom parameter and the button key to the parent form, then closes the dialog.
 * beforeClick runs first and can cancel the click: a failed business check stops it. Otherwise the
 * supplier is chosen from the key, and when that supplier has servers and
 * TripUserGrantUtils.judgeIsOpenPage says a grant page is needed, the reminder page opens and the
 * click is cancelled. afterCreateNewData passes the view to
 * TripCommonUtil.controlBusinessTrealPanleHiding.
 */
package kd.fi.er.formplugin.web;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;

/**
 * 选择预定按钮的页面
 *
 */
public class TripBookChooseEdit extends AbstractFormPlugin implements ClickListener {

	private static Log logger = LogFactory.getLog(TripBookChooseEdit.class);

	// 控件key对应列表
	private String[] tripControlIds = { "bee_domair", "bee_intair", "bee_hotel", "bee_train", "flex_beetrain",
            "corp_domair", "corp_intair", "corp_hotel", "corp_inthotel", "corp_car", "corp_train", "corp_home",
            "travelnoone_domair", "travelnoone_hotel", "travelnoone_train", "travelnoone_home", "dtg_home",
            "dtg_plane_in", "dtg_plane_out", "dtg_hotel_in", "dtg_hotel_out", "dtg_train", "dtg_car", "ali_home",
            "ali_plane", "ali_hotel", "ali_train", "ali_car", "qicheng_home", "qicheng_domair", "qicheng_intair",
            "qicheng_domhotel", "qicheng_train", "meiya_home", "meiya_plane", "meiya_hotel", "meiya_train",
            "meiya_list"};

	@Override
	public void registerListener(EventObject e) {
		// Every key in tripControlIds gets a click listener, and click later checks against the
		// same array.
		this.addClickListeners(this.tripControlIds);
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		logger.info("Click key is: " + key);

		FormShowParameter parameter = getView().getFormShowParameter();
		// billId comes from the custom parameters set by whoever opened this dialog, and is passed
		// back unchanged.
		Long billId = (Long) parameter.getCustomParam("billId");

		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("billId", billId);
		paraMap.put("key", key);

		// 根据key将参数返回做相应的处理
		if (Arrays.asList(this.tripControlIds).contains(key)) {
			// The parent receives a map with "billId" and "key", which tells it which booking
			// entry was chosen and for which bill.
			this.getView().returnDataToParent(paraMap);
			this.getView().close();
			return;
		}

	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// 校验业务信息，不通过则取消点击
		boolean isCancel = TripCommonUtil.validateBizInfo(key, this.getView());
		evt.setCancel(isCancel);
		if (isCancel) {
			return;
		}
		String server = "";
		DynamicObjectCollection servers = null;
		boolean loginExternalPlat = false;
		// Branches are tested in order and the first match wins. "corp" is a prefix test, and the
		// others are substring tests on the key.
		if (key != null && key.startsWith("corp")) { // 携程判断用户授权情况
			servers = TripUserGrantUtils.getServers(Supplier.XIECHENG.name());
			server = Supplier.XIECHENG.name();
		} else if (key != null && key.contains("travelnoone")) { // 差旅壹号判断用户授权情况
			servers = TripUserGrantUtils.getServers(Supplier.CHAILVYIHAO.name());
			server = Supplier.CHAILVYIHAO.name();
		} else if (key != null && key.contains("didi")) { // 滴滴判断用户授权情况
			servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
			server = Supplier.DIDI.name();
			// loginExternalPlat becomes true only in the "didi" branch; it is passed to the
			// reminder page as the string "true" or "false".
			loginExternalPlat = true;
		} else if (key != null && key.contains("dtg")) { // 同程判断用户授权情况
			servers = TripUserGrantUtils.getServers(Supplier.TONGCHENG.name());
			server = Supplier.TONGCHENG.name();
		} else if (key != null && key.contains("ali")) { // 阿里判断用户授权情况
			servers = TripUserGrantUtils.getServers(Supplier.ALI.name());
			server = Supplier.ALI.name();
		} else if (key != null && key.contains("qicheng_")) { // 启程判断用户授权情况
			servers = TripUserGrantUtils.getServers(Supplier.QICHENG.name());
			server = Supplier.QICHENG.name();
		}  else if (key != null && key.contains("meiya_")) { // 美亚判断用户授权情况
			servers = TripUserGrantUtils.getServers(Supplier.MEIYA.name());
			server = Supplier.MEIYA.name();
		}
		// When no branch matches, servers stays null and the click goes ahead, unless validation
		// already cancelled it.
		if (CollectionUtils.isNotEmpty(servers)) {
			boolean grant = TripUserGrantUtils.judgeIsOpenPage(servers);// 判断是否显示授权对话框
			if(grant) {
				TripUserGrantUtils.openRemindPage(Boolean.FALSE, this.getView(), Boolean.TRUE, server, this,loginExternalPlat?"true":"false");
			}
			// The click is cancelled exactly when the grant reminder page was opened.
			evt.setCancel(grant);
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		TripCommonUtil.controlBusinessTrealPanleHiding(this.getView());
	}

}
