/*
 * Reads the enabled anonymous account config and generates numbered anonymous accounts with random
 * passwords. generateAnonAccount reads its settings from the params map through toInt and isOn and
 * builds each account name. It then calls password for each account, which draws from one shared
 * SecureRandom.
 */
package kd.sihc.soecadm.business.domain.demeval.impl;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalHandleDomainService;

/**
 * 民主测评处理领域服务：匿名账号配置与账号生成
 */
public class DemEvalHandleDomainServiceImpl implements IDemEvalHandleDomainService {

    private static final HRBaseServiceHelper ANON_CONFIG_HELPER = new HRBaseServiceHelper("soecadm_anonconfig");

    /**
     * These are the letters a to z and A to Z without i, l, o, I, L and O, 46 characters in all.
     */
    private static final String LETTERS = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ";

    private static final String SYMBOLS = "!@#$%&*";

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public ResponseDTO<DynamicObject> getAnonConfig() {
        DynamicObject[] configs = ANON_CONFIG_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("enable", "=", "1")});
        // Only the first enabled config is returned; if there is none, the response fails with
        // null data.
        return configs.length == 0 ? new ResponseDTO<>(false, null) : new ResponseDTO<>(true, configs[0]);
    }

    /**
     * 账号为账号前缀（accountletter）加按位数（accountnumdigit）补零的序号；
     * 密码为pwdnumdigit位数字，pwdletter时加两个字母，pwdspecialsymbol时加一个特殊字符，顺序随机
     */
    @Override
    public ResponseDTO<List<Map<String, Object>>> generateAnonAccount(Map<String, Object> params) {
        int size = toInt(params.get("accountsize"));
        // A missing, empty or non-positive accountsize returns a failed response with an empty
        // list.
        if (size <= 0) {
            return new ResponseDTO<>(false, Collections.emptyList());
        }
        String prefix = params.get("accountletter") == null ? "" : params.get("accountletter").toString();
        // The width is at least the digit count of size, so all names share one width. For
        // example, accountsize 120 with accountnumdigit 2 gives width 3, and prefix T yields T001
        // to T120.
        int accountDigits = Math.max(toInt(params.get("accountnumdigit")), String.valueOf(size).length());
        List<Map<String, Object>> accounts = new ArrayList<>(size);
        for (int i = 1; i <= size; i++) {
            Map<String, Object> account = new HashMap<>(4);
            account.put("account", prefix + String.format("%0" + accountDigits + "d", i));
            // pwdnumdigit 0 with both switches off yields an empty password.
            account.put("accountPwd", password(toInt(params.get("pwdnumdigit")), isOn(params.get("pwdletter")),
                    isOn(params.get("pwdspecialsymbol"))));
            accounts.add(account);
        }
        return new ResponseDTO<>(true, accounts);
    }

    /**
     * Length is the digit count, plus 2 with letters, plus 1 with a symbol; 6 digits with letters
     * and a symbol give 9 characters.
     */
    private static String password(int digits, boolean letters, boolean symbol) {
        List<Character> chars = new ArrayList<>();
        for (int i = 0; i < digits; i++) {
            chars.add((char) ('0' + RANDOM.nextInt(10)));
        }
        for (int i = 0; letters && i < 2; i++) {
            chars.add(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        if (symbol) {
            chars.add(SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length())));
        }
        // Shuffling moves the letters and the symbol off their fixed end positions.
        Collections.shuffle(chars, RANDOM);
        StringBuilder pwd = new StringBuilder();
        chars.forEach(pwd::append);
        return pwd.toString();
    }

    private static int toInt(Object value) {
        // Numbers are truncated to int and null or empty text gives 0. Any other text must parse
        // as an int, or NumberFormatException is thrown.
        return value instanceof Number ? ((Number) value).intValue()
                : value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }

    private static boolean isOn(Object value) {
        // True only for Boolean.TRUE, "1" or "true"; "TRUE", "yes" and null all count as off.
        return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }
}
