/*
 * Gives empty bodies for onNext, onError and onFinish, so the callbacks a subclass leaves alone
 * silently drop their arguments.
 */
package com.base.taskcontainer.listener;

import com.base.taskcontainer.task.IGscTask;

/**
 * 简化子类执行流程,监听方法重写可选
 */
public class EmptyTasksProcessStateListener implements TasksProcessStateListener {

    @Override
    public void onNext(IGscTask task) {
    }

    @Override
    public void onError(IGscTask task, Throwable e) {
    }

    @Override
    public void onFinish() {
    }
}
