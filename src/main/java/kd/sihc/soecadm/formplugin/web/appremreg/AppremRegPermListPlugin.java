/*
 * List plugin for soecadm_appremreg bills that grants access through
 * AppRemRegFormService.isHasRight rather than only through the platform's data permission check.
 * Before any list operation, the selected primary keys, the operation's permission item and the
 * list's bill form id go to isHasRight. A true answer sets skipCheckDataPermission on the
 * operation. A hyperlink click first requires a function permission, then runs the same isHasRight
 * test for the single clicked bill. It either opens that bill in a new tab or shows a data-rule
 * error.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.PageUtils;

/**
 * @Description 任免登记权限放开列表
 */
public class AppremRegPermListPlugin extends HRCoreBaseBillList implements AppRemRegConstants {

    private static final Log LOG = LogFactory.getLog(AppremRegPermListPlugin.class);
    /**
     * One shared service instance serves both the operation handler and the hyperlink handler.
     */
    private static final AppRemRegFormService APPREM_REGFORM_SERVICE = new AppRemRegFormService();

    @Override
    @ExcludeGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Each selected row's primary key is cast to Long when the ids are collected, so the list
        // must use long keys or the cast throws ClassCastException.
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        // 获取列表选择数据
        List<Long> idList = listSelectedData.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toList());
        // 获取权限项
        String permissionItemId = formOperate.getPermissionItemId();

        // 获取单据标识
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        // 有权限时跳过数据权限校验
        boolean hasRight = APPREM_REGFORM_SERVICE.isHasRight(idList, billFormId, permissionItemId, formOperate.getOperateKey());
        // When isHasRight returns false nothing is changed, and the platform's usual data
        // permission check still runs for the operation.
        if (hasRight){
            LOG.info("AppremRegPermListPlugin soecadm_appremreg skipCheckDataPermission");
            formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }
    }

    /**
     * 超链接点击事件
     *
     * @param args 包含所有参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("soecadm_appremreg");
        String displayName = entityType.getDisplayName().getLocaleValue();
        // Only the presence of a field keyed cannothyperlink in the entity metadata is tested, not
        // its value; returning before setCancel leaves the default hyperlink handling in place.
        boolean containsKey = entityType.getAllFields().containsKey("cannothyperlink");
        if (containsKey) {
            // 不允许超链接 true 不允许跳转
            return;
        }
        // From here on the default link handling is cancelled, so each later failure (missing
        // function permission or data rule) leaves the user on the list with only a notification.
        args.setCancel(true);
        IListView listview = (IListView)this.getView();
        long billId = (long)listview.getFocusRowPkId();
        boolean queryPerm =
                PermissionServiceHelper
                        .checkPermission(
                                RequestContext.get().getCurrUserId(),
                                PageUtils.getCheckRightAppId(this.getView().getFormShowParameter(), "soecadm"),
                                "soecadm_appremreg",
                                "47150e89000000ac");
        // The message shown here reports the permission item checked above as the missing query
        // right on the registration bill.
        if (!queryPerm) {
            getView().showErrorNotification(ResManager
                    .loadKDString("无“任免登记单”的“查询”权限，请联系管理员。", "AppremRegPermListPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
            return;
        }

        // 获取单据标识
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        // 判断是否满足数据规则权限
        boolean hasRight = APPREM_REGFORM_SERVICE.isHasRight(Collections.singletonList(billId), billFormId, "47150e89000000ac", null);
        // The rule check passes the query permission item itself and a null operation key, because
        // no list operation is running during a click.
        if (hasRight) {
            // 打开任免登记单页面
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id joins the list page id, form id and bill id; for example, list page "P1"
            // and bill 42 give "P1soecadm_appremreg42".
            showParameter.setPageId(this.getView().getPageId() + "soecadm_appremreg" + billId);
            showParameter.setPkId(billId);
            showParameter.setFormId("soecadm_appremreg");
            showParameter.setStatus(OperationStatus.EDIT);
            // setHasRight(true) is passed because access has already been decided by the function
            // and data-rule checks above.
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }else {
            // 提示
            this.getView().showErrorNotification(ResManager.loadKDString("不能查看。您没有【%s】【查询】的数据规则权限，请联系管理员。",
                    "MotionPreListPlugin_2", "sihc-soecadm-formplugin", displayName));
        }
    }


}
