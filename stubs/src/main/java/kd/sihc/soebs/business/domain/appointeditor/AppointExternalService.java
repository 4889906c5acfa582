// Stand-in for the other module's id card check: 15 digits, or 17 digits and the ISO 7064 MOD 11-2 check character.
package kd.sihc.soebs.business.domain.appointeditor;

public class AppointExternalService {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    public static boolean validateIdNumber(String idNumber) {
        if (idNumber.matches("\\d{15}")) {
            return true;
        }
        if (!idNumber.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNumber.charAt(i) - '0') * WEIGHTS[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idNumber.charAt(17));
    }
}
