// Stand-in for the host platform: a table definition of the write-back tracker, naming its entity.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
