// Stand-in for the platform's entity metadata: the display name is the form metadata's "name".
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import host.Host;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        JSONObject meta = Host.meta(entityNumber);
        return new MainEntityType(entityNumber, meta == null || meta.getString("name") == null ? entityNumber
                : meta.getString("name"));
    }
}
