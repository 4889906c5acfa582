/*
 * List plugin for evaluation tasks that limits which rows each user sees and decides which form a
 * row's hyperlink opens. setFilter hides other users' DEMEVAL_WAIT tasks and, when the list is
 * opened with a registration id, narrows it to the task linked to that id. filterContainerInit
 * sets filter defaults from the same custom params. billListHyperLinkClick opens a WAIT task in
 * the task form for its modifier and sends every other task to the tracking list. The
 * isTrackDetails and isFromFlow params change which buttons are shown and which view opens the
 * tracking list.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalPerQueryServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.demeval.DemEvalConstants;
import kd.sihc.soecadm.common.enums.demeval.DemEvalStatusEnum;

public class DemEvalBillList extends HRCoreBaseBillList implements DemEvalConstants {

	/**
	 * 民主测评查询服务接口
	 */
	private static final DemEvalQueryServiceImpl DEMEVAL_QUERYSERVICE = ServiceFactory.getService(DemEvalQueryServiceImpl.class);
	/**
	 * 民主测评人员查询服务接口
	 */
	private static final DemEvalPerQueryServiceImpl DEMEVAL_PER_QUERY_SERVICE = ServiceFactory.getService(DemEvalPerQueryServiceImpl.class);

	@Override
	public void setFilter(SetFilterEvent event) {
		super.setFilter(event);
		// The combined filter is status != WAIT OR (status == WAIT AND modifier == current user),
		// so other users' WAIT tasks never appear.
		QFilter statusFilter = new QFilter("evaltaskstatus","!=",DemEvalStatusEnum.DEMEVAL_WAIT.getKey());
		QFilter saveStatus = new QFilter("evaltaskstatus","=",DemEvalStatusEnum.DEMEVAL_WAIT.getKey());
		QFilter modifierFilter = new QFilter("modifier","=", RequestContext.get().getCurrUserId());
		saveStatus.and(modifierFilter);
		//暂存单据只有修改人是自己才能看到
		statusFilter.or(saveStatus);
		event.getCustomQFilters().add(statusFilter);

		Object  appRemRegId = getView().getFormShowParameter().getCustomParam("appremregid");
		if(Objects.nonNull(appRemRegId)){
			// The custom param must be a Long; it is resolved to the personnel record whose
			// demevalid names the one task to list.
			DynamicObject demEvalPer = DEMEVAL_PER_QUERY_SERVICE.getDemEvalPerByAppRemRegId((Long)appRemRegId);
			QFilter qFilter;
			if(Objects.isNull(demEvalPer)){
				// With no personnel record, the list is filtered on id 0 rather than left
				// unfiltered.
				qFilter = new QFilter("id","=",0L);
			}else{
				qFilter = new QFilter("id","=",demEvalPer.getLong("demevalid"));
			}
			event.getQFilters().add(qFilter);
		}

	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		Object org = getView().getFormShowParameter().getCustomParam("org");
		if(Objects.nonNull(org)){
			// The org param becomes the default of the org.number filter, converted to its string
			// form.
			FilterColumn filterColumn = args.getFilterColumn("org.number");
			filterColumn.setDefaultValue(String.valueOf(org));
		}
		Object  appRemRegId = getView().getFormShowParameter().getCustomParam("appremregid");
		if(Objects.nonNull(appRemRegId)){
			FilterColumn filterColumn = args.getFilterColumn("evaltaskstatus");
			// When opened for a registration, the status filter defaults to the four values "1"
			// through "4".
			filterColumn.setDefaultValues(new Object[]{"1","2","3","4"});
		}
	}


	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// The default link handling is cancelled so that this method alone chooses the form to
		// open.
		args.setCancel(true);
		IListView listview = (IListView) this.getView();
		//取得列表行的主键ID
		long billId = (Long)listview.getFocusRowPkId();
		DynamicObject bill = DEMEVAL_QUERYSERVICE.getDemEvalById(billId);
		// The row can be deleted after the list loaded; a null lookup shows an error and opens
		// nothing.
		if(bill == null){
			this.getView().showErrorNotification(ResManager.loadKDString("“测评任务”已被删除，请刷新页面。","DemEvalBillList_0","sihc-soecadm-formplugin"));
			return;
		}
		String caption = ResManager.loadKDString("民主测评-%s","DemEvalBillList_1","sihc-soecadm-formplugin",bill.getString("billno"));
		//取详情
		//若单据的测评任务状态为暂存，则仅修改人是自己可打开，有修改权限时为【修改】，否则为【查看】；其余情况跳转测评追踪页面。
		if(DemEvalStatusEnum.DEMEVAL_WAIT.getKey().equals(bill.getString("evaltaskstatus"))){
			// Only the user recorded as modifier may open a WAIT task; everyone else gets a tip
			// and nothing opens.
			if( bill.getDynamicObject("modifier").getLong("id") != UserServiceHelper.getCurrentUserId()){
				this.getView().showTipNotification(ResManager.loadKDString("测评任务状态为暂存时，仅修改人是自己的单据允许查看和修改。","DemEvalPerList_2","sihc-soecadm-formplugin"));
				return;
			}else{
				//暂存跳转测评详情
				BaseShowParameter showParameter = new BaseShowParameter();
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// The page id combines the list page id, the form id and the bill id, so it is the
				// same for every click on one row.
				showParameter.setPageId(this.getView().getPageId() + "soecadm_demeval" + billId);
				showParameter.setPkId(billId);
				showParameter.setFormId("soecadm_demeval");
				boolean modifyPerm =  PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),AppMetadataCache.getAppInfo("soecadm").getId(),"soecadm_demeval","4715a0df000000ac");
				// The status starts as EDIT and drops to VIEW when the permission check fails.
				showParameter.setStatus(OperationStatus.EDIT);
				if(!modifyPerm){
					showParameter.setStatus(OperationStatus.VIEW);
				}
				showParameter.setCaption(caption);
				this.getView().showForm(showParameter);
			}
		}else{
			//跳转测评追踪页面
			// 构造关联单据的基本参数
			caption = ResManager.loadKDString("民主测评-%s","DemEvalBillList_1","sihc-soecadm-formplugin",bill.getString("billno"));
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setFormId("soecadm_evaltracklist");
			showParameter.setPageId(this.getView().getPageId() + "soecadm_evaltracklist" + billId);
			showParameter.setCustomParam("taskid",bill.getLong("evaltask.id"));
			showParameter.setCaption(caption);
			Boolean isFromFlow = (Boolean) this.getView().getFormShowParameter().
					getCustomParam("isFromFlow");
			// A null isFromFlow counts as false. Inside a flow whose grandparent view is
			// soecadm_flowconfirm, the tracking list opens from the great-grandparent view, the
			// grandparent is closed, and the close is sent to the client.
			if(Objects.nonNull(isFromFlow) && isFromFlow){
				String flowPageEntityId = this.getView().getParentView().getParentView().getEntityId();
				if("soecadm_flowconfirm".equals(flowPageEntityId)){
					this.getView().getParentView().getParentView().getParentView().showForm(showParameter);
					this.getView().getParentView().getParentView().close();
					this.getView().sendFormAction(this.getView().getParentView().getParentView());
				}else {
					this.getView().showForm(showParameter);
				}
			}else{
				this.getView().showForm(showParameter);
			}
		}

	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		Boolean isFromTrackPage= (Boolean) this.getView().getFormShowParameter().
				getCustomParam("isTrackDetails");
		// Opened as track details, the list hides its three close buttons.
		if(Objects.nonNull(isFromTrackPage) && isFromTrackPage){
			//根据入口参数控制按钮的显隐
			this.getView().setVisible(Boolean.FALSE,new String[]{"tblclose", "tbl_close", "close"});
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if("close".equals(evt.getOperationKey())){
			IFormView parentView = this.getView().getParentView();
			// Closing the parent view, followed by sendFormAction, closes the hosting page on the
			// client as well, not just this list.
			parentView.close();
			this.getView().sendFormAction(parentView);
		}
	}
}
