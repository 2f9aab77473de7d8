// Stand-in for the host platform: a form's view as plug-ins see it.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** A form's view: its model, page cache, controls and show parameter, and what it shows. */
public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    <T extends FormShowParameter> T getFormShowParameter();

    void cacheFormShowParameter();

    String getPageId();

    String getEntityId();

    String getFormId();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    void createControlIndex(List<Control> controls);

    <T> T getService(Class<T> type);

    <T> void addService(Class<T> type, T service);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateView(String key, int rowIndex, int parentRowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener callBack);

    void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showErrMessage(String message, String detail);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showTipNotification(String message, List<MessageBoxLink> links, ConfirmCallBackListener callBack);

    void showTipNotification(String message, Integer duration, List<MessageBoxLink> links, ConfirmCallBackListener callBack);

    void showErrorNotification(String message);

    void showErrorNotification(String message, List<MessageBoxLink> links, ConfirmCallBackListener callBack);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames, String customValue);

    void showFieldTip(FieldTip tip);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void addClientCallBack(String name);

    void addClientCallBack(String name, int milliseconds);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    Object getActionResult();

    void sendFormAction(IFormView view);

    void close();
}
