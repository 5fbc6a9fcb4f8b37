// Stand-in for the host platform: the id of a link row, naming the main table of the target bill.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long mainTableId;

    public BFRowId(Long mainTableId) {
        this.mainTableId = mainTableId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }
}
