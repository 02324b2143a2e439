// Stand-in for the kd.bos host platform (see README): one reference: the entity and the table that hold it.
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refEntityKey;
    private final String refTable;

    public BaseDataRefenceKey(String refEntityKey, String refTable) {
        this.refEntityKey = refEntityKey;
        this.refTable = refTable;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefTable() {
        return refTable;
    }
}
