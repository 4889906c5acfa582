// Stand-in for the other module's business scenarios of Word templates.
package kd.sihc.soebs.common.enums;

public enum BizScenarioEnum {
    ISSUE_DOCUMENT, STD_FORM, APPOINTMENT_RECORD
}
