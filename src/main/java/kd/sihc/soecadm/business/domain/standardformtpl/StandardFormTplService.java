/*
 * Finds the enabled standard-form Word templates for a page, opens the template selection dialog,
 * and builds one Word download request per bill, card entry row or record. It then turns the
 * generated results into download links. getFormIdByView resolves which form a page stands for,
 * and template lookup, the display name and the download URLs all rely on it. The request builders
 * go through stdFormBo and params, which map each template field to text from the bill or, for
 * fields written as entry.field, from chosen entry rows. The selection dialog gets custom params
 * named standardFormId, pkids and pre_*, and the pre-row builder reads keys with those names from
 * its param map.
 */
package kd.sihc.soecadm.business.domain.standardformtpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soebs.common.WordDownParam;
import kd.sihc.soebs.business.domain.word.bo.DownLoadResultBO;
import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.common.enums.BizScenarioEnum;

/**
 * 标准表单模板服务
 */
public class StandardFormTplService {

    /** 制式文件模板：standardform 为制式文件（表单），bosprinttemplate 为对应的打印模板 */
    private static final HRBaseServiceHelper WORD_TPL_HELPER = new HRBaseServiceHelper("soecadm_wordtpl");

    /**
     * 表单启用的制式文件模板，没有时为空数组
     */
    public DynamicObject[] getWordTplByFormId(String formId) {
        // Templates must match on standardform and have enable 1, so disabled templates never
        // appear.
        return WORD_TPL_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("standardform", "=", formId),
            new QFilter("enable", "=", "1")});
    }

    /**
     * 页面对应制式文件的启用模板
     */
    public DynamicObject[] getWordTplByView(IFormView view) {
        return getWordTplByFormId(getFormIdByView(view));
    }

    /**
     * 制式文件表单：列表为其单据，单据中的卡片为其所在单据，其他为页面本身的实体
     */
    public String getFormIdByView(IFormView view) {
        if (view instanceof IListView) {
            return ((IListView) view).getBillFormId();
        }
        IFormView parent = view.getParentView();
        // A parent that has a model and is not a list means this page is a card inside a bill, so
        // the parent's entity id is used. A list parent, or no parent, falls back to this page's
        // own entity.
        return parent != null && !(parent instanceof IListView) && parent.getModel() != null ? parent.getEntityId() : view.getEntityId();
    }

    /**
     * 制式文件的显示名称（选择页面取其 standardFormId 参数）
     */
    public LocaleString getFormDisPlayName(IFormView view) {
        String formId = view.getFormShowParameter().getCustomParam("standardFormId");
        // A standardFormId custom param, as set by showPrintSelectPage, takes priority over the
        // page's own form.
        return EntityMetadataCache.getDataEntityType(formId == null ? getFormIdByView(view) : formId).getDisplayName();
    }

    /**
     * 有启用的制式文件模板；没有时提示并取消操作
     */
    public boolean hasEnablePrintTpl(BeforeDoOperationEventArgs args, IFormView view) {
        // This uses the same form resolution as getWordTplByView, so a card inside a bill checks
        // the bill's templates.
        if (getWordTplByView(view).length > 0) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("没有启用的制式文件导出模板，请调整。", "StandardFormTplService_0",
            "sihc-soecadm-business", new Object[0]));
        // Cancelling is what stops the operation; the false return only informs the caller.
        args.setCancel(true);
        return false;
    }

    /**
     * 打开制式文件模板选择页面：单据（或分录行）id、制式文件表单，及分录所属表单与分录行引用的人员
     */
    public void showPrintSelectPage(IFormView view, List<Object> ids, IFormPlugin plugin, String formId, String entityId,
        List<DynamicObject> entries) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soecadm_selectbosprint");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("standardFormId", formId);
        // Ids must be Numbers. They are passed on as longs, and any other type fails the cast.
        parameter.setCustomParam("pkids", ids.stream().map(id -> ((Number) id).longValue()).collect(Collectors.toList()));
        // Person ids are sent only when entityId is given and the entry list is not empty.
        if (entityId != null && entries != null && !entries.isEmpty()) {
            parameter.setCustomParam("pre_standardFormId", entityId);
            // Rows with no referenced base data are skipped, and each person pk is cast to Long.
            parameter.setCustomParam("pre_person_id", entries.stream().map(StandardFormTplService::firstReference)
                .filter(Objects::nonNull).map(person -> (Long) person.getPkValue()).collect(Collectors.toList()));
        }
        // The callback key soecadm_selectbosprint lets the plugin recognise this dialog when it
        // closes.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soecadm_selectbosprint"));
        view.showForm(parameter);
    }

    /** 分录行引用的第一个基础资料（行所对应的人员） */
    private static DynamicObject firstReference(DynamicObject entry) {
        // Takes the first DynamicObject among the row's values, in the order values() gives them;
        // a row with none yields null.
        return entry.values().values().stream().filter(DynamicObject.class::isInstance).map(DynamicObject.class::cast)
            .findFirst().orElse(null);
    }

    /**
     * 每张单据一个Word下载请求：模板字段取单据上同名字段的值
     */
    public List<DownLoadWordBO> getDownLoadWordBOList(List<Object> pkIds, String stdFormId, Pair<Long, List<String>> tpl,
        DynamicObject wordTpl) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(stdFormId);
        // Bills that fail to load are skipped, so the list can be shorter than pkIds. No entry
        // name is passed, so every field reads from the bill.
        return pkIds.stream().map(helper::loadSingle).filter(Objects::nonNull)
            .map(bill -> stdFormBo(bill, tpl, wordTpl, "", params(bill, tpl.getRight(), null, Collections.emptyList())))
            .collect(Collectors.toList());
    }

    /**
     * 前置单据的Word下载请求：单据字段，及“分录.字段”取子卡片中选中（未选时为全部）的行，多行以“、”相连
     */
    public List<DownLoadWordBO> getDownLoadWordBoListForPreBill(List<Object> ids, String stdFormId, Map<String, Object> param,
        Pair<Long, List<String>> tpl, DynamicObject wordTpl) {
        @SuppressWarnings("unchecked")
        Map<DynamicObject, List<DynamicObject>> selectValues = (Map<DynamicObject, List<DynamicObject>>) param.get("selectValues");
        // The selected rows of every key are merged, so each bill's entry fields join rows from
        // all selections. Missing selectValues leaves the entry fields empty.
        List<DynamicObject> rows = selectValues == null ? Collections.emptyList()
            : selectValues.values().stream().flatMap(List::stream).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(stdFormId);
        return ids.stream().map(helper::loadSingle).filter(Objects::nonNull)
            .map(bill -> stdFormBo(bill, tpl, wordTpl, "", params(bill, tpl.getRight(), (String) param.get("pre_entry_name"), rows)))
            .collect(Collectors.toList());
    }

    /**
     * 卡片分录行的Word下载请求：每个选中的行一个，模板字段取所在单据的字段，“分录.字段”取该行
     */
    public List<DownLoadWordBO> getDownLoadWordBOListForPre(Map<String, Object> param, Pair<Long, List<String>> tpl,
        DynamicObject wordTpl) {
        String entryName = (String) param.get("pre_entry_name");
        // The card is loaded by pre_card_id from the standardFormId entity; without pre_main_id,
        // the card itself supplies the bill fields.
        DynamicObject card = new HRBaseServiceHelper((String) param.get("standardFormId")).loadSingle(param.get("pre_card_id"));
        DynamicObject main = param.get("pre_main_id") == null ? card
            : new HRBaseServiceHelper((String) param.get("pre_standardFormId")).loadSingle(param.get("pre_main_id"));
        List<DownLoadWordBO> bos = new ArrayList<>();
        // Each pk is matched to a card entry row with equals. A pk of a different numeric type
        // from the row's pk finds no row and produces no request.
        for (Object pk : (List<?>) param.get("pkids")) {
            card.getDynamicObjectCollection(entryName).stream().filter(row -> row.getPkValue().equals(pk)).findFirst()
                .ifPresent(row -> bos.add(stdFormBo(main, tpl, wordTpl, "-" + pk, params(main, tpl.getRight(), entryName,
                    Collections.singletonList(row)))));
        }
        return bos;
    }

    private static DownLoadWordBO stdFormBo(DynamicObject bill, Pair<Long, List<String>> tpl, DynamicObject wordTpl, String suffix,
        List<WordDownParam> params) {
        String billNo = bill.getString("billno");
        // The name is billno, or the pk when billno is empty, then the template name, the suffix
        // and .docx. For example, billno D1, template T and suffix -5 give D1-T-5.docx.
        String fileName = (billNo.isEmpty() ? String.valueOf(bill.getPkValue()) : billNo) + "-" + wordTpl.getString("name") + suffix + ".docx";
        // The pk is cast to Long, so a bill with another pk type fails here.
        DownLoadWordBO bo = new DownLoadWordBO(tpl.getLeft(), fileName, (Long) bill.getPkValue(), billNo, params);
        bo.setBizScenario(BizScenarioEnum.STD_FORM);
        return bo;
    }

    /** 模板字段的值：“分录.字段”取这些行（以“、”相连），其他取单据 */
    private static List<WordDownParam> params(DynamicObject bill, List<String> fields, String entryName, List<DynamicObject> rows) {
        List<WordDownParam> params = new ArrayList<>(fields.size());
        for (String field : fields) {
            WordDownParam param = new WordDownParam();
            param.setKey(field);
            // With entry name aentry, the field aentry.person reads person from each row and joins
            // the texts with 、. A null entry name sends every field to the bill.
            if (entryName != null && field.startsWith(entryName + ".")) {
                String rowField = field.substring(entryName.length() + 1);
                param.setValue(rows.stream().map(row -> text(row.get(rowField))).collect(Collectors.joining("、")));
            } else {
                param.setValue(text(bill.get(field)));
            }
            params.add(param);
        }
        return params;
    }

    private static String text(Object value) {
        // Base data show their name, dates use yyyy-MM-dd, null becomes an empty string, and
        // anything else uses String.valueOf.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value == null ? "" : String.valueOf(value);
    }

    /**
     * 下载生成的文件与扩展的文件地址；失败的给出原因，什么都没有时提示
     */
    public void afterUploadFiles(List<Map<String, Object>> results, IFormView view, Map<String, Object> returnData) {
        List<String> urls = new ArrayList<>();
        for (Map<String, Object> result : results) {
            DownLoadResultBO data = (DownLoadResultBO) result.get("data");
            // A result without data is reported by its errMsg and produces no URL.
            if (data == null) {
                view.showTipNotification(String.valueOf(result.get("errMsg")));
                continue;
            }
            DisposableUrlParam urlParam = new DisposableUrlParam();
            urlParam.setEntityNum(getFormIdByView(view));
            urlParam.setPath(data.getFilePath());
            // The same fixed permission item and pk 0 go into every one-off URL, with the entity
            // taken from the resolved form.
            urlParam.setPermItem("4=D3F9QGMJ/V");
            urlParam.setPkId(0L);
            urls.add(AttachmentServiceHelper.genCustomAttachUrl(urlParam));
        }
        @SuppressWarnings("unchecked")
        List<String> extUrls = (List<String>) returnData.get("extUrlList");
        // Extra URLs from returnData are downloaded after the generated files.
        if (extUrls != null) {
            urls.addAll(extUrls);
        }
        // The empty notice shows only when there were no results at all; if every result failed,
        // only the error tips are shown.
        if (urls.isEmpty() && results.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有可导出的制式文件。", "StandardFormTplService_1",
                "sihc-soecadm-business", new Object[0]));
        }
        urls.forEach(view::download);
    }

    /**
     * 纪实的Word下载请求：模板的每个字段取纪实上同名字段的值（基础资料取名称），文件名为纪实编号
     */
    public DownLoadWordBO getDownLoadWordBoListForAppRemRec(Long appRemRecId, Pair<Long, List<String>> tplAndFields,
        DynamicObject wordTpl) {
        DynamicObject appRemRec = new HRBaseServiceHelper("soecadm_appremrec").loadSingle(appRemRecId);
        // Unlike params, dates here use String.valueOf rather than yyyy-MM-dd, and entry.field
        // names get no row handling.
        List<WordDownParam> params = new ArrayList<>(tplAndFields.getRight().size());
        for (String field : tplAndFields.getRight()) {
            Object value = appRemRec.get(field);
            WordDownParam param = new WordDownParam();
            param.setKey(field);
            param.setValue(value instanceof DynamicObject ? ((DynamicObject) value).getString("name")
                : value == null ? "" : String.valueOf(value));
            params.add(param);
        }
        String billNo = appRemRec.getString("billno");
        // The file name is the billno plus .docx, with no template name.
        DownLoadWordBO downLoadWordBO = new DownLoadWordBO(tplAndFields.getLeft(), billNo + ".docx", appRemRecId, billNo, params);
        downLoadWordBO.setBizScenario(BizScenarioEnum.APPOINTMENT_RECORD);
        return downLoadWordBO;
    }
}
