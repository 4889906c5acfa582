// Stand-in for the platform's print data source: its name.
package kd.bos.print.core.data.datasource;

public class PrtDataSource {
    private final String dsName;

    public PrtDataSource(String dsName) {
        this.dsName = dsName;
    }

    public String getDsName() {
        return dsName;
    }
}
