/*
 * Shows a dispatch batch's attachments once the form's data is bound. It reads a batch id from the
 * form's custom parameters, loads that batch through the query service, and reads two flags from
 * it: isoutmsgtmpl and outmsgoa. These flags choose which attachment form,
 * soecadm_dispbatchdirect, soecadm_dispbatchnooa or soecadm_dispbatchoa, both attachment panels
 * are filled from. The base afterBindData runs first, so this binding comes after it.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soecadm.business.queryservice.disp.DispBatchQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * 派遣附件页面插件
 */
public class DispAttachmentEdit extends HRDataBaseEdit {

    /**
     * The query service is fetched from the factory once, when the plugin instance is created, and
     * is reused by every afterBindData call.
     */
    private final DispBatchQueryService dispBatchQueryService = ServiceFactory.getService(DispBatchQueryService.class);

    @Override
    public void afterBindData(EventObject args) {
        super.afterBindData(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        // With no custom parameters there is no batch id to look up, so both panels keep whatever
        // the base binding gave them.
        if(customParams.isEmpty()) {
            return;
        }

        // 获取业务传来的参数，并读取对应的附件
        Long dispBatchId = (Long) customParams.get("paramDispBatchId");
        //根据派遣批次获取附件触发表单
        DynamicObject dispBatch = dispBatchQueryService.queryDispBatchById(dispBatchId);
        // Stops if the batch is not found or has no outmsgoa property, since the getBoolean reads
        // below need the batch and that field.
        if(HRObjectUtils.isEmpty(dispBatch)
                || !dispBatch.containsProperty("outmsgoa")) {
            return;
        }
        boolean outmsgtmpl = dispBatch.getBoolean("isoutmsgtmpl");
        boolean outmsgoa = dispBatch.getBoolean("outmsgoa");
        //如果单据不关联待外派人员消息提醒 则拿“soecadm_dispbatchdirect” 不论outmsgoa 是否为true
        if (!outmsgtmpl) {
            //隐藏attachmentpanelapn，只展示attachmentpanelap
            this.getView().setVisible(Boolean.FALSE, "attachmentpanelapn");
            // Attachments are looked up by form id, batch id and panel key, so the same batch id
            // serves as the key in all three attachment forms.
            List<Map<String, Object>> attachmentPanelAp = AttachmentServiceHelper.getAttachments("soecadm_dispbatchdirect", dispBatchId, "attachmentpanelap");
            AttachmentPanel panel = this.getControl("attachmentpanelap");
            panel.bindData(attachmentPanelAp);
            return;
        }
        //如果单据关联待外派人员消息提醒 根据 outmsgoa 区分OA 否OA
        if (!outmsgoa) {
            //非OA 则拿"soecadm_dispbatchnooa"附件对象
            List<Map<String, Object>> attachmentPanelApn = AttachmentServiceHelper.getAttachments("soecadm_dispbatchnooa", dispBatchId, "attachmentpanelapn");
            // Example: isoutmsgtmpl true and outmsgoa false fill both panels from
            // soecadm_dispbatchnooa, each with its own panel key.
            AttachmentPanel panelN = this.getControl("attachmentpanelapn");
            panelN.bindData(attachmentPanelApn);
            List<Map<String, Object>> attachmentPanelAp = AttachmentServiceHelper.getAttachments("soecadm_dispbatchnooa", dispBatchId, "attachmentpanelap");
            AttachmentPanel panel = this.getControl("attachmentpanelap");
            panel.bindData(attachmentPanelAp);
        } else {
            //OA 则拿"soecadm_dispbatchoa"附件对象
            List<Map<String, Object>> attachmentPanelApn = AttachmentServiceHelper.getAttachments("soecadm_dispbatchoa", dispBatchId, "attachmentpanelapn");
            // With both flags true, both panels are filled from soecadm_dispbatchoa instead.
            AttachmentPanel panelN = this.getControl("attachmentpanelapn");
            panelN.bindData(attachmentPanelApn);
            List<Map<String, Object>> attachmentPanelAp = AttachmentServiceHelper.getAttachments("soecadm_dispbatchoa", dispBatchId, "attachmentpanelap");
            AttachmentPanel panel = this.getControl("attachmentpanelap");
            panel.bindData(attachmentPanelAp);
        }
    }
}
