// Stand-in for the HR entry export framework's plug-in interface.
package kd.hrmp.hies.entry.common.plugin.expt;

public interface HREntryExportPlugin {
    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
