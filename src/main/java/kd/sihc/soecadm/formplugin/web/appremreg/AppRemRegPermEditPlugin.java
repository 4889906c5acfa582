/*
 * Widens the data rule for soecadm_appremreg bills for the current user and operation. It then
 * decides whether the bill form may skip the platform's data permission check. The rule filter
 * comes from AuthorityExternalService, and wherever it tests the authorised-organisation entry it
 * is OR-ed with conditions on appremmethod. That test is looked for either on the top-level
 * property or in the nests returned by getNests(true). A bill without an id is matched against the
 * widened filter in memory, while a saved bill is looked up by id among the rows the filter
 * returns; a match in either case sets skipCheckDataPermission on the operation option.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.util.JudgeFilterServiceHelper;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * @Description 任免登记权限开放编辑
 */
public class AppRemRegPermEditPlugin extends HRCoreBaseBillEdit implements AppRemRegConstants {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 获取用户点击操作的本地权限项标识
        String permissionItemId = formOperate.getPermissionItemId();
        // 当前单据数据
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 获取数据规则过滤对象
        QFilter appRemRegFilter = AuthorityExternalService.getDataRule("soecadm_appremreg", permissionItemId, null, dataEntity, operateKey);
        // 添加补充规则
        if (appRemRegFilter != null){
            // Only the top-level property is compared here; when it is not the
            // authorised-organisation entry, the branch below searches the nested filters for that
            // property instead.
            String property = appRemRegFilter.getProperty();
            if (HRStringUtils.equals("authorityentry.authorg", property)){
                // 属性为授权组织时，补充任免方式为 0 的单据；保存、提交时再补充任免方式不为 0 的单据
                appRemRegFilter.or(new QFilter("appremmethod", "=", "0"));
                // For save, presubmit and submit the filter is also OR-ed with appremmethod !=
                // "0", so together with the = "0" condition the organisation part no longer
                // narrows bills by method; other operations only get the = "0" extension.
                if (HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("presubmit", operateKey)
                        || HRStringUtils.equals("submit", operateKey)){
                    appRemRegFilter.or(new QFilter("appremmethod", "!=", "0"));
                }
            }else {
                List<QFilter.QFilterNest> nests = appRemRegFilter.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)){
                    // 拼接条件
                    for (QFilter.QFilterNest nest : nests){
                        // 获取嵌套的过滤条件
                        QFilter filter = nest.getFilter();
                        if (null != filter){
                            // Nested filters on other properties are left unchanged, and only the
                            // matching nests receive the same appremmethod extensions as the
                            // top-level case.
                            if (HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")){
                                filter.or(new QFilter("appremmethod", "=", "0"));

                                if (HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("presubmit", operateKey)
                                        || HRStringUtils.equals("submit", operateKey)){
                                    filter.or(new QFilter("appremmethod", "!=", "0"));
                                }
                            }
                        }
                    }
                }
            }
        }
        // 获取id
        long appRemRegId = this.getModel().getDataEntity().getLong("id");
        // An id of 0 means the bill has not been saved yet, so it cannot be found by a database
        // query and is tested against the filter in memory instead.
        if (appRemRegId == 0L){
            // 新增页面：当前单据满足数据规则时跳过数据权限校验
            if (appRemRegFilter != null){
                // 判断当前单据是否满足数据规则
                boolean hasRight = JudgeFilterServiceHelper.judgeFilter(this.getModel().getDataEntity(), appRemRegFilter);
                if (hasRight){
                    // 设置跳过数据权限校验
                    formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
                }
            }
        }else {
            // 非新增页面时
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_appremreg");
            // 查询满足数据规则的单据
            DynamicObject[] objects = serviceHelper.query("id", new QFilter[]{appRemRegFilter});
            // Example: if the query returns ids 101 and 205 and this bill is 205, hasRight stays
            // true and the skip flag is set; for bill 300 no flag is set and the normal data
            // permission check applies.
            List<Long> appRemRegIds = Arrays.stream(objects).map(object -> object.getLong("id")).collect(Collectors.toList());
            // 当满足数据规则的单据中包含该单据时，该单据有权限
            boolean hasRight = true;
            if (!appRemRegIds.contains(appRemRegId)){
                hasRight = false;
            }
            if (hasRight){
                // 设置跳过数据权限校验
                formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
            }
        }
    }
}
