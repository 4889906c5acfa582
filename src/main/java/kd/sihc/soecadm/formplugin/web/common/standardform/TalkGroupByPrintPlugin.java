/*
 * Prints an interview record with its talk group: once the soecadm_invrecord data source loads,
 * the full record is loaded by the id in its first row and kept in a field. That record then
 * supplies the group leader text for the custom data set and the member rows of the dynamic grid,
 * each with name and main position. Both later events produce nothing unless afterLoadData has
 * already stored the record.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soebs.business.application.external.SihcEmpPosOrgRelService;
import kd.sihc.soecadm.business.domain.standardformtpl.InvRecordDownMapping;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description 谈话组成员打印
 */

public class TalkGroupByPrintPlugin extends AbstractPrintPlugin {

    /**
     * Widget key of the grid that receives one row per group member.
     */
    private static final String DYNAMIC_LAYOUT_GRID = "DynamicLayoutGrid";

    /**
     * Shared between print events; stays null when the soecadm_invrecord data source has no rows
     * or never loads.
     */
    private DynamicObject intvRecord;

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        String dsName = evt.getDataSource().getDsName();
        List<DataRowSet> dataRowSets = evt.getDataRowSets();
        if (ObjectUtils.isEmpty(dataRowSets)) {
            return;
        }
        // Only the first row is read; its "id" field identifies the record to load.
        DataRowSet dataRowSet = dataRowSets.get(0);
        if ("soecadm_invrecord".equals(dsName)) {
            LongField invRecordId = (LongField) dataRowSet.getField("id");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_invrecord");
            intvRecord = serviceHelper.loadSingle(invRecordId.getValue());
        }
    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        String dsName = evt.getDataSource().getDsName();
        // A fresh row set is made for each custom data source, but only "customdata" gets the
        // leader field.
        DataRowSet dataRowSet = new DataRowSet();
        //自定义数据集
        if ("customdata".equals(dsName)) {
            //谈话组组长
            setInvLeader(dataRowSet);
        }
        if (ObjectUtils.isNotEmpty(dataRowSet)) {
            evt.getCustomDataRows().add(dataRowSet);
        }
    }

    private void setInvLeader(DataRowSet dataRowSet) {
        if (HRObjectUtils.isEmpty(intvRecord)) {
            return;
        }
        InvRecordDownMapping invRecordDownMapping = new InvRecordDownMapping();
        // The leader text is derived from the loaded record by the mapping class and stored as a
        // text field under "invleaderstr".
        String intvLeaderVal = invRecordDownMapping.getIntvLeaderVal(intvRecord);
        TextField intvLeaderText = new TextField();
        intvLeaderText.setValue(intvLeaderVal);
        dataRowSet.put("invleaderstr",intvLeaderText);
    }

    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
        super.beforeOutputWidget(evt);
        String widgetKey = evt.getWidgetKey();
        if (DYNAMIC_LAYOUT_GRID.equals(widgetKey)) {
            if (!HRObjectUtils.isEmpty(intvRecord)) {
                DynamicObjectCollection members = intvRecord.getDynamicObjectCollection("invmember");
                // The event for this widget key is cast to a grid event so rows can be added.
                BeforeOutputGridEvent gridEvent = (BeforeOutputGridEvent) evt;
                // The linked map keeps member order; a person listed twice keeps only the later
                // row's position cell, so the earlier row's position stays blank.
                Map<Long, PWGridCellBo> posCells = Maps.newLinkedHashMapWithExpectedSize(members.size());
                List<Long> personIds = Lists.newArrayListWithExpectedSize(members.size());
                for (DynamicObject member : members) {
                    // Each member adds a row of height 170; cell 0 gets the name now and cell 1 is
                    // held until positions are fetched.
                    List<PWGridCellBo> pwGridCellBos = gridEvent.addRow(170);
                    PWGridCellBo nameBo = pwGridCellBos.get(0);
                    DynamicObject person = member.getDynamicObject("fbasedataid");
                    nameBo.setCellValue(person.getString("person.name"));
                    PWGridCellBo posBo = pwGridCellBos.get(1);
                    posCells.put(person.getLong("id"), posBo);
                    personIds.add(person.getLong("id"));
                }
                // Main positions for all members come from one batch query instead of one query
                // per person.
                DynamicObject[] mainPosList = SihcEmpPosOrgRelService.getInstance().queryMainPosByPersons(personIds);
                // When a person has several main-position rows, the merge function keeps the later
                // one.
                Map<Long, DynamicObject> personMapEmpPos = Arrays.stream(mainPosList).collect(Collectors.toMap(mp -> mp.getLong("person_id"), mp -> mp, (k, v) -> v));
                for (Map.Entry<Long, PWGridCellBo> entry : posCells.entrySet()) {
                    Long personId = entry.getKey();
                    DynamicObject mainPos = personMapEmpPos.get(personId);
                    // Members with no main position keep an empty position cell.
                    if (HRObjectUtils.isEmpty(mainPos)) {
                        continue;
                    }
                    String mainPosPosition = SihcEmpPosOrgRelService.getInstance().getMainPosPosition(mainPos);
                    PWGridCellBo cellBo = entry.getValue();
                    cellBo.setCellValue(mainPosPosition);
                }
            }
        }
    }
}
