/*
 * Both callbacks do nothing; AbstractTask.run and TaskGroup.run put it in place of a null
 * listener.
 */
package com.base.taskcontainer.listener;

/**
 * 用来当用户注册监听者为null时候的预设
 */
public class EmptyTaskStateListener implements TaskStateListener {

    @Override
    public void onFinish() {
    }

    @Override
    public void onError(Throwable e) {
    }
}
