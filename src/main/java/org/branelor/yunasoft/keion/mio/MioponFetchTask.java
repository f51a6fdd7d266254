/*
 * Fetches coupon and packet-usage data from a remote JSON API on a background thread, can switch
 * one number's coupon on or off, and renders the result as an HTML page string. doInBackground
 * picks between the Settings cache and the network from two timestamps, then calls fetchCoupon,
 * fetchPacketLog and possibly putCouponUse in that order. Each stores parsed data in the
 * couponData and packetData fields and writes fresh responses back to Settings. The build methods
 * then read those fields to make the usage and coupon tables, and the result reaches the
 * PageCallback that the context must implement.
 */
package org.branelor.yunasoft.keion.mio;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MioponFetchTask extends AsyncTask<String, Void, String> {
	private static final String TAG = MioponFetchTask.class.getSimpleName();

	private Context context = null;
	private PageCallback callback = null;
	private String authToken = "";
	/**
	 * Milliseconds; replaced on every run by params[1].
	 */
	private int readTimeout = 30000;
	private boolean authFailed = false;
	private boolean fromCache = false;
	/**
	 * Reported to the callback; stays HTTP_OK when an empty token or the cache shortcut skips the
	 * fetch.
	 */
	private int resultCode = HttpURLConnection.HTTP_OK;
	private MioponData couponData = null;
	private MioponData packetData = null;
	private Gson gson = null;
	/**
	 * Epoch milliseconds of the last coupon save, and below of the last packet-log save; 0 means
	 * not yet read from Settings.
	 */
	private long couponTime;
	private long packetTime;
	private int requestState = 0;

	/**
	 * params are the auth token, the read timeout in ms, whether the cache may be used, whether
	 * the request came from the web view, and optionally a number and the coupon state to set for
	 * it. Returns an empty string when the token is empty or the cached data is fresh enough to
	 * reuse; otherwise a full HTML page.
	 */
	@Override
	protected String doInBackground(String... params) {
		String res = "";
		String input = "";
		boolean coupon = false;
		int mode = 0;

		// Reset per run so the flags describe only this request.
		this.authFailed = false;
		this.resultCode = HttpURLConnection.HTTP_OK;
		this.authToken = params[0];
		this.readTimeout = Integer.parseInt(params[1]);

		boolean cache = Boolean.parseBoolean(params[2]);
		boolean updateFromWebView = Boolean.parseBoolean(params[3]);
		// Six parameters: also switch the coupon of the given number on or off
		if (params.length == 6) {
			mode = 1;
			input = params[4];
			coupon = Boolean.parseBoolean(params[5]);
		}

		StringBuffer sb1 = new StringBuffer();
		if (authToken.equals("")) {
			this.authFailed = true;
		} else {
			// Timestamps are read from Settings only while the field is still 0.
			if (this.couponTime == 0) {
				this.couponTime = Settings.getCouponCacheTimeStamp(this.context);
			}
			// Example: coupon data saved 5 minutes ago is fresh (under 10 minutes) while a packet
			// log saved 70 minutes ago is stale (over 60), so the cache shortcut is not taken.
			boolean couponFresh = System.currentTimeMillis() - this.couponTime < MioponFetchTask.CACHE_TIME_MAX_COUPON;
			if (this.packetTime == 0) {
				this.packetTime = Settings.getPacketCacheTimeStamp(this.context);
			}
			boolean packetFresh = System.currentTimeMillis() - this.packetTime < MioponFetchTask.CACHE_TIME_MAX_PACKET;
			// A toggle request (mode 1) always takes the fetch path, even with fresh data.
			if (cache && couponFresh && packetFresh && (mode == 0)) {
				this.fromCache = true;
			} else {
				// gson must exist before the fetch methods run, since each of them parses with it.
				this.gson = new Gson();
				int code = 0;

				// The packet log is only fetched after the coupon step returns 200.
				code = fetchCoupon(cache, couponFresh);
				if (code == HttpURLConnection.HTTP_OK) {
					if (!updateFromWebView) {
						code = fetchPacketLog(cache, packetFresh);
					} else {
						// From the web view the packet log comes from the cache whatever its age,
						// and only this branch sends a coupon toggle, whose code replaces the
						// packet-log code.
						code = fetchPacketLog(true, true);
						if (mode != 0) {
							code = putCouponUse(input, coupon);
						}
					}
				}

				StringBuffer sb2 = new StringBuffer();
				Calendar c = Calendar.getInstance();
				// Shows the last coupon save time, which is the cached time when coupon data came
				// from the cache.
				c.setTimeInMillis(this.couponTime);
				// Calendar.MONTH is zero-based, hence the +1.
				String updatetime = String.format("%02d/%02d/%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
						c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
				sb1.append(sb2.append("<html>")
						.append("<head>")
						.append("<meta charset=UTF-8\">")
						.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />")
						.append("<link rel=\"stylesheet\" href=\"jquery.mobile.structure-1.4.0.min.css\" />")
						.append("<link rel=\"stylesheet\" href=\"default.css\" />")
						.append("<script src=\"jquery-1.9.1.min.js\"></script>")
						.append("<script src=\"jquery.mobile-1.4.0.min.js\"></script>")
						.append("<script src=\"mymio.js\"></script>")
						.append("</head>")
						.append("<body>")
						.append("<div data-role=\"page\" id=\"mainPage\">")
						.append("<div class=\"updatetime\">更新時刻: " + updatetime).append("</div>")
						.toString());
				// Code 0 from an exception falls through to the last message.
				if (code == HttpURLConnection.HTTP_OK) {
					if (this.packetData != null) {
						sb1.append(buildUsageTable());
					}
					if (this.couponData != null) {
						sb1.append(buildCouponTable());
					}
				} else if (code == 429 || code == 998) {
					sb1.append("リクエスト数が多すぎます。アプリ開発者にお知らせください。");
				} else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
					sb1.append("再認証してください。");
				} else if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
					sb1.append("サーバメンテナンス中です。時間をおいてお試しください。");
				} else {
					sb1.append("データを取得できませんでした。インターネットが利用可能かご確認ください。");
				}
				res = sb1.append("</div></body></html>").toString();
				// Set only on the fetch path; onPostExecute passes it to the callback.
				this.resultCode = code;
			}
		}

		return res;
	}

	/**
	 * Reports whatever state the run reached, in the same form as onPostExecute.
	 */
	@Override
	public void onCancelled(String result) {
		super.onCancelled(result);
		if (this.callback != null) {
			this.callback.onResult(this.resultCode, result, this.authFailed, this.fromCache);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (this.callback != null) {
			this.callback.onResult(this.resultCode, result, this.authFailed, this.fromCache);
		}
	}

	/**
	 * The context must implement PageCallback or the cast throws ClassCastException.
	 */
	public MioponFetchTask(Context context) {
		this.context = context;
		this.callback = (PageCallback)context;
	}

	/**
	 * With cache and fresh both true, the log is parsed from Settings only if not already held,
	 * and 200 is returned with no request. Otherwise a GET is sent; the result is the HTTP status,
	 * 998 for the API's rate-limit reply, or 0 when an exception comes before a status is read.
	 */
	private int fetchPacketLog(boolean cache, boolean fresh) {
		int code = 0;
		HttpURLConnection con = null;

		if (cache && fresh) {
			if (this.packetData == null) {
				String cachebuf = Settings.getPacketCache(this.context);
				this.packetData = this.gson.fromJson(cachebuf, MioponData.class);
			}
			code = HttpURLConnection.HTTP_OK;
		} else {
			try {
				URL url = new URL(apiUrl(MioponFetchTask.PACKET_PATH));
				con = (HttpURLConnection)url.openConnection();
				con.setRequestMethod("GET");
				// Redirects are not followed, so a 3xx status comes back as is and falls to the
				// last branch.
				con.setInstanceFollowRedirects(false);
				if (this.authToken != null) {
					con.setRequestProperty("X-IIJmio-Authorization", this.authToken);
					con.setRequestProperty("X-IIJmio-Developer", MioponFetchTask.DEVELOPER_ID);
				}
				con.setReadTimeout(this.readTimeout);
				con.setConnectTimeout(10000);
				con.connect();
				code = con.getResponseCode();

				if (code == HttpURLConnection.HTTP_OK) {
					// The raw body is cached and timestamped before parsing, so the next run can
					// reuse it.
					String cachebuf = readResponse(con, true);
					Settings.setPacketCache(this.context, cachebuf);
					this.packetTime = System.currentTimeMillis();
					Settings.setPacketCacheTimeStamp(this.context, this.packetTime);
					this.packetData = this.gson.fromJson(cachebuf, MioponData.class);
				} else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
					this.authFailed = true;
					String reply = readResponse(con, false);
				} else if (code == 429) {
					String reply = readResponse(con, false);
					// Only a body whose return code is exactly this text turns 429 into 998; other
					// 429 replies keep 429, and both get the same message.
					MioponData error = this.gson.fromJson(reply, MioponData.class);
					// 998 marks the rate limit reported by the API
					if (error.getReturnCode().equals("Your application sends too many requests")) {
						code = 998;
					}
				} else {
					String reply = readResponse(con, false);
				}
			} catch (Exception e) {
			} finally {
				try {
					if (con != null) {
						con.disconnect();
					}
				} catch (Exception ignored) {
				}
			}
		}

		return code;
	}

	/**
	 * Same cache-or-GET flow as fetchPacketLog, but for coupon data, its cache and couponTime.
	 */
	private int fetchCoupon(boolean cache, boolean fresh) {
		int code = 0;
		HttpURLConnection con = null;

		if (cache && fresh) {
			if (this.couponData == null) {
				String cachebuf = Settings.getCouponCache(this.context);
				this.couponData = this.gson.fromJson(cachebuf, MioponData.class);
			}
			code = HttpURLConnection.HTTP_OK;
		} else {
			try {
				URL url = new URL(apiUrl(MioponFetchTask.COUPON_PATH));
				con = (HttpURLConnection)url.openConnection();
				con.setRequestMethod("GET");
				con.setInstanceFollowRedirects(false);
				if (this.authToken != null) {
					con.setRequestProperty("X-IIJmio-Authorization", this.authToken);
					con.setRequestProperty("X-IIJmio-Developer", MioponFetchTask.DEVELOPER_ID);
				}
				con.setReadTimeout(this.readTimeout);
				con.setConnectTimeout(10000);
				con.connect();
				code = con.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					String cachebuf = readResponse(con, true);
					Settings.setCouponCache(this.context, cachebuf);
					this.couponTime = System.currentTimeMillis();
					Settings.setCouponCacheTimeStamp(this.context, this.couponTime);
					this.couponData = this.gson.fromJson(cachebuf, MioponData.class);
				} else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
					this.authFailed = true;
					String reply = readResponse(con, false);
				} else if (code == 429) {
					String reply = readResponse(con, false);
					MioponData error = this.gson.fromJson(reply, MioponData.class);
					// 998 marks the rate limit reported by the API
					if (error.getReturnCode().equals("Your application sends too many requests")) {
						code = 998;
					}
				} else {
					String reply = readResponse(con, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (con != null) {
						con.disconnect();
					}
				} catch (Exception ignored) {
				}
			}
		}

		return code;
	}

	// Updates the cached coupon state of the given number and returns it as JSON
	private String applyCouponState(String telno, boolean coupon) {
		String ret = "";

		// Changes couponData in place, so the cache written after a successful PUT shows the new
		// state without another GET; couponData must already be loaded.
		Iterator<CouponInfo> it1 = this.couponData.getCouponInfo().iterator();
		while (it1.hasNext()) {
			CouponInfo ci = it1.next();
			if (ci.getHdoInfo() != null) {
				Iterator<HdoInfo> it2 = ci.getHdoInfo().iterator();
				while (it2.hasNext()) {
					HdoInfo hi = it2.next();
					if (telno.equals(hi.getNumber())) {
						hi.setCouponUse(coupon);
						// The break leaves only the inner loop, so a match in a later CouponInfo
						// is updated too.
						break;
					}
				}
			}
			if (ci.getHduInfo() != null) {
				Iterator<HduInfo> it3 = ci.getHduInfo().iterator();
				while (it3.hasNext()) {
					HduInfo si = it3.next();
					// HDU entries are matched by token, not by number.
					if (telno.equals(si.token)) {
						si.connected = coupon;
						break;
					}
				}
			}
		}
		ret = this.gson.toJson(this.couponData);

		return ret;
	}

	/**
	 * Returns the HDO service code for the number only when its current coupon state differs from
	 * the requested one, else an empty string. Example: a number already at couponUse true with
	 * coupon true gives empty, so no HDO entry is sent. A match in a later CouponInfo overwrites
	 * an earlier one.
	 */
	private String findHdoServiceCode(String telno, boolean coupon) {
		String servicecode = "";

		Iterator<CouponInfo> it1 = this.couponData.getCouponInfo().iterator();
		while (it1.hasNext()) {
			CouponInfo ci = it1.next();
			if (ci.getHdoInfo() != null) {
				Iterator<HdoInfo> it2 = ci.getHdoInfo().iterator();
				while (it2.hasNext()) {
					HdoInfo hi = it2.next();
					if ((telno.equals(hi.getNumber())) && (coupon != hi.getCouponUse())) {
						servicecode = hi.getHdoServiceCode();
						break;
					}
				}
			}
		}

		return servicecode;
	}

	/**
	 * Same search as findHdoServiceCode for HDU entries, matching token and returning sessionId.
	 */
	private String findHduServiceCode(String telno, boolean coupon) {
		String servicecode = "";

		Iterator<CouponInfo> it1 = this.couponData.getCouponInfo().iterator();
		while (it1.hasNext()) {
			CouponInfo ci = it1.next();
			if (ci.getHduInfo() != null) {
				Iterator<HduInfo> it2 = ci.getHduInfo().iterator();
				while (it2.hasNext()) {
					HduInfo si = it2.next();
					if ((telno.equals(si.token)) && (coupon != si.connected)) {
						servicecode = si.sessionId;
						break;
					}
				}
			}
		}

		return servicecode;
	}

	/**
	 * Sends a PUT with one CouponInfo holding at most one HDO and one HDU entry for the number; an
	 * entry is left out when its search gave an empty code. Status handling matches the fetch
	 * methods.
	 */
	private int putCouponUse(String telno, boolean coupon) {
		int code = 0;
		HttpURLConnection con = null;
		String sendjson = "";
		MioponData sendData = new MioponData();
		CouponInfo sendCoupon = new CouponInfo();
		List<CouponInfo> sendCouponList = new ArrayList<CouponInfo>();
		HdoInfo sendHdo = new HdoInfo();
		List<HdoInfo> sendHdoList = new ArrayList<HdoInfo>();
		HduInfo sendHdu = new HduInfo();
		List<HduInfo> sendHduList = new ArrayList<HduInfo>();
		String hdoservicecode = "";
		String hduservicecode = "";

		hdoservicecode = findHdoServiceCode(telno, coupon);
		hduservicecode = findHduServiceCode(telno, coupon);
		if (!hdoservicecode.isEmpty()) {
			sendHdo.setHdoServiceCode(hdoservicecode);
			sendHdo.setCouponUse(coupon);
			sendHdoList.add(sendHdo);
			sendCoupon.setHdoInfo(sendHdoList);
		}
		if (!hduservicecode.isEmpty()) {
			sendHdu.sessionId = hduservicecode;
			sendHdu.connected = coupon;
			sendHduList.add(sendHdu);
			sendCoupon.setHduInfo(sendHduList);
		}
		sendCouponList.add(sendCoupon);
		sendData.setCouponInfo(sendCouponList);
		sendjson = this.gson.toJson(sendData);
		try {
			URL url = new URL(apiUrl(COUPON_PATH));
			con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod("PUT");
			con.setInstanceFollowRedirects(false);
			if (this.authToken != null) {
                con.setRequestProperty("X-IIJmio-Authorization", this.authToken);
				con.setRequestProperty("X-IIJmio-Developer", MioponFetchTask.DEVELOPER_ID);
				con.setRequestProperty("Content-Type", "application/json");
				con.setRequestProperty("Accept", "application/json");
			}
			con.setReadTimeout(this.readTimeout);
			con.setConnectTimeout(10000);
			// Needed to write a body; closing the writer and then asking for the response code
			// sends the request.
			con.setDoOutput(true);
			OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());
			osw.write(sendjson);
			osw.close();
			code = con.getResponseCode();

			if (code == HttpURLConnection.HTTP_OK) {
				String reply = readResponse(con, true);
				// On 200 the local couponData is updated and cached rather than re-fetched, and
				// couponTime is reset so that cache counts as fresh.
				String cachebuf = applyCouponState(telno, coupon);
				Settings.setCouponCache(this.context, cachebuf);
				this.couponTime = System.currentTimeMillis();
				Settings.setCouponCacheTimeStamp(this.context, this.couponTime);
			} else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
				this.authFailed = true;
				String reply = readResponse(con, false);
			} else if (code == 429) {
				String reply = readResponse(con, false);
				MioponData error = this.gson.fromJson(reply, MioponData.class);
				// 998 marks the rate limit reported by the API
				if (error.getReturnCode().equals("Your application sends too many requests")) {
					code = 998;
				}
			} else {
				String reply = readResponse(con, false);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (con != null) {
					con.disconnect();
				}
			} catch (Exception ignored) {
			}
		}

		return code;
	}

	/**
	 * success picks the normal input stream or the error stream, which holds the body of a failed
	 * reply. Lines are joined with no separator, which keeps JSON intact but drops line breaks.
	 */
	private static String readResponse(HttpURLConnection con, boolean success) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;

		try {
			if (success) {
				br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			} else {
				br = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
			}
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			// Closing in finally releases the reader even when reading throws; the IOException
			// still reaches the caller.
			if (br != null) {
				br.close();
			}
		}

		return sb.toString();
	}

	/**
	 * Splits as 3-4-4, e.g. 01234567890 becomes 012-3456-7890; raw needs at least 11 characters or
	 * substring throws StringIndexOutOfBoundsException.
	 */
	private static String formatPhoneNumber(String raw) {
		return (raw.substring(0, 3) + "-" + raw.substring(3, 7) + "-" + raw.substring(7, 11));
	}

	private static String couponStatusLabel(boolean on) {
		return (on ? "<span class=\"coupon-on\">クーポン:ON</span>" : "<span class=\"coupon-off\">クーポン:OFF</span>");
	}

	/**
	 * Builds one summary row of two MB totals; modes 1 and 0 label three-day sums, mode 2 labels
	 * the long backlog sum and gives the row the backlog class. warn gives the second total the
	 * warn class instead of total.
	 */
	private static String usageRow(int couponUsed, int couponUnused, boolean warn, int mode) {
		StringBuffer sb = new StringBuffer();
		String summary = "";

		if (mode == 1) {
			summary = "当日を含む3日分の合計";
			sb.append("<tr><td>");
		} else if (mode == 2) {
			summary = "過去30日分の合計";
			sb.append("<tr class=\"backlog\"><td>");
		} else {
			summary = "過去3日分の合計";
			sb.append("<tr><td>");
		}
		sb.append(summary)
			.append("</td><td class=total>")
			.append(String.valueOf(couponUsed)).append("MB")
			.append("</td>");
		if (warn) {
			sb.append("<td class=\"warn\">");
		} else {
			sb.append("<td class=\"total\">");
		}
		sb.append(String.valueOf(couponUnused)).append("MB")
				.append("</td></tr>");

		return new String(sb);
	}

	/**
	 * A null log, for a number that the packet log lacks, gives no block. log is reversed in
	 * place, so the list held in packetData changes order on every call.
	 */
	private static String buildUsageBlock(List<PacketLog> log, String telno, boolean coupon, boolean warn) {
		StringBuffer sb = new StringBuffer();
		if (log == null) {
			return "";
		}
		// After the reverse, entries 0 to 2 feed sum 1, entries 1 to 3 sum 2, and every entry
		// after 0 sum 3. Example: with-coupon values 10, 20, 30, 40, 50 give 60, 90 and 140.
		int couponUsed1 = 0;
		int couponUnused1 = 0;
		int couponUsed2 = 0;
		int couponUnused2 = 0;
		int couponUsed3 = 0;
		int couponUnused3 = 0;

		// Newest day first
		Collections.reverse(log);
		int loop = 0;
		for (PacketLog l : log) {
			// A null entry ends the block; later entries are neither shown nor summed.
			if (l == null) {
				break;
			}
			// The tbody and its number header open with the first entry only.
			if (loop == 0) {
				sb.append("<tbody class=\"usage\" id=\"")
						.append(formatPhoneNumber(telno))
						.append("\">")
						.append("<tr class=\"telno\"><td colspan=3>")
						.append(formatPhoneNumber(telno)).append(" ")
						.append(couponStatusLabel(coupon)).append("</td></tr>");
				couponUsed1 += l.getWithCoupon();
				couponUnused1 += l.getWithoutCoupon();
			} else {
				if (loop < 3) {
					couponUsed1 += l.getWithCoupon();
					couponUnused1 += l.getWithoutCoupon();
				}
				if (loop < 4) {
					couponUsed2 += l.getWithCoupon();
					couponUnused2 += l.getWithoutCoupon();
				}
			}
			// The four newest days get plain rows; older days get the backlog class.
			if (loop < 4) {
				sb.append("<tr>");
				// getDate is read as yyyyMMdd and needs at least 8 characters.
				sb.append("<td>").append(l.getDate().substring(0, 4) + "/" + l.getDate().substring(4, 6) + "/" + l.getDate().substring(6, 8)).append("</td>")
					.append("<td class=\"r\">").append(l.getWithCoupon()).append("MB").append("</td>")
					.append("<td class=\"r\">").append(l.getWithoutCoupon()).append("MB").append("</td>");
				sb.append("</tr>");
			} else {
				sb.append("<tr class=\"backlog\">");
				sb.append("<td>").append(l.getDate().substring(0, 4) + "/" + l.getDate().substring(4, 6) + "/" + l.getDate().substring(6, 8)).append("</td>")
					.append("<td class=\"r\">").append(l.getWithCoupon()).append("MB").append("</td>")
					.append("<td class=\"r\">").append(l.getWithoutCoupon()).append("MB").append("</td>");
				sb.append("</tr>");
			}
			if (loop > 0) {
				couponUsed3 += l.getWithCoupon();
				couponUnused3 += l.getWithoutCoupon();
			}
			loop++;
		}
		// The backlog sum row sits inside the tbody; the two three-day rows follow after it.
		sb.append(usageRow(couponUsed3, couponUnused3, false, 2))
			.append("</tbody>")
			.append(usageRow(couponUsed1, couponUnused1, false, 1))
			.append(usageRow(couponUsed2, couponUnused2, warn, 0));
		return new String(sb);
	}

	private String buildUsageTable() {
		StringBuffer sb = new StringBuffer();

		sb.append("<table id=\"usage\">");
		sb.append("<tr><th class=\"c\">利用日</th><th class=\"c\">LTE/3G</th><th class=\"c\">200k</th></tr>");
		// Packet logs keyed by service code
		Map<String, List<PacketLog>> packetLogMap = new HashMap<String, List<PacketLog>>();
		// A later entry with the same key replaces an earlier one.
		Iterator<PacketLogInfo> it1 = this.packetData.getPacketLogInfo().iterator();
		while (it1.hasNext()) {
			PacketLogInfo pli = it1.next();
			if (pli.getHdoInfo() != null) {
				Iterator<HdoInfo> it2 = pli.getHdoInfo().iterator();
				while (it2.hasNext()) {
					HdoInfo hi = it2.next();
					packetLogMap.put(hi.getHdoServiceCode(), hi.getPacketLog());
				}
			}
			if (pli.getHduInfo() != null) {
				Iterator<HduInfo> it3 = pli.getHduInfo().iterator();
				while (it3.hasNext()) {
					HduInfo si = it3.next();
					packetLogMap.put(si.sessionId, si.packets);
				}
			}
		}
		// A coupon service code with no log in packetLogMap gets no block.
		Iterator<CouponInfo> it4 = this.couponData.getCouponInfo().iterator();
		while (it4.hasNext()) {
			CouponInfo ci = it4.next();
			if (ci.getHdoInfo() != null) {
				Iterator<HdoInfo> it5 = ci.getHdoInfo().iterator();
				while (it5.hasNext()) {
					HdoInfo hi = it5.next();
					// Blocks follow the order of couponData, and the regulation flag sets the warn
					// style of the last row.
					sb.append(
							buildUsageBlock(packetLogMap.get(hi.getHdoServiceCode()),
									hi.getNumber(), hi.getCouponUse(), hi.getRegulation())
					);
				}
			}
			if (ci.getHduInfo() != null) {
				Iterator<HduInfo> it6 = ci.getHduInfo().iterator();
				while (it6.hasNext()) {
					HduInfo si = it6.next();
					// For HDU entries the token stands in the number's place and active serves as
					// the warn flag.
					sb.append(
							buildUsageBlock(packetLogMap.get(si.sessionId),
									si.token, si.connected, si.active)
					);
				}
			}
		}
		sb.append("</table>");

		return sb.toString();
	}

	/**
	 * For each CouponInfo, lists every number with its ON/OFF label, then bundle rows, then topup
	 * rows and a total.
	 */
	private String buildCouponTable() {
		StringBuffer sb = new StringBuffer();

		sb.append("<table id=\"status\">");
		sb.append("<tr><th class=\"c\">クーポン</th><th class=\"c\">残量</th></tr>");
		Iterator<CouponInfo> ci1 = this.couponData.getCouponInfo().iterator();
		while (ci1.hasNext()) {
			CouponInfo ci2 = ci1.next();
			if (ci2.getHdoInfo() != null) {
				Iterator<HdoInfo> hi = ci2.getHdoInfo().iterator();
				while (hi.hasNext()) {
					HdoInfo hd = hi.next();
					sb.append("<tr class=\"telno\"><td colspan=2>")
						.append(formatPhoneNumber(hd.getNumber())).append(" ")
						.append(couponStatusLabel(hd.getCouponUse()))
						.append("</td></tr>");
				}
			}
			if (ci2.getHduInfo() != null) {
				Iterator<HduInfo> si = ci2.getHduInfo().iterator();
				while (si.hasNext()) {
					HduInfo sh = si.next();
					sb.append("<tr class=\"telno\"><td colspan=2>")
						.append(formatPhoneNumber(sh.token)).append(" ")
						.append(couponStatusLabel(sh.connected))
						.append("</td></tr>");
				}
			}
			if (ci2.getCoupon() == null) {
				continue;
			}
			else {
				// Reverses the list inside couponData in place, so each call flips its order.
				Collections.reverse(ci2.getCoupon());
			}
			StringBuffer benefit = new StringBuffer();
			StringBuffer topup = new StringBuffer();
			int couponTotal = 0;
			Iterator<Coupon> c = ci2.getCoupon().iterator();
			while (c.hasNext()) {
				Coupon cp = c.next();
				if (cp.getType().equals("bundle")) {
					// getExpire is read as yyyyMM and needs at least 6 characters.
					benefit.append("<tr><td>")
						.append("バンドルクーポン")
						.append(cp.getExpire().substring(0, 4) + "/" + cp.getExpire().substring(4, 6))
						.append("</td>")
						.append("<td class=\"r\">").append(cp.getVolume()).append("MB").append("</td></tr>");
				} else if (cp.getType().equals("topup")) {
					topup.append("<tr><td>")
						.append("追加クーポン")
						.append(cp.getExpire().substring(0, 4) + "/" + cp.getExpire().substring(4, 6))
						.append("</td>")
						.append("<td class=\"r\">").append(cp.getVolume()).append("MB").append("</td></tr>");
				}
				// Every coupon is added, including types other than bundle and topup, which get no
				// row. Example: bundle 1000, topup 500 and another type of 200 show two rows and a
				// total of 1700 MB.
				couponTotal += cp.getVolume();
			}
			sb.append(benefit)
				.append(topup)
				.append("<tr><td>総残量</td><td class=\"total\">").append(couponTotal).append("MB").append("</td></tr>");
		}
		sb.append("</table>");

		return sb.toString();
	}

	/**
	 * The API's base URL is the system property mio.api, or the real host when it is unset.
	 */
	private static String apiUrl(String path) {
		return System.getProperty("mio.api", "https://api.iijmio.jp") + path;
	}

	private static final String PACKET_PATH = "/mobile/d/v2/log/packet/";
	private static final String COUPON_PATH = "/mobile/d/v2/coupon/";
	private static final String DEVELOPER_ID = "YOUR_DEVELOPER_ID";
	/**
	 * One hour in milliseconds (3,600,000).
	 */
	private static final long CACHE_TIME_MAX_PACKET = 60 * 60 * 1000L;
	/**
	 * Ten minutes in milliseconds (600,000).
	 */
	private static final long CACHE_TIME_MAX_COUPON = 10 * 60 * 1000L;
}
