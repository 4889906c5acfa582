/*
 * Shows a head picture and a name for each record whose id arrives in the pkids custom param,
 * reading the records from the entity named by the standardFormId param. It queries person and
 * fullname for those ids, indexes the results by id and creates one entry row per result. It then
 * fills the rows in pkids order and skips ids it has already written, so rowIndex counts the rows
 * filled so far.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 头像组件：展示传入数据对应人员的头像与姓名
 */
public class HeadShowFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String standardFormId = (String) this.getView().getFormShowParameter().getCustomParam("standardFormId");

        List<Object> pkids = (List<Object>) this.getView().getFormShowParameter().getCustomParam("pkids");
        if (HRCollUtil.isEmpty(pkids)) {
            return;
        }

        // standardFormId must name an entity that has person and fullname fields for this query to
        // work.
        DynamicObject[] dyns = new HRBaseServiceHelper(standardFormId).query("person,fullname", new QFilter("id", "in", pkids).toArray());
        if (HRArrayUtils.isEmpty(dyns)) {
            return;
        }
        // The results are keyed by id so that they can be taken in the order of pkids rather than
        // in query order.
        Map<Long, DynamicObject> dynMaps = Arrays.stream(dyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        this.getModel().batchCreateNewEntryRow("entryentity", dyns.length);
        List<Long> filledIds = Lists.newArrayListWithCapacity(16);
        int rowIndex = 0;
        int len = pkids.size();
        for (int index = 0; index < len; index++) {
            Long pkId = 0L;
            // Elements may be Integer or Long; both are turned into Long so that they match the
            // map keys produced by getLong.
            if (pkids.get(index) instanceof Integer) {
                pkId = ((Integer) pkids.get(index)).longValue();
            } else {
                pkId = (Long) pkids.get(index);
            }
            // An id that repeats in pkids is written only once; for example, pkids [5, 7, 5] fills
            // rows 0 and 1.
            if (!filledIds.contains(pkId)) {
                DynamicObject dynamicObject = dynMaps.get(pkId);
                // Ids without a record, and records without a person property, are skipped without
                // advancing rowIndex, so the next record fills the same row.
                if (dynamicObject != null && dynamicObject.containsProperty("person")) {
                    String pictureId = dynamicObject.getString("person.headsculpture");
                    if (HRStringUtils.isNotEmpty(pictureId)) {
                        this.getModel().setValue("picturefield", pictureId, rowIndex);
                    }
                    String name = "";
                    // name takes precedence over fullname when a record has both; a record with
                    // neither gets an empty name.
                    if (dynamicObject.containsProperty("name")) {
                        name = dynamicObject.getString("name");
                    } else if (dynamicObject.containsProperty("fullname")) {
                        name = dynamicObject.getString("fullname");
                    }
                    this.getModel().setValue("name", name, rowIndex);
                    filledIds.add(pkId);
                    rowIndex++;
                }
            }
        }
    }

}
