/*
 * Redeclares doTask abstract, so each subclass reports through the listener itself, possibly later
 * and from another thread.
 */
package com.base.taskcontainer.task;

import com.base.taskcontainer.listener.TaskStateListener;

/**
 * 非阻塞(不返回)任务
 * 该控制器内的{@link #doTask(TaskStateListener)} 必须是非阻塞方法
 */
public abstract class AsyncTask extends AbstractTask {

    @Override
    protected abstract void doTask(TaskStateListener listener);

}
