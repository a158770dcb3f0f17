/*
 * Helpers shared by the activities and fragments: a background form POST, XML reading, the push
 * notification and popup toast, bitmap and phone-number formatting, and package lookups. Network
 * calls follow one path. A caller creates an AsyncPost through a Commons instance, sets delegate
 * and executes it with the URL. doInBackground runs onDoInBackground, and onPostExecute hands the
 * body, or "" on any failure, to processFinish on the main thread. There getDocument and getValue
 * usually read the XML reply. The static list and maps are mutable state that every screen reads
 * and writes.
 */
package com.ralbevia.kpush.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralbevia.kpush.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 공통 유틸 : HTTP POST, XML 파싱, 알림, 토스트, 이미지 처리, 앱 정보.
 */
public class Commons {
	private static final String TAG = "Commons";

	// GCM sender id (project number), configuration
	public static final String SENDER_ID = "000000000000";
	// 주소록 모드에서도 사용자 아이디 표시 여부
	public static final boolean TALK_VIEW_USR_ID = false;
	// 소속 인원수 표시 여부
	public static final boolean TALK_VIEW_PART_COUNT = false;

	// 살아있는 액티비티 목록 (앱 종료시 모두 finish)
	public static ArrayList<Activity> actList = new ArrayList<Activity>();
	// 대화/초대용으로 체크된 사용자 아이디 (key == value)
	public static HashMap<String, String> checkedMap = new HashMap<String, String>();
	// 전체 선택 상태
	public static boolean isChecked = false;
	// 마지막 알림 정보 : last_notification_type, talk_id
	public static HashMap<String, String> notiData = new HashMap<String, String>();

	/**
	 * A single fixed id, so each new push notification replaces the one already shown instead of
	 * stacking.
	 */
	private static final int NOTIFICATION_ID = 8586;
	// 한글 초성
	private static final char[] CHOSUNG = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ',
			'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

	/**
	 * Instances are needed because AsyncPost and TransparentProgressDialog are non-static inner
	 * classes, so they are created from an enclosing Commons, as in cm.new AsyncPost(...).
	 */
	public Commons() {
	}

	/**
	 * processFinish runs on the main thread with the response body, or with "" when the request
	 * failed in any way.
	 */
	public interface AsyncResponse {
		void processFinish(String output);
	}

	/** data 를 form 으로 POST 하고 응답을 delegate 로 넘긴다 (실패시 ""). */
	public class AsyncPost extends AsyncTask<String, Void, String> {
		/**
		 * Must be set before execute, because onPostExecute calls it without checking.
		 */
		public AsyncResponse delegate = null;
		private HashMap<String, String> mData;
		private Context mContext;

		/**
		 * The map is kept by reference and read only when the task runs on its background thread.
		 */
		public AsyncPost(HashMap<String, String> data, Context ctx) {
			this.mData = data;
			this.mContext = ctx;
		}

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the URL passed to execute.
			return onDoInBackground(params, mData, mContext);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "AsyncPost onPostExecute -- > " + result);
			delegate.processFinish(result);
		}
	}

	/** 가운데에서 이미지가 회전하는 투명 다이얼로그 */
	public class TransparentProgressDialog extends Dialog {
		private ImageView iv;

		public TransparentProgressDialog(Context ctx, int drawableResId) {
			super(ctx);
			// A window feature must be requested before setContentView, which is why this comes
			// first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The transparent window background leaves only the spinning image visible.
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			iv = new ImageView(ctx);
			iv.setImageResource(drawableResId);
			setContentView(iv);
		}

		@Override
		public void show() {
			super.show();
			// Pivots of 0.5 relative to the view spin the image about its own centre. That is one
			// full turn per 1000 ms, repeated forever, and the linear interpolator keeps the speed
			// even.
			RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(1000);
			iv.startAnimation(anim);
		}
	}

	/** 동기 POST : params[0] = url. 응답 본문, 실패시 "" */
	public String onDoInBackground(String[] params, HashMap<String, String> data, Context ctx) {
		HttpURLConnection conn = null;
		try {
			// Example: {usr_id="a b", offset="0"} becomes "usr_id=a+b&offset=0". The pair order
			// follows HashMap iteration, not insertion order.
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : data.entrySet()) {
				if (body.length() > 0) body.append('&');
				// A null value is sent as an empty field rather than the text "null".
				String value = e.getValue() == null ? "" : e.getValue();
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			Log.d(TAG, "onDoInBackground url -- > " + params[0] + " | data -- > " + body);
			// The body is encoded to bytes before the connection opens, so the exact length is
			// known for fixed-length streaming mode.
			byte[] out = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(out.length);
			OutputStream os = conn.getOutputStream();
			os.write(out);
			os.close();
			// getInputStream throws for HTTP error statuses, so those replies land in the catch
			// too.
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			Log.d(TAG, "onDoInBackground Exception -- > " + e);
			return "";
		} finally {
			// Runs on both the success and the failure path.
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * The whole stream is collected before decoding, so a UTF-8 character split across two
	 * 4096-byte reads still decodes correctly.
	 */
	private String readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		is.close();
		return bos.toString("UTF-8");
	}

	/** XML 응답 파싱. 실패시 빈 Document */
	public Document getDocument(InputStream is) {
		DocumentBuilder builder = null;
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource source = new InputSource(is);
			// Declares the byte stream as UTF-8, matching how callers turn the reply string into
			// bytes.
			source.setEncoding("UTF-8");
			return builder.parse(source);
		} catch (Exception e) {
			Log.d(TAG, "getDocument Exception -- > " + e);
			// On a parse failure this returns an empty Document, so tag lookups give empty lists
			// and getValue gives "" instead of throwing. null is returned only when the builder
			// itself could not be created.
			return builder == null ? null : builder.newDocument();
		}
	}

	/** item 아래 첫 tag 의 텍스트, 없으면 "" */
	public String getValue(Element item, String tag) {
		if (item == null) return "";
		// Searches descendants at any depth and takes the first in document order. Example: for
		// <neo><code>00</code></neo> and tag "code", the result is "00".
		NodeList nodes = item.getElementsByTagName(tag);
		if (nodes.getLength() == 0) return "";
		String value = nodes.item(0).getTextContent();
		return value == null ? "" : value;
	}

	public boolean GetConnectStatus(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		boolean connected = info != null && info.isConnected();
		Log.d(TAG, "GetConnectStatus -- > " + connected);
		return connected;
	}

	/** 푸시 알림 (id 8586). 누르면 Splash 가 message_flag / talk_id 로 이동 */
	public void notification(Context ctx, String messageId, String messageFlag, String title, String message,
			String fromName, Bitmap largeIcon) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// 방해 금지가 켜져 있고(is_disturb) 그 시간 안(donotdisturb)일 때만 소리 / 진동 없이
		boolean donotdisturb = pref.getBoolean("is_disturb", false) && pref.getBoolean("donotdisturb", false);
		// Sound and vibration are on when the user never set them.
		boolean sound = pref.getBoolean("sound", true);
		boolean vibrate = pref.getBoolean("vibrate", true);

		// last_notification_type is always overwritten, but talk_id only for "talk". A later
		// non-talk push therefore leaves the previous talk_id in place.
		notiData.put("last_notification_type", messageFlag);
		if ("talk".equals(messageFlag)) {
			notiData.put("talk_id", messageId);
		}

		Intent intent = new Intent(ctx, Splash.class);
		// NEW_TASK lets the PendingIntent start Splash from outside any task, and CLEAR_TOP
		// removes activities above an existing Splash.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("message_flag", messageFlag);
		intent.putExtra("talk_id", messageId);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
		// PendingIntent and overwrites its extras with the latest message_flag and talk_id.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Example: sound on, vibrate off and outside do-not-disturb gives DEFAULT_SOUND only.
		// Inside do-not-disturb it gives 0, a silent notification.
		int defaults = 0;
		if (!donotdisturb) {
			if (sound) defaults |= Notification.DEFAULT_SOUND;
			if (vibrate) defaults |= Notification.DEFAULT_VIBRATE;
		}
		// title serves as both ticker and collapsed text, fromName as the heading, and message
		// appears only in the expanded big-text view.
		Notification.Builder builder = new Notification.Builder(ctx)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(title)
				.setContentTitle(fromName)
				.setContentText(title)
				.setStyle(new Notification.BigTextStyle().bigText(message))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setDefaults(defaults);
		if (largeIcon != null) builder.setLargeIcon(largeIcon);

		Log.d(TAG, "notification -- > " + messageFlag + " | " + messageId + " | donotdisturb " + donotdisturb);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	/** 팝업 모드의 대화 푸시 : 사진 + 이름 + 메시지 토스트 */
	public void customToast(Context ctx, String fromName, String message, Bitmap image) {
		// Inflated without a parent because the Toast itself hosts the view.
		View layout = LayoutInflater.from(ctx).inflate(R.layout.custom_toast, null);
		ImageView iv = (ImageView) layout.findViewById(R.id.iv_toast_image);
		if (image != null) {
			iv.setImageBitmap(image);
		} else {
			iv.setImageResource(R.drawable.person_icon);
		}
		((TextView) layout.findViewById(R.id.tv_toast_name)).setText(fromName);
		((TextView) layout.findViewById(R.id.tv_toast_message)).setText(message);
		Toast toast = new Toast(ctx);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/** Universal Image Loader 옵션 (필요하면 ImageLoader 초기화) */
	public DisplayImageOptions AIUConfig(Context ctx) {
		// Initialises the global ImageLoader once, with the application context. Later calls only
		// build a fresh options object.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(ctx.getApplicationContext()));
		}
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
	}

	/** 비트맵을 앱 저장소에 JPEG 로 저장 */
	public File saveImage(Bitmap bmp, Context ctx, String fileName) {
		// The files directory is preferred, and the cache directory is the fallback.
		File dir = ctx.getFilesDir() != null ? ctx.getFilesDir() : ctx.getCacheDir();
		// An existing file with the same name is overwritten.
		File file = new File(dir, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// JPEG at quality 100, so any transparency in the bitmap is not kept.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			// Write errors are only logged, and the File is returned either way.
			Log.d(TAG, "saveImage Exception -- > " + e);
		}
		return file;
	}

	/** multipart/form-data 로 파일 업로드 (part "uploadedfile"), 응답 본문 반환 */
	public String postPicture(String url, File file) throws IOException, XmlPullParserException {
		// The timestamp makes the boundary differ per call. It must not occur inside the file
		// bytes.
		String boundary = "----kpush" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// Opening delimiter and part headers. The blank line (\r\n\r\n) separates the headers
			// from the raw JPEG bytes that follow.
			dos.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int n;
			while ((n = fis.read(buf)) != -1) {
				dos.write(buf, 0, n);
			}
			fis.close();
			// The trailing "--" after the boundary marks the end of the multipart body.
			dos.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			dos.close();
			// Unlike onDoInBackground, an HTTP error or network IOException propagates to the
			// caller. The finally block still disconnects.
			String result = readAll(conn.getInputStream());
			Log.d(TAG, "postPicture result -- > " + result);
			return result;
		} finally {
			conn.disconnect();
		}
	}

	/** 이름(source)에 검색어(query)가 포함되거나 초성이 일치하면 true */
	public boolean matchString(String source, String query) {
		if (source == null || query == null) return false;
		// A plain substring check runs first, so queries made of full syllables or Latin text
		// match without conversion.
		if (source.contains(query)) return true;
		StringBuilder cho = new StringBuilder();
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			// The Hangul syllable block has 21 vowels × 28 finals = 588 code points per initial
			// consonant. Dividing the offset by 588 therefore gives the CHOSUNG index. Example:
			// '나' is 0xB098, offset 1176, and 1176 / 588 = 2 gives 'ㄴ'.
			if (c >= 0xAC00 && c <= 0xD7A3) {
				cho.append(CHOSUNG[(c - 0xAC00) / (21 * 28)]);
			} else {
				// Non-syllable characters are copied unchanged, so spaces, digits and Latin
				// letters keep their places.
				cho.append(c);
			}
		}
		// Example: "김철수" becomes "ㄱㅊㅅ", so the query "ㅊㅅ" matches. A query mixing a syllable and
		// an initial, such as "김ㅊ", matches neither check.
		return cho.toString().contains(query);
	}

	/** 최상위 태스크의 top activity 패키지명, 없으면 "" */
	public String getForegroundActivity(Context ctx, int n) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// n caps how many tasks are returned, but only the first entry is examined.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(n);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) return "";
		return tasks.get(0).topActivity.getPackageName();
	}

	/** 전화번호 하이픈 포맷, 못하면 입력 그대로 */
	public String FormatStringAsPhoneNumber(String number) {
		if (number == null) return "";
		String formatted;
		// On Lollipop and later, numbers are formatted with the Korean region rules. Older
		// versions use the one-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			formatted = PhoneNumberUtils.formatNumber(number, "KR");
		} else {
			formatted = PhoneNumberUtils.formatNumber(number);
		}
		// formatNumber returns null when it cannot format, and the input is then returned as
		// given.
		return formatted == null ? number : formatted;
	}

	/** 모서리를 pixels 반경으로 둥글게 (반경 >= 폭/2 이면 원) */
	public static Bitmap setRoundCorner(Bitmap src, int pixels) {
		// ARGB_8888 gives the output an alpha channel, so the cut-off corners can be transparent.
		Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		// Draws the mask. Example: 100×100 with pixels 50 gives a circle, while pixels 0 gives a
		// full rectangle and the image is copied unchanged.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		// SRC_IN keeps source pixels only where the mask was painted, which cuts the corners away.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The same rect is used for source and destination, so the image is not scaled.
		canvas.drawBitmap(src, rect, rect, paint);
		return output;
	}

	public static int getVersionCode(Context ctx) {
		try {
			// Returns 0 when the package info cannot be found.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "getVersionCode Exception -- > " + e);
			return 0;
		}
	}

	public static String getVersionName(Context ctx) {
		try {
			// Returns "" when the package info cannot be found.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "getVersionName Exception -- > " + e);
			return "";
		}
	}

	public static String getPackageName(Context ctx) {
		return ctx.getPackageName();
	}

	/** MAIN/LAUNCHER 액티비티 클래스명 (배지 브로드캐스트용) */
	public static String getLauncherClassName(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Restricting the query to this package returns only this app's launcher entries.
		intent.setPackage(ctx.getPackageName());
		List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, 0);
		if (list == null || list.isEmpty()) return "";
		// When several activities qualify, the first one the package manager lists is used.
		return list.get(0).activityInfo.name;
	}
}
