/*
 * Stand-in for the Play services task executors (com.google.android.gms.tasks) under the shrinker
 * name that AppUtils's library code uses.
 */
package c.c.a.a.m;

import java.util.concurrent.Executor;

public final class h {

  /** Runs each listener at once on the thread that completes the task. */
  public static final Executor a = new Executor() {
    @Override
    public void execute(Runnable command) {
      command.run();
    }
  };

  private h() {
  }
}
