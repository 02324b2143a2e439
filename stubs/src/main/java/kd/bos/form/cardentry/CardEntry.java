// Stand-in for the kd.bos host platform (see README): an entry shown as cards, whose fields are shown or hidden card by card.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;

public class CardEntry extends EntryGrid {

    public CardEntry(String key, BaseView view) {
        super(key, view);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        view.print("card " + row + " visible " + visible + ": " + String.join(", ", keys));
    }
}
