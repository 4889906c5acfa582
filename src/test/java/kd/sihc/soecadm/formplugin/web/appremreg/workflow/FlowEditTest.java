/*
 * Opens the flow edit dialog for bills 1 and 2 and checks three things: the per-bill flow panels
 * it embeds, the activity group rows written on OK, and the refusals. run stores four
 * registrations with their authority orgs and runtime activity rows derived from the node
 * constants, plus an old activity group for bill 1. It then opens soecadm_flowedit with the node
 * lists under flowData. The steps text follows the open step directly, so every caller starts it
 * with a comma.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.workflow;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import host.Host;

class FlowEditTest {

    /**
     * The three node constants differ in every flag. Only nodes with isProcessNode "1" appear in
     * the embedded flow data, which is why the Start node is missing from panel 0 in the cancel
     * test.
     */
    private static final String MOTION = "\"activityId\": 101, \"activityName\": \"Motion\", \"isMustNode\": \"1\", \"delStatus\": \"0\","
            + " \"isInNodeAfter\": \"1\", \"isExampleExist\": \"0\", \"isProcessNode\": \"1\", \"activityStatus\": \"1\"";
    private static final String START = "\"activityId\": 102, \"activityName\": \"Start\", \"isMustNode\": \"1\", \"delStatus\": \"0\","
            + " \"isInNodeAfter\": \"0\", \"isExampleExist\": \"0\", \"isProcessNode\": \"0\", \"activityStatus\": \"1\"";
    private static final String TALK = "\"activityId\": 201, \"activityName\": \"Talk\", \"isMustNode\": \"0\", \"delStatus\": \"1\","
            + " \"isInNodeAfter\": \"0\", \"isExampleExist\": \"1\", \"isProcessNode\": \"1\", \"activityStatus\": \"0\"";

    /** Bills 1 and 2 with their runtime nodes (bill 3 finished; bill 4 of another org; bill 9 is gone); the dialog opens for them with the flow given. */
    private static List<String> run(String permissions, String appRemRegId, String talkName, String steps) {
        // The outer list is indexed by bill position. Index 0 (bill 1) holds Motion and Start, and
        // index 1 (bill 2) holds Talk.
        String nodes = "[[{" + MOTION + "}, {" + START + "}], [{" + TALK + "}]]";
        // talkName renames only bill 2's stored runtime row. Any other value, such as "Talks",
        // makes the stored activities differ from the flow data that was passed in.
        return Host.run("""
                {"user": 7, "permissions": {%s}, "data": {
                 "soecadm_appremreg": [{"id": 1, "authorityentry": [{"authorg": 31}]}, {"id": 2, "authorityentry": [{"authorg": 31}]},
                  {"id": 3, "validstatus": "1", "authorityentry": [{"authorg": 31}]}, {"id": 4, "authorityentry": [{"authorg": 32}]}],
                 "soecadm_runtimeactivity": [%s],
                 "soecadm_activitygroupins": [{"billid": 1, "activity": 99, "name": "Old"}]},
                 "steps": [{"open": "soecadm_flowedit", "params": {"billIds": [1, 2], "appremregid": %s, "flowData": {"base64": %s}}}%s]}
                """.formatted(permissions, String.join(",", row(1, MOTION), row(1, START), row(2, TALK.replace("Talk", talkName))),
                appRemRegId, nodes, steps));
    }

    /** The node as a runtime activity row of the bill: its keys in lower case. */
    private static String row(int bill, String node) {
        // Lower-cases every quoted word that is followed by a colon, so "activityId": becomes
        // "activityid":. Values like "Motion" have no colon after them and stay as they are.
        return "{\"bizid\": " + bill + ", " + Pattern.compile("\"(\\w+)\":").matcher(node).replaceAll(m -> m.group().toLowerCase()) + "}";
    }

    /**
     * Grants one permission item on soecadm_appremreg plus a data rule limiting its authority org
     * to 31.
     */
    private static final String GRANT = "\"items\": [\"soecadm_appremreg/3FM8NNOOUQTJ\"], \"dataRules\": {\"soecadm_appremreg\": [\"authorityentry.authorg\", \"in\", [31]]}";

    @Test
    void eachBillsProcessNodesAreEmbedded() {
        // One panel per bill is added in order, named dynflexpanelap0 and dynflexpanelap1. Each
        // gets its bill id, index and the appremregid parameter.
        List<String> log = run(GRANT, "1", "Talk", ", {\"click\": \"btncancel\"}");
        assertEquals(List.of("controls dynflexpanelap: dynflexpanelap0",
                "show soecadm_flowinstance ADDNEW InContainer in dynflexpanelap0 params={flowInstanceData=[{isMustNode=1, activityId=101,"
                + " isInNodeAfter=1, isProcessNode=1, isExampleExist=0, activityName=Motion, delStatus=0, activityStatus=1}], flowInstanceBIllId=1, index=0, appremregid=1}",
                "controls dynflexpanelap: dynflexpanelap0, dynflexpanelap1",
                "show soecadm_flowinstance ADDNEW InContainer in dynflexpanelap1 params={flowInstanceData=[{isMustNode=0, activityId=201,"
                + " isInNodeAfter=0, isProcessNode=1, isExampleExist=1, activityName=Talk, delStatus=1, activityStatus=0}], flowInstanceBIllId=2, index=1, appremregid=1}",
                "close soecadm_flowedit"), lines(log, "controls", "show", "close"));
    }

    @Test
    void okRewritesTheActivityGroupsOfEachBill() {
        List<String> log = run(GRANT, "1", "Talk", ", {\"click\": \"btnok\"}");
        // One row is written per process node of each bill. The ids are taken from the harness
        // sequence, and the old group row for bill 1 is not among the changed lines.
        assertEquals(List.of("changed soecadm_activitygroupins {billid=1, activity=101, name=Motion, activitytype=1, status=0, id=3000000009}",
                "changed soecadm_activitygroupins {billid=2, activity=201, name=Talk, activitytype=0, status=1, id=3000000010}"),
                lines(log, "changed", "error"));
        assertEquals(List.of("close soecadm_flowedit, returning btnok"), lines(log, "close"));
    }

    @Test
    void okRefusesWithoutRightsOnACompletedBillOrAChangedFlow() {
        // The expected text keeps the %s placeholder as it is. The refusals cover no permission,
        // missing registration 9, and registration 4 of org 32.
        List<String> refused = List.of("error: 无任免登记的“%s”权限，请联系管理员。");
        assertEquals(refused, lines(run("", "1", "Talk", ", {\"click\": \"btnok\"}"), "error", "changed"));
        assertEquals(refused, lines(run(GRANT, "9", "Talk", ", {\"click\": \"btnok\"}"), "error", "changed"));
        assertEquals(refused, lines(run(GRANT, "4", "Talk", ", {\"click\": \"btnok\"}"), "error", "changed"));
        // Registration 3 has validstatus "1", which gives the completed-post refusal instead of
        // the permission one.
        assertEquals(List.of("error: 该人员存在任免完成的岗位，无法修改流程。"), lines(run(GRANT, "3", "Talk", ", {\"click\": \"btnok\"}"), "error", "changed"));
        assertEquals(List.of("error: “任免活动”状态已发生变化，请刷新。"), lines(run(GRANT, "1", "Talks", ", {\"click\": \"btnok\"}"), "error", "changed"));
    }
}
