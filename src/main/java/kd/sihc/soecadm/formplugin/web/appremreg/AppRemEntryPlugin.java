/*
 * Drives the appointment and removal registration form by reacting to field edits, narrowing
 * lookup (F7) dialogs and guarding entry operations, so that the proposed-appointment entry
 * (aentryentity), the removal entry (rentryentity) and the current-post entry (ientryentity) stay
 * consistent. Choosing an employee or cadre file clears and rebuilds the removal and current-post
 * entries and attaches a reminder tip built from organisation-process data. Within a
 * proposed-appointment row, picking a company, org or position cascades into the other fields.
 * Page-cache flags keyed by field name plus row index mark writes made by the plugin itself, so
 * the handler each write triggers skips its own clearing logic. When exactly one candidate exists,
 * appointment types, reason groups, job levels and grades are filled in automatically.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.service.config.AppConfigService;
import kd.sdk.sihc.soecadm.business.service.orgProcess.OrgProcessDomainService;
import kd.sdk.sihc.soecadm.dto.OrgProcessDTO;
import kd.sdk.sihc.soecadm.enums.PostPatterEnum;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.external.PersonExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegOperateService;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.business.domain.process.OrgProcessHandleDomainService;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.FormBizChangeUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>描述：任免登记表单插件</p>
 */
public class AppRemEntryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AppRemRegConstants {
    private static final Log LOG = LogFactory.getLog(AppRemEntryPlugin.class);
    /**
     * Form-level service used for the employee license check, removal-entry visibility and entry
     * rebuilding; being static, one instance serves every form opened with this plugin.
     */
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE =
            ServiceFactory.getService(AppRemRegFormService.class);
    private static final AppRemRegOperateService APP_REM_REG_OPERATE_SERVICE =
            kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(AppRemRegOperateService.class);
    /**
     * Supplies the live organisation-process lookup per employee and turns process records into
     * the reminder text shown by initOrgProcess.
     */
    private static final OrgProcessHandleDomainService ORGPROCESS_HANDLEDOMAIN_SERVICE =
            kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(OrgProcessHandleDomainService.class);
    /**
     * Provides the configured reminder rule; initOrgProcess reads stored reminder data for a saved
     * bill only when this rule is "2".
     */
    private static final AppConfigService APPCONFIG_SERVICE = ServiceFactory.getService(AppConfigService.class);
    private static final OrgProcessDomainService ORGPROCESS_DOMAIN_SERVICE =
            ServiceFactory.getService(OrgProcessDomainService.class);
    /**
     * Returns appointment types for a category code; the plugin passes "1" for
     * proposed-appointment fields and "2" for removal fields, and a single result is used as a
     * default value.
     */
    private static final AppointTypeQueryService APPOINT_TYPE_QUERY_SERVICE =
            ServiceFactory.getService(AppointTypeQueryService.class);
    /**
     * Returns reason groups for the same category codes as the appointment-type service; a single
     * result is likewise used as a default.
     */
    private static final ApptReasonGroupQueryService APPT_REASON_GROUP_QUERY_SERVICE =
            ServiceFactory.getService(ApptReasonGroupQueryService.class);
    /**
     * Keys of the add and delete buttons of the proposed-appointment entry, registered for clicks
     * in registerListener.
     */
    public static final String AENTRYENTITY_NEW = "aentryentity_new";
    public static final String AENTRYENTITY_DEL = "aentryentity_del";
    /**
     * Page-cache key prefixes; with the row index appended, they mark that acompany (1) or aorg
     * (2) is about to be written by this plugin, so the matching branch of propertyChanged removes
     * the flag and skips clearing the dependent fields.
     */
    public static final String IS_WRITE_BACK_1 = "isWriteBack1";
    public static final String IS_WRITE_BACK_2 = "isWriteBack2";
    private static final AppRemRegService APP_REM_REG_SERVICE =
            kd.sihc.soecadm.business.servicehelper.ServiceFactory.getService(AppRemRegService.class);
    /**
     * Supplies the employee's appointment/removal relations, already sorted, which
     * initEntryEntityWithSeparate copies into both removal-related entries.
     */
    private static final MotionPreService MOTION_PRE_SERVICE =
            ServiceFactory.getService(MotionPreService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        addClickListeners(new String[]{AENTRYENTITY_NEW, AENTRYENTITY_DEL});
        // F7事件
        BasedataEdit aCompany = (BasedataEdit)this.getView().getControl("acompany");
        aCompany.addBeforeF7SelectListener(this);
        BasedataEdit aOrg = (BasedataEdit)this.getView().getControl("aorg");
        aOrg.addBeforeF7SelectListener(this);
        BasedataEdit aPosition = (BasedataEdit)this.getView().getControl("aposition");
        aPosition.addBeforeF7SelectListener(this);
        BasedataEdit aStdPosition = (BasedataEdit)this.getView().getControl("astposition");
        aStdPosition.addBeforeF7SelectListener(this);
        BasedataEdit aJob = (BasedataEdit)this.getView().getControl("ajob");
        aJob.addBeforeF7SelectListener(this);
        BasedataEdit aJobLevel = (BasedataEdit)this.getView().getControl("ajoblevel");
        aJobLevel.addBeforeF7SelectListener(this);
        // Batch fill is switched off for job level and grade, the two lookups whose choices
        // JobSelectDomainService narrows for the focused row.
        aJobLevel.setF7BatchFill(false);
        BasedataEdit aJobGrade = (BasedataEdit)this.getView().getControl("ajobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
        aJobGrade.setF7BatchFill(false);
        BasedataEdit rAppointType = this.getView().getControl("rappointtype");
        rAppointType.addBeforeF7SelectListener(this);
        BasedataEdit aAppointType = this.getView().getControl("aappointtype");
        aAppointType.addBeforeF7SelectListener(this);
        BasedataEdit rApptReasonGroup = this.getView().getControl("rapptreasongroup");
        rApptReasonGroup.addBeforeF7SelectListener(this);
        BasedataEdit aApptReasonGroup = this.getView().getControl("aapptreasongroup");
        aApptReasonGroup.addBeforeF7SelectListener(this);

        // 干部档案
        BasedataEdit cadreEdit = (BasedataEdit)this.getView().getControl("cadrefile");
        cadreEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 按岗位模式显示列
        iEntryEntityVisible();
        // 拟免去分录显隐
        APP_REM_REG_FORM_SERVICE.rEntryEntityVisible(getView());
        // 按岗位模式设置必填
        setFieldMustInput();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("aentryentity");
        // A new or emptied bill gets one blank row so the user always has a row to fill;
        // afterDoOperation repeats this after save.
        if (entryEntity == null || entryEntity.isEmpty()) {
            getModel().batchCreateNewEntryRow("aentryentity", 1);
        }
        // 事务类型
        String appRemRegAffairstype = APP_REM_REG_SERVICE.getAppRemRegAffairstype(this.getModel().getDataEntity(true));
        this.getModel().setValue("affairstype", appRemRegAffairstype);
        FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), new String[]{"affairstype"});
        // 任职提醒
        initOrgProcess(Boolean.FALSE);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        // 非挂职兼职的拟免去行，任免类型与任免事由组不可编辑
        setREntryEnable();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if(HRStringUtils.equals(operateKey, "save")){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("aentryentity");
            // isaddrecord is cast and unboxed directly, so the field must hold a non-null boolean
            // or this throws.
            boolean isAddRecord = (boolean)this.getModel().getValue("isaddrecord");
            if (!isAddRecord && (entryEntity == null || entryEntity.isEmpty())) {
                getModel().batchCreateNewEntryRow("aentryentity", 1);
            }
        }
        else if(HRStringUtils.equals(operateKey, "newentry")){
            setEntryAppRemTypeAndAppRemReasonWhenOnlyOne();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String name = args.getProperty().getName();
        DynamicObjectCollection iEntryEntity = this.getModel().getEntryEntity("ientryentity");
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("aentryentity");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("aentryentity");
        // A new employee first clears old tips and must then pass the license check. On failure,
        // employee and cadrefile are both cleared; those writes raise this handler again with
        // empty values, which empties the removal and current-post entries without rebuilding
        // them.
        if ("employee".equals(name)) {
            BasedataEdit employeeEdit = (BasedataEdit)this.getView().getControl("employee");
            employeeEdit.hideTips();
            BasedataEdit cadreEdit = (BasedataEdit)this.getView().getControl("cadrefile");
            cadreEdit.hideTips();
            // An empty employee skips the check but still reaches initEntryEntity, which then only
            // deletes the removal and current-post rows and returns.
            if (!HRObjectUtils.isEmpty(this.getModel().getValue("employee"))) {
                // 人员
                DynamicObject employee = (DynamicObject)this.getModel().getValue("employee");
                // 选择待任免人员
                String optName = ResManager.loadKDString("选择待任免人员", "AppRemEntryPlugin_7",
                    "sihc-soecadm-formplugin", new Object[0]);
                // 应用
                String appId = AppMetadataCache.getAppInfo("soecadm").getId();
                // 人员许可校验
                boolean verifyResult =
                        APP_REM_REG_FORM_SERVICE.verifyCertByEmployee(getView(), appId, getView().getEntityId(), employee,
                                optName);
                if (!verifyResult) {
                    this.getModel().setValue("employee", null);
                    this.getModel().setValue("cadrefile", null);
                    return;
                }
            }
            // 人员变了，重新初始化分录
            initEntryEntity();
            // 调取任职提醒
            initOrgProcess(Boolean.TRUE);
        } else if (HRStringUtils.equals("isremjob", name)) {
            // 是否挂职兼职
            if (args.getChangeSet()[0].getNewValue() != null) {
                if (!HRStringUtils.equals("1", args.getChangeSet()[0].getNewValue().toString())) {
                    // 非挂职兼职，将拟免去的任免类型置灰不可编辑并且值为空
                    this.getView().setEnable(Boolean.FALSE, args.getChangeSet()[0].getRowIndex(),
                        new String[] {"rappointtype"});
                    this.getView().setEnable(Boolean.FALSE, args.getChangeSet()[0].getRowIndex(),
                        new String[] {"rapptreasongroup"});
                    this.getModel().setValue("rappointtype", null);
                    this.getModel().setValue("rapptreasongroup", null);
                } else {
                    this.getView().setEnable(Boolean.TRUE, args.getChangeSet()[0].getRowIndex(),
                        new String[] {"rappointtype"});
                    this.getView().setEnable(Boolean.TRUE, args.getChangeSet()[0].getRowIndex(),
                        new String[] {"rapptreasongroup"});
                    // 2-免去
                    DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("2");
                    DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("2");
                    // 当免去类型只存在一个时默认带出该类型值
                    if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                        this.getModel().setValue("rappointtype", appointType[0].get("id"), args.getChangeSet()[0].getRowIndex());
                    }
                    // 当免去任免事由组存在一个时默认带出该类型值
                    if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                        this.getModel().setValue("rapptreasongroup", apptReasonGroup[0].get("id"), args.getChangeSet()[0].getRowIndex());
                    }
                }
            }
        } else if ("acompany".equals(name)) {
            // 任命单位
            if (!HRStringUtils.isEmpty(this.getPageCache().get("acompany" + currentRowIndex))) {
                this.getPageCache().remove("acompany" + currentRowIndex);
                return;
            }

            // A write-back from the aorg branch (isWriteBack1+row) is consumed and returns, and
            // any non-empty isAddRecord cache entry also returns. Only a manual company change
            // therefore clears the row's org, position and standard position, which all depend on
            // the company.
            String isWriteBack1 = this.getView().getPageCache().get(IS_WRITE_BACK_1 + currentRowIndex);
            String isAddRecord = this.getView().getPageCache().get("isAddRecord");
            if (isWriteBack1 != null) {
                // 回写单位时，清空页面缓存
                this.getView().getPageCache().remove(IS_WRITE_BACK_1 + currentRowIndex);
                return;
            } else if (!HRStringUtils.isEmpty(isAddRecord)) {
                return;
            }
            this.getModel().setValue("aorg", null, currentRowIndex);
            this.getModel().setValue("aposition", null, currentRowIndex);
            this.getModel().setValue("astposition", null, currentRowIndex);
        } else if ("aorg".equals(name)) {
            // 岗位所属组织
            if (!HRStringUtils.isEmpty(this.getPageCache().get("aorg" + currentRowIndex))) {
                this.getPageCache().remove("aorg" + currentRowIndex);
                return;
            }

            String isWriteBack2 = this.getView().getPageCache().get(IS_WRITE_BACK_2 + currentRowIndex);
            String isAddRecord = this.getView().getPageCache().get("isAddRecord");
            // On a manual org change, position and standard position are cleared. On a write-back
            // from isPositionRepeat they are kept and the isWriteBack2 flag is consumed. Example:
            // picking a position in row 2 puts isWriteBack2 plus "2" and writes aorg, so this
            // branch removes that key instead of clearing the position just chosen.
            if (isWriteBack2 == null && HRStringUtils.isEmpty(isAddRecord)) {
                // 手工选择组织时
                this.getModel().setValue("aposition", null, currentRowIndex);
                this.getModel().setValue("astposition", null, currentRowIndex);
            }else{
                // 清空页面缓存
                this.getView().getPageCache().remove(IS_WRITE_BACK_2 + currentRowIndex);
            }
            // 岗位模式或单位为空时，带出组织所属单位
            DynamicObject aCompany = aEntryEntity.get(currentRowIndex).getDynamicObject("acompany");
            if ("1".equals(this.getModel().getValue("apostpattern")) || aCompany == null) {
                this.getView().getPageCache().put(IS_WRITE_BACK_1 + currentRowIndex, "1");
                DynamicObject aOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("aorg");
                if (aOrg != null) {
                    this.getModel().setValue("acompany", aOrg.getDynamicObject("company"), currentRowIndex);
                }
            }
            // 判断是否为职务方式 且 岗位所属组织与职务重复
            isJobRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            // 判断是否为参考岗位 且 岗位所属组织与参考岗位重复
            isStdPositionRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
        } else if ("apostpattern".equals(name)) {
            // 拟任职务-岗位模式
            if (!HRStringUtils.isEmpty(this.getPageCache().get("apostpattern"))) {
                this.getPageCache().remove("apostpattern");
                return;
            }

            // 岗位模式变更时，重置拟任职务分录
            this.getModel().deleteEntryData("aentryentity");
            getModel().batchCreateNewEntryRow("aentryentity", 1);
            setEntryAppRemTypeAndAppRemReasonWhenOnlyOne();
            setFieldMustInput();
        } else if ("appremmethod".equals(name)) {
            // 拟任职务-任免方式
            if (!HRStringUtils.isEmpty(this.getPageCache().get("appremmethod"))) {
                this.getPageCache().remove("appremmethod");
                return;
            }

            this.getModel().deleteEntryData("aentryentity");
            getModel().batchCreateNewEntryRow("aentryentity", 1);
            setEntryAppRemTypeAndAppRemReasonWhenOnlyOne();
        } else if ("aposition".equals(name)) {
            // 拟任职务-岗位
            if (!HRStringUtils.isEmpty(this.getPageCache().get("aposition" + currentRowIndex))) {
                this.getPageCache().remove("aposition" + currentRowIndex);
                return;
            }

            this.getModel().setValue("ajoblevel", null, currentRowIndex);
            this.getModel().setValue("ajobgrade", null, currentRowIndex);

            isPositionRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            // 可选职级/职等只有一个时默认带出
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("astposition".equals(name)) {
            // 拟任职务-参考岗位
            if (!HRStringUtils.isEmpty(this.getPageCache().get("astposition" + currentRowIndex))) {
                this.getPageCache().remove("astposition" + currentRowIndex);
                return;
            }

            // 判断是否为参考岗位 且 岗位所属组织与参考岗位重复
            isStdPositionRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            // 可选职级/职等只有一个时默认带出
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("ajob".equals(name)) {
            // 拟任职务-职务
            if (!HRStringUtils.isEmpty(this.getPageCache().get("ajob" + currentRowIndex))) {
                this.getPageCache().remove("ajob" + currentRowIndex);
                return;
            }

            this.getModel().setValue("ajoblevel", null, currentRowIndex);
            this.getModel().setValue("ajobgrade", null, currentRowIndex);
            // 判断是否为职务方式 且 岗位所属组织与职务重复
            isJobRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            // 可选职级/职等只有一个时默认带出
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("isamainpost".equals(name)) {
            // 主职标记
            int count = 0;
            for (DynamicObject entry : aEntryEntity) {
                String isAMainPost = entry.getString("isamainpost");
                if ("1".equals(isAMainPost)) {
                    count++;
                    if (count > 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("仅可指定一个主任职。", "AppRemEntryPlugin_0",
                            "sihc-soecadm-formplugin", new Object[0]));
                        this.getModel().setValue("isamainpost", null, currentRowIndex);
                    }
                }
            }
        } else if ("cadrefile".equals(name)) {
            // 干部档案
            if (args.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue("employee", null);
            } else {
                this.getModel().setValue("employee",
                    ((DynamicObject)args.getChangeSet()[0].getNewValue()).getDynamicObject("employee"));
            }
        }

        // 任免类型
        if (HRStringUtils.equals("appremtype", name)) {
            String appRemType = (String)this.getModel().getValue("appremtype");
            if ("2".equals(appRemType)) {
                // 任免类型选择为免时，隐藏任职提醒
                BasedataEdit employeeEdit = (BasedataEdit)this.getView().getControl("employee");
                employeeEdit.hideTips();
                BasedataEdit cadreEdit = (BasedataEdit)this.getView().getControl("cadrefile");
                cadreEdit.hideTips();
            } else {
                initOrgProcess(Boolean.TRUE);
            }
        }
        // 任免类型、是否为人才库类型人员、岗位类型、组织发生变更，事务类型也相应更新
        if (HRStringUtils.equals("appremtype", name) || HRStringUtils.equals("isacrpersonnel", name)
            || HRStringUtils.equals("positionchangetype", name) || HRStringUtils.equals("org", name)) {
            // 假如是新增条记录
            boolean isAddRecord = (boolean)this.getModel().getValue("isaddrecord");
            if(isAddRecord){
                return;
            }
            String appRemRegAffairstype = APP_REM_REG_SERVICE.getAppRemRegAffairstype(this.getModel().getDataEntity(true));
            // The comparison must happen before setValue overwrites affairstype. Only a real
            // change of affairstype rebuilds the removal and current-post entries, so an edit that
            // leaves it unchanged keeps the user's rows.
            boolean isChangeType = !HRStringUtils.equals(appRemRegAffairstype, (String)this.getModel().getValue("affairstype"));
            this.getModel().setValue("affairstype", appRemRegAffairstype);
            if (isChangeType) {
                initEntryEntity();
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("aentryentity");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("aentryentity");

        if ("acompany".equals(name)) {
            // Companies are limited to admin orgs the current user is granted, further restricted
            // to the org-type standard ids listed below, with structure projects hidden.
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            // 按组织类型过滤
            QFilter adminOrgTypeQFilter = new QFilter("orgtype.adminorgtypestd.id", "in",
                ImmutableList.of(1010L, 1020L));
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            beforeF7SelectEvent.addCustomQFilter(adminOrgTypeQFilter);
            // 不显示结构项目
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
        } else if ("aorg".equals(name)) {
            // 不显示结构项目
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            // 查询当前登录所拥有的权限
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            // With a company chosen, orgs are limited to those whose company is a sub-org of it:
            // the company's boid goes to batchGetAllSubOrg, and each returned orgId is collected.
            // Example: results with orgId 11 and 12 add company in (11, 12). An empty result adds
            // no company filter, leaving only the permission filter.
            DynamicObject aCompany = aEntryEntity.get(currentRowIndex).getDynamicObject("acompany");
            if (aCompany != null) {
                // 按单位的所有下级组织过滤
                Long aCompanyBoId = aCompany.getLong("boid");
                LOG.info("AppRemEntry.beforeF7Select.aCompanyBoId:{}",aCompanyBoId);
                LOG.info("AppRemEntry.beforeF7Select.aCompanyId:{}",aCompany.getLong("id"));
                // ImmutableList.of rejects null elements, so the chosen company must carry a boid
                // here.
                List<Map<String, Object>> result = AuthorityExternalService.batchGetAllSubOrg(ImmutableList.of(aCompanyBoId));
                LOG.info("AppRemEntry.beforeF7Select.result:{}",result);
                if (ObjectUtils.isNotEmpty(result)) {
                    List<Long> subOrgIds =
                            result.stream().map(stringObjectMap -> (Long)stringObjectMap.get("orgId")).collect(Collectors.toList());
                    QFilter filter = new QFilter("company", "in", subOrgIds);
                    beforeF7SelectEvent.addCustomQFilter(filter);
                }
            }
        } else if ("astposition".equals(name)) {
            // Standard positions are limited by boid to those PersonDomainService returns for the
            // row's org id; with no org, no custom filter is added.
            DynamicObject aOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("aorg");
            if (aOrg != null) {
                // 岗位所属组织
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(aOrg.getLong("id"));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("boid", "in", standardPositionIds));
            }
        } else if ("aposition".equals(name)) {
            // Besides the permission filter on adminorg, positions already chosen in any row, the
            // focused one included, are excluded through a not-in filter on id.
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            // 排除分录中已选岗位
            List<Long> hasSelectAPositionIdList = aEntryEntity.stream()
                .map(dynamicObject -> dynamicObject.getLong("aposition.id")).collect(Collectors.toList());
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", hasSelectAPositionIdList));
        } else if ("ajob".equals(name)) {
            // 设计范围
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("ajoblevel".equals(name)) {
            JobSelectDomainService.handleJobLevelF7SelectEvt(getView(), beforeF7SelectEvent);
        } else if ("ajobgrade".equals(name)) {
            JobSelectDomainService.handleJobGradeF7SelectEvt(getView(), beforeF7SelectEvent);
        } else if ("rappointtype".equals(name) || "aappointtype".equals(name)) {
            // 任免类型：1-任职，2-免去
            String appremType = "aappointtype".equals(name) ? "1" : "2";
            QFilter appremTypeFilter =  ServiceFactory.getService(AppointTypeQueryService.class).getAppointTypeFilter(appremType);
            beforeF7SelectEvent.addCustomQFilter(appremTypeFilter);
        } else if ("rapptreasongroup".equals(name) || "aapptreasongroup".equals(name)) {
            // 任免事由组：1-任职，2-免去
            String appremType = "aapptreasongroup".equals(name) ? "1" : "2";
            QFilter reasonGroupFilter = ServiceFactory.getService(ApptReasonGroupQueryService.class).getApptReasonGroupFilter(appremType);
            beforeF7SelectEvent.addCustomQFilter(reasonGroupFilter);
        } else if ("cadrefile".equals(name)) {
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            // The cadre file dialog only receives a caption; no filter is added.
            formShowParameter.setCaption(ResManager.loadKDString("干部", "MotionPreFormPlugin_7", "sihc-soecadm-formplugin", new Object[0]));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 拟任职务
        if ("deleteentry".equals(operateKey)) {
            // 删除分录
            DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("aentryentity");
            EntryGrid entryGrid = (EntryGrid)this.getControl("aentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (aEntryEntity.size() == selectRows.length) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请至少保留一行数据。", "ConfirmTraPlugin_3", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }


    private void setREntryEnable() {
        // Applies per row the same rule as the isremjob branch of propertyChanged: removal rows
        // whose isremjob is not "1", null included, get rappointtype and rapptreasongroup
        // disabled. Only the enable state changes; values stay as loaded.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("rentryentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject entry = entryEntity.get(index);
            // 是否为挂职兼职
            if (!HRStringUtils.equals("1", entry.getString("isremjob"))) {
                this.getView().setEnable(Boolean.FALSE, index, new String[] {"rappointtype", "rapptreasongroup"});
            } else {
                this.getView().setEnable(Boolean.TRUE, index, new String[] {"rappointtype", "rapptreasongroup"});
            }
        }
    }

    /**
     * 设置岗位模式必填
     */
    private void setFieldMustInput() {
        // Exactly one lookup is required for patterns "0", "1" and "2": standard position,
        // position and job respectively. Any other value, null included, leaves all three
        // optional.
        String aPostPattern = (String)this.getModel().getValue("apostpattern");
        BasedataEdit aStPosition = (BasedataEdit)this.getControl("astposition");
        aStPosition.setMustInput("0".equals(aPostPattern));
        BasedataEdit aPosition = (BasedataEdit)this.getControl("aposition");
        aPosition.setMustInput("1".equals(aPostPattern));
        BasedataEdit aJob = (BasedataEdit)this.getControl("ajob");
        aJob.setMustInput("2".equals(aPostPattern));
    }

    /**
     * 判断岗位是否重复
     *
     * @param aEntryEntity  拟任职务
     * @param iEntryEntity  拟免去岗位
     * @param currentRowIndex 当前行
     */
    private void isPositionRepeat(DynamicObjectCollection aEntryEntity, DynamicObjectCollection iEntryEntity,
        int currentRowIndex) {
        // 判断拟任职务岗位是否重复，如果重复自动清空当前岗位
        DynamicObject aPosition = aEntryEntity.get(currentRowIndex).getDynamicObject("aposition");
        // An emptied position also empties org and company. Each isWriteBack flag is put before
        // its write, so the aorg and acompany branches raised by those writes skip their own
        // clearing.
        if (aPosition == null) {
            this.getView().getPageCache().put(IS_WRITE_BACK_2 + currentRowIndex, "1");
            // 清空岗位所属组织
            this.getModel().setValue("aorg", null, currentRowIndex);
            this.getView().getPageCache().put(IS_WRITE_BACK_1 + currentRowIndex, "1");
            // 清空拟任命单位
            this.getModel().setValue("acompany", null, currentRowIndex);
            return;
        }
        // Counts rows holding the same position id, the focused row included, so a count above one
        // means another row already has it. Example: rows 0 and 2 hold id 500 and row 2 is
        // focused: the count is 1 at row 0 and 2 at row 2, so row 2 is cleared.
        int count = 0;
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject aPositionEx = entry.getDynamicObject("aposition");
            // 岗位模式时，拟任职务时选择同一部门下的同一岗位
            if (aPositionEx != null) {
                if (aPosition.getLong("id") == aPositionEx.getLong("id")) {
                    count++;
                    if (count > 1) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("同一部门下存在相同的岗位，请重新选择。", "AppRemEntryPlugin_2",
                                "sihc-soecadm-formplugin", new Object[0]));
                        this.getModel().setValue("aposition", null, currentRowIndex);
                    }
                }
            }
        }
        // The position's adminorg becomes the row's org. The flag makes the aorg branch keep the
        // position, and that branch then copies the org's company when needed.
        this.getView().getPageCache().put(IS_WRITE_BACK_2 + currentRowIndex, "1");
        // 带出岗位所属组织
        this.getModel().setValue("aorg", aPosition.getDynamicObject("adminorg"), currentRowIndex);
    }

    /**
     * 判断职务是否重复
     *
     * @param aEntryEntity  拟任职务
     * @param iEntryEntity  拟免去岗位
     * @param currentRowIndex 当前行
     */
    private void isJobRepeat(DynamicObjectCollection aEntryEntity, DynamicObjectCollection iEntryEntity,
        int currentRowIndex) {
        // 职务模式（岗位模式为2时）判断是否有重复的同一岗位所属组织下的同一个职务，如果有则自动清空
        String aPostPattern = (String)this.getModel().getValue("apostpattern");
        if (!"2".equals(aPostPattern)) {
            return;
        }
        // 职务
        DynamicObject aJob = aEntryEntity.get(currentRowIndex).getDynamicObject("ajob");
        // 岗位所属组织
        DynamicObject aOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("aorg");
        if (aJob == null || aOrg == null) {
            return;
        }
        // Example: rows 0 and 1 both hold org 10 and job 7 and row 1 is focused: the count reaches
        // 2 at row 1, so its job is cleared. The same job under org 11 would not count.
        int count = 0;
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject aOrgEx = entry.getDynamicObject("aorg");
            DynamicObject aJobEx = entry.getDynamicObject("ajob");
            if (aJobEx != null && aOrgEx != null) {
                // 同一部门下选择相同职务
                if (aOrg.getLong("id") == aOrgEx.getLong("id")) {
                    if (aJob.getLong("id") == aJobEx.getLong("id")) {
                        count++;
                        if (count > 1) {
                            this.getView().showErrorNotification(
                                ResManager.loadKDString("同一部门下存在相同的职位，请重新选择。", "AppRemEntryPlugin_4",
                                    "sihc-soecadm-formplugin", new Object[0]));
                            this.getModel().setValue("ajob", null, currentRowIndex);
                        }
                    }
                }
            }
        }

    }

    /**
     * 判断参考岗位是否重复
     *
     * @param aEntryEntity  拟任职务
     * @param iEntryEntity  拟免去岗位
     * @param currentRowIndex 当前行
     */
    @ExcludeGeneratedReport
    private void isStdPositionRepeat(DynamicObjectCollection aEntryEntity, DynamicObjectCollection iEntryEntity,
        int currentRowIndex) {
        // 判断参考岗位是否重复，如果重复自动清空参考岗位
        // 参考岗位
        DynamicObject aStdPosition = aEntryEntity.get(currentRowIndex).getDynamicObject("astposition");
        // 岗位所属组织
        DynamicObject aOrg = aEntryEntity.get(currentRowIndex).getDynamicObject("aorg");
        // Unlike isJobRepeat, this check runs in every post pattern. It needs both standard
        // position and org on the focused row, and it clears the standard position on a second row
        // matching both ids.
        if (aStdPosition == null || aOrg == null) {
            return;
        }
        int count = 0;
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject aOrgEx = entry.getDynamicObject("aorg");
            DynamicObject aStdPositionEx = entry.getDynamicObject("astposition");
            if (aStdPositionEx != null && aOrgEx != null) {
                // 同一部门下选择相同参考岗位
                if (aOrg.getLong("id") == aOrgEx.getLong("id")) {
                    if (aStdPosition.getLong("id") == aStdPositionEx.getLong("id")) {
                        count++;
                        if (count > 1) {
                            this.getView().showErrorNotification(
                                ResManager.loadKDString("同一部门下存在相同的标准岗位，请重新选择。", "AppRemEntryPlugin_6",
                                    "sihc-soecadm-formplugin", new Object[0]));
                            this.getModel().setValue("astposition", null, currentRowIndex);
                        }
                    }
                }
            }
        }

    }

    /**
     * 设置免去岗位分录信息
     *
     * @param listEmpposorgrels 该人员的所有任职经历
     * @param existIds          是否存在当前组织或者下级中
     * @param isCadre           该人员是否为干部
     */
    private void initIEntryEntity(List<Map<String, Object>> listEmpposorgrels, List<Long> existIds, boolean isCadre, List<Long> posTypes) {
        LOG.info("AppRemEntry.initIEntryEntity.listEmpposorgrels.new:{}",listEmpposorgrels.size());
        // For cadres, a relation is kept only if its id is in existIds and its postype_id is in
        // posTypes, and an empty existIds adds no rows. For others, only the posTypes filter
        // applies. Example: relations 1, 2 and 3, where 1 and 3 have allowed types and existIds is
        // [2, 3]: a cadre gets one row (3), a non-cadre two (1 and 3).
        if (isCadre){
            if (!existIds.isEmpty()) {
                List<Map<String, Object>> empposrelList =
                        listEmpposorgrels.stream().filter(rel -> existIds.contains((Long)rel.get("id")))
                                .filter(rel -> posTypes.contains((Long)rel.get("postype_id")))
                                .collect(Collectors.toList());
                // Rows are created in one batch and then filled by index from 0, which lines up
                // with the new rows only when ientryentity is empty beforehand.
                getModel().batchCreateNewEntryRow("ientryentity", empposrelList.size());
                for (int index = 0; index < empposrelList.size(); index++) {
                    Map<String, Object> empposrel = empposrelList.get(index);
                    setIEntryEntityValue(empposrel,index);
                }
            }
        }else{
            List<Map<String, Object>> empposrelList =
                    listEmpposorgrels.stream().filter(rel -> posTypes.contains((Long)rel.get("postype_id")))
                            .collect(Collectors.toList());
            getModel().batchCreateNewEntryRow("ientryentity", empposrelList.size());
            for (int index = 0; index < empposrelList.size(); index++) {
                Map<String, Object> empposrel = empposrelList.get(index);
                setIEntryEntityValue(empposrel,index);
            }
        }
        // Visibility is recomputed after filling, since the columns shown depend on the
        // ipostpattern of the new rows.
        iEntryEntityVisible();
    }


    //set拟免去岗位分录信息
    private void initIEntryEntityWithAppremRel(List<DynamicObject> appremRels) {
        LOG.info("AppRemEntry.initIEntryEntityWithAppremRel.appremRels.new:{}",appremRels.size());
        // Unlike initIEntryEntity, nothing is filtered: one row per relation, in list order,
        // filled from the relation's version fields.
        getModel().batchCreateNewEntryRow("ientryentity", appremRels.size());
        for (int index = 0; index < appremRels.size(); index++) {
            DynamicObject appremRel = appremRels.get(index);
            setIEntryEntityValueWithAppremRel(appremRel,index);
        }
        iEntryEntityVisible();
    }

    private void setIEntryEntityValue(Map<String, Object> empposrel, int index){
        // 拟免去 所属单位
        Long companyId = (Long)empposrel.get("company_id");
        getModel().setValue("icompany", companyId, index);
        //拟免去 所属组织
        Long adminOrgId = (Long)empposrel.get("adminorg_id");
        getModel().setValue("iorg", adminOrgId, index);
        // 拟免去 岗位模式
        String aPositionType = (String)empposrel.get("apositiontype");
        getModel().setValue("ipostpattern", aPositionType, index);
        // Only the lookup matching the row's post pattern is set (position, standard position or
        // job, per PostPatterEnum); an unmatched pattern leaves all three empty.
        if (HRStringUtils.equals(aPositionType, PostPatterEnum.POSITION.getNumber())) {
            // 拟免去 岗位
            Long positionId = (Long)empposrel.get("position_id");
            getModel().setValue("iposition", positionId, index);
        } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.STDPOSITION.getNumber())) {
            // 拟免去 参照岗位
            Long stdPositionId = (Long)empposrel.get("stdposition_id");
            getModel().setValue("istposition", stdPositionId, index);
        } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.JOB.getNumber())) {
            // 拟免去 职务
            Long jobId = (Long)empposrel.get("job_id");
            getModel().setValue("ijob", jobId, index);
        }
        // 拟免去 岗位类别
        Long posType = (Long)empposrel.get("postype_id");
        getModel().setValue("ipostype", posType, index);
        // 拟免去 主职标记
        String isPrimary = (String)empposrel.get("isprimary");
        getModel().setValue("isimainpost", isPrimary, index);
        // 拟免去 任职信息主键
        Long depEmpId = (Long)empposrel.get("depemp_id");
        getModel().setValue("idepemp", depEmpId, index);
    }
    //set拟免去岗位分录信息
    private void setIEntryEntityValueWithAppremRel(DynamicObject appointremoveRel,int index){
        // 拟免去 所属单位
        getModel().setValue("icompany", appointremoveRel.get("company.id"), index);
        //拟免去 所属组织
        getModel().setValue("iorg", appointremoveRel.get("adminorgvid.id"), index);
        // 拟免去 岗位模式
        String aPositionType = appointremoveRel.getString("apositiontype");
        getModel().setValue("ipostpattern", aPositionType, index);
        if (HRStringUtils.equals(aPositionType, PostPatterEnum.POSITION.getNumber())) {
            // 拟免去 岗位
            getModel().setValue("iposition", appointremoveRel.get("positionvid.id"), index);
        } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.STDPOSITION.getNumber())) {
            // 拟免去 参照岗位
            getModel().setValue("istposition", appointremoveRel.get("stdpositionvid.id"), index);
        } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.JOB.getNumber())) {
            // 拟免去 职务
            getModel().setValue("ijob", appointremoveRel.get("jobvid.id"), index);
        }
        // 拟免去 岗位类别
        getModel().setValue("ipostype", appointremoveRel.get("postype.id"), index);
        // 拟免去 主职标记
        boolean isPrimary = appointremoveRel.getBoolean("isprimappoint");
        // The boolean isprimappoint is stored as "1" or "0", matching the string flag that the
        // map-based path copies directly.
        getModel().setValue("isimainpost", isPrimary ? "1" : "0", index);
        // 拟免去 任职信息主键
        Long empposrelId = appointremoveRel.getLong("empposrel.id");
        // The depemp id is not on the relation itself; it is read from the employment record
        // looked up by empposrel id, and idepemp stays empty when that lookup returns nothing.
        DynamicObject empposorgrelDynWithId = AppRemHRPIService.getEmpposorgrelDynWithId(empposrelId);

        if(!HRObjectUtils.isEmpty(empposorgrelDynWithId)){
            getModel().setValue("idepemp", empposorgrelDynWithId.getLong("depemp.id"), index);
        }
    }

    /**
     * 清空拟免去分录和免去岗位分录，人员不为空时按人员是否为干部重新初始化分录
     */
    private void initEntryEntity() {
        // Both entries are always emptied first, so with no employee the form ends with no removal
        // or current-post rows. Otherwise the form service rebuilds them according to whether
        // PersonExternalService reports the employee as a cadre.
        this.getModel().deleteEntryData("rentryentity");
        this.getModel().deleteEntryData("ientryentity");
        DynamicObject employee = (DynamicObject)this.getModel().getValue("employee");
        if (employee == null){
            return;
        }
        long employeeId = employee.getLong("id");
        boolean isCadre = PersonExternalService.isCadre(employeeId);
        APP_REM_REG_FORM_SERVICE.initEntryEntity(this.getView(), isCadre);
    }

    /**
     * 调取任职提醒。
     * 1.人员为空或者当前表单中任免类型为免时不需要调取任职提醒；
     * 2.选择人员时，实时查询组织流程生成提醒；
     * 3.打开已保存的单据时，仅在任职提醒规则为2且勾选了是否调取任职提醒时，按单据查询提醒数据。
     */
    private void initOrgProcess(boolean isChoose) {
        // Both paths end by attaching one Tips object, titled and holding detailStr, to the
        // employee and cadre-file controls. Early returns leave any existing tips unchanged,
        // except on the saved-bill path, which hides them.
        DynamicObject employee = (DynamicObject)this.getModel().getValue("employee");
        // 人员
        if (employee == null){
            return;
        }
        // 任免类型，2=免
        String appremType = (String)this.getModel().getValue("appremtype");
        // A removal-type bill ("2") gets no reminder from this method.
        if ("2".equals(appremType)) {
            return;
        }
        long employeeId = employee.getLong("id");
        BasedataEdit employeeEdit = (BasedataEdit)this.getView().getControl("employee");
        BasedataEdit cadreFile = (BasedataEdit)this.getView().getControl("cadrefile");

        // detailStr stays empty unless the chosen path finds process data.
        String detailStr = "";
        if (isChoose) {
            // 选择人员后调用任职提醒的接口：判断是否触发组织流程
            Map<Long, Object> orgProcessWithEmployees = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessWithEmployees(Lists.newArrayList(employeeId));
            if (!HRMapUtils.isEmpty(orgProcessWithEmployees)) {
                List<OrgProcessDTO> orgProcessDTOs = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessDTOs((List)orgProcessWithEmployees.get(employeeId));
                if (CollectionUtils.isNotEmpty(orgProcessDTOs)) {
                    detailStr = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessDetail(orgProcessDTOs);
                }
            }
        } else {
            // 未保存的单据不提醒
            Long billId = (Long)this.getModel().getValue("id");
            if (billId == null || billId.longValue() == 0L) {
                return;
            }
            // Rule "2" and the isprocess checkbox are both required; if either is absent, the tips
            // are hidden and the method returns.
            String orgProcessRule = APPCONFIG_SERVICE.getOrgProcessRule();
            if (!"2".equals(orgProcessRule)) {
                // 不调取任职提醒
                employeeEdit.hideTips();
                cadreFile.hideTips();
                return;
            }
            // 是否调取任职提醒
            boolean isProcess = (boolean)this.getModel().getValue("isprocess");
            if (!isProcess) {
                employeeEdit.hideTips();
                cadreFile.hideTips();
                return;
            }
            // 查询调取任职提醒数据
            DynamicObject[] orgProcessDatas =
                ORGPROCESS_DOMAIN_SERVICE.getOrgProcessData("soecadm_appremreg", billId, employeeId);
            detailStr = ORGPROCESS_HANDLEDOMAIN_SERVICE.getOrgProcessDetail(orgProcessDatas);
        }
        Tips ctlTips = new Tips();
        ctlTips.setTitle(new LocaleString(
            ResManager.loadKDString("任免提醒", "AppRemEntryPlugin_8", "sihc-soecadm-formplugin", new Object[0])));
        ctlTips.setContent(new LocaleString(detailStr));
        ctlTips.setType("text");
        ctlTips.setIconClassName("kdfont kdfont-jinggao");
        employeeEdit.addTips(ctlTips);
        cadreFile.addTips(ctlTips);
    }

    /**
     * 设置拟免去岗位分录信息
     *
     * @param listEmpposorgrels 该人员的所有任职经历
     * @param existIds          是否存在当前组织或者下级中
     */
    @ExcludeGeneratedReport
    private void initREntryEntity(List<Map<String, Object>> listEmpposorgrels, List<Long> existIds, List<Long> posTypes) {
        // Builds removal rows from relation maps with the same two filters as the cadre branch of
        // initIEntryEntity. An empty existIds returns before any row is created, so
        // rEntryEntityVisible is not rerun in that case.
        if (existIds.isEmpty()) {
            return;
        }
        List<Map<String, Object>> empposrelList =
            listEmpposorgrels.stream().filter(rel -> existIds.contains((Long)rel.get("id")))
                .filter(rel -> posTypes.contains((Long)rel.get("postype_id")))
                .collect(Collectors.toList());
        getModel().batchCreateNewEntryRow("rentryentity", empposrelList.size());
        // 拟免去类型任免类型
        DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("2");
        // 任免事由组
        DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("2");
        for (int index = 0; index < empposrelList.size(); index++) {
            Map<String, Object> empposrel = empposrelList.get(index);
            // 拟免去 所属单位
            Long companyId = (Long)empposrel.get("company_id");
            getModel().setValue("rcompany", companyId, index);
            //拟免去 所属组织
            Long adminOrgId = (Long)empposrel.get("adminorg_id");
            getModel().setValue("rorg", adminOrgId, index);
            // 拟免去 岗位模式
            String aPositionType = (String)empposrel.get("apositiontype");
            getModel().setValue("rpostpattern", aPositionType, index);
            if (HRStringUtils.equals(aPositionType, PostPatterEnum.POSITION.getNumber())) {
                // 拟免去 岗位
                getModel().setValue("rposition", empposrel.get("position_id"), index);
            } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.JOB.getNumber())) {
                // 拟免去 职务
                getModel().setValue("rjob", empposrel.get("job_id"), index);
            } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.STDPOSITION.getNumber())) {
                // 拟免去 参照岗位
                getModel().setValue("rstposition", empposrel.get("stdposition_id"), index);
            }
            // 拟免去 岗位类别
            Long posType = (Long)empposrel.get("postype_id");
            getModel().setValue("rpostype", posType, index);
            // 拟免去 主职标记
            String isPrimary = (String)empposrel.get("isprimary");
            getModel().setValue("isrmainpost", isPrimary, index);
            // 拟免去 任职信息主键
            Long depEmpId = (Long)empposrel.get("depemp_id");
            getModel().setValue("rdepemp",depEmpId,index);
            // 拟免去 任职经历主键
            Long empPosOrgRelId = (Long)empposrel.get("id");
            getModel().setValue("rempposorgrelid",empPosOrgRelId,index);
            DynamicObject appointRemoveRelDyn = AppRemHRPIService.getAppointRemoveRelDyn(empPosOrgRelId);
            if (!HRObjectUtils.isEmpty(appointRemoveRelDyn)) {
                // 带出干部类别
                DynamicObject cadrecat = appointRemoveRelDyn.getDynamicObject("cadrecat");
                if (!HRObjectUtils.isEmpty(cadrecat)) {
                    getModel().setValue("rcadrecategory", cadrecat, index);
                }
            }
            // 当免去类型只存在一个时默认带出该类型值
            if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                getModel().setValue("rappointtype", appointType[0].get("id"), index);
            }
            // 当免去任免事由组存在一个时默认带出该类型值
            if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                getModel().setValue("rapptreasongroup", apptReasonGroup[0].get("id"), index);
            }
        }
        // 拟免去分录显隐
        APP_REM_REG_FORM_SERVICE.rEntryEntityVisible(getView());
    }


    //set拟免去岗位分录信息
    private void initREntryEntityWithAppremRel(List<DynamicObject> appointremoveRels) {
        // A null or empty list returns before any row is created. Otherwise this mirrors
        // initREntryEntity, taking values from the relation's version fields, cadrecat directly
        // from the relation, and depemp through the employment-record lookup.
        if (CollectionUtils.isEmpty(appointremoveRels)){
            return;
        }
        getModel().batchCreateNewEntryRow("rentryentity", appointremoveRels.size());
        // 拟免去类型任免类型
        DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("2");
        //任免事由组
        DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("2");
        for (int index = 0; index < appointremoveRels.size(); index++) {
            DynamicObject appointremoveRel = appointremoveRels.get(index);
            // 拟免去 所属单位
            getModel().setValue("rcompany", appointremoveRel.get("company.id"), index);
            //拟免去 所属组织
            getModel().setValue("rorg", appointremoveRel.get("adminorgvid.id"), index);
            // 拟免去 岗位模式
            String aPositionType = appointremoveRel.getString("apositiontype");
            getModel().setValue("rpostpattern", aPositionType, index);
            if (HRStringUtils.equals(aPositionType, PostPatterEnum.POSITION.getNumber())) {
                // 拟免去 岗位
                getModel().setValue("rposition", appointremoveRel.get("positionvid.id"), index);
            } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.JOB.getNumber())) {
                // 拟免去 职务
                getModel().setValue("rjob", appointremoveRel.get("jobvid.id"), index);
            } else if (HRStringUtils.equals(aPositionType, PostPatterEnum.STDPOSITION.getNumber())) {
                // 拟免去 参照岗位
                getModel().setValue("rstposition", appointremoveRel.get("stdpositionvid.id"), index);
            }
            // 拟免去 岗位类别
            getModel().setValue("rpostype", appointremoveRel.get("postype.id"), index);
            // 拟免去 主职标记
            boolean isPrimary = appointremoveRel.getBoolean("isprimappoint");
            getModel().setValue("isrmainpost", isPrimary ? "1" : "0", index);
            // 拟免去 任职信息主键
            Long empposrelId = appointremoveRel.getLong("empposrel.id");
            DynamicObject empposorgrelDynWithId = AppRemHRPIService.getEmpposorgrelDynWithId(empposrelId);
            if(!HRObjectUtils.isEmpty(empposorgrelDynWithId)) {
                getModel().setValue("rdepemp", empposorgrelDynWithId.getLong("depemp.id"), index);
            }
            getModel().setValue("rempposorgrelid", appointremoveRel.get("id"), index);
            DynamicObject cadrecat = appointremoveRel.getDynamicObject("cadrecat");
            // 带出干部类别
            if (!HRObjectUtils.isEmpty(cadrecat)) {
                getModel().setValue("rcadrecategory", cadrecat, index);
            }
            // 当免去类型只存在一个时默认带出该类型值
            if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                getModel().setValue("rappointtype", appointType[0].get("id"), index);
            }
            // 当免去任免事由组存在一个时默认带出该类型值
            if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                getModel().setValue("rapptreasongroup", apptReasonGroup[0].get("id"), index);
            }
        }
        // 拟免去分录显隐
        APP_REM_REG_FORM_SERVICE.rEntryEntityVisible(getView());
    }

    /**
     * 按分录的岗位模式显示岗位、标准岗位或职务列
     */
    private void iEntryEntityVisible() {
        APP_REM_REG_FORM_SERVICE.iEntryEntityVisible(getView());
    }

    /**
     * 按人员的任免关系初始化分录
     */
    private void initEntryEntityWithSeparate() {
        // 人员
        DynamicObject employee = (DynamicObject)this.getModel().getValue("employee");
        // employee is dereferenced without a null check, so the field must be set before this
        // runs. The same sorted relation list feeds both entries, so row i of each comes from the
        // same relation; an empty list leaves both untouched.
        long employeeId = employee.getLong("id");
        List<DynamicObject> appRemRels = MOTION_PRE_SERVICE.sortedAppRemRelList(employeeId);
        if (ObjectUtils.isEmpty(appRemRels)) {
            return;
        }
        //初始化免去岗位分录
        initIEntryEntityWithAppremRel(appRemRels);

        //初始化拟免去分录
        initREntryEntityWithAppremRel(appRemRels);

    }

    /**
     * 可选职等、职级只有一个时默认带出，否则清空
     */
    private void setJobLevelAndGradeDefaultValue(int currentRowIndex) {
        // 职等
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(getView());
        // 职级
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(getView());
        // Each range comes from JobSelectDomainService for the current view. A single candidate is
        // filled in, and anything else, empty or several, clears the field. Example: a grade range
        // with one id and a level range with two ids set ajobgrade and clear ajoblevel.
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            this.getModel().setValue("ajobgrade", jobGradeF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("ajobgrade", null, currentRowIndex);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            this.getModel().setValue("ajoblevel", jobLevelF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("ajoblevel", null, currentRowIndex);
        }
    }
    /**
     * 拟任分录 拟任任免类型只存在一个时默认带出该类型值
     **/
    private void setEntryAppRemTypeAndAppRemReasonWhenOnlyOne(){
        // Only the last row is filled; after the reset in propertyChanged, that is the single
        // remaining row. Example: with three rows, lastIndex is 2. An empty entry is skipped, and
        // each field is set only when category "1" yields exactly one candidate.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("aentryentity");
        // 拟任 任免类型
        DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("1");
        //拟任 任免事由组
        DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("1");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            int lastIndex=entryEntity.size()-1;
            // 当任职类型只存在一个时默认带出该类型值
            if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
                getModel().setValue("aappointtype", appointType[0].get("id"), lastIndex);
            }
            // 当任职任免事由组只存在一个时默认带出该类型值
            if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
                getModel().setValue("aapptreasongroup", apptReasonGroup[0].get("id"), lastIndex);
            }
        }
    }

}
