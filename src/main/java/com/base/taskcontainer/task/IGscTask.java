/*
 * A unit of work that reports through a listener and declares its expected duration.
 */
package com.base.taskcontainer.task;

import com.base.taskcontainer.listener.TaskStateListener;

/**
 * 任务
 */
public interface IGscTask {

    void run(TaskStateListener listener);

    /**
     * 预计耗时(毫秒),大于0时作为超时时间
     */
    long getPredictTimeout();
}
