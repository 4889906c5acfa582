/*
 * Turns rows selected in a list into appointment-and-removal approval forms: it exports them as
 * ".lrmx" or ".docx" files, or opens one of them in a preview form. beforeDoOperation checks how
 * many rows are selected and caches their primary keys as JSON under "CACHE-SELECTROWS".
 * afterDoOperation reads that cache back, so it depends on beforeDoOperation having run for the
 * same operation. From the cached keys it resolves the linked registrations, checks permission and
 * builds Person data. That data merges stored approval-form records (original version, latest
 * edited version, cadre-library version) with live person data, and finished registrations keep
 * their stored original.
 */
package kd.sihc.soecadm.formplugin.web.common;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;
import kd.sihc.soebs.business.application.service.appedirecord.AppEdiRecordApplication;
import kd.sihc.soebs.business.domain.appointeditor.AppointEdiFormHelper;
import kd.sihc.soebs.business.domain.appointeditor.AppointEditorHelper;
import kd.sihc.soebs.business.formservice.PermCheckHelper;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.service.appremreg.AppRemGenAppointEditorService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;

public class GenAppointAppForListPlugin extends AbstractListPlugin {

    /**
     * Builds the live Person list from registration records; both getPersonList and getPerson use
     * it as the base that stored versions override.
     */
    private static final AppRemGenAppointEditorService APP_REM_GEN_APPOINT_EDITOR_SERVICE =
        ServiceFactory.getService(AppRemGenAppointEditorService.class);

    /**
     * Loads registration records by id in getAppRemRegs, after the list rows have been mapped to
     * their appremregid.
     */
    private static final HRBaseServiceHelper APPREMREG_SERVICE_HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    /**
     * Reads approval-form records, which are filtered by billid or personid together with
     * datavertype ("0" original, "1" latest), resource and isedit.
     */
    private static final HRBaseServiceHelper APPEDIRECORD_HELPER = HRBaseServiceHelper.create("soebs_appediform");

    private static final Log logger = LogFactory.getLog(GenAppointAppForListPlugin.class);

    /**
     * Upper bound on selected rows for both export operations; the same value is filled into the
     * tip text shown on rejection.
     */
    private static final int MAX_SELECT_COUNT = 100;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation source is cast to FormOperate only to read the operation key that selects
        // the check below.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Both export variants share the row cap; the word export is listed here so that its keys
        // also reach the page cache.
        if(HRStringUtils.equals("exportappoint", operateKey) || HRStringUtils.equals("exportappointwordlist",operateKey)) {
            // With 101 rows selected, 101 > 100, so the tip shows "100" and the operation is
            // cancelled before anything is cached.
            if (args.getListSelectedData().size() > MAX_SELECT_COUNT) {
                getView().showTipNotification(String.format(
                    ResManager.loadKDString("最多可选择%s条数据执行。", "ActivityListCommon_0", "sihc-soecadm-formplugin", new Object[] {}), MAX_SELECT_COUNT));
                args.setCancel(true);
                return;
            }

            // The keys are cached because afterDoOperation reads this page-cache entry through
            // getAppRemRegs, not the selection itself.
            List<Long> pkIds = getSelectedRows().stream()
                    .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                    .collect(Collectors.toList());
            getView().getPageCache().put("CACHE-SELECTROWS", JSON.toJSONString(pkIds));

        }else if (HRStringUtils.equals("previewappointlist", operateKey)) {
            // Only more than one row cancels; with zero rows the else branch still runs and caches
            // an empty JSON list.
            if (args.getListSelectedData().size() > 1) {
                getView().showTipNotification(
                    ResManager.loadKDString("只能选择一条数据查看任免审批表。", "ActivityListCommon_1", "sihc-soecadm-formplugin", new Object[] {}));
                args.setCancel(true);
            }else {
                List<Long> pkIds = getSelectedRows().stream()
                    .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                    .collect(Collectors.toList());
                getView().getPageCache().put("CACHE-SELECTROWS", JSON.toJSONString(pkIds));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        //校验操作权限
        if(args.getOperationResult()!=null){
            // The permission check covers the .lrmx export and the preview only, and only after a
            // successful operation; the word export goes straight to its branch.
            boolean validateOpKey =
                args.getOperationResult().isSuccess() && ("exportappoint".equals(operateKey) || "previewappointlist".equals(operateKey));
            if(validateOpKey) {
                // getAppRemRegs reloads the registrations from the cached keys, so the ids checked
                // are registration ids, not list-row ids.
                List<Long> appRemRegIds = Arrays.stream(getAppRemRegs()).map(obj -> obj.getLong("id")).collect(Collectors.toList());
                String permTip = PermCheckHelper.bizOpCheckPerm(operateKey, appRemRegIds, "soebs_appediformview");
                if(StringUtils.isNotEmpty(permTip)) {
                    getView().showErrorNotification(permTip);
                    return;
                }
            }
        }
        // Each branch below repeats the null and success checks, because the permission block
        // above only returns early on a permission failure.
        if ("exportappoint".equals(operateKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            DynamicObject[] appRemRegs = getAppRemRegs();
            if (HRArrayUtils.isNotEmpty(appRemRegs)) {
                List<Person> personList = getPersonList(appRemRegs);
                // The helper turns the merged Person list into a download address that the view
                // then fetches.
                String downLoadUrl = AppointEditorHelper.appointEditorUrl(personList);
                getView().download(downLoadUrl);
            }else {
                getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法导出后缀为“.lrmx”的文件。", "GenAppointAppForListPlugin_0", "sihc-soecadm-formplugin", new Object[] {}));
            }
        } else if ("previewappointlist".equals(operateKey) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            DynamicObject[] appRemRegs = getAppRemRegs();
            if (HRArrayUtils.isNotEmpty(appRemRegs)) {
                // The preview opens in a new main tab; setOutForm below may still replace the form
                // id set here.
                BaseShowParameter param = new BaseShowParameter();
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setFormId("soebs_appediformview");
                String selectRows = getView().getPageCache().get("CACHE-SELECTROWS");
                if (HRStringUtils.isNotEmpty(selectRows)) {
                    List<Long> pkIds = JSON.parseArray(selectRows, Long.class);
                    if (CollectionUtils.isNotEmpty(pkIds)) {
                        // Adding the first selected key to the list's page id gives each previewed
                        // row its own page id.
                        param.setPageId(getView().getPageId() + "_" + pkIds.get(0));
                        //查询人名；
                        String caption = getCaption(pkIds.get(0));
                        param.setCustomParam("username", caption);
                        param.setCustomParam("fileId", pkIds.get(0));
                    }
                }
                // Only the first registration is used, which fits beforeDoOperation allowing at
                // most one row for this operation.
                param.setCustomParam("id", appRemRegs[0].getLong("id"));
                String billFormId = ((IListView)getView()).getBillFormId();
                param.setCustomParam("formId", billFormId);
                // When the registration has no employee, personid and employeeid fall back to 0L
                // instead of reading through a null reference.
                param.setCustomParam("personid", appRemRegs[0].getDynamicObject("employee") != null ? appRemRegs[0].getLong("employee.person.id") : 0L);
                param.setCustomParam("employeeid", appRemRegs[0].getDynamicObject("employee") != null ? appRemRegs[0].getLong("employee.id") : 0L);
                param.setCustomParam("resource", "1");
                param.setCustomParam("billid", appRemRegs[0].getLong("id"));
                param.setCustomParam("formId", "soebs_appediformview");
                // setOutForm only switches the form id, while getPerson adds either a record pk or
                // a serialized person list plus a finish flag.
                setOutForm(appRemRegs[0], param);
                getPerson(appRemRegs[0], param);
                param.setHasRight(true);
                getView().showForm(param);
            }else {
                getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法查看任免审批表。", "GenAppointAppForListPlugin_1", "sihc-soecadm-formplugin", new Object[] {}));
            }
        } else if ("exportappointwordlist".equals(operateKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            DynamicObject[] appRemRegs = getAppRemRegs();
            if(HRArrayUtils.isNotEmpty(appRemRegs)) {
                List<Person> personList = getPersonList(appRemRegs);
                String wordUrl = AppointEditorHelper.appointEditorWordUrl(personList);
                if(HRStringUtils.isNotEmpty(wordUrl)) {
                    getView().download(wordUrl);
                }
            }else {
                getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法导出后缀为“.docx”的文件。", "GenAppointAppForListPlugin_2", "sihc-soecadm-formplugin", new Object[] {}));
            }
        }
    }

    /**
     * A registration whose persource is "1" opens the "ext" variant of the view form; any other
     * value, including null, keeps the form id already set.
     */
    private static void setOutForm(DynamicObject appRemReg, BaseShowParameter param) {
        String perSource = appRemReg.getString("persource");
        if ("1".equals(perSource)) {
            param.setFormId("soebs_appediformviewext");
        }
    }

    /**
     * Reads a display name for the tab from the list's own bill form. Rows of "soecadm_waitdisp"
     * take the name of their appremper reference ("" if unset), and other forms take fullname. If
     * no record has the id, the result is null.
     */
    private String getCaption(Long pkId) {
        String formId = ((IListView)getView()).getBillFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject dynamicObject =  serviceHelper.loadDynamicObject(qFilter.toArray());
        String name = null;
        if(dynamicObject != null) {
            if("soecadm_waitdisp".equals(formId)) {
                name = dynamicObject.getDynamicObject("appremper") != null ? dynamicObject.getDynamicObject("appremper").getString("name") : "";
            }else{
                name = dynamicObject.getString("fullname");
            }
        }
        return name;
    }

    /**
     * Builds one Person per registration from this order of sources. A finished registration uses
     * its stored original, or the live person when none is stored. Otherwise the latest edited
     * record (resource "1") is refreshed with live data, then a changed cadre-library record
     * matched by person is refreshed the same way, then the live person gets the original's job
     * and resume fields, and failing all of these the live person is used as is.
     */
    private List<Person> getPersonList(DynamicObject[] appRemRegDynArr){
        List<Long> appRemIds = Arrays.stream(appRemRegDynArr).map(appRemReg -> appRemReg.getLong("id")).collect(Collectors.toList());
        //查询任免登记信息
        DynamicObject[] appRemRegs = ServiceFactory.getService(AppRemRegQueryService.class).getAppRemRegInfos(appRemIds);
        //已经完成的 使用任免审批表id获取任免审批表数据
        List<Long> finishIds = Arrays.stream(appRemRegs).filter(this::isFinish).map(appRemReg -> appRemReg.getLong("id")).collect(Collectors.toList());
        AppEdiRecordApplication appEdiRecordApplication = new AppEdiRecordApplication();
        QFilter idFilter = new QFilter("billid", "in", appRemIds);
        QFilter qFilterOriginal = idFilter.and(new QFilter("datavertype", "=", "0"));//1：编辑版数据，0：原始数据
        // Original-version snapshots (datavertype "0") of any source, keyed later by bill id.
        List<Person> personList = appEdiRecordApplication.getPersonFromAppEdiRecord(qFilterOriginal);
        //最新修改版
        QFilter qFilterCurVer = getQFilter(appRemIds, "1", "1");//0：原始数据 1修改版数据  cadre 0无修改 1可编辑
        // Latest edited versions that came from the registration itself (resource "1") and are
        // marked as edited.
        List<Person> personListCurVer = appEdiRecordApplication.getPersonFromAppEdiRecord(qFilterCurVer);
        //查找最新版任免审批表中的实时数据
        QFilter qFilterCadre = getCadreCurVerQFilter(appRemRegs);
        // Cadre-library records are matched by person id, not bill id, because they belong to the
        // person rather than to one registration.
        DynamicObject[] cadreCurVer = APPEDIRECORD_HELPER.loadDynamicObjectArray(qFilterCadre.toArray());

        List<Person> genPersonList;
        // When no stored version of any kind exists, the live list is returned unchanged and the
        // merge loop is skipped.
        if(HRCollUtil.isNotEmpty(personList) || HRCollUtil.isNotEmpty(personListCurVer) || HRArrayUtils.isNotEmpty(cadreCurVer)) {
            // 存在人员数据
            genPersonList = Lists.newArrayListWithCapacity(16);
            Map<Long, Person> personMap = new HashMap<>();
            if(CollectionUtils.isNotEmpty(personList)){
                // Bill ids must be unique here, because Collectors.toMap throws
                // IllegalStateException if two original snapshots share one.
                personMap = personList.stream().collect(Collectors.toMap(Person::getBillId, person -> person));
            }
            Map<Long, Person> personMapCurVer = new HashMap<>();
            if(CollectionUtils.isNotEmpty(personListCurVer)){
                personMapCurVer = personListCurVer.stream().collect(Collectors.toMap(Person::getBillId, person -> person));
            }
            Map<Long, DynamicObject> cadreMap = new HashMap<>();
            if(HRArrayUtils.isNotEmpty(cadreCurVer)) {
                // If two cadre records share a personid, toMap throws, so this map assumes at most
                // one latest edited cadre record per person.
                cadreMap = Arrays.stream(cadreCurVer).collect(Collectors.toMap(dyn -> dyn.getLong("personid"), dyn -> dyn));
            }
            //人员列表
            List<Person> allPersonList = APP_REM_GEN_APPOINT_EDITOR_SERVICE.genPersonList(appRemRegs);
            for (Person person : allPersonList) {
                Long billId = person.getBillId();
                Long personId = person.getPersonId();
                // The branches are tried in order, so a finished registration never reads the
                // edited or cadre versions even if they exist; without an original it is live.
                if (finishIds.contains(billId)) {
                    Person oldPerson = personMap.getOrDefault(billId, person);
                    genPersonList.add(oldPerson);
                } else if(personMapCurVer.containsKey(billId)) {
                    //暂存编辑版
                    QFilter curVerFilter = new QFilter("billid", "=", billId);
                    curVerFilter.and(new QFilter("datavertype", "=", "1"));//1 最新数据
                    // The full record is loaded again because personMapCurVer only holds Person
                    // values, while setRealTimeField needs the record object.
                    DynamicObject appEdiRecord = APPEDIRECORD_HELPER.loadDynamicObject(new QFilter[]{curVerFilter});
                    setRealTimeField(appEdiRecord, person);//更新实时字段
                    //list person
                    List<Person> people = AppointEdiFormHelper.genPersonObjectByDyn(Collections.singletonList(appEdiRecord), "3");
                    genPersonList.add(people.get(0));
                }else if(cadreMap.containsKey(personId)){
                    DynamicObject cadreDyn = cadreMap.get(personId);
                    setRealTimeField(cadreDyn, person);//更新实时字段
                    //list person
                    List<Person> people = AppointEdiFormHelper.genPersonObjectByDyn(Collections.singletonList(cadreDyn), "3");
                    Person cadrePerson = people.get(0);
                    //补充人员原本字段信息
                    if(personMap.containsKey(billId)){
                        Person oldPerson = personMap.get(billId);
                        cadrePerson.setXianRenZhiWu(oldPerson.getXianRenZhiWu());//补充人员职务信息
                        cadrePerson.setNiRenZhiWu(oldPerson.getNiRenZhiWu());
                        cadrePerson.setNiMianZhiWu(oldPerson.getNiMianZhiWu());
                        cadrePerson.setJianLi(oldPerson.getJianLi());
                    }else{
                        cadrePerson.setXianRenZhiWu(person.getXianRenZhiWu());
                        cadrePerson.setNiRenZhiWu(person.getNiRenZhiWu());
                        cadrePerson.setNiMianZhiWu(person.getNiMianZhiWu());
                        cadrePerson.setJianLi(person.getJianLi());
                    }
                   genPersonList.add(cadrePerson);
                } else if(personMap.containsKey(billId)) {
                    Person oldPerson = personMap.get(billId);
                    person.setXianRenZhiWu(oldPerson.getXianRenZhiWu());//补充人员职务信息
                    person.setNiRenZhiWu(oldPerson.getNiRenZhiWu());
                    person.setNiMianZhiWu(oldPerson.getNiMianZhiWu());
                    person.setJianLi(oldPerson.getJianLi());
                    genPersonList.add(person);
                }else{
                    genPersonList.add(person);
                }
            }
        }else {
            genPersonList = APP_REM_GEN_APPOINT_EDITOR_SERVICE.genPersonList(appRemRegs);
        }
        return genPersonList;
    }

    /**
     * Only validstatus "1" or "2" counts as finished; null or any other value does not.
     */
    private boolean isFinish(DynamicObject appRemReg) {
        String validStatus = appRemReg.getString("validstatus");
        return HRStringUtils.equals("1", validStatus) || HRStringUtils.equals("2", validStatus);
    }

    /**
     * Resolves the cached list-row keys in two steps. It loads the rows of the list's bill form,
     * reads their appremregid, and then loads those registrations. It returns an empty array when
     * nothing is cached, and callers treat an empty result as "registration no longer exists".
     */
    private DynamicObject[] getAppRemRegs(){
        String selectRows = getView().getPageCache().get("CACHE-SELECTROWS");
        if (HRStringUtils.isNotEmpty(selectRows)) {
            List<Long> pkIds = JSON.parseArray(selectRows, Long.class);
            String formId = ((IListView)getView()).getBillFormId();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
            QFilter qFilter = new QFilter("id", "in", pkIds);
            DynamicObject[] dynamicObjectArray =  serviceHelper.loadDynamicObjectArray(qFilter.toArray());
            // A row whose registration was deleted simply produces no record in the second load,
            // so the result can be shorter than the selection.
            List<Long> appRemRegIds = Arrays.stream(dynamicObjectArray).map(dyn -> dyn.getLong("appremregid")).collect(Collectors.toList());
            QFilter appRemRegFilter = new QFilter("id", "in", appRemRegIds);
            return APPREMREG_SERVICE_HELPER.loadDynamicObjectArray(appRemRegFilter.toArray());
        }
        return new DynamicObject[0];
    }

    /**
     * Single-registration version of getPersonList that fills the preview parameters instead of
     * returning a list. A stored record to open is passed as pkId. Otherwise the merged person is
     * serialized into "param_personlist", with "is_finish_appremreg" set to "1" or "0". If no
     * stored version exists at all, none of these parameters is set.
     */
    private void getPerson(DynamicObject appRemReg, BaseShowParameter param) {
        Long appRemId = appRemReg.getLong("id");
        //查询任免登记信息
        DynamicObject[] appRemRegs = ServiceFactory.getService(AppRemRegQueryService.class).getAppRemRegInfos(Collections.singletonList(appRemId));
        //已经完成的 使用任免审批表id获取任免审批表数据
        List<Long> finishIds = Arrays.stream(appRemRegs).filter(this::isFinish).map(appRem -> appRem.getLong("id")).collect(Collectors.toList());
        AppEdiRecordApplication appEdiRecordApplication = new AppEdiRecordApplication();
        QFilter idFilter = new QFilter("billid", "=", appRemId);
        QFilter qFilterOriginal = idFilter.and(new QFilter("datavertype", "=", "0"));//1：编辑版数据，0：原始数据
        List<Person> personList = appEdiRecordApplication.getPersonFromAppEdiRecord(qFilterOriginal);
        QFilter qFilterCurVer = getQFilter(Collections.singletonList(appRemId), "1", "1");//0：原始数据 1修改版数据  cadre 0无修改 1可编辑
        List<Person> personListCurVer = appEdiRecordApplication.getPersonFromAppEdiRecord(qFilterCurVer);
        QFilter qFilterCadre = getCadreCurVerQFilter(appRemRegs);
        DynamicObject[] cadreCurVer = APPEDIRECORD_HELPER.loadDynamicObjectArray(qFilterCadre.toArray());//查找最新版任免审批表中的实时数据
        if(HRCollUtil.isNotEmpty(personList) || HRCollUtil.isNotEmpty(personListCurVer) || HRArrayUtils.isNotEmpty(cadreCurVer)) {
            // 存在人员数据
            List<Person> genPersonList = Lists.newArrayListWithCapacity(16);
            Map<Long, Person> personMap = new HashMap<>();
            if(CollectionUtils.isNotEmpty(personList)){
                personMap = personList.stream().collect(Collectors.toMap(Person::getBillId, person -> person));
            }
            Map<Long, Person> personMapCurVer = new HashMap<>();
            if(CollectionUtils.isNotEmpty(personListCurVer)){
                personMapCurVer = personListCurVer.stream().collect(Collectors.toMap(Person::getBillId, person -> person));
            }
            Map<Long, DynamicObject> cadreMap = new HashMap<>();
            if(HRArrayUtils.isNotEmpty(cadreCurVer)) {
                cadreMap = Arrays.stream(cadreCurVer).collect(Collectors.toMap(dyn -> dyn.getLong("personid"), dyn -> dyn));
            }
            //人员列表
            List<Person> allPersonList = APP_REM_GEN_APPOINT_EDITOR_SERVICE.genPersonList(appRemRegs);
            // Only index 0 is read, because the registration list was built from a single id.
            if(HRCollUtil.isNotEmpty(allPersonList)) { //任免登记只选中一行，所以只生成一个人

                Person person = allPersonList.get(0);
                Long billId = person.getBillId();
                Long personId = person.getPersonId();
                // For a finished registration, an existing latest record (datavertype "1") is
                // opened by pk; otherwise a freshly generated live list is passed. Because the
                // bill id is in finishIds here, the flag stays "1".
                if (finishIds.contains(billId)) {
                    param.setCustomParam("is_finish_appremreg", "1");
                    QFilter curVerFilter = new QFilter("billid", "=", appRemId);
                    curVerFilter.and(new QFilter("datavertype", "=", "1"));//1 最新数据
                    DynamicObject appEdiRecord = APPEDIRECORD_HELPER.queryOne("id",new QFilter[]{curVerFilter});
                    // queryOne only fetches the id, which is all that setPkId needs; when nothing
                    // is found, the view is fed the live person list instead.
                    if(HRObjectUtils.isEmpty(appEdiRecord)){
                        genPersonList = APP_REM_GEN_APPOINT_EDITOR_SERVICE.genPersonList(appRemRegs);
                        if(CollectionUtils.isNotEmpty(finishIds)) {
                            param.setCustomParam("is_finish_appremreg", "1");
                        }else {
                            param.setCustomParam("is_finish_appremreg", "0");
                        }
                        param.setCustomParam("param_personlist", JSON.toJSONString(genPersonList));
                    }else{
                        param.setPkId(appEdiRecord.getLong("id"));
                    }
                } else if(personMapCurVer.containsKey(billId)) {
                    //暂存编辑版
                    if(finishIds.contains(billId)) {
                        param.setCustomParam("is_finish_appremreg", "1");
                    }else{
                        param.setCustomParam("is_finish_appremreg", "0");
                    }
                    QFilter curVerFilter = new QFilter("billid", "=", appRemId);
                    curVerFilter.and(new QFilter("datavertype", "=", "1"));//1 最新数据
                    // The edited branch opens the latest stored record by pk when it exists, so
                    // the view shows the saved edits rather than a regenerated person.
                    DynamicObject appEdiRecord = APPEDIRECORD_HELPER.loadDynamicObject(new QFilter[]{curVerFilter});
                    if(HRObjectUtils.isEmpty(appEdiRecord)){
                        genPersonList = APP_REM_GEN_APPOINT_EDITOR_SERVICE.genPersonList(appRemRegs);
                        if(CollectionUtils.isNotEmpty(finishIds)) {
                            param.setCustomParam("is_finish_appremreg", "1");
                        }else {
                            param.setCustomParam("is_finish_appremreg", "0");
                        }
                        param.setCustomParam("param_personlist", JSON.toJSONString(genPersonList));
                    }else{
                        param.setPkId(appEdiRecord.getLong("id"));
                    }
                }else if(cadreMap.containsKey(personId)){
                    // In the cadre branch there is no record of its own to open. The refreshed
                    // cadre data, with the registration's position and resume fields, is passed as
                    // a list and marked not finished.
                    DynamicObject cadreDyn = cadreMap.get(personId);
                    setRealTimeField(cadreDyn, person);//更新实时字段
                    //list person
                    List<Person> people = AppointEdiFormHelper.genPersonObjectByDyn(Collections.singletonList(cadreDyn), "3");
                    Person cadrePerson = people.get(0);
                    //补充人员原本字段信息
                    if(personMap.containsKey(billId)){
                        Person oldPerson = personMap.get(billId);
                        cadrePerson.setXianRenZhiWu(oldPerson.getXianRenZhiWu());//补充人员职务信息
                        cadrePerson.setNiRenZhiWu(oldPerson.getNiRenZhiWu());
                        cadrePerson.setNiMianZhiWu(oldPerson.getNiMianZhiWu());
                        cadrePerson.setJianLi(oldPerson.getJianLi());
                    }else{
                        cadrePerson.setXianRenZhiWu(person.getXianRenZhiWu());
                        cadrePerson.setNiRenZhiWu(person.getNiRenZhiWu());
                        cadrePerson.setNiMianZhiWu(person.getNiMianZhiWu());
                        cadrePerson.setJianLi(person.getJianLi());
                    }
                    genPersonList.add(cadrePerson);
                    param.setCustomParam("is_finish_appremreg", "0");
                    param.setCustomParam("param_personlist", JSON.toJSONString(genPersonList));
                } else if(personMap.containsKey(billId)) {
                    // With only an original snapshot, the live person plus the snapshot's position
                    // and resume fields is passed, marked not finished.
                    Person oldPerson = personMap.get(billId);
                    person.setXianRenZhiWu(oldPerson.getXianRenZhiWu());//补充人员职务信息
                    person.setNiRenZhiWu(oldPerson.getNiRenZhiWu());
                    person.setNiMianZhiWu(oldPerson.getNiMianZhiWu());
                    person.setJianLi(oldPerson.getJianLi());
                    genPersonList.add(person);
                    param.setCustomParam("is_finish_appremreg", "0");
                    param.setCustomParam("param_personlist", JSON.toJSONString(genPersonList));
                }
            }
        }
    }

    /**
     * Copies live person values into a stored approval-form record so that it shows current data.
     * A field named in "modfieldjson" keeps the user's edit, and the check is a plain substring
     * test on the JSON text. Name, birth, nation, place and education fields are always
     * overwritten.
     */
    public void setRealTimeField(DynamicObject object, Person person){
        String modJson = object.getString("modfieldjson");//修改字段列表
        //插入实时字段值
        object.set("username", person.getXingMing());
        // Example: with modfieldjson "[\"gender\"]" the stored gender is kept, while an empty or
        // null modfieldjson lets every guarded field take the live value.
        if( StringUtils.isEmpty(modJson) || !modJson.contains("gender")) {
            object.set("gender", person.getXingBie());
        }
        object.set("birthdate", person.getChuShengNianYue());
        object.set("nation", person.getMinZu());
        object.set("nativeplace", person.getJiGuan());
        object.set("birthplace", person.getChuShengDi());
        if( StringUtils.isEmpty(modJson) || !modJson.contains("workdate")) {
            object.set("workdate", person.getCanJiaGongZuoShiJian());
        }
        if( StringUtils.isEmpty(modJson) || !modJson.contains("heacondition")) {
            object.set("heacondition", person.getJianKangZhuangKuang());
        }
        if( StringUtils.isEmpty(modJson) || !modJson.contains("proprofession")) {
            object.set("proprofession", person.getZhuanYeJiShuZhiWu());
        }
        object.set("specialty", person.getShuXiZhuanYeYouHeZhuanChang());
        object.set("fulltimedu", person.getQuanRiZhiJiaoYu_XueLi());
        object.set("fulltimedegr", person.getQuanRiZhiJiaoYu_XueWei());
        object.set("fullschooledu", person.getQuanRiZhiJiaoYu_XueLi_BiYeYuanXiaoXi());
        object.set("fullschooldegr", person.getQuanRiZhiJiaoYu_XueWei_BiYeYuanXiaoXi());
        object.set("inserviceedu", person.getZaiZhiJiaoYu_XueLi());
        object.set("inserviceedr", person.getZaiZhiJiaoYu_XueWei());
        object.set("inschooledu", person.getZaiZhiJiaoYu_XueLi_BiYeYuanXiaoXi());
        object.set("inschooledr", person.getZaiZhiJiaoYu_XueWei_BiYeYuanXiaoXi());
        String oldCurPosition = object.getString("oldcurposition");
        // A recorded oldcurposition that differs from the live position overrides a user edit.
        // With oldcurposition "A" and live "B", curposition becomes "B" even if modfieldjson lists
        // "curposition".
        if(StringUtils.isNotEmpty(oldCurPosition) && !oldCurPosition.equals(person.getXianRenZhiWu())) { //干部任前发生过任免，拼接信息到现任职务
            object.set("curposition", person.getXianRenZhiWu());
        }
        else if(StringUtils.isEmpty(modJson) || !modJson.contains("curposition")){
            object.set("curposition", person.getXianRenZhiWu());
        }
        if( StringUtils.isEmpty(modJson) || !modJson.contains("rewandpun")) {
            object.set("rewandpun", person.getJiangChengQingKuang());
        }
        if( StringUtils.isEmpty(modJson) || !modJson.contains("assreasons")) {
            object.set("assreasons", person.getNianDuKaoHeJieGuo());
        }
        if( StringUtils.isEmpty(modJson) || !modJson.contains("idcard")) {
            object.set("idcard", person.getShenFenZheng());
        }
    }

    /**
     * Selects edited latest-version cadre-library records for the registrations' persons. A
     * registration without an employee contributes the id that getLong returns for the unset path.
     */
    private QFilter getCadreCurVerQFilter(DynamicObject[] appRemRegs){
        List<Long> personIds = Arrays.stream(appRemRegs).map(dyn -> dyn.getLong("employee.person.id")).collect(Collectors.toList());
        QFilter filter = new QFilter("personid", "in", personIds);
        filter.and(new QFilter("resource", "=", "0"));//干部库
        filter.and(new QFilter("isedit", "=", "1")); // 是否干部数据发生变动
        filter.and(new QFilter("datavertype", "=", "1")); //更新版
        return filter;
    }

    /**
     * Shared filter for edited records of the given registrations; the callers pass datavertype
     * "1" and resource "1" to get edits made on the registration itself.
     */
    private QFilter getQFilter(List<Long> appRemIds, String dataVerType, String resource) {

        QFilter filter = new QFilter("billid", "in", appRemIds);
        filter.and(new QFilter("datavertype", "=", dataVerType));
        filter.and(new QFilter("resource", "=", resource));
        filter.and(new QFilter("isedit", "=", "1"));
        return filter;
    }
}
