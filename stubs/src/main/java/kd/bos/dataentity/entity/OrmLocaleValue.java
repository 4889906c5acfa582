// Stand-in for the platform's multi-language value of a field: one language.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }

    public boolean isEmpty() {
        return getLocaleValue() == null || getLocaleValue().isEmpty();
    }
}
