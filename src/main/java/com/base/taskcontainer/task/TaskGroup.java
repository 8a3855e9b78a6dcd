/*
 * Runs its children together rather than in sequence: doTask subscribes every child chain at once
 * through mergeArray, and a ParallelObserver reports when all complete or the first fails. The
 * group's own chain is just its InternalTaskObservable, so inside a parent chain the whole group
 * counts as one step. run calls doTask directly on the caller's thread.
 */
package com.base.taskcontainer.task;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import com.base.taskcontainer.listener.EmptyTaskStateListener;
import com.base.taskcontainer.listener.TaskStateListener;
import com.base.taskcontainer.utils.CLog;

import java.util.concurrent.TimeUnit;

/**
 * 任务组,组内才是支持分发的
 */
public class TaskGroup extends AbstractTask {

    /**
     * Milliseconds; 0 or less means no timeout. It applies only when the group is nested in
     * another chain, since run bypasses getObservableInternal.
     */
    private long     mTimeout;
    /**
     * Optional observer that receives each finished task forwarded by ParallelObserver; null turns
     * the forwarding off.
     */
    private Observer upstreamObserver;

    @Override
    protected Observable getObservableInternal() {
        // Children are not concatenated here; doTask runs them, so the timeout below covers the
        // group together with all its children.
        Observable mainTask = new InternalTaskObservable(this);
        if (mTimeout > 0) {
            mainTask = mainTask.timeout(mTimeout, TimeUnit.MILLISECONDS);
        }
        return mainTask;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    @Override
    public void setWorker(Scheduler.Worker worker) {
        super.setWorker(worker);
    }

    protected void setUpstreamObserver(Observer observer){
        this.upstreamObserver = observer;
    }

    @Override
    public long getPredictTimeout() {
        return mTimeout;
    }

    @Override
    public final void run(TaskStateListener listener) {
        if (listener == null) {
            listener = new EmptyTaskStateListener();
        }
        // An empty group finishes at once; when nested, doTask with no sources completes through
        // mergeArray instead.
        if (mTasks.size() == 0) {
            CLog.d("TaskContainer", "TaskGroup has not task!");
            listener.onFinish();
            return;
        }

        doTask(listener);
    }

    @Override
    public final void doTask(TaskStateListener listener) {

        Observable[] sources = new Observable[mTasks.size()];

        //Group内部并行执行
        Scheduler.Worker worker = getWorker();
        //如果内部没有专属线程,则自动从线程池中获取
        if (worker == null) {
            // An io worker made on the first run and kept by the group for later runs, shared by
            // every child that has no worker of its own.
            worker = Schedulers.io().createWorker();
            setWorker(worker);
        }
        for (int i = 0, len = mTasks.size(); i < len; i++) {
            AbstractTask task = mTasks.get(i);
            if (task.getWorker() == null) {
                // A child with its own worker keeps it. Tasks on one Worker run one at a time, so
                // children sharing this worker start in order, and a blocking SyncTask delays the
                // next one.
                task.setWorker(worker);
            }
            sources[i] = task.getObservableInternal();
        }
        // 合并后的观察者事件
        Observable.mergeArray(sources).subscribe(new ParallelObserver(this, listener,upstreamObserver));
    }

    /**
     * Each finished task in the subtree is logged, held for 100 ms on the emitting thread and
     * forwarded upstream.
     */
    private final static class ParallelObserver implements Observer<IGscTask> {

        private final IGscTask          mTask;
        private final TaskStateListener mListener;
        private final Observer          mUpstreamObserver;

        private ParallelObserver(IGscTask task, TaskStateListener listener,Observer upstreamObserver) {
            this.mTask = task;
            this.mListener = listener;
            this.mUpstreamObserver = upstreamObserver;
        }

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(IGscTask value) {
            CLog.d("TaskContainer", "[ParallelObserver][onNext][task]-->" + value.toString());
            try {
                // An interrupt is only printed, and forwarding goes on without the full delay.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mUpstreamObserver!=null){
                mUpstreamObserver.onNext(value);
            }
        }

        @Override
        public void onError(Throwable e) {
            mListener.onError(e);
        }

        @Override
        public void onComplete() {
            CLog.d("TaskContainer", "[ParallelObserver][onComplete]");
            // Reached once every child chain completes; when nested, the listener is the wrapper,
            // which then emits this group.
            mListener.onFinish();
        }
    }
}
