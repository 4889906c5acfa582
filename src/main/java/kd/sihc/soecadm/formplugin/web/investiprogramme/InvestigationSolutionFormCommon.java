/*
 * Keeps the comma-separated "invmethodoption" string on a data entity in step with a fixed set of
 * boolean option fields, and decides which of those option fields a form shows, ticks or locks.
 * setInvMethodOptionValue writes the checkbox states into the string, and setInvMethodOptionSelect
 * copies the string back onto the view's checkboxes; both parse it through getMethodOptionSet.
 * setInvMethodOptSelect loads the business record for an activity, asks the runtime activity
 * configuration about every option-bearing activity, and hides, ticks or disables each mapped
 * field from that answer.
 */
package kd.sihc.soecadm.formplugin.web.investiprogramme;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.LogFactory;
import kd.sihc.soecadm.business.application.service.activity.ActivityPlugRemoveService;
import kd.sihc.soecadm.business.application.service.activity.RuntimeActivityConf;
import kd.sihc.soecadm.business.queryservice.InvestigationSolutionQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.inv.InvMethodActivityConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 调查方式选项通用表单插件
 *
 */
public interface InvestigationSolutionFormCommon {

    /**
     * Each key is both a boolean property name on the entity and a token in "invmethodoption".
     */
    List<String> INV_METHOD_OPT_KEYS = Collections.unmodifiableList(
            Lists.newArrayList("verify", "solopinion", "invconver", "demappr", "arcver", "comver", "repver", "solver"));

    default void setInvMethodOptionValue(DynamicObject dataEntity){
        // 设置方式选项
        Set<String> methodOptions = getMethodOptionSet(dataEntity);
        // Every known key is removed first, so unknown tokens survive and a known key comes back
        // only if its box is ticked; for example "verify,other" with verify unticked becomes
        // "other".
        INV_METHOD_OPT_KEYS.forEach(methodOptions::remove);
        for (String methodOptionStr : INV_METHOD_OPT_KEYS) {
            // A key the entity's type does not have is skipped, so its token stays removed.
            if (!dataEntity.containsProperty(methodOptionStr)){
                continue;
            }
            boolean optionChecked = dataEntity.getBoolean(methodOptionStr);
            if (optionChecked) {
                methodOptions.add(methodOptionStr);
            }
        }
        // The string is joined from a Set, so token order is not kept, and no ticked options give
        // an empty string.
        dataEntity.set("invmethodoption", String.join(",", methodOptions));
    }

    default void setInvMethodOptionSelect(IFormView view, DynamicObject dataEntity){
        // 设置值
        Set<String> methodOptions = getMethodOptionSet(dataEntity);
        for (String methodOptionStr : INV_METHOD_OPT_KEYS) {
            // Only ever sets fields to true; a box already ticked on the view but absent from the
            // string stays ticked.
            if (methodOptions.contains(methodOptionStr)) {
                view.getModel().setValue(methodOptionStr, true);
            }
        }
    }

    /**
     * 获取方式选项表示集合
     */
    default Set<String> getMethodOptionSet(DynamicObject dataEntity){
        String methodOption = dataEntity.getString("invmethodoption");
        // Splitting on commas and dropping blank tokens means an empty string or ",," gives an
        // empty set, and repeated tokens collapse into one.
        return Arrays.stream(methodOption.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    /**
     * 根据配置显示隐藏方式选项
     * @Param view
     * @Param activityId 流程环节id
     */
    default void setInvMethodOptSelect(IFormView view, Long activityId) {
        // The timer starts only after the record load and service lookup, so the logged time
        // covers the runtime query and the loop.
        StopWatch stopWatch = new StopWatch();
        Map<Long, String> invMap = InvMethodActivityConfig.getInvMethodActivityMap();
        List<Long> activityIds = InvMethodActivityConfig.getInvActivityList();
        DynamicObject bizActivity = ServiceFactory.getService(InvestigationSolutionQueryService.class).getInvestigationSolutionById(activityId);
        ActivityPlugRemoveService activityPlugRemoveService = ServiceFactory.getService(ActivityPlugRemoveService.class);
        stopWatch.start();
        Map<Long, RuntimeActivityConf> runtimeActivityConfMap = activityPlugRemoveService.queryRuntimeActivityNodeSuperOne(bizActivity, activityIds);

        for (Long curActivityId : activityIds) {
            RuntimeActivityConf runtimeActivityConf = runtimeActivityConfMap.get(curActivityId);
            // A configuration flagged isHidden keeps the field shown and reapplies the saved
            // ticks; a missing configuration or isHidden false hides the field mapped to that
            // activity.
            if (runtimeActivityConf != null && runtimeActivityConf.isHidden()) {
                // Ticks come from the loaded business record, not the view's own entity, and are
                // reapplied once for each matching activity.
                this.setInvMethodOptionSelect(view, bizActivity);
                if (runtimeActivityConf.isEnable()) {
                    // When the activity is also enabled, its option is forced on and then locked.
                    view.getModel().setValue(invMap.get(curActivityId), Boolean.TRUE);
                    view.setEnable(Boolean.FALSE, invMap.get(curActivityId));
                }
            } else {
                view.setVisible(Boolean.FALSE, invMap.get(curActivityId));
            }
        }
        stopWatch.stop();
        // StopWatch.getTime reports milliseconds.
        LogFactory.getLog(InvestigationSolutionFormCommon.class).info("setInvMethodOptSelect_timePrint: {}", stopWatch.getTime());
    }
}
