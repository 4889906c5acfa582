/*
 * Backs the popup where a user picks Word print templates for a standard form and confirms the
 * export. Before binding, it embeds a person head-picture subform and fills the entry grid with
 * the form's enabled templates, newest first. On "ok" it first checks export permission, then
 * makes sure the selected templates are still enabled. It then hands the chosen print template ids
 * and any cached external URL list back to the parent view and closes. The opener supplies the
 * custom params it reads: standardFormId, pkids, pre_person_id and pre_standardFormId.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.domain.standardformtpl.StandardFormTplService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * 制式文件打印导出插件
 *
 */
public class SelectPriTplDownLoadPlugin extends AbstractFormPlugin {


	/**
	 * The same service loads the grid rows at bind time and queries the enabled templates again on
	 * "ok", so both steps use one definition of "enabled".
	 */
	private final StandardFormTplService formTplService = ServiceFactory.getService(StandardFormTplService.class);

	private static final Log LOGGER = LogFactory.getLog(SelectPriTplDownLoadPlugin.class);

	@Override
	public void registerListener(EventObject e) {
	}

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		// The head pictures are embedded before the template rows are created; both steps read
		// only the show parameter's custom params.
		loadPersonHeadPics();
		loadBosPrintTpls();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// Only the "ok" operation is handled here; any other operation key passes through
		// untouched.
		if ("ok".equals(operate.getOperateKey())) {


			//判断当前登录人是否拥有权限
			String formId = (String) getView().getFormShowParameter().getCustomParam("standardFormId");
			// This is the user's function permission on the form id passed in as "standardFormId".
			// If the check fails, the operation is cancelled with a message that carries the
			// form's localized display name.
			boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
					"soecadm",formId,"4=D3F9QGMJ/V");
			if (!hasPerm) {
			    LocaleString formDisPlayName = formTplService.getFormDisPlayName(getView());
				String err = String.format(Locale.ROOT, ResManager.loadKDString("无“%s”的“制式文件导出”权限，请联系管理员。", "SelectPriTplDownLoadPlugin_3","sihc-soecadm-formplugin",
						new Object[0]), formDisPlayName.getLocaleValue());
				getView().showErrorNotification(err);
				args.setCancel(true);
				return;
			}

			//如果是动议,则构造安全组过滤条件
			if (HRStringUtils.equals("soecadm_motionpre",formId)) {
				QFilter permFilter = AuthorityExternalService.getDataRule(formId, "4=D3F9QGMJ/V",
						null, null, null);
				// The record id comes from the parent's "billId" custom param. When that is
				// absent, the parent's pkId is used, which relies on the parent having been opened
				// with a BillShowParameter.
				Object id = getView().getParentView().getFormShowParameter().getCustomParam("billId");
				if(id==null){
					id = ((BillShowParameter)getView().getParentView().getFormShowParameter()).getPkId();
				}
				// When no data-rule filter comes back, the whole record-level query is skipped and
				// the export goes ahead.
				if (permFilter != null) {
					String property = permFilter.getProperty();
					// Records with no authorityentry rows should also pass the org condition. If
					// the top-level property is authorityentry.authorg, the "is null" clause is
					// OR'd onto it directly; otherwise it is added to each nested filter on that
					// property.
					if(HRStringUtils.equals("authorityentry.authorg",property)){
						permFilter.or(new QFilter("authorityentry","=",null));
					}else{
						List<QFilter.QFilterNest> nests = permFilter.getNests(true);
						if (HRCollUtil.isNotEmpty(nests)){
							for (QFilter.QFilterNest nest : nests) {
								QFilter filter = nest.getFilter();
								if (filter != null&&HRStringUtils.equals(filter.getProperty(),"authorityentry.authorg")){
									filter.or(new QFilter("authorityentry","=",null));
								}
							}
						}
					}
					//构造组织过滤条件
					HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "25",
							"soecadm", formId, "4=D3F9QGMJ/V");
					//没有全选权限,增加组织过滤
					if (!allPermOrgs.hasAllOrgPerm()) {
						// Users who lack all-org permission are limited to records whose org is
						// among their permitted orgs.
						permFilter.and("org", "in", allPermOrgs.getHasPermOrgs());
					}
					//添加保存状态的条件并且需要添加修改人的相关判断
					QFilter saveStatus = new QFilter("motionstatus","=","A");
					// The modifier must be empty (id 0), the current user, or CREATOR_ADMIN.
					QFilter modifierFilter = new QFilter("modifier.id","=",0L);
					modifierFilter.or("modifier.id","=",RequestContext.get().getCurrUserId());
					modifierFilter.or("modifier.id","=",AppRemRegConstants.CREATOR_ADMIN);
					saveStatus.and(modifierFilter);
					// idFilter goes in as a separate array element, so it is ANDed with the
					// combined permFilter. The OR with saveStatus below lets saved records that
					// meet the modifier condition through, whatever the data rule and org say.
					QFilter idFilter = new QFilter("id","=",id);
					//当前保存状态
					permFilter.or(saveStatus);
					//调用查询服务判断是否有结果
					HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
					LOGGER.info("SelectPriTplDownLoadPlugin permFilter:{}",permFilter.toString());
					DynamicObject dynamicObject = serviceHelper.queryOne("id", new QFilter[]{permFilter,idFilter});
					if (dynamicObject == null) {
					    formTplService.getFormDisPlayName(getView());
						String err = String.format(Locale.ROOT, ResManager.loadKDString("无“%s”的“制式文件导出”权限，请联系管理员。", "SelectPriTplDownLoadPlugin_3","sihc-soecadm-formplugin",
								new Object[0]), "动议");
						getView().showErrorNotification(err);
						args.setCancel(true);
						return;
					}
				}
			} else {
				// Other forms hand the permission check to the parent's stdtplexport operation,
				// flagged with "isperm". The list plugin's afterDoOperation sees that flag and
				// returns without reopening this popup. With null or empty pkids, no check is run.
				List<Long> pkIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("pkids");
				if (pkIds != null && !pkIds.isEmpty()) {
					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue("isperm", "true");
					HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
					QFilter idFilter = new QFilter("id", "in", pkIds);
					DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[] { idFilter });
					// soecadm_demrecpre keeps its authorization rows in "authorityentry"; every
					// other form uses "authentry".
					String authEntryId = "soecadm_demrecpre".equals(formId) ? "authorityentry" : "authentry";
					boolean noAuthOrg = dynamicObjects.length > 0;
					for (DynamicObject dynamicObject : dynamicObjects) {
						DynamicObjectCollection authEntry = dynamicObject.getDynamicObjectCollection(authEntryId);
						// skipCheckDataPermission is set for the whole operation only when every
						// record has no auth rows, or an empty authorg in its first row.
						noAuthOrg &= authEntry == null || authEntry.size() == 0 || HRObjectUtils.isEmpty(authEntry.get(0).get("authorg"));
					}
					if (noAuthOrg)
						operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
					OperationResult stdtplexport = getView().getParentView().invokeOperation("stdtplexport", operateOption);
					if (!stdtplexport.isSuccess()) {
						LocaleString formDisPlayName = formTplService.getFormDisPlayName(getView());
						String err = String.format(Locale.ROOT, ResManager.loadKDString("无“%s”的“制式文件导出”权限，请联系管理员。", "SelectPriTplDownLoadPlugin_3","sihc-soecadm-formplugin",
								new Object[0]), formDisPlayName);
						getView().showErrorNotification(err);
						args.setCancel(true);
						return;
					}
				}
			}

			// A non-empty URL list cached in the page under "ext_url_list" lets "ok" go ahead even
			// when no grid row is selected.
			List<String> extUrlList =null;
			String ext_url_list = getPageCache().get("ext_url_list");
			if (!HRStringUtils.isEmpty(ext_url_list)) {
				 extUrlList = SerializationUtils.fromJsonStringToList(ext_url_list, String.class);
			}

			EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			// The user gets a tip and the operation is cancelled only when both the grid selection
			// and the cached URL list are empty.
			if ((extUrlList==null || extUrlList.isEmpty()) &&(Objects.isNull(selectRows) || selectRows.length == 0)) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "SelectPriTplDownLoadPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}

			Map<String, Object> returnParentDatas = Maps.newHashMapWithExpectedSize(16);

			if (!Objects.isNull(selectRows) && selectRows.length != 0) {

				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				int selectCount = selectRows.length;
				// realCount counts the selected rows whose wordtpl still resolves. For example,
				// with 3 rows selected and 1 empty, realCount is 2, which differs from 3, so the
				// "template changed" tip is shown. If realCount is 0, the "no enabled template"
				// tip is shown instead.
				int realCount = selectCount;
				// 填充前，校验数据是否被删除或禁用
				List<Long> bosPrintIds = Lists.newArrayListWithExpectedSize(selectRows.length);
				for (int selectRow : selectRows) {
					DynamicObject entry = entryEntity.get(selectRow);
					DynamicObject wordTpl = entry.getDynamicObject("wordtpl");
					if (HRObjectUtils.isEmpty(wordTpl)) {
						realCount--;
						continue;
					}
					bosPrintIds.add(wordTpl.getLong("bosprinttemplate.id"));
				}
				if (realCount == 0) {
					getView()
							.showTipNotification(
									ResManager.loadKDString("没有启用的制式文件导出模板，请调整。", "SelectPriTplDownLoadPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				if (realCount != selectCount) {
					getView().showTipNotification(
							ResManager.loadKDString("“制式文件模板”已发生变化，请重新操作。", "SelectPriTplDownLoadPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				// The enabled templates are queried again so that templates disabled or deleted
				// after the grid was loaded are caught. Every selected print template id must
				// appear among the ids returned.
				DynamicObject[] wordTpls = formTplService.getWordTplByFormId(formId);
				if (HRArrayUtils.isEmpty(wordTpls)) {
					getView()
							.showTipNotification(
									ResManager.loadKDString("没有启用的制式文件导出模板，请调整。", "SelectPriTplDownLoadPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				// 填充前，校验数据是否被删除或禁用
				List<Long> queryBosPrintIds = Arrays.stream(wordTpls)
						.map(wt -> wt.getLong("bosprinttemplate.id"))
						.collect(Collectors.toList());
				if (!queryBosPrintIds.containsAll(bosPrintIds)) {
					getView().showTipNotification(
							ResManager.loadKDString("“制式文件模板”已发生变化，请重新操作。", "SelectPriTplDownLoadPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				// The parent's closedCallBack reads these keys, "bosPrintIds" and "extUrlList".
				// The data is returned before the view is closed so the callback can receive it.
				returnParentDatas.put("bosPrintIds", bosPrintIds);
			}

			if (extUrlList!= null && !extUrlList.isEmpty()) {
				returnParentDatas.put("extUrlList", extUrlList);
			}
			//返回结果
			this.getView().returnDataToParent(returnParentDatas);
			//关闭选择打印制式单据弹窗
			this.getView().close();
		}
	}

	/**
	 * Embeds the soecadm_headpic form inside the "headflexap" container. Person ids from
	 * "pre_person_id" take precedence over "pkids", and "pre_standardFormId" takes precedence over
	 * "standardFormId".
	 */
	private void loadPersonHeadPics() {

		List<Long> pkIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("pkids");

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("soecadm_headpic");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("headflexap");

		//优先取前面设置的人员id
		List<Long> personIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("pre_person_id");
		if (HRCollUtil.isNotEmpty(personIds)) {
			formShowParameter.setCustomParam("pkids", personIds);
		} else {
			formShowParameter.setCustomParam("pkids", pkIds);
		}

		String standardFormId = (String) this.getView().getFormShowParameter().getCustomParam("pre_standardFormId");
		if (HRStringUtils.isEmpty(standardFormId)) {
			standardFormId = (String) this.getView().getFormShowParameter().getCustomParam("standardFormId");
		}
		formShowParameter.setCustomParam("standardFormId", standardFormId);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 加载模板数据
	 */
	private void loadBosPrintTpls() {

		String formId = (String)this.getView().getFormShowParameter().getCustomParam("standardFormId");
		DynamicObject[] wordTpls = formTplService.getWordTplByFormId(formId);
		// 创建时间倒序
		List<DynamicObject> sortWordTpls = Arrays.stream(wordTpls).sorted((o1, o2) -> {
			if (null != o2.getDate("createtime") && null != o1.getDate("createtime")) {
				return o2.getDate("createtime").compareTo(o1.getDate("createtime"));
			}
			return 0;
		}).collect(Collectors.toList());
		if (HRArrayUtils.isEmpty(wordTpls)) {
			return;
		}
		AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
		// beginInit and endInit wrap the batch row creation and the value setting. Row index i
		// receives the i-th template in sorted order, and updateView then refreshes the grid.
		dataModel.beginInit();
		dataModel.batchCreateNewEntryRow("entryentity", wordTpls.length);
		for (int index = 0; index < sortWordTpls.size(); index++) {
			this.getModel().setValue("wordtpl", sortWordTpls.get(index), index);
		}
		dataModel.endInit();
		this.getView().updateView("entryentity");
	}
}
