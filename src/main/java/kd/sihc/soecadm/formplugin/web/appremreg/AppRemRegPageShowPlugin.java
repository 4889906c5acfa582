/*
 * Controls what the appointment/removal registration bill page shows, based on its status and
 * field values. beforeBindData first warns about exceeding the licence count when a new bill is
 * created. It then hides a fixed set of panels, and setPageModuleShow and the form service re-show
 * or lock them by bill status. For bills not in status "A" (draft), it also picks which
 * proposed-post and mobilisation controls appear, by their pattern codes. afterBindData sets the
 * title from the person's name, and setTimeLable shows formatted creation and modification times.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.business.util.CertPromptUtil;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.enums.cert.HRCertPromptInfoTypeEnum;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

public class AppRemRegPageShowPlugin extends AbstractFormPlugin implements AppRemRegConstants {

    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {//新增
            //提前验证是否超证
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            // Checks the licence count for this app and entity only when a new bill is being
            // created; editing or viewing existing bills skips the check.
            CertResDTO<String> certResDTO = ((SIHCCertApplicationServiceImpl) ServiceFactory.getService(SIHCCertApplicationServiceImpl.class))
                    .verifyCertCount(appId, getView().getEntityId());
            // A prompt form opens only when the check itself succeeded and its result differs from
            // the NORMAL name; a failed check shows nothing.
            if (certResDTO.getSuccess() && !HRCertPromptInfoTypeEnum.NORMAL.getName().equals(certResDTO.getResult())) {
                FormShowParameter showParameter = CertPromptUtil.getCertCountFormShowParameter(certResDTO.getResult());
                getView().showForm(showParameter);
            }
        }

        // Everything status-dependent is hidden first. setPageModuleShow and the form-service
        // calls then make parts visible again, so this line must run before them.
        getView().setVisible(Boolean.FALSE, new String[]{"isacrpersonnel", "appremtype", "outperpanelap", "appremflowflex",
            "currentinfoflex", "prodismissalflex", "propositionflex", "changepositionflex", "viewinfoflex", "billinfoflex"});

        //页面模块控制显隐
        String billStatus = (String) getView().getModel().getValue("billstatus");
        // The status is read once here. Status "A" (draft) and every other status take different
        // branches in setPageModuleShow.
        this.setPageModuleShow(billStatus);

        APP_REM_REG_FORM_SERVICE.accRemTypeSetVisMust(getView());
        APP_REM_REG_FORM_SERVICE.accAppRemTypeSetVisMust(getView());
        APP_REM_REG_FORM_SERVICE.setIsAcrMustInput(getView());
        APP_REM_REG_FORM_SERVICE.isRecEnter(getView());

        //新增时隐藏发起标签，查看时隐藏提交按钮和分录操作区
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Runs after setPageModuleShow, so these hides win over anything it made visible.
        if (OperationStatus.ADDNEW.equals(status)) {
            getView().setVisible(Boolean.FALSE, new String[]{"initiatelab"});
        } else if (OperationStatus.VIEW.equals(status)) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_presubmit", "aentryentityopflex"});
        }

        //设置时间戳的显示
        setTimeLable();

        // isacrpersonnel为1时不显示变动后岗位信息
        String isAcrpersonel = (String) this.getModel().getValue("isacrpersonnel");
        // Placed after setPageModuleShow so that a "1" here hides the changed-position panel even
        // when entries in centryentity made it visible.
        if (HRStringUtils.equals(isAcrpersonel, "1")) {
            getView().setVisible(Boolean.FALSE, new String[]{"changepositionflex"});
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        String billStatus = (String) getView().getModel().getValue("billstatus");
        //非暂存状态时设置页面标题
        if (!"A".equals(billStatus)) {
            DynamicObject appRemPer = getView().getModel().getDataEntity().getDynamicObject("appremper");
            String title = (appRemPer.get("name") != null) ? appRemPer.getString("name") : "";
            getView().setFormTitle(new LocaleString(ResManager.loadKDString("任免登记单-", "AppRemRegPageShowPlugin_0",
                    "sihc-soecadm-formplugin", new Object[0]) + title));
        }

    }



    /**
     * 设置页面创建和修改的时间戳显示
     */
    private void setTimeLable(){
        //创建时间
        Date createTime = (Date) getModel().getValue("createtime");
        // Both labels are formatted for the soecadm_appremreg entity, using the createtime and
        // modifytime field settings.
        Label createtimelabel = getView().getControl("createtimelabel");
        createtimelabel.setText(HRInteDateTimeUtil.formatDate("soecadm_appremreg", "createtime", createTime));
        //修改时间
        Date modifyTime = (Date) getModel().getValue("modifytime");
        Label modifylabel = getView().getControl("modifytimelabel");
        modifylabel.setText(HRInteDateTimeUtil.formatDate("soecadm_appremreg", "modifytime", modifyTime));
    }

    /**
     * 设置页面模块的显隐
     *
     * @param billStatus 单据状态
     */
    private void setPageModuleShow(String billStatus){
        // Non-draft bills lock the basic-information panels, show the flow, view and bill-info
        // areas with a refresh button, and hide the entry operation area and the empty prompt.
        if (!"A".equals(billStatus)) {
            //不是暂存状态，设置基本信息控件不可编辑
            getView().setEnable(Boolean.FALSE, new String[]{"appremflex", "currentinfoflex", "prodismissalflex", "propositionflex"});
            getView().setVisible(Boolean.TRUE, new String[]{"appremflowflex", "viewinfoflex", "billinfoflex", "bar_refresh"});
            getView().setVisible(Boolean.FALSE, new String[]{"aentryentityopflex", "emptypromptflex", "currentinfoflex"});

            // 存在变动后岗位分录时显示变动后岗位信息
            DynamicObject billObj = this.getModel().getDataEntity(true);
            DynamicObjectCollection cEntryEntity = billObj.getDynamicObjectCollection("centryentity");
            // The changed-position panel is shown only when at least one entry exists in
            // centryentity.
            if (cEntryEntity.size() > 0) {
                getView().setVisible(Boolean.TRUE, new String[]{"changepositionflex"});
            }
            //拟任岗位、任免职务组件的显隐
            setPenMobInfoVis();
            //流程图
            long billId = getView().getModel().getDataEntity().getLong("id");
            //流程状态同步事件
            CloseCallBack closeCallBack = new CloseCallBack(this, "flowflag");
            // Opens the flow view for this bill id. Its closing is reported back under the action
            // id "flowflag".
            APP_REM_REG_FORM_SERVICE.showFlowConfirm(getView(), "billDetail", billId, closeCallBack);

        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_refresh"});
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Draft bills in edit or view mode show the bill information and hide the empty
            // prompt; a draft in add-new mode keeps the prompt.
            if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
                getView().setVisible(Boolean.FALSE, new String[]{"emptypromptflex"});
                getView().setVisible(Boolean.TRUE, new String[]{"billinfoflex"});
            }
        }
    }

    /**
     * 拟任职务、任免职务 组件的显隐
     */
    @ExcludeGeneratedReport
    private void setPenMobInfoVis(){
        //拟任岗位
        Object pPostPattern = getView().getModel().getValue("ppostpattern");
        Object pCompany = getView().getModel().getValue("pcompany");
        String appremType = (String) getModel().getValue("appremtype");
        // The pattern field itself is always hidden; only the control chosen by its code is shown.
        getView().setVisible(Boolean.FALSE, new String[]{"ppostpattern"});
        //公司和方式都不为空，且任免类型不为1
        if(!HRObjectUtils.isEmpty(pCompany) &&( pPostPattern != null && !StringUtils.isEmpty(pPostPattern.toString()) )&& !HRStringUtils.equals(appremType,"1")){
            getView().setVisible(Boolean.TRUE, new String[]{"penpositionflex"});
            getView().setVisible(Boolean.FALSE, new String[]{"pstposition","pposition","pjob"});
            if("0".equals(pPostPattern.toString())){
                getView().setVisible(Boolean.TRUE, new String[]{"pstposition"});
            }else if("1".equals(pPostPattern.toString())){
                getView().setVisible(Boolean.TRUE, new String[]{"pposition"});
            }else{
                getView().setVisible(Boolean.TRUE, new String[]{"pjob"});
            }
        }else{
            getView().setVisible(Boolean.FALSE, new String[]{"penpositionflex"});
        }

        //任免职务
        Object mPostPattern = getView().getModel().getValue("mpostpattern");
        getView().setVisible(Boolean.FALSE, new String[]{"mpostpattern"});
        // The mobilisation panel follows the same code mapping as above, but it only needs a
        // non-empty mpostpattern, with no company or appremtype condition.
        if( mPostPattern != null && !StringUtils.isEmpty(mPostPattern.toString())){
            getView().setVisible(Boolean.TRUE, new String[]{"mobilizeflex"});
            getView().setVisible(Boolean.FALSE, new String[]{"mstposition","mposition","mjob"});
            if("0".equals(mPostPattern.toString())){
                getView().setVisible(Boolean.TRUE, new String[]{"mstposition"});
            }else if("1".equals(mPostPattern.toString())){
                getView().setVisible(Boolean.TRUE, new String[]{"mposition"});
            }else{
                getView().setVisible(Boolean.TRUE, new String[]{"mjob"});
            }
        }else{
            getView().setVisible(Boolean.FALSE, new String[]{"mobilizeflex"});
        }
    }
}
