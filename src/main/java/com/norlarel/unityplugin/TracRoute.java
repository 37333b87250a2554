package com.norlarel.unityplugin;

import android.net.Uri;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traces the route to a host on a background thread, one hop at a time with the system's ping and
 * a growing time to live. Unity gets "OnTraceRouteHop" for each hop, {"hop":1,"ip":"10.0.0.1"}
 * ("ip" is "" when the hop did not answer), and once "OnTraceRouteEnd",
 * {"host":...,"ip":...,"hops":...,"reached":...}.
 */
public class TracRoute {
	private static final String TAG = "TracRoute";
	// "64 bytes from 127.0.0.1: ..." for the host's echo reply, "From 10.0.0.1 ... Time to live
	// exceeded" for a hop on the way.
	private static final Pattern FROM = Pattern.compile("[Ff]rom ([0-9a-fA-F.:]*[0-9a-fA-F])");

	public String UnityMessageObj = "";

	private volatile String mHost = "";
	private volatile String mIp = "";
	private int mHops = 0;
	private volatile boolean mReached = false;
	private boolean mEnded = false;
	private Process mPing = null;

	public void StartTrac(final String url, final int ttl) {
		// A bare host is read as the host of a url. It is read before the thread starts, so an
		// early stop still names it.
		mHost = url == null ? "" : Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Trac(url, ttl);
			}
		}, "TracRoute").start();
	}

	/**
	 * Ends a running trace; with sendEnd Unity also gets the final message.
	 */
	public void StopTrac(boolean sendEnd) {
		End(sendEnd);
	}

	private void Trac(String url, int ttl) {
		try {
			// An empty host would give the loopback address.
			if (TextUtils.isEmpty(mHost)) {
				throw new UnknownHostException(url);
			}
			mIp = InetAddress.getByName(mHost).getHostAddress();

			for (int hop = 1; hop <= ttl && !mReached; ++hop) {
				String hopIp = Ping(hop);
				synchronized (this) {
					if (mEnded) {
						return;
					}
					mHops = hop;
				}

				Map<String, Object> msgMap = new HashMap<String, Object>();
				msgMap.put("hop", hop);
				msgMap.put("ip", hopIp);
				Send("OnTraceRouteHop", msgMap);
			}
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "Trac, " + url + ", Throwable: " + e.toString());
			}
		}
		End(true);
	}

	/**
	 * Pings the host once with the given time to live and gives the address that answered, or "".
	 */
	private String Ping(int hop) throws Exception {
		Process ping;
		synchronized (this) {
			if (mEnded) {
				return "";
			}
			ping = Runtime.getRuntime().exec(new String[] { "ping", "-n", "-c", "1", "-t", String.valueOf(hop), mIp });
			mPing = ping;
		}

		String hopIp = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(ping.getInputStream()));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher matcher = FROM.matcher(line);
				if (hopIp.isEmpty() && matcher.find()) {
					hopIp = matcher.group(1);
					mReached = line.contains("bytes from");
				}
			}
		} finally {
			reader.close();
			ping.destroy();
		}
		return hopIp;
	}

	private void End(boolean sendEnd) {
		Map<String, Object> msgMap = new HashMap<String, Object>();
		synchronized (this) {
			if (mEnded) {
				return;
			}
			mEnded = true;
			if (mPing != null) {
				mPing.destroy();
			}
			msgMap.put("host", mHost);
			msgMap.put("ip", mIp);
			msgMap.put("hops", mHops);
			msgMap.put("reached", mReached);
		}
		if (sendEnd) {
			Send("OnTraceRouteEnd", msgMap);
		}
	}

	private void Send(String method, Map<String, Object> msgMap) {
		String msg = "";
		try {
			msg = new JSONObject(msgMap).toString();
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, method + ", Throwable: " + e.toString());
			}
		}
		if (UnityMessageObj != null && !UnityMessageObj.isEmpty()) {
			UnityPlayer.UnitySendMessage(UnityMessageObj, method, msg);
		}
	}
}
