// Stand-in for the import framework's validator groups, in the order they run.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, AFTER
}
