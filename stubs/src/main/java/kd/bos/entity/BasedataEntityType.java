// Stand-in for the kd.bos host platform (see README): an entity whose records other records refer to.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, JSONObject meta) {
        super(name, meta);
    }
}
