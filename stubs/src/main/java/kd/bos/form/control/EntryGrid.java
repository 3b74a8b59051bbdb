// Stand-in for the host platform's entry grid: the rows that the user selected.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    /** host side: the user selects these rows (0-based) */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }
}
