// Stand-in for the platform's form view interface: the members that the plug-ins call.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    String getPageId();

    String getEntityId();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String text);

    void showErrorNotification(String text);

    void showSuccessNotification(String text);

    void showMessage(String text);

    void showMessage(String title, String text, MessageTypes type);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void showForm(FormShowParameter parameter);

    void showOperationResult(OperationResult result);

    void download(String url);

    void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setFormTitle(LocaleString title);

    void cacheFormShowParameter();

    void close();

    void updateView(String key);

    void updateView();

    void sendFormAction(IFormView view);

    void returnDataToParent(Object returnData);

    void setReturnData(Object returnData);

    OperationResult invokeOperation(String opKey);

    OperationResult invokeOperation(String opKey, OperateOption option);
}
