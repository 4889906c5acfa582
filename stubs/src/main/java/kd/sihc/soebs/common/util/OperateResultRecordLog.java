// Stand-in for the other module's marker of forms whose operation results are logged.
package kd.sihc.soebs.common.util;

public interface OperateResultRecordLog {
}
