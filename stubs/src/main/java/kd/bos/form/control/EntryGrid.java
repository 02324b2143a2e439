// Stand-in for the kd.bos host platform (see README): the grid of an entry, with its selected rows.
package kd.bos.form.control;

import java.util.Arrays;

import kd.bos.mvc.base.BaseView;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key, BaseView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
        view.print("selected rows " + Arrays.toString(rows) + " of " + getKey());
    }
}
