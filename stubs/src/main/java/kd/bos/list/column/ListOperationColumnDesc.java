// Stand-in for the platform's list operation column description.
package kd.bos.list.column;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class ListOperationColumnDesc extends AbstractColumnDesc {
    public ListOperationColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
