/*
 * Checks the motion list, its view page and the bill form under different data rules, against the
 * same six motions. run takes the body of the permissions object and the steps separately, so each
 * test can swap the rule while keeping the data. The shared RULE grants org 31, one item and a
 * data rule on authorityentry.authorg. The assertions show which motions a rule hides, how each
 * one opens, and when operations carry skipCheckDataPermission.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class MotionPreListTest {

    /** Motions 1 (a draft of user 7, org 31), 2 (a draft of user 8), 3 (done, org 31), 4 (submitted, org 32) and 6 (no
     *  authority rows). */
    private static List<String> run(String permissions, String steps) {
        return Host.run("""
                {"user": 7, "permissions": {%s}, "data": {"soecadm_motionpre": [
                  {"id": 1, "billno": "MP-1", "motionstatus": "A", "modifier": {"id": 7}, "org": {"id": 31}, "authorityentry": [{"authorg": {"id": 31}}]},
                  {"id": 2, "billno": "MP-2", "motionstatus": "A", "modifier": {"id": 8}, "authorityentry": [{"authorg": {"id": 31}}]},
                  {"id": 3, "billno": "MP-3", "motionstatus": "C", "org": {"id": 31}, "authorityentry": [{"authorg": {"id": 31}}]},
                  {"id": 4, "billno": "MP-4", "motionstatus": "B", "org": {"id": 32}, "authorityentry": [{"authorg": {"id": 32}}]},
                  {"id": 5, "billno": "MP-5", "motionstatus": "A", "modifier": {"id": 7}, "authorityentry": [{"authorg": {"id": 32}}]},
                  {"id": 6, "billno": "MP-6", "motionstatus": "A", "modifier": {"id": 7}, "authorityentry": []}]},
                 "steps": [%s]}
                """.formatted(permissions, steps));
    }

    /**
     * The data rule admits motions whose authority rows name org 31. Motion 5 (only org 32) and
     * motion 6 (no rows) fall outside it.
     */
    private static final String RULE = "\"orgs\": [31], \"items\": [\"soecadm_motionpre/4715a0df000000ac\"],"
            + " \"dataRules\": {\"soecadm_motionpre\": [\"authorityentry.authorg\", \"in\", [31]]}";

    @Test
    void listHidesOthersDraftsAndOpensEachMotionByItsState() {
        // Under RULE the list drops motion 2, another user's draft, and motion 4, which is
        // submitted in org 32. It still shows the current user's drafts 5 and 6, which the rule
        // does not admit. The done motion 3 opens in the view page by billId, the draft 1 opens in
        // EDIT, and motion 4 gets the data rule error.
        List<String> log = run(RULE, """
                {"open": "soecadm_motionpre_list"}, {"hyperlink": "billno", "row": 3}, {"hyperlink": "billno", "row": 1},
                {"hyperlink": "billno", "row": 4}""");
        assertEquals(List.of("row 1: billno=MP-1, motionstatus=A", "row 3: billno=MP-3, motionstatus=C", "row 5: billno=MP-5, motionstatus=A",
                "row 6: billno=MP-6, motionstatus=A", "show soecadm_motionpre_view VIEW MainNewTabPage caption=动议-MP-3 params={billId=3}",
                "show soecadm_motionpre EDIT pk=1 MainNewTabPage caption=动议-MP-1", "error: 不能查看。您没有【动议】【查询】的数据规则权限，请联系管理员。"),
                lines(log, "row ", "show soecadm_motionpre_view", "show soecadm_motionpre EDIT", "error"));
        // With a rule on org.id = 32, the done motion 3 in org 31 is refused, and the draft 1
        // opens in VIEW instead of EDIT.
        log = run("\"orgs\": [31], \"dataRules\": {\"soecadm_motionpre\": [\"org.id\", \"=\", 32]}", """
                {"open": "soecadm_motionpre_list"}, {"hyperlink": "billno", "row": 3}, {"hyperlink": "billno", "row": 1}""");
        assertEquals(List.of("error: 不能查看。您没有【动议】【查询】的数据规则权限，请联系管理员。", "show soecadm_motionpre VIEW pk=1 MainNewTabPage caption=动议-MP-1"),
                lines(log, "show", "error"));
    }

    @Test
    void listOperationsAreLimitedAndCarryTheDataRuleSkip() {
        // The 201 ids are all turned into submitted motions by the regex. With every org allowed,
        // deleting them is refused at the limit of 200, and new is refused behind the licence
        // prompt.
        String ids = java.util.stream.IntStream.rangeClosed(1, 201).mapToObj(String::valueOf).collect(java.util.stream.Collectors.joining(","));
        List<String> log = Host.run("""
                {"permissions": {"orgs": "all"}, "data": {"soecadm_motionpre": [%s]}, "steps": [{"open": "soecadm_motionpre_list"},
                 {"selectList": [%s]}, {"operate": "delete"}, {"operate": "new"}]}""".formatted(ids.replaceAll("(\\d+)", "{\"id\": $1, \"motionstatus\": \"B\"}"), ids));
        assertEquals(List.of("tip: 最多可选择200条数据执行。", "operation delete: cancelled", "show soebs_certprompt ADDNEW Modal params={result=无可用许可}",
                "operation new: cancelled"), lines(log, "tip", "operation", "show"));
        // Selection 1 and 3 lies inside the rule, so refresh carries skipCheckDataPermission.
        // Selection 1 and 5 includes motion 5, whose authority org is 32, so that refresh goes
        // without it.
        log = run(RULE, """
                {"open": "soecadm_motionpre_list"}, {"selectList": [1, 3]}, {"operate": "refresh"}, {"selectList": [1, 5]}, {"operate": "refresh"}""");
        assertEquals(List.of("operation refresh {skipCheckDataPermission=true}: success", "operation refresh: success"), lines(log, "operation"));
    }

    @Test
    void viewEmbedsTheMotionAndItsTrackAndCloses() {
        // The view page embeds bill 3 in VIEW, passing openSource and billId, and embeds the track
        // page with motionid 3. It then activates the motion info tab and is closed by the close
        // operation.
        List<String> log = run(RULE, "{\"open\": \"soecadm_motionpre_view\", \"params\": {\"billId\": 3}}, {\"operate\": \"close\"}");
        assertEquals(List.of("show soecadm_motionpre VIEW pk=3 InContainer in flexmotioninfo params={openSource=openSourceView, billId=3}",
                "show soecadm_motpretrack ADDNEW InContainer in flexmotiontrack params={motionid=3}", "active tab tabap: tabmotioninfo",
                "close soecadm_motionpre_view"), lines(log, "show", "active tab", "close soecadm_motionpre_view"));
    }

    @Test
    void billOpensAndOperatesUnderTheWidenedDataRule() {
        // Bills 1 and 6 are granted the right and refresh with the skip flag, although motion 6
        // has no authority rows. Bill 4, with authority org 32, refreshes plainly and gets no
        // grant line.
        List<String> log = run(RULE, """
                {"open": "soecadm_motionpre", "status": "EDIT", "pk": 1}, {"operate": "refresh"},
                {"open": "soecadm_motionpre", "status": "EDIT", "pk": 4}, {"operate": "refresh"},
                {"open": "soecadm_motionpre", "status": "EDIT", "pk": 6}, {"operate": "refresh"}""");
        assertEquals(List.of("right granted: soecadm_motionpre", "operation refresh {skipCheckDataPermission=true}: success",
                "operation refresh: success", "right granted: soecadm_motionpre",
                "operation refresh {skipCheckDataPermission=true}: success"), lines(log, "right", "operation"));
    }
}
