/*
 * Stand-in for the Play services await listener (com.google.android.gms.tasks) under the shrinker
 * name that AppUtils's library code uses: its latch opens when the task ends in any way.
 */
package c.c.a.a.m;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.CountDownLatch;

public final class i implements OnSuccessListener<Object>, OnFailureListener, OnCanceledListener {

  public final CountDownLatch a = new CountDownLatch(1);

  public i(Void unused) {
  }

  @Override
  public void onSuccess(Object result) {
    a.countDown();
  }

  @Override
  public void onFailure(Exception e) {
    a.countDown();
  }

  @Override
  public void onCanceled() {
    a.countDown();
  }
}
