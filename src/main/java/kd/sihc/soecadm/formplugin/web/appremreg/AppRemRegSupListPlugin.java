/*
 * List plugin for the supplementary entry of soecadm_appremreg bills, routing two actions to the
 * soecadm_appremreg_sup form. Clicking the link of a row that QUERY_SERVICE reports as an added
 * record with appremstatus "A" opens that bill in the supplementary form, in edit or view status
 * depending on a permission check. Other rows keep the default link handling. After a successful
 * addrecord operation it checks the application's certificate count. It then either shows the
 * certificate prompt or opens a blank supplementary form, preset with the list's organisation when
 * exactly one is filtered.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.util.CertPromptUtil;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * @Description 任免登记-补录 列表插件
 */
public class AppRemRegSupListPlugin extends HRCoreBaseBillList implements AppRemRegConstants {

    private static final AppRemRegQueryService QUERY_SERVICE = ServiceFactory.getService(
            AppRemRegQueryService.class);

    /**
     * 超链接点击事件
     *
     * @param args 包含所有参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        super.billListHyperLinkClick(args);

        Object primaryKey = getFocusRowPkId();
        // The focused row's key is cast to Long, so the list is expected to use long keys; when no
        // info is found the method returns without cancelling, leaving the default hyperlink
        // behaviour.
        DynamicObject appRemRegInfo = QUERY_SERVICE.getAppRemRegInfo((Long)primaryKey);
        if (ObjectUtils.isEmpty(appRemRegInfo)){
            return;
        }
        // 是否新增记录
        boolean isAddRecord = appRemRegInfo.getBoolean("isaddrecord");
        // 任免审批状态
        String appRemStatus  = appRemRegInfo.getString("appremstatus");
        //当超链接为新增记录时
        if (isAddRecord && HRStringUtils.equals(appRemStatus, "A")){
            // Cancelling stops the default link handling so that only the supplementary form opens
            // for this row.
            args.setCancel(true);
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.setFormId("soecadm_appremreg_sup");
            formShowParameter.setPkId((Long)primaryKey);
            // The page id is built by PageUtils from the bill key, the app, the form id and the
            // list's root page id, so it is tied to this particular bill.
            formShowParameter.setPageId(PageUtils.getPageId(primaryKey.toString(),"soecadm","soecadm_appremreg_sup",getView().getFormShowParameter().getRootPageId()) );
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // 校验当前用户是否有编辑权限
            boolean edit = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm", "soecadm_appremreg_sup", "4715a0df000000ac");
            // Users holding the permission item checked above get edit status; everyone else can
            // only view the record.
            if (edit){
                formShowParameter.setStatus(OperationStatus.EDIT);
            }else {
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
            getView().showForm(formShowParameter);

        }
    }

    /**
     * 操作后事件
     *
     * @param args 操作事件参数
     * @see AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals(operateKey,"addrecord")){
            if (args.getOperationResult().isSuccess()){
                String appId = AppMetadataCache.getAppInfo("soecadm").getId();
                IListView listView = (IListView) getView();
                String fullName = listView.getBillFormId();
                SIHCCertApplicationServiceImpl certApplicationService = (SIHCCertApplicationServiceImpl) ServiceFactory.getService(SIHCCertApplicationServiceImpl.class);
                CertResDTO<String> certResDTO = certApplicationService.verifyCertCount(appId, fullName);
                // On failure the certificate service's result is handed to CertPromptUtil to build
                // the prompt form, and no supplementary form is opened.
                if (!certResDTO.getSuccess()){
                    FormShowParameter showParameter = CertPromptUtil.getCertCountFormShowParameter(certResDTO.getResult());
                    getView().showForm(showParameter);
                }else {
                    BaseShowParameter formShowParameter = new BaseShowParameter();
                    formShowParameter.setFormId("soecadm_appremreg_sup");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    ControlFilters filters = ((IListView) getView()).getControlFilters();
                    List<Object> filter = filters.getFilter("org.id");
                    // Only a single org.id filter value is forwarded: a list filtered to org 1001
                    // passes "1001" as SELECT_ORG_ID, while zero or several selected organisations
                    // pass nothing.
                    if (filter.size() == 1){
                        String id = filter.get(0).toString();
                        if (HRStringUtils.isNotEmpty(id)){
                            formShowParameter.setCustomParam("SELECT_ORG_ID",id);
                        }
                    }
                    getView().showForm(formShowParameter);
                }
            }
        }
    }
}
