/*
 * Registers an outside person on a form from an uploaded lrmx attachment. registerListener
 * attaches the plugin to the attachment panel. afterUpload checks the file type and builds a
 * Person from the file URL. It rejects anyone already found as an internal person by ID card, or
 * by name plus telephone, and then fills and validates the form fields through
 * checkAndSetOutPersonInfo. While an attachment is present the LOCK_FIELDS are disabled, and
 * afterRemove re-enables and clears them. The parsed person is stored as JSON in the soecadm app
 * cache under "personCache" plus the bill number, the same key afterRemove deletes.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;
import kd.sihc.soebs.business.application.external.SihcIHRPIPersonService;
import kd.sihc.soebs.business.domain.appointeditor.AppointExternalService;
import kd.sihc.soebs.business.formservice.AppEdiFormService;
import kd.sihc.soebs.business.queryservice.AppEdiRecQueryService;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.CommonErrorMsgUtils;
import kd.sihc.soecadm.common.utils.GenerateFormShowParamUtils;

import org.apache.commons.lang3.tuple.Pair;

public class AppRemOutPerAppEdiRecordPlugin extends HRDynamicFormBasePlugin implements AppRemRegConstants, UploadListener {
    private static final Log LOG = LogFactory.getLog(AppRemOutPerAppEdiRecordPlugin.class);
    /**
     * Identity fields that are filled from the lrmx file and kept read-only while an attachment is
     * present.
     */
    private static final String[] LOCK_FIELDS = {"outpername", "idcard", "gender", "birthyear", "nation", "higedu"};
    private static final AppEdiFormService APP_EDI_FORM_SERVICE = new AppEdiFormService();
    private static final AppEdiRecQueryService APP_EDI_REC_QUERY_SERVICE = new AppEdiRecQueryService();
    private static final AppRemPersonExternalService APPREM_PERSON_EXTERNAL_SERVICE = new AppRemPersonExternalService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration neither afterUpload nor afterRemove would be called for the
        // attachment panel.
        AttachmentPanel attachmentPanel = getView().getControl("attachapprempanelap");
        attachmentPanel.addUploadListener(this);
    }


    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // When an existing bill is opened for editing with attachments already uploaded, the
        // identity fields are locked again so they match the attached file.
        if (OperationStatus.EDIT.equals(status)) {
            AttachmentPanel attachmentPanel = getControl("attachapprempanelap");
            List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
            if (!CollectionUtils.isEmpty(attachments)) {
                getView().setEnable(Boolean.FALSE, LOCK_FIELDS);
            }
            getView().updateView("attachapprempanelap");
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        try {
            // Only the first uploaded file is handled; its map carries the "url" and "name"
            // entries read below.
            Map<String, Object> map = (Map<String, Object>) evt.getUrls()[0];
            String url = (String) map.get("url");
            Object fileName = map.get("name");
            if (!ObjectUtils.isEmpty(fileName)) {
                String name = String.valueOf(fileName);
                // The text after the last dot is the extension: "a.b.lrmx" gives "lrmx". A name
                // with no dot gives lastIndexOf -1, so the whole name is compared and rejected.
                // The comparison is case-sensitive, so "X.LRMX" is also rejected.
                String extensionName = name.substring(name.lastIndexOf('.') + 1);
                if (!"lrmx".equals(extensionName)) {
                    getView().showTipNotification(ResManager.loadKDString("仅支持lrmx格式的文件导入。", "AppRemOutPerAppEdiRecordPlugin_8", "sihc-soebs-formplugin",
                            new Object[0]));
                    return;
                }
            }
            // Fields are locked before parsing. If a later check returns early, they stay locked
            // until the attachment is removed.
            if (HRStringUtils.isNotEmpty(url)) {
                getView().setEnable(Boolean.FALSE, LOCK_FIELDS);
                Person person = APP_EDI_FORM_SERVICE.buildPersonObj(url);
                if (person != null) {
                    // Name and ID card are both required, because the internal-person checks below
                    // depend on them.
                    if (HRStringUtils.isEmpty(person.getXingMing()) || HRStringUtils.isEmpty(person.getShenFenZheng())) {
                        getView()
                                .showTipNotification(ResManager.loadKDString("请在lrmx附件中补充“姓名或身份证号”，重新导入。", "AppRemOutPerAppEdiRecordPlugin_5",
                                        "sihc-soecadm-formplugin", new Object[0]));
                        return;
                    }
                    // 身份证是否已存在人员信息主集
                    String idCardStr = person.getShenFenZheng();
                    if (!HRStringUtils.isEmpty(idCardStr)) {
                        // Only the ID card is passed; a true result stops the import with a
                        // message naming the person.
                        boolean checkPersonInfo = SihcIHRPIPersonService.checkPersonInfo(idCardStr, null, null);

                        if (checkPersonInfo) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("“%s”已是内部人员，无法导入外部人员任免审批表。", "AppRemOutPerAppEdiRecordPlugin_6", "sihc-soecadm-formplugin",
                                            new Object[]{person.getXingMing()}));
                            return;
                        }
                    }

                    String telephone = (String)this.getModel().getValue("telephone");

                    // The name-plus-telephone check runs only when a telephone has already been
                    // entered on the form; the left value of the pair tells whether an internal
                    // person matched.
                    if (!HRStringUtils.isEmpty(telephone)) {
                        Pair<Boolean, DynamicObject> innerAndOutSid = APPREM_PERSON_EXTERNAL_SERVICE.queryWithIsExistInnerPerson(person.getXingMing(), telephone);
                        if (innerAndOutSid.getLeft()) {
                            String format = String.format(Locale.ROOT, ResManager.loadKDString("“%s”已是内部人员，无法导入外部人员任免审批表。", "AppRemOutPerAppEdiRecordPlugin_6",
                                    "sihc-soecadm-formplugin", new Object[0]), person.getXingMing());
                            getView().showTipNotification(format);
                            return;
                        }
                    }
                    // 校验数据
                    List<String> errorMsgList = checkAndSetOutPersonInfo(person);
                    // A single validation error is shown as a tip. Two or more are shown together
                    // in an operation-result form under a failure title. In both cases the person
                    // is still cached below.
                    if (1 == errorMsgList.size()) {
                        getView().showTipNotification(errorMsgList.get(0));
                    } else if (errorMsgList.size() > 1) {
                        String titleMessage =
                                CommonErrorMsgUtils.getFailMsg(
                                        ResManager.loadKDString("导入任免审批表", "AppRemOutPerAppEdiRecordPlugin_7", "sihc-soecadm-formplugin", new Object[0]));
                        final FormShowParameter showParameter =
                                GenerateFormShowParamUtils.generateBosOperationResultFormShowParam(titleMessage, errorMsgList, false);
                        getView().showForm(showParameter);
                    }

                    // Shared with afterRemove: the key "personCache" + billno must be built the
                    // same way in both places. A null bill number becomes the text "null" in both.
                    IHRAppCache appCache = HRAppCache.get("soecadm");
                    String personString = SerializationUtils.toJsonString(person);
                    String billNo = (String) getModel().getValue("billno");
                    //使用人员缓存(任免审批表中的人员缓存)
                    appCache.put("personCache" + billNo, personString);


                }
            }
        } catch (Exception exception) {
            // Any exception, including a failed cast of the upload data or an unreadable file, is
            // logged and the import is shown as failed; fields may already be locked until the
            // attachment is removed.
            LOG.error("afterUpload error :", exception);
            getView().showErrorNotification(CommonErrorMsgUtils.getFailMsg(
                    ResManager.loadKDString("导入任免审批表", "AppRemOutPerAppEdiRecordPlugin_7", "sihc-soecadm-formplugin", new Object[0])));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        // Unlocks and blanks every field the upload may have filled, plus age, comname and
        // telephone, so a new file can be imported from an empty state.
        getView().setEnable(Boolean.TRUE, LOCK_FIELDS);
        getView().getModel().setValue("comname", "");
        getView().getModel().setValue("gender", "");
        getView().getModel().setValue("birthyear", "");
        getView().getModel().setValue("age", "");
        getView().getModel().setValue("nation", "");
        getView().getModel().setValue("higedu", "");
        getView().getModel().setValue("idcard", "");
        getView().getModel().setValue("outpername", "");
        getView().getModel().setValue("telephone", "");
        IHRAppCache appCache = HRAppCache.get("soecadm");
        appCache.remove("personCache" + getModel().getValue("billno"));
    }

    /**
     * Copies each value parsed from the lrmx Person into the model and collects one message per
     * value that fails validation. Values that fail are left unset. Empty optional values, such as
     * ID card, gender, nation and education, are skipped without a message.
     */
    private List<String> checkAndSetOutPersonInfo(final Person person) {
        List<String> errorMsgList = new ArrayList<>();
        String outPerNameStr = person.getXingMing();
        // A marker for the outpername field is put in the page cache before the value is set, so
        // it is already there when the model change happens; the idcard marker below follows the
        // same order.
        getView().getPageCache().put("cache_prefix_outpername", "1");
        getModel().setValue("outpername", outPerNameStr);
        String idCardStr = person.getShenFenZheng();
        if (HRStringUtils.isNotEmpty(idCardStr)) {
            // An ID card that fails validation is not written to the model and adds a format error
            // instead.
            if (AppointExternalService.validateIdNumber(idCardStr)) {
                getView().getPageCache().put("cache_prefix_idcard", "1");
                getModel().setValue("idcard", idCardStr);
            } else {
                errorMsgList.add(ResManager.loadKDString("“身份证号”格式有误，请修改lrmx附件的“身份证号”，重新上传。", "AppRemOutPerAppEdiRecordPlugin_0",
                        "sihc-soecadm-formplugin", new Object[0]));
            }
        }
        String genderStr = person.getXingBie();
        if (HRStringUtils.isNotEmpty(genderStr)) {
            // Gender, nation and education are matched by their display name to base-data objects;
            // a name with no match gives an empty result and an error message.
            DynamicObject genderByName = APP_EDI_REC_QUERY_SERVICE.queryGenderByName(genderStr);
            if (!HRObjectUtils.isEmpty(genderByName)) {
                getModel().setValue("gender", genderByName);
            } else {
                errorMsgList.add(ResManager.loadKDString("“性别”格式有误，请修改lrmx附件的“性别”后，重新上传。", "AppRemOutPerAppEdiRecordPlugin_1",
                        "sihc-soecadm-formplugin", new Object[0]));
            }
        }
        String birthYearStr = person.getChuShengNianYue();
        try {
            // Unlike the other values there is no emptiness check here. The text must parse as
            // yyyyMM, so "198507" is stored as a July 1985 date, and any parse exception becomes
            // the birth-date error.
            Date birthYearDate = HRDateTimeUtils.parseDate(birthYearStr, "yyyyMM");
            getModel().setValue("birthyear", birthYearDate);
        } catch (Exception exception) {
            LOG.warn("person.getChuShengNianYue birthYearStr data is wrong:{}", birthYearStr);
            errorMsgList.add(ResManager.loadKDString("“出生年月”格式有误，请修改lrmx附件的“出生年月”，重新上传。", "AppRemOutPerAppEdiRecordPlugin_2",
                    "sihc-soecadm-formplugin", new Object[0]));
        }
        String nationStr = person.getMinZu();
        if (HRStringUtils.isNotEmpty(nationStr)) {
            DynamicObject nationByName = APP_EDI_REC_QUERY_SERVICE.queryNationByName(nationStr);
            if (!HRObjectUtils.isEmpty(nationByName)) {
                getModel().setValue("nation", nationByName);
            } else {
                errorMsgList
                        .add(ResManager.loadKDString("“民族”格式有误，请修改lrmx附件的民族，重新上传。", "AppRemOutPerAppEdiRecordPlugin_3", "sihc-soecadm-formplugin", new Object[0]));
            }
        }
        String qrzEduStr = person.getQuanRiZhiJiaoYu_XueLi();
        if (HRStringUtils.isNotEmpty(qrzEduStr)) {
            DynamicObject highEduByName = APP_EDI_REC_QUERY_SERVICE.queryHighEduByName(qrzEduStr);
            if (!HRObjectUtils.isEmpty(highEduByName)) {
                getModel().setValue("higedu", highEduByName);
            } else {
                errorMsgList
                        .add(ResManager.loadKDString("“学历”格式有误，请修改lrmx附件的学历，重新上传。", "AppRemOutPerAppEdiRecordPlugin_4", "sihc-soecadm-formplugin", new Object[0]));
            }
        }
        // The list is empty when every supplied value was accepted.
        return errorMsgList;
    }
}
