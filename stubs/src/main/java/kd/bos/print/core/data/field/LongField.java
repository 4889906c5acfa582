// Stand-in for the platform's whole-number print field.
package kd.bos.print.core.data.field;

public class LongField extends Field {
    private final Long value;

    public LongField(Long value) {
        this.value = value;
    }

    @Override
    public Long getValue() {
        return value;
    }
}
