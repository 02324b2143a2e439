// Stand-in for the kd.bos host platform (see README): clears the records that loadSingleFromCache keeps for an entity.
package kd.bos.orm.datamanager;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataEntityCacheManager {

    private final MainEntityType type;

    public DataEntityCacheManager(MainEntityType type) {
        this.type = type;
    }

    public void removeByDt() {
        BusinessDataServiceHelper.clearCache(type.getName());
    }
}
