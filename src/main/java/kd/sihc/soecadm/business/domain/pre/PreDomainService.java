/*
 * After a pre-bill is saved, deletes every attachment in attachmentpanel1 when ismotionmeet is
 * false, removing each one by its uid; bills with ismotionmeet true keep them.
 */
package kd.sihc.soecadm.business.domain.pre;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 前置单据领域服务
 */
public class PreDomainService {

    private PreDomainService() {
    }

    /**
     * 保存后整理附件：不开动议会议的单据不保留会议附件
     */
    public static void attachHandle(DynamicObject bill) {
        if (!bill.getBoolean("ismotionmeet")) {
            AttachmentServiceHelper.getAttachments(bill.getDataEntityType().getName(), bill.getPkValue(), "attachmentpanel1")
                    .forEach(file -> AttachmentServiceHelper.remove(bill.getDataEntityType().getName(), bill.getPkValue(), file.get("uid")));
        }
    }
}
