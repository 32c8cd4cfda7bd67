package stubs;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's job scheduler, which under Robolectric only records jobs: work enqueued
 * for a JobIntentService is handed to that service's onHandleWork, one item at a time on a
 * worker thread, as Android runs it. The service is created and destroyed on the main thread.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobScheduler extends org.robolectric.shadows.ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final AtomicInteger pending = new AtomicInteger();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        final Intent intent = work.getIntent();
        final ServiceController<? extends Service> service;
        try {
            service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class), intent).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        pending.incrementAndGet();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    onHandleWork.setAccessible(true);
                    onHandleWork.invoke(service.get(), intent);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                } finally {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            service.destroy();
                            pending.decrementAndGet();
                        }
                    });
                }
            }
        });
        return result;
    }

    /**
     * Runs the main looper until every enqueued work item, and work enqueued meanwhile, is done.
     */
    public static void runJobs() {
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (pending.get() > 0);
    }
}
