/*
 * Parses one JSON object into a task description and recurses into its "tasks" array, building a
 * tree of beans that mirrors the JSON nesting; missing fields get org.json's opt defaults.
 */
package com.base.taskcontainer.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskBean {

    public static final int TASK_TYPE_NORMAL = 1;
    public static final int TASK_TYPE_GROUP  = 2;
    public              int            type  = TASK_TYPE_NORMAL;
    public              String         name;
    public              long           timeout;
    public              List<TaskBean> tasks;

    public static TaskBean create(JSONObject jsonObject) throws JSONException {
        TaskBean task = new TaskBean();
        task.name = jsonObject.optString("name");
        task.timeout = jsonObject.optLong("timeout");
        // A missing or non-numeric "type" gives 0, replacing the TASK_TYPE_NORMAL default set on
        // the field.
        task.type = jsonObject.optInt("type");
        JSONArray jsonArray = jsonObject.optJSONArray("tasks");
        // tasks stays null, not empty, when the array is missing or has no elements.
        if (jsonArray != null && jsonArray.length() > 0) {
            task.tasks = new ArrayList<>(jsonArray.length());
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                // An element that is not a JSON object makes getJSONObject throw, failing the
                // whole parse.
                task.tasks.add(TaskBean.create(jsonArray.getJSONObject(i)));
            }
        }
        return task;
    }
}
