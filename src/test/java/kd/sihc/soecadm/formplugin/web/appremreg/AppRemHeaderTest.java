/*
 * Drives the registration form header through scripted scenarios. Each test builds a string of
 * steps, and run splices it into one fixed JSON scenario holding employees, persons, cadre files,
 * config and four registrations. Host.run replays the scenario and returns a log of UI effects.
 * Assertions pick log lines by prefix with lines and compare their text and order, so each
 * expected list depends on both the fixture data and the step order. The tests cover opening,
 * switching the person source, removal checks, the employee picker, outside-person lookup, ID card
 * checks, attachments and the locked view of a submitted bill.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class AppRemHeaderTest {

    /** Employee 501 (internal person 601, a cadre), outside person 1001, an earlier approval form of Zhao,
     *  registration 1 (a draft for an internal person) and 2 (submitted, for outside person 1001). */
    private static List<String> run(String steps) {
        // The text block's only placeholder is the steps array, so every test shares this data.
        // The expectations rely on user 7 holding organisation 31 only: cadre 503's file is in org
        // 31, while cadre 501's file is in org 32, and employee 502 has no cadre file at all.
        return Host.run("""
                {"user": 7, "permissions": {"orgs": [31]}, "data": {
                 "hrpi_employee": [{"id": 501, "name": "Li", "person": {"id": 601}}, {"id": 503, "name": "Zhou", "person": {"id": 603}}],
                 "hrpi_person": [{"id": 601, "name": "Li", "phone": "13900000000", "idcard": "110101199003071233"}],
                 "hrpi_empposorgrel": [{"id": 701, "employee": 501, "isprimary": "1", "businessstatus": "1",
                  "cmpemp": {"id": 801}, "depemp": {"id": 901}}, {"id": 703, "employee": 503, "isprimary": "1", "businessstatus": "1",
                  "postype": {"id": 1010}, "adminorg": {"id": 31}, "apositiontype": "1", "position": {"id": 71, "name": "Head"}}],
                 "hbss_postype": [{"id": 1010, "enable": "1"}],
                 "soecs_cadrefile": [{"id": 1101, "employee": {"id": 501}, "org": {"id": 32}}, {"id": 1103, "employee": {"id": 503}, "org": {"id": 31}}],
                 "soecs_appremperson": [{"id": 1001, "name": "Out", "telephone": "13800000000", "idcard": "110101198001011232",
                  "comname": "ACME", "age": 44}],
                 "soebs_appediform": [{"username": "Zhao", "telephone": "13700000000", "idcard": "110101198501011239",
                  "gender": "男", "birthdate": "198501"}],
                 "hbss_sex": [{"id": 1, "name": "男"}],
                 "soecadm_appconfig": [{"enable": "1", "usecadrefile": true}],
                 "soecadm_appremreg": [{"id": 1, "billno": "RM-1", "persource": "0", "appremtype": "1", "motionpre": {"id": 5},
                   "employee": {"id": 502, "name": "Wu"}},
                  {"id": 3, "billno": "RM-3", "persource": "0", "appremtype": "1", "motionpre": {"id": 5},
                   "employee": {"id": 501, "name": "Li", "person": {"id": 601}}},
                  {"id": 4, "persource": "0", "appremtype": "2", "motionpre": {"id": 5}, "rentryentity": [{"rempposorgrelid": 703}],
                   "employee": {"id": 503, "name": "Zhou", "person": {"id": 603}}},
                  {"id": 2, "billno": "RM-2", "billstatus": "B", "appremstatus": "B", "persource": "1", "appremtype": "1",
                   "appremper": {"id": 1001, "name": "Out"}, "centryentity": [{}]}]},
                 "steps": [%s]}
                """.formatted(steps));
    }

    /**
     * DRAFT opens registration 1 in edit mode and leaves its step object unclosed, so each caller
     * appends either "}" or extra keys such as params before closing it.
     */
    private static final String DRAFT = "{\"open\": \"soecadm_appremreg\", \"status\": \"EDIT\", \"pk\": 1";

    @Test
    void headerPreparesItselfOnOpen() {
        // Opening with isSucess=1 must log the submit-success message, and the refresh and save
        // steps follow it. subList(0, 3) checks only the first three matching lines, because later
        // steps may log more.
        List<String> log = run(DRAFT + ", \"params\": {\"isSucess\": \"1\"}}, {\"operate\": \"refresh\"}, {\"operate\": \"save\"}");
        assertEquals(List.of("success: 提交成功。", "enable employee: false", "enable cadrefile: false"),
                lines(log, "success", "enable employee", "enable cadrefile").subList(0, 3));
        // The first change logged on the registration must carry the config's usecadrefile=true as
        // isusecadrefile.
        assertTrue(lines(log, "changed soecadm_appremreg").get(0).contains("isusecadrefile=true"));
        // The replace swaps the params object for status ADDNEW, so this run opens a new
        // registration with no pk.
        log = run("{\"open\": \"soecadm_appremreg\", \"params\": {\"isaddrecord\": true}}".replace(
                "\"params\": {\"isaddrecord\": true}", "\"status\": \"ADDNEW\""));
        // Both conditions must hold together: the motion field is never hidden, and no licence
        // prompt is shown.
        assertTrue(!log.contains("visible motionpre: false") && lines(log, "show soebs_certprompt").isEmpty(),
                "a new bill from a motion keeps its motion field, and the refused licence answer shows no prompt");
    }

    @Test
    void switchingPersonSourceTypeOrMethodReLaysTheHeader() {
        // The steps set the source to outside (1), then method 2, employee 501 and finally type 0.
        List<String> log = run("{\"open\": \"soecadm_appremreg\"}, {\"set\": \"persource\", \"value\": \"1\"}, {\"set\": \"appremmethod\", \"value\": \"2\"},"
                + "{\"set\": \"employee\", \"value\": 501}, {\"set\": \"appremtype\", \"value\": \"0\"}");
        // Slicing from the first "value persource = 1" drops the layout lines logged on open. The
        // first four value and visible lines after it are therefore the ones caused by the source
        // switch.
        assertEquals(List.of("value persource = 1", "visible emptypromptflex: false", "visible employee: false",
                "visible outperpanelap: true"), lines(log.subList(log.indexOf("value persource = 1"), log.size()),
                "value persource", "visible").subList(0, 4));
        // After these switches the log must show appremtype set to 1 and apostpattern cleared to
        // null.
        assertTrue(log.contains("value appremtype = 1") && log.contains("value apostpattern = null"));
    }

    @Test
    void removalOnAMotionsBillNeedsAManageableCadre() {
        // The type is first tried on draft 1 (employee 502, no cadre file), then on bill 3
        // (employee 501, cadre file in org 32). Each attempt to pick type 0 logs its tip, and the
        // type goes back to 1.
        List<String> log = run(DRAFT + "}, {\"set\": \"appremtype\", \"value\": \"0\"}, "
                + "{\"open\": \"soecadm_appremreg\", \"status\": \"EDIT\", \"pk\": 3}, {\"set\": \"appremtype\", \"value\": \"0\"}");
        assertEquals(List.of("value appremtype = 0", "tip: 待任免人员不是干部，不能做免职登记。", "value appremtype = 1",
                "value appremtype = 0", "tip: 没有该干部的干部管理权组织权限，无法操作免职登记。", "value appremtype = 1"),
                lines(log, "value appremtype", "tip:"));
        // Bill 4 belongs to cadre 503, whose file is in org 31, so type 0 is kept and the save
        // goes through.
        log = run("{\"open\": \"soecadm_appremreg\", \"status\": \"EDIT\", \"pk\": 4}, {\"set\": \"appremtype\", \"value\": \"0\"}, "
                + "{\"operate\": \"save\"}");
        String saved = lines(log, "saved soecadm_appremreg").get(0);
        // The saved record must show position Head from relation 703 in both the ientryentity and
        // rentryentity rows. The r row must also keep rempposorgrelid=703.
        assertTrue(saved.matches(".*ientryentity=\\[\\{[^}]*iposition=Head[^}]*}],.*") && saved.matches(
                ".*rentryentity=\\[\\{[^}]*rposition=Head, [^}]*rempposorgrelid=703}],.*"), saved);
        List<String> shown = lines(log, "visible iposition");
        // Only the last iposition visibility line counts, because earlier layout steps may toggle
        // it.
        assertEquals("visible iposition: true", shown.get(shown.size() - 1));
    }

    @Test
    void employeePickerCarriesTheEmployeeAndCadreFilters() {
        List<String> log = run(DRAFT + "}, {\"set\": \"appremtype\", \"value\": \"2\"}, {\"f7\": \"employee\"}");
        // The employee F7 filter must hold the fixed status conditions plus id in [501, 503], the
        // two employees with cadre files.
        assertEquals(List.of("show soebs_employeetreelist list hrpi_employee ADDNEW Modal filter=[iscurrentversion = 1 AND "
                + "(initstatus = 2) AND (datastatus = 1) AND (businessstatus = 1) AND (hrpi_empposorgrel.businessstatus = 1) AND "
                + "(hrpi_empposorgrel.iscurrentversion = 1 AND (laborreltype.laborreltypecls in [1010, 1020])), id in [501, 503]]"),
                lines(log, "show soebs_employee"));
    }

    @Test
    void outsidePersonIsLookedUpByNameAndPhoneOrIdCard() {
        // Name Zhao with phone 13700000000 matches the stored approval form of Zhao.
        List<String> log = run(DRAFT + "}, {\"set\": \"persource\", \"value\": \"1\"},"
                + "{\"set\": \"outpername\", \"value\": \"Zhao\"}, {\"set\": \"telephone\", \"value\": \"13700000000\"}");
        // Only effects logged after the phone entry are checked.
        List<String> after = log.subList(log.indexOf("value telephone = 13700000000"), log.size());
        // Birthdate 198501 becomes birthyear 1985-01-01. The expected age is computed from the
        // current year, so the test does not go stale.
        assertEquals(List.of("value idcard = 110101198501011239", "value gender = 男", "value birthyear = 1985-01-01",
                "value age = " + (java.time.LocalDate.now().getYear() - 1985)), lines(after, "value idcard", "value gender",
                "value birthyear", "value age"));
        // Entering only outside person 1001's ID card fills the other fields from that stored
        // person, including its stored age 44.
        log = run(DRAFT + "}, {\"set\": \"persource\", \"value\": \"1\"}, {\"set\": \"idcard\", \"value\": \"110101198001011232\"}");
        assertTrue(log.containsAll(List.of("value outpername = Out", "value telephone = 13800000000", "value comname = ACME",
                "value age = 44")));
        // Name Li with phone 13900000000 matches internal person 601. A tip names Li, and the last
        // logged step clears the phone back to null.
        log = run(DRAFT + "}, {\"set\": \"persource\", \"value\": \"1\"}, {\"set\": \"outpername\", \"value\": \"Li\"},"
                + "{\"set\": \"telephone\", \"value\": \"13900000000\"}");
        assertEquals(List.of("tip: “Li”为组织内人员，请确认姓名或手机号是否正确。"), lines(log, "tip"));
        assertTrue(log.get(log.size() - 1).equals("value telephone = null"));
    }

    @Test
    void badIdCardsAreRefusedOnSave() {
        String outside = DRAFT + "}, {\"set\": \"persource\", \"value\": \"1\"}, ";
        // This ID card differs from person 601's only in its last character and is refused on
        // save. subList(1, 3) skips the first matching line.
        List<String> log = run(outside + "{\"set\": \"idcard\", \"value\": \"110101199003071234\"}, {\"operate\": \"save\"}");
        assertEquals(List.of("tip: 身份证号格式有误，请重新填写。", "operation save: cancelled"), lines(log, "tip", "operation").subList(1, 3));
        // The ID card's year digits read 1990 while birthyear is 1985, so presubmit is cancelled
        // with the year-mismatch tip.
        log = run(outside + "{\"set\": \"birthyear\", \"value\": \"1985-01-01\"}, {\"set\": \"idcard\", \"value\": "
                + "\"110101199003071241\"}, {\"operate\": \"presubmit\"}");
        assertEquals(List.of("tip: “身份证号”的“年份”与“出生年份”不一致，请重新填写。", "operation presubmit: cancelled"),
                lines(log, "tip", "operation").subList(1, 3));
        // This is person 601's own ID card, so save is refused as a duplicate of an internal
        // person.
        log = run(outside + "{\"set\": \"idcard\", \"value\": \"110101199003071233\"}, {\"operate\": \"save\"}");
        assertEquals(List.of("tip: 身份证号与内部人员重复，请确认身份证号是否正确。", "operation save: cancelled"),
                lines(log, "tip", "operation").subList(1, 3));
    }

    @Test
    void savedOutsidePersonKeepsThePanelsAttachments() {
        // The steps create outside person New with an uploaded cv.pdf and save. They then open a
        // new bill and type the same name and phone to see the attachment come back.
        List<String> log = run(DRAFT + "}, {\"set\": \"persource\", \"value\": \"1\"}, {\"set\": \"outpername\", \"value\": \"New\"},"
                + "{\"set\": \"telephone\", \"value\": \"13600000000\"}, {\"upload\": \"attachmentpanelap\", \"name\": \"cv.pdf\", "
                + "\"content\": \"cv\"}, {\"operate\": \"save\"}, {\"open\": \"soecadm_appremreg\"}, {\"set\": \"persource\", \"value\": \"1\"},"
                + "{\"set\": \"outpername\", \"value\": \"New\"}, {\"set\": \"telephone\", \"value\": \"13600000000\"}");
        String person = lines(log, "saved soecs_appremperson").get(0);
        assertTrue(person.contains("name=New") && person.contains("telephone=13600000000"), person);
        // The regex takes the generated id from the end of the saved person line, so the
        // attachment check never depends on its value.
        String id = person.replaceAll(".*, id=(\\d+)}$", "$1");
        assertTrue(lines(log, "saved bos_attachment").stream().anyMatch(l -> l.contains("formid=soecs_appremperson, pkid=" + id)
                && l.contains("name=cv.pdf")), log.toString());
        // lastIndexOf points at the phone entry on the second, new bill.
        List<String> refilled = log.subList(log.lastIndexOf("value telephone = 13600000000"), log.size());
        // Two bytes is the length of the content "cv".
        assertEquals(List.of("file /tempfile/1/cv.pdf (2 bytes)", "attachments attachmentpanelap: cv.pdf"),
                lines(refilled, "file", "attachments"));
    }

    @Test
    void submittedBillShowsItsPanelsLockedAndItsTitle() {
        // The steps view submitted bill 2, then submit bill 3 in edit mode and view it.
        List<String> log = run("{\"open\": \"soecadm_appremreg\", \"status\": \"VIEW\", \"pk\": 2}, {\"open\": \"soecadm_appremreg\", "
                + "\"status\": \"EDIT\", \"pk\": 3}, {\"operate\": \"submit\"}, {\"open\": \"soecadm_appremreg\", \"status\": \"VIEW\", \"pk\": 3}");
        // The expected lines span both views: locked flexes, the flow panel loaded with billId 2,
        // presubmit hidden, and one title per person name.
        assertTrue(log.containsAll(List.of("enable appremflex: false", "enable propositionflex: false",
                "visible appremflowflex: true", "visible bar_refresh: true", "visible changepositionflex: true",
                "show soecadm_flowconfirm ADDNEW InContainer in appremflowflex params={key=billDetail, billId=2} callback=flowflag",
                "visible bar_presubmit: false", "title: 任免登记单-Out", "title: 任免登记单-Li")), log.toString());
        // The first change to soecs_appremperson must record internal person Li as type 0 with
        // depemp null.
        assertTrue(lines(log, "changed soecs_appremperson").get(0).matches(
                "changed soecs_appremperson \\{type=0, name=Li, person=Li, depemp=null, id=\\d+}"), log.toString());
    }
}
