// Stand-in for the kd.bos host platform (see README): finds the stored records that refer to a record.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataRefrenceHelper {

    /** One key for each field of another record (head or entry row) that holds the id. */
    public static List<BaseDataRefenceKey> getAllRefs(MainEntityType type, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        String id = String.valueOf(pk);
        // The scan covers every record in the in-memory store, so a record that refers from
        // several fields or rows gives one key for each field found.
        for (Map.Entry<String, Map<Long, DynamicObject>> table : BusinessDataServiceHelper.tables().entrySet()) {
            for (DynamicObject record : table.getValue().values()) {
                if (!(table.getKey().equals(type.getName()) && id.equals(record.getString("id")))) {
                    collect(record, record.getDataEntityType(), table.getKey(), type.getName(), id, refs);
                }
            }
        }
        return refs;
    }

    private static void collect(DynamicObject record, MainEntityType type, String entity, String target, String id,
                                List<BaseDataRefenceKey> refs) {
        for (DynamicProperty property : type.getProperties()) {
            if (property.isBasedata() && target.equals(property.getRefEntity())
                    && id.equals(String.valueOf(record.get(property.getName() + "_id")))) {
                refs.add(new BaseDataRefenceKey(entity, type.getTableName()));
            }
        }
        for (MainEntityType entry : type.getEntries()) {
            record.getDynamicObjectCollection(entry.getName()).forEach(row -> collect(row, entry, entity, target, id, refs));
        }
    }
}
