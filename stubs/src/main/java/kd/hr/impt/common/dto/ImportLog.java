// Stand-in for the import framework's log: each row's text is printed and kept; a row with text fails.
package kd.hr.impt.common.dto;

import java.util.HashMap;
import java.util.Map;

import host.Host;

public class ImportLog {
    private final Map<Integer, String> rowLogs = new HashMap<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String text) {
        rowLogs.merge(startIndex, text, (a, b) -> a.isEmpty() ? b : b.isEmpty() ? a : a + b);
        Host.log("row log " + sheetName + " " + startIndex + "-" + endIndex + ": " + text);
    }

    public boolean passed(int startIndex) {
        return rowLogs.getOrDefault(startIndex, "").isEmpty();
    }
}
