/*
 * Runs a bill list of recommendation bills. Clicking a bill number opens that bill, clicking a
 * motion number opens the linked motion, and the "enter" operation opens one pending bill. A
 * replacement list data provider builds a display string for each row after every page fetch and
 * stores the strings as JSON in the page cache. packageData reads that cache to fill the
 * "motionpj" column, so it depends on getData having run first for the same page. After
 * "btn_compl" succeeds, the succeeded ids go to a push-down task and the list is refreshed.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.apprempre.DemRecPreQueryService;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.task.motion.MotionPushDownTask;
import kd.sihc.soecadm.business.util.FieldMontageUtils;
import kd.sihc.soecadm.common.constants.demrecpre.DemRecPreConstants;

/**
 * @Description 民主推荐列表
 */
public class DemRecPreListPlugin extends HRCoreBaseBillList implements DemRecPreConstants {

	/**
	 * The services are static, so one instance of each is shared by every list opened with this
	 * plugin.
	 */
	private static final DemRecPreQueryService DEMRECPRE_QUERY_SERVICE =  ServiceFactory.getService(DemRecPreQueryService.class);
	private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE =  ServiceFactory.getService(MotionPreQueryService.class);
	/**
	 * Page-cache key for the id-to-text map; getData writes it and packageData reads it.
	 */
	private static final String CACHE_DEMRECPRE_PJNAMES = "cache_demrecpre_pjnames";
	private static final MotionPushDownTask MOTION_PUSH_DOWN_TASK = ServiceFactory.getService(MotionPushDownTask.class);
	private static final MotionPreService MOTIONPRE_SERVICE = new MotionPreService();

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// The focused row is the clicked row, and reloading it by id catches a bill deleted after
		// the list was loaded.
		IListView listview = (IListView) this.getView();
		long billId = (Long)listview.getFocusRowPkId();
		DynamicObject billDyn = DEMRECPRE_QUERY_SERVICE.queryDynamicObjectByFilter(new QFilter("id", "=", billId));
		if (null == billDyn) {
			args.setCancel(true);
			this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "MotionPreListPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
			return;
		}
		// A bill with a "cannothyperlink" property returns without cancelling, so the platform's
		// default link handling still runs.
		if(billDyn.containsProperty("cannothyperlink")){
			return ;
		}
		// The default handling is cancelled from here on, so a click on any field other than the
		// two checked below opens nothing.
		args.setCancel(true);
		if ("billno".equals(args.getFieldName())) {
			openBillPage(billDyn);
		} else if ("motionbillno".equals(args.getFieldName())) {
			// The motion is found through the motion number stored on this bill, and an empty
			// result shows the same "no longer exists" error.
			DynamicObject billByBillNo = MOTIONPRE_QUERY_SERVICE.queryMotionBillByBillNo(billDyn.getString("motionbillno"));
			if (HRObjectUtils.isEmpty(billByBillNo)) {
				this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "MotionPreListPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
				return;
			}
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setFormId("soecadm_motionpre_view");
			// The page id is built from the list page id, the form key and the motion pk, which
			// gives one id per motion for this list.
			showParameter.setPageId(this.getView().getPageId() + "soecadm_motionpre" + billByBillNo.getPkValue());
			showParameter.setCustomParam("billId", billByBillNo.getPkValue());
			showParameter.setStatus(OperationStatus.VIEW);
			String caption = ResManager.loadKDString("动议-%s", "MotionListPlugin_3", "sihc-soecadm-formplugin", new Object[] { billDyn.getString("motionbillno") });
			showParameter.setCaption(caption);
			showParameter.setHasRight(true);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		if("enter".equals(key)){
			// "enter" needs a single row, and more than one selected row shows a tip and cancels
			// the operation.
			if(args.getListSelectedData().size()>1){
				String tipString = String.format(ResManager.loadKDString("只能选择一条数据“%s”。", "DemRecPreListPlugin_1", "sihc-soecadm-formplugin", new Object[0]), formOperate.getOperateName().getLocaleValue());
				getView().showTipNotification(tipString);
				args.setCancel(true);
			}else{
				ListSelectedRow listSelectedRow = args.getListSelectedData().get(0);
				DynamicObject billDyn = DEMRECPRE_QUERY_SERVICE.queryDynamicObjectByFilter(new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue()));
				// Only status "A" may be entered; any other status shows a tip and cancels, and
				// status "A" opens the bill through openBillPage.
				if (null == billDyn) {
					args.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "MotionPreListPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
				} else if(!"A".equals(billDyn.getString("demrecstatus"))){
					String tipString = String.format(ResManager.loadKDString("仅待处理的单据允许%s。", "MotionPreService_9", "sihc-soecadm-business", new Object[0]), formOperate.getOperateName().getLocaleValue());
					getView().showTipNotification(tipString);
					args.setCancel(true);
				}else{
					openBillPage(billDyn);
				}
			}
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		IPageCache pageCache = this.getPageCache();
		args.setListDataProvider(new ListDataProvider(){
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection data = super.getData(start, limit);
				// Only the keys of the page just fetched are used, so the extra query is bounded
				// by limit.
				List<Long> idCollect = data.stream().map(entry -> (Long)entry.getPkValue()).collect(Collectors.toList());
				QFilter qFilter = new QFilter("id", "in",idCollect);
				// The "r"-prefixed card-entry fields are the ones FieldMontageUtils reads with the
				// "r" prefix passed below.
				String selectProperties = "id,motionmethod,soecadm_recrescard.rcadrecategory,soecadm_recrescard.radminorg,soecadm_recrescard.rmotiontypemode,soecadm_recrescard.rstposition,soecadm_recrescard.rposition,soecadm_recrescard.rjob";
				DynamicObject[] dynamicObjects = DEMRECPRE_QUERY_SERVICE.queryDynamicObjectsWithPropertiesByFilters(selectProperties, qFilter.toArray());
				Map<String,String> dealMotionPersonMap = new HashMap<>(16);
				Arrays.stream(dynamicObjects).forEach(e -> {
					String motionMethod = e.getString("motionmethod");
					DynamicObjectCollection mCollection = e.getDynamicObjectCollection("soecadm_recrescard");
					// For motion method "0" the text is the category name of the first card entry,
					// and an empty card leaves that id out of the map. Every other method uses the
					// combined names of all entries.
					if("0".equals(motionMethod)){
						if(!CollectionUtils.isEmpty(mCollection)){
							DynamicObject cObject = mCollection.get(0);
							// Keys are stored as strings because JSON object keys come back as
							// strings, and packageData looks them up with String.valueOf.
							dealMotionPersonMap.put(String.valueOf(e.getLong("id")),cObject.getString("rcadrecategory.name"));
						}
					}else{
						String adminOrgNamesAndPJNames = FieldMontageUtils.getAdminOrgNamesAndPJNames(mCollection, "r");
						dealMotionPersonMap.put(String.valueOf(e.getLong("id")),adminOrgNamesAndPJNames);
					}
				});
				// Each fetch overwrites the previous map, so the cache only ever holds the page
				// fetched last.
				pageCache.put(CACHE_DEMRECPRE_PJNAMES, SerializationUtils.toJsonString(dealMotionPersonMap));
				return data;
			}
		});

	}

	@Override
	public void packageData(PackageDataEvent dataEvent) {
		super.packageData(dataEvent);
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) dataEvent.getSource();
		String key = columnDesc.getKey();
		if(HRStringUtils.equals(key,"motionpj")){
			String motionPjNames = this.getPageCache().get(CACHE_DEMRECPRE_PJNAMES);
			// When nothing is cached, the cell keeps its default value.
			if(!HRStringUtils.isEmpty(motionPjNames)){
				Map<String,String> dealMotionPersonMap = SerializationUtils.fromJsonString(motionPjNames,Map.class);
				if(dealMotionPersonMap!=null){
					// A row with id 1001 is looked up as "1001", and a missing key sets a null
					// display value.
					dataEvent.setFormatValue( dealMotionPersonMap.get(String.valueOf(dataEvent.getRowData().getLong("id"))));
				}
			}
		}
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// 获取操作结果
		OperationResult result = args.getOperationResult();
		// The push runs only when "btn_compl" succeeded for at least one pk, and failed rows are
		// left out.
		if("btn_compl".equals(args.getOperateKey()) && Objects.nonNull(result) && CollectionUtils.isNotEmpty(result.getSuccessPkIds())){
			List<Object> successPkIds = result.getSuccessPkIds();
			MOTION_PUSH_DOWN_TASK.dispatchRuleTask(MapNumEnum.APP_DEM_APPREM_MAP.getCode(), successPkIds, null);
			// The list is refreshed so the rows show their state after the push-down.
			getView().invokeOperation("refresh");
		}
	}


	private void openBillPage(DynamicObject billDyn) {
		// Without this right, an error naming the entity's display name is shown and no form
		// opens.
		boolean hasRight = MOTIONPRE_SERVICE.isHasRight(billDyn, "soecadm_demrecpre", "47150e89000000ac", billDyn.getLong("id"));
		if (!hasRight) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType("soecadm_demrecpre");
			String displayName = entityType.getDisplayName().getLocaleValue();
			this.getView().showErrorNotification(ResManager.loadKDString("不能查看。您没有【%s】【查询】的数据规则权限，请联系管理员。", "MotionPreListPlugin_2", "sihc-soecadm-formplugin", new Object[] { displayName }));
			return;
		}
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The page id is unique per bill for this list.
		showParameter.setPageId(this.getView().getPageId() + "soecadm_demrecpre" + billDyn.getLong("id"));
		showParameter.setPkId(billDyn.getLong("id"));
		showParameter.setFormId("soecadm_demrecpre");
		String caption = ResManager.loadKDString("民主推荐-%s", "DemRecPreListPlugin_0", "sihc-soecadm-formplugin", new Object[] { billDyn.getString("billno") });
		showParameter.setCaption(caption);
		String preStatus = billDyn.getString("demrecstatus");
		// A pending bill opens in EDIT only when the current user passes this app-level permission
		// check, and otherwise in VIEW. Non-pending bills always open in VIEW.
		if ("A".equals(preStatus)) {
			boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
					AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_demrecpre", "4715a0df000000ac");
			showParameter.setStatus(OperationStatus.EDIT);
			if (!modifyPerm) {
				showParameter.setStatus(OperationStatus.VIEW);
			} else {
				showParameter.setStatus(OperationStatus.EDIT);
			}
		} else {
			showParameter.setStatus(OperationStatus.VIEW);
		}
		showParameter.setHasRight(true);
		getView().showForm(showParameter);
	}
}
