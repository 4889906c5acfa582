/*
 * Handles export and preview operations for appointment-and-removal registrations. Before an
 * operation it limits how many rows may be selected. After a successful operation it checks
 * business permission, then either downloads a generated file or opens the approval-form view.
 * Person data comes from getPersonList (exports) or getPerson (previews), which read three kinds
 * of edit records: the original version, the bill's edited current version, and the person's
 * edited current version. For each person it picks the best of these in a fixed order.
 * getPersonList returns Person objects, while getPerson passes its result to the form through
 * custom parameters.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;
import kd.sihc.soebs.business.application.service.appedirecord.AppEdiRecordApplication;
import kd.sihc.soebs.business.domain.appointeditor.AppointEdiFormHelper;
import kd.sihc.soebs.business.domain.appointeditor.AppointEditorHelper;
import kd.sihc.soebs.business.formservice.PermCheckHelper;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.application.service.appremreg.AppRemGenAppointEditorService;
import kd.sihc.soecadm.business.domain.discussiondecision.service.DiscDeciDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;

/**
 * @Description 生成任免表
 */
public class GenAppointEditorPlugin extends HRCoreBaseList {

    private static final AppRemPersonExternalService appRemPersonExternalService =
        ServiceFactory.getService(AppRemPersonExternalService.class);
    private static final DiscDeciDomainService discDeciDomainService =
        ServiceFactory.getService(DiscDeciDomainService.class);

    /**
     * Builds the baseline Person list from loaded registrations; both getPersonList and getPerson
     * start from its output and then replace or patch each entry.
     */
    private static final AppRemGenAppointEditorService appointEditorService =
        ServiceFactory.getService(AppRemGenAppointEditorService.class);
    /**
     * Used only by getPerson, whose info lines record which loading branch was taken and what the
     * three record queries returned.
     */
    private static final Log LOGGER =LogFactory.getLog(GenAppointEditorPlugin.class);

    /**
     * Reloads registrations by id to confirm they still exist before a preview or single export
     * goes ahead; an empty result leads to a "no longer exists" tip instead.
     */
    private static final AppRemRegQueryService REM_REG_QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);
    /**
     * 任免表信息实体
     */
    private static final HRBaseServiceHelper APPEDIRECORD_HELPER = HRBaseServiceHelper.create("soebs_appediform");

    /**
     * Upper bound on rows for bulk exports; list preview has its own limit of one row.
     */
    private static final int MAX_SELECT_COUNT = 100;

    /**
     * Rejects oversized selections before the operation runs, so the server never builds files for
     * them. For example, 101 selected rows on exportappoint give a tip that reads "100" and set
     * cancel; 2 rows on previewappointlist are cancelled too. Other operation keys are passed
     * through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is always cast to FormOperate, so this method assumes every operation on this
        // page is raised by a form operation.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (HRStringUtils.equals("exportappoint", operateKey)
            || HRStringUtils.equals("exportappointwordlist", operateKey)) {
            if (args.getListSelectedData().size() > MAX_SELECT_COUNT) {
                this.getView()
                    .showTipNotification(String.format(
                        ResManager.loadKDString("最多可选择%s条数据执行。", "ActivityListCommon_0",
                            "sihc-soecadm-formplugin", new Object[0]),
                        MAX_SELECT_COUNT));
                args.setCancel(true);
                return;
            }
        } else if (HRStringUtils.equals("previewappointlist", operateKey)) {
            if (args.getListSelectedData().size() > 1) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("只能选择一条数据查看任免审批表。", "ActivityListCommon_1",
                        "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Runs the follow-up work after an operation, keyed by operation key. It may first rewrite the
     * result of a bulk export and then run the permission check. Only after both does it run the
     * branch for the key. Every branch acts only when the operation result reports success, and
     * each reloads the registrations so rows deleted meanwhile produce a tip rather than an error.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        if ("exportappoint".equals(operateKey)
            || "exportappointwordlist".equals(operateKey)) {
            // When at least one selected row succeeded, the whole result is marked successful and
            // its error and validation lists are emptied, so the success checks below let the
            // download go ahead for a partial success.
            if (args.getOperationResult().getSuccessPkIds() != null
                && args.getOperationResult().getSuccessPkIds().size() > 0) {
                args.getOperationResult().setSuccess(true);
                args.getOperationResult().setAllErrorInfo(Collections.emptyList());
                args.getOperationResult().setValidateResult(new ValidateResultCollection());
            }
        }

        // Permission is checked against the approval-form view for every export or preview key
        // except exportappointwordlist; a non-empty tip is shown as an error and the method
        // returns before any file or form is produced.
        if (args.getOperationResult() != null) {
            boolean validateOpKey =
                args.getOperationResult().isSuccess() && ("exportappoint".equals(operateKey)
                    || "previewappointlist".equals(operateKey)
                    || "previewappoint".equals(operateKey)
                    || "exportappointdet".equals(operateKey)
                    || "exportappointword".equals(operateKey));
            if (validateOpKey) {
                // Ids come from getAppRemRegs, which reads the bill's own id in a bill view or the
                // selected rows in a list view.
                List<Long> appRemRegIds =
                    Arrays.stream(getAppRemRegs()).map(obj -> obj.getLong("id")).collect(Collectors.toList());
                String permTip =
                    PermCheckHelper.bizOpCheckPerm(operateKey, appRemRegIds, "soebs_appediformview");
                if (StringUtils.isNotEmpty(permTip)) {
                    getView().showErrorNotification(permTip);
                    return;
                }
            }
        }

        // Bulk .lrmx export: registrations are reloaded from the database, so an empty array means
        // every selected row was deleted after it was chosen.
        if ("exportappoint".equals(operateKey)) {
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                DynamicObject[] appRemRegs = getAppRemRegs();

                if (appRemRegs.length> 0) {
                    List<Person> personList = getPersonList(appRemRegs);
                    // getPersonList does the version merge; the helper turns the merged persons
                    // into one downloadable file URL that the view then downloads.
                    String downLoadUrl = AppointEditorHelper.appointEditorUrl(personList);
                    getView().download(downLoadUrl);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法导出后缀为“.lrmx”的文件。",
                        "GenAppointAppForListPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                }

            }
        } else if ("previewappointlist".equals(operateKey)) {
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                // beforeDoOperation allows at most one selected row here, and get(0) relies on
                // there being at least one.
                Object primaryKeyValue = this.getSelectedRows().get(0).getPrimaryKeyValue();
                if (!ObjectUtils.isEmpty(primaryKeyValue)) {

                    DynamicObject[] appRemRegs = REM_REG_QUERY_SERVICE
                        .getAppRemRegInfos(Collections.singletonList(Long.valueOf(primaryKeyValue.toString())));
                    if (HRArrayUtils.isNotEmpty(appRemRegs)){
                        BaseShowParameter param = new BaseShowParameter();
                        param.setFormId("soebs_appediformview");
                        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        // Adding the primary key to the page id gives each registration its own
                        // tab page id.
                        param.setPageId(this.getView().getPageId() + "_" + primaryKeyValue);
                        param.setCustomParam("fileId", Long.valueOf(primaryKeyValue.toString()));
                        param.setCustomParam("id", Long.valueOf(primaryKeyValue.toString()));
                        String billFormId = ((IListView)this.getView()).getBillFormId();
                        param.setCustomParam("formId", billFormId);
                        //增加人员标识
                        param.setCustomParam("personid",
                            appRemRegs[0].getDynamicObject("employee") != null ? appRemRegs[0].getLong("employee.person.id") : 0L);
                        param.setCustomParam("employeeid",
                            appRemRegs[0].getDynamicObject("employee") != null ? appRemRegs[0].getLong("employee.id") : 0L);
                        param.setCustomParam("resource","1");
                        param.setCustomParam("billid", appRemRegs[0].getLong("id"));
                        param.setCustomParam("username", appRemRegs[0].getString("appremper.name"));
                        // The order matters: setOutForm may change the form id to the extended
                        // form, and getPerson then adds the finish flag and either a record pk or
                        // a serialized person list.
                        setOutForm(appRemRegs[0], param);
                        getPerson(appRemRegs[0], param);
                        param.setHasRight(true);
                        //任免审批表中心
                        param.setCustomParam("formId", "soebs_appediformview");
                        this.getView().showForm(param);
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法查看任免审批表。",
                            "GenAppointAppForListPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                    }

                }
            }
        } else if ("exportappointdet".equals(operateKey)) {
            // Single .lrmx export from an open bill; the model's data entity supplies the id, and
            // getPersonList reloads the registration by that id anyway.
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                DynamicObject dataEntity = this.getView().getModel().getDataEntity();
                DynamicObject[] appRemRegs = REM_REG_QUERY_SERVICE.getAppRemRegInfos(Collections.singletonList(Long.valueOf(dataEntity.getLong("id"))));
                if (HRArrayUtils.isNotEmpty(appRemRegs)){
                    List<Person> personList = getPersonList(new DynamicObject[]{dataEntity});
                    String downLoadUrl = AppointEditorHelper.appointEditorUrl(personList);
                    this.getView().download(downLoadUrl);

                } else {
                    getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法导出后缀为“.lrmx”的文件。",
                        "GenAppointAppForListPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                }
            }
        } else if ("exportappointword".equals(operateKey)) {
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                DynamicObject dataEntity = this.getView().getModel().getDataEntity();
                DynamicObject[] appRemRegs = REM_REG_QUERY_SERVICE.getAppRemRegInfos(Collections.singletonList(Long.valueOf(dataEntity.getLong("id"))));
                if (HRArrayUtils.isNotEmpty(appRemRegs)) {
                    List<Person> personList = getPersonList(new DynamicObject[]{dataEntity});
                    // Same person merge as the .lrmx export, but the helper builds a Word
                    // document; an empty URL is treated as a failed generation and shown as a tip
                    // instead of a download.
                    String wordUrl = AppointEditorHelper.appointEditorWordUrl(personList);
                    if(HRStringUtils.isNotEmpty(wordUrl)){
                        this.getView().download(wordUrl);
                    }else{
                        this.getView().showTipNotification("Word生成失败，如需下载Word文件，请联系管理员。");
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法导出后缀为“.docx”的文件。",
                        "GenAppointAppForListPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
                }
            }
        } else if ("previewappoint".equals(operateKey)) {
            // Bill-view counterpart of previewappointlist: it builds the same view parameters, but
            // the id comes from the open bill instead of the selected list row.
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                DynamicObject dataEntity = this.getView().getModel().getDataEntity();
                DynamicObject[] appRemRegs = REM_REG_QUERY_SERVICE.getAppRemRegInfos(Collections.singletonList(Long.valueOf(dataEntity.getLong("id"))));
                if (HRArrayUtils.isNotEmpty(appRemRegs)) {
                    BaseShowParameter param = new BaseShowParameter();
                    param.setFormId("soebs_appediformview");
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    param.setPageId(this.getView().getPageId() + "_" + dataEntity.getLong("id"));
                    param.setCustomParam("id", dataEntity.getLong("id"));
                    param.setCustomParam("fileId", dataEntity.getLong("id"));
                    this.getView().getFormShowParameter().getFormId();
                    //任免审批表中心
                    param.setCustomParam("formId", "soebs_appediformview");
                    //增加人员标识
                    param.setCustomParam("personid",
                        appRemRegs[0].getDynamicObject("employee") != null ? appRemRegs[0].getLong("employee.person.id") : 0L);
                    param.setCustomParam("employeeid",
                        appRemRegs[0].getDynamicObject("employee") != null ? appRemRegs[0].getLong("employee.id") : 0L);
                    param.setCustomParam("resource","1");
                    param.setCustomParam("billid", appRemRegs[0].getLong("id"));
                    param.setCustomParam("username", appRemRegs[0].getString("appremper.name"));
                    setOutForm(appRemRegs[0], param);
                    getPerson(appRemRegs[0], param);
                    param.setHasRight(true);
                    this.getView().showForm(param);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法查看任免审批表。",
                        "GenAppointAppForListPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Picks the form variant from the registration's persource: value "1" swaps in the extended
     * approval form, and any other value, including null, keeps the form id already set.
     */
    private static void setOutForm(DynamicObject appRemReg, BaseShowParameter param) {
        String perSource = appRemReg.getString("persource");
        if ("1".equals(perSource)) {
            // 人员来源为1时使用扩展的任免审批表
            param.setFormId("soebs_appediformviewext");
        }
    }

    /**
     * Merges, for each registration, the best person data from three query sources, falling back
     * to the generated baseline. Finished registrations use the original version. Otherwise the
     * bill's edited current version wins, then the person's edited current version overlaid with
     * live fields. Failing both, the baseline is used with positions and resume taken from the
     * original version.
     */
    private List<Person> getPersonList(DynamicObject[] appRemRegDyns) {
        List<Long> appRemIds = Arrays.stream(appRemRegDyns).map(appRemReg -> appRemReg.getLong("id")).collect(Collectors.toList());
        // Reloads by id, so callers may pass partly loaded objects such as a bill's data entity;
        // deleted ids simply drop out.
        DynamicObject[] appRemRegs = ServiceFactory.getService(AppRemRegQueryService.class).getAppRemRegInfos(appRemIds);
        // A registration counts as finished when isFinish matches its validstatus; these bills
        // keep their stored original-version data.
        List<Long> finishIds = Arrays.stream(appRemRegs).filter(this::isFinish).map(appRemReg -> appRemReg.getLong("id")).collect(Collectors.toList());
        //获取人员信息
        AppEdiRecordApplication appEdiRecordApplication = new AppEdiRecordApplication();
        // datavertype 0 selects the original-version edit records for all the bills, with no
        // resource or isedit condition.
        QFilter idFilter = new QFilter("billid", "in", appRemIds);
        idFilter.and(new QFilter("datavertype", "=", "0"));
        List<Person> personList = appEdiRecordApplication.getPersonFromAppEdiRecord(idFilter);


        // Bill-level current version: only records with datavertype 1 and resource 1 that are
        // marked as edited.
        QFilter qFilter = getQFilter(appRemIds, "1", "1");
        List<Person> personListCurVer = appEdiRecordApplication.getPersonFromAppEdiRecord(qFilter);

        // 查询人员当前版本的当前版本
        QFilter qFilterCadre = getCadreCurVerQFilter(appRemRegs);
        DynamicObject[] cadreCurVer = APPEDIRECORD_HELPER.loadDynamicObjectArray(qFilterCadre.toArray());

        List<Person> genPersonList;
        // When none of the three queries found anything, no per-person merge is needed and the
        // baseline list is returned as is.
        if (HRCollUtil.isNotEmpty(personList)
            || HRCollUtil.isNotEmpty(personListCurVer) || HRArrayUtils.isNotEmpty(cadreCurVer)) {
            // 信息存在：逐人装载
            genPersonList = Lists.newArrayListWithCapacity(16);
            Map<Long, Person> personMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(personList)) {
                // Keyed by bill id; if a bill has several original records, the first one returned
                // wins.
                personMap = personList.stream()
                    .collect(Collectors.toMap(Person::getBillId, person1 -> person1, (key1, key2) -> key1));
            }
            Map<Long, Person> personMapCurVer = new HashMap<>();
            if (CollectionUtils.isNotEmpty(personListCurVer)) {
                // Unlike the other maps, no merge function is given, so this assumes at most one
                // edited current-version record per bill; toMap throws IllegalStateException on a
                // duplicate key.
                personMapCurVer = personListCurVer.stream()
                    .collect(Collectors.toMap(Person::getBillId, person1 -> person1));
            }


            Map<Long, DynamicObject> cadreMap = new HashMap<>();
            if (HRArrayUtils.isNotEmpty(cadreCurVer)) {
                // Keyed by person id, first record wins; lookups below use the baseline Person's
                // person id.
                cadreMap = Arrays.stream(cadreCurVer)
                    .collect(Collectors.toMap(dyn -> dyn.getLong("personid"), dyn -> dyn, (k1, k2) -> k1));
            }
            // The baseline drives the loop, so the output follows its order and contains one entry
            // per baseline person.
            List<Person> allPersonList = appointEditorService.genPersonList(appRemRegs);
            for (Person person : allPersonList) {
                Long billId = person.getBillId();
                Long personId = person.getPersonId();
                // Finished bills take the original-version Person unchanged, with no live fields
                // applied; without one, the baseline Person.
                if (finishIds.contains(billId)) {
                    // 如果是已结束的，则使用原始的数据
                    Person oldPerson = personMap.getOrDefault(billId, person);
                    genPersonList.add(oldPerson);
                    continue;
                }
                // 获取当前版本的当前版本数据
                if (personMapCurVer.containsKey(billId)) {
                    // 当前版本真实有数据
                    QFilter curVerFilter = new QFilter("billid", "=", billId);
                    curVerFilter.and(new QFilter("datavertype", "=", "1"));
                    // The full current-version record is loaded here, because the map above holds
                    // converted Person objects, not the records setRealTimeField patches.
                    DynamicObject appEdiRecord = APPEDIRECORD_HELPER.loadDynamicObject(new QFilter[]{curVerFilter});

                    // 实时字段
                    setRealTimeField(appEdiRecord, person);

                    // The patched record is converted back to a Person; the list has one input, so
                    // index 0 is the only result used.
                    List<Person> people = AppointEdiFormHelper.genPersonObjectByDyn(Collections.singletonList(appEdiRecord), "3");
                    Person curVerPerson = people.get(0);
                    genPersonList.add(curVerPerson);
                } else if (cadreMap.containsKey(personId)) { // 	当前版本的当前没有数据，则取源数据
                    // Only person-level current-version data exists: live fields are applied first
                    // and the record is then converted.
                    DynamicObject cadreDyn = cadreMap.get(personId);

                    // 设置实时字段
                    setRealTimeField(cadreDyn, person);
                    List<Person> people = AppointEdiFormHelper.genPersonObjectByDyn(Collections.singletonList(cadreDyn),
                        "3");
                    Person cadrePerson = people.get(0);

                    // Current position, proposed appointment, proposed removal and resume come
                    // from the original version when the bill has one, otherwise from the
                    // baseline, which reads them from the person's registered identity.
                    if (personMap.containsKey(billId)) {
                        Person oldPerson = personMap.get(billId);
                        cadrePerson.setXianRenZhiWu(oldPerson.getXianRenZhiWu());
                        cadrePerson.setNiRenZhiWu(oldPerson.getNiRenZhiWu());
                        cadrePerson.setNiMianZhiWu(oldPerson.getNiMianZhiWu());

                        cadrePerson.setJianLi(oldPerson.getJianLi());
                    } else {
                        // 取在册身份中的任现职信息
                        cadrePerson.setXianRenZhiWu(person.getXianRenZhiWu());
                        cadrePerson.setNiRenZhiWu(person.getNiRenZhiWu());
                        cadrePerson.setNiMianZhiWu(person.getNiMianZhiWu());

                        cadrePerson.setJianLi(person.getJianLi());
                    }

                    genPersonList.add(cadrePerson);

                } else {
                    // Neither current version exists: the baseline Person is used, taking those
                    // four fields from the original version when one exists.
                    if (personMap.containsKey(billId)) {
                        Person oldPerson = personMap.get(billId);

                        person.setXianRenZhiWu(oldPerson.getXianRenZhiWu());
                        person.setNiRenZhiWu(oldPerson.getNiRenZhiWu());
                        person.setNiMianZhiWu(oldPerson.getNiMianZhiWu());

                        person.setJianLi(oldPerson.getJianLi());
                        genPersonList.add(person);

                    } else {
                        genPersonList.add(person);
                    }
                }
            }
        } else { // 信息不存在：根据现有方式直接装载
            genPersonList = appointEditorService.genPersonList(appRemRegs);

        }
        return genPersonList;
    }

    /**
     * Applies the same source order as getPersonList to one registration, but writes the outcome
     * into the show parameter. A stored current-version record is opened through setPkId.
     * Otherwise the merged persons are serialized to param_personlist as JSON. is_finish_appremreg
     * is set to "1" or "0" on each path, and the view form reads these parameters.
     */
    private void getPerson(DynamicObject appRemReg, BaseShowParameter param) {
        // 获取原始数据的Person
        Long appRemId = appRemReg.getLong("id");
        DynamicObject[] appRemRegs = ServiceFactory.getService(AppRemRegQueryService.class).getAppRemRegInfos(Collections.singletonList(appRemId));
        List<Long> finishIds = Arrays.stream(appRemRegs).filter(this::isFinish).map(appRem -> appRem.getLong("id")).collect(Collectors.toList());
        //获取人员信息
        AppEdiRecordApplication appEdiRecordApplication = new AppEdiRecordApplication();
        QFilter idFilter = new QFilter("billid", "=", appRemId);
        idFilter.and(new QFilter("datavertype", "=", "0"));
        // Original-version records for this bill only, found with an equality filter rather than
        // the list form used in getPersonList.
        List<Person> personList = appEdiRecordApplication.getPersonFromAppEdiRecord(idFilter);

        // 查询当前版本的当前版本
        QFilter qFilter = getQFilter(Collections.singletonList(appRemId), "1", "1");
        List<Person> personListCurVer = appEdiRecordApplication.getPersonFromAppEdiRecord(qFilter);
        // 查询人员当前版本的当前版本
        QFilter qFilterCadre = getCadreCurVerQFilter(appRemRegs);
        DynamicObject[] cadreCurVer = APPEDIRECORD_HELPER.loadDynamicObjectArray(qFilterCadre.toArray());

        // Logs all three query results, so the branch messages below can be matched to the data
        // that chose them.
        LOGGER.info("GenAppointEditorPlugin personList: {},personListCurVer:{},cadreCurVer:{}",personList,personListCurVer,cadreCurVer);
        List<Person> genPersonList;
        if (HRCollUtil.isNotEmpty(personList)
            || HRCollUtil.isNotEmpty(personListCurVer) || HRArrayUtils.isNotEmpty(cadreCurVer)) {
            // 信息存在：逐人装载
            LOGGER.info("GenAppointEditorPlugin personList 001");
            genPersonList = Lists.newArrayListWithCapacity(16);
            Map<Long, Person> personMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(personList)) {
                personMap = personList.stream()
                    .collect(Collectors.toMap(Person::getBillId, person1 -> person1, (key1, key2) -> key1));
            }
            Map<Long, Person> personMapCurVer = new HashMap<>();
            if (CollectionUtils.isNotEmpty(personListCurVer)) {
                personMapCurVer = personListCurVer.stream()
                    .collect(Collectors.toMap(Person::getBillId, person1 -> person1));
            }


            Map<Long, DynamicObject> cadreMap = new HashMap<>();
            if (HRArrayUtils.isNotEmpty(cadreCurVer)) {
                cadreMap = Arrays.stream(cadreCurVer)
                    .collect(Collectors.toMap(dyn -> dyn.getLong("personid"), dyn -> dyn,(k1,k2) -> k1));
            }
            List<Person> allPersonList = appointEditorService.genPersonList(appRemRegs);
            for (Person person : allPersonList) {
                Long billId = person.getBillId();
                Long personId = person.getPersonId();
                // A finished registration opens its stored current-version record directly, using
                // only its id; without one, its original-version (or baseline) Person is listed.
                if (finishIds.contains(billId)) {
                    // 已结束的任免登记，直接打开当前版本的任免表
                    param.setCustomParam("is_finish_appremreg", "1");
                    QFilter curVerFilter = new QFilter("billid", "=", appRemId);
                    curVerFilter.and(new QFilter("datavertype", "=", "1"));
                    DynamicObject appEdiRecord = APPEDIRECORD_HELPER.queryOne("id", new QFilter[]{curVerFilter});
                    if (appEdiRecord == null) {
                        genPersonList.add(personMap.getOrDefault(billId, person));
                        param.setCustomParam("param_personlist", JSON.toJSONString(genPersonList));
                    } else {
                        param.setPkId(appEdiRecord.getLong("id"));
                    }
                    continue;
                }
                // 获取当前版本的当前版本数据
                if (personMapCurVer.containsKey(billId)) {
                    //判断是否结束
                    if (finishIds.contains(billId)) {
                        param.setCustomParam("is_finish_appremreg", "1");
                    } else {
                        param.setCustomParam("is_finish_appremreg", "0");
                    }

                    // 当前版本真实有数据
                    QFilter curVerFilter = new QFilter("billid", "=", appRemId);
                    curVerFilter.and(new QFilter("datavertype", "=", "1"));
                    DynamicObject appEdiRecord = APPEDIRECORD_HELPER.loadDynamicObject(new QFilter[]{curVerFilter});
                    param.setPkId(appEdiRecord.getLong("id"));
                } else if (cadreMap.containsKey(personId)) { // 	当前版本的当前没有数据，则取源数据
                    // Person-level current version: patched with live fields, converted, and given
                    // positions and resume just as in getPersonList.
                    DynamicObject cadreDyn = cadreMap.get(personId);

                    // 设置实时字段
                    setRealTimeField(cadreDyn, person);
                    List<Person> people = AppointEdiFormHelper.genPersonObjectByDyn(Collections.singletonList(cadreDyn),
                        "3");
                    Person cadrePerson = people.get(0);

                    if (personMap.containsKey(billId)) {
                        Person oldPerson = personMap.get(billId);
                        cadrePerson.setXianRenZhiWu(oldPerson.getXianRenZhiWu());
                        cadrePerson.setNiRenZhiWu(oldPerson.getNiRenZhiWu());
                        cadrePerson.setNiMianZhiWu(oldPerson.getNiMianZhiWu());

                        cadrePerson.setJianLi(oldPerson.getJianLi());
                    } else {
                        // 取在册身份中的任现职信息
                        cadrePerson.setXianRenZhiWu(person.getXianRenZhiWu());
                        cadrePerson.setNiRenZhiWu(person.getNiRenZhiWu());
                        cadrePerson.setNiMianZhiWu(person.getNiMianZhiWu());

                        cadrePerson.setJianLi(person.getJianLi());
                    }

                    genPersonList.add(cadrePerson);

                    param.setCustomParam("is_finish_appremreg", "0");
                    // 自定义的人员列表
                    param.setCustomParam("param_personlist", JSON.toJSONString(genPersonList));

                    LOGGER.info("GenAppointEditorPlugin personList 002");

                } else {
                    // Without an original-version record this branch sets no parameters at all, so
                    // the form gets neither a pk nor a person list from here.
                    if (personMap.containsKey(billId)) {
                        Person oldPerson = personMap.get(billId);

                        person.setXianRenZhiWu(oldPerson.getXianRenZhiWu());
                        person.setNiRenZhiWu(oldPerson.getNiRenZhiWu());
                        person.setNiMianZhiWu(oldPerson.getNiMianZhiWu());

                        person.setJianLi(oldPerson.getJianLi());
                        genPersonList.add(person);
                        param.setCustomParam("is_finish_appremreg", "0");
                        // 自定义的人员列表
                        param.setCustomParam("param_personlist", JSON.toJSONString(genPersonList));

                        LOGGER.info("GenAppointEditorPlugin personList 003");
                    }
                }

            }
        } else { // 信息不存在：根据现有方式直接装载
            LOGGER.info("GenAppointEditorPlugin personList 004");
            // Nothing stored at any level: the baseline is serialized, and the finish flag follows
            // the registration's validstatus.
            genPersonList = appointEditorService.genPersonList(appRemRegs);
            if (CollectionUtils.isNotEmpty(finishIds)) {
                param.setCustomParam("is_finish_appremreg", "1");
            } else {
                param.setCustomParam("is_finish_appremreg", "0");
            }

            // 自定义的人员列表
            param.setCustomParam("param_personlist", JSON.toJSONString(genPersonList));
        }

    }

    /**
     * Filters edited records by bill ids, version type and resource. For example, getQFilter([5,
     * 6], "1", "1") gives billid in (5, 6), datavertype = 1, resource = 1 and isedit = 1.
     */
    private QFilter getQFilter(List<Long> appRemIds, String dataVerType, String resource) {
        QFilter filter = new QFilter("billid", "in", appRemIds);
        filter.and(new QFilter("datavertype", "=", dataVerType));
        filter.and(new QFilter("resource", "=", resource));
        filter.and(new QFilter("isedit", "=", "1"));
        return filter;
    }

    /**
     * Collects the person ids behind each registration's employee and filters edited
     * current-version records (datavertype 1, isedit 1) whose resource is 0, that is, records
     * stored per person rather than per bill.
     */
    private QFilter getCadreCurVerQFilter(DynamicObject[] appRemRegs) {

        List<Long> personIds =
            Arrays.stream(appRemRegs).map(dyn -> dyn.getLong("employee.person.id")).collect(Collectors.toList());
        QFilter filter = new QFilter("personid", "in", personIds);
        filter.and(new QFilter("resource", "=", "0"));
        filter.and(new QFilter("isedit", "=", "1"));
        filter.and(new QFilter("datavertype", "=", "1"));

        return filter;
    }

    /**
     * Copies live values from the Person onto a stored edit record before it is converted. Some
     * fields always take the live value. The optional fields keep their stored value when the
     * record's modfieldjson mentions their key. That test is a plain substring match on the JSON
     * text, so any occurrence of "gender" keeps the stored gender. Values are only set in memory;
     * nothing here saves them.
     */
    public void setRealTimeField(DynamicObject object, Person person) {
        String modJson = object.getString("modfieldjson");
        object.set("username", person.getXingMing());
        if (StringUtils.isEmpty(modJson) || !modJson.contains("gender")) {
            object.set("gender", person.getXingBie());
        }
        object.set("birthdate", person.getChuShengNianYue());
        object.set("nation", person.getMinZu());
        object.set("nativeplace", person.getJiGuan());
        object.set("birthplace", person.getChuShengDi());
        if (StringUtils.isEmpty(modJson) || !modJson.contains("workdate")) {
            object.set("workdate", person.getCanJiaGongZuoShiJian());
        }
        if (StringUtils.isEmpty(modJson) || !modJson.contains("heacondition")) {
            object.set("heacondition", person.getJianKangZhuangKuang());
        }
        if (StringUtils.isEmpty(modJson) || !modJson.contains("proprofession")) {
            object.set("proprofession", person.getZhuanYeJiShuZhiWu());
        }
        // 熟悉专业有何专长
        object.set("specialty", person.getShuXiZhuanYeYouHeZhuanChang());
        // 全日制教育学历
        object.set("fulltimedu", person.getQuanRiZhiJiaoYu_XueLi());
        // 全日制教育学位
        object.set("fulltimedegr", person.getQuanRiZhiJiaoYu_XueWei());
        // 全日制教育学历毕业院校系及专业
        object.set("fullschooledu", person.getQuanRiZhiJiaoYu_XueLi_BiYeYuanXiaoXi());
        // 全日制教育学位毕业院校系及专业
        object.set("fullschooldegr", person.getQuanRiZhiJiaoYu_XueWei_BiYeYuanXiaoXi());
        // 在职教育学历
        object.set("inserviceedu", person.getZaiZhiJiaoYu_XueLi());
        // 在职教育学位
        object.set("inserviceedr", person.getZaiZhiJiaoYu_XueWei());
        // 在职教育学历毕业院校系及专业
        object.set("inschooledu", person.getZaiZhiJiaoYu_XueLi_BiYeYuanXiaoXi());
        // 在职教育学位毕业院校系及专业
        object.set("inschooledr", person.getZaiZhiJiaoYu_XueWei_BiYeYuanXiaoXi());

        // The current position follows the live value whenever oldcurposition is set and differs
        // from it, even if it was edited by hand. For example, oldcurposition "A", live "B" and a
        // modfieldjson naming curposition still give "B". Otherwise the usual modfieldjson rule
        // applies.
        String oldCurPosition = object.getString("oldcurposition");
        if (StringUtils.isNotEmpty(oldCurPosition) && !oldCurPosition.equals(person.getXianRenZhiWu())) {
            object.set("curposition", person.getXianRenZhiWu());
        } else if (StringUtils.isEmpty(modJson) || !modJson.contains("curposition")) {
            object.set("curposition", person.getXianRenZhiWu());
        }
        if (StringUtils.isEmpty(modJson) || !modJson.contains("rewandpun")) {
            object.set("rewandpun", person.getJiangChengQingKuang());
        }
        if (StringUtils.isEmpty(modJson) || !modJson.contains("assreasons")) {
            object.set("assreasons", person.getNianDuKaoHeJieGuo());
        }
        if (StringUtils.isEmpty(modJson) || !modJson.contains("idcard")) {
            object.set("idcard", person.getShenFenZheng());
        }

    }

    /**
     * @param appRemReg 任免登记
     * @return 是否已结束
     */
    private boolean isFinish(DynamicObject appRemReg) {
        // validstatus "1" or "2" means finished; any other value, including null, does not.
        String validstatus = appRemReg.getString("validstatus");
        return HRStringUtils.equals("1", validstatus) || HRStringUtils.equals("2", validstatus);
    }

    /**
     * 获取任免登记
     */
    private DynamicObject[] getAppRemRegs() {
        // A bill view uses its own data entity id; a list view uses all selected rows' primary
        // keys.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soecadm_appremreg");
        List<Long> pkIds;
        if (this.getView() instanceof IBillView) {
            pkIds = Lists.newArrayList(this.getModel().getDataEntity().getLong("id"));
        } else {
            pkIds = getSelectedRows().stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        }
        // Loads with an id list filter; selected ids that no longer exist are simply missing from
        // the result.
        QFilter qFilter = new QFilter("id", "in", pkIds);
        return hrBaseServiceHelper.loadDynamicObjectArray(qFilter.toArray());
    }
}
