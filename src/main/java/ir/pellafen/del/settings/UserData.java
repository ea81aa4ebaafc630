/*
 * Wraps a single private SharedPreferences file with typed save and read helpers. Each save opens
 * an editor, puts one value and commits it; each read returns the caller's default when the key is
 * absent.
 */
package ir.pellafen.del.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class UserData {


    /**
     * Every helper looks the file up by this name at call time, so changing it moves all later
     * reads and writes to another file.
     */
    public static String preferenesName = "DelnevPreferences";

    public static void saveData(Context context, String name, String value) {
        SharedPreferences.Editor spEditor = context.getSharedPreferences(
                preferenesName, Context.MODE_PRIVATE).edit();
        spEditor.putString(name, value);
        // commit() writes to disk before returning, which blocks the calling thread; its boolean
        // result is ignored.
        spEditor.commit();
    }

    public static void saveData(Context context, String name, int value) {
        SharedPreferences.Editor spEditor = context.getSharedPreferences(
                preferenesName, Context.MODE_PRIVATE).edit();
        spEditor.putInt(name, value);
        spEditor.commit();
    }

    public static void saveData(Context context, String name, long value) {
        SharedPreferences.Editor spEditor = context.getSharedPreferences(
                preferenesName, Context.MODE_PRIVATE).edit();
        spEditor.putLong(name, value);
        spEditor.commit();
    }

    public static void saveData(Context context, String name, boolean value) {
        SharedPreferences.Editor spEditor = context.getSharedPreferences(
                preferenesName, Context.MODE_PRIVATE).edit();
        spEditor.putBoolean(name, value);
        spEditor.commit();
    }

    /**
     * Reading a key that was stored under a different type throws ClassCastException rather than
     * returning the default.
     */
    public static String getDataString(Context context, String name,
                                       String DefaultValue) {
        SharedPreferences sp = context.getSharedPreferences(preferenesName,
                Context.MODE_PRIVATE);
        return sp.getString(name, DefaultValue);
    }

    public static int getDataInt(Context context, String name, int DefaultValue) {
        SharedPreferences sp = context.getSharedPreferences(preferenesName,
                Context.MODE_PRIVATE);
        return sp.getInt(name, DefaultValue);
    }

    public static long getDataLong(Context context, String name, long DefaultValue) {
        SharedPreferences sp = context.getSharedPreferences(preferenesName,
                Context.MODE_PRIVATE);
        return sp.getLong(name, DefaultValue);
    }

    public static boolean getDataBool(Context context, String name,
                                      boolean DefaultValue) {
        SharedPreferences sp = context.getSharedPreferences(preferenesName,
                Context.MODE_PRIVATE);
        return sp.getBoolean(name, DefaultValue);
    }

}
