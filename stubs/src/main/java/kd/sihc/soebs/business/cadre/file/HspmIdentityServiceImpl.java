// Stand-in for the other module's identity number check: a mainland id card (CN01) has 18 characters, a real
// birth date at 7-14 and the check character of ISO 7064 MOD 11-2.
package kd.sihc.soebs.business.cadre.file;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

public class HspmIdentityServiceImpl {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECKS = "10X98765432";

    public Boolean validIdentityCardNo(Object context, String certTypeNumber, String number) {
        if (!"CN01".equals(certTypeNumber) || number == null || !number.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        try {
            LocalDate.parse(number.substring(6, 14), DateTimeFormatter.ofPattern("uuuuMMdd")
                    .withResolverStyle(ResolverStyle.STRICT));
        } catch (DateTimeParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * WEIGHTS[i];
        }
        return Character.toUpperCase(number.charAt(17)) == CHECKS.charAt(sum % 11);
    }
}
