/*
 * Stand-in for a Play services task (com.google.android.gms.tasks.Task) under the shrinker name
 * that AppUtils's library code uses: the result of work that completes later.
 */
package c.c.a.a.m;

import java.util.concurrent.Executor;

public abstract class f<T> {

  /** isComplete */
  public abstract boolean j();

  /** isSuccessful */
  public abstract boolean k();

  /** isCanceled */
  public abstract boolean i();

  /** getResult */
  public abstract T g();

  /** getException */
  public abstract Exception f();

  /** Adds a listener called with the result on success. */
  public abstract f<T> c(Executor executor, SuccessListener<? super T> listener);

  /** Adds a listener called with the exception on failure. */
  public abstract f<T> b(Executor executor, FailureListener listener);

  /** Adds a listener called when the task is canceled. */
  public abstract f<T> a(Executor executor, CanceledListener listener);

  public interface SuccessListener<R> {
    void onSuccess(R result);
  }

  public interface FailureListener {
    void onFailure(Exception e);
  }

  public interface CanceledListener {
    void onCanceled();
  }
}
