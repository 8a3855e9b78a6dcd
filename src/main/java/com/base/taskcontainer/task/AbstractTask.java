/*
 * Base class of the task tree: a task does its own work in doTask, reports through a
 * TaskStateListener, and then its children run one after another. getObservableInternal
 * concatenates the task's own InternalTaskObservable with each child's chain, so the tree runs
 * depth-first: A with children B (itself holding D) and C runs A, B, D, C. doTask runs on the
 * task's worker if set, else on the subscribing thread. The wrapper listener turns onFinish into
 * onNext plus onComplete, and run passes only the final completion or the first error to the
 * caller.
 */
package com.base.taskcontainer.task;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;
import com.base.taskcontainer.listener.EmptyTaskStateListener;
import com.base.taskcontainer.listener.TaskStateListener;
import com.base.taskcontainer.utils.CLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class AbstractTask implements IGscTask {

    /**
     * Children, run in list order after this task finishes; TaskGroup instead runs them together.
     */
    protected List<AbstractTask> mTasks = new ArrayList<>();

    /**
     * When set, doTask is scheduled on this worker; when null it runs on the subscribing thread.
     * TaskGroup fills it for children that have none.
     */
    private Scheduler.Worker mWorker;

    /**
     * Null is ignored, so a task that could not be created simply drops out; returns this for
     * chaining.
     */
    public final AbstractTask addTask(AbstractTask task) {
        if (task != null) {
            mTasks.add(task);
        }
        return this;
    }

    protected void setWorker(Scheduler.Worker worker) {
        mWorker = worker;
    }

    public Scheduler.Worker getWorker() {
        return mWorker;
    }

    public void run() {
        run(new EmptyTaskStateListener());
    }

    @Override
    public void run(TaskStateListener listener) {
        if (listener == null) {
            listener = new EmptyTaskStateListener();
        }
        // Subscribing starts the chain at once; the first task's doTask runs inside this call
        // unless that task has a worker.
        getObservableInternal().subscribe(new SerialObserver(listener));
    }

    protected Observable getObservableInternal() {
        // Slot 0 holds this task's own work and slots 1..n its children, so a task with two
        // children yields three sources.
        Observable[] sources = new Observable[mTasks.size() + 1];
        //如果有设置超时,需要支持
        if (getPredictTimeout() > 0) {
            // The timeout covers only this task's own doTask, not its children; if it elapses, the
            // wrapper is disposed, a TimeoutException ends the chain and the later children never
            // start.
            sources[0] = new InternalTaskObservable(this).timeout(getPredictTimeout(), TimeUnit.MILLISECONDS);
        } else {
            sources[0] = new InternalTaskObservable(this);
        }

        for (int i = 0, len = mTasks.size(); i < len; i++) {
            AbstractTask task = mTasks.get(i);
            sources[i + 1] = task.getObservableInternal();
        }

        // concatArray subscribes each source only after the previous one completes and stops at
        // the first error, so a failing task skips everything after it.
        return Observable.concatArray(sources);
    }


    @Override
    public long getPredictTimeout() {
        return 0;
    }

    @Override
    public String toString() {
        // Builds JSON-like text from simple class names; a task A with children B and C gives
        // {"name":"A", "tasks":[{"name":"B"},{"name":"C"}]}.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("{");
        stringBuffer.append("\"name\":\"" + this.getClass().getSimpleName() + "\"");
        if (mTasks.size() > 0) {
            stringBuffer.append(", \"tasks\":[");
            for (AbstractTask task : mTasks) {
                stringBuffer.append(task.toString() + ",");
            }
            // This branch has at least one child, so there is always a trailing comma to remove.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
            stringBuffer.append("]");
        }
        stringBuffer.append("}");
        return stringBuffer.toString();
    }

    /**
     * 具体的执行逻辑,交给内部TaskObservable去执行
     *
     * @param listener
     */
    protected abstract void doTask(TaskStateListener listener);

    /**
     * Final consumer for run(): finished tasks are only logged, and the listener gets a single
     * terminal event, onFinish after the whole chain or onError at the first failure.
     */
    static final class SerialObserver implements Observer<IGscTask> {

        private final TaskStateListener mListener;

        SerialObserver(TaskStateListener listener) {
            mListener = listener;
        }

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(IGscTask task) {
            CLog.d("TaskContainer", "[SerialObserver][onNext][task]:" + task.toString());
        }

        @Override
        public void onError(Throwable e) {
            mListener.onError(e);
        }

        @Override
        public void onComplete() {
            CLog.d("TaskContainer", "[SerialObserver][onComplete]");
            mListener.onFinish();
        }
    }

    /**
     * 内部Observable的实现
     */
    static final class InternalTaskObservable extends Observable {

        private final AbstractTask mTask;

        public InternalTaskObservable(AbstractTask task) {
            mTask = task;
        }

        @Override
        protected void subscribeActual(Observer observer) {
            // The wrapper is both the Disposable handed downstream and the listener handed to
            // doTask, so a timeout or dispose downstream silences the task's later callbacks.
            TaskStateListenerWrapper listener = new TaskStateListenerWrapper(mTask, observer);
            observer.onSubscribe(listener);

            // A subscriber that disposes inside onSubscribe stops doTask from being called at all.
            if (!listener.isDisposed()) {
                final Scheduler.Worker worker = mTask.getWorker();
                if (worker != null) {
                    worker.schedule(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("TaskContainer", String.format("[%s][%s][task]--->%s;\nrun in %s", InternalTaskObservable.class.getSimpleName(), "subscribeActual", mTask.toString(), Thread.currentThread().getName()));
                            mTask.doTask(listener);
                        }
                    });
                } else {
                    Log.d("TaskContainer", String.format("[%s][%s][task]--->%s;\nrun in %s", InternalTaskObservable.class.getSimpleName(), "subscribeActual", mTask.toString(), Thread.currentThread().getName()));
                    mTask.doTask(listener);
                }
            }
        }

        /**
         * doTask must call onFinish or onError exactly once; if it calls neither, the chain never
         * completes unless a timeout is set.
         */
        private final static class TaskStateListenerWrapper implements Disposable, TaskStateListener {

            private final Observer mObserver;
            private final IGscTask mTask;

            /**
             * disposed can be set by the timeout on another thread, so it is volatile; terminated
             * records that a terminal event was already sent.
             */
            private volatile boolean disposed;
            private          boolean terminated = false;

            TaskStateListenerWrapper(IGscTask task, Observer observer) {
                this.mTask = task;
                this.mObserver = observer;
            }

            @Override
            public void dispose() {
                disposed = true;
            }

            @Override
            public boolean isDisposed() {
                return disposed;
            }

            @Override
            public void onFinish() {
                // A finish after disposal or after an earlier end is ignored, so a timed-out task
                // emits nothing more.
                if (disposed || terminated) {
                    return;
                }

                try {
                    mObserver.onNext(mTask);
                    // onNext can lead to disposal downstream, so the check is repeated before
                    // completing.
                    if (disposed) {
                        return;
                    }
                    // Set before onComplete, so a throw from onComplete goes to RxJavaPlugins
                    // instead of becoming a second terminal event.
                    terminated = true;
                    mObserver.onComplete();
                } catch (Throwable t) {
                    Exceptions.throwIfFatal(t);
                    if (terminated) {
                        RxJavaPlugins.onError(t);
                    } else {
                        if (!disposed) {
                            try {
                                // Only onNext threw here, so the observer still receives the
                                // error; if its onError throws too, both are reported together.
                                mObserver.onError(t);
                            } catch (Throwable inner) {
                                Exceptions.throwIfFatal(inner);
                                RxJavaPlugins.onError(new CompositeException(t, inner));
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // An error after disposal or after an earlier end is ignored.
                if (disposed || terminated) {
                    return;
                }
                // Set before calling the observer, so a re-entrant onFinish or onError from inside
                // it is ignored.
                terminated = true;
                try {
                    mObserver.onError(e);
                } catch (Throwable inner) {
                    Exceptions.throwIfFatal(inner);
                    RxJavaPlugins.onError(new CompositeException(e, inner));
                }
            }
        }
    }
}
