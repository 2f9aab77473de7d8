/*
 * Validates and names quick-reimbursement operation configurations on their edit form. Before a
 * save, a bill group is required, and a record marked default is checked against er_invoicepginfo
 * for another default with the same bill group, client type and, if set, business item; a match
 * cancels the save. Changing the business item or bill group rewrites the configuration name from
 * their names.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QuickReimburseOpConfigFormPlugin extends AbstractFormPlugin {
  /**
   * Returns true when the save may proceed; on refusal it also shows the tip explaining why.
   */
  private boolean checkDefaultObj() {
    DynamicObject billGroup = (DynamicObject)this.getModel().getValue("billgroup");
    if (billGroup == null) {
      this.getView().showTipNotification(
          ResManager.loadKDString("单据类型为空，请填写。", "QuickReimburseOpConfigFormPlugin_2",
              "fi-er-formplugin"));
      return false;
    }
    Boolean isDefault = (Boolean)this.getModel().getValue("isdefault");
    // Non-default records skip the uniqueness query.
    if (!isDefault) {
      return true;
    }

    Long id = (Long)this.getModel().getValue("id");
    Long groupPkValue = (Long)billGroup.getPkValue();
    String clientType = (String)this.getModel().getValue("clienttype");
    DynamicObject bizItem = (DynamicObject)this.getModel().getValue("bizitem");
    QFilter qFilter = new QFilter("billgroup", "=", groupPkValue);
    qFilter.and("clienttype", "=", clientType);
    qFilter.and("isdefault", "=", true);
    // A new record has a null or zero id; a saved record excludes itself so it is not counted as
    // its own duplicate.
    if (id != null && id != 0L) {
      qFilter.and("id", "!=", id);
    }
    // Without a business item the filter ignores bizitem, so any other default for the same bill
    // group and client type conflicts.
    if (bizItem != null) {
      qFilter.and("bizitem", "=", bizItem.getPkValue());
    }
    Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
        "er_invoicepginfo", "id", new QFilter[] {qFilter});

    // Both branches refuse; they differ only in the message naming the clashing fields.
    if (!dynamicObjectMap.isEmpty() && bizItem != null) {
      this.getView().showTipNotification(
          ResManager.loadKDString("已存在其他【单据类型】 + 【业务事项】 + 【客户端类型】且设置为默认的操作，请修改后再提交。",
              "QuickReimburseOpConfigFormPlugin_0", "fi-er-formplugin"));
      return false;
    }
    if (!dynamicObjectMap.isEmpty() && bizItem == null) {
      this.getView().showTipNotification(
          ResManager.loadKDString("已存在其他【单据类型】 + 【客户端类型】且设置为默认的操作，请修改后再提交。",
              "QuickReimburseOpConfigFormPlugin_1", "fi-er-formplugin"));
      return false;
    }
    return true;
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
    super.beforeDoOperation(eventArgs);
    FormOperate operate = (FormOperate)eventArgs.getSource();
    String operateKey = operate.getOperateKey();
    // Only the save operation is validated, and cancelling the event stops it.
    if ("save".equals(operateKey)) {
      boolean pass = this.checkDefaultObj();
      eventArgs.setCancel(!pass);
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String name = e.getProperty().getName();
    switch (name) {
      case "bizitem":
      case "billgroup":
        changeConfigName();break;
      default: break;
    }
  }

  /**
   * 自动生成配置的名称
   *
   */
  private void changeConfigName() {
    DynamicObject bizItem = (DynamicObject)this.getModel().getValue("bizitem");
    DynamicObject billGroup = (DynamicObject)this.getModel().getValue("billgroup");
    StringBuilder bizItemName = new StringBuilder();
    StringBuilder billGroupName = new StringBuilder();
    if (bizItem != null) {
      bizItemName.append(bizItem.getString("name"));
    }
    if (billGroup != null) {
      // Example: business item "Travel" and bill group "Expense" give "Travel（Expense）"; only a
      // bill group gives "Expense", and neither gives an empty name.
      if (bizItem != null) {
        billGroupName.append("（");
        billGroupName.append(billGroup.getString("name"));
        billGroupName.append("）");
      } else {
        billGroupName.append(billGroup.getString("name"));
      }
    }
    this.getModel().setValue("name", new LocaleString(bizItemName.append(billGroupName).toString()));
  }
}
