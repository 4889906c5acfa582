/*
 * Collects id-to-name pairs from loaded data objects into an insertion-ordered map.
 */
package kd.sihc.soecadm.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编码、名称转换
 */
public class NumberNameConvertUtils {

    private NumberNameConvertUtils() {
    }

    /**
     * id 与名称，按数据顺序
     */
    public static Map<Long, String> getIdNameMap(DynamicObject[] objs) {
        // A duplicate id keeps its first position but takes the last name, because put replaces
        // the value; an empty array gives an empty map.
        Map<Long, String> idNameMap = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            idNameMap.put(obj.getLong("id"), obj.getString("name"));
        }
        return idNameMap;
    }
}
