// Stand-in for the HR platform's application cache.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    void put(String key, String value);

    void remove(String key);
}
