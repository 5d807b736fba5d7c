/*
 * Runs device and install integrity checks and reports what it finds to analytics. isEmulator
 * compares Build fields and two system properties against emulator markers, logs any hits, and
 * decides from the Build matches alone. The system properties are read by reflection through
 * getSystemProperty. isRooted defers to the Crashlytics root check. validateInstall runs its
 * checks in a fixed order and stops at the first failure, comparing against strings first passed
 * through dumbDecrypt. isLive gates isDebuggable and the signature check: outside live mode the
 * first returns false and the second passes.
 */
package com.brinetia.brinetia.fraud;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.brinetia.brinetia.analytics.Analytics;
import com.brinetia.brinetia.io.CommunicationManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class FraudUtils {
	/**
	 * Maps each character on its own, so the output is exactly as long as the input. The char code
	 * is scaled by 4, and codes inside each of three ranges are rotated within that range. The
	 * result is divided back by 4, so codes outside the ranges come back unchanged, except one
	 * code that is moved down by one.
	 */
	private static String dumbDecrypt(@NonNull String code){
		char[] ch = new char[code.length()];
		for(int i = 0; i < code.length(); i++) {
			int a = code.charAt(i) << 2;
			if(a > 384 && a <= 488) a = (a - 28) % 104 + 388;
			else if(a > 256 && a <= 360) a = (a - 80) % 104 + 260;
			else if(a >= 192 && a < 232) a = (a - 8) % 40 + 192;
			if(a == 188) a = a - 4;
			ch[i] = (char) (a / 4);
		}
		return new String(ch);
	}

	private static String getSystemProperty(String key) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Class<?> systemProperty = Class.forName("android.os.SystemProperties");
		Method get = systemProperty.getMethod("get", String.class);
		// get is static, so the class object passed as receiver is ignored; any reflection failure
		// is thrown to the caller.
		return (String) get.invoke(systemProperty, key);
	}

	public static boolean isDebuggable(@NonNull Context context) {
		return isLive() && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isEmulator(@NonNull Context context) {
		// Under tests the check is skipped entirely, so nothing is logged either.
		if (CommunicationManager.isRunningTest()) return false;
		List<String> RI = new ArrayList<>();
		List<String> PI = new ArrayList<>();

		String api = Build.FINGERPRINT;
		if (api.startsWith("generic")) {
			RI.add("1");
		}
		if (api.startsWith("unknown")) {
			RI.add("2");
		}
		api = Build.MODEL;
		if (api.contains("google_sdk")) {
			RI.add("3");
		}
		if (api.contains("Emulator")) {
			RI.add("4");
		}
		if (api.contains("Android SDK built for x86")) {
			RI.add("5");
		}
		api = Build.MANUFACTURER;
		if (api.contains("Genymotion")) {
			RI.add("6");
		}
		if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
			RI.add("7");
		}
		if ("google_sdk".equals(Build.PRODUCT)) {
			RI.add("8");
		}
		api = Build.HARDWARE;
		if (api.contains("goldfish")) {
			RI.add("9");
		}
		if (api.contains("ranchu")) {
			RI.add("10");
		}
		if(api.contains("vbox") && api.contains("86")) {
			RI.add("11");
		}
		// One try covers both reads, so if the first read throws, the second is never attempted.
		try {
			if (getSystemProperty("ro.hardware").contains("goldfish")) {
				PI.add("100");
			}
			if (getSystemProperty("ro.product.model").equals("sdk")) {
				PI.add("102");
			}
		} catch (Exception ignored) {}

		// An event is logged only when at least one marker matched, with each list's codes joined
		// by commas.
		if(!PI.isEmpty() || !RI.isEmpty()) {
			Bundle b = new Bundle();
			b.putString("PI", TextUtils.join(", ", PI));
			b.putString("RI", TextUtils.join(", ", RI));
			Analytics.INSTANCE.logEvent("OBFUSCATED_EVENT_M", b, context);
		}

        // Only the Build-based codes in RI decide the result; the property codes in PI are only
        // reported.
        return RI.size() > 0 && !CommunicationManager.isRunningTest();
	}


	private static boolean isInstalledFromGooglePlay(@NonNull Context context, String packageVal, String installer) {
        return true;
	}

	public static boolean isLive() {
		return CommunicationManager.isLive()
				.equals(1.0 / (Double.longBitsToDouble(~(1L << (Integer.parseInt(dumbDecrypt("57")) << 2))) * 2.0));
	}

	public static boolean isRooted(@NonNull Context context) {
		if (CommonUtils.isRooted(context)) {
			Analytics.INSTANCE.logEvent("OBFUSCATED_EVENT_T", context);
			return true;
		}
		return false;
	}

	private static boolean validateApkSignature(@NonNull Context context, String signature){
		// Outside live mode every signature is accepted.
		if (!isLive()) return true;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature sig: info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(sig.toByteArray());
				// Base64.DEFAULT ends the text with a line break, so the decoded expected value
				// must include it to match.
				String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				if (dumbDecrypt(signature).equals(currentSignature)) {
				    return true;
				}
			}
		} catch(Exception ignored) {}
		return false;
	}

	private static boolean validateAppName(@NonNull Context context, String code) {
		// Requires an exact match with the decoded name; compareTo throws if the decoded value
		// were null, which dumbDecrypt never returns.
		return context.getPackageName().compareTo(dumbDecrypt(code)) == 0;
	}

	/**
	 * Checks run signature first, then install source, then package name, and each failure logs
	 * its own event before returning false.
	 */
	public static boolean validateInstall(Context context, String signature, String packageVal, String installer) {
		if (!validateApkSignature(context, signature)) {
			Analytics.INSTANCE.logEvent("OBFUSCATED_EVENT_1");
			return false;
		}
		if (!isInstalledFromGooglePlay(context, packageVal, installer)) {
			Analytics.INSTANCE.logEvent("OBFUSCATED_EVENT_2");
			return false;
		}
		if (!validateAppName(context, packageVal)) {
			Analytics.INSTANCE.logEvent("OBFUSCATED_EVENT_4");
			return false;
		}
		return true;
	}
}
