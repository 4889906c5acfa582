/*
 * Drives the header area of an appointment/removal registration form by reacting to field edits,
 * F7 employee picks, operations and message-box results, and by filling or clearing person data on
 * the model. For an internal person, the employee pick pulls the person id and the
 * primary-assignment ids from HR services. For an outsider, typing a name plus telephone, or an id
 * card, looks up an earlier registration or an outsider record and copies its fields and
 * attachments into the form. The code's own setValue calls feed back into propertyChanged, so
 * coordination runs through page-cache flags: cache_prefix_* marks a field the code just
 * overwrote, cache_outper_setflag records which lookup last filled the form, and outper/outpername
 * carry data to the confirm callback. All services are static and shared; per-form state lives
 * only in the model and the page cache.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.external.SihcIHRPIPersonService;
import kd.sihc.soebs.business.cadre.file.HspmIdentityServiceImpl;
import kd.sihc.soebs.business.queryservice.AppEdiRecQueryService;
import kd.sihc.soebs.business.queryservice.OuterAppEdiFormQueryService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.application.external.PersonExternalService;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.FormBizChangeUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Header information module plugin of the appointment/removal registration form.
 */
public class AppRemInfoModulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AppRemRegConstants {

    /**
     * Obtained through ServiceFactory and used to load an outsider by id and to look one up by
     * name and telephone. APP_REM_PERSON_EXTERNAL_SERVICE below is a directly constructed instance
     * used only for the id-card lookup.
     */
    private static final AppRemPersonExternalService appRemPersonExternalService = ServiceFactory
        .getService(AppRemPersonExternalService.class);

    /**
     * Form-level helper used to recalculate visibility and mandatory flags, clear person fields,
     * cross-validate cadres and initialise entries.
     */
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);
    /**
     * Looks up earlier registration records by telephone plus name, or by id card.
     */
    private static final OuterAppEdiFormQueryService OUTER_APPEDIFORM_QUERYSERVICE = new OuterAppEdiFormQueryService();

    private static final Log LOG = LogFactory.getLog(AppRemInfoModulePlugin.class);

    /**
     * Reads stored attachment content by path when an outsider's files are copied into temporary
     * files.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * Holds those temporary copies so the attachment panel can reference them by URL.
     */
    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

    /**
     * Resolves the gender, nation and education names stored on registration records to the values
     * this form holds.
     */
    private static final AppEdiRecQueryService APP_EDI_REC_QUERY_SERVICE = new AppEdiRecQueryService();

    private static final AppRemPersonExternalService APP_REM_PERSON_EXTERNAL_SERVICE = new AppRemPersonExternalService();

    /**
     * Decides, for a bill in status A, whether the cadre file is used.
     */
    private static final MotionPreService MOTIONPRE_SERVICE = new MotionPreService();


    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // The cast assumes the employee control is a PersonEdit. The tree form and person entity
        // set here, together with this plugin registered as the before-F7 listener, shape every
        // employee pick.
        final PersonEdit fieldEdit = (PersonEdit)this.getView().getControl("employee");
        fieldEdit.addBeforeF7SelectListener(this);
        fieldEdit.setTreeFormId("soebs_employeetreelist");
        fieldEdit.setPersonEntityName("hrpi_empf7redlistvague");
    }


    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The outsider reference may arrive either as a loaded DynamicObject or as a bare Long id,
        // so both shapes are handled. Any other type, or a lookup that returns null, leaves the
        // outsider fields untouched.
        final Object appRemPer = this.getView().getModel().getDataEntity().get("appremper");
        if(appRemPer != null){
            DynamicObject outPerDynObj = null;
            if(appRemPer instanceof DynamicObject){
                outPerDynObj = appRemPersonExternalService.queryOne(((DynamicObject)appRemPer).getLong("id"));
            }else if(appRemPer instanceof Long){
                outPerDynObj = appRemPersonExternalService.queryOne((Long)appRemPer);
            }
            if(outPerDynObj != null){
                // A null fromField means no field counts as the source, so id card, name,
                // telephone and the other details are all overwritten.
                setOutSidInfo(outPerDynObj, null);
            }
        }
        // The success tip appears only once per page. The custom param is removed and a page-cache
        // marker is written, so a later rebind that finds the marker skips the tip.
        final String isSucess = (String)this.getView().getFormShowParameter().getCustomParam("isSucess");
        final String isSucessCache = this.getView().getPageCache().get("isSucess");

        if(!HRStringUtils.isEmpty(isSucess) && HRStringUtils.isEmpty(isSucessCache)){
            this.getView().showSuccessNotification(ResManager.loadKDString("\u63d0\u4ea4\u6210\u529f\u3002", "AppRemInfoModulePlugin_5", "sihc-soecadm-formplugin"));
            this.getView().getFormShowParameter().getCustomParams().remove("isSucess");
            this.getView().getPageCache().put("isSucess", "isSucess");
        }

        // The value is cast and unboxed directly, so isaddrecord must hold a Boolean at this
        // point.
        final boolean isAddRecord = (boolean)getModel().getValue("isaddrecord");

        if(isAddRecord){
           getView().setVisible(Boolean.FALSE, "motionpre");
        }
        // Bill source 0 hides the motion pre-record field as well, independently of add-record
        // mode.
        final String billSource = (String) getModel().getValue("billsource");
        if (HRStringUtils.equals(billSource,  "0")){
            getView().setVisible(Boolean.FALSE, "motionpre");
        }

        // Once a motion pre-record is linked, the employee and cadre file it came with cannot be
        // changed while editing.
        final OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(status)
            && !HRObjectUtils.isEmpty(this.getModel().getValue("motionpre"))) {
            this.getView().setEnable(Boolean.FALSE, "employee", "cadrefile");
        }

        // New bill: decide whether the cadre file is used
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // isusecadrefile is recomputed on every bind while the status is A, then flagged for that
        // field through FormBizChangeUtils.
        if (dataEntity!=null && "A".equals(dataEntity.getString("appremstatus"))){
            boolean useCadreFile = MOTIONPRE_SERVICE.isUseCadreFile(getView());
            dataEntity.set("isusecadrefile", useCadreFile);
            FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), "isusecadrefile");
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        final String name = evt.getProperty().getName();
        switch(name) {
            // Switching the person source resets everything person-related. appremtype becomes
            // null for source 0 and 1 otherwise; employee, cadre file, name and telephone are
            // cleared; all four entries are emptied; outsider details and the first stored
            // attachment are dropped.
            case "persource":
                this.getView().setVisible(Boolean.FALSE, "emptypromptflex");
                APP_REM_REG_FORM_SERVICE.accRemTypeSetVisMust(this.getView());
                APP_REM_REG_FORM_SERVICE.setIsAcrMustInput(this.getView());
                final String perSource = (String)this.getModel().getValue("persource");
                if("0".equals(perSource)){
                    getModel().setValue("appremtype", null);
                }else{
                    getModel().setValue("appremtype", "1");
                }
                getModel().setValue("employee", null);
                getModel().setValue("cadrefile",null);
                this.getView().getModel().setValue("outpername","");
                this.getView().getModel().setValue("telephone","");
                getModel().deleteEntryData("ientryentity");
                getModel().deleteEntryData("rentryentity");
                getModel().deleteEntryData("aentryentity");
                getModel().deleteEntryData("centryentity");
                this.cleanOutPerInfo();
                this.getView().getModel().setValue("isacrpersonnel", null);
                break;
            case "appremtype":
                // With a motion pre-record linked, a type change only rebuilds the entries for
                // that record, and none of the field clearing below runs.
                if(null != getModel().getValue("motionpre"))  {
                    initEntryWithAppRemTypeForMotionPre();
                    return;
                }
                // The first assignment of a type, whose old value is null, does not wipe the
                // person fields; only a change from an existing value does.
                this.getView().setVisible(Boolean.FALSE, "emptypromptflex");
                // Clear the person related fields
                if (evt.getChangeSet()[0].getOldValue()!=null)
                    APP_REM_REG_FORM_SERVICE.setFieldsNull(this.getView());
                APP_REM_REG_FORM_SERVICE.accAppRemTypeSetVisMust(this.getView());
                APP_REM_REG_FORM_SERVICE.setIsAcrMustInput(this.getView());
                this.getView().getModel().setValue("isacrpersonnel", null);
                this.getView().getModel().setValue("positionchangetype", null);
                this.getModel().setValue("employee",null);
                this.getModel().setValue("cadrefile",null);
                break;
            case "appremmethod":
                // Changing the method recalculates visibility and mandatory flags and drops any
                // post pattern chosen earlier.
                APP_REM_REG_FORM_SERVICE.accAppRemTypeSetVisMust(this.getView());
                this.getModel().setValue("apostpattern",null);
                break;
            case "outpername":
                // Records which field triggered the lookup (1 for name, 2 for telephone) so that
                // confirmCallBack clears the right one on Cancel. A false result clears the field
                // the user just typed.
                getView().getPageCache().put("outpername", "1");
                final boolean nameAccepted = setOutPerInfoWithTelephone();
                if(!nameAccepted){
                    getModel().setValue("outpername", null);
                }
                break;
            case "telephone":
                getView().getPageCache().put("outpername", "2");
                final boolean telephoneAccepted = setOutPerInfoWithTelephone();
                if(!telephoneAccepted){
                    getModel().setValue("telephone", null);
                }
                break;
            case "idcard":
                // The id-card path returns nothing; its checks only show tips and fill fields, and
                // they never undo the typed value.
                setOutPerInfoWithIdCard();
                break;
            case "employee":
                // Fields tied to the previous employee are cleared first, so clearing the employee
                // leaves them empty.
                APP_REM_REG_FORM_SERVICE.setFieldsNull(this.getView());
                DynamicObject perDynObj = this.getView().getModel().getDataEntity().getDynamicObject("employee");
                if (perDynObj != null) {
                    long employeeId = perDynObj.getLong("id");
                    Map<String, Object> employee = PersonExternalService.getEmployee(employeeId);
                    // The returned map is read for person_id. hrperson is written before the
                    // primary assignment is looked up, so it stays set even when that lookup
                    // yields null and the method returns early.
                    Long personId = (Long) employee.get("person_id");
                    // Person and primary assignment information
                    this.getView().getModel().setValue("hrperson", personId);
                    // The primary assignment supplies the company and department employment ids,
                    // which are written to cmpempout and depemp.
                    Map<String, Object> primaryEmp = AppRemHRPIService.getPrimaryEmpposorgrelWithEmployeeId(employeeId);
                    if (primaryEmp == null) {
                        LOG.error("primaryEmp is null");
                        return;
                    }
                    Long cmpEmpId = (Long) primaryEmp.get("cmpemp_id");
                    Long depEmpId = (Long) primaryEmp.get("depemp_id");
                    this.getView().getModel().setValue("cmpempout", cmpEmpId);
                    this.getView().getModel().setValue("depemp", depEmpId);

                    // Cross validation of the cadre category
                    if (APP_REM_REG_FORM_SERVICE.crossValidate(this.getView(), perDynObj, personId, cmpEmpId, depEmpId)) {
                        this.getView().getModel().setValue("employee", null);
                        this.getView().getModel().setValue("cadrefile", null);
                        return;
                    }
                }
                break;
            // Any birthyear edit recomputes the age.
            case "birthyear": setAge(); break;
            default: break;
        }
    }

    @ExcludeGeneratedReport
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        final String resultValue = messageBoxClosedEvent.getResultValue();
        // For the confirm box, Cancel clears whichever field the outpername cache marked: 1 clears
        // the name, any other value clears the telephone. Yes restores the outsider that
        // setOutPerInfoWithTelephone serialized into the outper cache and fills the form from it.
        if("confirm".equals(callBackId) && "Cancel".equals(resultValue)){
            final String outName = getView().getPageCache().get("outpername");
            if("1".equals(outName)){
                this.getView().getModel().setValue("outpername","");
            }else{
                this.getView().getModel().setValue("telephone","");
            }
        }else if("confirm".equals(callBackId) && "Yes".equals(resultValue)){
            final String outPer = getView().getPageCache().get("outper");
            if(StringUtils.isNotEmpty(outPer)){
                final DynamicObject outPerDyn = (DynamicObject) SerializationUtils.deSerializeFromBase64(outPer);
                this.setOutSidInfo(outPerDyn, null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        // && binds tighter than ||, so save and presubmit always run the id-card check, while
        // submit runs it only for person source 1. A failed check cancels the operation.
        if("save".equals(operateKey) || "presubmit".equals(operateKey) ||
                "submit".equals(operateKey) && "1".equals(this.getModel().getValue("persource"))){
            args.setCancel(!checkIdCard());
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Attachments are copied only after a successful operation on an outsider bill (person
        // source 1) whose option carries an outsiders value, taken as the soecs_appremperson
        // record id.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()
            && "1".equals(this.getModel().getValue("persource"))) {
            final AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
            if (source.getOption().containsVariable("outsiders")) {
                final String outsiders = source.getOption().getVariableValue("outsiders");
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecs_appremperson", outsiders, "attachmentpanelap", false);
                // When the outsider record already has attachments, nothing is copied. This early
                // return also skips the updateView for save further down.
                if(!attachments.isEmpty()){
                    return;
                }
                final AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
                final List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                // Each panel entry is rewritten to point at its stored file path and to belong to
                // the outsider record. The URL is decoded once here and again inside
                // getPathfromDownloadUrl. A decoding failure is logged, and the entry is still
                // uploaded with whatever fields were already replaced.
                attachmentData.forEach(attach -> {
                    try {
                        attach.put("lastModified", null);
                        attach.put("url", getPathfromDownloadUrl(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8")));
                        attach.put("entityNum", "soecs_appremperson");
                        attach.put("billPkId", outsiders);
                    } catch (IOException exception) {
                        LOG.info("AppRemRegSubmitOp.afterExecuteOperationTransaction.attachmentData:{}",exception);
                    }
                });
                AttachmentServiceHelper.upload("soecs_appremperson",  outsiders, "attachmentpanelap", attachmentData);
            }
        }
        final AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
        final String operateKey = source.getOperateKey();
        // After save, the whole view is refreshed from the model.
        if("save".equals(operateKey)){
            getView().updateView();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The tree list form is forced for every pick; the filters below are added as custom
        // filters on its query.
        beforeF7SelectEvent.getFormShowParameter().setFormId("soebs_employeetreelist");
        boolean isAddRecord =  (boolean)getModel().getValue("isaddrecord");
        // Outside add-record mode, only current, initialised, active employees are offered, and
        // each must have a current, active assignment and a labour relation class of 1010 or 1020.
        // All conditions are joined with AND.
        if( !isAddRecord ) {
            QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter initFinishFilter = new QFilter("initstatus", "=", "2");
            QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
            QFilter businessStatusFilter = new QFilter("businessstatus", "=", "1");
            QFilter assignmentStatusFilter = new QFilter("hrpi_empposorgrel.businessstatus", "=", "1");
            QFilter assignmentFilter = new QFilter("hrpi_empposorgrel.iscurrentversion", "=", "1");
            assignmentFilter.and("laborreltype.laborreltypecls", "in", new Long[]{1010L,1020L});
            currentFilter.and(initFinishFilter).and(dataStatusFilter);
            currentFilter.and(businessStatusFilter).and(assignmentStatusFilter).and(assignmentFilter);
            beforeF7SelectEvent.addCustomQFilter(currentFilter);
            String appremType = (String)getModel().getValue("appremtype");
            // For types 0 and 2 the list is narrowed further to the ids returned by
            // getCadreEmployeeIds; other types skip this restriction.
            if (HRStringUtils.equals("0", appremType) || HRStringUtils.equals("2", appremType)) {
                // Only cadres can be selected for these registration types
                List<Long> cadreEmployeeIds = AppRemHRPIService.getCadreEmployeeIds();
                QFilter idFilter = new QFilter("id", "in", cadreEmployeeIds);
                beforeF7SelectEvent.addCustomQFilter(idFilter);
            }
        }else {
            // In add-record mode, only the labour relation class condition applies.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("laborreltype.laborreltypecls", "in", new Long[]{1010L,1020L}));
        }
    }

    /**
     * Computes the age from the birth year.
     */
    private void setAge() {
        // A null birth year clears the age. Otherwise the age is the difference of calendar years
        // only, ignoring month and day, so everyone born in the same year shows the same age for
        // the whole current year.
        final Date birthDate = (Date) this.getModel().getValue("birthyear");
        if (birthDate==null) {
            this.getModel().setValue("age", "");
            return;
        }
        final int nowYear = HRDateTimeUtils.getYear(new Date());
        final int birthYear = HRDateTimeUtils.getYear(birthDate);
        this.getModel().setValue("age", nowYear - birthYear);
    }

    /**
     * Handles a name or telephone edit for an outsider, and runs lookups only once both fields are
     * filled. It returns false only when the pair matches an internal person on a bill in status
     * A, which makes propertyChanged clear the edited field; every other path returns true.
     */
    private boolean setOutPerInfoWithTelephone(){
        // The name flag is read before any lookup, but it is consumed further down, only after the
        // internal-person check has run.
        final String outPerNameCache = getView().getPageCache().get("cache_prefix_outpername");
        final String outPerName = this.getView().getModel().getDataEntity().getString("outpername");
        final String telephone = this.getView().getModel().getDataEntity().getString("telephone");

        if(StringUtils.isEmpty(outPerName) || StringUtils.isEmpty(telephone)){
            return true;
        }
        // Left tells whether an internal person matches, and right is the outsider record. The
        // right side is serialized into the page cache for the Yes branch of confirmCallBack.
        final Pair<Boolean, DynamicObject> innerAndOutSid = appRemPersonExternalService.queryWithIsExistInnerPerson(outPerName, telephone);
        final DynamicObject outPerDynObj = innerAndOutSid.getRight();
        final String outPer = SerializationUtils.serializeToBase64(outPerDynObj);
        this.getView().getPageCache().put("outper", outPer);

        final String billStatus = (String)this.getView().getModel().getValue("billstatus");
        if(innerAndOutSid.getLeft() && "A".equals(billStatus)){
            final String format = String.format(Locale.ROOT, ResManager.loadKDString("\u201c%s\u201d\u4e3a\u7ec4\u7ec7\u5185\u4eba\u5458\uff0c\u8bf7\u786e\u8ba4\u59d3\u540d\u6216\u624b\u673a\u53f7\u662f\u5426\u6b63\u786e\u3002", "AppRemInfoModulePlugin_1", "sihc-soecadm-formplugin"), outPerName);
            this.getView().showTipNotification(format);
            return false;
        }

        // A set name or telephone flag means this code just wrote the field, so that flag is
        // consumed and no further lookup runs. The name flag is checked first, and at most one
        // flag is consumed per call.
        if(!StringUtils.isEmpty(outPerNameCache)){
            getView().getPageCache().remove("cache_prefix_outpername");
            return true;
        }

        final String outPerTeleCache = getView().getPageCache().get("cache_prefix_telephone");
        if(!StringUtils.isEmpty(outPerTeleCache)){
            getView().getPageCache().remove("cache_prefix_telephone");
            return true;
        }

        // Existing attachments on attachapprempanelap also stop the lookup, and so does a set-flag
        // of 1, left by an id-card registration fill. Either way, data already present is not
        // overwritten.
        final AttachmentPanel attachmentPanel = this.getControl("attachapprempanelap");
        final List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
        if(!CollectionUtils.isEmpty(attachments)){
            return true;
        }

        final String outSetFlag = this.getView().getPageCache().get("cache_outper_setflag");
        if("1".equals(outSetFlag)){
            return true;
        }

        // outSetFlag was read before setOuterField runs, so the check against 3 below sees the
        // state from before this call. With no matching registration, outsider data is applied but
        // the name and telephone the user typed are kept.
        final DynamicObject ediByTelephone = OUTER_APPEDIFORM_QUERYSERVICE.queryOneByTelName(telephone,outPerName);

        setOuterField(ediByTelephone,"telephone");

        if(HRObjectUtils.isEmpty(ediByTelephone) && !"3".equals(outSetFlag)){
            setOutSidInfo(outPerDynObj, "telephone");
        }
        return true;
    }

    /**
     * Handles an id-card edit. It skips once when this code wrote the id card itself, and ignores
     * empty input. It shows validation tips through checkIdCard without stopping, then fills from
     * a registration matched by id card, or failing that from an outsider record.
     */
    private void setOutPerInfoWithIdCard(){
        final String idCardCache = this.getView().getPageCache().get("cache_prefix_idcard");
        if(!StringUtils.isEmpty(idCardCache)){
            getView().getPageCache().remove("cache_prefix_idcard");
            return;
        }

        final String idCard = this.getView().getModel().getDataEntity().getString("idcard");
        if(HRStringUtils.isEmpty(idCard)){
            return;
        }

        checkIdCard();

        final DynamicObject ediByIdCard = OUTER_APPEDIFORM_QUERYSERVICE.queryOneByIdCard(idCard);
        setOuterField(ediByIdCard,"idcard");
        // The flag is read after setOuterField, so a found registration has already set it to 1. A
        // flag of 2 means the last fill came from a telephone match, and the outsider lookup is
        // then skipped.
        final String outPerSetFlag = this.getView().getPageCache().get("cache_outper_setflag");

        if(HRObjectUtils.isEmpty(ediByIdCard) && !"2".equals(outPerSetFlag)){
            // setOutSidInfo with idcard as the source keeps the typed id card, overwrites name and
            // telephone, and sets the flag to 3. A null result clears the outsider attachment
            // panel instead.
            final DynamicObject oneWithIdCard = APP_REM_PERSON_EXTERNAL_SERVICE.queryOneWithIdCard(idCard);
            setOutSidInfo(oneWithIdCard,"idcard");
        }

    }

    /**
     * Returns true for an empty id card. Otherwise the number must pass validIdentityCardNo with
     * CN01. When a birth year is filled, its four-digit year string must equal the id card's
     * characters at indexes 6 to 9. The number must also not match an internal person. Each
     * failure shows its own tip and returns false.
     */
    private boolean checkIdCard(){
        final String idCard = this.getView().getModel().getDataEntity().getString("idcard");
        if(StringUtils.isEmpty(idCard)){
            return true;
        }
        final Boolean isIdCard = new HspmIdentityServiceImpl().validIdentityCardNo(null, "CN01", idCard);
        if(isIdCard){
            if(!ObjectUtils.isEmpty(this.getView().getModel().getValue("birthyear"))){
                final Date birthDate = (Date) this.getView().getModel().getValue("birthyear");
                final String birDateStr = String.valueOf(HRDateTimeUtils.getYear(birthDate));
                if(!birDateStr.equals(idCard.substring(6, 10))){
                    this.getView().showTipNotification(ResManager.loadKDString("\u201c\u8eab\u4efd\u8bc1\u53f7\u201d\u7684\u201c\u5e74\u4efd\u201d\u4e0e\u201c\u51fa\u751f\u5e74\u4efd\u201d\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u586b\u5199\u3002", "AppRemInfoModulePlugin_8", "sihc-soecadm-formplugin"));
                    return false;
                }
            }
            final boolean personCheck = SihcIHRPIPersonService.checkPersonInfo(idCard, null, null);
            if(personCheck){
                this.getView().showTipNotification(ResManager.loadKDString("\u8eab\u4efd\u8bc1\u53f7\u4e0e\u5185\u90e8\u4eba\u5458\u91cd\u590d\uff0c\u8bf7\u786e\u8ba4\u8eab\u4efd\u8bc1\u53f7\u662f\u5426\u6b63\u786e\u3002", "AppRemInfoModulePlugin_6", "sihc-soecadm-formplugin"));
                return false;
            }
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("\u8eab\u4efd\u8bc1\u53f7\u683c\u5f0f\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u586b\u5199\u3002", "AppRemInfoModulePlugin_7", "sihc-soecadm-formplugin"));
        return false;
    }

    /**
     * Does nothing for an empty record. Coming from the id card, it fills name and telephone and
     * sets flag 1; coming from the telephone, it fills the id card and sets flag 2. Before each
     * write, a current value that differs raises the matching cache_prefix flag, so the change
     * event that follows is skipped.
     */
    private void setOuterField(final DynamicObject appEdiDyn, final String fromField){
        LOG.info("setOuterField fromField:{}", fromField);
        if(!HRObjectUtils.isEmpty(appEdiDyn)){
            if("idcard".equals(fromField)){
                if(!HRStringUtils.equals((String)appEdiDyn.get("username"), (String)getView().getModel().getValue("outpername"))){
                    getView().getPageCache().put("cache_prefix_outpername", "1");
                }
                if(!HRStringUtils.equals((String)appEdiDyn.get("telephone"), (String)getView().getModel().getValue("telephone"))){
                    getView().getPageCache().put("cache_prefix_telephone", "1");
                }
                getView().getModel().setValue("outpername",appEdiDyn.get("username"));
                getView().getModel().setValue("telephone",appEdiDyn.get("telephone"));
                getView().getPageCache().put("cache_outper_setflag", "1");
            }else{
                if(!HRStringUtils.equals((String)appEdiDyn.get("idcard"), (String)getView().getModel().getValue("idcard"))){
                    getView().getPageCache().put("cache_prefix_idcard", "1");
                }
                getView().getModel().setValue("idcard",appEdiDyn.get("idcard"));
                getView().getPageCache().put("cache_outper_setflag", "2");
            }
            // Gender, nation and education are stored as names on the record and resolved to form
            // values through AppEdiRecQueryService.
            getView().getModel().setValue("gender",APP_EDI_REC_QUERY_SERVICE.queryGenderByName((String)appEdiDyn.get("gender")));
            getView().getModel().setValue("nation",APP_EDI_REC_QUERY_SERVICE.queryNationByName((String)appEdiDyn.get("nation")));
            try{
                // birthdate is parsed with the pattern yyyyMM, four year digits followed by two
                // month digits. A value that fails to parse is logged and leaves birthyear as it
                // was.
                final Date birthYearDate = HRDateTimeUtils.parseDate((String)appEdiDyn.get("birthdate"),"yyyyMM");
                getView().getModel().setValue("birthyear",birthYearDate);
            }catch(Exception exception){
                LOG.warn("birthdate is wrong:{}",appEdiDyn.get("birthdate"));
            }
            // Education is replaced only when the record has a full-time education value.
            if(!HRObjectUtils.isEmpty(appEdiDyn.get("fulltimedu"))){
                getView().getModel().setValue("higedu",APP_EDI_REC_QUERY_SERVICE.queryHighEduByName((String)appEdiDyn.get("fulltimedu")));
            }
        }
    }

    /**
     * Clears the outsider detail fields and re-enables them for input. Of the attachments on
     * attachapprempanelap, only the first is removed, both from storage under this bill's id and
     * from the panel.
     */
    private void cleanOutPerInfo() {
        getView().getModel().setValue("comname","");
        getView().getModel().setValue("gender","");
        getView().getModel().setValue("birthyear","");
        getView().getModel().setValue("age","");
        getView().getModel().setValue("nation","");
        getView().getModel().setValue("higedu","");
        getView().getModel().setValue("idcard","");
        this.getView().setEnable(Boolean.TRUE, "outpername", "idcard","gender","birthyear","nation","higedu");
        final AttachmentPanel attachmentPanel = this.getControl("attachapprempanelap");
        final List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
        if(!CollectionUtils.isEmpty(attachments)){
            AttachmentServiceHelper.remove("soecadm_appremreg", getModel().getValue("id"), attachments.get(0).get("uid"));
            attachmentPanel.remove(attachments.get(0));
        }
    }

    /**
     * fromField names the field the user just typed, and that field is left alone: idcard keeps
     * the id card, while telephone keeps both name and telephone. Each overwritten field whose
     * value actually changes gets its cache_prefix flag, so the echoing change event is skipped.
     */
    private void setOutSidInfo(final DynamicObject outPerDynObj, final String fromField){
        if(outPerDynObj != null){
            if(!"idcard".equals(fromField)){
                if(!HRObjectUtils.equals(getView().getModel().getValue("idcard"), outPerDynObj.get("idcard"))){
                    getView().getPageCache().put("cache_prefix_idcard", "1");
                }
                getView().getModel().setValue("idcard",outPerDynObj.get("idcard"));
            }
            if(!"telephone".equals(fromField)){
                if(!HRObjectUtils.equals(getView().getModel().getValue("outpername"), outPerDynObj.get("name"))){
                    getView().getPageCache().put("cache_prefix_outpername", "1");
                }
                if(!HRObjectUtils.equals(getView().getModel().getValue("telephone"), outPerDynObj.get("telephone"))){
                    getView().getPageCache().put("cache_prefix_telephone", "1");
                }
                getView().getModel().setValue("outpername",outPerDynObj.get("name"));
                getView().getModel().setValue("telephone",outPerDynObj.get("telephone"));
            }
            // Flag 3 marks an id-card-driven fill from an outsider record, and it makes
            // setOutPerInfoWithTelephone skip its own outsider fill.
            if ("idcard".equals(fromField)) {
                getView().getPageCache().put("cache_outper_setflag", "3");
            }
            getView().getModel().setValue("comname",outPerDynObj.get("comname"));
            getView().getModel().setValue("gender",outPerDynObj.get("gender"));
            getView().getModel().setValue("birthyear",outPerDynObj.get("birthyear"));
            getView().getModel().setValue("age",outPerDynObj.get("age"));
            getView().getModel().setValue("nation",outPerDynObj.get("nation"));
            getView().getModel().setValue("higedu",outPerDynObj.get("higedu"));
            final AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
            // Attachments are pulled from the outsider only while the panel is still empty, so
            // files the user uploaded are kept.
            if(attachmentPanel.getAttachmentData().isEmpty()){
                setOutSideAttachmentPanel(outPerDynObj);
            }
        }else{
            // Without an outsider, every panel attachment is dropped, and the panel stays editable
            // except in view status.
            final AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
            final List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            for (Map<String, Object> attachmentDatum : attachmentData) {
                attachmentPanel.remove(attachmentDatum);
            }
            final OperationStatus status = this.getView().getFormShowParameter().getStatus();
            this.getView().setEnable(!OperationStatus.VIEW.equals(status), "attachmentpanelap");
        }
    }

    @ExcludeGeneratedReport
    private void setOutSideAttachmentPanel(final DynamicObject outPerDynObj) {
        // When the outsider has no stored attachments, the panel is emptied and unlocked for
        // uploads. Otherwise each stored file is copied to a temporary URL, the copies are
        // uploaded to the panel, and the panel is locked. The panel is refreshed in every case.
        if(outPerDynObj != null) {
            final List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecs_appremperson", outPerDynObj.getPkValue(), "attachmentpanelap", false);
            if (attachments.isEmpty()) {
                final AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
                final List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                for (Map<String, Object> attachmentDatum : attachmentData) {
                    attachmentPanel.remove(attachmentDatum);
                }
                getView().setEnable(true, "attachmentpanelap");
            } else {
                final AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
                final List<Map<String, Object>> newAttachments = new ArrayList<>(attachments.size());
                for (Map<String, Object> attachment : attachments) {
                    final Map<String, Object> newAttachment = new HashMap<>(16);
                    final String url = (String) attachment.get("url");
                    String name = (String) attachment.get("name");
                    final String tempUrl = saveAsTempFile(url, name);
                    newAttachment.put("url", tempUrl);
                    // The uid takes the form rc-upload-<millis>-<n>, with n from 0 to 99.
                    // entityNum is set to this form's entity and billPkId to 0, rather than to the
                    // outsider record.
                    newAttachment.put("uid", "rc-upload-" + System.currentTimeMillis() + "-" + new SecureRandom().nextInt(100));
                    newAttachment.put("name", name);
                    newAttachment.put("size", attachment.get("size"));
                    newAttachment.put("status", attachment.get("status"));
                    newAttachment.put("entityNum", this.getView().getEntityId());
                    newAttachment.put("billPkId", "0");
                    newAttachments.add(newAttachment);
                }
                attachmentPanel.upload(newAttachments);
                getView().setEnable(false, "attachmentpanelap");
            }
        }
        getView().updateView("attachmentpanelap");
    }

    @ExcludeGeneratedReport
    private String saveAsTempFile(final String url, final String name){
        // The URL must contain download.do?path=, and the text after it is used as the storage
        // path. The stream is saved into the temp cache with the timeout argument 7200 and then
        // closed. The returned relative URL is then prefixed with the client context path, with a
        // slash added when the path lacks one.
        final String path = url.split("download.do\\?path=")[1];
        String tempUrl;
        try (InputStream inputStream = fileService.getInputStream(path)) {
            tempUrl = tempFileCache.saveAsUrl(name, inputStream, 7200);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        String address = RequestContext.get().getClientFullContextPath();
        if(!address.endsWith("/")){
            address += "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }

    @ExcludeGeneratedReport
    private String getPathfromDownloadUrl(String url) throws IOException {
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, "UTF-8");
        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * Clears the employee and cadre file fields.
     */
    private void showIsCadreErrors(final String appremType) {
        getModel().setValue("employee", null);
        getModel().setValue("cadrefile",null);
    }

    /**
     * Runs only when a motion pre-record is linked. For type 0 the employee must already be set,
     * because its id is read without a null check.
     */
    private void initEntryWithAppRemTypeForMotionPre(){
        if ("0".equals(getModel().getValue("appremtype"))) {
            final DynamicObject employee = (DynamicObject) getModel().getValue("employee");
            final Pair<Boolean, Boolean> cadreWithCadreFile = PersonExternalService.isCadreWithCadreFile(employee.getLong("id"));
            // Left tells whether the employee is a cadre, and right whether the current user may
            // manage that cadre. Either failure shows a tip, falls back to type 1 and flags that
            // field through FormBizChangeUtils.
            if (!cadreWithCadreFile.getLeft()) {
                // The person is not a cadre
                this.getView().showTipNotification(ResManager.loadKDString("\u5f85\u4efb\u514d\u4eba\u5458\u4e0d\u662f\u5e72\u90e8\uff0c\u4e0d\u80fd\u505a\u514d\u804c\u767b\u8bb0\u3002", "AppRemInfoModulePlugin_9", "sihc-soecadm-formplugin"));
                getView().getModel().setValue("appremtype", "1");
                FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), "appremtype");
                return;
            }
            if (!cadreWithCadreFile.getRight()) {
                // No cadre management permission for the cadre
                this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u8be5\u5e72\u90e8\u7684\u5e72\u90e8\u7ba1\u7406\u6743\u7ec4\u7ec7\u6743\u9650\uff0c\u65e0\u6cd5\u64cd\u4f5c\u514d\u804c\u767b\u8bb0\u3002", "AppRemInfoModulePlugin_10", "sihc-soecadm-formplugin"));
                getView().getModel().setValue("appremtype", "1");
                FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), "appremtype");
                return;
            }

            // When both checks pass, isacrpersonnel is cleared and hidden, and the form service
            // initialises the entries with its flag set to true.
            getView().getModel().setValue("isacrpersonnel", null);
            getView().setVisible(Boolean.FALSE, "isacrpersonnel");
            FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), "isacrpersonnel");
            // Validation passed: initialise the entry data
            APP_REM_REG_FORM_SERVICE.accAppRemTypeSetVisMust(this.getView());
            APP_REM_REG_FORM_SERVICE.initEntryEntity(this.getView(), true);
        }else if ("1".equals(getModel().getValue("appremtype"))){
            APP_REM_REG_FORM_SERVICE.accAppRemTypeSetVisMust(this.getView());
            getView().setVisible(Boolean.TRUE, "isacrpersonnel");
            DynamicObjectCollection rEntryEntity = getView().getModel().getDataEntity(true).getDynamicObjectCollection("rentryentity");
            if(!CollectionUtils.isEmpty(rEntryEntity)){
                getView().getModel().deleteEntryData("rentryentity");
            }

        }
    }
}
