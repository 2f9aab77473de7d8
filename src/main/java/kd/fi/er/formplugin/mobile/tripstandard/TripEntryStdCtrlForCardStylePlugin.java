/*
 * Card-style trip entry editor opened from a parent bill page. It checks the entered trip against
 * over-standard rules before the save button is allowed to proceed. When a new card is created it
 * copies the trip-area org field from the parent when the field is empty. Clicking btn_save first
 * checks, if trip-period control is on, that the card's trip does not start before the
 * neighbouring main-page trip ends. It then checks each detail row marked over standard and
 * cancels the click with one error message.
 */
package kd.fi.er.formplugin.mobile.tripstandard;

import java.util.Arrays;
import java.util.EventObject;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.formplugin.web.tripstandard.AbstractTripStdCtrlForCardStylePlugin;

import org.apache.commons.lang3.StringUtils;

public class TripEntryStdCtrlForCardStylePlugin extends AbstractTripStdCtrlForCardStylePlugin  {

	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener beforeClick would never receive the save button, and none of the
		// checks below would run.
		this.addClickListeners("btn_save");
	}

	@Override
	protected void setTripStdShowInfo(DynamicObject entry, String attribute, int parentEntryIndex, int curEntryIndex) {
	}
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String orgType = ErCommonUtils.getTripAreaOrgType();
		IDataModel model = getModel();
		// A value the card already has is kept; only an empty field takes the parent's value.
		if(model.getValue(orgType)==null) {
			model.setValue(orgType, getView().getParentView().getModel().getValue(orgType));
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		boolean isCancer = false;
		if(StringUtils.equals(key, "btn_save")) {
			DynamicObjectCollection tripEntryColl = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
			IDataModel pModel = getView().getParentView().getModel();
			//开启行程期间控制时，校验当前行程与主页面行程的时间冲突
			if(SystemParamterUtil.isOpenTripDateControl(getCompanyId()) && !(boolean)pModel.getValue("istravelers")&&(boolean)pModel.getValue("isopentripstd")) {
				DynamicObjectCollection mainPageTripEntry = pModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
				Integer cusParamIndex = (Integer) this.getView().getFormShowParameter().getCustomParams().get("index");
				// With no "index" parameter the main page's row count is used, so the trip is
				// compared against the last main-page row.
				final Integer index = cusParamIndex!=null?cusParamIndex:mainPageTripEntry.size();
				// At most one idx matches, the row whose 1-based position equals index. Example:
				// index 3 with 5 main rows compares only idx 2, and that row's seq is reported
				// when the card's first trip starts before that row's end date.
				String errSeq = IntStream.range(0, mainPageTripEntry.size())
						.filter(idx -> index == idx + 1 && tripEntryColl.get(0).getDate("startdate").getTime() < mainPageTripEntry.get(idx).getDate("enddate").getTime())
						.mapToObj(idx -> mainPageTripEntry.get(idx).getString("seq")).collect(Collectors.joining(","));
				if(errSeq!=null && !StringUtils.isBlank(errSeq)) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("系统开启了行程期间控制。当前行程行和第%s行行程时间冲突，请修改。", "TripEntryStdCtrlForCardStylePlugin_4", "fi-er-formplugin", new Object[0]),
							errSeq));
					 evt.setCancel(true);
					 return;
				}
			}
			// isCancer is never reset, so after the first failure both loops stop and only one
			// notification is shown.
			for(int tripIndex =0;tripIndex<tripEntryColl.size();tripIndex++) {
				DynamicObject tripEntry = tripEntryColl.get(tripIndex);
				DynamicObjectCollection detailEntryColl = tripEntry.getDynamicObjectCollection("entryentity");
				for(int detailIndex = 0; detailIndex<detailEntryColl.size();detailIndex++) {
					DynamicObject detailEntry = detailEntryColl.get(detailIndex);
					ControlMethodEnum ctrlMethod = ControlMethodEnum.getContrlMethodEnumByValue(detailEntry.getString("controlmethod"));
					// Only rows marked over-standard with a known control method are checked. The
					// break below stops at the first such row of each trip that fails.
					if("1".equals(detailEntry.getString("isover"))&&ctrlMethod!=null) {
						DynamicObject tripExpItem =detailEntry.getDynamicObject("expenseitem");
						switch (ctrlMethod) {
						case STRICT_CONTROL:
							// A detail with no expense item passes strict control, and so does an
							// item whose attribute is in neither attribute list.
							if(tripExpItem!=null) {
								String attribute = tripExpItem.getString("attribute");
								if(Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)) {
									this.getView().showErrorNotification(ResManager.loadKDString("已超标，请重新填写报销金额。", "TripEntryStdCtrlForCardStylePlugin_0", "fi-er-formplugin", new Object[0]));
									isCancer =true;
								}
								else if(Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)) {
									this.getView().showErrorNotification(ResManager.loadKDString("已超标，请重新选择座位等级。", "TripEntryStdCtrlForCardStylePlugin_1", "fi-er-formplugin", new Object[0]));
									isCancer =true;
								}
							}
							break;
						case DESC_CONTROL:
							String stdOverDesc = detailEntry.getString("overdesc");
							// Under description control the row passes once any over-standard text
							// has been entered.
							if(StringUtils.isEmpty(stdOverDesc)) {
								this.getView().showErrorNotification(ResManager.loadKDString("已超标，请填写超标说明。", "TripEntryStdCtrlForCardStylePlugin_2", "fi-er-formplugin", new Object[0]));
								isCancer =true;
							}
							break;
						default:
							break;
						}
						if(isCancer) {
							break;
						}
					}
				}
				if(isCancer) {
					evt.setCancel(true);
					break;
				}
				
			}
		}
	}

	
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entityName = e.getEntryProp().getName();
		// Only deleting a detail row recomputes the over-standard state through the inherited
		// setTripOver; rows deleted from other entries do not.
		if("entryentity".equals(entityName)) {
			setTripOver();
		}
	}
}
