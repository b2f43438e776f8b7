package app.game;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form parameters to the game server, one request at a time, in the background. The reply
 * body and the new state are handed back on the UI thread of the activity given; screens read
 * them and set the state back to Idle. A newer request supersedes one still in flight, whose
 * reply is then dropped.
 */
public class NetworkClient {
	public enum ConnectionState {
		Idle, Loading, Ready, Error, Timeout
	}

	public volatile ConnectionState state = ConnectionState.Idle;
	public volatile String response = "";
	public int timeoutMillis = 15000;
	final ExecutorService executor = Executors.newSingleThreadExecutor();
	int requestCount = 0;

	public void request(Activity activity, String url, String params) {
		state = ConnectionState.Loading;
		int number = ++requestCount;
		executor.execute(() -> {
			ConnectionState result;
			String body = "";
			try {
				body = post(url, params);
				result = ConnectionState.Ready;
			} catch (SocketTimeoutException e) {
				result = ConnectionState.Timeout;
			} catch (IOException e) {
				result = ConnectionState.Error;
			}
			ConnectionState newState = result;
			String reply = body;
			activity.runOnUiThread(() -> {
				if (number == requestCount) {
					response = reply;
					state = newState;
				}
			});
		});
	}

	String post(String url, String params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(params.getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				return bytes.toString(StandardCharsets.UTF_8.name()).trim();
			}
		} finally {
			connection.disconnect();
		}
	}
}
