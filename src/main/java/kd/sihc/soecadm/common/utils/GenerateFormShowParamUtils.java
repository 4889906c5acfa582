/*
 * Builds parameters that open the platform's operation-result form as a modal dialog, passing the
 * title, the message list and the success flag as custom parameters.
 */
package kd.sihc.soecadm.common.utils;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 生成页面参数
 */
public class GenerateFormShowParamUtils {

    private GenerateFormShowParamUtils() {
    }

    /**
     * 平台的操作结果弹窗：标题与每条信息
     *
     * @param hasSuccess 是否有成功的数据
     */
    public static FormShowParameter generateBosOperationResultFormShowParam(String title, List<String> messages,
            boolean hasSuccess) {
        // Each call builds a new parameter object, so the caller can adjust it before showing it.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_operationresult");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", title);
        showParameter.setCustomParam("messages", messages);
        showParameter.setCustomParam("hasSuccess", hasSuccess);
        return showParameter;
    }
}
