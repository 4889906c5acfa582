/*
 * Runs the edit page of a batch dispatch bill: it shows or hides buttons and panels by the page's
 * operation status and the bill's "billstatus" and "dispbillstatus" codes, and keeps an embedded
 * "soebs_tempreview" preview page in step with the bill. generateTemplateMap builds the preview
 * and Word parameters from the header and the "dispbatchapprem" rows. showDispPreview opens the
 * preview and caches its page id and a JSON copy of those parameters in the page cache. Before
 * submit or syncoa the cached copy is compared with a fresh map to warn about stale text. After a
 * successful save, submit or syncoa the rich text is stored as a PDF and a Word file is built,
 * then openFormSwitchStatus resets the page status and refreshes.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sihc.soebs.common.WordDownParam;
import kd.sdk.sihc.soecadm.extpoint.IStandardFileExportService;
import kd.sdk.sihc.soecadm.extpoint.ITempManageService;
import kd.sdk.sihc.soecadm.extpoint.impl.StandardFileExportService;
import kd.sdk.sihc.soecadm.extpoint.impl.TempManageServiceImpl;
import kd.sihc.soebs.business.application.service.attachment.BosAttachmentService;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.business.domain.tempmanage.DispatchWordService;
import kd.sihc.soebs.business.domain.tempmanage.WordFileTmpRepository;
import kd.sihc.soebs.business.domain.word.bo.DownLoadResultBO;
import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.business.domain.word.impl.DownLoadWordDomainServiceImpl;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.common.constants.TempManageConstants;
import kd.sihc.soebs.common.enums.BizScenarioEnum;
import kd.sihc.soebs.common.enums.DownLoadResultEnum;
import kd.sihc.soecadm.business.application.service.disp.AttachmentApplicationService;
import kd.sihc.soecadm.business.application.service.disp.DispActivityBillApplicationService;
import kd.sihc.soecadm.business.queryservice.disp.DispBatchQueryService;
import kd.sihc.soecadm.business.queryservice.disp.DispSuSpendQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemAffairsConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 拟发文申请单-编辑
 */
public class DispBatchEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
	private static final Log LOG = LogFactory.getLog(DispBatchEdit.class);

	/**
	 * Service handles are looked up once when the class loads and are shared by every page
	 * instance that uses this plugin.
	 */
	private static final DispBatchQueryService dispBatchQueryService =
			ServiceFactory.getService(DispBatchQueryService.class);

	private static final DispSuSpendQueryService dispSuSpendQueryService =
			ServiceFactory.getService(DispSuSpendQueryService.class);

	private static final BosAttachmentService bosAttachmentService = ServiceFactory.getService(BosAttachmentService.class);

	private static final AttachmentApplicationService attachmentApplicationService = ServiceFactory.getService(AttachmentApplicationService.class);
	private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);

	private static final DispActivityBillApplicationService dispActivityBillApplicationService = ServiceFactory.getService(DispActivityBillApplicationService.class);
	private static final TempManageQueryService tempManageQueryService = ServiceFactory.getService(TempManageQueryService.class);

    private static final DispatchWordService dispatchWordService = ServiceFactory.getService(DispatchWordService.class);

	private static final DownLoadWordDomainServiceImpl downLoadWordDomainService = ServiceFactory.getService(DownLoadWordDomainServiceImpl.class);
    /**
     * 管理模式与岗位字段的对应关系
     */
    private static final ImmutableMap<String, String> POST_PATTERN_FIELDS = ImmutableMap.of("0", "stposition", "1", "position", "2", "job");
    private static final int FONTSIZE = 22;
    /**
     * 年月日
     */
    private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

	/**
	 * Hooks the advanced toolbar (only if the control exists), the "createdispfile" label handled
	 * in click, and the F7 of "dispbattemplate" so beforeF7Select can replace the template list
	 * filter; the template control is cast without a null check, so the form must contain it.
	 */
	@Override
	public void registerListener(EventObject object) {
		super.registerListener(object);
		Toolbar button = getView().getControl("advcontoolbarap");
		if (Objects.nonNull(button)) {
			button.addItemClickListener(this);
		}
		addClickListeners("createdispfile");
		BasedataEdit basedataEdit = getControl("dispbattemplate");
		basedataEdit.addBeforeF7SelectListener(this);
	}

	//新增时执行的方法：若界面有子单据或分录使用，请使用Model对象进行新增分录数据
	@Override
	public void afterCreateNewData(EventObject object) {
		// A bill opened with an id other than 0 gets its "dispbatchsuspend" rows rebuilt from the
		// stored suspend records; a brand-new bill has id 0 and skips the query.
		super.afterCreateNewData(object);
		Object id = getModel().getValue("id");
		if (!Objects.isNull(id) && !id.equals(0L)) {
			DynamicObject[] objects = dispSuSpendQueryService.queryDispSuSpend((Long) id);
			generateDispSuSpendApprem(objects);
		}
		// Only a new bill takes "outmsgexam" and "outmsgoa" from the configuration, so
		// beforeBindData and the later status switch see the current settings; existing bills keep
		// their stored flags.
		OperationStatus status = getView().getFormShowParameter().getStatus();
		if (OperationStatus.ADDNEW.equals(status)) {
			setModelVal("outmsgexam", outParamConfigService.getConfigParamValByType("outmsgexam"));
			setModelVal("outmsgoa", outParamConfigService.getConfigParamValByType("outmsgoa"));
		}
	}

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Visibility is decided per page status: ADDNEW, VIEW or EDIT. The two "D" checks at the
        // end apply to every status, including any other status.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String dispBillStatus = getModelValStr("dispbillstatus");
		Boolean outMsgExam = (Boolean) getModelVal("outmsgexam");
		Boolean outMsgOa = (Boolean) getModelVal("outmsgoa");
		String billStatus = getModelValStr("billstatus");
		
        if (OperationStatus.ADDNEW.equals(status)) {
            getView().setFormTitle(new LocaleString(ResManager.loadKDString("新增拟发文申请单", "WaitDispBillList_0", "sihc-soecadm-formplugin")));
            // A new bill shows the preview area and the "createdispfile" label only once a
            // template is chosen; propertyChanged toggles the label when the template changes
            // later.
            boolean isNull = Objects.isNull(getModelVal("dispbattemplate"));
            getView().setVisible(!isNull, "dispatchpreviewfileflex");
			getView().setVisible(Boolean.FALSE, "advconap");

			getView().setVisible(Boolean.FALSE, "ndispatchattatchmentflex","dispatchattatchmentflex");
			getView().setVisible(Boolean.FALSE, "bar_discard", "bar_del", "bar_viewflowchart","completedisp","syncoa");
			getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit");
			getView().setVisible(Boolean.TRUE, "advcontoolbarap");
			((FieldEdit) getControl("dispbattemplateview")).setMustInput(false);
			getView().setVisible(!Objects.isNull(getModelVal("dispbattemplate")),"createdispfile");

			// 流程控制
			getView().setVisible(false, "approvalflex");

		} else if (OperationStatus.VIEW.equals(status)) {
			getView().setVisible(Boolean.FALSE, "bar_discard", "bar_del", "bar_viewflowchart","bar_save","bar_submit","unsubmit","completedisp");
			// In view mode "completedisp" appears only when both status codes are "C", and
			// "bar_discard" only when both are "B"; all other combinations keep both hidden.
			if ("C".equals(dispBillStatus) && "C".equals(billStatus)) {
				getView().setVisible(Boolean.TRUE, "completedisp");
			} else if("B".equals(dispBillStatus) && "B".equals(billStatus)){
				getView().setVisible(Boolean.TRUE, "bar_discard");
			}
			// The flow chart button and, below, the approval panel follow the "outmsgexam" flag
			// read from the model before binding.
			getView().setVisible(outMsgExam, "bar_viewflowchart");
			getView().setVisible(Boolean.FALSE, "dispatchpreviewflex");
			getView().setVisible(Boolean.TRUE, "dispbattemplateview");
			// "dispbattemplateview" mirrors "dispbattemplate"; view mode shows the mirror and
			// makes it mandatory, while the other modes clear that requirement.
			getModel().setValue("dispbattemplateview",getModelVal("dispbattemplate"));
			getView().setEnable(Boolean.FALSE,  "advconap","attachmentpanelapn","attachmentpanelap","appointanddismissalflex");
			getView().setVisible(Boolean.FALSE, "advcontoolbarap");
			
			getView().setVisible(Boolean.TRUE, "ndispatchattatchmentflex");
			((FieldEdit) getControl("dispbattemplateview")).setMustInput(true);
			// 流程控制
			getView().setVisible(outMsgExam, "approvalflex");

		} else if (OperationStatus.EDIT.equals(status)) {

			getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit");
			getView().setVisible(Boolean.FALSE, "unsubmit", "completedisp", "bar_discard", "bar_del", "bar_viewflowchart" );
			getView().setVisible(outMsgOa,"syncoa");
			// In edit mode delete is offered only while "dispbillstatus" is "A", and discard plus
			// flow chart only for "B" with "billstatus" "G".
			if ("A".equals(dispBillStatus)) {
				getView().setVisible(Boolean.TRUE, "bar_del");
			} else if ("B".equals(dispBillStatus) && "G".equals(billStatus)) {
				getView().setVisible(Boolean.TRUE, "bar_discard");
				getView().setVisible(outMsgExam, "bar_viewflowchart");
			}
			getView().setVisible(Boolean.TRUE, "dispatchpreviewfileflex");
			getView().setVisible(Boolean.FALSE,  "ndispatchattatchmentflex","dispatchattatchmentflex");
			getView().setVisible(Boolean.TRUE,  "dispatchpreviewflex");

			// Reopening an edited bill with a template rebuilds the preview with generateFlag
			// true, so generateTemplateMap passes the saved "disptxt_tag" text instead of the
			// template's default content.
			if (!Objects.isNull(getModelVal("dispbattemplate"))){
				showDispPreview(Boolean.TRUE);
			}
			// The advanced toolbar stays hidden while "billstatus" is "G".
			getView().setVisible(!billStatus.equals("G"),"advcontoolbarap");
			getView().setEnable(Boolean.TRUE,"appointanddismissalflex");
			((FieldEdit) getControl("dispbattemplateview")).setMustInput(false);
			getView().setVisible(!Objects.isNull(getModelVal("dispbattemplate")),"createdispfile");
			// 流程控制
			getView().setVisible(false, "approvalflex");

		}
		// Whatever the page status, the dispatch attachment panel and the actual effect date
		// appear only when "dispbillstatus" is "D".
		getView().setVisible("D".equals(dispBillStatus),"dispatchattatchmentflex");
		getView().setVisible("D".equals(dispBillStatus),"actuallyeffectdate");
	}

    @Override
    public void afterBindData(EventObject object) {

        super.afterBindData(object);
        // The suspend entry is reloaded here as well, after data binding, using the same id test
        // as afterCreateNewData.
        Object id = getModel().getValue("id");
        if (!Objects.isNull(id) && !id.equals(0L)) {
            DynamicObject[] objects = dispSuSpendQueryService.queryDispSuSpend((Long) id);
            generateDispSuSpendApprem(objects);
        }

		DynamicObjectCollection entryEntity = getModel().getEntryEntity("dispbatchsuspend");
		// "advconap" is shown only for status "D" when the suspend entry has at least one row and
		// its first row refers to a person ("apprempersu_id" not 0).
		getView().setVisible("D".equals(getModelValStr("dispbillstatus")) && !entryEntity.isEmpty() && entryEntity.get(0).getLong("apprempersu_id") != 0L, "advconap");
		getModel().setValue("dispbattemplateview",getModelVal("dispbattemplate"));
		// The entry rebuild and the mirror copy change model values; clearing the changed flag
		// keeps those programmatic edits from counting as user changes.
		getModel().setDataChanged(false);
    }

	@Override
	public void propertyChanged(PropertyChangedArgs changedArgs) {
		super.propertyChanged(changedArgs);
		String name = changedArgs.getProperty().getName();
		if ("dispbattemplate".equals(name)) {
			OperationStatus status = getView().getFormShowParameter().getStatus();
			// Clearing the template removes the cached preview page id, so getDispRichText returns
			// "" until a new preview is opened, and also empties the stored rich text.
			Object newValue = changedArgs.getChangeSet()[0].getNewValue();
			if (Objects.isNull(newValue)) {
				getPageCache().remove("soebs_tempreview");
				getModel().setValue("disptxt_tag","");
				getView().setVisible(Boolean.FALSE,"createdispfile");
			} else {
				getView().setVisible(Boolean.TRUE,"createdispfile");

			}
			
			// On a new bill the preview always starts from the template's own content; on other
			// statuses the saved rich text is reused, provided the stored bill already has a
			// template.
			showDispPreview(!OperationStatus.ADDNEW.equals(status));
			getModel().setValue("dispbattemplateview",getModelVal("dispbattemplate"));
		}
		// 发文日期变化时，同步更新拟任免人员的预计生效日期
		if ("dispbatchdate".equals(name) && !Objects.isNull(getModelVal("dispbatchdate"))) {
			Date dispBatchDate = (Date) getModelVal("dispbatchdate");
			// 拟任免人员 子分录信息 列表
			DynamicObjectCollection appremDynamicCollection = getModel().getDataEntity(true).getDynamicObjectCollection("dispbatchapprem");
			// A new dispatch date is copied into "planeffectdate" of every appointment row by
			// index; with three rows the date is set at rows 0, 1 and 2.
			if (!appremDynamicCollection.isEmpty()) {
				// 更新 预计生效日期
				IntStream.range(0, appremDynamicCollection.size()).forEachOrdered(idx -> getModel().setValue("planeffectdate", dispBatchDate, idx));
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if ("dispbattemplate".equals(name)){
			// For the template picker, any QFilter on "admorg" already in the list's filter list
			// is dropped and the filter from queryTplByAppAdminOrg is set instead.
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			qFilters.removeIf(next -> "admorg".equals(next.getProperty()));
			showParameter.getListFilterParameter().setFilter(tempManageQueryService.queryTplByAppAdminOrg());
		}

	}

	@Override
	public void click(EventObject evt){
		super.click(evt);
		if (evt.getSource() instanceof Label){
			Label source = (Label) evt.getSource();
			String key = source.getKey();
			// The label rebuilds the preview with generateFlag false, which starts from the
			// template's content, then stores whatever the preview's rich text editor holds into
			// "disptxt_tag".
			if ("createdispfile".equals(key)) {
				showDispPreview(Boolean.FALSE);
				getModel().setValue("disptxt_tag",getDispRichText());
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String itemKey = operate.getOperateKey();
		// The cached "disptxt_tag" is "false" after every showDispPreview or a declined
		// confirmation and "true" after the user confirmed; only "false" triggers the staleness
		// check for submit or syncoa.
		String dispTxt = getView().getPageCache().get("disptxt_tag");
		if (StringUtils.isNotEmpty(dispTxt) && !Boolean.parseBoolean(dispTxt) && ("submit".equals(itemKey) || "syncoa".equals(itemKey))){
			// The cached map is the JSON copy written by showDispPreview; it is compared with a
			// freshly built map (the "richtext" key is ignored). On any difference the operation
			// is cancelled and a confirmation is shown, whose answer confirmCallBack handles.
			Map<String, Object> customParams = JSONObject.parseObject(getView().getPageCache().get("dispatchpreviewflex"));
			Object modelVal = getModelVal("dispbattemplate");
			Map<String, Object> objectMap;
			if (Objects.isNull(modelVal)){
				objectMap = generateTemplateMap(0L,false);
			} else {
				objectMap = generateTemplateMap(((DynamicObject)modelVal).getLong("id"),false);
			}
			boolean unchanged = compareMaps(customParams, objectMap);
			if (!unchanged){
				getView().showConfirm(ResManager.loadKDString("检测到基本信息/任免信息发生变化，若不点击发文模板的“刷新”按钮，则无法生成最新的拟发文信息，确定提交吗？", "DispBatchEdit_7", "sihc-soecadm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("disptxt_tag"));
				evt.setCancel(true);
			}
		}
		if ("save".equals(itemKey) || "submit".equals(itemKey) || "syncoa".equals(itemKey)){
			getModel().setValue("dispbattemplateview",getModelVal("dispbattemplate"));
            // "personnames" gets the distinct non-empty appointee names joined by commas; rows
            // "Li", "Wang", "Li" give both names once, in the order the Set returns them.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("dispbatchapprem");
            Set<String> collect = entryEntity.stream().map(entry -> entry.getString("appremper.name")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            getModel().setValue("personnames", String.join(",",collect));
			// getDispRichText returns "" rather than null, so in practice the rich text is copied
			// whenever a template is selected.
			if (!(Objects.isNull(getModelVal("dispbattemplate")) || Objects.isNull(getDispRichText()))) {
				getModel().setValue("disptxt_tag",getDispRichText());
			}
		}
		String billStatus = getModelValStr("billstatus");
		// Submitting a bill whose "billstatus" is "A" refreshes "outmsgexam", "outmsgoa" and
		// "isexistsworkflow" from the configuration; "isexistsworkflow" takes the same config
		// value as "outmsgexam".
		if ("A".equals(billStatus) && "submit".equals(itemKey)){
			setModelVal("outmsgexam", outParamConfigService.getConfigParamValByType("outmsgexam"));
			setModelVal("isexistsworkflow",outParamConfigService.getConfigParamValByType("outmsgexam"));
	        setModelVal("outmsgoa", outParamConfigService.getConfigParamValByType("outmsgoa"));
		}
		// Discarding a "G" bill opens the disable reason form modally without cancelling the
		// discard operation itself.
		if ("discard".equals(itemKey) && "G".equals(billStatus)){
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("soecadm_disablereason");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(formShowParameter);
		}
		AbstractOperate absOperate = (AbstractOperate) evt.getSource();
		OperateOption option = absOperate.getOption();
		boolean dbRunFlag = dbStatusCheck(itemKey, evt);
		if (dbRunFlag) {
			// "completedisp" is intercepted once: without the "op_is_pop" option the operation is
			// cancelled and the "soecadm_completedisp" modal is opened with the bill id. Its close
			// callback is registered under the same key.
			if ("completedisp".equals(itemKey) && !option.containsVariable("op_is_pop")) {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("soecadm_completedisp");
				formShowParameter.setCustomParam("paramDispBatchId",getModel().getValue("id"));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_completedisp"));
				getView().showForm(formShowParameter);
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		final String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Every branch below runs only for a successful operation, so the later isSuccess tests
		// never change the outcome.
		if (operationResult == null || !operationResult.isSuccess()) {
			return;
		}
		if ("save".equals(operateKey) || "submit".equals(operateKey) || "syncoa".equals(operateKey)){
			Object template = getModelVal("dispbattemplate");
			String entityId = getView().getEntityId();
			String pkId = getModel().getDataEntity().getPkValue().toString();
			if (!Objects.isNull(template)){
				//生成pdf
				String dispTxt = getModelValStr("disptxt_tag");
				LocalDate currentDate = LocalDate.now();
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
				String dateString = currentDate.format(formatter);
				String billNo = getModelValStr("billno");
				// The number part is what follows the last "-" of the bill number; "ABC-X-007"
				// gives "007", and a bill number without "-" is used whole because lastIndexOf
				// returns -1.
				String num = billNo.substring(billNo.lastIndexOf("-")+1);
				Object modelVal = getModelVal("dispbatchtitle");
				String dispTitle ="";
				if (!Objects.isNull(modelVal) && modelVal instanceof OrmLocaleValue) {
					OrmLocaleValue dispBatchTitle = (OrmLocaleValue)modelVal;
					dispTitle = dispBatchTitle .getLocaleValue();
				}
				// File name is title, today's yyyyMMdd date and the number joined by "-", for
				// example "T-<yyyyMMdd>-007.pdf"; an empty title leaves the name starting with
				// "-".
				String fileName =String.join("-",dispTitle,dateString, num)+".pdf";
				// A failed PDF upload is logged and shown as a tip, and the Word file is still generated.
				try{
					attachmentApplicationService.uploadFile(dispTxt,
							fileName,
							entityId,
							pkId,
							"attachmentpanelapn");
				} catch (Exception e) {
					LOG.error("pdf create fail ",e);
					getView().showTipNotification(ResManager.loadKDString("PDF生成失败，请联系管理员。", "DispBatchEdit_PDF1", "sihc-soecadm-formplugin"));
				}
				// The previous Word attachment, kept under the key "word" plus the bill id, is
				// removed before a new one is built, so at most one stays attached after a
				// successful run.
				AttachmentServiceHelper.remove(entityId, pkId,"word"+pkId);
				try {
					uploadWordFile(getModel().getDataEntity(true), entityId, pkId, dateString, billNo, num, dispTitle);
				} catch (Exception e) {
					LOG.error("word create fail ",e);
					//提醒用户
					getView().showTipNotification(ResManager.loadKDString("Word生成失败，如需下载Word文件，请联系管理员。", "DispBatchEdit_WORD1", "sihc-soecadm-formplugin"));
				}
			} else {//模板为空时，删除旧附件
				// Without a template both generated attachments (keys pkId and "word" plus pkId)
				// are removed, so no stale files stay attached.
				AttachmentServiceHelper.remove(entityId, pkId, pkId);
				AttachmentServiceHelper.remove(entityId, pkId,"word"+pkId);
			}
		}

		// After a successful custom discard the default result message is suppressed and the
		// discard reason form is opened instead.
		if ("customdiscard".equals(operateKey)) {
			final List<Object> successPkIds = operationResult.getSuccessPkIds();
			if (!successPkIds.isEmpty()) {
				operationResult.setShowMessage(false);
				showDiscardRsnForm();
			}
		}
		if ("donothing_discard".equals(operateKey) && operationResult.isSuccess()) {
			getView().invokeOperation("refresh");
		}
		if ("delete".equals(operateKey) && operationResult.isSuccess()) {
			// After deletion the root page gets the success notice, sendFormAction pushes that
			// notice to it, and the changed flag is cleared before close.
			IFormView rootView = getView().getView(getView().getFormShowParameter().getRootPageId());
			if (rootView != null) {
				rootView.showSuccessNotification(ResManager.loadKDString("删除成功。", "DispBatchEdit_3", "sihc-soecadm-formplugin"));
				getView().sendFormAction(rootView);
			}
			getModel().setDataChanged(false);
			getView().close();
		}
		if ("unsubmit".equals(operateKey) && operationResult.isSuccess()){
			// Unsubmitting removes the attachments of this bill.
			AttachmentServiceHelper.remove(getView().getEntityId(), getModelVal("id"));
		}

		// Every operation listed here goes on to openFormSwitchStatus, which recomputes the page
		// status and refreshes.
		if (operationResult.isSuccess() && ("unsubmit".equals(operateKey) ||
				"save".equals(operateKey) ||
				"submit".equals(operateKey) ||
				"customdiscard".equals(operateKey) ||
				"completedisp".equals(operateKey)) ||
				"syncoa".equals(operateKey)) {
			openFormSwitchStatus(operateKey);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the staleness prompt raised in beforeDoOperation is handled here.
		if ("disptxt_tag".equals(messageBoxClosedEvent.getCallBackId())){
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				// Caching "true" makes the re-invoked operation skip the map comparison. The
				// re-run is syncoa when OA sync is on and review is off, otherwise submit.
				getView().getPageCache().put("disptxt_tag", String.valueOf(true));
				getView().invokeOperation((Boolean)getModelVal("outmsgoa") && !(Boolean)getModelVal("outmsgexam") ? "syncoa" : "submit");
			} else {
				getView().getPageCache().put("disptxt_tag", String.valueOf(false));
			}
		}
	}

	/**
	 * Only "completedisp" is checked, against the stored bill; it is blocked when the stored
	 * status differs from the page's and is not "C". Page "C" with stored "D" is refused; page "B"
	 * with stored "C" passes. A missing stored bill passes.
	 */
	@ExcludeGeneratedReport
    private boolean dbStatusCheck(String itemKey, BeforeDoOperationEventArgs evt) {
        boolean dbRunFlag = true;
        if ("completedisp".equals(itemKey)) {
            final DynamicObject dbBatchObj = dispBatchQueryService.queryDispBatchById(getModel().getDataEntity().getLong("id"));
            if (dbBatchObj != null) {
                String dbStatus = dbBatchObj.getString("dispbillstatus");
                String curPageStatus = getModel().getDataEntity().getString("dispbillstatus");
                if (!HRStringUtils.equals(dbStatus,curPageStatus) && !dbStatus.equals("C")) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("仅拟发文状态为待发文的单据允许%s。", "DispBatchEdit_4", "sihc-soecadm-formplugin"), ((AbstractOperate) evt.getSource()).getOperateName()));
                    dbRunFlag = false;
                    evt.setCancel(true);
                }
            }
        }
        return dbRunFlag;
    }

	/**
	 * Opens the disable reason form modally with no close callback, so nothing returns to this
	 * plugin when it closes.
	 */
	@ExcludeGeneratedReport
	private void showDiscardRsnForm() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("soecadm_disablereason");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formShowParameter);
	}

	/**
	 * 组装发文模板入参
	 *
	 * @param templateId 模板ID
	 * @param generateFlag 是否读取手动生成内容
	 * @return 参数 map
	 */
	private Map<String, Object> generateTemplateMap(Long templateId, Boolean generateFlag){
		// Builds one map for the preview, the staleness comparison and the Word file, so any key
		// added here changes all three.
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
		String status = getModelValStr("billstatus");
		// "isedit" is "1" when "billstatus" is "A" or "G" and "0" otherwise.
		map.put("isedit","A".equals(status) || "G".equals(status) ? "1":"0");
		map.put("parusescene", TempManageConstants.OUTMESSAGE_KEY);
		map.put("partemmanage",templateId);
		// The template is read from the stored bill, not the page, so a new or just-changed
		// template on an unsaved bill gets no "richtext" and shows its default content.
		Object pkValue = getModel().getDataEntity().getPkValue();
		// 从已保存的单据中获取模板
		Object savedTemplate = null;
		if (Objects.nonNull(pkValue) && pkValue instanceof Long) {
			DynamicObject infoBatchById = dispBatchQueryService.queryDispBaseInfoBatchById((Long) pkValue);
			savedTemplate = HRObjectUtils.isEmpty(infoBatchById) ? null : infoBatchById.get("dispbattemplate");
		}
		if (generateFlag && !HRObjectUtils.isEmpty(savedTemplate)) {
			map.put("richtext",getModelValStr("disptxt_tag"));
		}
		//拟发文申请单内容
		map.put("dispbatchnumber",getModelLocaleString("dispbatchnumber"));
		map.put("dispbatchtitle",getModelLocaleString("dispbatchtitle"));
		map.put("dispbatchorg",getModelLocaleString("dispbatchorg"));
		map.put("dispbatchdate",getModelDateString());
		//任免人员
		DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("dispbatchapprem");
		List<Map<String,String>> appremInfo = Lists.newArrayListWithCapacity(entryEntity.size());
		// index walks the original entry in step with the loop, because collect is a copy of the
		// same rows in the same order.
		int index = 0;
        List<DynamicObject> collect = new ArrayList<>(entryEntity);
        // Names shared by different people are collected first, so those rows can be told apart
        // below.
        List<String> repeatAppRemPer = getRepeatAppRemPer(collect);
        for (DynamicObject obj:collect) {
            Map<String, String> param = Maps.newHashMapWithExpectedSize(11);
            String fullName = obj.getString("appremper.name");
            String fullNumber = obj.getString("appremper.person.number");
            // For a shared name the employee number is appended and the separate number blanked:
            // two "Li" rows with numbers 001 and 002 become "Li001" and "Li002".
            if (repeatAppRemPer.contains(fullName)) {
                fullName += fullNumber;
                fullNumber = "";
            }
            param.put("fullname", fullName);
            param.put("fullnumber", fullNumber);
            String aPositionName = obj.getString("apositionname");
			Long posTypeId = obj.getLong("postype.id");
			param.put("postype",String.valueOf(posTypeId));
            // 安置岗位信息为空，代表其为日常发文
            String postPattern = obj.getString("postpattern");
            // An empty placement position name gives a daily dispatch ("appremtype" "2", keys
            // rcompany, rorg, rposition). Otherwise the row is a regular placement ("appremtype"
            // "1", keys acompany, aorg, aposition) and a "postype" of 0 becomes the full-time
            // constant.
            if (HRStringUtils.isEmpty(aPositionName)) {
                param.put("appremtype","2");
                param.put("rcompany", obj.getString("company.name"));
                param.put("rorg", obj.getString("adminorg.name"));
                // The management pattern picks the position field through POST_PATTERN_FIELDS: pattern
                // "1" reads "position.name", "0" reads "stposition.name"; with no pattern
                // rposition is "" while aposition below is null.
                param.put("rposition", StringUtils.isEmpty(postPattern) ? "" : obj.getString(POST_PATTERN_FIELDS.get(postPattern) + ".name"));
            } else {
                // 安置岗位信息不为空，代表其为常规安置
				param.put("postype",String.valueOf(0L == posTypeId ? AppRemAffairsConstants.POSTYPE_FULLTIME_ID : posTypeId));
                param.put("appremtype","1");
                param.put("acompany", obj.getString("company.name"));
                param.put("aorg", obj.getString("adminorg.name"));
                param.put("aposition", StringUtils.isEmpty(postPattern) ? null : obj.getString(POST_PATTERN_FIELDS.get(postPattern) + ".name"));
            }
            param.put("cadrecategory", getDispbatchAppremValueName(obj,"cadrecategory"));
            param.put("joblevel", getDispbatchAppremValueName(obj,"joblevel"));
            param.put("jobgrade", getDispbatchAppremValueName(obj,"jobgrade"));
            // The probation value gets the localized month unit appended, for example 6 becomes 6
            // plus that unit; an empty value gives "".
            if (!Objects.isNull(obj.get("probtionperiod"))){
                param.put("probationaryperiod", obj.get("probtionperiod") +  ResManager.loadKDString("个月", "DispBatchEdit_8", "sihc-soecadm-formplugin"));
            } else {
                param.put("probationaryperiod", "");
            }
            // Rows without a planned effect date have no "acteffdate" key at all.
            Date date = entryEntity.get(index).getDate("planeffectdate");
			if (date != null) {
				param.put("acteffdate",SIMPLE_DATE_FORMAT.get().format(date));
			}
			appremInfo.add(param);
			index++;
        }
        map.put("appreminfo",appremInfo);
        //扩展处理 组装参数
		HRPluginProxy<ITempManageService> proxy = HRPlugInProxyFactory.create(new TempManageServiceImpl(),
				ITempManageService.class,
				"kd.sdk.sihc.soecadm.extpoint.ITempManageService", null);
		Map<String, Object> finalBizParam = map;
		List<Map<String, Object>> lists = proxy.callReplaceIfPresent(plugin -> {
			if (plugin != null) {
				return plugin.changeBizParam(finalBizParam,getModel().getDataEntity(true));
			}
			return null;
		});
		if (!lists.isEmpty() && !lists.get(0).isEmpty()){
			map = lists.get(0);
		}
		return map;
    }

    private String getDispbatchAppremValueName(DynamicObject obj, String paramName){
       // Returns the "name" of the referenced record, or "" when the row is null or the reference
       // is empty.
       return !Objects.isNull(obj) && !HRObjectUtils.isEmpty(obj.getDynamicObject(paramName)) ? obj.getDynamicObject(paramName).getString("name") : "";
    }

	/**
	 * 同步试任职情况到拟发文
	 *
	 * @param objects 试任职情况
	 */
	private void generateDispSuSpendApprem(DynamicObject[] objects) {
		// Rows are added between beginInit and endInit in one batch, then the grid is refreshed
		// with updateView so the client shows them.
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		model.beginInit();
		// The entry is rebuilt, so the rows it already holds go first.
		model.deleteEntryData("dispbatchsuspend");
		TableValueSetter tableValueSetter = new TableValueSetter();
		// Each target field is a source field name plus "su"; the row builder strips the last two
		// characters, so "companysu" reads "company".
		tableValueSetter.addField("apprempersu");
		tableValueSetter.addField("ismainpostsu");
		tableValueSetter.addField("companysu");
		tableValueSetter.addField("departmentsu");
		tableValueSetter.addField("positionsu");
		tableValueSetter.addField("stpositionsu");
		tableValueSetter.addField("jobsu");
		tableValueSetter.addField("postpatternsu");
		tableValueSetter.addField("joblevelsu");
		tableValueSetter.addField("jobgradesu");
		tableValueSetter.addField("cadrecategorysu");
		List<String> fields = tableValueSetter.getFields();
		// Values are taken in the same order as addField, so each row matches the column list;
		// references are stored by id through getValue.
		Arrays.stream(objects).forEachOrdered(suspend -> tableValueSetter.addRow(
				fields.stream().map(field -> getValue(suspend,field.substring(0,field.length() - 2))).toArray()
		));
		model.batchCreateNewEntryRow("dispbatchsuspend",tableValueSetter);
		model.endInit();
		getView().updateView("dispbatchsuspend");
	}

	private void showDispPreview(Boolean generateFlag) {
		// Both branches open the same embedded page. Without a template the parameters use
		// template id 0 with generateFlag forced true, and no JSON copy is cached, so
		// beforeDoOperation compares against whatever copy was cached before.
		Object template = getModelVal("dispbattemplate");
		if (Objects.isNull(template)){
			getView().setVisible(Boolean.TRUE,"dispatchpreviewfileflex");
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("soebs_tempreview");
			// Resetting the flag to "false" makes the next submit or syncoa run the staleness
			// comparison again.
			getView().getPageCache().put("disptxt_tag", String.valueOf(false));
			formShowParameter.setCustomParams(generateTemplateMap(0L,true));
			formShowParameter.getOpenStyle().setTargetKey("dispatchpreviewfileflex");
			formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			// The page id is what getDispRichText later uses to find the preview's rich text
			// editor.
			getView().getPageCache().put("soebs_tempreview",formShowParameter.getPageId());
			getView().showForm(formShowParameter);
		} else {
			getView().setVisible(Boolean.TRUE,"dispatchpreviewfileflex");
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("soebs_tempreview");
			getView().getPageCache().put("disptxt_tag", String.valueOf(false));
			Map<String, Object> map = generateTemplateMap(((DynamicObject)template).getLong("id"),generateFlag);
			formShowParameter.setCustomParams(map);
			// This JSON copy is the baseline beforeDoOperation compares against.
			getView().getPageCache().put("dispatchpreviewflex", JSONObject.toJSONString(map));
			formShowParameter.getOpenStyle().setTargetKey("dispatchpreviewfileflex");
			formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			getView().getPageCache().put("soebs_tempreview",formShowParameter.getPageId());
			getView().showForm(formShowParameter);
		}
	}

	/**
	 * 切换页面状态
	 *
	 * @param operationKey 操作标识
	 */
	private void openFormSwitchStatus(String operationKey) {
		// Status depends on "isoutmsgtmpl", "outmsgoa" and "outmsgexam". With review on,
		// "billstatus" "A" or "G" means EDIT, else VIEW. With review off and OA off,
		// "dispbillstatus" "A" means EDIT. With OA on, "F" or "D" means VIEW. When "isoutmsgtmpl"
		// is false the status is left unchanged.
		DynamicObject batch = getModel().getDataEntity();
		boolean outMsgExam = batch.getBoolean("outmsgexam");
		boolean oa = batch.getBoolean("outmsgoa");
		boolean isOutMsgTmpl = batch.getBoolean("isoutmsgtmpl");
		String billStatus = batch.getString("billstatus");
		FormShowParameter parameter = getView().getFormShowParameter();
		String dispBillStatus = batch.getString("dispbillstatus");
        if (isOutMsgTmpl && !oa) {
            if (outMsgExam) {
                if ("A".equals(billStatus) || "G".equals(billStatus)) {
					parameter.setStatus(OperationStatus.EDIT);
				} else {
					parameter.setStatus(OperationStatus.VIEW);
				}
			} else {
                if ("A".equals(dispBillStatus)) {
					parameter.setStatus(OperationStatus.EDIT);
				} else {
					parameter.setStatus(OperationStatus.VIEW);
				}
			}
		} else if (isOutMsgTmpl) {
			if (outMsgExam) {
				if ("A".equals(billStatus) || "G".equals(billStatus)) {
					parameter.setStatus(OperationStatus.EDIT);
				} else {
					parameter.setStatus(OperationStatus.VIEW);
				}
			} else {
                parameter.setStatus("F".equals(dispBillStatus) || "D".equals(dispBillStatus) ? OperationStatus.VIEW : OperationStatus.EDIT);
			}
		}


        // The refresh reloads the bill, and cacheFormShowParameter keeps the new status in the
        // cached show parameter so it takes effect for that reload.
        if ("unsubmit".equals(operationKey)        ||
            "save".equals(operationKey)            ||
            "submit".equals(operationKey)          ||
            "customdiscard".equals(operationKey)   ||
            "completedisp".equals(operationKey)    ||
            "syncoa".equals(operationKey)) {
			getView().invokeOperation("refresh");
		}
    	getView().cacheFormShowParameter();
	}

	private String getModelLocaleString(String propName) {
		// Returns the current-locale text, or "" when the value holds no text; the property must
		// hold an OrmLocaleValue.
		OrmLocaleValue localeString = (OrmLocaleValue) this.getModelVal(propName);
		if (!localeString.isEmpty()) {
			return localeString.getLocaleValue();
		}
		return "";
	}

	private String getModelDateString() {
		// Formats the dispatch date as yyyy-MM-dd, or "" when it is not set.
		Date val = (Date) this.getModelVal("dispbatchdate");
		if (Objects.isNull(val)) {
			return "";
		}
		return SIMPLE_DATE_FORMAT.get().format(val);
	}

	private String getDispRichText() {
		// Reads the "emailrichtext" editor of the cached preview page; it returns "" when no
		// preview page id is cached or the page found is not a preview page.
		String pageId = getPageCache().get("soebs_tempreview");
		if (StringUtils.isNotBlank(pageId)) {
			IFormView view = getView().getView(pageId);
			if ("soebs_tempreview".equals(view.getEntityId())){
				RichTextEditor richTextEditor = getView().getView(pageId).getControl("emailrichtext");
				LOG.info("getDispRichText context is {}",richTextEditor.getText());
				return richTextEditor.getText();
			}
		}
		return "";
	}

	private Object getValue(DynamicObject dy,String field){
		// Reference values are returned as their id through the "field.id" path; other values are
		// returned as stored.
		if (dy.get(field) instanceof DynamicObject){
			return dy.get(field + ".id");
		} else {
			return dy.get(field);
		}
	}

    private void changePositionName(DynamicObject returnDatum){

		StringBuilder builder = new StringBuilder();
    	dispActivityBillApplicationService.generatePositionName(builder, returnDatum);
		String aPositionName = builder.toString();
		long waitDispId = returnDatum.getLong("waitdisp");
		// 拟任免人员 子分录信息 列表
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("dispbatchapprem");
		entryEntity.forEach(obj -> {
			long waitDispIdOfApprem = obj.getLong("waitdisp");
			// 若匹配代表为同一拟任免人员，需要更新该行的任后岗位信息
			if (waitDispId == waitDispIdOfApprem) {
				// "seq" starts at 1 while setValue takes a 0-based row index, so seq 3 updates row
				// 2.
				int seq = obj.getInt("seq") - 1;
				// 更新安置岗位信息
				getModel().setValue("apositionname", aPositionName, seq);
				// 任后岗位类别
				getModel().setValue("postype", returnDatum.get("postype"), seq);
				// 任后岗位是否主岗
				getModel().setValue("ismainpost", returnDatum.getString("ismainpost"), seq);
				// 安置公司
				getModel().setValue("company", returnDatum.getDynamicObject("company"), seq);
				// 安置任职部门
				getModel().setValue("adminorg", returnDatum.getDynamicObject("adminorg"), seq);
				// 管理模式
				String postpattern = returnDatum.getString("postpattern");
				getModel().setValue("postpattern", postpattern, seq);
				// Only the position field that belongs to the pattern is set: "1" sets position,
				// "2" sets job, "0" sets stposition.
				if ("1".equals(postpattern)) {
					getModel().setValue("position", returnDatum.getDynamicObject("position"), seq);
				} else if ("2".equals(postpattern)) {
					getModel().setValue("job", returnDatum.getDynamicObject("job"), seq);
				} else if ("0".equals(postpattern)) {
					getModel().setValue("stposition", returnDatum.getDynamicObject("stposition"), seq);
				}
				// 任职岗位-职务序列-级别
				getModel().setValue("joblevel", returnDatum.getDynamicObject("joblevel"), seq);
				// 任职岗位-职务序列-职等
				getModel().setValue("jobgrade", returnDatum.getDynamicObject("jobgrade"), seq);
				// 干部类别
				getModel().setValue("cadrecategory", returnDatum.getDynamicObject("cadrecategory"), seq);
			}
		});
	}

	private boolean compareMaps(Map<String, Object>map1,Map<String, Object>map2) {
		// Only keys of map1, the cached copy, are checked, so a key that exists only in map2 is
		// not detected. Values also match when their text is equal, so Long 5 and Integer 5 count
		// as the same.
		for (Map.Entry<String, Object> entry : map1.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if ("richtext".equals(key)){ continue;}
			if ("appreminfo".equals(key)) {// 特别处理appreminfo的比较
				@SuppressWarnings("unchecked")
				List<Map<String, String>> value1 = (List<Map<String, String>>) value;
				@SuppressWarnings("unchecked")
				List<Map<String, String>> value2 = (List<Map<String, String>>) map2.get(key);
				if (!compareLists(value1, value2)) {
					return false; // 如果appreminfo的内容不匹配，直接返回false
				}
			} else {
				if (!(map2.containsKey(key) && (map2.get(key).equals(value) || map2.get(key).toString().equals(value.toString())))) {
					return false; // 如果map2中不包含这个key，或key对应的值不匹配，返回false
				}
			}
		}
		return true;
	}


	//提取的方法，用于比较两个列表
	private boolean compareLists(List<Map<String, String>> list1, List<Map<String, String>> list2) {
		// Two absent lists are equal and one absent list is not. Null values are dropped first,
		// because the JSON copy leaves out null entries (such as aposition) that the fresh map
		// still holds.
		if (list1 == null && list2 == null)
			return true;
		if (list1 != null && list2 != null) {
			List<Map<String, String>> flist1 = filterNullValues(list1);
			List<Map<String, String>> flist2 = filterNullValues(list2);
			if (flist1.size() != flist2.size())
				return false;
			// Rows are compared position by position, so the same rows in a different order count
			// as a change.
			return IntStream.range(0, flist1.size()).allMatch(i -> mapEquals(flist1.get(i), flist2.get(i)));
		} else {
			return false;
		}
	}

	private List<Map<String,String>> filterNullValues(List<Map<String, String>>list){
		// Entries with null values are dropped; if two entries had the same key, the later one
		// would be kept.
		List<Map<String,String>>filteredList = Lists.newArrayListWithCapacity(10);
		list.forEach(map -> {
			Map<String, String> filteredMap = map.entrySet().stream()
					.filter(entry -> entry.getValue() != null)
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a,b)-> b, () -> Maps.newHashMapWithExpectedSize(16)));
			filteredList.add(filteredMap);
		});
		return filteredList;
	}
	// 比较两个Map是否相等的辅助方法
	private boolean mapEquals(Map<String, String> map1, Map<String, String> map2) {
		// Two rows are equal when they have the same keys and equal values; values are not null
		// here because filterNullValues ran first.
		return map1.keySet().equals(map2.keySet()) && map1.entrySet().stream().allMatch(entry -> entry.getValue().equals(map2.get(entry.getKey())));
	}


    /**
     * Returns names that belong to more than one employee number; rows without a number are
     * ignored.
     */
    private List<String> getRepeatAppRemPer(List<DynamicObject> waitDispList) {
        if (ObjectUtils.isEmpty(waitDispList)) {
            return Collections.emptyList();
        }
        List<String> resList = new ArrayList<>(waitDispList.size());
        Map<String, String> fullNameMap = new HashMap<>(waitDispList.size());
        for (DynamicObject waitDisp : waitDispList) {
            String fullName = waitDisp.getString("appremper.name");
            String fullNumber = waitDisp.getString("appremper.person.number");
            if (ObjectUtils.isEmpty(fullNumber)) {
                continue;
            }
            // The first number seen for a name is kept, and each later row with a different number
            // adds the name again. Numbers 001, 002 and 003 under "Li" give ["Li", "Li"], which
            // still works with the contains test in generateTemplateMap.
            if (fullNameMap.containsKey(fullName)) {
                if (!fullNameMap.get(fullName).equals(fullNumber)) {
                    resList.add(fullName);
                }
                continue;
            }
            fullNameMap.put(fullName, fullNumber);
        }
        return resList;
    }

    private void uploadWordFile(DynamicObject mainData, String entityId, String pkId, String dateString, String billNo, String num, String dispTitle) {
		// queryTpl gives the Word template id on the left and its placeholder keys on the right;
		// when no template is found the method only logs and returns, so no Word file is attached.
		long templateId = ((DynamicObject)getModelVal("dispbattemplate")).getLong("id");
		LOG.info("word create param {}",templateId);
		Pair<Long, List<String>> queryTpl = downLoadWordDomainService.queryTpl(BizScenarioEnum.ISSUE_DOCUMENT, templateId);
		if (queryTpl == null) {
			LOG.warn("word create fail,queryTpl is null, param{}",templateId);
			return;
		}
		//准备数据
		Map<String, Object> objectMap = generateTemplateMap(templateId,false);
		List<WordDownParam> wordDownParams = dispatchWordService.generateWordNeedMap(objectMap);
		if (wordDownParams.isEmpty()) {
			LOG.error("word create fail,wordDownParams is empty");
			getView().showTipNotification(ResManager.loadKDString("Word生成失败，如需下载Word文件，请联系管理员。", "DispBatchEdit_WORD1", "sihc-soecadm-formplugin"));
			return;
		}
		// 发文文号、发文标题、落款单位、落款日期
		List<String> right = queryTpl.getRight();
		MultiLangEnumBridge dispNumber = new MultiLangEnumBridge("发文文号", "DispBatchEditWord_0", "sihc-soecadm-formplugin");
		MultiLangEnumBridge fsFont = new MultiLangEnumBridge("仿宋", "DispBatchEditWord_1", "sihc-soecadm-formplugin");
		MultiLangEnumBridge stFont = new MultiLangEnumBridge("宋体", "DispBatchEditWord_3", "sihc-soecadm-formplugin");
		MultiLangEnumBridge dispTiltle = new MultiLangEnumBridge("发文标题", "DispBatchEditWord_2", "sihc-soecadm-formplugin");
		MultiLangEnumBridge dispBatchOrg = new MultiLangEnumBridge("落款单位", "DispBatchEditWord_4", "sihc-soecadm-formplugin");
		MultiLangEnumBridge dispBatchDate = new MultiLangEnumBridge("落款日期", "DispBatchEditWord_5", "sihc-soecadm-formplugin");
		// Each placeholder matching one of four localized labels (number, title, signing
		// organization, signing date) gets a text value with its font and size: 22 bold for the
		// title, 16 for the rest. Other placeholders are skipped here.
		for (String key : right) {
			WordDownParam wordDownParam = new WordDownParam();
			if (dispNumber.getDescription().equals(key)) {
				wordDownParam.setValue(getModelLocaleString("dispbatchnumber"));
				wordDownParam.setFontSize(16);
				wordDownParam.setFontFamily(fsFont.getDescription());
			} else if (dispTiltle.getDescription().equals(key)) {
				wordDownParam.setValue(dispTitle);
				wordDownParam.setFontSize(FONTSIZE);
				wordDownParam.setFontFamily(stFont.getDescription());
				wordDownParam.setBold(true);
			} else if (dispBatchOrg.getDescription().equals(key)) {
				wordDownParam.setValue(getModelLocaleString("dispbatchorg"));
				wordDownParam.setFontSize(16);
				wordDownParam.setFontFamily(fsFont.getDescription());
			} else if (dispBatchDate.getDescription().equals(key)) {
				wordDownParam.setValue(getModelDateString());
				wordDownParam.setFontSize(16);
				wordDownParam.setFontFamily(fsFont.getDescription());
			} else {
				continue;
			}
			wordDownParam.setKey(key);
			wordDownParam.setType("1");
			wordDownParams.add(wordDownParam);
			LOG.info("downLoadWordDomainService.downLoadFile param{}", wordDownParam.toString());
		}
		// 扩展 word
		DynamicObject wordTpl = WordFileTmpRepository.getInstance().loadSingle(queryTpl.getLeft());
		HRPluginProxy<IStandardFileExportService> proxy = HRPlugInProxyFactory.create(
				new StandardFileExportService(),
				IStandardFileExportService.class,
				"kd.sdk.sihc.soecadm.extpoint.IStandardFileExportService#writeWordDownParam",
				null);
		List<List<WordDownParam>> extWordDownParamList = proxy.callReplaceIfPresent(plugin -> {
			if (plugin != null) {
				return plugin.writeWordDownParam(mainData, right, wordTpl);
			}
			return null;
		});
		for (List<WordDownParam> extWordDownParams : extWordDownParamList) {
			if (HRCollUtil.isNotEmpty(extWordDownParams)) {
				wordDownParams.addAll(extWordDownParams);
			}
		}
		// The Word file name follows the PDF pattern with a ".docx" suffix.
		String wordFileName = String.join("-",dispTitle,dateString, num)+".docx";
		DownLoadWordBO downLoadWordBO = new DownLoadWordBO(queryTpl.getLeft(), wordFileName, (Long) getModel().getDataEntity().getPkValue(), billNo, wordDownParams);
		downLoadWordBO.setBizScenario(BizScenarioEnum.ISSUE_DOCUMENT);
		LOG.info("downLoadWordDomainService.downLoadFile param{}", downLoadWordBO.toString());
		List<Map<String, Object>> loadFile = downLoadWordDomainService.downLoadFile(Collections.singletonList(downLoadWordBO));
		// Only a first result holding "data" is handled. A success code with a file path and a
		// non-zero size is attached to "attachmentpanelapn"; any other outcome shows the same
		// failure notice.
		if (!loadFile.isEmpty() && loadFile.get(0).containsKey("data")) {
			Map<String, Object> result = loadFile.get(0);
			int code = (int) result.get("code");
			String errMsg = (String) result.get("errMsg");
			if (DownLoadResultEnum.SUCCESS.getCode() == code) {
				DownLoadResultBO data = (DownLoadResultBO) result.get("data");
				String filePath = data.getFilePath();
				int fileSize = data.getFileSize();
				if (StringUtils.isEmpty(filePath) || fileSize == 0) {
					LOG.error(" downLoadWordDomainService.downLoadFile fail  file is empty");
					getView().showTipNotification(ResManager.loadKDString("Word生成失败，如需下载Word文件，请联系管理员。", "DispBatchEdit_WORD1", "sihc-soecadm-formplugin"));
					return;
				}
				bosAttachmentService.saveAttachmentInfo(filePath, entityId, pkId, wordFileName,String.valueOf(fileSize),"attachmentpanelapn", ResManager.loadKDString("拟发文文件", "DispBatchEdit_0", "sihc-soecadm-formplugin"),1);
			} else {
				LOG.error(" downLoadWordDomainService.downLoadFile fail code {},errMsg {} ",code,errMsg);
				getView().showTipNotification(ResManager.loadKDString("Word生成失败，如需下载Word文件，请联系管理员。", "DispBatchEdit_WORD1", "sihc-soecadm-formplugin"));
			}
		}
	}
}
