/*
 * Stand-in for the Play services task implementation (com.google.android.gms.tasks) under the
 * shrinker name that AppUtils's library code uses. n(result) completes it; listeners added before
 * run then, listeners added after run at once.
 */
package c.c.a.a.m;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class y<T> extends f<T> {

  private final Object lock = new Object();
  private final List<Runnable> pending = new ArrayList<>();
  private boolean complete;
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
  public boolean j() {
    synchronized (lock) {
      return complete;
    }
  }

  @Override
  public boolean k() {
    synchronized (lock) {
      return complete && !canceled && exception == null;
    }
  }

  @Override
  public boolean i() {
    synchronized (lock) {
      return canceled;
    }
  }

  @Override
  public T g() {
    synchronized (lock) {
      if (!complete) {
        throw new IllegalStateException("Task is not yet complete");
      }
      return result;
    }
  }

  @Override
  public Exception f() {
    synchronized (lock) {
      return exception;
    }
  }

  @Override
  public f<T> c(final Executor executor, final SuccessListener<? super T> listener) {
    whenComplete(executor, new Runnable() {
      @Override
      public void run() {
        if (k()) {
          listener.onSuccess(result);
        }
      }
    });
    return this;
  }

  @Override
  public f<T> b(final Executor executor, final FailureListener listener) {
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
  public f<T> a(final Executor executor, final CanceledListener listener) {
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
