package app.session;

import android.app.Activity;

import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TembankingComm;
import com.allevel.tembanking.util.InitialMainActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * This class stores the states of the session. This include the global TembankingComm object
 * as well as the stack of activities.
 */
public final class SessionState {

	/** The global TembankingComm instance.
	 */
	public static TembankingComm communicator;

	public static LinkedList<Activity> activities = new LinkedList<Activity>();

	public static int activityCount = 0;

	/** Decrements the count of active activities. When it gets to 0, the app is in the
	 * background: all activities are finished, the global TembankingComm is destroyed,
	 * the database is locked and scheduled tasks are canceled.
	 */
	public static void onAppBackground() {
		SessionState.activityCount --;
		if (SessionState.activityCount == 0) {
			if (SessionState.communicator != null) {
				SessionState.communicator.getClient().cancelAll();
			}
			SessionState.activities.get(0).getBaseContext();
			TbLog.logInfo("App entered background, logout app.");
			TbLog.logInfo("Number of activities: " + SessionState.activities.size());
			for (Activity activity: SessionState.activities) {
				TbLog.logDebug("About to finish activity " + activity);
				activity.finish();
				TbLog.logInfo("Finished activity " + activity);
			}
			SessionState.activities.clear();
			TbLog.logInfo("About to destroy global TembankingComm.");
			if (SessionState.communicator != null) {
				SessionState.communicator.releaseNative();
				SessionState.communicator = null;
				TbLog.logInfo("Global TembankingComm destroyed successfully.");
			} else {
				TbLog.logWarning("No global TembankingComm present, so it was not destroyed.");
			}

			TbLog.logInfo("About to lock the database.");

			if(!EncryptedDatabase.lock())
			{
				TbLog.logError("Failed to lock the database.");
			}

			ScheduledExecutorService scheduler = InitialMainActivity.scheduler;
			if (scheduler != null) {
				List<Runnable> runnables = scheduler.shutdownNow();
				InitialMainActivity.scheduler = null;

				TbLog.logInfo("Canceled " + runnables.size() + " tasks.");
			}

			System.gc();
		}
	}

	public static boolean initCommunicator() {
		if (SessionState.communicator == null) {
			SessionState.communicator = new TembankingComm();
			TbLog.logInfo("Global TembankingComm created successfully.");
			return true;
		} else {
			TbLog.logError("Global TembankingComm not created, because there is already one existing.");
			return false;
		}
	}

	public static TembankingComm getCommunicator() {
		if (SessionState.communicator == null) {
			TbLog.logInfo("No global TembankingComm present.");
		}
		return SessionState.communicator;
	}
}
