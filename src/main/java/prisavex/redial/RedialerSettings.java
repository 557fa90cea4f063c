/*
 * Stores and reads the redialer's user options in one private SharedPreferences file, one static
 * getter and setter pair per option, each pair sharing a fixed string key. Getters return a
 * hard-coded default when the key has never been written, so callers never see a missing value.
 * Setters write one key at a time and commit immediately, so a value is readable from any
 * component as soon as the setter returns. No value is cached in memory; every call reopens the
 * preferences by name from the given Context.
 */
package prisavex.redial;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * Holds no state of its own, so any Context from the same app (activity, receiver or widget
 * provider) sees the same values.
 */
public class RedialerSettings {
	/**
	 * Each accessor below opens this file, so renaming it would make every getter fall back to its
	 * default and lose the stored values.
	 */
	public static final String PREFS_NAME = "RedialerSettings";
	
	/**
	 * Returns 750 until set_Delay has stored a value; the key "Delay" must match the one the
	 * setter writes.
	 */
	public static int get_Delay (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt("Delay", 750);
	}

	/**
	 * commit() writes synchronously on the calling thread and its boolean result is ignored, so a
	 * failed write goes unreported and the next get_Delay still returns the old value.
	 */
	public static void set_Delay (int delay, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("Delay", delay);
		editor.commit();
	}

	/**
	 * Defaults to false, so a fresh install starts with the unswapped behaviour.
	 */
	public static boolean get_Swapped (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("Swapped", false);
	}

	public static void set_Swapped (boolean Swapped, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("Swapped", Swapped);
		editor.commit();
	}

	/**
	 * Defaults to false when "IsTimeOfCall" has never been written.
	 */
	public static boolean get_IsTimeOfCall (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("IsTimeOfCall", false);
	}

	public static void set_IsTimeOfCall (boolean IsTimeOfCall, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("IsTimeOfCall", IsTimeOfCall);
		editor.commit();
	}

	/**
	 * Returns "Redial" until a custom label is saved; an empty string saved here is returned as
	 * is, not replaced by the default.
	 */
	public static String get_WidgetText (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("WidgetText", "Redial");
	}

	public static void set_WidgetText (String WidgetText, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("WidgetText", WidgetText);
		editor.commit();
	}

	/**
	 * Stores the name as a plain string with no check that it matches anything, so a wrong name
	 * saved here is returned unchanged later.
	 */
	public static String get_IconName (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("IconName", "dial_button");
	}

	public static void set_IconName (String IconName, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("IconName", IconName);
		editor.commit();
	}

	/**
	 * Uses a separate key and default from get_IconName, so the two names can be set
	 * independently.
	 */
	public static String get_SmallIconName (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("SmallIconName", "small_dial_button");
	}

	public static void set_SmallIconName (String SmallIconName, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("SmallIconName", SmallIconName);
		editor.commit();
	}

	/**
	 * Defaults to "call_log"; like the other name getters it performs no lookup or validation.
	 */
	public static String get_BackgroundName (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("BackgroundName", "call_log");
	}

	public static void set_BackgroundName (String BackgroundName, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("BackgroundName", BackgroundName);
		editor.commit();
	}

	/**
	 * Pairs with get_BackgroundName under its own key "BackgroundSmallName", defaulting to
	 * "call_log_small".
	 */
	public static String get_BackgroundSmallName (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("BackgroundSmallName", "call_log_small");
	}

	public static void set_BackgroundSmallName (String BackgroundSmallName, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("BackgroundSmallName", BackgroundSmallName);
		editor.commit();
	}

	/**
	 * Each widget size keeps its own alpha key ("4x1_alpha", "4x2_alpha", "1x1_alpha"), all
	 * defaulting to 255.
	 */
	public static int get_4x1Alpha (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt("4x1_alpha", 255);
	}

	/**
	 * Stores any int as given; no clamping to 0–255 is done here, so range checks fall to the
	 * caller.
	 */
	public static void set_4x1Alpha (int Alpha, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("4x1_alpha", Alpha);
		editor.commit();
	}

	public static int get_4x2Alpha (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt("4x2_alpha", 255);
	}

	public static void set_4x2Alpha (int Alpha, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("4x2_alpha", Alpha);
		editor.commit();
	}

	public static int get_1x1Alpha (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt("1x1_alpha", 255);
	}

	public static void set_1x1Alpha (int Alpha, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("1x1_alpha", Alpha);
		editor.commit();
	}

	/**
	 * Returns the packed ARGB int of Color.WHITE until another color is saved.
	 */
	public static int get_TextColor (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt("TextColor", Color.WHITE);
	}

	public static void set_TextColor (int TextColor, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("TextColor", TextColor);
		editor.commit();
	}
	
	/**
	 * Defaults to false when "SingleTapDialer" has never been written.
	 */
	public static boolean get_SingleTapDialer (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("SingleTapDialer", false);
	}
	
	/**
	 * Same synchronous commit as the other setters, so it blocks the caller until the write
	 * finishes.
	 */
	public static void set_SingleTapDialer (boolean singleTapDialer, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SingleTapDialer", singleTapDialer);
		editor.commit();
	}
}
