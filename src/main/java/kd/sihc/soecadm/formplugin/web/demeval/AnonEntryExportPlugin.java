/*
 * Customizes the export of the anonymous-account entry grid: it names the output file, renumbers
 * the header columns and fills each row's password cell from the form's own entry rows. Each hook
 * works only from its event args and the form's data model, and the plugin keeps no state between
 * hooks.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.KeyValue;
import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.sihc.soecadm.common.utils.DateUtils;

public class AnonEntryExportPlugin  implements HREntryExportPlugin {
    @Override
    public void afterInitContext(AfterInitContextArgs args ) {
        // The name field holds a localized value, so the file name takes the text for the current
        // locale.
        OrmLocaleValue demEvalName = (OrmLocaleValue) args.getDataModel().getValue("name");
        // Today's date is formatted as eight digits (year, month, day) and becomes the file name's
        // suffix.
        String dateToday = DateUtils.getLocalDateStr(DateUtils.getLocalDate(),"yyyyMMdd");
        // The localized pattern takes the evaluation name first and then the date, in the order of
        // its two %s slots.
        args.setFileName(ResManager.loadKDString("%s_匿名账号_%s","AnonEntryExportPlugin_0","sihc-soecadm-formplugin",demEvalName.getLocaleValue(),dateToday));
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        List<KeyValue> fieldCaptions = args.getFieldCaptions();
        //删除主键ID
        if (fieldCaptions != null && fieldCaptions.size() > 0) {
            fieldCaptions.removeIf(keyValue -> "anonentry_id".equals(keyValue.getKey()));
        }
        if (fieldCaptions != null && fieldCaptions.size() > 0) {
            // Each remaining caption's seq is reset to its list position, so the columns are
            // numbered from 0 with no gaps; for example, three captions get 0, 1 and 2.
            for (int i = 0; i < fieldCaptions.size(); i++) {
                KeyValue keyValue = fieldCaptions.get(i);
                keyValue.seq = i;
            }
        }
    }
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        List<Map<String, Object>> rows = args.getRows();
        DynamicObjectCollection entryEntity = args.getDataModel().getEntryEntity("anonentry");
        // With no entry rows there is nothing to look up passwords from, so the rows are written
        // unchanged.
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        // The map pairs each account with its password; when two entries share an account, the
        // merge function keeps the first password.
        Map<String,String> accountMap = entryEntity.stream().collect(Collectors.toMap(
                dy -> dy.getString("accountanon"),
                dy-> dy.getString("passwordanon"),
                (first,second)-> first));
            // Each row keeps its fields under "cells", and each field is a map whose "val" is the
            // written value; the password val is replaced by the one found for the row's account.
            rows.forEach(item->{
                Map<String,Object> cells = (Map<String, Object>)item.get("cells");
                Map<String,Object> accountInfo =(Map<String, Object>) cells.get("accountanon");
                Map<String,Object> pwdInfo =(Map<String, Object>)cells.get("passwordanon");
                String accountVal = (String)accountInfo.get("val");
                String password = accountMap.get(accountVal);
                // If the account has no match in the entry grid, the row keeps the password value
                // it was exported with.
                if (password != null){
                    pwdInfo.put("val",password);
                }
            });


    }

}
