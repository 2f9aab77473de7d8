/*
 * Edit form for vehicle trip standards of type air, train or ship. It shows the cabin panel for
 * the type and keeps cabin checkboxes named type-number, such as air-2, in step. On save it packs
 * the ticked cabins into comma lists. The type comes from the standardtype custom parameter when
 * the form was opened with one, else from the model. afterLoadData turns the saved cabin list back
 * into ticked boxes, propertyChanged ticks higher-numbered cabins, and beforeDoOperation writes
 * cabin and cabinstr and cancels Save when nothing is ticked. Reimbursement levels are limited to
 * the create organization both in the F7 list and on import.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.common.type.AircraftCabinEnum;
import kd.fi.er.common.type.ShipCabinEnum;
import kd.fi.er.common.type.StandardTypeEnum;
import kd.fi.er.common.type.TrainCabinEnum;

import org.apache.commons.lang.StringUtils;

public class TripStandardVehicleEdit extends AbstractBillPlugIn {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		displayViewByStandardType();
		// New records start with the localized not-added label, which the list plugin checks to
		// open its employee form in add mode.
		this.getModel().setValue("includeperson", ResManager.loadKDString("未添加", "TripStandardAccomdationEdit_0", "fi-er-formplugin"));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit reimLevelSelect = this.getControl("reimburselevel");
		reimLevelSelect.addBeforeF7SelectListener(listener -> {
			DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
			ListShowParameter listParam = (ListShowParameter) listener.getFormShowParameter();
			if (createOrg != null) {
				// When the helper returns null, no filter is set and the F7 list keeps its default
				// rows.
				QFilter baseDataProFilter = BaseDataServiceHelper.getBaseDataFilter("er_reimburselevel", createOrg.getLong("id"));
				if (null != baseDataProFilter) {
					listParam.getListFilterParameter().setFilter(baseDataProFilter);
				}
			} else {
				// 未选创建组织时不显示任何报销级别
				listParam.getListFilterParameter().setFilter(new QFilter("1", "!=", "1"));
			}
		});

	}


	/**
	 * Panels are only ever made visible here, never hidden. The type is matched by enum name
	 * ignoring case, and an unknown or null type shows no cabin panel.
	 */
	private void displayViewByStandardType() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String standardType = (String) formShowParameter.getCustomParam("standardtype");
		if (standardType == null) {
			standardType = (String) this.getModel().getValue("standardtype");
		}
		IBillModel iBillModel= (IBillModel) this.getModel();
		// During import the model keeps its imported standardtype rather than being overwritten.
		if(standardType!=null&&!iBillModel.isFromImport()){
			this.getModel().setValue("standardtype", standardType);
		}
		if (StandardTypeEnum.AIR.getName().equalsIgnoreCase(standardType)) {
			this.getView().setVisible(true, "flex_plane");
		} else if (StandardTypeEnum.TRAIN.getName().equalsIgnoreCase(standardType)) {
			this.getView().setVisible(true, "flex_train");
		} else if (StandardTypeEnum.SHIP.getName().equalsIgnoreCase(standardType)) {
			this.getView().setVisible(true, "flex_ship");
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		displayViewByStandardType();
		IDataModel model = this.getModel();
		String standardType = (String) model.getValue("standardtype");
		String cabinStr = (String) model.getValue("cabin");
		// If the list is blank, there are no saved cabins to tick.
		if (StringUtils.isBlank(cabinStr)) {
			return;
		}
		String[] cabinArray = cabinStr.split(",");
		// With standardtype "air" and cabin "1,3", the boxes air-1 and air-3 are set to true;
		// empty pieces, such as one after a trailing comma, are skipped.
		for (String s : cabinArray) {
			if (StringUtils.isNotEmpty(s))
				model.setValue(standardType + "-" + s, true);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Clearing the dirty flag means closing does not treat the form as having unsaved changes.
		this.getModel().setDataChanged(false);
	}

	/**
	 * 逻辑，设置某个舱位为true，小于这个舱位的默认为true
	 *
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change's new value is read; cabin fields are expected to be booleans.
		Object propValue = valueSet[0].getNewValue();
		IDataModel model = this.getModel();
		if (key != null && key.startsWith("air")) {
			// Unticking a cabin does not cascade; only ticking does.
			if (!(boolean) propValue) {
				return;
			}
			// beginInit and endInit wrap the cascaded setValue calls so they do not re-enter this
			// handler, and updateView then pushes the values to the page.
			this.getModel().beginInit();
			// The cabin number follows the "air-" prefix: for key air-2, every air cabin whose
			// number is greater than 2 gets ticked.
			int number = Integer.parseInt(key.substring(4, key.length()));
			AircraftCabinEnum[] aircraftCabinEnums = AircraftCabinEnum.values();
			for (AircraftCabinEnum aircraftCabinEnum : aircraftCabinEnums) {
				int enumNum = Integer.parseInt(aircraftCabinEnum.getName().substring(4, key.length()));
				if (enumNum > number) {
					model.setValue(aircraftCabinEnum.getName(), propValue);
				}
			}
			this.getModel().endInit();
			this.getView().updateView();
		} else if (key != null && key.startsWith("train")) {
			if ((boolean) propValue) {
				this.getModel().beginInit();
				int number = Integer.parseInt(key.substring(6, key.length()));
				TrainCabinEnum[] trainCabinEnums = TrainCabinEnum.values();
				for (TrainCabinEnum trainCabinEnum : trainCabinEnums) {
					// Ticking the special seat never ticks the business seat, even when its number
					// is higher.
					if(TrainCabinEnum.SPECIAL_SEAT.getName().equalsIgnoreCase(key)){
						if(TrainCabinEnum.BUSINESSSEAT.getName().equals(trainCabinEnum.getName())){
							continue;
						}
					}
					int enumNum = Integer.parseInt(trainCabinEnum.getName().substring(6, key.length()));
					if (enumNum > number) {
						model.setValue(trainCabinEnum.getName(), propValue);
					}
				}
				// Ticking the business seat also ticks the special seat, whatever their numbers.
				if(TrainCabinEnum.BUSINESSSEAT.getName().equals(key)){
					model.setValue(TrainCabinEnum.SPECIAL_SEAT.getName(), propValue);
				}
				this.getModel().endInit();
				this.getView().updateView();
			}

		} else if (key != null && key.startsWith("ship")) {
			if ((boolean) propValue) {
				this.getModel().beginInit();
				int number = Integer.parseInt(key.substring(5, key.length()));
				ShipCabinEnum[] ShipCabinEnums = ShipCabinEnum.values();
				for (ShipCabinEnum shipCabinEnum : ShipCabinEnums) {
					int enumNum = Integer.parseInt(shipCabinEnum.getName().substring(5, key.length()));
					if (enumNum > number) {
						model.setValue(shipCabinEnum.getName(), propValue);
					}
				}
				this.getModel().endInit();
				this.getView().updateView();
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();

		if (source instanceof Save) {
			IDataModel model = this.getModel();
			StringBuilder valueBuilder = new StringBuilder();
			StringBuilder nameBuilder = new StringBuilder();
			boolean choiceFlag = true;
			String standardtype = (String) this.getModel().getValue("standardtype");
			// The type is matched against the literal names here, ignoring case, so a type other
			// than these three ticks nothing and Save is cancelled.
			if (StringUtils.equalsIgnoreCase(standardtype, "air")) {
				AircraftCabinEnum[] aircraftCabinEnums = AircraftCabinEnum.values();
				for (AircraftCabinEnum aircraftCabinEnum : aircraftCabinEnums) {
					String airCraftName = aircraftCabinEnum.getName();
					boolean isChoiced = (boolean) model.getValue(airCraftName);
					if (isChoiced) {
						choiceFlag = false;
						getNameAndValue(valueBuilder, nameBuilder, airCraftName);
					}
				}
			} else if (StringUtils.equalsIgnoreCase(standardtype, "ship")) {
				ShipCabinEnum[] shipCabinEnums = ShipCabinEnum.values();
				for (ShipCabinEnum shipCabinEnum : shipCabinEnums) {
					String airName = shipCabinEnum.getName();
					boolean isChoiced = (boolean) model.getValue(airName);
					if (isChoiced) {
						choiceFlag = false;
						getNameAndValue(valueBuilder, nameBuilder, airName);
					}
				}
			} else if (StringUtils.equalsIgnoreCase(standardtype, "train")) {
				TrainCabinEnum[] trainCabinEnums = TrainCabinEnum.values();
				for (TrainCabinEnum trainCabinEnum : trainCabinEnums) {
					String trainName = trainCabinEnum.getName();
					boolean isChoiced = (boolean) model.getValue(trainName);
					if (isChoiced) {
						choiceFlag = false;
						getNameAndValue(valueBuilder, nameBuilder, trainName);
					}
				}
			}
			// Each append ends with a comma, so the last one is cut. For example, ticking air-1
			// and air-3 gives cabin "1,3" and cabinstr the two cabin descriptions joined by a
			// comma.
			if (nameBuilder.length() > 0) {
				model.setValue("cabinstr", nameBuilder.substring(0, nameBuilder.length() - 1));
			}
			if (valueBuilder.length() > 0) {
				model.setValue("cabin", valueBuilder.substring(0, valueBuilder.length() - 1));
			}
			// choiceFlag is still true only when no checkbox of the current type is ticked.
			if (choiceFlag) {
				this.getView().showMessage(ResManager.loadKDString("请选择舱位", "TripStandardVehicleEdit_1", "fi-er-formplugin"));
				args.setCancel(true);
			}
		}
	}


	/**
	 * Splits a property name such as air-3 into the type "air" and the number "3". The number goes
	 * to the value list and the cabin description goes to the name list, each followed by a comma.
	 */
	private void getNameAndValue(StringBuilder value, StringBuilder name, String beHandleStr) {
		String[] airCraft_values = beHandleStr.split("-");
		String airCraft = airCraft_values[0];
		String airCraftValue = airCraft_values[1];
		value.append(airCraftValue).append(',');
		name.append(getDesc(airCraft, beHandleStr)).append(',');
	}

	/**
	 * Does a linear search of the type's enum for the constant whose name equals the full property
	 * name, and returns its value. It returns an empty string for an unknown type or no match,
	 * which leaves an empty entry between commas in cabinstr.
	 */
	private String getDesc(String type, String propName) {
		String desc = "";

		switch (type) {
			case "air":
				AircraftCabinEnum[] values = AircraftCabinEnum.values();
				AircraftCabinEnum aircraftCabinEnums[] = values;
				int length = aircraftCabinEnums.length;
				for (int i = 0; i < length; i++) {
					AircraftCabinEnum aircraftCabin = aircraftCabinEnums[i];
					if (aircraftCabin.getName().equals(propName)) {
						desc = aircraftCabin.getValue();
						break;
					}

				}
				break;
			case "train":
				TrainCabinEnum[] trainCabinValues = TrainCabinEnum.values();
				TrainCabinEnum trainCabinEnums[] = trainCabinValues;
				int length1 = trainCabinEnums.length;
				for (int i1 = 0; i1 < length1; i1++) {
					TrainCabinEnum cabin = trainCabinEnums[i1];
					if (cabin.getName().equals(propName)) {
						desc = cabin.getValue();
						break;
					}
				}
				break;
			case "ship":
				ShipCabinEnum[] shipCabinValues = ShipCabinEnum.values();
				ShipCabinEnum shipCabinEnums[] = shipCabinValues;
				int length2 = shipCabinEnums.length;
				for (int i1 = 0; i1 < length2; i1++) {
					ShipCabinEnum cabin = shipCabinEnums[i1];
					if (cabin.getName().equals(propName)) {
						desc = cabin.getValue();
						break;
					}
				}
				break;
			default:
				break;
		}
		return desc;
	}

	/**
	 * 导入时只保留属于当前创建组织的报销级别基础资料
	 */
	@Override
	public void queryImportBasedata(QueryImportBasedataEventArgs eventArgs) {
		// Only results for the reimburselevel field of er_reimburselevel are narrowed; other base
		// data results pass through unchanged.
		Map<BasedataItem, List<Object>> searchResult = eventArgs.getSearchResult();
		Set<Map.Entry<BasedataItem, List<Object>>> entries = searchResult.entrySet();
		for (Map.Entry<BasedataItem, List<Object>> entry : entries) {
			if (StringUtils.equals("er_reimburselevel", entry.getKey().getEntityNumber())
					&& StringUtils.equals("reimburselevel", entry.getKey().getFieldKey())) {
				List<Object> items = entry.getValue();
				// Without a create org no reimbursement level is kept, as in the F7 list.
				DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
				if (createOrg == null) {
					entry.setValue(new ArrayList<>());
					continue;
				}
				long createOrgId = createOrg.getLong("id");
				// Searches among all candidate ids for one owned by the form's create
				// organization.
				QFilter qFilter = new QFilter("id", "in", items.toArray(new Object[items.size()]));
				qFilter.and("createorg", "=", createOrgId);
				DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache("er_reimburselevel",
						"id,createorg", new QFilter[]{qFilter});
				// A single cached record is loaded, so at most the candidates equal to that
				// record's id are kept, and none when nothing matches. The cast expects the ids to
				// be Long values.
				List<Object> oneItem = baseData == null ? new ArrayList<>()
						: items.stream().filter(item -> ((long) item) == baseData.getLong("id")).collect(Collectors.toList());
				entry.setValue(oneItem);
			}
		}
	}
}
