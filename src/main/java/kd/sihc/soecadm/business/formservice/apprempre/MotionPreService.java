/*
 * Form logic for the motion bill and its optional meeting section, where meeting fields and
 * entries reuse the motion names with an "m" prefix. One embedded card form is built per motion
 * object and per meeting object, and the card page ids are kept in page cache under keys listed in
 * CARD_AREAS; deleteAllChildCard reads those keys to close and remove the cards before
 * pjcChooseCallbackShow or dataChangedClearFields rebuilds or clears them. Removal-candidate rows
 * are filled from the selected people's appointment relations. The save and submit checks each
 * return a message that is empty when they pass. queryAndSaveProcessAfterSaveOrSubmit writes the
 * org-process records that setProcessStatusBeforeSaveOrSubmit and checkAndSetVisibleWithProcess
 * later read as "in process".
 */
package kd.sihc.soecadm.business.formservice.apprempre;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.util.CertPromptUtil;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.process.OrgProcessHandleDomainService;
import kd.sihc.soecadm.business.util.FieldMontageUtils;
import kd.sihc.soecadm.business.util.JudgeFilterServiceHelper;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.enums.appremreg.MotionTypeEnum;

/**
 * 动议前置表单服务
 */
public class MotionPreService {

    /**
     * Loads the stored motion bill so it can be compared with the one on screen before save or
     * submit.
     */
    private static final HRBaseServiceHelper MOTION_HELPER = new HRBaseServiceHelper("soecadm_motionpre");

    /**
     * Org-process records keyed by employee and source bill; they are written after save and read
     * to flag candidates that are tied up elsewhere.
     */
    private static final HRBaseServiceHelper ORG_PROCESS_HELPER = new HRBaseServiceHelper("soecadm_orgprocess");

    /** 动议卡片与会议卡片的容器、卡片页面缓存 */
    private static final String[][] CARD_AREAS = {{"dynpjflexpanelap", "soecadm_motionpjcard", "cache_child_view"},
        {"mdynpjflexpanelap", "soecadm_motmeetpjcard", "cache_meet_child_view"}};

    /** 动议对象最多个数 */
    private static final int MAX_CARD_NUM = 50;

    /**
     * 用户在实体权限项上的数据规则是否允许这张单据
     */
    public boolean isHasRight(DynamicObject bill, String entityNum, String permItemId, long pkId) {
        // A null rule means the user's data is not restricted, so the bill is allowed; otherwise
        // the bill itself is tested against the rule in memory.
        QFilter rule = AuthorityExternalService.getDataRule(entityNum, permItemId, null, null, null);
        return rule == null || JudgeFilterServiceHelper.judgeFilter(bill, rule);
    }

    /**
     * 人选是否在其他流程中：写入各行的标识，有在流程中的人选时显示标识列
     */
    public void checkAndSetVisibleWithProcess(IFormView view, String entryKey, String flagField, boolean setFlag) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        Map<Long, Object> processes = new OrgProcessHandleDomainService().getOrgProcessWithEmployees(rows.stream()
            .map(row -> row.getLong("rappremperson.employee.id")).collect(Collectors.toList()));
        // The setFlag condition sits in the loop test, so when it is false no row flags are
        // written, but the column visibility below is still updated.
        for (int i = 0; i < rows.size() && setFlag; i++) {
            view.getModel().setValue(flagField, processes.containsKey(rows.get(i).getLong("rappremperson.employee.id")), i);
        }
        // The flag column shows whenever any candidate has a process entry, even when setFlag
        // skipped writing the row values.
        view.setVisible(!processes.isEmpty(), flagField);
    }

    /**
     * 分录展开（"0"）或收起
     */
    public void initEntryFold(String foldFlag, String entryKey, IFormView view) {
        // "0" shows the up button and the entry panel and hides the down button; any other value,
        // including null, does the opposite.
        boolean unfold = "0".equals(foldFlag);
        view.setVisible(unfold, "btn_up", "perenrtyflex");
        view.setVisible(!unfold, "btn_down");
    }

    /**
     * 人员在流程中的业务：先取父页面缓存（人员id到提醒文字），没有时查询，没有流程时为空
     */
    public String getProcessByPageCaheOrQuery(IFormView parentView, String cacheKey, Long employeeId, String entityNum) {
        // The cache holds a JSON object that maps an employee id, as a string, to the reminder
        // text, for example {"101": "..."}.
        String cached = parentView == null ? null : parentView.getPageCache().get(cacheKey);
        if (cached != null) {
            Object detail = JSON.parseObject(cached).get(String.valueOf(employeeId));
            // When a cache exists but has no entry for this employee, "" is returned without
            // falling back to a query.
            return detail == null ? "" : detail.toString();
        }
        OrgProcessHandleDomainService processService = new OrgProcessHandleDomainService();
        List<?> processes = (List<?>) processService.getOrgProcessWithEmployees(Collections.singletonList(employeeId)).get(employeeId);
        // An employee with no process list in the query result gets "", so callers can test for
        // emptiness instead of null.
        return processes == null ? "" : processService.getOrgProcessDetail(processService.getOrgProcessDTOs(processes));
    }

    /**
     * 关闭已显示的动议对象卡片
     */
    public void deleteAllChildCard(IFormView view) {
        for (String[] area : CARD_AREAS) {
            String cached = view.getPageCache().get(area[2]);
            // The cached JSON maps card page ids to card forms; only its keys are used, and a
            // missing cache means there is nothing to close.
            List<String> pageIds = cached == null ? Collections.emptyList() : new ArrayList<>(JSON.parseObject(cached).keySet());
            for (int i = 0; i < pageIds.size(); i++) {
                IFormView child = view.getView(pageIds.get(i));
                if (child != null) {
                    child.close();
                }
                ((Container) view.getControl(area[0])).deleteControls(area[0] + i);
            }
        }
    }

    /**
     * 在查看页面中只读显示：隐藏添加与批量填写的入口
     */
    public void initViewModeForm(IFormView view) {
        // Hides every add, batch-fill and delete entry point of both the motion and meeting
        // sections, and locks both removal-candidate entries against editing.
        view.setVisible(false, "btnadd", "addposition", "addstposition", "addjob", "addrperson", "meetaddrperson",
            "batchfill", "mbatchfill", "deleteentry", "meetdeleteentry");
        view.setEnable(false, "motionrentry", "mmotionrentry");
    }

    /**
     * 每行一张卡片，显示在容器中新建的面板里（带单据的状态与 openfromrec），卡片页面（页面id到卡片表单）记入缓存
     */
    public void initFlexFormShow(IFormView view, DynamicObjectCollection rows, String containerKey, String cardEntity,
        String cacheKey) {
        Container container = view.getControl(containerKey);
        Map<String, String> pageIds = new LinkedHashMap<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject card = rows.get(i);
            FlexPanelAp flex = new FlexPanelAp();
            // The panel key is the container key plus the row index, e.g. "dynpjflexpanelap0";
            // deleteAllChildCard rebuilds the same keys to remove the panels.
            flex.setKey(containerKey + i);
            container.addControls(Collections.singletonList(flex.createControl()));
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(cardEntity);
            // The card page id is the parent page id followed by the panel key, so it is unique
            // per card within this page and can be looked up again with view.getView.
            parameter.setPageId(view.getPageId() + flex.getKey());
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(flex.getKey());
            // The card receives its row index so it can find its own row in the parent entry; the
            // card name is built from the row's admin org and object name, with the field prefix
            // of this card entity.
            parameter.setCustomParam("index", i);
            parameter.setCustomParam("cardname", FieldMontageUtils.getAdminOrgNameAndPJName(card, cardPrefix(cardEntity)));
            parameter.setCustomParam("openfromrec", view.getFormShowParameter().getCustomParam("openfromrec"));
            // Cards open in the parent's status, so a view-mode parent also shows its cards in
            // view mode.
            parameter.setStatus(view.getFormShowParameter().getStatus());
            view.showForm(parameter);
            pageIds.put(parameter.getPageId(), cardEntity);
        }
        // Written after the loop and replacing any previous value, so the cache lists exactly the
        // cards shown by this call; an empty collection stores "{}".
        view.getPageCache().put(cacheKey, JSON.toJSONString(pageIds));
    }

    /**
     * 会议卡片的字段以 m 开头，推荐结果卡片的以 r 开头
     */
    private static String cardPrefix(String cardEntity) {
        // Any card entity other than these two, such as the motion card entity, uses no prefix.
        return "soecadm_motmeetpjcard".equals(cardEntity) ? "m" : "soecadm_demrescard".equals(cardEntity) ? "r" : "";
    }


    /**
     * 动议与会议的免职人选：按任免关系显示岗位、标准岗位、职位页签
     */
    public void checkAndSetVisibleWithRemPerson(IFormView view) {
        checkAndSetVisibleWithRemPersonEntry(view, "motionrentry", "arposition", "arstposition", "arjob", "appremrel");
        checkAndSetVisibleWithRemPersonEntry(view, "mmotionrentry", "marposition", "marstposition", "marjob", "mappremrel");
    }

    /**
     * 分录中有任免关系为岗位（标准岗位、职位）的人选时显示对应页签
     */
    public void checkAndSetVisibleWithRemPersonEntry(IFormView view, String entryKey, String posTab, String stPosTab,
        String jobTab, String relField) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        // Each tab shows only if at least one row's relation has that field set; an empty entry
        // hides all three tabs.
        view.setVisible(rows.stream().anyMatch(row -> row.get(relField + ".position") != null), posTab);
        view.setVisible(rows.stream().anyMatch(row -> row.get(relField + ".stposition") != null), stPosTab);
        view.setVisible(rows.stream().anyMatch(row -> row.get(relField + ".job") != null), jobTab);
    }

    /**
     * 人选有任职经历而未取任免关系时，取任职经历的任免关系
     */
    public void setRemAppRemRel(DynamicObject bill) {
        setAppRemRel(bill.getDynamicObjectCollection("motionrentry"), "empposrel", "appremrel");
        setAppRemRel(bill.getDynamicObjectCollection("mmotionrentry"), "mempposrel", "mappremrel");
    }

    private static void setAppRemRel(DynamicObjectCollection rows, String empPosRelField, String relField) {
        // Fills the relation only on rows that lack one but do have a position relation id other
        // than 0; rows that already have a relation keep it.
        rows.stream().filter(row -> row.get(relField) == null && row.getLong(empPosRelField + ".id") != 0L)
            .forEach(row -> row.set(relField, AppRemHRPIService.getAppointRemoveRelDyn(row.getLong(empPosRelField + ".id"))));
    }

    /**
     * 保存、提交前：库中单据已不是暂存，或暂存被他人修改时，返回提示
     */
    public String checkModifierAndStatusWhenSaveOrSubmit(IFormView view, FormOperate operate) {
        // No stored row means the bill has not been saved yet, so there is no concurrent change to
        // report.
        DynamicObject stored = MOTION_HELPER.loadSingle(view.getModel().getDataEntity().getPkValue());
        if (stored == null) {
            return "";
        }
        String opName = operate.getOperateName().getLocaleValue();
        // Any stored status other than "A" blocks the operation; the message includes the
        // localized operation name.
        if (!"A".equals(stored.getString("motionstatus"))) {
            return String.format(ResManager.loadKDString("单据状态已变化，无法%s，请刷新页面。", "MotionPreService_1",
                "sihc-soecadm-business", new Object[0]), opName);
        }
        long modifier = stored.getLong("modifier.id");
        // A modifier id of 0, the current user or the built-in admin creator all pass; any other
        // modifier means someone else has edited the stored draft.
        if (modifier != 0L && modifier != RequestContext.get().getCurrUserId() && modifier != AppRemRegConstants.CREATOR_ADMIN) {
            return String.format(ResManager.loadKDString("该草稿由其他人员维护，无法%s。", "MotionPreService_2",
                "sihc-soecadm-business", new Object[0]), opName);
        }
        return "";
    }

    /**
     * 保存前去掉未选人员的人选行
     */
    public void initEntryDataBeforeSave(IFormView view) {
        // Works on the full data entity and drops rows with no person selected, in both the motion
        // and the meeting candidate entries.
        DynamicObject bill = view.getModel().getDataEntity(true);
        bill.getDynamicObjectCollection("motionrentry").removeIf(row -> row.get("employee") == null);
        bill.getDynamicObjectCollection("mmotionrentry").removeIf(row -> row.get("memployee") == null);
    }

    /**
     * 提交时的必填：动议类型、动议方式、动议对象，免职动议的免职人选，动议会议的主题与开始时间
     */
    public String mustInputCheck(IFormView view) {
        IDataModel model = view.getModel();
        List<String> missing = new ArrayList<>();
        if (isEmpty(model.getValue("motiontype"))) {
            missing.add(ResManager.loadKDString("“动议类型”", "MotionPreService_3", "sihc-soecadm-business", new Object[0]));
        }
        if (isEmpty(model.getValue("motionmethod"))) {
            missing.add(ResManager.loadKDString("“动议方式”", "MotionPreService_4", "sihc-soecadm-business", new Object[0]));
        }
        // The motion object check counts rows of the motion card entry; a motion of type "2" also
        // needs at least one removal candidate.
        if (model.getEntryEntity("soecadm_motionpjcard").isEmpty()) {
            missing.add(ResManager.loadKDString("“动议对象”", "MotionPreService_5", "sihc-soecadm-business", new Object[0]));
        }
        if ("2".equals(model.getValue("motiontype")) && model.getEntryEntity("motionrentry").isEmpty()) {
            missing.add(ResManager.loadKDString("“免职人选”", "MotionPreService_6", "sihc-soecadm-business", new Object[0]));
        }
        // Meeting theme and start time are required only when ismotionmeet is exactly TRUE; a null
        // value skips both checks.
        if (Boolean.TRUE.equals(model.getValue("ismotionmeet"))) {
            if (isEmpty(model.getValue("meettheme"))) {
                missing.add(ResManager.loadKDString("“会议主题”", "MotionPreService_7", "sihc-soecadm-business", new Object[0]));
            }
            if (model.getValue("meetstartdate") == null) {
                missing.add(ResManager.loadKDString("“会议开始时间”", "MotionPreService_8", "sihc-soecadm-business", new Object[0]));
            }
        }
        // Missing labels are joined into one sentence. For example, a missing type and method give
        // "“动议类型”、“动议方式”不能为空。"; nothing missing gives "".
        return missing.isEmpty() ? "" : String.join("、", missing)
            + ResManager.loadKDString("不能为空。", "MotionPreService_10", "sihc-soecadm-business", new Object[0]);
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value);
    }

    /**
     * 提交时免职人选须在职
     */
    public String motionSubmitCheck(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("motionrentry");
        List<Long> employeeIds = rows.stream().map(row -> row.getLong("employee.id")).collect(Collectors.toList());
        if (employeeIds.isEmpty()) {
            return "";
        }
        // The HR person service is asked for the status of all candidates at once and returns a
        // map keyed by employee id.
        Map<?, ?> inService = (Map<?, ?>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
            "checkEmployeeStatus", new Object[]{employeeIds, "employee"});
        // Any candidate whose map value is not exactly TRUE is listed; distinct keeps a person
        // with several relation rows from being named twice.
        String names = rows.stream().filter(row -> !Boolean.TRUE.equals(inService.get(row.getLong("employee.id"))))
            .map(row -> "“" + row.getString("employee.name") + "”").distinct().collect(Collectors.joining("、"));
        return names.isEmpty() ? "" : names
            + ResManager.loadKDString("已离职，无法提交。", "MotionPreService_11", "sihc-soecadm-business", new Object[0]);
    }

    /**
     * 保存、提交前：免职人选是否在其他单据的流程中
     */
    public void setProcessStatusBeforeSaveOrSubmit(DynamicObject bill, String entityNum) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("motionrentry");
        List<Long> employeeIds = rows.stream().map(row -> row.getLong("employee.id")).collect(Collectors.toList());
        // Process records with status "1" that come from other bills are matched; excluding this
        // bill's own id keeps its previous save from flagging its own candidates.
        Set<Long> inProcess = Arrays.stream(ORG_PROCESS_HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("employee", "in", employeeIds), new QFilter("processstatus", "=", "1"),
                new QFilter("bizbillid", "!=", bill.getPkValue())}))
            .map(process -> process.getLong("employee.id")).collect(Collectors.toSet());
        // Every row is overwritten, so a candidate whose other process has ended is set back to
        // false.
        rows.forEach(row -> row.set("isprocess", inProcess.contains(row.getLong("employee.id"))));
    }

    /**
     * 保存、提交后：以单据的免职人选重写单据的进行中流程
     */
    public void queryAndSaveProcessAfterSaveOrSubmit(DynamicObject bill, String entityNum) {
        // All records from this bill are deleted first and one is written per current candidate,
        // so candidates removed since the last save no longer show as in process.
        ORG_PROCESS_HELPER.deleteByFilter(new QFilter[]{new QFilter("bizbillid", "=", bill.getPkValue())});
        for (DynamicObject row : bill.getDynamicObjectCollection("motionrentry")) {
            DynamicObject process = new DynamicObject(new DynamicObjectType("soecadm_orgprocess"));
            process.set("employee", row.get("employee"));
            // Status "1" is the same value the before-save check and the other bills' queries
            // filter on.
            process.set("processstatus", "1");
            process.set("processname", ResManager.loadKDString("动议", "MotionPreService_12", "sihc-soecadm-business", new Object[0]));
            process.set("description", bill.getString("billno"));
            process.set("bizbillid", bill.getPkValue());
            process.set("entitynum", entityNum);
            ORG_PROCESS_HELPER.saveOne(process);
        }
    }

    /**
     * 有免职人选时，分党组页面可选择生成任免登记
     */
    public boolean isNeedShowAppRemRegOption(IFormView view) {
        return !view.getModel().getEntryEntity("motionrentry").isEmpty();
    }

    /**
     * 打开分党组页面，确认时返回 btn_enter
     */
    public void openMotSubcomPage(IFormView view, CloseCallBack closeCallBack, boolean showAppRemRegOption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soecadm_motsubcom");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("motionid", view.getModel().getDataEntity().getPkValue());
        // The subcommittee page receives the bill pk and whether to offer generating
        // registrations, which isNeedShowAppRemRegOption decides from the candidate entry.
        parameter.setCustomParam("showappremreg", showAppRemRegOption);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * 动议类型变化时清空动议对象与人选，动议方式变化时清空动议对象
     */
    public void dataChangedClearFields(IFormView view, String changedField) {
        // Card views and panels are closed before the card entries are emptied, because
        // deleteAllChildCard still needs the cached page ids.
        deleteAllChildCard(view);
        view.getModel().deleteEntryData("soecadm_motionpjcard");
        view.getModel().deleteEntryData("soecadm_motmeetpjcard");
        // Only a type change also clears the motion and meeting candidates; any other field, such
        // as the method, clears just the motion and meeting objects.
        if ("motiontype".equals(changedField)) {
            view.getModel().deleteEntryData("motionrentry");
            clearMeetEntryPersons(view);
        }
    }

    /**
     * 动议的免职人选中会议还没有的，加入会议免职人选
     */
    public void addMeetEntryPersonsFromMotionAddedPersons(IFormView view) {
        IDataModel model = view.getModel();
        // Meeting rows are matched by appointment relation id, so a candidate already copied once
        // is not added again.
        Set<Long> meetRels = model.getEntryEntity("mmotionrentry").stream()
            .map(row -> row.getLong("mappremrel.id")).collect(Collectors.toSet());
        List<DynamicObject> added = model.getEntryEntity("motionrentry").stream()
            .filter(row -> !meetRels.contains(row.getLong("appremrel.id"))).collect(Collectors.toList());
        int[] newRows = model.batchCreateNewEntryRow("mmotionrentry", added.size());
        for (int i = 0; i < newRows.length; i++) {
            DynamicObject row = added.get(i);
            // Each of these motion fields is copied to its meeting counterpart named with an "m"
            // prefix, e.g. rappointtype to mrappointtype.
            for (String field : new String[]{"employee", "empposrel", "appremrel", "isremjob", "rappointtype", "rapptreasongroup"}) {
                model.setValue("m" + field, row.get(field), newRows[i]);
            }
        }
    }

    /**
     * 清空会议免职人选
     */
    public void clearMeetEntryPersons(IFormView view) {
        view.getModel().deleteEntryData("mmotionrentry");
    }

    /**
     * 已有的与新选的动议对象合计不超过上限，超过时提示
     */
    public Boolean checkPosNum(IFormView view, int chosenCount) {
        // Existing cards plus the new selection may reach but not exceed the limit. For example,
        // 47 + 3 = 50 passes, while 48 + 3 = 51 shows the tip and returns false.
        if (view.getModel().getEntryEntity("soecadm_motionpjcard").size() + chosenCount > MAX_CARD_NUM) {
            view.showTipNotification(String.format(ResManager.loadKDString("最多可添加%s个动议对象。", "MotionPreService_13",
                "sihc-soecadm-business", new Object[0]), MAX_CARD_NUM));
            return false;
        }
        return true;
    }

    /**
     * 干部类别只能添加一个
     */
    public Boolean checkCategoryNum(IFormView view) {
        boolean hasCategory = view.getModel().getEntryEntity("soecadm_motionpjcard").stream()
            .anyMatch(card -> MotionTypeEnum.MOTION_TYPE_CADRECATEGORY.getKey().equals(card.getString("motiontypemode")));
        if (hasCategory) {
            view.showTipNotification(ResManager.loadKDString("只能添加一个干部类别。", "MotionPreService_14",
                "sihc-soecadm-business", new Object[0]));
        }
        return !hasCategory;
    }

    /**
     * 选中的对象（已有的除外）成为动议卡片，开动议会议时也成为会议卡片，再重新显示卡片
     */
    public void pjcChooseCallbackShow(IFormView view, ListSelectedRowCollection rows, String motionContainer,
        String meetContainer, String motionCardEntity, String meetCardEntity, MotionTypeEnum type) {
        IDataModel model = view.getModel();
        // Already-present objects are collected only among cards of the same motion type, since
        // the id field differs per type.
        Set<Long> existing = model.getEntryEntity(motionCardEntity).stream()
            .filter(card -> type.getKey().equals(card.getString("motiontypemode")))
            .map(card -> card.getLong(type.getField() + ".id")).collect(Collectors.toSet());
        HRBaseServiceHelper objectHelper = new HRBaseServiceHelper(type.getEntity());
        // Selected keys are read as numbers, those already present are skipped, and keys that load
        // no record are dropped, so chosen can be shorter than the selection.
        List<DynamicObject> chosen = rows.stream().map(ListSelectedRow::getPrimaryKeyValue)
            .filter(pk -> !existing.contains(((Number) pk).longValue())).map(objectHelper::loadSingle)
            .filter(Objects::nonNull).collect(Collectors.toList());
        // The meeting cards receive the same objects only when ismotionmeet is exactly TRUE;
        // otherwise only motion cards are added.
        List<String> cardEntities = Boolean.TRUE.equals(model.getValue("ismotionmeet"))
            ? Arrays.asList(motionCardEntity, meetCardEntity) : Collections.singletonList(motionCardEntity);
        for (String cardEntity : cardEntities) {
            String prefix = cardPrefix(cardEntity);
            int[] newRows = model.batchCreateNewEntryRow(cardEntity, chosen.size());
            for (int i = 0; i < newRows.length; i++) {
                model.setValue(prefix + "motiontypemode", type.getKey(), newRows[i]);
                model.setValue(prefix + "adminorg", chosen.get(i).get("adminorg"), newRows[i]);
                model.setValue(prefix + type.getField(), chosen.get(i), newRows[i]);
            }
        }
        // All cards are closed and rebuilt from the full entries, not just the new rows, so the
        // cached page ids and panel indices stay in step with the entry rows.
        deleteAllChildCard(view);
        initFlexFormShow(view, model.getEntryEntity(motionCardEntity), motionContainer, motionCardEntity, "cache_child_view");
        initFlexFormShow(view, model.getEntryEntity(meetCardEntity), meetContainer, meetCardEntity, "cache_meet_child_view");
    }

    /**
     * 选择人员后的许可检查：不通过时显示许可提示
     */
    public boolean verifyCertByChooseData(IFormView view, ListSelectedRowCollection rows, String optName, String entityId) {
        CertResDTO<String> certResDTO = new SIHCCertApplicationServiceImpl()
            .verifyCertCount(AppMetadataCache.getAppInfo("soecadm").getId(), entityId);
        if (!certResDTO.getSuccess()) {
            view.showForm(CertPromptUtil.getCertCountFormShowParameter(certResDTO.getResult()));
        }
        return certResDTO.getSuccess();
    }

    /**
     * 选择干部档案后的许可检查
     */
    public boolean verifyCertByChooseDataWithRemCadre(IFormView view, ListSelectedRowCollection rows, String optName,
        String entityId) {
        return verifyCertByChooseData(view, rows, optName, entityId);
    }

    /**
     * 选中人员（干部档案或员工）在任的每个任免关系成为一行人选（已有的除外）
     */
    public void initRemPersonEntryWhenChoosed(IFormView view, ListSelectedRowCollection rows, String entryKey,
        String relField) {
        IDataModel model = view.getModel();
        // A meeting relation field such as "mappremrel" makes every field this method writes use
        // the "m" prefix.
        String prefix = relField.startsWith("m") ? "m" : "";
        boolean cadreFile = isUseCadreFile(view);
        // Relations already in the entry are skipped, so choosing the same person again adds only
        // relations not present yet.
        Set<Long> existing = model.getEntryEntity(entryKey).stream().map(row -> row.getLong(relField + ".id"))
            .collect(Collectors.toSet());
        List<DynamicObject> rels = new ArrayList<>();
        for (ListSelectedRow selected : rows) {
            // With cadre files enabled, the selected key is a cadre file pk and the employee comes
            // from that file; otherwise the key is already the employee id.
            long employeeId = cadreFile
                ? new HRBaseServiceHelper("soecs_cadrefile").loadSingle(selected.getPrimaryKeyValue()).getLong("employee.id")
                : ((Number) selected.getPrimaryKeyValue()).longValue();
            // Each person can add several rows, one per active relation, with the primary
            // appointment first.
            sortedAppRemRelList(employeeId).stream().filter(rel -> !existing.contains(rel.getLong("id"))).forEach(rels::add);
        }
        int[] newRows = model.batchCreateNewEntryRow(entryKey, rels.size());
        for (int i = 0; i < newRows.length; i++) {
            model.setValue(prefix + "employee", rels.get(i).get("employee"), newRows[i]);
            model.setValue(prefix + "empposrel", rels.get(i).get("empposrel"), newRows[i]);
            model.setValue(relField, rels.get(i), newRows[i]);
            // New candidate rows always start marked "1" for isremjob.
            model.setValue(prefix + "isremjob", "1", newRows[i]);
        }
    }

    /**
     * 动议对象的选择范围：用户有权的行政组织下的岗位、标准岗位、职位；干部类别不限
     */
    public QFilter getQfilter(String motionTypeKey, IFormView view) {
        // The cadre category type returns null, so its selection list is not narrowed by
        // organization.
        if (MotionTypeEnum.MOTION_TYPE_CADRECATEGORY.getKey().equals(motionTypeKey)) {
            return null;
        }
        return new QFilter("adminorg", "in", AuthorityDomainService.getUserAdminOrg(RequestContext.get().getCurrUserId(),
            "soecadm", "soecadm_motionpre", "47150e89000000ac"));
    }

    /**
     * 打开人选分录的批量填写页面；分录没有人选时提示并取消
     */
    public void openBatchFillPage(IFormView view, BeforeDoOperationEventArgs args, String opKey) {
        // "mbatchfill" targets the meeting candidates, "resbatchfill" targets rrecsubentry, and
        // any other key, including null, targets the motion candidates.
        String entryKey = "mbatchfill".equals(opKey) ? "mmotionrentry" : "resbatchfill".equals(opKey) ? "rrecsubentry" : "motionrentry";
        if (view.getModel().getEntryEntity(entryKey).isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先添加免职人选。", "MotionPreService_15",
                "sihc-soecadm-business", new Object[0]));
            // Cancelling the operation stops it when the target entry has no rows, so the
            // batch-fill page never opens on an empty entry.
            args.setCancel(true);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soecadm_batchfill");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entrykey", entryKey);
        view.showForm(parameter);
    }

    /**
     * 授权组织：动议对象的行政组织，没有动议对象时为单据的组织
     */
    public void setAuthOrgInfo(IFormView view, DynamicObject bill) {
        Map<Object, DynamicObject> orgs = bill.getDynamicObjectCollection("soecadm_motionpjcard").stream()
            .map(card -> card.getDynamicObject("adminorg")).filter(Objects::nonNull)
            .collect(Collectors.toMap(DynamicObject::getPkValue, org -> org, (first, next) -> first, LinkedHashMap::new));
        // The bill's own org is used only when no card has an admin org; with neither, the
        // authority entry ends up empty.
        if (orgs.isEmpty() && bill.getDynamicObject("org") != null) {
            orgs.put(bill.getDynamicObject("org").getPkValue(), bill.getDynamicObject("org"));
        }
        DynamicObjectCollection authority = bill.getDynamicObjectCollection("authorityentry");
        // The authority entry is cleared and refilled, so its rows always reflect the current
        // cards.
        authority.clear();
        orgs.values().forEach(org -> authority.addNew().set("authorg", org));
    }

    /**
     * 在页面的创建时间、修改时间标签上显示格式化后的时间
     */
    public void setTimeLable(IFormView view) {
        String entityId = view.getEntityId();
        Date createTime = (Date) view.getModel().getValue("createtime");
        Label createTimeLabel = view.getControl("createtimelabel");
        // Each time value is formatted through the date utility for this entity and field, then
        // written to its label.
        createTimeLabel.setText(HRInteDateTimeUtil.formatDate(entityId, "createtime", createTime));
        Date modifyTime = (Date) view.getModel().getValue("modifytime");
        Label modifyTimeLabel = view.getControl("modifytimelabel");
        modifyTimeLabel.setText(HRInteDateTimeUtil.formatDate(entityId, "modifytime", modifyTime));
    }

    /**
     * 新的单据是否使用干部档案（应用配置 usecadrefile）
     */
    public boolean isUseCadreFile(IFormView view) {
        // Reads a single enabled app configuration; when none exists the result is false and
        // employees are picked directly.
        DynamicObject config = new HRBaseServiceHelper("soecadm_appconfig").loadDynamicObject(new QFilter("enable", "=", "1"));
        return config != null && config.getBoolean("usecadrefile");
    }

    /**
     * 人员在任的任免关系，主任职在前
     */
    public List<DynamicObject> sortedAppRemRelList(long employeeId) {
        return Arrays.stream(new HRBaseServiceHelper("soecadm_appremrel").loadDynamicObjectArray(new QFilter[]{
                        new QFilter("employee", "=", employeeId), new QFilter("businessstatus", "=", "1")}))
                .sorted(Comparator.comparing((DynamicObject rel) -> !rel.getBoolean("isprimappoint")))
                .collect(Collectors.toList());
    }
}
