// Stand-in for the platform's code rules: the entity number and a counter per entity.
package kd.bos.servicehelper.coderule;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return String.format("%s-%04d", entityNumber, Store.count(entityNumber));
    }
}
