package app.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevel.tembanking.tlib.WebserviceOperation;

import app.session.SessionState;

/**
 * Small helpers shared by the screens: sending an operation, inflating a row view,
 * building strings and patterns, and a colour channel for ThemeColors.
 */
public final class ViewUtils {

	private ViewUtils() {
	}

	/** Hands the operation to the global client, which performs it on its own thread. */
	public static void submitOperation(WebserviceOperation operation) {
		SessionState.getCommunicator().getClient().submit(operation);
	}

	/** Inflates the layout with the inflater of the parent's context. */
	public static View inflate(ViewGroup parent, int layout, ViewGroup root, boolean attachToRoot) {
		return LayoutInflater.from(parent.getContext()).inflate(layout, root, attachToRoot);
	}

	public static StringBuilder newStringBuilder(String start) {
		return new StringBuilder(start);
	}

	/** Whether the input matches prefix + count + suffix, e.g. ".*([\\D]*[\\d]+){" + 2 + "}.*". */
	public static boolean matchesCountPattern(StringBuilder prefix, int count, String suffix, String input) {
		return input.matches(prefix.append(count).append(suffix).toString());
	}

	public static String concat(String first, String second) {
		return first + second;
	}

	/** One RGB channel of an HSL colour: (component + lightness offset) scaled to 0..scale. */
	public static int toChannel(float component, float offset, int scale) {
		return Math.round(scale * (component + offset));
	}
}
