/*
 * Drives the stop-payment edit page that the bill list opens with the isstopreim custom parameter.
 * Before binding, it sets adjustmenttype to "isstopreim"; every other step runs only in that mode.
 * After binding, it caches each entry row's original amount in the page cache, keyed by row
 * primary key, and sets column property l to 0 on the amount fields and the description.
 * propertyChanged then compares each edited amount with its cached value. Any increase is reverted
 * to the old value, with a tip. Apply-pay bills use accapproveamount on accountentry; other bills
 * use expeapproveamount on expenseentryentity and orireceiveamount on accountentry.
 */
package kd.fi.er.formplugin.daily.web.loan;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 止付编辑页面
 */
public class ErLoanStopGridEdit extends AbstractFormPlugin {

	/**
	 * Filled lazily by getClientViewProxy and reused for every entry-column update.
	 */
	private IClientViewProxy clientViewProxy = null;

	@Override
	public void beforeBindData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The mode is set only when the parameter is present and true and the model actually has
		// an adjustmenttype property.
		if (parameter.getCustomParam("isstopreim") != null && (Boolean)parameter.getCustomParam("isstopreim") && getModel().getProperty("adjustmenttype") != null) {
			getModel().setValue("adjustmenttype", "isstopreim");
		}
	}

    /**
     * afterBindData.设置原核定金额到缓存
     *
     * @param e the event object
     */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String adjustmenttype = (String) this.getModel().getValue("adjustmenttype");
		// Depends on beforeBindData having set the mode; bills opened any other way get no cache
		// and no field changes.
		if (!"isstopreim".equalsIgnoreCase(adjustmenttype)) {
			return;
		}

		IPageCache pageCache = this.getPageCache();
		// The map is sized to the total row count of both entries. Math.addExact throws
		// ArithmeticException rather than wrapping if that sum overflows int.
		Map<String, String> preAmounts = new HashMap<>(Math.addExact(this.getModel().getEntryRowCount("expenseentryentity"), this.getModel().getEntryRowCount("accountentry")));

        // 记录每行初始值
        DynamicObjectCollection expEntries = this.getModel().getEntryEntity("expenseentryentity");
        for (DynamicObject entry : expEntries) {
            String key = String.valueOf(entry.getPkValue());
            preAmounts.put(key, String.valueOf(entry.getBigDecimal("expeapproveamount")));
        }

		expEntries = this.getModel().getEntryEntity("accountentry");
		for (DynamicObject entry : expEntries) {
			String key = String.valueOf(entry.getPkValue());
			// The cached field must be the one propertyChanged checks for this bill type, or the
			// lookup there would find no value.
			if (!ErEntityTypeUtils.isApplyPayBill(this.getView().getEntityId())) {
				preAmounts.put(key, String.valueOf(entry.getBigDecimal("orireceiveamount")));
			} else {
				preAmounts.put(key, String.valueOf(entry.getBigDecimal("accapproveamount")));
			}
		}
		// The whole map goes into the page cache, so later requests can read each row's original
		// amount back by its primary key.
		pageCache.put(preAmounts);

		// With no entry key, this sets property l on the description control's metadata rather
		// than on a grid column.
		unlockFirst("description", null);

		if (!ErEntityTypeUtils.isApplyPayBill(this.getView().getEntityId())) {
			this.unlockFirst("expeapproveamount", "expenseentryentity");
			this.unlockFirst("orireceiveamount", "accountentry");
		} else {
			this.unlockFirst("accapproveamount", "accountentry");
		}
		PayeeServiceHelper.viewStorageLimits(getView());
	}

	/**
	 * 止付时校验核定金额不能大于原核定金额
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		String propDisName = "";
		if (null != e.getProperty().getDisplayName()) {
			propDisName = e.getProperty().getDisplayName().getLocaleValue();
		}
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change in the set is examined, along with its old value and row index.
		Object propValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();

		int rowIndex = valueSet[0].getRowIndex();
		switch (propName) {
			case "expeapproveamount":
			case "accapproveamount":
			case "orireceiveamount":
                // 字段与单据类型不匹配时不校验
                if ((("expeapproveamount".equalsIgnoreCase(propName) || "orireceiveamount".equalsIgnoreCase(propName)) && ErEntityTypeUtils.isApplyPayBill(this.getView().getEntityId())) || ("accapproveamount".equalsIgnoreCase(propName) && !ErEntityTypeUtils.isApplyPayBill(this.getView().getEntityId()))) {
                    return;
                }
				String adjustmenttype = (String) this.getModel().getValue("adjustmenttype");
				// 只有停止报销时才需进行校验
				if (!"isstopreim".equalsIgnoreCase(adjustmenttype)) {
					return;
				}
				IPageCache pageCache = this.getPageCache();
				// The row is read from the entry that owns the changed field, so its primary key
				// matches the key cached in afterBindData.
				DynamicObject entity = this.getModel().getEntryRowEntity(e.getProperty().getParent().getName(), rowIndex);
				// For example, a cached "1000.00" with a new value of 1200 compares greater, so
				// the old value is restored and the tip shown. A new value of 800, or exactly
				// 1000, is kept.
				BigDecimal preAmount = new BigDecimal(pageCache.get(String.valueOf(entity.getPkValue())));
				BigDecimal newAmount = (BigDecimal)propValue;
				if (newAmount.compareTo(preAmount) > 0) {
				    this.getModel().setValue(propName, oldValue, rowIndex);
					this.getView().showTipNotification(ResManager.loadKDString("止付核定金额不能大于原核定金额。", "ErStopEdit_0", "fi-er-formplugin"));
				}
		    default:
		    	break;
		}
	}

    /**
     * 解锁字段
     *
     * @param field    the field
     * @param entryKey the entry key
     */
    private void unlockFirst(String field, String entryKey) {
		// With no entry key, the change goes through control metadata; otherwise it is sent to the
		// entry grid as a setColProp call on that column.
		if (StringUtils.isEmpty(entryKey)) {
			Map<String, Object> prop = new HashMap<>(1);
			prop.put("l",0);
			this.getView().updateControlMetadata(field, prop);
		} else {
			this.getClientViewProxy().invokeControlMethod(entryKey, "setColProp", new Object[]{field, "l", 0});
		}
	}

    /**
     * Gets client view proxy.获取客户端服务代理
     *
     * @return the client view proxy
     */
    private IClientViewProxy getClientViewProxy() {
		// The service is fetched from the view once and kept in the field.
		if (this.clientViewProxy == null) {
			this.clientViewProxy = this.getView().getService(IClientViewProxy.class);
		}

		return this.clientViewProxy;
	}

	// 设置单据列属性
	private void setColumnProperty(String field, String header) {
		// The header text is nested under the zh_CN key inside a "header" map before it is sent as
		// control metadata.
		Map<String, Object> arg = new HashMap<>();
		arg.put("zh_CN", header);

		Map<String, Object> map = new HashMap<>();
		map.put("header", arg);
		this.getView().updateControlMetadata(field, map);
	}
}
