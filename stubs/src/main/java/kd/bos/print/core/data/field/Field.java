// Stand-in for the host platform: a value in a print data row.
package kd.bos.print.core.data.field;

public class Field {
    private final Object value;

    public Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
