/*
 * Follows a run of several tasks: each next task, a task's error and the overall end.
 */
package com.base.taskcontainer.listener;

import com.base.taskcontainer.task.IGscTask;

/**
 * 多任务执行过程监听
 */
public interface TasksProcessStateListener {

    void onNext(IGscTask task);

    void onError(IGscTask task, Throwable e);

    void onFinish();
}
