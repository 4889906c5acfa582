/*
 * Drives the entry form of a formal dispatch batch whose rows come from records in the
 * "soecadm_waitdisp" list. On a new bill it fills the header (org, code-rule bill number,
 * message-template flag) and builds one "dispbatchapprem" row per pending id passed in the custom
 * params. Toolbar operations open child forms: a filtered multi-select list for adding people, and
 * a modal view for editing main info. closedCallBack feeds their results back, either by appending
 * rows or by overwriting the matching row's fields. Rows are matched to returned data by the
 * "waitdisp" id and addressed through their 1-based "seq".
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.application.service.disp.DispActivityBillApplicationService;
import kd.sihc.soecadm.business.queryservice.disp.WaitDispQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.FormBizChangeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 正式发文窗体插件类
 */
public class DispBatchCommonEdit extends HRDataBaseEdit {
    /**
     * Shared by all instances; openWaitDispForm uses it to get the administrative-organisation
     * permission filter for the "soecadm_waitdisp" list.
     */
    private final static HrcsBizDataPermissionService hrcsBizDataPermissionService =
            ServiceFactory.getService(HrcsBizDataPermissionService.class);
    /**
     * Entry properties that changePositionName sets explicitly or must never overwrite, so its
     * generic copy loop skips them. A returned property is also skipped when its name with "_id"
     * removed is in this list, for example "adminorg_id".
     */
    private final List<String> dispBatchAppremNames = Lists.newArrayList(
            "apositionname", "postype", "ismainpost", "company", "adminorg", "postpattern", "position", "job",
            "stposition", "joblevel", "jobgrade", "cadrecategory", "appremper", "appremid", "isacrpersonnel",
            "appremid", "appremregid", "waitdisp", "isremjob", "appremmethod", "appointtype", "seq", "id");

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 是否从任免信息表生成，打开单据要是编辑状态
        BillShowParameter showParameter = (BillShowParameter) e.getFormShowParameter();
        // Any non-null "openfromrec" value counts as a request, whatever its content.
        if (showParameter.getCustomParam("openfromrec") != null) {
            showParameter.setStatus(OperationStatus.EDIT);
        }
    }

    @Override
    public void registerListener(EventObject object) {
        super.registerListener(object);
        Toolbar button = this.getView().getControl("advcontoolbarap");
        // 添加事件监听
        if (Objects.nonNull(button)) {
            // Without this registration, clicks on the "advcontoolbarap" toolbar would not reach
            // this plugin's item-click handling; the null check allows layouts that lack the
            // toolbar.
            button.addItemClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject object) {
        super.afterCreateNewData(object);
        // 获取归属业务单元
        this.getModel().setValue("org", getView().getFormShowParameter().getCustomParam("org"));
        // 正式发文号给默认值
        getModel().setValue("billno",
                CodeRuleServiceHelper.getNumber("soecadm_dispbatch", this.getModel().getDataEntity(), null));
        // The opener is expected to pass the pending-dispatch ids under "waitdisp", and these
        // become the initial entry rows.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> waitDispIds = (List<Long>) customParams.get("waitdisp");
        generateDispBatchApprem(waitDispIds);

        // A value passed by the opener takes priority, and the stored config value is read only
        // when none was passed.
        Boolean param = this.getView().getFormShowParameter().getCustomParam("isoutmsgtmpl");
        if (param == null) {
            param = (Boolean) new OutParamConfigService().getConfigParamVal("isoutmsgtmpl");
        }
        getModel().setValue("isoutmsgtmpl", param);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding so the labels show the model's create and modify times on every
        // load, not only for new bills.
        setTimeLable();
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String itemKey = operate.getOperateKey();
        // 分录为空或存在行政组织为空的行时，跳过数据权限校验
        DynamicObjectCollection authEntry = getModel().getEntryEntity("dispbatchapprem");
        // An empty entry also sets the flag, because anyMatch alone would be false for it.
        if (authEntry.isEmpty() || authEntry.stream()
                .anyMatch(entry -> HRObjectUtils.isEmpty(entry.getDynamicObject("adminorg")))) {
            operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }

        if ("addperson".equals(itemKey)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("dispbatchapprem");
            List<DynamicObject> collect = entryEntity.stream().map(entry -> entry.getDynamicObject("appremper"))
                    .collect(Collectors.toList());
            int size = collect.size();
            // The count covers every entry row, including rows whose "appremper" is null, so 200
            // existing rows already block adding more.
            if (size >= 200) {
                getView().showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。",
                        "OperateExecutionApplicationService_0", "sihc-soecadm-business", 200));
            } else {
                openWaitDispForm(entryEntity);
            }
        }
        if ("maininfo".equals(itemKey)) {
            EntryGrid entryGrid = this.getView().getControl("dispbatchapprem");
            int[] selectRows = entryGrid.getSelectRows();
            if (ArrayUtils.isEmpty(selectRows)) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InpConvoMultiPlugin_0",
                        "sihc-soecadm-formplugin"));
                // Cancelling does not stop the code below: with no selection, waitDispIds stays
                // empty and the else branch is false, so no second tip is shown.
                evt.setCancel(true);
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("dispbatchapprem");
            // Only selected rows with an empty "rpositionname" are kept. For example, if rows 0
            // and 2 are selected and only row 2 has an empty value, the list holds only row 2's
            // waitdisp id.
            List<Long> waitDispIds = Arrays.stream(selectRows).filter(
                            selectRow -> StringUtils.isEmpty(entryEntity.get(selectRow).getString("rpositionname")))
                    .mapToObj(selectRow -> entryEntity.get(selectRow).getLong("waitdisp"))
                    .collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(selectRows.length)));
            if (!waitDispIds.isEmpty()) {
                // Only the collected rows are passed to the main-info view; the bill keeps all its rows.
                DynamicObjectCollection waitDisps = entryEntity.stream()
                        .filter(entry -> waitDispIds.contains(entry.getLong("waitdisp")))
                        .collect(Collectors.toCollection(() -> new DynamicObjectCollection(entryEntity.getDynamicObjectType(), null)));
                Boolean isOutMsgTmpl = (Boolean) this.getModelVal("isoutmsgtmpl");
                showMainInfoView(waitDisps, isOutMsgTmpl);
            } else if (selectRows.length > 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择“拟任职”的待发文人员进行信息维护。", "DispBatchEdit_6",
                                "sihc-soecadm-formplugin"));
                evt.setCancel(true);
            }
        }
        if ("deleteentry".equals(itemKey)) {
            EntryGrid entryGrid = this.getView().getControl("dispbatchapprem");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("dispbatchapprem");
            List<DynamicObject> collect = entryEntity.stream().map(entry -> entry.getDynamicObject("appremper"))
                    .collect(Collectors.toList());
            int size = collect.size();
            // If the user selects every row, the delete is cancelled, so at least one row always
            // stays.
            if (selectRows.length == size) {
                getView().showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "DelConvoApplicationService_0",
                        "sihc-soecadm-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Fields handed to FormBizChangeUtils.setBizChanged when the form closes, together with the
     * data entity.
     */
    private static final String[] UN_CHANGED_PROPS =
            {"dispbillstatus", "oabillstatus", "outmsgexam", "outmsgoa", "disptxt", "disptxt_tag", "personnames",
                    "isexistsworkflow", "company", "adminorg", "joblevel", "jobgrade", "appremmethod", "postpattern",
                    "position", "job", "dispbattemplateview", "cadrecategory", "isaddrecord"};

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        event.setSkipNoField(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // The "soecadm_waitdisp" callback returns the chosen list rows, and their primary keys are
        // cast to Long and appended as new entry rows.
        if (!Objects.isNull(returnData) && returnData instanceof ListSelectedRowCollection
                && "soecadm_waitdisp".equals(actionId)) {
            Object[] idValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
            List<Long> ids = Arrays.stream(idValues)
                    .map(obj -> (Long) obj).collect(Collectors.toList());
            generateDispBatchApprem(ids);
        }
        // The main-info view returns a collection of edited records, and each one updates the
        // entry row that has the same waitdisp id.
        if (!Objects.isNull(returnData) && "soecadm_dispmaininfoview".equals(actionId)
                && returnData instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) returnData).forEach(this::changePositionName);
        }
        if ("soecadm_completedisp".equals(actionId)) {
            // Reloads the bill after the completion form closes so that its stored state is shown.
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Updates the entry row whose "waitdisp" matches the returned record. Properties that both
     * objects share and that dispBatchAppremNames does not exclude are copied first, then the
     * listed fields are set explicitly.
     */
    private void changePositionName(DynamicObject returnDatum) {
        StringBuilder builder = new StringBuilder();
        // generatePositionName writes the display name into the builder, and that name goes into
        // "apositionname".
        new DispActivityBillApplicationService().generatePositionName(builder, returnDatum);
        String aPositionName = builder.toString();
        long waitDispId = returnDatum.getLong("waitdisp");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("dispbatchapprem");
        entryEntity.forEach(obj -> {
            long waitDispIdOfApprem = obj.getLong("waitdisp");
            if (waitDispId == waitDispIdOfApprem) {
                // "seq" is 1-based while setValue takes a 0-based row index, so a row with seq 3
                // is written at index 2.
                int seq = obj.getInt("seq") - 1;
                DataEntityPropertyCollection properties = returnDatum.getDataEntityType().getProperties();
                // Names of the entry's own properties, so setValue is called only for properties
                // that exist on the row.
                List<String> collect = entryEntity.getDynamicObjectType().getProperties().stream()
                        .map(IMetadata::getName).collect(Collectors.toList());
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    if (!dispBatchAppremNames.contains(name) && !dispBatchAppremNames.contains(name.replace("_id", "")) &&
                            collect.contains(name)) {
                        getModel().setValue(name, returnDatum.get(name), seq);
                    }
                }
                getModel().setValue("apositionname", aPositionName, seq);
                getModel().setValue("postype", returnDatum.get("postype"), seq);
                getModel().setValue("ismainpost", returnDatum.getString("ismainpost"), seq);
                getModel().setValue("company", returnDatum.getDynamicObject("company"), seq);
                getModel().setValue("adminorg", returnDatum.getDynamicObject("adminorg"), seq);
                String postpattern = returnDatum.getString("postpattern");
                getModel().setValue("postpattern", postpattern, seq);
                // Only one of position, job or stposition is copied, chosen by the postpattern
                // value "1", "2" or "0"; for any other value none of the three is set.
                if ("1".equals(postpattern)) {
                    getModel().setValue("position", returnDatum.getDynamicObject("position"), seq);
                } else if ("2".equals(postpattern)) {
                    getModel().setValue("job", returnDatum.getDynamicObject("job"), seq);
                } else if ("0".equals(postpattern)) {
                    getModel().setValue("stposition", returnDatum.getDynamicObject("stposition"), seq);
                }
                getModel().setValue("joblevel", returnDatum.getDynamicObject("joblevel"), seq);
                getModel().setValue("jobgrade", returnDatum.getDynamicObject("jobgrade"), seq);
                getModel().setValue("cadrecategory", returnDatum.getDynamicObject("cadrecategory"), seq);
            }
        });
    }

    @ExcludeGeneratedReport
    private void openWaitDispForm(DynamicObjectCollection entryEntity) {
        // Ids already in the entry are excluded so the same person cannot be picked twice.
        List<Long> excludeParam =
                entryEntity.stream().map(entry -> entry.getLong("waitdisp")).collect(Collectors.toList());
        // The first row decides the "isacrpersonnel" filter, so new picks match the kind of people
        // already listed. A "1" allows only "1"; anything else, or an empty entry, excludes "1".
        String isAcrPersonnel = entryEntity.isEmpty() ? "" : entryEntity.get(0).getString("isacrpersonnel");
        QFilter qFilter = new QFilter("activitystatus", "=", "0");
        qFilter.and("org", "=", this.getModel().getDataEntity().getLong("org.id"));
        if ("1".equals(isAcrPersonnel)) {
            qFilter.and("isacrpersonnel", "=", "1");
        } else {
            qFilter.and("isacrpersonnel", "!=", "1");
        }
        QFilter userAdminOrgsF74View = hrcsBizDataPermissionService.getUserAdminOrgsF74View("soecadm_waitdisp", "adminorg");
        // Records with adminorg 0 are let through alongside those the user's organisation
        // permission allows.
        qFilter.and(userAdminOrgsF74View.or(new QFilter("adminorg", "=", 0L)));

        QFilter qFilterExclude = new QFilter("id", "not in", excludeParam);
        // The "not in" condition is only added when the list has ids.
        if (!excludeParam.isEmpty()) {
            qFilter.and(qFilterExclude);
        }
        int f7Style = 2;
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("soecadm_waitdisp",
                true, f7Style);
        showParameter.getListFilterParameter().setFilter(qFilter);
        showParameter.setCaption(ResManager.loadKDString("待发文人员", "WaitDispBillList_4", "sihc-soecadm-formplugin"));
        // The list keeps the filter and callback built above but opens in the form
        // "soebs_listf7maxselectn".
        showParameter.setFormId("soebs_listf7maxselectn");
        showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_waitdisp"));
        this.getView().showForm(showParameter);
    }

    private void showMainInfoView(DynamicObjectCollection waitDisps, Boolean isOutMsgTmpl) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_dispmaininfoview");
        // The rows cross to the child form as a Base64 serialized string in a custom param.
        formShowParameter.setCustomParam("waitdisp", SerializationUtils.serializeToBase64(waitDisps));
        formShowParameter.setCustomParam("isoutmsgtmpl", isOutMsgTmpl);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_dispmaininfoview"));
        this.getView().showForm(formShowParameter);
    }

    @ExcludeGeneratedReport
    private void showDiscardRsnForm() {
        // No close callback is set, so nothing returned by this modal comes back to
        // closedCallBack.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_disablereason");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Appends one entry row per pending-dispatch id, in the order the query returns them. It is
     * used both on a new bill and after the add-person list closes.
     */
    private void generateDispBatchApprem(List<Long> waitDispIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit/endInit wrap the bulk row creation, and updateView then refreshes the grid
        // afterwards so the new rows are shown.
        model.beginInit();
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("appremper");
        tableValueSetter.addField("isacrpersonnel");
        tableValueSetter.addField("apositionname");
        tableValueSetter.addField("rpositionname");
        tableValueSetter.addField("postype");
        tableValueSetter.addField("ismainpost");
        tableValueSetter.addField("waitdisp");
        tableValueSetter.addField("appremid");
        tableValueSetter.addField("appremregid");
        tableValueSetter.addField("planeffectdate");
        tableValueSetter.addField("adminorg");
        tableValueSetter.addField("joblevel");
        tableValueSetter.addField("jobgrade");
        tableValueSetter.addField("appremmethod");
        tableValueSetter.addField("cadrecategory");
        tableValueSetter.addField("company");
        tableValueSetter.addField("postpattern");
        tableValueSetter.addField("position");
        tableValueSetter.addField("job");
        tableValueSetter.addField("stposition");
        tableValueSetter.addField("isaddrecord");
        DynamicObject[] waitDispResult = new WaitDispQueryService().queryByIds(waitDispIds);
        List<String> fields = tableValueSetter.getFields();
        // 字段的顺序要与addField的顺序保持一致
        Arrays.stream(waitDispResult).map(waitDisp -> fields.stream().map(field -> {
            if ("waitdisp".equals(field)) {
                return waitDisp.get("id");
            } else if ("planeffectdate".equals(field)) {
                return getModelVal("dispbatchdate");
            }
            return getValue(waitDisp, field);
        }).toArray()).forEachOrdered(tableValueSetter::addRow);
        model.batchCreateNewEntryRow("dispbatchapprem", tableValueSetter);
        model.endInit();
        getView().updateView("dispbatchapprem");
    }

    /**
     * Reference fields are stored by id. If "adminorg" holds a DynamicObject, the value of
     * "adminorg.id" is returned; plain values are returned as they are.
     */
    private Object getValue(final DynamicObject dy, final String field) {
        if (dy.get(field) instanceof DynamicObject) {
            return dy.get(field + ".id");
        }
        return dy.get(field);
    }

    private void setTimeLable() {
        Date createTime = (Date) this.getModel().getValue("createtime");
        Label createtimelabel = this.getView().getControl("createtimelabel");
        // Both times are formatted through the "soecadm_dispbatch" entity settings for the field.
        createtimelabel.setText(HRInteDateTimeUtil.formatDate("soecadm_dispbatch", "createtime", createTime));
        Date modifyTime = (Date) this.getModel().getValue("modifytime");
        Label modifylabel = this.getView().getControl("modifytimelabel");
        modifylabel.setText(HRInteDateTimeUtil.formatDate("soecadm_dispbatch", "modifytime", modifyTime));
    }
}
