// Stand-in for the kd.bos host platform (see README): an entry shown as cards, whose fields can be hidden card by card.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;

public class CardEntry extends EntryGrid {

    private final Map<Integer, Set<String>> hidden = new HashMap<>();

    public CardEntry(String key, BaseView view) {
        super(key, view);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        Set<String> rowHidden = hidden.computeIfAbsent(row, key -> new TreeSet<>());
        for (String key : keys) {
            if (visible) {
                rowHidden.remove(key);
            } else {
                rowHidden.add(key);
            }
        }
        view.print("card " + row + " visible " + visible + ": " + String.join(", ", keys));
    }

    public boolean isChildVisible(int row, String key) {
        return !hidden.getOrDefault(row, new TreeSet<>()).contains(key);
    }
}
