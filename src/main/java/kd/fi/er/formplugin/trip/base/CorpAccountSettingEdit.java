/*
 * Edit plugin for the corporate account setting form, whose entryentity rows hold main and sub
 * account data. Changing a row's main account name, related org or sub-account name clears that
 * row's generation time. Newly added rows copy the main account name from the row above the first
 * added row. The save_subaccount operation needs at least one selected row. After it succeeds, the
 * selected rows go to CorpAccountSettingUtils.generateCorpAccount, the form is saved, the grid is
 * redrawn and the result is shown. A toolbar button opens the sub-account list page.
 */
package kd.fi.er.formplugin.trip.base;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.CorpAccountSettingUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

public class CorpAccountSettingEdit extends AbstractBasePlugIn {

    private static Log logger = LogFactory.getLog(CorpAccountSettingEdit.class);

    private StringBuffer operationInfos = new StringBuffer();

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // bar_viewaccount opens the er_corpusersubaccount page with a localized caption; any
            // other item key is ignored.
            case "bar_viewaccount":
                FormModel formModel = new FormModel("er_corpusersubaccount", ResManager.loadKDString("携程人员子账户", "CorpAccountSettingEdit_0", "fi-er-formplugin", new Object[0]), "0");
                ShowPageUtils.showPage(formModel, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {

            case "mainaccountname":
            case "accountrelorg":
            case "subaccountname":
                //清空生成时间
                getModel().setValue("generatetimestr", null, e.getChangeSet()[0].getRowIndex());
                getModel().setValue("generatetime", null, e.getChangeSet()[0].getRowIndex());
                break;
            default:
                break;

        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IDataModel model = this.getModel();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        int rowIndex = rowDataEntities[0].getRowIndex();
        // The source row is the one just before the first new row, clamped at 0; e.g. rows added
        // at index 3 copy from row 2, while a row added at index 0 copies its own value.
        rowIndex = Math.max(0, rowIndex - 1);
        String mainaccountname = (String) model.getValue("mainaccountname", rowIndex);
        for (RowDataEntity entry : rowDataEntities) {
            model.setValue("mainaccountname", mainaccountname, entry.getRowIndex());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if ("save_subaccount".equals(source.getOperateKey())) {
            EntryGrid tripentry = getControl("entryentity");
            int[] selectRows = tripentry.getSelectRows();
            // Cancelling here stops the operation before it runs, so afterDoOperation never
            // handles an empty selection.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条主/子账户信息。", "CorpAccountSettingEdit_10", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        if ("save_subaccount".equals(operateKey) && opResult.isSuccess()) {
            IDataModel model = getModel();
            EntryGrid tripentry = getControl("entryentity");
            int[] selectRowIndexes = tripentry.getSelectRows();
            DynamicObjectCollection subAccountEntry = model.getEntryEntity("entryentity");

            //选中行
            List<DynamicObject> subAccountList = Lists.newArrayListWithExpectedSize(subAccountEntry.size());
            List<Integer> selectRows = Lists.newArrayListWithExpectedSize(subAccountEntry.size());
            // Each selected grid index picks the matching row from the entry collection, and the
            // indexes are kept in a parallel list in the same order.
            for (int index : selectRowIndexes) {
                subAccountList.add(subAccountEntry.get(index));
                selectRows.add(index);
            }
            // A bar_savesubaccount flag is placed in the action-local cache before generation, so
            // code that reads that cache during this action can see it.
            ActionLocalCache.get().put("bar_savesubaccount", true);
            // The returned string is shown as the main text of the message below.
            String operationResult = CorpAccountSettingUtils.generateCorpAccount(subAccountList, selectRows, subAccountEntry, Boolean.FALSE);
            this.getView().invokeOperation("save");
            this.getView().updateView("entryentity");
            //展示结果
            this.getView().showMessage(operationResult, operationInfos.toString(), MessageTypes.Default);
        }
    }
}
