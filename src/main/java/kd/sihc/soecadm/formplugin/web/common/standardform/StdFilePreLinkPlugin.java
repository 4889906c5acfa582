/*
 * Handles standard-form export from an entry-grid card whose parent view holds the bill, exporting
 * only the rows the user selects. beforeBindData shows the export button when templates exist and
 * a record id is found. For the soecadm_demrecpre parent it also shows the entry toolbar and turns
 * on row checkboxes. beforeDoOperation gates stdtplexport on permission, enabled templates, a
 * selection count limit and non-empty selected rows. afterDoOperation then opens the
 * print-selection page with the selected rows' primary keys, and closedCallBack builds and merges
 * DownLoadWordBO requests for each chosen template. The first entry property name, cached in page
 * cache, is reused by every step.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.business.domain.tempmanage.WordFileTmpRepository;
import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.business.domain.word.impl.DownLoadWordDomainServiceImpl;
import kd.sihc.soebs.common.enums.BizScenarioEnum;
import kd.sihc.soebs.common.util.CommonListSelectCheck;
import kd.sihc.soecadm.business.domain.standardformtpl.StandardFormTplService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 标准表预制 复议预制
 */
public class StdFilePreLinkPlugin extends HRCoreBaseBillEdit implements CommonListSelectCheck {

    private static final Log LOG = LogFactory.getLog(StdFilePreLinkPlugin.class);

    /**
     * Page cache key for the first entry property name, so the property scan runs at most once per
     * page.
     */
    private static final String CACHE_ENTRY_NAME = "cacheEntryName";
    //模板相关接口
    private StandardFormTplService formTplService = ServiceFactory.getService(StandardFormTplService.class);
    private final DownLoadWordDomainServiceImpl downLoadWordDomainService = ServiceFactory.getService(DownLoadWordDomainServiceImpl.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //根据当前卡片单据id 获取对应pom中的相关信息
        DynamicObject[] wordTplByFormId = formTplService.getWordTplByView(getView());
        //同时判断是否显示制式文件导出
        boolean isShowExp = HRArrayUtils.isNotEmpty(wordTplByFormId)
                && getParentModelId() != 0;

        this.getView().setVisible(isShowExp, "bar_stdtplexp");
        // 制式文件导出多选
        String formIdByView = formTplService.getFormIdByView(getView());
        // Toolbar visibility and multi-select setup apply only to the soecadm_demrecpre parent
        // form. Multi-select is set only when the button is visible; selchexkbox enables the row
        // checkboxes the export reads.
        if("soecadm_demrecpre".equals(formIdByView)){
            this.getView().setVisible(isShowExp, "entrytoolap");
            if (isShowExp) {
                // 设置多选
                Map<String,Object> ctrl = Maps.newHashMapWithExpectedSize(8);
                ctrl.put("selchexkbox",true);
                // 获取分录名称
                String entryControlName = this.getFirstEntryControlName();
                this.getView().updateControlMetadata(entryControlName, ctrl);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("stdtplexport".equals(operateKey)) {
            // 权限
            String parentFormId = formTplService.getFormIdByView(this.getView());
            // Permission is checked for the current user in the soecadm app against the parent
            // form, not this card. Without it the operation is cancelled with an error naming the
            // parent form.
            boolean hasPerm =
                    PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm", parentFormId,
                            "4=D3F9QGMJ/V");
            if (!hasPerm) {
                LocaleString formDisPlayName = formTplService.getFormDisPlayName(this.getView());
                String err = String.format(Locale.ROOT,
                        ResManager.loadKDString("无“%s”的“制式文件导出”权限，请联系管理员。",
                                "SelectPriTplDownLoadPlugin_3", "sihc-soecadm-formplugin",
                                new Object[0]), formDisPlayName.getLocaleValue());
                this.getView().showErrorNotification(err);
                args.setCancel(true);
                return;
            }
            // hasEnablePrintTpl receives args; when it returns false this method stops without
            // setting cancel itself.
            boolean hasEnablePrintTpl = formTplService.hasEnablePrintTpl(args, this.getView());
            if (!hasEnablePrintTpl) {
                return;
            }

            String entryControlName = getFirstEntryControlName();
            // A null or empty entry name means this card's model has no entry property, so the
            // export is cancelled and logged.
            if (HRStringUtils.isEmpty(entryControlName)) {
                LOG.info("StdFilePreLinkPlugin.beforeDoOperation entryControlName is null");
                args.setCancel(true);
                return;
            }
            EntryGrid entryGrid = (EntryGrid) this.getControl(entryControlName);
            int[] selectRows = entryGrid.getSelectRows();
            // 最多选择20
            boolean overMaxCount =
                    listSelectCountCheck(getView(), selectRows.length, () -> args.setCancel(true));
            if (overMaxCount) {
                return;
            }
            // 校验必须要选中数据
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "MotionPreFormPlugin_6", "sihc-soecadm-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
            // 选中的分录数据为空时提示
            List<DynamicObject> selectEntries = getSelectEntry();
            // A selected row that HRObjectUtils treats as empty cancels the export, and the
            // message asks the user to save and try again.
            for (DynamicObject selectEntry : selectEntries) {
                if (HRObjectUtils.isEmpty(selectEntry)) {
                    getView().showTipNotification(ResManager.loadKDString("数据已发生变化，请保存后重新操作制式文件导出。",
                            "StdFilePreLinkPlugin_0", "sihc-soecadm-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        //制式文件导出
        if ("stdtplexport".equals(operateKey)) {
            if (evt.getOperationResult()
                    .isSuccess()) {
                // The template choice runs this operation with isperm only to check the permission,
                // as on the other forms: then no second choice page opens.
                if (HRStringUtils.isNotEmpty(((FormOperate) evt.getSource()).getOption().getVariableValue("isperm", null))) {
                    return;
                }
                // The selection is read again after the operation, and its primary keys go out
                // with the fixed entity id soecs_appremperson instead of this card's entity id.
                String formId = formTplService.getFormIdByView(this.getView());
                List<DynamicObject> selectEntries = getSelectEntry();
                List<Object> dataPkIds = selectEntries.stream()
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList());
                formTplService.showPrintSelectPage(this.getView(), dataPkIds, this, formId, "soecs_appremperson", selectEntries);
            }
        }
    }

    /**
     * 子页面回调
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("soecadm_selectbosprint".equals(actionId)) {

            //选择的参数
            Object returnData = closedCallBackEvent.getReturnData();
            if (Objects.isNull(returnData)) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> returnParentDatas = (Map<String, Object>) returnData;

            List<DownLoadWordBO> downParams = Lists.newArrayListWithExpectedSize(10);
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(6);

            // The param map carries the parent form id, this card's entity id, the selected rows'
            // pks, the card pk, the parent pk and the entry name. pre_main_id is set only when a
            // parent view exists.
            String parentStdFormId = formTplService.getFormIdByView(this.getView());
            param.put("pre_standardFormId", parentStdFormId);
            param.put("standardFormId", this.getView().getEntityId());
            List<DynamicObject> selectEntries = getSelectEntry();
            List<Object> dataPkIds = selectEntries.stream()
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            param.put("pkids", dataPkIds);
            // 添加卡片信息
            long cardDataId = (Long) getModel().getDataEntity().getPkValue();
            param.put("pre_card_id", cardDataId);
            IFormView parentView = this.getView().getParentView();
            if (Objects.nonNull(parentView)) {
                long parentDataId = (Long) parentView.getModel().getDataEntity().getPkValue();
                param.put("pre_main_id", parentDataId);
            }

            param.put("pre_entry_name", this.getFirstEntryControlName());

            if (returnParentDatas.containsKey("bosPrintIds")) {
                List<Long> bosPrintIds = (List<Long>) returnParentDatas.get("bosPrintIds");
                for (Long printTemplateId : bosPrintIds) {

                    // Each chosen template resolves to a Word template id and field list; a null
                    // pair is logged and skipped.
                    Pair<Long, List<String>> attachIdMapFields = downLoadWordDomainService.queryTpl(BizScenarioEnum.STD_FORM,
                            printTemplateId);
                    LOG.info("StdFilePreLinkPlugin.closedCallBack attachIdMapFields = {},parentStdFormId = {}", attachIdMapFields, parentStdFormId);
                    if (Objects.isNull(attachIdMapFields)) {
                        LOG.info("StdFilePreLinkPlugin.queryTpl printTemplateId = {} is null", printTemplateId);
                        continue;
                    }

                    //获取模板信息
                    Long wordTplId = attachIdMapFields.getLeft();
                    DynamicObject wordTpl = WordFileTmpRepository.getInstance().loadSingle(wordTplId);

                    // Requests are built from the shared param map alone; the selected pks inside
                    // it define which rows are exported for every template.
                    List<DownLoadWordBO> downLoadWordBOList = formTplService.getDownLoadWordBOListForPre(param, attachIdMapFields, wordTpl);
                    downParams.addAll(downLoadWordBOList);
                }
            }
            //获取打印合并结果
            List<Map<String, Object>> results = Lists.newArrayListWithExpectedSize(16);
            // With no resolvable template, results stays an empty list and is still passed to
            // afterUploadFiles.
            if (!downParams.isEmpty()) {
                results = downLoadWordDomainService.downLoadFile(downParams);
            }

            formTplService.afterUploadFiles(results, this.getView(), returnParentDatas);

        }
    }

    /**
     * Scans this card's own model properties in declaration order, and returns and caches the
     * first EntryProp name. It returns null when there is none, which beforeDoOperation turns into
     * a cancel.
     */
    private String getFirstEntryControlName() {
        String fieldName = this.getView().getPageCache().get(CACHE_ENTRY_NAME);
        if (HRStringUtils.isNotEmpty(fieldName)) {
            return fieldName;
        }
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                fieldName = property.getName();
                this.getView().getPageCache().put(CACHE_ENTRY_NAME, fieldName);
                return fieldName;
            }
        }
        return null;
    }

    /**
     * Returns this card's own pk when its data entity has an id property. Otherwise it returns the
     * parent view's pk, or 0 when there is no parent. Example: a card entity without id, under a
     * parent with pk 1001, yields 1001.
     */
    private long getParentModelId() {
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity.containsProperty("id")) {
            return (Long) dataEntity.getPkValue();
        }
        IFormView parentView = getView().getParentView();
        long parentModelId = 0L;
        if (Objects.nonNull(parentView)) {
            parentModelId = (Long) parentView.getModel().getDataEntity().getPkValue();
        }
        return parentModelId;
    }

    /**
     * Maps each selected grid row index to the entry at the same index in the model collection,
     * keeping selection order, and returns an empty list when nothing is selected. It is called
     * from beforeDoOperation, afterDoOperation and closedCallBack, so each call reads the
     * selection as it stands at that moment.
     */
    private List<DynamicObject> getSelectEntry() {
        // 获取分录名称
        String entryControlName = this.getFirstEntryControlName();
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryControlName);

        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryControlName);
        List<DynamicObject> entries = Lists.newArrayListWithExpectedSize(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject entry = entryEntity.get(selectRow);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Fixed limit of 20, matching the at-most-20 rule stated before the selection-count check in
     * beforeDoOperation.
     */
    public int getMaxCount() {
        return 20;
    }

}
