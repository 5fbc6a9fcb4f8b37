// Stand-in for the host platform: the grid of an entry; the host fires its cell clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private final List<CellClickListener> listeners = new ArrayList<>();

    public EntryGrid(String entryKey) {
        super(entryKey);
    }

    public String getEntryKey() {
        return getKey();
    }

    public void addCellClickListener(CellClickListener listener) {
        listeners.add(listener);
    }

    public void fireCellClick(int row, String fieldKey) {
        for (CellClickListener listener : listeners) {
            listener.cellClick(new CellClickEvent(this, row, fieldKey));
        }
    }
}
