/*
 * Names and reads the app's stored preferences: each getter and setter pair maps one fixed key
 * onto UserData, and the getter's default applies until that key is first written. One-time flags
 * such as first launch, rating and visit markers are read with a default and flipped by a matching
 * setter. The long-valued pairs keep one number per content section, each under its own key. Every
 * call passes a Context and goes straight to the shared preferences file, so there is no cache to
 * keep in step.
 */
package ir.pellafen.del.settings;

import android.content.Context;
import android.os.Environment;

public class Settings {
    public static final String DEFAULT_TAB = "default_tab";
    private static final String FIRST_LAUNCH = "first_launch";
    public static final String FIRST_TUTORIAL = "FIRST_TUTORIAL";
    public static final String FIRST_LAUNCH_V13 = "FIRST_LAUNCH_V13";

    private static String savePlace = null;

    public static final String APP_FONT_SIZE = "app_font_size_my";


    /**
     * Reads and clears in one step: the first call on a fresh install returns true and stores
     * false, so every later call returns false.
     */
    public static boolean isFirstLaunch(Context context) {
        boolean isFirst = UserData.getDataBool(context, FIRST_LAUNCH, true);
        if (isFirst) {
            UserData.saveData(context, FIRST_LAUNCH, false);
        }
        return isFirst;
    }


    public static boolean isFirstMessage(Context context) {
        return UserData.getDataBool(context, "isFirstMessage", true);

    }

    /**
     * Clears the isFirstMessage flag; the long overload below writes a different key,
     * firstMessageId, so the two do not interfere.
     */
    public static void setFirstMessage(Context context) {
        UserData.saveData(context, "isFirstMessage", false);
    }

    public static void setFirstMessage(Context context, long time) {
        UserData.saveData(context, "firstMessageId", time);
    }

    /**
     * Returns 0 until setFirstMessage(Context, long) has stored a value; the Del, Hadis, Talk and
     * Monasebat pairs below follow the same pattern with their own keys.
     */
    public static long getFirstMessage(Context context) {
        return UserData.getDataLong(context, "firstMessageId", 0);
    }

    public static void setFirstDel(Context context, long time) {
        UserData.saveData(context, "firstDelId", time);
    }

    public static long getFirstDel(Context context) {
        return UserData.getDataLong(context, "firstDelId", 0);
    }

    public static void setFirstHadis(Context context, long time) {
        UserData.saveData(context, "firstHadisId", time);
    }

    public static long getFirstHadis(Context context) {
        return UserData.getDataLong(context, "firstHadisId", 0);
    }

    public static void setFirstTalk(Context context, long time) {
        UserData.saveData(context, "firstTalkId", time);
    }

    public static long getFirstTalk(Context context) {
        return UserData.getDataLong(context, "firstTalkId", 0);
    }

    public static void setFirstMonasebat(Context context, long time) {
        UserData.saveData(context, "firstMonasebatId", time);
    }

    public static long getFirstMonasebat(Context context) {
        return UserData.getDataLong(context, "firstMonasebatId", 0);
    }

    public static boolean isRateDeliver(Context context) {
        return UserData.getDataBool(context, "rateDeliver", false);

    }

    public static void setRateDeliver(Context context) {
        UserData.saveData(context, "rateDeliver", true);
    }

    /**
     * Falls back to 15 when no size has been saved.
     */
    public static int getFontSize(Context context) {
        return UserData.getDataInt(context, APP_FONT_SIZE, 15);
    }

    public static void setFontSize(Context context, int font_value) {
        UserData.saveData(context, APP_FONT_SIZE, font_value);
    }

    /**
     * Falls back to tab 4 when none has been chosen.
     */
    public static int getDefaultTab(Context context) {
        return UserData.getDataInt(context, DEFAULT_TAB, 4);
    }

    public static void setDefaultTab(Context context, int tab) {
        UserData.saveData(context, DEFAULT_TAB, tab);
    }

    /**
     * These visit and web markers are stored as ints, 1 once set and 0 by default; the setters
     * here only ever write 1.
     */
    public static void setMessageFirstVisit(Context context) {
        UserData.saveData(context, "messageFirstVisit", 1);
    }

    public static int getMessageFirstVisit(Context context) {
        return UserData.getDataInt(context, "messageFirstVisit", 0);
    }

    public static void setFirstVisit(Context context) {
        UserData.saveData(context, "firstVisit", 1);
    }

    public static int getFirstVisit(Context context) {
        return UserData.getDataInt(context, "firstVisit", 0);
    }

    public static void setSetOnWeb(Context context) {
        UserData.saveData(context, "setonweb", 1);
    }

    public static int getSetOnWeb(Context context) {
        return UserData.getDataInt(context, "setonweb", 0);
    }

    public static void setLastVersion(Context context, String version) {
        UserData.saveData(context, "lastversion", version);
    }

    public static String getLastVersion(Context context) {
        return UserData.getDataString(context, "lastversion", "");
    }

    public static void setSavePlace(Context context, String path) {
        UserData.saveData(context, "savePlace", path);
        savePlace = path;
    }

    /**
     * The default is the external storage root plus /Android/data/<package>/, ending in a slash so
     * callers can append a subfolder such as download/ directly.
     */
    public static String getSavePlace(Context context) {
        return UserData.getDataString(context, "savePlace", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/");
    }

    public static String getLastChanges(Context context) {
        return UserData.getDataString(context, "lastchanges", "");
    }

    public static void setLastChanges(Context context, String text) {
        UserData.saveData(context, "lastchanges", text);
    }

    /**
     * Exposes any key in the same preferences file; a name already holding an int, long or String
     * makes SharedPreferences throw ClassCastException, so free-form names must not reuse the
     * typed keys above.
     */
    public static boolean getBoolean(Context context, String name, boolean def) {
        return UserData.getDataBool(context, name, def);
    }

    public static void setBoolean(Context context, String name, boolean val) {
        UserData.saveData(context, name, val);
    }


}
