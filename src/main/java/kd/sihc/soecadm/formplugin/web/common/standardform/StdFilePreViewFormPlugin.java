/*
 * Drives a standard-form Word export from a preview page attached to a parent form, found through
 * the page id cached under "motionformid". After binding, the export button is shown only when the
 * parent entity has Word templates and its saved bill has card entries. The export operation opens
 * a print-template selection page for the current bill and rows. When that page closes, each
 * chosen print template is mapped to a Word template, download parameters are built from the
 * selected child-view rows, and the generated files go to afterUploadFiles. Child view ids, the
 * entry control name and the hasSelect flag are passed through the parent page cache.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.business.domain.tempmanage.WordFileTmpRepository;
import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.business.domain.word.impl.DownLoadWordDomainServiceImpl;
import kd.sihc.soebs.common.enums.BizScenarioEnum;
import kd.sihc.soecadm.business.domain.standardformtpl.StandardFormTplService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 标准文件预览
 */

public class StdFilePreViewFormPlugin extends HRCoreBaseBillEdit {

    /**
     * Looked up once per plugin instance and used for Word template lookup, opening the selection
     * page, building download parameters and handling uploads.
     */
    private StandardFormTplService formTplService = ServiceFactory.getService(StandardFormTplService.class);
    private final DownLoadWordDomainServiceImpl downLoadWordDomainService = ServiceFactory.getService(DownLoadWordDomainServiceImpl.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Every method repeats this lookup of the parent view, so the "motionformid" key must
        // already be in this page's cache when binding runs.
        String motionformid = this.getView().getPageCache().get("motionformid");
        IFormView view = this.getView().getView(motionformid);
        DynamicObject[] wordTplByFormId = formTplService.getWordTplByFormId(view.getEntityId());
        boolean hasWordTpl = HRArrayUtils.isNotEmpty(wordTplByFormId);
        boolean showExp = isShowExp();
        // Both conditions must hold; for example, a parent entity with templates but an unsaved
        // bill (primary key 0) keeps the button hidden.
        this.getView().setVisible(hasWordTpl && showExp, "bar_stdtplexp");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Only a successful export operation opens the selection page; a failed one does nothing
        // here.
        if ("stdtplexport".equals(operateKey) && evt.getOperationResult().isSuccess()) {
            String motionformid = this.getView().getPageCache().get("motionformid");
            IFormView view = this.getView().getView(motionformid);
            String formId = view.getEntityId();
            // The id list always holds exactly this one bill id, the parent's current data entity.
            Long id = view.getModel().getDataEntity(true).getLong("id");
            List<Object> ids = Lists.newArrayListWithCapacity(16);
            ids.add(id);
            List<DynamicObject> entrys = getEntrys();
            // The plugin itself is passed in with the parent entity id, given both as formId and
            // as entity id, and the rows chosen by getEntrys.
            formTplService.showPrintSelectPage(this.getView(), ids, this, formId, view.getEntityId(), entrys);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // This only ever hides the button: changing motiontype away from "2" later does not show
        // it again.
        if (HRStringUtils.equals(name, "motiontype")) {
            String motiontype = (String) this.getModel().getValue("motiontype");
            if (HRStringUtils.equals(motiontype, "2")) {
                this.getView().setVisible(false, "bar_stdtplexp");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("soecadm_selectbosprint".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Closing the selection page without return data ends here, so no files are generated
            // and afterUploadFiles is not called.
            if (Objects.isNull(returnData)) {
                return;
            }
            Map<String, Object> returnParentDatas = (Map<String, Object>) returnData;
            String motionformid = this.getView().getPageCache().get("motionformid");
            IFormView view = this.getView().getView(motionformid);
            String stdFormId = view.getEntityId();
            List<DownLoadWordBO> downParams = Lists.newArrayListWithExpectedSize(10);
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(16);
            // getSelectValues must run before the two cache reads below, because it writes
            // "hasSelect" and "entryControlName" into the parent page cache.
            Map<DynamicObject, List<DynamicObject>> selectValues = getSelectValues();
            String hasSelect = view.getPageCache().get("hasSelect");
            param.put("selectValues", selectValues);
            param.put("hasSelect", hasSelect);
            param.put("pre_standardFormId", stdFormId);//标准表主表单标识
            String entryControlName = view.getPageCache().get("entryControlName");
            param.put("pre_entry_name", entryControlName);
            //返回多个用bosPrintIds
            if (returnParentDatas.containsKey("bosPrintIds")) {
                List<Long> bosPrintIds = (List<Long>) returnParentDatas.get("bosPrintIds");
                for (Long printTemplateId : bosPrintIds) {
                    Pair<Long, List<String>> attachIdMapFields = downLoadWordDomainService.queryTpl(BizScenarioEnum.STD_FORM, printTemplateId);
                    // Print templates with no Word mapping are skipped; for example, three ids
                    // with one unmapped give download parameters for two templates.
                    if (Objects.isNull(attachIdMapFields)) {
                        continue;
                    }
                    Long wordTplId = attachIdMapFields.getLeft();
                    DynamicObject wordTpl = WordFileTmpRepository.getInstance().loadSingle(wordTplId);
                    Long id = view.getModel().getDataEntity(true).getLong("id");
                    List<Object> ids = Lists.newArrayListWithCapacity(16);
                    ids.add(id);
                    // The left side of the pair is the Word template id loaded above; the whole
                    // pair, that template and the shared param map build the download objects for
                    // the single current bill.
                    List<DownLoadWordBO> downLoadWordBOList = formTplService.getDownLoadWordBoListForPreBill(ids, stdFormId, param, attachIdMapFields, wordTpl);
                    downParams.addAll(downLoadWordBOList);
                }
            }
            List<Map<String, Object>> results = Lists.newArrayListWithExpectedSize(16);
            // The download service is called only when at least one template produced parameters.
            if (!downParams.isEmpty()) {
                results = downLoadWordDomainService.downLoadFile(downParams);
            }
            formTplService.afterUploadFiles(results, this.getView(), returnParentDatas);
        }
    }

    /**
     * 获取所有子页面中选中的分录行，没有选中任何行时返回全部分录
     */
    private List<DynamicObject> getEntrys() {
        List<DynamicObject> selectEntrys = Lists.newArrayListWithCapacity(16);
        List<DynamicObject> allEntrys = Lists.newArrayListWithCapacity(16);
        String motionformid = this.getView().getPageCache().get("motionformid");
        IFormView view = this.getView().getView(motionformid);
        String childViewCache = view.getPageCache().get("cache_child_view");
        String entityId = view.getEntityId();
        // For soecadm_demrecpre the child views are listed under a different cache key.
        if (HRStringUtils.equals("soecadm_demrecpre", entityId)) {
            childViewCache = view.getPageCache().get("cache_decrecm_child_view");
        }
        // With no cached child views the selection page receives an empty row list.
        if (HRStringUtils.isEmpty(childViewCache)) {
            return selectEntrys;
        }
        // Only the keys of the cached map are used, as page ids of the child views.
        Map<String, String> cacheMap = SerializationUtils.fromJsonString(childViewCache, Map.class);
        for (String pageId : cacheMap.keySet()) {
            IFormView childView = view.getView(pageId);
            String entryControlName = this.getFirstEntryControlName(childView);
            EntryGrid entryGrid = childView.getControl(entryControlName);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = childView.getModel().getEntryEntity(entryControlName);
            for (int selectRow : selectRows) {
                DynamicObject entry = entryEntity.get(selectRow);
                selectEntrys.add(entry);
            }
            allEntrys.addAll(entryEntity);
        }
        // Any selection in any child wins over all rows: child A with rows 0 and 2 selected and
        // child B with none yields two entries and none of B's rows.
        if (selectEntrys.size() > 0) {
            return selectEntrys;
        }
        return allEntrys;
    }

    /**
     * 获取所有选中的行
     */
    private Map<DynamicObject, List<DynamicObject>> getSelectValues() {
        String motionformid = this.getView().getPageCache().get("motionformid");
        IFormView view = this.getView().getView(motionformid);
        String childViewCache = view.getPageCache().get("cache_child_view");
        String entityId = view.getEntityId();
        if (HRStringUtils.equals("soecadm_demrecpre", entityId)) {
            childViewCache = view.getPageCache().get("cache_decrecm_child_view");
        }
        // Without cached child views, as in getEntrys, there is nothing to print.
        Map<String, String> cacheMap = HRStringUtils.isEmpty(childViewCache) ? Maps.newHashMap() : SerializationUtils.fromJsonString(childViewCache, Map.class);
        Map<DynamicObject, List<DynamicObject>> selectValue = Maps.newHashMapWithExpectedSize(16);
        // One flag across all child views, so the first selection found in any child changes how
        // every later child is treated.
        boolean hasSelect = false;
        for (String pageId : cacheMap.keySet()) {
            List<DynamicObject> selectEntrys = Lists.newArrayListWithCapacity(16);
            IFormView childView = view.getView(pageId);
            IDataModel childModel = childView.getModel();

            String entryControlName = this.getFirstEntryControlName(childView);
            EntryGrid entryGrid = childView.getControl(entryControlName);
            int[] selectRows = entryGrid.getSelectRows();
            //没有选择的分录行要显示全部数据
            DynamicObjectCollection entryEntity = childModel.getEntryEntity(entryControlName);
            for (int selectRow : selectRows) {
                if (!hasSelect) {
                    //第一次选择行是，先清空之前数据
                    hasSelect = true;
                    // Entries stored earlier for children with no selection (their full entry
                    // lists) are dropped once a selected row is found.
                    selectValue.clear();
                }
                DynamicObject entry = entryEntity.get(selectRow);
                selectEntrys.add(entry);
            }
            // Before any selection, each child maps its header entity to all its entries;
            // afterwards, children with no selected rows are left out. Example: A (none), B (row
            // 1), C (none) gives A with all rows, cleared at B, then only B with one row, and C
            // omitted.
            if (!hasSelect) {
                selectValue.put(childModel.getDataEntity(true), childModel.getEntryEntity(entryControlName));
            } else if (selectEntrys.size() > 0) {
                selectValue.put(childModel.getDataEntity(true), selectEntrys);
            }
            // Written for each child, so the cache keeps the last child's name;
            // getFirstEntryControlName returns the same cached name for all children anyway.
            view.getPageCache().put("entryControlName", entryControlName);
        }
        // Stored as "true" or "false" for closedCallBack to read and pass on.
        view.getPageCache().put("hasSelect", String.valueOf(hasSelect));
        return selectValue;
    }

    /**
     * Returns the entry name cached in the parent page under "cacheEntryName" when present;
     * otherwise the first EntryProp of this child's entity type, which is then cached, so every
     * later child gets that same name whatever its own type. Returns null when the type has no
     * entry property.
     */
    private String getFirstEntryControlName(IFormView childView) {
        String motionformid = this.getView().getPageCache().get("motionformid");
        IFormView view = this.getView().getView(motionformid);
        String fieldName = view.getPageCache().get("cacheEntryName");
        if (HRStringUtils.isNotEmpty(fieldName)) {
            return fieldName;
        }
        DataEntityPropertyCollection properties = childView.getModel().getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                fieldName = property.getName();
                view.getPageCache().put("cacheEntryName", fieldName);
                return fieldName;
            }
        }
        return null;
    }

    /**
     * 已保存的单据存在卡片分录时（动议预审还需动议类型为1）才显示导出按钮
     */
    private boolean isShowExp() {
        String motionformid = this.getView().getPageCache().get("motionformid");
        IFormView view = this.getView().getView(motionformid);
        // A null or zero primary key marks an unsaved bill, and the button then stays hidden.
        Long objId = (Long) ((BillShowParameter) view.getFormShowParameter()).getPkId();
        if (objId != null && objId != 0) {
            boolean result = false;
            String formId = view.getFormShowParameter().getFormId();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
            // The bill is reloaded by id, so only stored card entries count, not unsaved edits in
            // the open view.
            DynamicObject obj = serviceHelper.loadDynamicObject(new QFilter("id", "=", objId));
            // Parent forms other than soecadm_motionpre and soecadm_demrecpre always give false.
            if (HRStringUtils.equals("soecadm_motionpre", formId)) {
                String motiontype = obj.getString("motiontype");
                if (HRStringUtils.equals(motiontype, "1")) {
                    DynamicObjectCollection motionpjcard = obj.getDynamicObjectCollection("soecadm_motionpjcard");
                    if (motionpjcard.size() > 0) {
                        result = true;
                    }
                }
            } else if (HRStringUtils.equals("soecadm_demrecpre", formId)) {
                DynamicObjectCollection meetrecpjcard = obj.getDynamicObjectCollection("soecadm_meetrecpjcard");
                if (meetrecpjcard.size() > 0) {
                    result = true;
                }
            }
            return result;
        } else {
            return false;
        }
    }

}
