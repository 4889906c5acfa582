/*
 * Restricts the job level and job grade pickers to the values allowed on the post of the current
 * proposed-appointment row. Both F7 handlers turn the ids from range() into an id-in filter.
 * range() reads the current row, picks the post field by the form-level post pattern, and returns
 * the ids from the post's multi-select field.
 */
package kd.sihc.soecadm.business.domain.appremreg.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * 职级、职等选择：拟任分录当前行的岗位（按岗位模式为岗位、职务或标准岗位）上的可选职级（joblevels）与职等（jobgrades）
 */
public class JobSelectDomainService {

    private JobSelectDomainService() {
    }

    public static List<Long> getJobGradeF7Range(IFormView view) {
        return range(view, "jobgrades");
    }

    public static List<Long> getJobLevelF7Range(IFormView view) {
        return range(view, "joblevels");
    }

    public static void handleJobLevelF7SelectEvt(IFormView view, BeforeF7SelectEvent evt) {
        evt.addCustomQFilter(new QFilter("id", "in", getJobLevelF7Range(view)));
    }

    public static void handleJobGradeF7SelectEvt(IFormView view, BeforeF7SelectEvent evt) {
        evt.addCustomQFilter(new QFilter("id", "in", getJobGradeF7Range(view)));
    }

    private static List<Long> range(IFormView view, String rangeField) {
        int row = view.getModel().getEntryCurrentRowIndex("aentryentity");
        DynamicObject entry = view.getModel().getEntryEntity("aentryentity").get(row);
        // The pattern comes from the form field apostpattern, not from the row.
        String pattern = (String) view.getModel().getValue("apostpattern");
        // Pattern 0 uses astposition, 2 uses ajob, and any other value, including null, uses
        // aposition.
        String postField = "0".equals(pattern) ? "astposition" : "2".equals(pattern) ? "ajob" : "aposition";
        DynamicObject post = entry.getDynamicObject(postField);
        // No post on the row gives an empty, mutable list.
        if (post == null) {
            return new ArrayList<>(0);
        }
        return post.getDynamicObjectCollection(rangeField).stream().map(level -> level.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
    }
}
