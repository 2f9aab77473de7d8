/*
 * Keeps the vehicle type dropdown in step with the apply source. On load and on each apply source
 * change, it lists only the DAILY and HOVERTIME types when the stored source is
 * "er_dailyvehiclebill", and every CarTypeEnum value otherwise. A change of apply source to "0" or
 * "er_tripreqbill" also presets the vehicle type to OVERTIME or TRAVEL.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.er.common.CarTypeEnum;

public class TripVehicleTypeSettingEdit  extends AbstractBasePlugIn {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first entry of the change set is read.
		Object propValue = valueSet[0].getNewValue();

		switch (propName){
			case "applysource":
				//申请来源为0时默认加班用车
				if (null != propValue && "0".equals(propValue.toString())){
					// The full list is loaded first so the preset code is among the dropdown
					// items.
					setAllVehicletypeComboEdit();
					getModel().setValue("vehicletype",CarTypeEnum.OVERTIME.getCode());
				}
				if (null != propValue && "er_tripreqbill".equals(propValue.toString())){
					setAllVehicletypeComboEdit();
					getModel().setValue("vehicletype",CarTypeEnum.TRAVEL.getCode());
				}
				// Runs for every new value, including the two cases above, and then chooses the
				// list from the stored apply source.
				setVehicletypeComboEdit(propValue);
				break;
			case "vehicletype":

				// Changes to the vehicle type itself need no handling.
				break;
		}
	}

	/**
	 * 设置用车类型下拉列表为全部用车类型
	 */
	private void setAllVehicletypeComboEdit(){
		ComboEdit comboEdit = this.getControl("vehicletype");
		// One item per enum constant, in declaration order, with the caption loaded from its
		// localized string.
		List<ComboItem> comboItems = new ArrayList(CarTypeEnum.values().length);
		for(CarTypeEnum value : CarTypeEnum.values()){
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(value.getValue().loadKDString()));
			comboItem.setValue(value.getCode());
			comboItems.add(comboItem);
		}
		comboEdit.setComboItems(comboItems);
	}

	/**
	 * 根据申请来源设置用车类型下拉列表
	 */
	private void setVehicletypeComboEdit(Object propValue){
		if (null != propValue){
			// The argument only gates on null; the list is chosen from the data entity's
			// applysource, not from the argument.
			String applysource = this.getModel().getDataEntity(true).getString("applysource");
			if ("er_dailyvehiclebill".equals(applysource)){
				ComboEdit comboEdit = this.getControl("vehicletype");
				List<ComboItem> comboItems = new ArrayList<>();
				ComboItem comboItem1 = new ComboItem();
				comboItem1.setCaption(new LocaleString(CarTypeEnum.DAILY.getValue().loadKDString()));
				comboItem1.setValue(CarTypeEnum.DAILY.getCode());
				comboItems.add(comboItem1);
				ComboItem comboItem2 = new ComboItem();
				comboItem2.setCaption(new LocaleString(CarTypeEnum.HOVERTIME.getValue().loadKDString()));
				comboItem2.setValue(CarTypeEnum.HOVERTIME.getCode());
				comboItems.add(comboItem2);
				comboEdit.setComboItems(comboItems);
			}else {
				setAllVehicletypeComboEdit();
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// A non-null marker forces the dropdown to be rebuilt from the stored apply source
		// whenever data is bound.
		setVehicletypeComboEdit("notnull");
	}
}
