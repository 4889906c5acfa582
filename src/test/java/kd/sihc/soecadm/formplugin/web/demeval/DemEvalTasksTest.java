/*
 * Covers the democratic evaluation screens: the person list for a registration, links from the
 * evaluation number, starting a new evaluation, the tracking form's buttons, and adjusting
 * evaluation relations through the candidate picker and the adjustment save. run stores persons 41
 * to 46, evaluations 1 and 2, task 88 with its evaluator scope, and a data lock on task 99. It
 * then runs the given steps. ADJUST opens the tracking form and the adjust form with pending
 * additions and a pending deletion in its page cache, which the picker and the save read.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class DemEvalTasksTest {

    /** Persons 41-45 (41 in evaluation 2 and queued for deletion, 43 queued for addition), evaluation 1 (a draft),
     *  evaluation 2 (in progress, task 88) and task 88's evaluator scope. */
    private static List<String> run(String extra, String steps) {
        // The extra text is placed inside evaluation 2's object after its five evaluator entries
        // for person 41, so tests pass it starting with a comma to add or repeat keys. Only the
        // first of those five entries has evalstatus "1".
        return Host.run("""
                {"user": 7, "permissions": {"orgs": [5], "items": ["soecadm_demeval/4715a0df000000ac",
                  "soecadm_evaltracklist/4715a0df000000ac"]}, "data": {
                 "soecadm_demevalper": [
                  {"id": 41, "billno": "DP-41", "name": "Li", "appremregid": 100, "fullnumber": "P1", "activitystatus": "3",
                   "demevalid": 2, "demevalno": "MZ-2", "org": {"id": 5}, "isacrpersonnel": "0", "authentry": [{"authorg": 5}],
                   "appremper": {"id": 101, "type": "0", "name": "Li", "depemp": {"id": 501}}},
                  {"id": 42, "billno": "DP-42", "name": "Han", "appremregid": 100, "fullnumber": "P2", "activitystatus": "0",
                   "demevalid": 1, "org": {"id": 5}, "isacrpersonnel": "1", "authentry": [{"authorg": 5}],
                   "appremper": {"id": 102, "type": "1", "name": "Han", "telephone": "138", "comname": "ACME"}},
                  {"id": 43, "billno": "DP-43", "name": "Wu", "appremregid": 100, "activitystatus": "0", "org": {"id": 5},
                   "isacrpersonnel": "", "authentry": [{"authorg": 5}], "appremper": {"id": 103, "type": "0", "depemp": {"id": 503}}},
                  {"id": 44, "billno": "DP-44", "name": "Zhou", "appremregid": 100, "activitystatus": "1", "org": {"id": 5},
                   "isacrpersonnel": "0", "authentry": [{"authorg": 5}], "appremper": {"id": 104, "type": "0", "depemp": {"id": 504}}},
                  {"id": 45, "billno": "DP-45", "name": "Sun", "appremregid": 100, "activitystatus": "0", "org": {"id": 6},
                   "isacrpersonnel": "0", "authentry": [{"authorg": 6}], "appremper": {"id": 105, "type": "0", "depemp": {"id": 505}}},
                  {"id": 46, "billno": "DP-46", "name": "Qian", "activitystatus": "0", "org": {"id": 5}, "isacrpersonnel": "0",
                   "authentry": [{"authorg": 5}], "appremper": {"id": 106, "type": "1", "name": "Qian", "telephone": "139",
                   "comname": "ACME"}}],
                 "soecadm_demeval": [{"id": 1, "billno": "MZ-1", "evaltaskstatus": "1", "modifier": {"id": 7}},
                  {"id": 2, "billno": "MZ-2", "evaltaskstatus": "2", "org": {"id": 5}, "modifier": {"id": 3}, "evaltask": {"id": 88},
                   "realorcryptonym": "1", "evalrealentry": [{"demevalper": 41, "evaluator": {"name": "A"}, "evalstatus": "1"},
                   {"demevalper": 41, "evaluator": {"name": "B"}}, {"demevalper": 41, "evaluator": {"name": "C"}},
                   {"demevalper": 41, "evaluator": {"name": "D"}}, {"demevalper": 41, "evaluator": {"name": "E"}}]%s}],
                 "soeem_evaltask": [{"id": 88, "contententryentity": [{"evaluatorscope": [{"fbasedataid": {"id": 901}}],
                   "anonoutsidersubentry": [{"name": "Out", "telephone": "13800000000"}]}]}],
                 "bos_datalock": [{"entitykey": "soeem_evaltask", "objectid": "99", "operationkey": "modify", "user": {"name": "Zhang"}}]},
                 "steps": [%s]}
                """.formatted(extra, steps));
    }

    /**
     * The additions are formatted in by each test and may be empty. The deletion always removes
     * the inner person whose depemp is 501, which is person 41.
     */
    private static final String ADJUST = """
            {"open": "soecadm_evaltracklist", "params": {"taskid": 88}},
            {"open": "soecadm_adjustevalrel", "parent": "soecadm_evaltracklist", "pk": 88, "status": "EDIT",
             "params": {"custom_evalobj_data_id": 2}, "cache": {"add_eval_obj_info": [%s],
             "del_eval_obj_info": [{"evalObjType": "1", "depempId": 501}]}}""";

    @Test
    void personListShowsTheRegistrationsPersonsAndCloses() {
        // The list is filtered to org 5 and statuses 0 to 3, giving four rows. Person 45 (org 6)
        // and person 46 (no registration 100) are absent. Clicking close closes both the form and
        // its list.
        List<String> log = run("", """
                {"open": "soecadm_demevalall", "params": {"appremregid": 100, "org": 5}},
                {"on": "soecadm_demevalper_list", "click": "tblclose"}""");
        assertEquals(List.of("filters: org.id=[5], activitystatus=[0, 1, 2, 3]",
                "columns: demevalno, name, fullnumber (fixed), activitystatus", "list soecadm_demevalper: 4 rows",
                "row 41: demevalno=MZ-2, name=Li, fullnumber=P1, activitystatus=3",
                "row 42: demevalno=, name=Han, fullnumber=P2, activitystatus=0", "row 43: demevalno=, name=Wu, fullnumber=, "
                        + "activitystatus=0", "row 44: demevalno=, name=Zhou, fullnumber=, activitystatus=1",
                "close soecadm_demevalall", "close bos_list"), lines(log, "filters", "columns", "list", "row", "close"));
    }

    @Test
    void evaluationNumberLinkOpensTheDraftOrTheTracking() {
        // Row 42 belongs to draft evaluation 1 and opens it for editing. Row 41's evaluation 2 is
        // in progress, so it opens the tracking form for task 88. Row 43 has no evaluation and
        // opens nothing.
        List<String> log = run("", """
                {"open": "soecadm_demevalper_list"}, {"hyperlink": "demevalno", "row": 42},
                {"hyperlink": "demevalno", "row": 41}, {"hyperlink": "demevalno", "row": 43}""");
        assertEquals(List.of("show soecadm_demeval EDIT pk=1 MainNewTabPage caption=民主测评-MZ-1",
                "show soecadm_evaltracklist ADDNEW MainNewTabPage caption=民主测评-MZ-2 params={taskid=88}"),
                lines(log, "show"));
    }

    @Test
    void startingAnEvaluationChecksTheSelectionThenOpensANewOne() {
        // The selections are checked in turn. Persons 43 and 45 differ in org. Persons 42 ("1")
        // and 43 ("") differ in isacrpersonnel. Person 41 has status 3. The pair 43 and 44 is
        // expected to log a failure and still open an evaluation for 43 alone. Persons 43 and 46
        // pass, so "" and "0" count as the same.
        List<String> log = run("", """
                {"open": "soecadm_demevalper_list"}, {"selectList": [43, 45]}, {"operate": "tbl_inpdemeval"},
                {"selectList": [42, 43]}, {"operate": "tbl_inpdemeval"}, {"selectList": [41]}, {"operate": "tbl_inpdemeval"},
                {"selectList": [43, 44]}, {"operate": "tbl_inpdemeval"}, {"selectList": [43, 46]}, {"operate": "tbl_inpdemeval"},
                {"on": "soecadm_demeval", "f7": "evaltemp"}""");
        assertEquals(List.of("tip: 仅相同“人事管理组织”的待测评人员允许“tbl_inpdemeval”。", "operation tbl_inpdemeval: cancelled",
                "tip: 仅相同“干部管理权”的待测评人员允许“tbl_inpdemeval”。", "operation tbl_inpdemeval: cancelled",
                "operation tbl_inpdemeval: failed", "operation message: Li：数据状态不满足操作条件。",
                "operation tbl_inpdemeval: failed", "show soecadm_demeval ADDNEW MainNewTabPage params={demevalperid=[43]}",
                "operation tbl_inpdemeval: success", "show soecadm_demeval ADDNEW MainNewTabPage params={demevalperid=[43, 46]}",
                "show bos_listf7 list soeem_evaltemp ADDNEW Modal filter=[evalscen.fbasedataid.id in [1010, 1020] AND "
                        + "(evalobjcat = 1) AND (useorg.id = 5)]"), lines(log, "tip", "operation tbl", "operation message", "show"));
        // The new evaluation is filled with one entry per selected person and the person list's
        // org. Only the last three value lines are compared.
        List<String> values = lines(log, "value evalrealentry", "value org");
        assertEquals(List.of("value evalrealentry[0].demevalper = 43", "value evalrealentry[1].demevalper = 46", "value org = 5"),
                values.subList(values.size() - 3, values.size()));
    }

    @Test
    void trackingShowsTaskButtonsAndGuardsThem() {
        // Five evaluators are listed and only the first has evaluated. The confirm therefore names
        // the first three of the remaining ones and the count 4: "B、C、D等4人". After completion the
        // status becomes 3, the adjust-end-date button is hidden, and clicking it gives the
        // in-progress tip.
        List<String> log = run("", """
                {"open": "soecadm_evaltracklist", "params": {"taskid": 88}}, {"click": "bar_adjenddate"},
                {"click": "bar_tereval"}, {"operate": "bar_compeval"}, {"confirm": "Yes"}, {"click": "bar_adjenddate"}""");
        assertEquals(List.of("caption: 民主测评-MZ-2", "visible bar_adjenddate: true", "visible bar_adjevalrel: true",
                "visible evalqrcode: true", "visible bar_compeval: true", "visible bar_tereval: true",
                "show soecadm_adjenddate EDIT Modal params={taskid=88}", "show soecadm_terevaltask EDIT Modal params={taskid=88}",
                "confirm: 当前测评任务中B、C、D等4人未参与评价，确定要“bar_compeval”吗？", "success: 完成测评成功。",
                "visible bar_adjenddate: false", "tip: 仅进行中的测评任务允许“bar_adjenddate”。", "visible bar_adjenddate: false"),
                lines(log, "caption", "visible", "show", "confirm", "success", "tip").stream()
                        .filter(l -> !l.startsWith("visible") || l.contains("bar_adjenddate") || l.contains(": true")).toList());
        assertTrue(lines(log, "changed").get(0).contains("evaltaskstatus=3"));
    }

    @Test
    void completingWithEveryoneDoneNeedsNoConfirm() {
        // Anonymous mode with every account participating completes without a confirm. If one
        // account has no isparticipate, a confirm without names is shown.
        List<String> log = run(", \"realorcryptonym\": \"2\", \"anonentry\": [{\"accountanon\": \"a1\", \"isparticipate\": \"1\"}]",
                "{\"open\": \"soecadm_evaltracklist\", \"params\": {\"taskid\": 88}}, {\"operate\": \"bar_compeval\"}");
        assertEquals(List.of("operation bar_compeval: success", "success: 完成测评成功。"), lines(log, "operation bar", "success", "confirm"));
        log = run(", \"realorcryptonym\": \"2\", \"anonentry\": [{\"accountanon\": \"a1\"}]",
                "{\"open\": \"soecadm_evaltracklist\", \"params\": {\"taskid\": 88}}, {\"operate\": \"bar_compeval\"}");
        assertEquals(List.of("confirm: 当前测评任务中存在未参与的评价者，确定要“bar_compeval”吗？"), lines(log, "confirm"));
    }

    @Test
    void adjustingRelationsChecksTheLockThenOpensTheModesForm() {
        // In real-name mode, evaluation 2 opens the modes form for the evaluation itself.
        List<String> log = run("", """
                {"open": "soecadm_evaltracklist", "params": {"taskid": 88}}, {"operate": "bar_adjevalrel"}""");
        assertEquals(List.of("show soecadm_dmlsetevalrlt EDIT pk=2 Modal params={openSource=soecadm_evaltracklist}"),
                lines(log, "show", "tip"));
        // The replace turns the extra into anonymous mode plus task 99. The stored lock on that
        // task belongs to another user, so the adjust form is refused with a tip.
        log = run(", \"realorcryptonym\": \"2\"".replace("\"2\"", "\"2\", \"evaltask\": {\"id\": 99}"), """
                {"open": "soecadm_evaltracklist", "params": {"taskid": 99}}, {"operate": "bar_adjevalrel"}""");
        assertEquals(List.of("tip: Zhang正在PC端编辑该记录，请稍后再试或联系系统管理员。"), lines(log, "show", "tip"));
        log = run(", \"realorcryptonym\": \"2\"", """
                {"open": "soecadm_evaltracklist", "params": {"taskid": 88}}, {"operate": "bar_adjevalrel"}""");
        // In anonymous mode on task 88, the adjust form opens with the picker and add-form ids,
        // and its caption is set.
        assertEquals(List.of("show soecadm_adjustevalrel ADDNEW pk=88 Modal params={taskid=88, custom_evalobj_source=1, "
                + "custom_evalobj_source_f7form_id=soecadm_demevalperf7, custom_evalobj_source_form_id=soecadm_adjaddeval, "
                + "custom_evalobj_data_id=2}", "caption: 调整评价关系"), lines(log, "show", "tip", "caption: 调"));
    }

    @Test
    void candidatePickerFiltersAndReturnsOneMapPerPerson() {
        // Pending addition 503 (person 43) is hidden from the picker, and pending deletion 501
        // makes person 41 selectable again. The returned list holds one map per person: depempId
        // for an inner person, and phone, id, name and company for an outside one.
        List<String> log = run("", ADJUST.formatted("{\"evalObjType\": \"1\", \"depempId\": 503}") + """
                , {"open": "soecadm_adjaddeval", "parent": "soecadm_adjustevalrel"},
                {"open": "soecadm_demevalperf7", "parent": "soecadm_adjaddeval", "params": {"custom_evalobj_data_id": 2}},
                {"selectList": [41, 46]}, {"operate": "adjustreturndata"}""");
        assertEquals(List.of("row 41: name=Li, activitystatus=3", "row 46: name=Qian, activitystatus=0",
                "close soecadm_demevalperf7, returning [{evalObjType=1, depempId=501}, {evalObjType=2, phone=139, "
                        + "outEvalObjId=106, name=Qian, company=ACME}]"), lines(log, "row", "close"));
        // Person 41 plus 99 more entries gives 100 evaluated objects, so adding two more exceeds
        // the limit and is cancelled.
        StringBuilder many = new StringBuilder("{\"demevalper\": 41}");
        for (int i = 0; i < 99; i++) {
            many.append(", {\"demevalper\": ").append(1000 + i).append('}');
        }
        log = run(", \"evalrealentry\": [" + many + "]", ADJUST.formatted("") + """
                , {"open": "soecadm_adjaddeval", "parent": "soecadm_adjustevalrel"},
                {"open": "soecadm_demevalperf7", "parent": "soecadm_adjaddeval", "params": {"custom_evalobj_data_id": 2}},
                {"selectList": [41, 46]}, {"operate": "adjustreturndata"}""");
        assertEquals(List.of("tip: 最多可添加100位被测评对象。", "operation adjustreturndata: cancelled"),
                lines(log, "tip", "operation adjust", "close"));
        // With no entries and no pending additions, person 43 is listed again beside 41 and 46.
        log = run(", \"evalrealentry\": []", ADJUST.formatted("") + """
                , {"open": "soecadm_adjaddeval", "parent": "soecadm_adjustevalrel"},
                {"open": "soecadm_demevalperf7", "parent": "soecadm_adjaddeval", "params": {"custom_evalobj_data_id": 2}}""");
        assertEquals(List.of("row 41: name=Li, activitystatus=3", "row 43: name=Wu, activitystatus=0",
                "row 46: name=Qian, activitystatus=0"), lines(log, "row"));
    }

    @Test
    void adjustmentSaveRefusesPersonsThatCannotBeAdded() {
        // Person 44 has status 1 and cannot be added. A single failure gives a tip, and two
        // failures, as in the next run, show an operation result listing both.
        List<String> log = run("", ADJUST.formatted("{\"evalObjType\": \"1\", \"depempId\": 504}")
                + ", {\"operate\": \"bizanonadjustsave\"}");
        assertEquals(List.of("tip: Zhou：仅待处理的被测评对象允许添加。", "operation bizanonadjustsave: cancelled"),
                lines(log, "tip", "operation biz", "show"));
        log = run(", \"billno\": \"MZ-9\"", ADJUST.formatted("{\"evalObjType\": \"1\", \"depempId\": 504}, "
                + "{\"evalObjType\": \"1\", \"depempId\": 501}") + ", {\"operate\": \"bizanonadjustsave\"}");
        assertEquals(List.of("show bos_operationresult ADDNEW Modal params={title=调整评价关系失败, messages=[Li：仅待处理的被测评对象"
                + "允许添加。, Zhou：仅待处理的被测评对象允许添加。], hasSuccess=false}", "operation bizanonadjustsave: cancelled"),
                lines(log, "tip", "operation biz", "show"));
        // The replaces turn the extra into anonymous mode with evaltaskstatus "3", so the save is
        // refused as the task is not in progress.
        log = run(", \"evaltaskstatus\": \"3\"".replace("\"evaltaskstatus\": \"3\"", "\"realorcryptonym\": \"2\"")
                .replace("\"2\"", "\"2\", \"evaltaskstatus\": \"3\""), ADJUST.formatted("") + ", {\"operate\": \"bizanonadjustsave\"}");
        assertEquals(List.of("tip: 仅进行中的测评任务允许调整评价关系。"), lines(log, "tip"));
    }

    @Test
    void savedAdjustmentMovesPersonsAndEvaluatorScope() {
        // The save first runs the permission operation, then saves with the data check skipped.
        List<String> log = run("", ADJUST.formatted("{\"evalObjType\": \"1\", \"depempId\": 503}")
                + ", {\"operate\": \"bizanonadjustsave\"}");
        assertEquals(List.of("operation perm_adjevalrel: success", "operation bizanonadjustsave {skipCheckDataPermission=true}: "
                + "success", "success: 调整评价关系成功。"), lines(log, "operation", "success"));
        // The changed lines are expected in this order: the evaluation with person 43 as its only
        // entry, then person 43 moved to status 3 with evaluation 2's number, then person 41 set
        // back to status 0.
        List<String> changed = lines(log, "changed");
        assertTrue(changed.get(1).contains("evalrealentry=[{demevalper=43}]") && changed.get(1).contains("evaluatornummax=2"),
                changed.get(1));
        assertTrue(changed.get(2).contains("id=43") && changed.get(2).contains("activitystatus=3, ")
                && changed.get(2).contains("demevalno=MZ-2"), changed.get(2));
        assertTrue(changed.get(3).contains("id=41") && changed.get(3).contains("activitystatus=0"), changed.get(3));
    }
}
