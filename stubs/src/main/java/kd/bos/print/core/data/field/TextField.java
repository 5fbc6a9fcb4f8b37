// Stand-in for the host platform: a print field that shows a text.
package kd.bos.print.core.data.field;

public class TextField extends Field {
    public TextField(String text) {
        super(text);
    }
}
