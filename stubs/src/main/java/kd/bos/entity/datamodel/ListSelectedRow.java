// Stand-in for the platform's selected list row.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private int rowKey;
    private Long mainOrgId;
    private String billNo;
    private String billStatus;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, int rowKey, Long mainOrgId, String billNo, String billStatus) {
        this(primaryKeyValue);
        this.rowKey = rowKey;
        this.mainOrgId = mainOrgId;
        this.billNo = billNo;
        this.billStatus = billStatus;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
