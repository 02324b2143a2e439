/*
 * Storage of tasks.
 */
package kd.ai.aicc.core.dao;

import kd.bos.db.DB;

public class TaskDao {

    /**
     * Gets a new long id from the platform's generator for table t_aicc_task.
     */
    public static long genTaskID() {
        return DB.genLongId("t_aicc_task");
    }
}
