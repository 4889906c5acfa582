// Stand-in for the other module's template constants.
package kd.sihc.soebs.common.constants;

public interface TempManageConstants {
    /** Usage scene of the dispatch message templates. */
    String OUTMESSAGE_KEY = "outmessage";
}
