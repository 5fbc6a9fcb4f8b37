// Stand-in for the host platform: a print field that shows the image at a path.
package kd.bos.print.core.data.field;

public class ImageField extends Field {
    public ImageField(String path) {
        super(path);
    }
}
