// Stand-in for the host platform: a custom data set of a print template, with its query fields and the main row.
package kd.bos.print.core.data.datasource;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CustomDataSource {
    private final String dsName;
    private final List<String> queryField;
    private final DataRowSet mainDataRow;

    public CustomDataSource(String dsName, List<String> queryField, DataRowSet mainDataRow) {
        this.dsName = dsName;
        this.queryField = queryField;
        this.mainDataRow = mainDataRow;
    }

    public String getDsName() {
        return dsName;
    }

    public List<String> getQueryField() {
        return queryField;
    }

    public DataRowSet getMainDataRow() {
        return mainDataRow;
    }
}
