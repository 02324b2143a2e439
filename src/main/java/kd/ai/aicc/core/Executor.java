/*
 * Runs tasks on algorithm instances. A TaskRunner pairs a task with the instance that runs it, so
 * that a runner such as XfWebSocketTestRunner has both.
 */
package kd.ai.aicc.core;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;

public class Executor {

    public static class TaskRunner {

        private final Task task;
        private final Instance instance;

        public TaskRunner(Task task, Instance instance) {
            this.task = task;
            this.instance = instance;
        }

        public Task getTask() {
            return task;
        }

        public Instance getInstance() {
            return instance;
        }
    }
}
