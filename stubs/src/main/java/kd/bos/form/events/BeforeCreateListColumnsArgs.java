// Stand-in for the platform's event before a list's columns are created.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.ListColumn;

public class BeforeCreateListColumnsArgs {
    private final List<ListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<ListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<ListColumn> getListColumns() {
        return listColumns;
    }
}
