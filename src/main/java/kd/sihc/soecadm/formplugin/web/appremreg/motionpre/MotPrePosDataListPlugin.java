/*
 * Converts, once, stored appointment bills from a single position field to a multi-entry position
 * collection, triggered when a list loads its data. A distributed sessionless cache flag guards
 * the run, so only the first list load that finds no flag does the work. The query picks bills
 * with billsource "1" or "2" and a set motpreposition. Each bill with an empty motprepos
 * collection gets one entry pointing at that position, its header field is cleared, and all
 * changed bills are saved in one batch.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.motionpre;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.domain.repository.common.CommonRepository;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 行动预备员录入列表插件：将列表中已有数据中的行动预备员岗位单据头上的岗位id同步到岗位分录中
 */

public class MotPrePosDataListPlugin extends HRCoreBaseBillList {
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // The cache region is named after the class and is not tied to a session, so the flag is
        // shared across users. If the query or update throws, the flag is never written and a
        // later load tries again.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MotPrePosDataListPlugin");
        String isChangeData = (String) cache.get("isChangeData");
        if (StringUtils.isEmpty(isChangeData)) {
            List<DynamicObject> appRemRegList = getAppRemRegListHandle();
            appRemRegHandle(appRemRegList);
            cache.put("isChangeData","1");
        }
    }

    /**
     * 任免单行动预备员岗位处理
     */
    private void appRemRegHandle(List<DynamicObject> appRemRegList) {
        DynamicObject[] appRemRegs = appRemRegList.stream().map(appRemReg -> {
            DynamicObjectCollection motPrePosList = appRemReg.getDynamicObjectCollection("motprepos");
            // Bills that already have position entries are skipped by returning null, which the
            // filter below removes.
            if (CollectionUtils.isNotEmpty(motPrePosList)) {
                return null;
            }
            // The new entry is built from the collection's own element type, and its
            // fbasedataid_id is set to the header position's id.
            DynamicObject newMotPrePos = new DynamicObject(motPrePosList.getDynamicObjectType());
            newMotPrePos.set("fbasedataid_id", appRemReg.get("motpreposition.id"));
            motPrePosList.add(newMotPrePos);
            appRemReg.set("motprepos", motPrePosList);
            // The header position is cleared so the bill keeps the position only in the
            // collection.
            appRemReg.set("motpreposition", null);
            return appRemReg;
        }).filter(Objects::nonNull).toArray(DynamicObject[]::new);
        // 批量更新
        CommonRepository.update(appRemRegs, "soecadm_appremreg");
    }

    private List<DynamicObject> getAppRemRegListHandle() {
        List<String> billSourceList = new ArrayList<>();
        billSourceList.add("1");
        billSourceList.add("2");
        // The position id is excluded both when it is 0 and when it is null, so only bills with a
        // real header position are converted.
        QFilter qFilter = new QFilter("billsource", "in", billSourceList).
                and("motpreposition.id", "!=", 0L).and("motpreposition.id", "!=", null);
        return CommonRepository.selectByFilter(qFilter.toArray(), "soecadm_appremreg");
    }
}
