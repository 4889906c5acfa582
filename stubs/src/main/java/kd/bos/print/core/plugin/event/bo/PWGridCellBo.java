// Stand-in for the platform's print grid cell.
package kd.bos.print.core.plugin.event.bo;

public class PWGridCellBo {
    private Object cellValue;

    public Object getCellValue() {
        return cellValue;
    }

    public void setCellValue(Object cellValue) {
        this.cellValue = cellValue;
    }
}
