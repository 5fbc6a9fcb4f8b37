// Stand-in for the host platform: one link of a bill to a target bill of the write-back tracker.
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
