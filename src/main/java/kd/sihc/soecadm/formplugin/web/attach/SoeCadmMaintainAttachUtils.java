/*
 * Attachment records are keyed by a page id made of the caller's page id, an underscore and the
 * data id. openForm gives the popup that page id, and both transfer methods look up bos_attachment
 * by it. transferAttach copies each record's uid and name onto the target entity's panel and then
 * deletes the temporary records, while transferAttach2InvRecord copies them without deleting.
 */
package kd.sihc.soecadm.formplugin.web.attach;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 附件维护：在弹窗中为某条数据上传附件，附件先留在页面（页面id为“当前页面id_数据id”），保存后再转到数据上
 */
public class SoeCadmMaintainAttachUtils {

    private static final HRBaseServiceHelper ATTACHMENT_HELPER = new HRBaseServiceHelper("bos_attachment");

    private SoeCadmMaintainAttachUtils() {
    }

    /**
     * 打开附件维护弹窗
     */
    public static void openForm(IFormView view, Object billId, String entityNumber, String attachPanelKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soecadm_attachmaintain");
        // Example: page id P and bill 42 give P_42, the key that every later lookup for bill 42
        // rebuilds.
        showParameter.setPageId(view.getPageId() + "_" + billId);
        showParameter.setCustomParam("billId", billId);
        showParameter.setCustomParam("entityNumber", entityNumber);
        showParameter.setCustomParam("attachPanelKey", attachPanelKey);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 页面中为这些数据上传的附件转到数据的附件面板上
     */
    public static void transferAttach(String pageId, Set<Object> ids, String entityNumber, String attachPanelKey) {
        for (Object id : ids) {
            QFilter pageFilter = new QFilter("pageid", "=", pageId + "_" + id);
            // The temporary records are read before the delete below, so the list still holds
            // them; an id with no uploads passes an empty list.
            AttachmentServiceHelper.upload(entityNumber, id, attachPanelKey, tempAttachments(pageFilter));
            ATTACHMENT_HELPER.deleteByFilter(new QFilter[]{pageFilter});
        }
    }

    /**
     * 页面中为这些数据上传的附件也存到调查记录的附件字段上（没有调查记录时不存）
     */
    public static void transferAttach2InvRecord(String pageId, Set<Object> ids, Long invrecordId, String attachFieldKey) {
        // Leaves the temporary records in place, so it has to run before transferAttach; once they
        // are deleted there, it finds nothing to copy.
        if (invrecordId == null) {
            return;
        }
        for (Object id : ids) {
            AttachmentServiceHelper.upload("soecadm_invrecord", invrecordId, attachFieldKey,
                    tempAttachments(new QFilter("pageid", "=", pageId + "_" + id)));
        }
    }

    /**
     * Each map holds only uid and name, the shape passed to the platform upload call.
     */
    private static List<Map<String, Object>> tempAttachments(QFilter pageFilter) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject temp : ATTACHMENT_HELPER.loadDynamicObjectArray(new QFilter[]{pageFilter})) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", temp.getString("uid"));
            attachment.put("name", temp.getString("name"));
            attachments.add(attachment);
        }
        return attachments;
    }
}
