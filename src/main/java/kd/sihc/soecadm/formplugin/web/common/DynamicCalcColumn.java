/*
 * Provides hooks for list plugins: one formats the sladays column row by row, the other fixes the
 * billno column in place.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListColumn;

/**
 * 环节单据列表的计算列：SLA 列“已用天数”（sladays：从单据创建到完成，未完成时到今天）；单据编号列固定
 */
public interface DynamicCalcColumn {

    /**
     * SLA 列的显示值
     */
    default void calcSlaColumn(PackageDataEvent e) {
        // Events for any other column leave the value unchanged, so this can be called for every
        // package-data event.
        if (!(e.getSource() instanceof AbstractColumnDesc) || !"sladays".equals(((AbstractColumnDesc) e.getSource()).getKey())) {
            return;
        }
        DynamicObject row = e.getRowData();
        Date start = row.getDate("createtime");
        // Status "1" uses the last modify time as the end; any other status counts up to now.
        Date end = "1".equals(row.getString("activitystatus")) ? row.getDate("modifytime") : new Date();
        // Counts calendar days in the default zone and ignores time of day: created on the 3rd at
        // 23:00 and ended on the 5th at 01:00 gives 2. A missing date shows blank.
        e.setFormatValue(start == null || end == null ? "" : String.valueOf(ChronoUnit.DAYS.between(toDate(start), toDate(end))));
    }

    /**
     * 单据编号列固定在左侧
     */
    default void fixColumn(BeforeCreateListColumnsArgs args) {
        List<ListColumn> columns = args.getListColumns();
        columns.stream().filter(column -> "billno".equals(column.getListFieldKey())).forEach(column -> column.setFixed(true));
    }

    private static LocalDate toDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
