/*
 * Exercises TaskManager and its task classes. Tasks are registered by simple name, and a JSON
 * description builds a tree: type 2 makes a TaskGroup, and a named task's child tasks run after it
 * in order. Running the root with a TaskStateListener ends in exactly one onFinish or onError. The
 * small SyncTask subclasses record their name and thread in the shared done list, which the tests
 * read to check order, count and the RxJava io threads. Timeouts come from a task's
 * getPredictTimeout or a group's timeout field.
 */
package com.base.taskcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.base.taskcontainer.listener.TaskStateListener;
import com.base.taskcontainer.task.AbstractTask;
import com.base.taskcontainer.task.AsyncTask;
import com.base.taskcontainer.task.SyncTask;
import com.base.taskcontainer.task.TaskGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    /**
     * Static so the registered task classes can reach it without a test instance; synchronized
     * because tasks add to it from worker threads.
     */
    static final List<String> done = Collections.synchronizedList(new ArrayList<>());
    /**
     * One shared instance, so assertSame proves the thrown exception reaches onError unchanged.
     */
    static final RuntimeException BOOM = new RuntimeException("boom");

    public static class Work extends SyncTask {
        @Override
        protected void doTask() {
            // Each entry is the class's simple name, @, and the running thread's name; the tests
            // match on both halves.
            done.add(getClass().getSimpleName() + "@" + Thread.currentThread().getName());
        }
    }

    public static class A extends Work {
    }

    public static class B extends Work {
    }

    public static class C extends Work {
    }

    public static class D extends Work {
    }

    public static class Boom extends SyncTask {
        @Override
        protected void doTask() {
            throw BOOM;
        }
    }

    /**
     * Sleeps 600 ms before recording, longer than either 100 ms timeout set below.
     */
    public static class Slow extends Work {
        @Override
        protected void doTask() {
            try {
                Thread.sleep(600);
            } catch (InterruptedException ignored) {
            }
            super.doTask();
        }
    }

    /**
     * A predicted 100 ms against a 600 ms sleep makes the run end with a TimeoutException.
     */
    public static class SlowWithPrediction extends Slow {
        @Override
        public long getPredictTimeout() {
            return 100;
        }
    }

    /**
     * Calls both callbacks in a row; the run must pass on only the first.
     */
    public static class FinishThenFail extends AsyncTask {
        @Override
        protected void doTask(TaskStateListener listener) {
            listener.onFinish();
            listener.onError(BOOM);
        }
    }

    /**
     * The latch opens on the first end of either kind, and finishes counts onFinish calls, so a
     * duplicate finish would show as 2.
     */
    static class Result implements TaskStateListener {
        final CountDownLatch ended = new CountDownLatch(1);
        int finishes;
        Throwable error;

        @Override
        public void onFinish() {
            finishes++;
            ended.countDown();
        }

        @Override
        public void onError(Throwable e) {
            error = e;
            ended.countDown();
        }

        /**
         * Waits up to 5 s for an end, then 300 ms more, so a late second callback is caught before
         * the asserts run.
         */
        Result await(AbstractTask task) throws InterruptedException {
            task.run(this);
            assertTrue(ended.await(5, TimeUnit.SECONDS));
            Thread.sleep(300);
            return this;
        }
    }

    @Before
    public void register() {
        done.clear();
        // Unknown is not registered, which the parse test relies on.
        for (Class<? extends AbstractTask> task : List.of(A.class, B.class, C.class, D.class, Boom.class, Slow.class, SlowWithPrediction.class)) {
            TaskManager.registerTask(task.getSimpleName(), task);
        }
    }

    @Test
    public void json_gives_the_tree_and_running_it_does_each_work_once_then_finishes() throws Exception {
        // A root group holding a nested group of A and B with a 3000 ms timeout, and C, whose
        // child D runs after it.
        AbstractTask root = TaskManager.createTasksByJson("{\"type\":2,\"tasks\":["
                + "{\"type\":2,\"timeout\":3000,\"tasks\":[{\"name\":\"A\"},{\"name\":\"B\"}]},"
                + "{\"name\":\"C\",\"tasks\":[{\"name\":\"D\"}]}]}");
        // toString shows groups as TaskGroup and leaves out type and timeout.
        assertEquals("{\"name\":\"TaskGroup\", \"tasks\":[{\"name\":\"TaskGroup\", \"tasks\":[{\"name\":\"A\"},"
                + "{\"name\":\"B\"}]},{\"name\":\"C\", \"tasks\":[{\"name\":\"D\"}]}]}", root.toString());

        Result result = new Result().await(root);

        assertEquals(1, result.finishes);
        assertNull(result.error);
        assertEquals(done.toString(), 4, done.size());
        // The first C entry comes before the first D entry, because a child runs after its parent.
        assertTrue(done.indexOf(done.stream().filter(s -> s.startsWith("C@")).findFirst().get())
                < done.indexOf(done.stream().filter(s -> s.startsWith("D@")).findFirst().get()));
        for (String work : done) {
            // RxJava names its io threads RxCachedThreadScheduler, so every task ran on the io
            // scheduler.
            assertTrue(work, work.contains("@RxCachedThreadScheduler"));
        }
    }

    @Test
    public void a_throwing_task_stops_its_serial_chain_with_onError() throws Exception {
        // Boom throws after C has run, so D never runs and onError gets the exception unchanged.
        Result result = new Result().await(new C().addTask(new Boom()).addTask(new D()));

        assertSame(BOOM, result.error);
        assertEquals(1, done.size());
        assertTrue(done.get(0).startsWith("C@"));
    }

    @Test
    public void a_task_past_its_predicted_time_or_a_group_past_the_json_timeout_gives_onError() throws Exception {
        assertTrue(new Result().await(new SlowWithPrediction()).error instanceof TimeoutException);

        // The inner group's 100 ms timeout fires while Slow is still in its 600 ms sleep.
        AbstractTask tree = TaskManager.createTasksByJson(
                "{\"type\":2,\"tasks\":[{\"type\":2,\"timeout\":100,\"tasks\":[{\"name\":\"Slow\"}]}]}");
        assertTrue(new Result().await(tree).error instanceof TimeoutException);
        // done reaches two entries once both Slow runs, from the predicted timeout and from the
        // group timeout, have recorded; the loop gives up after about 1 s.
        for (int i = 0; i < 100 && done.size() < 2; i++) {
            Thread.sleep(10); // the timed-out work still ends, and must not reach the next test
        }
    }

    @Test
    public void each_json_bean_gets_its_own_task_and_an_unknown_parent_is_dropped_with_its_children() throws Exception {
        String json = "{\"name\":\"C\",\"tasks\":[{\"name\":\"D\"},{\"name\":\"C\"}]}";
        // Building twice from one string, with C named twice inside it, gives the same rendering
        // both times.
        AbstractTask first = TaskManager.createTasksByJson(json);
        AbstractTask second = TaskManager.createTasksByJson(json);
        assertEquals("{\"name\":\"C\", \"tasks\":[{\"name\":\"D\"},{\"name\":\"C\"}]}", first.toString());
        assertEquals(first.toString(), second.toString());

        // An unregistered name drops that entry together with its child A, leaving only B.
        AbstractTask root = TaskManager.createTasksByJson(
                "{\"type\":2,\"tasks\":[{\"name\":\"Unknown\",\"tasks\":[{\"name\":\"A\"}]},{\"name\":\"B\"}]}");
        assertEquals("{\"name\":\"TaskGroup\", \"tasks\":[{\"name\":\"B\"}]}", root.toString());
    }

    @Test
    public void a_group_run_again_reuses_its_io_worker() throws Exception {
        AbstractTask group = new TaskGroup().addTask(new A());
        new Result().await(group);
        // IoScheduler.size counts RxJava's cached io workers; running the same group again must
        // not make it grow.
        int workers = ((IoScheduler) Schedulers.io()).size();
        new Result().await(group);
        new Result().await(group);
        assertEquals(workers, ((IoScheduler) Schedulers.io()).size());
    }

    @Test
    public void a_task_that_finishes_then_fails_ends_the_run_once() throws Exception {
        // onFinish came first, so the later onError is not passed on.
        Result result = new Result().await(new FinishThenFail());
        assertEquals(1, result.finishes);
        assertNull(result.error);
    }

    @Test
    public void an_empty_group_finishes_at_once() throws Exception {
        Result result = new Result();
        // The count is checked with no wait, so a group with no tasks calls onFinish inside run
        // itself.
        TaskManager.createTasksByJson("{\"type\":2}").run(result);
        assertEquals(1, result.finishes);
    }
}
