/*
 * Helper methods for the appointment-and-removal registration form. They switch field visibility
 * and required flags from the person-source and appointment-type values, and they block a second
 * open registration for the same employee. They also check data-rule permission and license
 * counts, and open the flow, confirmation and record forms. initEntryEntity rebuilds the
 * current-post and to-be-removed entries from the employee's position relations: it fills each row
 * through setPost, then reapplies visibility through iEntryEntityVisible and rEntryEntityVisible.
 * Each method works only on the view and model passed in; the only shared state is three static
 * query helpers.
 */
package kd.sihc.soecadm.business.formservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soecadm.enums.PostPatterEnum;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.business.util.CertPromptUtil;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;

/**
 * 任免登记表单服务
 */
public class AppRemRegFormService {

    /**
     * Query helper for the employee position/organization relations that initEntryEntity turns
     * into entry rows.
     */
    private static final HRBaseServiceHelper EMP_POS_ORG_REL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    private static final HRBaseServiceHelper POST_TYPE_HELPER = new HRBaseServiceHelper("hbss_postype");

    /**
     * Query helper for this registration entity itself, used by crossValidate to find other open
     * registrations.
     */
    private static final HRBaseServiceHelper APPREM_REG_HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    /**
     * 人员来源：0-内部员工（选员工），1-外部人员（填外部人员信息）
     */
    public void accRemTypeSetVisMust(IFormView view) {
        // Any value other than "0", including null, is treated as an external person, so the
        // external panel shows and its name and telephone become required.
        boolean inner = "0".equals(view.getModel().getValue("persource"));
        view.setVisible(inner, "employee");
        view.setVisible(!inner, "outperpanelap");
        view.<FieldEdit>getControl("employee").setMustInput(inner);
        view.<FieldEdit>getControl("outpername").setMustInput(!inner);
        view.<FieldEdit>getControl("telephone").setMustInput(!inner);
    }

    /**
     * 任免类型：1-任，2-免，0-任免；拟任职务在有“任”时显示并必填岗位模式，拟免去职务在有“免”时显示
     */
    public void accAppRemTypeSetVisMust(IFormView view) {
        String appRemType = (String) view.getModel().getValue("appremtype");
        // A null or unknown type counts as an appointment, so both proposition panels show and the
        // post pattern and method stay required; "1" hides only the dismissal panel and "2" hides
        // only the proposition panel.
        boolean appoint = !"2".equals(appRemType);
        view.setVisible(appoint, "propositionflex");
        view.setVisible(!"1".equals(appRemType), "prodismissalflex");
        view.<FieldEdit>getControl("apostpattern").setMustInput(appoint);
        view.<FieldEdit>getControl("appremmethod").setMustInput(appoint);
    }

    /**
     * 内部员工必填是否人才库人员
     */
    public void setIsAcrMustInput(IFormView view) {
        view.<FieldEdit>getControl("isacrpersonnel").setMustInput("0".equals(view.getModel().getValue("persource")));
    }

    /**
     * 换人时清空人员带出的信息
     */
    public void setFieldsNull(IFormView view) {
        view.getModel().setValue("hrperson", null);
        view.getModel().setValue("cmpempout", null);
        view.getModel().setValue("depemp", null);
    }

    /**
     * 交叉校验：人员有未完成的任免登记时不能再登记（不通过时返回true）
     */
    public boolean crossValidate(IFormView view, DynamicObject employee, Long personId, Long cmpEmpId, Long depEmpId) {
        // The current bill's own pk is excluded so that re-saving an already stored registration
        // does not conflict with itself; any other registration of the same employee whose status
        // is neither "C" nor "E" blocks this one.
        DynamicObject unfinished = APPREM_REG_HELPER.loadDynamicObject(new QFilter("employee", "=", employee.getPkValue())
                .and("appremstatus", "not in", Arrays.asList("C", "E"))
                .and("id", "!=", view.getModel().getDataEntity().getPkValue()));
        // Returns false when nothing blocks, so callers cancel their operation only on true.
        if (unfinished == null) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString("“%s”存在未完成的任免登记，不能重复登记。", "AppRemRegFormService_0",
                "sihc-soecadm-business", employee.getString("name")));
        return true;
    }

    /**
     * 补录进入时只能保存
     */
    public boolean isRecEnter(IFormView view) {
        // The flag is read from the bill data, so the buttons are hidden on every call for a
        // supplementary-record bill, and callers can branch on the returned value.
        boolean isAddRecord = view.getModel().getDataEntity().getBoolean("isaddrecord");
        if (isAddRecord) {
            view.setVisible(Boolean.FALSE, "bar_presubmit", "bar_submit");
        }
        return isAddRecord;
    }

    /**
     * 这些单据是否都满足当前用户在该权限项上的数据规则；规则按授权组织时，任免方式为按干部类别（"0"）的单据不受组织限制
     */
    public boolean isHasRight(List<Long> ids, String billFormId, String permItemId, String opKey) {
        // When the rule filters on the authorized organization, the OR widens it so that bills
        // whose appointment method is "0" pass no matter their organization.
        QFilter dataRule = AuthorityExternalService.getDataRule(billFormId, permItemId, null, null, opKey);
        if (dataRule != null && "authorityentry.authorg".equals(dataRule.getProperty())) {
            dataRule.or(new QFilter("appremmethod", "=", "0"));
        }
        // Only ids that are both in the requested list and allowed by the rule come back. For
        // example, ids [1, 2, 3] with 2 filtered out give [1, 3], and the method returns false.
        List<Long> permitted = Arrays.stream(new HRBaseServiceHelper(billFormId).query("id",
                new QFilter[]{dataRule, new QFilter("id", "in", ids)})).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // An empty id list returns true, because containsAll of an empty list always holds.
        return permitted.containsAll(ids);
    }

    /**
     * 在流程区域显示单据的流程
     */
    public void showFlowConfirm(IFormView view, String key, long billId, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soecadm_flowconfirm");
        showParameter.setCustomParam("key", key);
        showParameter.setCustomParam("billId", billId);
        // The flow form is embedded into the appremflowflex panel of the current page rather than
        // opened as a new window; the callback fires when it closes.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("appremflowflex");
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * 仅任职（任免类型"1"）的登记不显示拟免去分录
     */
    public void rEntryEntityVisible(IFormView view) {
        // A null type also keeps the dismissal entry visible, matching accAppRemTypeSetVisMust.
        view.setVisible(!"1".equals(view.getModel().getValue("appremtype")), "rentryentity");
    }

    /**
     * 人员许可校验：许可不足时弹出许可提示，不能继续
     */
    public boolean verifyCertByEmployee(IFormView view, String appId, String entityId, DynamicObject employee,
            String optName) {
        CertResDTO<String> certRes = ServiceFactory.getService(SIHCCertApplicationServiceImpl.class)
                .verifyCertCount(appId, entityId);
        // On failure the license prompt form is shown with the operation name passed in, and false
        // tells the caller to stop.
        if (!certRes.getSuccess()) {
            FormShowParameter prompt = CertPromptUtil.getCertCountFormShowParameter(certRes.getResult());
            prompt.setCustomParam("optName", optName);
            view.showForm(prompt);
            return false;
        }
        return true;
    }

    /**
     * 按人员在职的任职经历重新生成现任职务（ientryentity）与拟免去职务（rentryentity）；干部的拟免去职务仅限有权的组织
     */
    public void initEntryEntity(IFormView view, boolean isCadre) {
        IDataModel model = view.getModel();
        // Both entries are emptied first, so calling this again after the employee changes
        // replaces the rows instead of appending to them.
        model.deleteEntryData("ientryentity");
        model.deleteEntryData("rentryentity");
        DynamicObject employee = (DynamicObject) model.getValue("employee");
        // Only enabled post types count; relations whose post type is disabled produce no rows in
        // either entry.
        List<Long> postTypes = Arrays.stream(POST_TYPE_HELPER.query("id", new QFilter[]{new QFilter("enable", "=", "1")}))
                .map(type -> type.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> rels = Arrays.stream(EMP_POS_ORG_REL_HELPER.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("employee", "=", employee.getPkValue()), new QFilter("businessstatus", "=", "1"),
                        new QFilter("postype", "in", postTypes)}))
                .collect(Collectors.toList());
        // Row index i in ientryentity matches relation i in rels, so setPost writes each relation
        // into its own row.
        model.batchCreateNewEntryRow("ientryentity", rels.size());
        for (int index = 0; index < rels.size(); index++) {
            setPost(model, "i", rels.get(index), index);
        }
        iEntryEntityVisible(view);
        // Organizations the current user may act on for this form's entity; used only to narrow
        // the removal rows for cadres.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10",
                "soecadm", view.getEntityId(), "47150e89000000ac");
        // Non-cadres keep every relation; cadres keep a relation only with all-organization
        // permission or when its admin org is among the permitted ones. Indices in removable
        // therefore differ from those in ientryentity.
        List<DynamicObject> removable = rels.stream().filter(rel -> !isCadre || permOrgs.hasAllOrgPerm()
                || permOrgs.getHasPermOrgs().contains(rel.getLong("adminorg.id"))).collect(Collectors.toList());
        model.batchCreateNewEntryRow("rentryentity", removable.size());
        // Both lookups are queried with "2"; a default is set on each row only when exactly one
        // record comes back, and zero or several results leave the field empty.
        DynamicObject[] appointType = new AppointTypeQueryService().getAppointType("2");
        DynamicObject[] reasonGroup = new ApptReasonGroupQueryService().getApptReasonGroup("2");
        for (int index = 0; index < removable.size(); index++) {
            DynamicObject rel = removable.get(index);
            setPost(model, "r", rel, index);
            // Stores the source relation's pk on the row, since the row index no longer identifies
            // which relation it came from.
            model.setValue("rempposorgrelid", rel.getPkValue(), index);
            DynamicObject appremRel = AppRemHRPIService.getAppointRemoveRelDyn((Long) rel.getPkValue());
            // The cadre category is copied only when the appointment-removal relation exists and
            // has one set.
            if (appremRel != null && appremRel.getDynamicObject("cadrecat") != null) {
                model.setValue("rcadrecategory", appremRel.getDynamicObject("cadrecat"), index);
            }
            if (appointType.length == 1) {
                model.setValue("rappointtype", appointType[0].getPkValue(), index);
            }
            if (reasonGroup.length == 1) {
                model.setValue("rapptreasongroup", reasonGroup[0].getPkValue(), index);
            }
        }
        rEntryEntityVisible(view);
    }

    /**
     * 现任职务按各行的岗位模式显示标准岗位（"0"）、岗位（"1"）或职务列
     */
    public void iEntryEntityVisible(IFormView view) {
        // Columns are shared by all rows, so the three lookup columns are hidden first and each
        // row then reveals the one its pattern needs; the result is the union. Example: rows with
        // patterns "1" and "2" show iposition and ijob and keep istposition hidden. A null or
        // unknown pattern counts as job.
        view.setVisible(Boolean.FALSE, "iposition", "istposition", "ijob");
        for (DynamicObject entry : view.getModel().getEntryEntity("ientryentity")) {
            String postPattern = entry.getString("ipostpattern");
            view.setVisible(Boolean.TRUE, "0".equals(postPattern) ? "istposition" : "1".equals(postPattern) ? "iposition" : "ijob");
        }
    }

    /**
     * Writes one relation into row index of the entry whose fields start with prefix. For example,
     * prefix "r" fills rcompany, rorg, rpostpattern and isrmainpost.
     */
    private static void setPost(IDataModel model, String prefix, DynamicObject rel, int index) {
        model.setValue(prefix + "company", rel.getDynamicObject("company"), index);
        model.setValue(prefix + "org", rel.getDynamicObject("adminorg"), index);
        String pattern = rel.getString("apositiontype");
        model.setValue(prefix + "postpattern", pattern, index);
        // Only the lookup matching the relation's pattern is filled; for a pattern matching none
        // of the three enum numbers, position, standard position and job all stay empty.
        if (PostPatterEnum.POSITION.getNumber().equals(pattern)) {
            model.setValue(prefix + "position", rel.getDynamicObject("position"), index);
        } else if (PostPatterEnum.STDPOSITION.getNumber().equals(pattern)) {
            // The relation's stdposition value goes into the field named with "stposition".
            model.setValue(prefix + "stposition", rel.getDynamicObject("stdposition"), index);
        } else if (PostPatterEnum.JOB.getNumber().equals(pattern)) {
            model.setValue(prefix + "job", rel.getDynamicObject("job"), index);
        }
        model.setValue(prefix + "postype", rel.getDynamicObject("postype"), index);
        // The main-post flag field puts the prefix inside the name: "isimainpost" or
        // "isrmainpost".
        model.setValue("is" + prefix + "mainpost", rel.getString("isprimary"), index);
        model.setValue(prefix + "depemp", rel.getDynamicObject("depemp"), index);
    }

    /**
     * 打开纪实的编辑页面（纪实id来自页面参数 id）
     */
    public void showAppRemRecEditView(IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("soecadm_appremrec");
        // The record pk comes from the custom parameter "id" of the page that called this, so this
        // only works when the caller was opened with that parameter.
        parameter.setPkId(view.getFormShowParameter().getCustomParam("id"));
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
