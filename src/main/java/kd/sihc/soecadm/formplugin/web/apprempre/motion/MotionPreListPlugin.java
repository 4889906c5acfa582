/*
 * Handles the motion list: a hyperlink click reloads the clicked bill, checks the user's right to
 * see it and opens it in a new main tab, while the delete and new operations are screened before
 * they run. Finished motions open in a separate read-only view form after a data-rule check. Other
 * motions open the bill form itself after a business-unit organisation check, and are editable
 * only when the user holds the modify permission. Deletes are capped at 200 selected rows. New
 * must pass a certificate-count check, otherwise a certificate prompt form is shown instead.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.util.CertPromptUtil;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.appremreg.MotionStatusEnum;

public class MotionPreListPlugin extends HRCoreBaseBillList {

    /**
     * Query service used to reload the clicked row, so the checks below work on the stored bill
     * rather than on the list's cell values.
     */
    private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE = ServiceFactory.getService(MotionPreQueryService.class);

    /**
     * Service that performs the data-rule check for finished motions before the view form opens.
     */
    private static final MotionPreService MOTIONPRE_SERVICE = new MotionPreService();

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        IListView view = (IListView) this.getView();
        // 行ID
        long motionBillId = (long) view.getFocusRowPkId();
        // Reloads the bill by primary key; a null result means the row no longer exists, so the
        // default open is cancelled and the user is asked to refresh.
        DynamicObject bill = MOTIONPRE_QUERY_SERVICE.queryDynamicObjectByFilter(new QFilter("id", "=", motionBillId));
        if (bill == null) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "MotionPreListPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
            return;
        }
        // A bill that carries the cannothyperlink property keeps the default hyperlink behaviour;
        // every later path cancels it and opens its own form instead.
        if (bill.containsProperty("cannothyperlink")) {
            return;
        }
        args.setCancel(true);
        // The caption fills %s with the bill number, and the same caption is used by both branches
        // below.
        String caption = ResManager.loadKDString("动议-%s", "MotionListPlugin_3", "sihc-soecadm-formplugin", bill.getString("billno"));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("soecadm_motionpre");
        // The localized display name is used only to fill the permission error messages below.
        String displayName = entityType.getDisplayName().getLocaleValue();
        // 已完成动议的查看权限
        boolean isDone = MotionStatusEnum.MOTION_DONE.getKey().equals(bill.getString("motionstatus"));
        // Finished motions (status equal to MOTION_DONE's key) are checked against the data rule
        // of a fixed permission item; all others are checked by organisation instead.
        if (isDone) {
            boolean hasRight = MOTIONPRE_SERVICE.isHasRight(bill, "soecadm_motionpre",
                    "47150e89000000ac", motionBillId);
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("不能查看。您没有【%s】【查询】的数据规则权限，请联系管理员。", "MotionPreListPlugin_2", "sihc-soecadm-formplugin", displayName));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The view form reads billId from its custom params to load the bill, so the id is
            // passed that way rather than as a pk.
            showParameter.setFormId("soecadm_motionpre_view");
            // The page id joins the list page id, the entity number and the bill id, so each bill
            // gets its own stable page id under this list page.
            showParameter.setPageId(this.getView().getPageId() + "soecadm_motionpre" + motionBillId);
            showParameter.setCustomParam("billId", motionBillId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCaption(caption);
            this.getView().showForm(showParameter);
        } else {
            // 点击超链接BU管控
            boolean hasBURight = AuthorityExternalService.checkOrgPermission(new DynamicObject[]{bill});
            if (!hasBURight) {
                this.getView().showErrorNotification(ResManager.loadKDString("不能查看。您没有【%s】【查询】的数据规则权限，请联系管理员。", "MotionPreListPlugin_2", "sihc-soecadm-formplugin", displayName));
                return;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPageId(this.getView().getPageId() + "soecadm_motionpre" + motionBillId);
            showParameter.setPkId(motionBillId);
            showParameter.setFormId("soecadm_motionpre");
            // The modify-permission result for this app decides the status: EDIT when it is
            // granted, otherwise the status falls back to VIEW.
            boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_motionpre",
                    "4715a0df000000ac");
            showParameter.setStatus(OperationStatus.EDIT);
            if (!modifyPerm) {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            showParameter.setCaption(caption);
            // Marked as having right because the organisation check has already been done above.
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IListView listView = (IListView) this.getView();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // More than 200 selected rows cancels the delete with a tip; exactly 200 still proceeds.
        if (HRStringUtils.equals("delete", operateKey)) {
            int size = listView.getSelectedRows().size();
            if (size > 200) {
                this.getView().showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。", "MotionPreListPlugin_1",
                        "sihc-soecadm-formplugin", 200));
                args.setCancel(true);
            }
        } else if ("new".equals(operateKey)) {
            // For new, the certificate count is verified for this app and the list's bill form; on
            // failure the prompt built from the result is shown and the operation is cancelled.
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            SIHCCertApplicationServiceImpl certApplicationService = ServiceFactory.getService(SIHCCertApplicationServiceImpl.class);
            CertResDTO<String> certResDTO = certApplicationService.verifyCertCount(appId,
                    ((IListView) this.getView()).getBillFormId());
            if (!certResDTO.getSuccess()) {
                FormShowParameter showParameter = CertPromptUtil.getCertCountFormShowParameter(certResDTO.getResult());
                this.getView().showForm(showParameter);
                args.setCancel(true);
            }
        }
    }
}
