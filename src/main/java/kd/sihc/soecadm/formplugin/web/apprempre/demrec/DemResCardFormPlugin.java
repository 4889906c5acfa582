/*
 * Drives a form whose entry grid "rrecsubentry" lists recommended persons. Before binding,
 * MotionPreService sets the visibility of the process column and folds the entry. When the form is
 * opened with "openfromrec", each row's conclusion is locked and, in edit mode, batch fill is
 * hidden. The "risprocess" item of the operation column is hidden and locked on rows whose flag is
 * false. Running that item fetches process info for the current row's employee and shows it in a
 * modal tip form. The "btn_up" and "btn_down" buttons show and hide a flex panel.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.common.constants.demrecpre.DemRecPreConstants;

public class DemResCardFormPlugin extends AbstractFormPlugin implements DemRecPreConstants {
	/**
	 * This ServiceFactory comes from the soebs package, and the static instance is shared by all
	 * forms.
	 */
	private static final MotionPreService MOTIONPRE_SERVICE =  ServiceFactory.getService(MotionPreService.class);
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// Registering both buttons is what routes their clicks to click().
		addClickListeners("btn_up","btn_down");
	}


	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		MOTIONPRE_SERVICE.checkAndSetVisibleWithProcess(this.getView(), "rrecsubentry", "risprocess",true);
		MOTIONPRE_SERVICE.initEntryFold("0","rrecsubentry",this.getView());
		initPageWithRec();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		// Only "resbatchfill" is intercepted, and opening the batch-fill page is handed to
		// MotionPreService with the event args and key.
		if(HRStringUtils.equals(key,"resbatchfill")){
			MOTIONPRE_SERVICE.openBatchFillPage(this.getView(), args, key);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		if(HRStringUtils.equals(key,"risprocess")){
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("rrecsubentry");
			// The entry row at the current index is the person the operation was run on.
			DynamicObject dynamicObject = this.getModel().getDataEntity(true).getDynamicObjectCollection("rrecsubentry").get(entryCurrentRowIndex);
			Long employeeId = dynamicObject.getLong("rappremperson.employee.id");
			// The process info is looked up through the parent view under "processData", and an
			// empty result opens no tip form.
			String processInfo = MOTIONPRE_SERVICE.getProcessByPageCaheOrQuery(this.getView().getParentView(), "processData", employeeId,"soecadm_demrecpre");
			if(HRStringUtils.isNotEmpty(processInfo)){
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("soecadm_processingtip");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setCustomParam("processInfo",processInfo);
				this.getView().showForm(parameter);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// The two buttons swap visibility, so only one shows at a time: down shows the panel and
		// up hides it.
		if ("btn_down".equals(key)) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"btn_up"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"btn_down"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"perenrtyflex"});

		} else if ("btn_up".equals(key)) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"btn_up"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"btn_down"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"perenrtyflex"});
		}
	}
	@Override
	public void initialize() {
		super.initialize();
		EntryGrid entryGrid = this.getControl("rrecsubentry");
		entryGrid.addPackageDataListener(pkEvent -> {
			// The listener runs for every packaged cell but changes only the "operationprocess"
			// operation column.
			if(pkEvent.getSource() instanceof OperationColumn){
				if("operationprocess".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())){
					List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
					for (OperationColItem operationColItem:operationColItems) {
						if("risprocess".equalsIgnoreCase(operationColItem.getOperationKey())
								&& !pkEvent.getRowData().getBoolean("risprocess")){
							operationColItem.setVisible(false);
							operationColItem.setLocked(true);
						}
					}
				}
			}
		});
	}

	private void initPageWithRec(){
		// Any non-null "openfromrec" value triggers the locking, whatever the value is.
		Object customParam = this.getView().getFormShowParameter().getCustomParam("openfromrec");
		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		if(customParam != null){
			DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("rrecsubentry");
			int size = dynamicObjectCollection.size();
			// The conclusion is disabled per row index, for the rows present when binding runs.
			for(int index = 0;index < size; index ++){
				this.getView().setEnable(Boolean.FALSE, index ,new String[]{"conclusion"});
			}
		}
		// Batch fill is hidden only when the form is both opened from recommendation and in EDIT
		// status.
		if(customParam != null && OperationStatus.EDIT.equals(operationStatus)){
			this.getView().setVisible(Boolean.FALSE,new String[]{"resbatchfill"});
		}

	}
}
