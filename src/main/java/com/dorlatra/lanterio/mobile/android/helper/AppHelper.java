package com.dorlatra.lanterio.mobile.android.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlatra.lanterio.mobile.android.model.WorkoutModel;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Static helpers: configuration, stored values, network state, analytics, images, dates, timers
 * and intents.
 */
public class AppHelper {

	private static final String PREFS_NAME = "LanteRio";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final long DAY_MS = 24 * 60 * 60 * 1000L;
	private static Properties properties = new Properties();

	/**
	 * Reads the asset "app.properties" into the store that getProperty reads.
	 */
	public static void loadProperties(Context context) {
		try {
			InputStream in = context.getAssets().open("app.properties");
			properties.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isValidEmail(CharSequence email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Sends a screen view named screenName and an event with the given category, action and label.
	 */
	public static void sendAnalytics(Tracker tracker, String screenName, String category, String action, String label) {
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void setSystemValue(String key, String value, Context context) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Returns null when nothing is stored under the key.
	 */
	public static String getSystemValue(String key, Context context) {
		return getPreferences(context).getString(key, null);
	}

	/**
	 * Removes every stored value.
	 */
	public static void removeSystemValues(Context context) {
		getPreferences(context).edit().clear().commit();
	}

	/**
	 * Initialises Universal-Image-Loader once; later calls do nothing.
	 */
	public static void loadImageLoader(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public static void loadSliderThumbnail(Context context, ImageView imageView, String url) {
		loadImageLoader(context);
		ImageLoader.getInstance().displayImage(url, imageView);
	}

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	/**
	 * Focused or pressed shows the focused colours; otherwise the enabled colours are shown.
	 */
	public static Drawable getStateDrawable(int enabledBg, int enabledBorder, int focusedBg, int focusedBorder) {
		StateListDrawable states = new StateListDrawable();
		Drawable focused = getShape(focusedBg, focusedBorder);
		states.addState(new int[] { android.R.attr.state_focused }, focused);
		states.addState(new int[] { android.R.attr.state_pressed }, focused);
		states.addState(new int[] { android.R.attr.state_enabled }, getShape(enabledBg, enabledBorder));
		return states;
	}

	private static GradientDrawable getShape(int bgColor, int borderColor) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(bgColor);
		shape.setStroke(2, borderColor);
		return shape;
	}

	/**
	 * Returns a circle cut from the centre of the bitmap.
	 */
	public static Bitmap getRoundedShape(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}

	public static void shareOnIntent(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, "Share via"));
	}

	/**
	 * Opens the dialer with the number filled in.
	 */
	public static void makePhoneCall(Context context, String number) {
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	public static void makeEmail(Context context, String to, String subject) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		context.startActivity(Intent.createChooser(intent, "Send email"));
	}

	/**
	 * Today as yyyy-MM-dd.
	 */
	public static String getTodaysDate() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * Accepts "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd"; returns null for anything else.
	 */
	public static Date getDateFromString(String date) {
		Date result = getDateFromString(date, "yyyy-MM-dd HH:mm:ss");
		return result != null ? result : getDateFromString(date, DATE_FORMAT);
	}

	/**
	 * Returns null when the text does not parse with the format.
	 */
	public static Date getDateFromString(String date, String format) {
		try {
			return new SimpleDateFormat(format, Locale.US).parse(date);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The date as yyyy-MM-dd.
	 */
	public static String getStringFromDate(Date date) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	/**
	 * The span from one date to the other in weeks and days (hours under a day), for example
	 * "12 weeks" or "1 week 3 days". Returns "" when a date does not parse.
	 */
	public static String calculateDifferenceOfDate(String from, String to, String format) {
		Date fromDate = getDateFromString(from, format);
		Date toDate = getDateFromString(to, format);
		if (fromDate == null || toDate == null) {
			return "";
		}
		long diff = toDate.getTime() - fromDate.getTime();
		long days = diff / DAY_MS;
		if (days < 1) {
			return plural(diff / (60 * 60 * 1000L), "hour");
		}
		String text = days >= 7 ? plural(days / 7, "week") : "";
		if (days % 7 > 0) {
			text = (text + " " + plural(days % 7, "day")).trim();
		}
		return text;
	}

	private static String plural(long count, String unit) {
		return count + " " + unit + (count == 1 ? "" : "s");
	}

	/**
	 * Full years from the date of birth to today.
	 */
	public static int calculateAge(Date dob) {
		Calendar birth = Calendar.getInstance();
		birth.setTime(dob);
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * Reformats the date text; text that does not parse is returned unchanged.
	 */
	public static String convertDateFormat(String date, String fromFormat, String toFormat) {
		try {
			return new SimpleDateFormat(toFormat, Locale.US).format(new SimpleDateFormat(fromFormat, Locale.US).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * The seven dates (yyyy-MM-dd) from Monday to Sunday of the week that holds the date.
	 */
	public static ArrayList<String> getDatesOfWeek(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Monday (2) goes back 0 days, Sunday (1) goes back 6.
		cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		ArrayList<String> dates = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			dates.add(sdf.format(cal.getTime()));
			cal.add(Calendar.DATE, 1);
		}
		return dates;
	}

	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> collection) {
		List<T> list = new ArrayList<T>(collection);
		Collections.sort(list);
		return list;
	}

	/**
	 * Milliseconds as mm:ss.
	 */
	public static String formatTime(long millis) {
		long seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Parses mm:ss into milliseconds.
	 */
	public static long toTimeInMillis(String time) {
		String[] parts = time.split(":");
		return (Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 1000;
	}

	public static String getApplicationDirectory(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Turns a null into "" for the model setters; any other value is kept, "null" included.
	 */
	public static String checkNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Countdown that shows the time left as mm:ss in the TextView on every tick, in whole seconds
	 * rounded up, and "00:00" at the end.
	 */
	public static class CounterClass extends CountDownTimer {

		private TextView textView;

		public CounterClass(long millisInFuture, long countDownInterval, TextView textView) {
			super(millisInFuture, countDownInterval);
			this.textView = textView;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			textView.setText(formatTime(millisUntilFinished + 999));
		}

		@Override
		public void onFinish() {
			textView.setText("00:00");
		}
	}

	/**
	 * Orders workouts by their yyyy-MM-dd date text.
	 */
	public static class CustomStringDateComparator implements Comparator<WorkoutModel> {

		@Override
		public int compare(WorkoutModel lhs, WorkoutModel rhs) {
			return lhs.getDate().compareTo(rhs.getDate());
		}
	}
}
