/*
 * Drives the motion bill form through scripted host runs and compares the log lines it emits: the
 * caption, panel visibility, embedded cards, operations, tips and pushed-down records. Each test
 * passes its steps to the shared run fixture, which puts them into one JSON world with four
 * motions, positions, employees and appointment relations. Each test then filters the log with
 * lines, keeping only the line kinds it asserts, in log order. Steps in one run share that world,
 * so a later step sees what earlier steps changed, as the repeated presubmit of motion 5 shows.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class MotionPreFormTest {

    /** Removal motion 5 (Li, a card for Head), 6 (a draft of user 8), 9 (an appointment motion with a meeting)
     *  and 10 (Wang, who has left); user 7 sees org 31. */
    static List<String> run(String steps) {
        // The steps text is spliced in by String.formatted, so it must be a comma-separated series
        // of JSON objects without the enclosing brackets. Motion 6 is modified by user 8 rather
        // than the running user 7, and motion 10's only removal person is flagged as resigned; the
        // refusal test relies on both.
        return Host.run("""
                {"user": 7, "permissions": {"orgs": [31], "items": ["soecadm_motionpre/4715a0df000000ac", "soecadm_motionpre/47150e89000000ac"]},
                 "data": {"haos_adminorghr": [{"id": 31, "name": "Org31"}],
                  "hbpm_positionhr": [{"id": 41, "name": "Head", "adminorg": {"id": 31, "name": "Org31"}},
                   {"id": 42, "name": "Chief", "adminorg": {"id": 31, "name": "Org31"}}, {"id": 43, "name": "Far", "adminorg": {"id": 32}}],
                  "hbss_cadrecategory": [{"id": 61, "name": "K1"}],
                  "hrpi_employee": [{"id": 501, "name": "Li"}, {"id": 502, "name": "Wang", "resigned": true}],
                  "soecs_cadrefile": [{"employee": {"id": 501}}],
                  "soecadm_appremrel": [{"id": 71, "employee": {"id": 501}, "businessstatus": "1", "isprimappoint": true,
                   "empposrel": {"id": 81}, "position": {"id": 41, "name": "Head"}}],
                  "soecadm_appointtype": [{"id": 91, "name": "R1", "appremcat": "2"}, {"id": 92, "name": "A1", "appremcat": "1"}],
                  "soecadm_motionpre": [
                   {"id": 5, "billno": "MP-5", "motionstatus": "A", "motiontype": "2", "motionmethod": "1", "modifier": {"id": 7}, "org": {"id": 31},
                    "authorityentry": [{"authorg": {"id": 31}}],
                    "soecadm_motionpjcard": [{"motiontypemode": "1", "adminorg": {"id": 31, "name": "Org31"}, "position": {"id": 41, "name": "Head"}}],
                    "motionrentry": [{"employee": {"id": 501, "name": "Li"}, "isremjob": "1", "empposrel": {"id": 81},
                     "appremrel": {"id": 71, "position": {"id": 41}}}]},
                   {"id": 6, "billno": "MP-6", "motionstatus": "A", "modifier": {"id": 8}},
                   {"id": 9, "billno": "MP-9", "motionstatus": "A", "motiontype": "1", "motionmethod": "1", "ismotionmeet": true,
                    "meettheme": "T", "meetstartdate": "2026-12-01", "modifier": {"id": 7},
                    "soecadm_motionpjcard": [{"motiontypemode": "1", "adminorg": {"id": 31, "name": "Org31"}, "position": {"id": 41, "name": "Head"}}],
                    "soecadm_motmeetpjcard": [{"mmotiontypemode": "1", "madminorg": {"id": 31, "name": "Org31"}, "mposition": {"id": 41, "name": "Head"}}],
                    "motionrentry": [{"employee": {"id": 501, "name": "Li"}, "isremjob": "1", "empposrel": {"id": 81}, "appremrel": {"id": 71}}],
                    "mmotionrentry": [{"memployee": {"id": 501, "name": "Li"}, "misremjob": "1", "mempposrel": {"id": 81}, "mappremrel": {"id": 71}}]},
                   {"id": 10, "billno": "MP-10", "motionstatus": "A", "motiontype": "2", "motionmethod": "1", "modifier": {"id": 7},
                    "soecadm_motionpjcard": [{"motiontypemode": "1", "adminorg": {"id": 31}, "position": {"id": 41}}],
                    "motionrentry": [{"employee": {"id": 502, "name": "Wang"}, "isremjob": "1"}]}]},
                 "steps": [%s]}
                """.formatted(steps));
    }

    @Test
    void openingPreparesTheCaptionTheMeetingAndTheCards() {
        // A new bill gets the add caption and a hidden meeting panel. Motion 9 has ismotionmeet
        // set, so its panel shows and each panel gets one card at index 0 in its own container,
        // named by joining org and position names (Org31 + Head = Org31Head). Motion 5, opened
        // with the view source, hides btnadd and the meeting panel, shows its card in VIEW and
        // shows arposition.
        List<String> log = run("""
                {"open": "soecadm_motionpre"}, {"open": "soecadm_motionpre", "status": "EDIT", "pk": 9},
                {"open": "soecadm_motionpre", "status": "VIEW", "pk": 5, "params": {"openSource": "openSourceView"}}""");
        assertEquals(List.of("caption: 新增动议", "visible flexmotionmeet: false", "visible flexmotionmeet: true",
                "show soecadm_motionpjcard EDIT InContainer in dynpjflexpanelap0 params={index=0, cardname=Org31Head, openfromrec=null}",
                "show soecadm_motmeetpjcard EDIT InContainer in mdynpjflexpanelap0 params={index=0, cardname=Org31Head, openfromrec=null}",
                "visible btnadd: false", "visible flexmotionmeet: false",
                "show soecadm_motionpjcard VIEW InContainer in dynpjflexpanelap0 params={index=0, cardname=Org31Head, openfromrec=null}",
                "visible arposition: true"), lines(log, "caption", "visible flexmotionmeet", "show", "visible btnadd", "visible arposition: true"));
    }

    @Test
    void presubmitSavesSubmitsAndPushesTheRemovalsDown() {
        // Presubmit on a motion without a meeting is expected to run save, refresh and submit in
        // that order, each with its variable key, then show the success tip and close the form.
        List<String> log = run("{\"open\": \"soecadm_motionpre\", \"status\": \"EDIT\", \"pk\": 5}, {\"operate\": \"presubmit\"}");
        assertEquals(List.of("operation presubmit: success", "operation save {saveVariableKey=1}: success",
                "operation refresh: success", "operation submit {submitVariableKey=1}: success", "success: 提交成功。",
                "close soecadm_motionpre"), lines(log, "operation", "success", "close soecadm_motionpre"));
        // A successful submit pushes the removal down as an org process row, whose description is
        // the bill number, and a registration row. The registration takes billsource 2, appremtype
        // from motiontype 2 and rempposorgrelid from the removal row's empposrel 81.
        assertEquals(List.of("changed soecadm_orgprocess {employee=Li, processstatus=1, processname=动议, description=MP-5, bizbillid=5,"
                + " entitynum=soecadm_motionpre, id=3000000012}", "changed soecadm_appremreg {billsource=2, motionpre=5, org=31, employee=Li,"
                + " appremtype=2, appremstatus=A, rentryentity=[{rappointtype=null, rapptreasongroup=null, rempposorgrelid=81}], id=3000000013}"),
                lines(log, "changed soecadm_orgprocess", "changed soecadm_appremreg"));
        // Presubmitting motion 5 twice in one run logs the second submit as failed, and the count
        // check shows that only the first submit writes a registration.
        String open5 = "{\"open\": \"soecadm_motionpre\", \"status\": \"EDIT\", \"pk\": 5}, {\"operate\": \"presubmit\"}";
        log = run(open5 + ", " + open5);
        assertEquals(List.of("operation submit {submitVariableKey=1}: success", "operation submit {submitVariableKey=1}: failed"),
                lines(log, "operation submit"));
        assertEquals(1, lines(log, "changed soecadm_appremreg").size(), "a failed submit pushes nothing down");
        // Motion 9 has a meeting, so after the save, presubmit opens the submit modal with
        // motionid 9 and showappremreg true. The success tip and close come only after btn_enter
        // is returned from that modal.
        log = run("{\"open\": \"soecadm_motionpre\", \"status\": \"EDIT\", \"pk\": 9}, {\"operate\": \"presubmit\"}, {\"return\": \"btn_enter\"}");
        assertEquals(List.of("operation save {saveVariableKey=1}: success", "show soecadm_motsubcom ADDNEW Modal params={motionid=9,"
                + " showappremreg=true} callback=closecallback_motsubcom", "success: 提交成功。", "close soecadm_motionpre"),
                lines(log, "operation save", "show soecadm_motsubcom", "success", "close soecadm_motionpre"));
    }

    @Test
    void saveAndPresubmitAreRefusedOnAnothersDraftMissingFieldsOrAPersonWhoLeft() {
        // Each refusal shows a tip and cancels the operation. Motion 6 belongs to another
        // modifier, and its tip embeds the operation key save. The new bill lacks type, method and
        // objects. Motion 10's person has left.
        assertEquals(List.of("tip: 该草稿由其他人员维护，无法save。", "operation save: cancelled"),
                lines(run("{\"open\": \"soecadm_motionpre\", \"status\": \"EDIT\", \"pk\": 6}, {\"operate\": \"save\"}"), "tip", "operation"));
        assertEquals(List.of("tip: “动议类型”、“动议方式”、“动议对象”不能为空。", "operation presubmit: cancelled"),
                lines(run("{\"open\": \"soecadm_motionpre\"}, {\"operate\": \"presubmit\"}"), "tip", "operation"));
        assertEquals(List.of("tip: “Wang”已离职，无法提交。", "operation presubmit: cancelled"),
                lines(run("{\"open\": \"soecadm_motionpre\", \"status\": \"EDIT\", \"pk\": 10}, {\"operate\": \"presubmit\"}"), "tip", "operation"));
    }

    @Test
    void chosenObjectsBecomeCardsWithinTheirLimits() {
        // The position lookup is limited to the user's org 31 and to enabled rows. Of the picks 41
        // and 42, the first already has a card, and the next free row 1 is taken by 42. That row
        // is mirrored into the meeting cards, so the cadre category then lands at row 2. A second
        // btnadd is refused because only one cadre category is allowed, and addjob opens the job
        // lookup for org 31.
        List<String> log = run("""
                {"open": "soecadm_motionpre", "status": "EDIT", "pk": 9}, {"click": "addposition"}, {"pick": [41, 42]},
                {"click": "btnadd"}, {"pick": [61]}, {"click": "btnadd"}, {"click": "addjob"}""");
        assertEquals(List.of("show hbpm_posorgtreelistf7 list hbpm_positionhr ADDNEW Modal filter=[adminorg in [31], enable = 1]"
                + " callback=closecallback_position", "value soecadm_motionpjcard[1].position = Chief", "value soecadm_motmeetpjcard[1].mposition = Chief",
                "show bos_listf7 list hbss_cadrecategory ADDNEW Modal filter=[enable = 1] callback=closecallback_cadrecategory",
                "value soecadm_motionpjcard[2].cadrecategory = K1", "value soecadm_motmeetpjcard[2].mcadrecategory = K1",
                "tip: 只能添加一个干部类别。", "show hbjm_hisjobtreelistf7 list hbjm_jobhr ADDNEW Modal filter=[adminorg in [31]] callback=closecallback_job"),
                lines(log, "show hb", "show bos", "value soecadm_motionpjcard[1].position", "value soecadm_motmeetpjcard[1].mposition",
                        "value soecadm_motionpjcard[2].cadrecategory", "value soecadm_motmeetpjcard[2].mcadrecategory", "tip"));
    }

    @Test
    void chosenPersonsMeetTheLicenceAndBatchFillNeedsPersons() {
        // On a new bill, batchfill without removal persons only shows a tip. Adding a person opens
        // the employee list restricted to id 501, and the pick is followed by the licence prompt.
        // On motion 5, which has a removal row, batchfill opens its dialog for the motionrentry
        // entry.
        List<String> log = run("""
                {"open": "soecadm_motionpre"}, {"operate": "batchfill"}, {"operate": "addrperson"}, {"pick": [501]},
                {"open": "soecadm_motionpre", "status": "EDIT", "pk": 5}, {"operate": "batchfill"},
                {"selectRows": "motionrentry", "rows": [0]}, {"operate": "deleteentry"}""");
        assertEquals(List.of("tip: 请先添加免职人选。", "show soebs_employeetreelist list soebs_employeef7querylist ADDNEW Modal caption=人员"
                + " params={listmodel=list, nameKey=person.name, numberKey=person.number, ignorgDataRule=true} filter=[id in [501]] callback=closecallback_employee",
                "show soebs_certprompt ADDNEW Modal params={result=无可用许可}", "show soecadm_batchfill ADDNEW Modal params={entrykey=motionrentry}"),
                lines(log, "tip", "show soeb", "show soecadm_batchfill"));
        // The sublist starts at the last EDIT open, so only motion 5's lines count: arposition
        // shows on opening and hides once its single removal row is deleted.
        assertEquals(List.of("visible arposition: true", "deleted rows motionrentry: [0]", "visible arposition: false"),
                lines(log.subList(log.lastIndexOf("open soecadm_motionpre EDIT"), log.size()), "visible arposition", "deleted rows"));
    }

    @Test
    void fieldRulesFilterCopyAndClear() {
        // The rappointtype lookup on motion 9 is limited to removal category 2. Setting R1 copies
        // it into the meeting person row as mrappointtype. Turning isremjob to 0 clears the type
        // again. The 101 participants, built with nCopies, exceed the limit of 100.
        List<String> log = run("""
                {"open": "soecadm_motionpre", "status": "EDIT", "pk": 9}, {"f7": "rappointtype", "row": 0},
                {"set": "rappointtype", "value": 91, "row": 0}, {"set": "isremjob", "value": "0", "row": 0},
                {"set": "participant", "value": [%s]}, {"set": "motionmethod", "value": "2"}"""
                .formatted(String.join(",", java.util.Collections.nCopies(101, "{\"id\": 1}"))));
        // distinct() collapses repeated lines, so each expected line stands for one or more equal
        // log lines.
        assertEquals(List.of("show bos_listf7 list soecadm_appointtype ADDNEW Modal filter=[appremcat = 2 AND (enable = 1)]",
                "value motionrentry[0].rappointtype = R1", "entry mmotionrentry: [{memployee=Li, misremjob=1, mempposrel=81, mappremrel=71, id=3000000008,"
                + " seq=1, mrappointtype=R1}]", "value motionrentry[0].rappointtype = null", "tip: 最多可选择100位参会人。"),
                lines(log, "show bos_listf7", "tip", "value motionrentry[0].rappointtype", "entry mmotionrentry").stream().distinct().toList());
    }

    @Test
    void untickingTheMeetingAsksAndTickingCopiesThePersons() {
        // Unticking the meeting asks first. Yes clears the theme and the meeting persons and hides
        // the panel. Cancel sets ismotionmeet back to true without hiding it. Ticking it on motion
        // 5, which has no meeting, shows the panel and copies row 0 of the removal persons.
        List<String> log = run("""
                {"open": "soecadm_motionpre", "status": "EDIT", "pk": 9}, {"set": "ismotionmeet", "value": false}, {"confirm": "Yes"},
                {"open": "soecadm_motionpre", "status": "EDIT", "pk": 9}, {"set": "ismotionmeet", "value": false}, {"confirm": "Cancel"},
                {"open": "soecadm_motionpre", "status": "EDIT", "pk": 5}, {"set": "ismotionmeet", "value": true}""");
        // The same confirm text is expected once for each unticking.
        String ask = "confirm: 取消勾选后，将同步清空动议会议信息，确定要继续吗？";
        assertEquals(List.of(ask, "value meettheme = null", "entry mmotionrentry cleared", "visible flexmotionmeet: false",
                "visible flexmotionmeet: true", ask, "value ismotionmeet = true", "visible flexmotionmeet: false",
                "value ismotionmeet = true", "visible flexmotionmeet: true", "value mmotionrentry[0].memployee = Li"),
                lines(log.subList(log.indexOf("value ismotionmeet = false"), log.size()), "confirm", "value meettheme", "entry mmotionrentry",
                        "visible flexmotionmeet", "value ismotionmeet = true", "value mmotionrentry[0].memployee"));
    }
}
