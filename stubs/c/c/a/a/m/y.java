/*
 * Stand-in for the Play services task implementation (com.google.android.gms.tasks) under the
 * shrinker name that AppUtils's library code uses. n(result) completes it; listeners added before
 * run then, listeners added after run at once. Listeners added without an executor, or with an
 * activity, run on the main thread.
 */
package c.c.a.a.m;

import android.app.Activity;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A task that only n completes; n runs, outside the lock, the listeners queued before it, each
 * through its own executor, and listeners added later are dispatched at once.
 */
public class y<T> extends Task<T> {

  private final Object lock = new Object();
  private final List<Runnable> pending = new ArrayList<>();
  private boolean complete;
  /**
   * Nothing in this stub sets canceled or exception, so failure and cancel listeners never fire,
   * unlike Play services tasks, which can fail or be canceled.
   */
  private boolean canceled;
  private T result;
  private Exception exception;

  /** setResult: completes the task successfully; a task completes once only. */
  public void n(T value) {
    List<Runnable> toRun;
    synchronized (lock) {
      if (complete) {
        throw new IllegalStateException("Task is already complete");
      }
      complete = true;
      result = value;
      toRun = new ArrayList<>(pending);
      pending.clear();
    }
    for (Runnable runnable : toRun) {
      runnable.run();
    }
  }

  @Override
  public boolean isComplete() {
    synchronized (lock) {
      return complete;
    }
  }

  @Override
  public boolean isSuccessful() {
    synchronized (lock) {
      return complete && !canceled && exception == null;
    }
  }

  @Override
  public boolean isCanceled() {
    synchronized (lock) {
      return canceled;
    }
  }

  @Override
  public T getResult() {
    synchronized (lock) {
      if (!complete) {
        throw new IllegalStateException("Task is not yet complete");
      }
      return result;
    }
  }

  @Override
  public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
    synchronized (lock) {
      if (!complete) {
        throw new IllegalStateException("Task is not yet complete");
      }
      if (exceptionType.isInstance(exception)) {
        throw exceptionType.cast(exception);
      }
      if (exception != null) {
        throw new RuntimeExecutionException(exception);
      }
      return result;
    }
  }

  @Override
  public Exception getException() {
    synchronized (lock) {
      return exception;
    }
  }

  @Override
  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    return addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
  }

  @Override
  public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
    // This and the failure overload ignore the activity, unlike Play services, which drops the
    // listener when the activity stops.
    return addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
  }

  @Override
  public Task<T> addOnSuccessListener(final Executor executor, final OnSuccessListener<? super T> listener) {
    whenComplete(executor, new Runnable() {
      @Override
      public void run() {
        if (isSuccessful()) {
          listener.onSuccess(result);
        }
      }
    });
    return this;
  }

  @Override
  public Task<T> addOnFailureListener(OnFailureListener listener) {
    return addOnFailureListener(TaskExecutors.MAIN_THREAD, listener);
  }

  @Override
  public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
    return addOnFailureListener(TaskExecutors.MAIN_THREAD, listener);
  }

  @Override
  public Task<T> addOnFailureListener(final Executor executor, final OnFailureListener listener) {
    whenComplete(executor, new Runnable() {
      @Override
      public void run() {
        if (!canceled && exception != null) {
          listener.onFailure(exception);
        }
      }
    });
    return this;
  }

  @Override
  public Task<T> addOnCanceledListener(final Executor executor, final OnCanceledListener listener) {
    whenComplete(executor, new Runnable() {
      @Override
      public void run() {
        if (canceled) {
          listener.onCanceled();
        }
      }
    });
    return this;
  }

  private void whenComplete(final Executor executor, final Runnable action) {
    Runnable dispatch = new Runnable() {
      @Override
      public void run() {
        executor.execute(action);
      }
    };
    synchronized (lock) {
      if (!complete) {
        pending.add(dispatch);
        return;
      }
    }
    dispatch.run();
  }
}
