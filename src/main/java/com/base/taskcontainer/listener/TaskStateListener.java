/*
 * Reports one task's end: onFinish on success, onError with the cause.
 */
package com.base.taskcontainer.listener;

/**
 * 任务执行结果监听
 */
public interface TaskStateListener {

    void onFinish();

    void onError(Throwable e);
}
