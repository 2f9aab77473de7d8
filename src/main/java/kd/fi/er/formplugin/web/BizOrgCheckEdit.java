/*
 * Configures organization-field checks. The user picks a bill form in "entitytype", with the F7
 * list limited to bill forms, then one of its entities in "entitycomb", then one of that entity's
 * organization fields in "keycomb". "preview" shows the entity, then "entity.field", and the
 * "bar_add" toolbar item appends the chosen pair as a row of "checkcolumn". The dropdown items are
 * built in code from the form's metadata, so afterBindData and each change of a parent choice
 * rebuild them.
 */
package kd.fi.er.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @description 组织字段校验设置表单插件
 */
public class BizOrgCheckEdit extends AbstractFormPlugin {

  @Override
  public void initialize() {
    super.initialize();
    BasedataEdit entityType = (BasedataEdit) this.getControl("entitytype");
    // Adds a model-type condition to the F7 list each time it opens.
    entityType.addBeforeF7SelectListener(selectEvent -> {
      ListShowParameter list = (ListShowParameter) selectEvent.getFormShowParameter();
      list.getListFilterParameter().getQFilters()
          .add((new QFilter("modeltype", "=", "BillFormModel")));
    });
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    this.initEntityDropdown();
    this.initKeyDropdown();
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Toolbar items under "actionbars" are routed to itemClick.
    this.addItemClickListeners("actionbars");
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    // 根据控件标识
    String itemKey = evt.getItemKey();
    if (StringUtils.equals("bar_add", itemKey)) {
      Object entity = this.getModel().getValue("entitycomb");
      Object key = this.getModel().getValue("keycomb");
      // Both dropdowns must hold a value; otherwise a tip is shown and no row is added.
      if (StringUtils.isBlank((String) entity) || StringUtils.isBlank((String) key)) {
        this.getView().showTipNotification(
            ResManager.loadKDString("请先选择实体列表和字段列表后，再进行添加。", "BizOrgCheckEdit_0", "fi-er-formplugin",
                new Object[0]));
        return;
      }
      // The new row's index is used so the entity and field land on that row.
      int rowIndex = this.getModel().createNewEntryRow("checkcolumn");
      this.getModel().setValue("entity", entity, rowIndex);
      this.getModel().setValue("key", key, rowIndex);
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String name = e.getProperty().getName();
    ChangeData[] changeSet = e.getChangeSet();
    // Only the first change in the set is read.
    Object newValue = changeSet[0].getNewValue();
    switch (name) {
      case "entitytype":
        // When the form is cleared the entity items are not rebuilt, but both selections are still
        // reset, since they belong to the previous form.
        if (newValue != null) {
          this.initEntityDropdown();
        }
        this.getModel().setValue("entitycomb", null);
        this.getModel().setValue("keycomb", null);
        break;
      case "entitycomb":
        if (newValue != null) {
          this.initKeyDropdown();
          // The field chosen for the previous entity no longer applies.
          this.getModel().setValue("keycomb", null);
          // Until a field is chosen, the preview shows only the entity key.
          this.getModel().setValue("preview", newValue);
        }
        break;
      case "keycomb":
        String entity = (String) this.getModel().getValue("entitycomb");
        String key = (String) this.getModel().getValue("keycomb");
        // Builds the text by string joining; for example, entity "entryentity" and field "org"
        // give "entryentity.org".
        this.getModel().setValue("preview", entity + "." + key);
        break;
      default:
        break;
    }
  }

  /**
   * 字段下拉框加载所选实体的组织类型字段
   */
  private void initKeyDropdown() {
    // 表单标识
    DynamicObject billType = (DynamicObject) this.getModel().getValue("entitytype");
    // Each rebuild needs a chosen form; without one the existing items stay unchanged.
    if (billType == null) {
      return;
    }
    String entityType = billType.getString("number");
    // 获取表单元数据
    MainEntityType billEntity = MetadataServiceHelper.getDataEntityType(entityType);
    Map<String, EntityType> allEntities = billEntity.getAllEntities();
    // 获取当前选择的实体
    String entity = (String) this.getModel().getValue("entitycomb");
    // No entity chosen means no field items can be built.
    if (entity == null || StringUtils.isEmpty(entity)) {
      return;
    }
    // The entity combo's values are the keys of getAllEntities, so this lookup uses the same key
    // set.
    EntityType entryEntity = allEntities.get(entity);
    Map<String, IDataEntityProperty> keys = entryEntity.getFields();
    ComboEdit keyDropdown = (ComboEdit) this.getControl("keycomb");
    // 构建字段下拉项集合
    List<ComboItem> keyDropdownItems = new ArrayList<>();
    keys.forEach((key, prop) -> {
      // Only organization-typed fields are offered, labelled by display name and valued by field
      // key.
      if (prop instanceof OrgProp) {
        // 添加keyDropdownItems至集合
        keyDropdownItems.add(new ComboItem(prop.getDisplayName(), key));
      }
    });
    keyDropdown.setComboItems(keyDropdownItems);
  }

  /**
   * 实体下拉框加载单据的所有实体
   */
  private void initEntityDropdown() {
    // 表单标识
    DynamicObject billType = (DynamicObject) this.getModel().getValue("entitytype");
    if (billType == null) {
      return;
    }
    String entityType = billType.getString("number");
    MainEntityType billEntity = MetadataServiceHelper.getDataEntityType(entityType);
    Map<String, EntityType> allEntities = billEntity.getAllEntities();
    // 构建实体下拉项集合
    List<ComboItem> entityDropdownItems = new ArrayList<>();
    // Every entity in the form's metadata becomes an item, labelled by display name and valued by
    // its key.
    allEntities.forEach((key, entity) -> {
      // 添加entityDropdownItems至集合
      entityDropdownItems.add(new ComboItem(entity.getDisplayName(), key));
    });
    ComboEdit entity = (ComboEdit) this.getControl("entitycomb");
    entity.setComboItems(entityDropdownItems);
  }
}
