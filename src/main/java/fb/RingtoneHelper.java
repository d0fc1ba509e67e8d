/*
 * Lists and plays the system ringtones. Listing and playing both read titles from a
 * RingtoneManager cursor, so a position in the list matches the URI at that position. At most one
 * ringtone plays at a time; it is held in playing until stop or the next play.
 */
package fb;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RingtoneHelper {
    private static Ringtone playing;

    private static RingtoneManager manager(Context context) {
        RingtoneManager rm = new RingtoneManager(context);
        rm.setType(RingtoneManager.TYPE_RINGTONE);
        return rm;
    }

    private static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<>();
        // Starting at -1 makes moveToNext visit every row from the first, whatever position the
        // cursor was in.
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
        }
        return titles;
    }

    public static List<String> getRingtones(Context context) {
        try (Cursor cursor = manager(context).getCursor()) {
            return titles(cursor);
        }
    }

    // 有名字按名字找，否则按序号；返回 null 或错误信息
    public static String play(Activity activity, String name, int index) {
        RingtoneManager rm = manager(activity);
        Uri uri = null;
        try (Cursor cursor = rm.getCursor()) {
            List<String> titles = titles(cursor);
            // An empty name uses index, so an empty name with index 2 plays the third title; a
            // name missing from the list gives -1 and so the not found message.
            int pos = TextUtils.isEmpty(name) ? index : titles.indexOf(name);
            if (pos >= 0 && pos < titles.size()) uri = rm.getRingtoneUri(pos);
        }
        if (uri == null) return "ringtone not found: " + (TextUtils.isEmpty(name) ? index : name);
        // Stops the current ringtone before the new one starts.
        stop();
        playing = RingtoneManager.getRingtone(activity, uri);
        if (playing == null) return "ringtone unavailable: " + uri;
        playing.play();
        return null;
    }

    public static void stop() {
        if (playing != null) playing.stop();
        playing = null;
    }
}
