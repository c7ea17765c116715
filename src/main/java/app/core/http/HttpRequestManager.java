package app.core.http;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TbApplication;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TembankingComm;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.tlib.WebserviceOperation.HttpPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.Defaults;
import app.session.SessionState;

/**
 * Processes asynchronous HTTP calls using HttpURLConnection.
 */
public class HttpRequestManager {

	/**
	 * Holds the ongoing operations together with their connection to the server.
	 * The value is null as long as the connection has not been opened yet. Before a request
	 * is transmitted to the server, an entry is added into {@link #connections}.
	 */
	public Map<WebserviceOperation, HttpURLConnection> connections = new HashMap<>();

	/**
	 * Holds all operations that have failed, until they are retried or cleared.
	 */
	public HashSet<WebserviceOperation> failedOperations = new HashSet<>();

	/**
	 * The operations that are ongoing or about to be transmitted (the keys of {@link #connections}).
	 */
	public final Set<WebserviceOperation> pendingRequests = connections.keySet();

	/**
	 * While paused, submitted operations are discarded until {@link #resume()}.
	 */
	public boolean paused;

	public final HttpPart readResponse(HttpURLConnection connection) throws IOException {
		HttpPart response = new HttpPart();
		final int bufferSize = 2048;
		InputStream in = connection.getInputStream();
		// Check if there is a body.
		int contentLength = connection.getContentLength();

		// Copy the response body.
		byte[] content;
		if (in == null || contentLength == 0) {
			TbLog.logInfo("The HTTP response body is empty.");
			content = new byte[Defaults.ZERO];
		} else {
			if (contentLength < 0) {
				// The content length is unknown, use buffered mode.
				TbLog.logInfo("The HTTP response body has an unknown length, read all content in buffered mode.");
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] chunk = new byte[bufferSize];
				for (int n = 0; (n = in.read(chunk, 0, bufferSize)) != -1;) {
					buf.write(chunk, 0, n);
				}
				in.close(); // Do not use in any more.
				content = buf.toByteArray();
				TbLog.logDebug("The HTTP response body turned out to be " + content.length + " long after buffered reading.");
			} else {
				// We have a fixed length. Fetch the content.
				int got = Defaults.ZERO;
				int now = Defaults.ZERO;
				ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(contentLength, bufferSize));
				byte[] chunk = new byte[bufferSize];
				do {
					now = in.read(chunk, 0, Math.min(bufferSize, contentLength - got));
					if (now > 0) {
						buf.write(chunk, 0, now);
						got += now;
					}
				} while (got != contentLength && now > 0);
				content = buf.toByteArray();

				if (in.available() != 0) {
					TbLog.logError("There is more data in the response body than the content size indicates. contentSize=" + contentLength + " readTotal=" + got + " available=" + in.available());
				} else if (got != contentLength) {
					TbLog.logError("There is less data in the response body than the content size indicates. contentSize=" + contentLength + " readTotal=" + got + " available=" + in.available());
				}
				in.close(); // Do not use in any more.
			}
		}
		response.body = content;

		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			for (String value : header.getValue()) {
				if (header.getKey() != null && value != null) {
					response.headers.put(header.getKey(), value);
				}
		    }
		}
		return response;
	}

	public final void logErrorResponse(int statusCode, HttpURLConnection connection) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("HTTP status code: ");
			sb.append(statusCode);
			sb.append(" HTTP response body:\n");

			int n;
			InputStream in = connection.getInputStream();
			InputStreamReader reader = new InputStreamReader(in);
			StringBuilder body = new StringBuilder();
			char[] chunk = new char[2048];
			for (; (n = reader.read(chunk)) != -1;) {
				body.append(chunk, 0, n);
			}
			reader.close();
			sb.append(body.toString());
			TbLog.logWarning(sb.toString());
		} catch (IOException e) {
			TbLog.logWarning("HTTP status code: " + statusCode + " IOException occurred: " + e.getMessage());
			TbLog.logException(e);
		}
	}

	/**
	 * <p>Performs a HTTP request as described in the specified {@link WebserviceOperation} and reports
	 * the outcome to the receiver of the operation.</p>
	 *
	 * <p>A redirect is indicated by specifying a URL, which is used instead of the URL of the operation.
	 * For a permanent redirect (HTTP status 301 or HTTP status 308) the URL in the model is updated.</p>
	 *
	 * @param operation The operation that will be converted to the server call.
	 * @param location The URL from the location header field of a previous redirect response. Use null otherwise.
	 * @param statusCode the redirect status code. Provide -1 if location is null.
	 */
	public final void performRequest (final WebserviceOperation operation, String location, int statusCode) {
		try {
			// Build the URL. For a normal transmission, use the URL stored in the operation.
			URL url;
			if (location != null) {
				url = new URL(location);
				if (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == 308) {
					SessionState.getCommunicator().getModel().setUrl(location);
					SessionState.getCommunicator().getModel().adjustBaseUrl();
					TbLog.logInfo("The redirect is permanent. Update URL in model to " + SessionState.getCommunicator().getModel().getUrl());
					SessionState.getCommunicator().getModel().save();
				}
			} else {
				url = new URL(operation.getHttpUrl());
			}

			// Construct the connection object and transmit the request.
			if (operation.isCanceled) {
				return;
			}

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			TbLog.logDebug("connection = " + connection);
			TbLog.logInfo("Added operation " + operation + " to " + connections.size() + " ongoing requests and " + failedOperations.size() + " failed requests.");
			synchronized(this) {
				// cancelAll may have run since the check above; a canceled operation records no connection.
				if (operation.isCanceled) {
					return;
				}
				connections.put(operation, connection);
			}
			connection.setReadTimeout(operation.getTimeoutSeconds() * 1000);
			connection.setInstanceFollowRedirects(false);
			HttpPart part = operation.buildHttpRequest();
			for (Map.Entry<String, String> header : part.headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			switch (operation.getHttpMethod()) {
			case "GET":
				connection.setDoOutput(false);
				break;
			case "POST":
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(part.body);
				out.close();
				break;
			default:
				TbLog.logError("Unhandled HTTP method: " + operation.getHttpMethod());
			}

			int responseCode = connection.getResponseCode();
			TbLog.logInfo("HTTP Response Code: " + responseCode + "  HTTP Response Message: " + connection.getResponseMessage());

			// The operation might have been canceled in between.
			if (operation.isCanceled) {
				return;
			}
			int statusCodeClass = responseCode / 100;
			switch (statusCodeClass) {
			case 1: // Informational.
				logErrorResponse(responseCode, connection);

				reportFailure(operation, TbApplication.context.getString(R.string.TbClient_httpErrorStatusCodeFormatted, responseCode), TbApplication.context.getString(R.string.TbClient_httpErrorRecoverySuggestion));
				break;
			case 2: // Success.
				HttpPart response = readResponse(connection);

				if (operation.isCanceled) {
					return;
				}

				operation.evaluateResponse(responseCode, response);
				TembankingComm.EvaluationResult result = operation.getEvaluationResult();
				TbLog.logInfo("Eval Result: " + result);
				if (result == TembankingComm.EvaluationResult.CONFIRM_OK) {
					reportSuccess(operation);
				} else {
					reportFailure(operation, result.getLocalizedDescription(), result.getLocalizedRecoverySuggestion());
				}
				break;
			case 3: // Redirect.
				String redirect = connection.getHeaderField("Location");
				TbLog.logInfo("REDIRECT " + operation + " to " + redirect);
				if (redirect != null) {
					performRequest(operation, connection.getHeaderField("Location"), responseCode);
				} else  {
					reportFailure(operation, TbApplication.context.getString(R.string.TbClient_httpErrorStatusCodeFormatted, responseCode), TbApplication.context.getString(R.string.TbClient_httpErrorRecoverySuggestion));
				}
				break;
			case 4: // Client error.
			case 5: // Server error.
			default:
				logErrorResponse(responseCode, connection);

				reportFailure(operation, TbApplication.context.getString(R.string.TbClient_httpErrorStatusCodeFormatted, responseCode), TbApplication.context.getString(R.string.TbClient_httpErrorRecoverySuggestion));
			}
		} catch (MalformedURLException e) {
			TbLog.logError("Malformed URL: " + e.getMessage());
			TbLog.logException(e);
				reportFailure(operation, TbApplication.context.getString(R.string.TbClient_MalformedUrl_Android), null);
		} catch (IOException e) {
			TbLog.logError("IO Error: " + e.getMessage());
			TbLog.logException(e);
				reportFailure(operation, TbApplication.context.getString(R.string.TbClient_NetworkError_Android), null);
		}
	}

	/* Discards all failed requests without retrying them.
	 */
	public synchronized void clearFailed() {
		TbLog.logInfo("Cancel " + failedOperations.size() + " requests.");
		failedOperations.clear();
	}

	/* cancel all requests
	 * no requests remain
	 * the requests might call their listeners.
	 * The listeners should handle a cancellation as an error.
	 */
	public void cancelAll() {
		TbLog.logInfo("Begin cancelation by disconnecting the each connection, followed by clearing all ongoing requests.");
		synchronized(this) {
			for (Map.Entry<WebserviceOperation, HttpURLConnection> entry: connections.entrySet()) {
				// Make sure, the thread will not start the next sub request.
				// Stop the thread ...
				entry.getKey().isCanceled = true;
				// ... and disconnect from the server.
				if (entry.getValue() != null)
					entry.getValue().disconnect();
			}
			connections.clear();
		}
	}

	/* Sends nothing from now on until resume(); the callers submit again after resuming.
	 */
	public synchronized void pause() {
		TbLog.logInfo("Pause the client.");
		paused = true;
	}

	/* Accepts operations again and forgets the failed requests, so that the next failure is
	 * reported again.
	 */
	public synchronized void resume() {
		TbLog.logInfo("Resume the client and forget " + failedOperations.size() + " failed requests.");
		paused = false;
		failedOperations.clear();
	}

	public final void reportFailure(WebserviceOperation operation, String message, String recoverySuggestion) {
		boolean shouldNotify = false;

		synchronized(this) {
			shouldNotify = failedOperations.isEmpty();
			// Remove the operation from the list of executing operations.
			try {
				connections.remove(operation);
			} catch (Exception e) {
				TbLog.logError("Requests " + operation + " failed, but was not in the list of ongoing requests.");
			}

			if (!failedOperations.add(operation)) {
				TbLog.logError("Requests " + operation + " failed, but was already in the list of failed requests.");
			}
		}

		TbLog.logInfo("Failed operation " + operation + " : " + message);
		if (shouldNotify) {
			TbResponseReceiver receiver = operation.receiver;
			if (receiver != null) {
				receiver.errorForRequest(operation, message, recoverySuggestion);
			}
		}
	}

	public final void reportSuccess(WebserviceOperation operation) {
		synchronized(this) {
			try {
				connections.remove(operation);
			} catch (Exception e) {
				TbLog.logError("Operation " + operation + " successfully completed, but was not in the list of ongoing requests.");
			}
		}

		TbLog.logInfo("Successfully completed operation " + operation + ".");
		TbResponseReceiver receiver = operation.receiver;
		if (receiver != null) {
			receiver.receivedResponseForRequest(operation);
		}
	}

	/* Performs the operation on a new thread, unless it is not supported by the server,
	 * already ongoing or already failed.
	 */
	public void submit(final WebserviceOperation operation) {
		synchronized(this) {
			if (!operation.isSupportedByServer()) {
				TbLog.logError("Operation " + operation + " is discarded, because it is not supported by the server.");
				return;
			}

			if (connections.containsKey(operation)) {
				TbLog.logDebug("Request " + operation + " is discarded, because it is already in the list of ongoing requests.");
				return;
			}

			if (failedOperations.contains(operation)) {
				TbLog.logDebug("Request " + operation + " is discarded, because it is already in the list of failed requests.");
				return;
			}

			if (paused) {
				TbLog.logDebug("Request " + operation + " is discarded, because the client is paused.");
				return;
			}

			// Add an entry with a null connection to indicate that that request is already pending.
			connections.put(operation, null);
		}

		Thread requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The operation is done after this call.
				performRequest(operation, null, -1);
			}
		});
		requestThread.start();
	}

	/**
	 * Submits all requests that are stored as failed again.
	 */
	public synchronized void retryFailed() {
		TbLog.logInfo("Retry " + failedOperations.size() + " requests.");
		HashSet<WebserviceOperation> retry = new HashSet<>(failedOperations);
		failedOperations.clear();

		for (WebserviceOperation operation: retry) {
			submit(operation);
		}
	}
}
