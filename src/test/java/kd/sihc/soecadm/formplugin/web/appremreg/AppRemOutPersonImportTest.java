/*
 * Checks importing an outside person's approval form from an .lrmx upload on the registration
 * attachment panel. run feeds steps into a fixed scenario with internal person Li, lookup tables
 * for sex, nationality and diploma, and bills 5 and 6; only bill 5 already holds an .lrmx
 * attachment. upload builds each upload step with XML content. The tests cover refused files,
 * fields filled and locked by a file and cleared on its removal, how bad values are reported, and
 * locking on reopen.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class AppRemOutPersonImportTest {

    /**
     * Every upload and remove step targets this panel, which is the same key bill 5's stored
     * attachment uses.
     */
    private static final String PANEL = "attachapprempanelap";

    /** A new registration RM-9 (or bill 5, which holds a file, and bill 6) where Li (601) is an internal person. */
    private static List<String> run(String steps) {
        return Host.run("""
                {"data": {"hrpi_person": [{"id": 601, "name": "Li", "phone": "139", "idcard": "110101199003071233"}],
                 "hbss_sex": [{"id": 1, "name": "男"}], "hbss_nationality": [{"id": 2, "name": "汉族"}], "hbss_diploma": [{"id": 3, "name": "本科"}],
                 "soecadm_appremreg": [{"id": 5, "billno": "RM-5"}, {"id": 6, "billno": "RM-6"}],
                 "bos_attachment": [{"formid": "soecadm_appremreg", "pkid": 5, "attachmentpanel": "attachapprempanelap", "name": "z.lrmx"}]},
                 "steps": [%s]}
                """.formatted(steps));
    }

    /**
     * Turns "A=x;B=y" into "<A>x</A><B>y</B>" inside one Person element. A value stops at the next
     * semicolon, so values cannot contain ';'.
     */
    private static String upload(String name, String values) {
        return "{\"upload\": \"" + PANEL + "\", \"name\": \"" + name + "\", \"content\": \"<Persons><Person>"
                + values.replaceAll("(\\w+)=([^;]*);?", "<$1>$2</$1>") + "</Person></Persons>\"}";
    }

    @Test
    void fileTypeRequiredValuesAndInternalPersonsAreRefused() {
        // Four uploads run in order: a .txt file, an .lrmx with only a name, one with Li's
        // internal ID card, and, after phone 139 is set, one with a new ID card under Li's name.
        List<String> log = run(String.join(",", "{\"open\": \"soecadm_appremreg\"}", "{\"upload\": \"" + PANEL + "\", \"name\": \"a.txt\"}",
                upload("b.lrmx", "XingMing=Zhao"), upload("c.lrmx", "XingMing=Li;ShenFenZheng=110101199003071233"),
                "{\"set\": \"telephone\", \"value\": \"139\"}", upload("d.lrmx", "XingMing=Li;ShenFenZheng=110101198507010026")));
        // No app cache or outpername value lines are expected, so the refused files store and fill
        // nothing.
        assertEquals(List.of("tip: 仅支持lrmx格式的文件导入。", "tip: 请在lrmx附件中补充“姓名或身份证号”，重新导入。",
                "tip: “Li”已是内部人员，无法导入外部人员任免审批表。", "tip: “Li”已是内部人员，无法导入外部人员任免审批表。"),
                lines(log, "tip", "app cache", "value outpername"));
    }

    @Test
    void aFileFillsTheLockedFieldsUntilItIsRemoved() {
        // The bill number is set first; the expected cache key personCacheRM-9 ends with it.
        List<String> log = run(String.join(",", "{\"open\": \"soecadm_appremreg\"}", "{\"set\": \"billno\", \"value\": \"RM-9\"}",
                upload("d.lrmx", "XingMing=Zhao;ShenFenZheng=110101198507010026;XingBie=男;MinZu=汉族;QuanRiZhiJiaoYu_XueLi=本科;ChuShengNianYue=198507"),
                "{\"remove\": \"" + PANEL + "\", \"name\": \"d.lrmx\"}"));
        // The expected order is: the name is locked, values are filled (198507 becomes
        // 1985-07-01), and the cache put is logged with JSON keys in alphabetical order. On
        // removal the name unlocks, the values reset and the cache entry is removed.
        assertEquals(List.of("enable outpername: false", "value outpername = Zhao", "value idcard = 110101198507010026", "value gender = 男",
                "value birthyear = 1985-07-01", "value nation = 汉族", "value higedu = 本科",
                "app cache soecadm put personCacheRM-9: {\"chuShengNianYue\":\"198507\",\"minZu\":\"汉族\",\"quanRiZhiJiaoYu_XueLi\":\"本科\","
                + "\"shenFenZheng\":\"110101198507010026\",\"xingBie\":\"男\",\"xingMing\":\"Zhao\"}",
                "enable outpername: true", "value gender = null", "value birthyear = null", "value nation = null", "value higedu = null", "value idcard = ", "value outpername = ",
                "app cache soecadm remove personCacheRM-9"),
                lines(log, "enable outpername", "value outpername", "value idcard", "value gender", "value birthyear", "value nation",
                        "value higedu", "app cache", "tip"));
    }

    @Test
    void oneBadValueIsATipAndSeveralAreListed() {
        // The first file yields a single tip for its ID card. The second has invalid sex and
        // nation and no birth month, so the three messages are listed in one result dialog.
        List<String> log = run(String.join(",", "{\"open\": \"soecadm_appremreg\"}",
                upload("d.lrmx", "XingMing=Zhao;ShenFenZheng=11010119850701002X;ChuShengNianYue=198507"),
                upload("e.lrmx", "XingMing=Zhao;ShenFenZheng=110101198507010026;XingBie=无;MinZu=无")));
        assertEquals(List.of("tip: “身份证号”格式有误，请修改lrmx附件的“身份证号”，重新上传。",
                "show bos_operationresult ADDNEW Modal params={title=导入任免审批表失败, messages=[“性别”格式有误，请修改lrmx附件的“性别”后，重新上传。,"
                + " “出生年月”格式有误，请修改lrmx附件的“出生年月”，重新上传。, “民族”格式有误，请修改lrmx附件的民族，重新上传。], hasSuccess=false}"),
                lines(log, "tip", "show"));
    }

    @Test
    void anEditedBillWithAFileKeepsTheFieldsLocked() {
        // Bill 5 holds an .lrmx, so higedu is locked on open. Bill 6 has no file, and no lock line
        // follows its open.
        List<String> log = run("""
                {"open": "soecadm_appremreg", "status": "EDIT", "pk": 5}, {"open": "soecadm_appremreg", "status": "EDIT", "pk": 6}""");
        assertEquals(List.of("open soecadm_appremreg EDIT", "enable higedu: false",
                "open soecadm_appremreg EDIT"), lines(log, "open", "enable higedu"));
    }
}
