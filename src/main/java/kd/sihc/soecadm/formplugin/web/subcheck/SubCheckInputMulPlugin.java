/*
 * Drives a popup form that fills in sub-check data for several records at once, opened from a
 * parent list view. The entity it works on comes from the "opKey" custom parameter; active records
 * of that entity become "entryentity" rows, newest first, with the record id kept in "activityid".
 * Rows are added through a filtered multi-select list and removed with deleteentry, and after each
 * change the parent list's selection is reset to match the rows here. Opening a row's attachment
 * panel records its id in the page cache; on a successful save or finish those ids drive
 * attachment transfer, and the parent view runs the real operation with this form's serialized
 * data.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soebs.common.util.OperateResultRecordLog;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.application.service.subcheck.form.SubCheckCommonApplicationService;
import kd.sihc.soecadm.business.queryservice.InvrecordQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;

/**
 * @description: 考察子表批量录入插件
 */
public class SubCheckInputMulPlugin extends HRDynamicFormBasePlugin implements AttachmentCheck
        , OperateResultRecordLog, CellClickListener {

    /**
     * Looked up once when the class loads and shared by every instance.
     */
    private static final InvrecordQueryService invrecordQueryService = ServiceFactory.getService(InvrecordQueryService.class);

    private static final HrcsBizDataPermissionService hrcsBizDataPermissionService = ServiceFactory.getService(HrcsBizDataPermissionService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Cell clicks reach cellClick, which opens the attachment panel.
        this.getEntryGrid().addCellClickListener(this);
        addClickListeners(new String[]{"btnok", "btnok1"});
    }

    @Override
    public void afterCreateNewData(EventObject eve) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The opener passes record ids under "successPkIds"; if they are absent or empty, no rows
        // are created here.
        List<Object> successLongPkIds = (List<Object>) formShowParameter.getCustomParam("successPkIds");
        if (successLongPkIds != null && successLongPkIds.size() > 0) {
            DynamicObject[] subCheck = getSubCheckArr(successLongPkIds);
            updateEntry(subCheck);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // Every operation started from this form carries the option fromBillView=1.
        source.getOption().setVariableValue("fromBillView", "1");
        if (HRStringUtils.equals(source.getOperateKey(), "deleteentry")) {
            int entryLength = this.getEntryGrid().getEntryData().getDataEntitys().length;
            // Deleting every row is refused; with 3 rows and 3 selected the delete is cancelled,
            // so the grid always keeps at least one row.
            if (entryLength == this.getEntryGrid().getSelectRows().length) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "MultipleFormPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
            }
        }

        if (HRStringUtils.equals(source.getOperateKey(), "save") || HRStringUtils.equals(source.getOperateKey(), "finish")) {
            // Save and finish both pass through the AttachmentCheck upload check, which receives
            // the event args.
            this.attachmentUploadCheck(this.getView(), args);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the multi-select list opened by newentry returns under this action id.
        if (HRStringUtils.equals(actionId, "soecadm_mulchoicepop")) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isEmpty(listSelectedRows)) {
                return;
            }
            // The chosen keys are reloaded, keeping only active records, appended as rows, and
            // then the grid and the parent's selection are refreshed.
            DynamicObject[] subCheckArr = getSubCheckArr(Arrays.asList(listSelectedRows.getPrimaryKeyValues()));
            updateEntry(subCheckArr);
            getView().updateView("entryentity");
            rebuildSelectedRows();
        }
    }

    @Override
    public void cellClick(CellClickEvent event) {
        String fieldKey = event.getFieldKey();
        if (fieldKey.equals("operationcolumnap")) {
            Object entryRowBillId = getEntryRowBillId(event.getRow());
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String opKey = (String) formShowParameter.getCustomParam("opKey");
            // Opens the attachment panel for this row's record in the entity that opKey maps to.
            SoeCadmMaintainAttachUtils.openForm(this.getView(), entryRowBillId, SubCheckAreaEnum.getEntityName(opKey), "attachmentpanelap");
            // Only ids whose panel was opened are remembered, and only those get attachments
            // transferred after a save or finish.
            addToPageCache(entryRowBillId);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The parent selection is resynced after a delete, so rows removed here are no longer
        // selected there.
        if ("deleteentry".equals(operateKey)) {
            rebuildSelectedRows();
        }
        // 考察入口
        String opKey = (String) getView().getFormShowParameter().getCustomParam("opKey");
        // 操作 保存/填写考察表
        if ("save".equals(operateKey) || "finish".equals(operateKey)) {
            // A failed save or finish transfers nothing and invokes nothing on the parent.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                Set<Object> ids = getSelectIdsFromPageCache();
                // 存储附件
                String entityNumber = SubCheckAreaEnum.getEntityName(opKey);
                // Only entities that appear as values in IMMUTABLE_MAP also copy attachments onto
                // the investigation record.
                if (SubCheckCommonApplicationService.IMMUTABLE_MAP.containsValue(entityNumber)) {
                    List<Long> idList = ids.stream().map(obj -> ((Long) obj)).collect(Collectors.toList());
                    HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create(entityNumber);
                    DynamicObject[] subChecks = serviceHelper.query("id,appremregid", new QFilter("id", "in", idList).toArray());
                    // The appremregids of the touched records, each once even when several
                    // touched records share it.
                    List<Long> appremregIds = Arrays.stream(subChecks).map(obj -> obj.getLong("appremregid")).distinct().collect(Collectors.toList());
                    Map<Long, Set<Object>> idMap = new HashMap<>(16);
                    for (DynamicObject subCheck : subChecks) {
                        // Every touched record is kept under its appremregid; with touched ids
                        // 10 and 11 both on appremregid 5, the map holds both for 5.
                        idMap.computeIfAbsent(subCheck.getLong("appremregid"), key -> new HashSet<>()).add(subCheck.getLong("id"));
                    }
                    for (Long appremregId : appremregIds) {
                        Set<Object> recordIds = new HashSet<>();
                        // The records sent are the touched ones that share this appremregid.
                        recordIds.addAll(idMap.get(appremregId));
                        Long invrecordId = invrecordQueryService.getInvrecordId(appremregId);
                        // 记录附件也传到调查子表的附件域中
                        String attach2InvrKey = SubCheckCommonApplicationService.IMMUTABLE_MAP.entrySet().stream().filter(m -> m.getValue().equals(entityNumber)).findFirst().map(Map.Entry::getKey).orElse(null);
                        // 传附件
                        if (StringUtils.isNotEmpty(attach2InvrKey)) {
                            // Copies this page's attachments for the record onto the investigation
                            // record found by appremregid.
                            SoeCadmMaintainAttachUtils.transferAttach2InvRecord(getView().getPageId(), recordIds, invrecordId, attach2InvrKey + "attachment");
                        }
                    }
                }
                // All touched ids then have their page attachments saved into the entity's
                // "attachmentpanelap" panel.
                SoeCadmMaintainAttachUtils.transferAttach(getView().getPageId(), ids, SubCheckAreaEnum.getEntityName(opKey), "attachmentpanelap");
                DynamicObject dataEntity = getModel().getDataEntity(true);
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("datacount", "2");
                // The parent gets this form's whole data entity as a Base64 string, together with
                // datacount=2 and op_is_pop=1.
                operateOption.setVariableValue("pop_data_entity", SerializationUtils.serializeToBase64(dataEntity));
                operateOption.setVariableValue("op_is_pop", "1");
                // Save runs the parent operation named by opKey itself, while finish runs
                // "completeverifiy_nm".
                if ("save".equals(operateKey)) {
                    getView().getParentView().invokeOperation(opKey, operateOption);
                } else {
                    getView().getParentView().invokeOperation("completeverifiy_nm", operateOption);
                }
            }
        }
        if ("newentry".equals(operateKey)) {
            // 人员多选界面
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(SubCheckAreaEnum.getEntityName(opKey), true, 0);
            ListFilterParameter filterParameter = new ListFilterParameter();
            // 活动状态为活动中
            filterParameter.getQFilters().add(new QFilter("activitystatus", "=", "0"));
            QFilter orgFilter = hrcsBizDataPermissionService.getUserOrgFilter("org");
            // Excludes records already in the grid by their activityid and ANDs in the user's
            // organization filter on "org".
            filterParameter.getQFilters().add(new QFilter("id", "not in",getModel().getDataEntity().getDynamicObjectCollection("entryentity")
                    .stream().map(dy -> dy.get("activityid")).collect(Collectors.toList())).and(orgFilter));

            // 添加数据权限
            Object[] params = new Object[]{RequestContext.get().getCurrUserId(),
                    AppMetadataCache.getAppInfo("soecadm").getId(),
                    SubCheckAreaEnum.getEntityName(opKey), "47150e89000000ac", Collections.emptyMap()};
            // Asks the HRCS data permission service for the current user's rule on this entity
            // within the soecadm app.
            QFilter qFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", params);
            // 同时允许行政组织为0的数据
            if (qFilter != null) {
                // When a rule exists, it is ORed with adminorg = 0 so records whose position
                // entity has no admin organization also pass; with no rule, none is added.
                qFilter.or(new QFilter("perpositionentity.adminorg","=",0L));
                filterParameter.getQFilters().add(qFilter);
            }
            showParameter.setListFilterParameter(filterParameter);
            showParameter.setFormId("soebs_listf7maxselectn");
            // The selection made in the list comes back to closedCallBack under
            // "soecadm_mulchoicepop".
            showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_mulchoicepop"));
            getView().showForm(showParameter);
        }
        if("subcheck_batchinput".equals(operateKey)){
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();

            // Needs at least one selected row; otherwise a tip is shown and no form opens.
            if(selectRows.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CommonMsg_0", "sihc-soecadm-formplugin"));
                return;
            }else{
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("soecadm_batchfill_twocol");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The modal batch-fill form is told which operation opened it through "op_key".
                formShowParameter.setCustomParam("op_key", "subcheck_batchinput");
                this.getView().showForm(formShowParameter);
            }
        }
    }

    private void rebuildSelectedRows() {
        // Resets the parent list's selection to the rows whose primary key is an activityid in
        // this grid; for example, grid ids 10 and 12 against parent rows 10, 11 and 12 at row keys
        // 0, 1 and 2 select keys 0 and 2.
        BillList billList = this.getView().getParentView().getControl("billlistap");
        List<Long> activityIds = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream().map(entity -> entity.getLong("activityid")).collect(Collectors.toList());
        int[] sucRowKey = billList.getCurrentListAllRowCollection().stream().filter(row -> activityIds.contains((Long) row.getPrimaryKeyValue())).map(ListSelectedRow::getRowKey).mapToInt(o -> o).toArray();
        billList.selectRows(sucRowKey);
        // Sends the parent view's pending actions to the client so the new selection takes effect.
        getView().sendFormAction(getView().getParentView());
    }

    /**
     * 根据id获取活动中的考察子表数据，按创建时间倒序
     *
     * @param idList id列表
     * @return {@link DynamicObject[]}
     */
    private DynamicObject[] getSubCheckArr(List<Object> idList) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String opKey = (String) formShowParameter.getCustomParam("opKey");
        QFilter idQFilter = new QFilter("id", "in", idList);
        QFilter statusQF = new QFilter("activitystatus", "=", "0");
        // Both filters must match, so requested ids that are not active are dropped without
        // notice.
        DynamicObject[] dynamicObjects = HRBaseServiceHelper.create(SubCheckAreaEnum.getEntityName(opKey)).loadDynamicObjectArray(new QFilter[]{idQFilter, statusQF});
        return Arrays.stream(dynamicObjects)
                .sorted(Collections.reverseOrder(Comparator.comparing(dy -> dy.getDate("createtime")))).toArray(DynamicObject[]::new);
    }


    /**
     * 根据表单获取的数据更新entry数据
     *
     * @param dynamicObjects 动态对象
     */
    private void updateEntry(DynamicObject[] dynamicObjects) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // 表值设置者
        TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Each record becomes one row; its id goes into "activityid", which the cell click
            // handler and the parent resync both read, and fullname and fullnumber feed name and
            // number.
            tableValueSetter.addField("activityid", new Object[]{dynamicObject.get("id")})
                    .addField("name", new Object[]{dynamicObject.get("fullname")})
                    .addField("number", new Object[]{dynamicObject.get("fullnumber")})
                    .addField("solidate", new Object[]{dynamicObject.get("solidate")})
                    .addField("verdate", new Object[]{dynamicObject.get("verdate")})
                    .addField("verifier", new Object[]{dynamicObject.get("verifier")})
                    .addField("conobs", new Object[]{dynamicObject.get("conobs")})
                    .addField("versitexplan", new Object[]{dynamicObject.get("versitexplan")});
        }
        // New rows are appended after the existing ones without checking for duplicates; only the
        // newentry list filter keeps rows already here out of the choices.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
    }


    /**
     * 获取条目行bill id
     *
     * @param row 行号
     */
    private Object getEntryRowBillId(int row) {
        // The row index from the click selects the matching row of the grid's current data.
        DynamicObject dataEntity = getEntryGrid().getEntryData().getDataEntitys()[row];
        return dataEntity.get("activityid");
    }


    /**
     * 获取分录表格
     *
     * @return {@link EntryGrid}
     */
    private EntryGrid getEntryGrid() {
        return this.getControl("entryentity");
    }

    /**
     * 将操作过的id保存到页面缓存
     *
     * @param selectId 选择id
     */
    private void addToPageCache(Object selectId) {
        // Ids are kept as a JSON string under "set_inputids" in the page cache, and the whole set
        // is read, extended and written back each time.
        String inputIdsStr = this.getView().getPageCache().get("set_inputids");
        Set<Object> inputIds;
        if (HRStringUtils.isEmpty(inputIdsStr)) {
            inputIds = new HashSet<>(16);
        } else {
            inputIds = SerializationUtils.fromJsonString(inputIdsStr, Set.class);
        }
        inputIds.add(selectId);
        this.getView().getPageCache().put("set_inputids",
                SerializationUtils.toJsonString(inputIds));
    }


    /**
     * 从页面缓存获取操作过的id
     *
     * @return {@link Set<Object>}
     */
    private Set<Object> getSelectIdsFromPageCache() {
        String inputIdsStr = this.getView().getPageCache().get("set_inputids");
        if (HRStringUtils.isEmpty(inputIdsStr)) {
            // Gives an empty set when no attachment panel was opened, so the save path has no ids
            // to transfer.
            return new HashSet<>(16);
        } else {
            return SerializationUtils.fromJsonString(inputIdsStr, Set.class);
        }
    }


}
