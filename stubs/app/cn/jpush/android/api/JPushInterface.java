package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the JPush push service's SDK, which no registry serves: it keeps the alias and the
 * tags it is given in the SharedPreferences file "jpush", so that a run can see what the app bound.
 */
public class JPushInterface {

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static void setAlias(Context context, int sequence, String alias) {
        store(context).edit().putString("alias", alias).commit();
    }

    public static void deleteAlias(Context context, int sequence) {
        store(context).edit().remove("alias").commit();
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        store(context).edit().putStringSet("tags", new HashSet<String>(tags)).commit();
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        Set<String> kept = new HashSet<String>(store(context).getStringSet("tags", new HashSet<String>()));
        kept.removeAll(tags);
        store(context).edit().putStringSet("tags", kept).commit();
    }
}
