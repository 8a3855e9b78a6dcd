package com.base.taskcontainer;

import com.base.taskcontainer.bean.TaskBean;
import com.base.taskcontainer.task.AbstractTask;
import com.base.taskcontainer.task.TaskGroup;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Name-based task registry: classes are held strongly, and created instances only weakly, so an
 * unused instance can be collected and recreated on demand.
 */
public class TaskManager {
    private static Map<String, Class<? extends AbstractTask>> taskClassMap = new HashMap<>();
    private static Map<String, WeakReference<AbstractTask>>   taskInstanceMap = new HashMap<>();

    public static AbstractTask createTasksByJson(String json) throws Exception {
        // Throws JSONException on malformed JSON or on a non-object element in a "tasks" array.
        TaskBean taskBean = TaskBean.create(new JSONObject(json));
        return createTask(taskBean);
    }

    private static AbstractTask createTask(TaskBean taskBean) {
        AbstractTask parentTask;
        // A group is always a fresh TaskGroup. Any other type, including 0 from a missing "type",
        // is resolved by name.
        if (taskBean.type == TaskBean.TASK_TYPE_GROUP) {
            parentTask = new TaskGroup();
            ((TaskGroup) parentTask).setTimeout(taskBean.timeout);
        } else {
            // A fresh instance for each bean, so no two trees share a task and none contains itself.
            taskInstanceMap.remove(taskBean.name);
            parentTask = TaskManager.getTaskByName(taskBean.name);
        }
        // A task that could not be made is dropped together with its children.
        if (parentTask != null && taskBean.tasks != null && taskBean.tasks.size() > 0) {
            for (int i = 0, size = taskBean.tasks.size(); i < size; i++) {
                // A null child from an unregistered name is dropped by addTask.
                parentTask.addTask(createTask(taskBean.tasks.get(i)));
            }
        }
        return parentTask;
    }

    public static AbstractTask getTaskByName(String taskName) {
        // While an instance is still reachable, the same object is returned. Re-registering a name
        // does not replace that cached instance.
        if (taskClassMap.containsKey(taskName)) {
            WeakReference<AbstractTask> taskRefer = taskInstanceMap.get(taskName);
            if (taskRefer != null) {
                AbstractTask task = taskRefer.get();
                if (task != null) {
                    return task;
                }
            }
        }

        Class<? extends AbstractTask> taskClass = taskClassMap.get(taskName);
        if (taskClass != null) {
            try {
                // Needs an accessible no-arg constructor; any failure prints the trace and returns
                // null.
                AbstractTask task = taskClass.newInstance();
                taskInstanceMap.put(taskName, new WeakReference<AbstractTask>(task));
                return task;
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static void registerTask(String taskName, Class<? extends AbstractTask> taskClass) {
        taskClassMap.put(taskName, taskClass);
    }
}
