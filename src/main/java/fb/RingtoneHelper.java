package fb;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class RingtoneHelper {
    public static List<String> getRingtones(Context context) { throw new UnsupportedOperationException("todo"); }
    public static String play(Activity activity, String name, int index) { throw new UnsupportedOperationException("todo"); }
    public static void stop() { throw new UnsupportedOperationException("todo"); }
}
