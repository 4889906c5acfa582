// Stand-in for the platform's print field: a value.
package kd.bos.print.core.data.field;

public abstract class Field {
    public abstract Object getValue();
}
