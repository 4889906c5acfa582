// Stand-in for the platform's key, caption and position of an exported column.
package kd.bos.entity.datamodel;

public class KeyValue {
    public int seq;
    private final String key;
    private final String value;

    public KeyValue(String key, String value, int seq) {
        this.key = key;
        this.value = value;
        this.seq = seq;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
