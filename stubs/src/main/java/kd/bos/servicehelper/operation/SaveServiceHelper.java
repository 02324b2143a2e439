// Stand-in for the kd.bos host platform (see README): saves records into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    public static OperationResult saveOperate(String entity, DynamicObject[] records, OperateOption option) {
        for (DynamicObject record : records) {
            BusinessDataServiceHelper.store(record);
        }
        return new OperationResult(true, "saved " + records.length + " " + entity);
    }
}
