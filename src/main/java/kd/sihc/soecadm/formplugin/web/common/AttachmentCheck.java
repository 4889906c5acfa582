/*
 * Before a batch entry operation runs, checks every entry row for an attachment. If any row has
 * none, it cancels the operation and shows one tip that names all such rows.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 附件上传校验：批量录入的每一行数据都要有附件（已有的，或在本页面上传的）
 */
public interface AttachmentCheck {

    default void attachmentUploadCheck(IFormView view, BeforeDoOperationEventArgs args) {
        HRBaseServiceHelper attachmentHelper = new HRBaseServiceHelper("bos_attachment");
        List<String> missing = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            Object billId = row.get("activityid");
            // A row passes if a temporary record exists under page id, underscore, activityid (the
            // key SoeCadmMaintainAttachUtils.openForm uses), or if a record is already attached to
            // that id in panel attachmentpanelap.
            QFilter uploaded = new QFilter("pageid", "=", view.getPageId() + "_" + billId)
                    .or(new QFilter("pkid", "=", billId).and("attachmentpanel", "=", "attachmentpanelap"));
            if (attachmentHelper.loadDynamicObjectArray(new QFilter[]{uploaded}).length == 0) {
                missing.add(row.getString("name"));
            }
        }
        if (!missing.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("%s：请上传附件。", "AttachmentCheck_0",
                    "sihc-soecadm-formplugin", String.join("、", missing)));
            args.setCancel(true);
        }
    }
}
