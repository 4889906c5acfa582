// Stand-in for the platform's operation column of an entry grid.
package kd.bos.form.control;

public class OperationColumn extends Control {
    public OperationColumn(String key) {
        this.key = key;
    }
}
