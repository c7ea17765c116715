/*
 * Publishes the application as a static context once it is created, and when the system reports
 * memory running low or worse, asks the current session's model to drop its in-memory caches.
 */
package com.allevel.tembanking;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;

import app.session.SessionState;

import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TembankingComm;

public class TbApplication extends Application {

  public static Context context;

  @Override
  public void onCreate() {
    super.onCreate();
    TbApplication.context = this;
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    TbLog.logInfo("level=" + level);
    if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
      // Delete in-memory caches.
      final TembankingComm comm = SessionState.getCommunicator();
      // A null communicator means no session is active, so there are no caches to trim.
      if (comm != null)
        comm.getModel().trimCaches();
    }
  }
}
