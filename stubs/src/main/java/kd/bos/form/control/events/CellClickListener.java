// Stand-in for the host platform: listens to clicks on the cells of an entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent e);

    void cellDoubleClick(CellClickEvent e);
}
