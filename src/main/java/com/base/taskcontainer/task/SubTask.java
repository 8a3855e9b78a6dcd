/*
 * doTask does no work and reports finish at once on whatever thread runs it.
 */
package com.base.taskcontainer.task;

import com.base.taskcontainer.listener.TaskStateListener;

/**
 * 子任务基类,默认直接回调完成
 */
public class SubTask extends AsyncTask {

    @Override
    public void doTask(TaskStateListener listener) {
        listener.onFinish();
    }
}
