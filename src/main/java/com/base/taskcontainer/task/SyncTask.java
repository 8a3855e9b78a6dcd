/*
 * Adapts a blocking no-argument doTask to the listener protocol: a thrown Throwable becomes
 * onError, a normal return becomes onFinish.
 */
package com.base.taskcontainer.task;

import com.base.taskcontainer.listener.TaskStateListener;

/**
 * 阻塞任务
 * 该控制器内的{@link #doTask()}可以是阻塞方法
 */
public abstract class SyncTask extends AbstractTask {

    @Override
    protected final void doTask(TaskStateListener listener) {
        try {
            doTask();
        } catch (Throwable e) {
            // With a null listener, the throwable is swallowed and nothing is reported.
            if (listener != null) {
                listener.onError(e);
                return;
            }
        }

        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * 内部通过doTask进行抛异常处理
     */
    protected abstract void doTask();

}
