/*
 * Edit form for trip types that allows at most one default type per creating organization.
 * beforeDoOperation, for a Save operation, passes the entity's createorg and primary key to
 * validateDefalutDataIsOnlyOne and cancels the save when that returns false. That method looks for
 * other records of the same entity marked default in the same organization and, if any exist,
 * shows the organization name and their numbers. After a successful save the view closes.
 * initialize also registers item clicks on the "tbmain" toolbar.
 */
package kd.fi.er.formplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 差旅类型编辑界面
 */
public class TripTypeEdit extends AbstractBasePlugIn {
    /**
     * Field key of the default flag, used both to read the current record and to filter the query.
     */
    private static final String IS_DEFAULT = "default";

    /**
     * Field key of the creating organization, read from the record and used in the query filter.
     */
    private static final String CREATEORG = "createorg";

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The view closes only on a successful save, so a failed save keeps the form open with its
        // errors.
        if ("save".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
            IOperationResult result = afterDoOperationEventArgs.getOperationResult();
            if(result.isSuccess()) {
                getView().close();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 保存时限制同一组织下只能有一个默认出差类型
        Object op = args.getSource();
        // The operation object's type is checked here, not the operate key, so every Save
        // operation is validated.
        if (op instanceof Save) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            boolean flag = validateDefalutDataIsOnlyOne(dataEntity.getDynamicObject(CREATEORG), dataEntity.getPkValue());
            // 只有当出差类型只能有一条，当前默认的类型可以保存成功
            if (!flag){
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("".equalsIgnoreCase(propName)) { //保存标识已修改状态

            getView().showMessage(ResManager.loadKDString("是否保存修改项", "TripTypeEdit_0", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * 校验当前编辑的是否为默认类型，如果是的话，则判断当前组织下，是否已经存在一个默认类型
     * 不存在的话，允许保存；存在的话，提示消息，并且终止保存操作
     *
     * @return 是否允许保存
     */
    protected boolean validateDefalutDataIsOnlyOne(Object org, Object currentPk) {
        // Starts as true, so a non-default type, or a default type with no other default in its
        // organization, is saved.
        boolean isALLow = true;
        DynamicObject dataEntity = getModel().getDataEntity(true);
        boolean isCurrentDefault = dataEntity.getBoolean(IS_DEFAULT);
        // 当前的类型不是默认类型，允许保存
        if (isCurrentDefault) {
            // 如果组织是空的话，就默认取当前登录者的默认公司
            Object creatOrgId = ErCommonUtils.getPk(org);
            // When the record has no organization, the current user's company is used for the
            // uniqueness check.
            if (creatOrgId == null) {
                creatOrgId = CommonServiceHelper.getCompanyIdByUserId(
                        CommonServiceHelper.getCurrentUserID());
            }
            QFilter tripTypeFilter = new QFilter(CREATEORG, "=", creatOrgId);
            tripTypeFilter = tripTypeFilter.and(IS_DEFAULT, "=", true);
            // Excluding the current primary key lets an existing default type be saved again
            // without clashing with itself.
            tripTypeFilter = tripTypeFilter.and("id", "!=", currentPk);

            // The entity id of this form is used, so only records of the same trip-type entity are
            // compared.
            DynamicObject[] types = BusinessDataServiceHelper.load(getView().getEntityId(), "id,number,createorg,default", new QFilter[] {tripTypeFilter});

            if (types.length > 0) {
                // The filter fixes the organization, so the first match's organization name stands
                // for all matches.
                String orgName = types[0].getDynamicObject(CREATEORG).getString("name");
                // Blank numbers are dropped; for matches numbered "T01" and "", only "T01" is
                // listed.
                List<String> numberList = Arrays.asList(types).stream().filter(type -> StringUtils.isNotEmpty(type.getString("number"))).map(type -> type.getString("number")).collect(Collectors.toList());

                // For example, organization X with defaults "T01" and "T02" yields
                // "X已存在默认的出差类型，其编号值为T01,T02。".
                String format = String.format(ResManager.loadKDString("%1$s已存在默认的出差类型，其编号值为%2$s", "TripTypeEdit_1", "fi-er-formplugin", new Object[0]),
                        orgName,
                        StringUtils.join(numberList,",") + "。");
                this.getView().showTipNotification(format);

                isALLow = false;
            }
        }
        return isALLow;
    }
}
