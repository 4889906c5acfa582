/*
 * Shows and drives the standard-form export button on a pre-bill card, and builds the Word export
 * once the user picks print templates. beforeBindData shows bar_stdtplexp only when the entity has
 * word templates, the record is saved, and isShowExp finds person entries in the stored bill.
 * propertyChanged hides the button when motiontype becomes "2". A successful stdtplexport opens
 * the print-selection page with the rows from getEntrys; closedCallBack (action
 * soecadm_selectbosprint) turns each chosen template into DownLoadWordBO requests, merges them and
 * hands the results to formTplService. Rows come from child views listed in page cache, and the
 * page cache keys hasSelect, entryControlName and cacheEntryName carry state between these calls.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import kd.bos.form.operate.FormOperate;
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
 * 动议预制
 */
public class StdFilePreFormPlugin extends HRCoreBaseBillEdit {

    //模板相关接口
    private StandardFormTplService formTplService = ServiceFactory.getService(StandardFormTplService.class);
    /**
     * Word download domain service, fetched once per plugin instance; closedCallBack uses it to
     * resolve a print template to its Word template id and field list, and to produce the merged
     * files.
     */
    private final DownLoadWordDomainServiceImpl downLoadWordDomainService = ServiceFactory.getService(DownLoadWordDomainServiceImpl.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String formId = this.getView().getFormShowParameter().getFormId();

        // These two form ids skip the visibility logic entirely, so bar_stdtplexp keeps whatever
        // state the form metadata gives it.
        if ("soecadm_rec_motionpre".equals(formId) || "soecadm_rec_demrecpre".equals(formId)) {
            return;
        }

        //根据当前卡片单据id 获取对应pom中的相关信息
        DynamicObject[] wordTplByFormId = formTplService.getWordTplByFormId(this.getView().getEntityId());
        // A new, unsaved record has id 0, so the button stays hidden until the bill is saved, even
        // when templates exist.
        boolean hasWordTpl = HRArrayUtils.isNotEmpty(wordTplByFormId)
                && getModel().getDataEntity(true).getLong("id") != 0;
        //根据是否有明细信息判断是否显示
        boolean showExp = isShowExp();
        // Both conditions must hold; isShowExp reloads the stored bill, so unsaved entry edits do
        // not affect the result.
        this.getView().setVisible(hasWordTpl && showExp, "bar_stdtplexp");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        //制式文件导出
        if ("stdtplexport".equals(operateKey)) {
            if (evt.getOperationResult()
                    .isSuccess()) {
                FormOperate operate = (FormOperate) evt.getSource();
                // A non-empty isperm option variable ends the handler before the print-selection
                // page opens.
                String isperm = operate.getOption().getVariableValue("isperm", null);
                if (HRStringUtils.isNotEmpty(isperm)) {
                    return;
                }
                String formId = this.getView().getEntityId();
                // The id list holds only the current bill's id.
                Long id = getModel().getDataEntity(true).getLong("id");
                List<Object> ids = Lists.newArrayListWithCapacity(16);
                ids.add(id);
                List<DynamicObject> entrys = getEntrys();
                // The entity id is passed both as the form id and as the source entity; entrys
                // holds the selected child rows or, when none are selected, every child row.
                formTplService.showPrintSelectPage(getView(), ids, this,
                        formId,this.getView().getEntityId(),entrys);
            }
        }
    }

    /**
     * 属性变化事件
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only a change of motiontype to "2" hides the button; any other value leaves it as it is
        // until the next beforeBindData recomputes visibility.
        if(HRStringUtils.equals(name,"motiontype")){
            String motiontype = (String) getModel().getValue("motiontype");
            if(HRStringUtils.equals(motiontype,"2")){
                //设置不可见
                this.getView().setVisible(Boolean.FALSE,"bar_stdtplexp");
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
            // Null return data means the selection page closed without a choice, so nothing is
            // exported.
            if (Objects.isNull(returnData)) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> returnParentDatas = (Map<String, Object>) returnData;

            String stdFormId = this.getView().getEntityId();

            List<DownLoadWordBO> downParams = Lists.newArrayListWithExpectedSize(10);
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(16);

            // getSelectValues must run before hasSelect and entryControlName are read from page
            // cache, because it writes both as a side effect.
            Map<DynamicObject, List<DynamicObject>> selectValues = getSelectValues();
            String hasSelect = this.getView().getPageCache().get("hasSelect");
            param.put("selectValues", selectValues);
            param.put("hasSelect", hasSelect);
            param.put("pre_standardFormId", stdFormId);
            String entryControlName = this.getView().getPageCache().get("entryControlName");
            param.put("pre_entry_name", entryControlName);

            // Each chosen print template id resolves to a pair of Word template id (left) and
            // field list; templates without a mapping are skipped.
            if (returnParentDatas.containsKey("bosPrintIds")) {
                List<Long> bosPrintIds = (List<Long>) returnParentDatas.get("bosPrintIds");
                for (Long printTemplateId : bosPrintIds) {

                    Pair<Long, List<String>> attachIdMapFields = downLoadWordDomainService.queryTpl(BizScenarioEnum.STD_FORM, printTemplateId);
                    if (Objects.isNull(attachIdMapFields)) {
                        continue;
                    }

                    //获取模板信息
                    Long wordTplId = attachIdMapFields.getLeft();
                    DynamicObject wordTpl = WordFileTmpRepository.getInstance().loadSingle(wordTplId);

                    //当前单据的id
                    Long id = getModel().getDataEntity(true).getLong("id");
                    List<Object> ids = Lists.newArrayListWithCapacity(16);
                    ids.add(id);

                    // The same id list and param map are reused for every template, so each
                    // template yields its own DownLoadWordBO list for the same bill and selection.
                    List<DownLoadWordBO> downLoadWordBOList = formTplService.getDownLoadWordBoListForPreBill(ids, stdFormId, param, attachIdMapFields, wordTpl);
                    downParams.addAll(downLoadWordBOList);
                }
            }
            //获取打印合并结果
            List<Map<String, Object>> results = Lists.newArrayListWithExpectedSize(16);
            // With no resolvable template, results stays an empty list, and afterUploadFiles still
            // runs with it.
            if (!downParams.isEmpty()) {
                results = downLoadWordDomainService.downLoadFile(downParams);
            }

            formTplService.afterUploadFiles(results, this.getView(), returnParentDatas);

        }
    }

    /**
     * Collects entry rows from every cached child view. If any child has selected rows, only
     * selected rows from all children are returned; otherwise all rows of all children are
     * returned. Example: child A selects rows 0 and 2 and child B selects none, so the result is
     * A's two rows; if no child has a selection, the result is every row of A and B. Without a
     * child-view cache the result is an empty list.
     */
    private List<DynamicObject> getEntrys(){
        List<DynamicObject> selectEntrys = Lists.newArrayListWithCapacity(16);
        List<DynamicObject> allEntrys = Lists.newArrayListWithCapacity(16);
        String childViewCache =this.getView().getPageCache().get("cache_child_view");
        String entityId = this.getView().getEntityId();
        if(HRStringUtils.equals("soecadm_demrecpre",entityId)){
            childViewCache = this.getView().getPageCache().get("cache_decrecm_child_view");
        }
        if(HRStringUtils.isEmpty(childViewCache)){
            //没有缓存，此时无法打印
            return selectEntrys;
        }
        // The cached JSON is a map keyed by child page id; only the keys are used, to look up each
        // child view.
        Map<String,String> cacheMap = (Map<String,String>) SerializationUtils.fromJsonString(childViewCache,Map.class);
        for(String pageId : cacheMap.keySet()){
            IFormView childView = this.getView().getView(pageId);
            // After the first lookup the entry name comes from page cache, so every child view is
            // read through the same entry control name.
            String entryControlName = getFirstEntryControlName(childView);

            EntryGrid entryGrid = (EntryGrid) childView.getControl(entryControlName);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = childView.getModel().getEntryEntity(entryControlName);
            for(int selectRow : selectRows){
                // Grid row indexes are used directly as positions in the model's entry collection.
                DynamicObject entry = entryEntity.get(selectRow);
                selectEntrys.add(entry);
            }
            allEntrys.addAll(entryEntity);
        }
        if(selectEntrys.size() > 0){
            return selectEntrys;
        }
        return allEntrys;
    }

    /**
     * Builds a map from each child view's data entity to the entries to print, and records in page
     * cache whether any row was selected. Until a selection is seen, each child is added with all
     * its entries. The first selected row clears the map, and after that only children with
     * selections are added. Example: A (no selection), B (row 1), C (none): A is added in full,
     * B's row clears the map and B is added with that row, and C is skipped, leaving only B.
     */
    private Map<DynamicObject,List<DynamicObject>> getSelectValues(){

        String childViewCache = this.getView().getPageCache().get("cache_child_view");
        String entityId = this.getView().getEntityId();
        if(HRStringUtils.equals("soecadm_demrecpre",entityId)){
            childViewCache = this.getView().getPageCache().get("cache_decrecm_child_view");
        }
        // Without a child-view cache, as in getEntrys, there is nothing to print.
        Map<String,String> cacheMap = HRStringUtils.isEmpty(childViewCache) ? Maps.newHashMap() : (Map<String,String>) SerializationUtils.fromJsonString(childViewCache,Map.class);
        Map<DynamicObject,List<DynamicObject>> selectValue = Maps.newHashMapWithExpectedSize(16);
        boolean hasSelect = false;
        for(String pageId : cacheMap.keySet()){
            List<DynamicObject> selectEntrys = Lists.newArrayListWithCapacity(16);
            IFormView childView = this.getView().getView(pageId);
            IDataModel childModel = childView.getModel();
            String entryControlName = getFirstEntryControlName(childView);

            EntryGrid entryGrid = (EntryGrid) childView.getControl(entryControlName);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = childModel.getEntryEntity(entryControlName);
            for(int selectRow : selectRows){
                if(!hasSelect){
                    hasSelect = true;
                    // Clearing drops the full-entry children added before the first selection, so
                    // full and partial entry sets never mix in one result.
                    selectValue.clear();
                }
                DynamicObject entry = entryEntity.get(selectRow);
                selectEntrys.add(entry);
            }
            if(!hasSelect){
                //无选择的情况下需要全量打印
                selectValue.put(childModel.getDataEntity(true),childModel.getEntryEntity(entryControlName));
            }else if(selectEntrys.size() > 0){
                selectValue.put(childModel.getDataEntity(true),selectEntrys);
            }
            // Written on every iteration, so the cached value is the name used for the last child
            // view; closedCallBack reads it right after this method returns.
            this.getView().getPageCache().put("entryControlName",entryControlName);
        }
        // Stored as the string "true" or "false" for closedCallBack to pass along as hasSelect.
        this.getView().getPageCache().put("hasSelect",String.valueOf(hasSelect));
        return selectValue;
    }

    /**
     * 获取第一个分录控件名
     * @return
     */
    private String getFirstEntryControlName(IFormView childView) {
        // The first entry property name found is cached page-wide under cacheEntryName, so later
        // calls return it for any child view without scanning that child. The method returns null
        // when the child model has no entry property.
        String fieldName = this.getView().getPageCache().get("cacheEntryName");
        if (HRStringUtils.isNotEmpty(fieldName)) {
            return fieldName;
        }
        DataEntityPropertyCollection properties = childView.getModel().getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                fieldName = property.getName();
                this.getView().getPageCache().put("cacheEntryName", fieldName);
                return fieldName;
            }
        }
        return null;
    }

    /**
     * 是否显示制式文件按钮
     * 动议预制需动议类型为1且有人员分录，复议预制需有人员分录
     * @return
     */
    private boolean isShowExp() {
        // A null or 0 id means an unsaved record, which never shows the button.
        Long objId = (Long)getModel().getValue("id");
        if(objId == null || objId == 0){
            return false;
        }
        //加载当前单据的对象
        boolean result = false;
        String formId = this.getView().getFormShowParameter().getFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
        // Reloads the bill from storage by id, so only saved entries count.
        DynamicObject obj = serviceHelper.loadDynamicObject(new QFilter("id","=",objId));
        // For soecadm_motionpre, motiontype must be "1" and soecadm_motionpjcard must be
        // non-empty. For soecadm_demrecpre, only soecadm_meetrecpjcard must be non-empty. Any
        // other form id returns false.
        if(HRStringUtils.equals("soecadm_motionpre",formId)){
            String motiontype = obj.getString("motiontype");
            if(HRStringUtils.equals(motiontype,"1")){
                DynamicObjectCollection motionpjcard = obj.getDynamicObjectCollection("soecadm_motionpjcard");
                if(motionpjcard.size() > 0){
                    result = true;
                }
            }
        }else if(HRStringUtils.equals("soecadm_demrecpre",formId)){
            //复议预制时是否有按钮
            DynamicObjectCollection meetrecpjcard = obj.getDynamicObjectCollection("soecadm_meetrecpjcard");
            if(meetrecpjcard.size() > 0){
                result = true;
            }
        }
        return result;
    }

}
