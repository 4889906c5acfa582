/*
 * Drives the standard-form list's template export. The export toolbar button is shown only when
 * the form has Word templates. A stdtplexport request is checked for an enabled print template and
 * for the selection count. Once the operation succeeds, it opens the template-selection popup.
 * When that popup closes, the returned print template ids become Word download parameters for the
 * selected records, and the resulting files and the returned data are passed on for
 * post-processing.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.business.domain.tempmanage.WordFileTmpRepository;
import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.business.domain.word.impl.DownLoadWordDomainServiceImpl;
import kd.sihc.soebs.common.enums.BizScenarioEnum;
import kd.sihc.soebs.common.util.CommonListSelectCheck;
import kd.sihc.soecadm.business.domain.standardformtpl.StandardFormTplService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 制式文件列表
 *
 */
public class StandardFormTplList extends HRCoreBaseBillList implements CommonListSelectCheck {

	private static final Log LOG = LogFactory.getLog(StandardFormTplList.class);

	private StandardFormTplService formTplService = new StandardFormTplService();
	private final DownLoadWordDomainServiceImpl downLoadWordDomainService = ServiceFactory.getService(DownLoadWordDomainServiceImpl.class);

	/**
	 * 制式文件列表初始化
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);
		DynamicObject[] wordTplByFormId = formTplService.getWordTplByView(this.getView());
		this.getView().setVisible(HRArrayUtils.isNotEmpty(wordTplByFormId), new String[]{"bar_stdtplexp"});
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		String operateKey = operate.getOperateKey();
		if ("stdtplexport".equals(operateKey)) {
			// The selection-count check runs only when hasEnablePrintTpl returns true.
			boolean hasEnablePrintTpl = this.formTplService.hasEnablePrintTpl(args, this.getView());
			if (hasEnablePrintTpl) {
				listSelectCountCheck(this.getView(), args, getSelectedRows());
			}
		}
	}

	/**
	 * Returns a fixed 20, declared next to the CommonListSelectCheck selection check that is
	 * applied to stdtplexport.
	 */
	public int getMaxCount() {

		return 20;
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {

		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		if ("stdtplexport".equals(operateKey) && evt.getOperationResult().isSuccess()) {
			FormOperate operate = (FormOperate)evt.getSource();
			// "isperm" is set by SelectPriTplDownLoadPlugin when it calls stdtplexport only as a
			// permission probe. Returning here keeps the selection popup from opening again on top
			// of itself.
			String isperm = operate.getOption().getVariableValue("isperm", null);
			if (HRStringUtils.isNotEmpty(isperm)) {
				return;
			}
			// The primary keys of the selected rows go to the popup, which reads them as "pkids".
			List<Object> ids = this.getSelectedRows().stream().map(selectRow -> selectRow.getPrimaryKeyValue()).collect(Collectors.toList());
			String formId = formTplService.getFormIdByView(this.getView());
			formTplService.showPrintSelectPage(this.getView(), ids, this, formId,null,null);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// This action id identifies the selection popup's callback. Return data is null when the
		// popup closed without a successful "ok".
		if ("soecadm_selectbosprint".equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (Objects.isNull(returnData)) {
				return;
			}
			Map<String,Object> returnParentDatas = (Map<String, Object>) returnData;
			String stdFormId = formTplService.getFormIdByView(this.getView());
			// The selection is read again at close time, so the records selected at that moment
			// are the ones exported.
			List<Object> dataPkIds = this.getSelectedRows().stream()
					.map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
			List<DownLoadWordBO> downParams = Lists.newArrayListWithExpectedSize(10);
			//处理结果
			if (returnParentDatas.containsKey("bosPrintIds")) {
				List<Long> bosPrintIds = (List<Long>) returnParentDatas.get("bosPrintIds");
				// Each print template id is resolved with queryTpl, and ids that resolve to null
				// are skipped. The left value is the Word template id, which is loaded and
				// combined with the record ids into download BOs, and those are added to one
				// shared list.
				for (Long printTemplateId : bosPrintIds) {
					Pair<Long, List<String>> attachIdMapFields =
							downLoadWordDomainService.queryTpl(BizScenarioEnum.STD_FORM, printTemplateId);
					LOG.info("StandardFormTplList.closedCallBack attachIdMapFields = {},stdFormId = {}",attachIdMapFields,stdFormId);
					if (Objects.isNull(attachIdMapFields)) {
						LOG.info("StandardFormTplList.queryTpl printTemplateId = {} is null",printTemplateId);
						continue;
					}
					Long wordTplId = attachIdMapFields.getLeft();
					DynamicObject wordTpl = WordFileTmpRepository.getInstance().loadSingle(wordTplId);
					List<DownLoadWordBO> downLoadWordBOList = formTplService.getDownLoadWordBOList(dataPkIds, stdFormId,
							attachIdMapFields,wordTpl);
					downParams.addAll(downLoadWordBOList);
				}
			}
			List<Map<String, Object>> results = Lists.newArrayListWithExpectedSize(16);
			// downLoadFile is called only when there are download params. afterUploadFiles always
			// runs, with an empty result list if nothing was downloaded, and with the full return
			// map, which may hold "extUrlList".
			if (!downParams.isEmpty()) {
				results = this.downLoadWordDomainService.downLoadFile(downParams);
			}
			formTplService.afterUploadFiles(results, this.getView(),returnParentDatas);
		}
	}

}
