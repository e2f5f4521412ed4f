// Stands in for the Linphone SDK's log (org.linphone.mediastream.Log): writes to the Android log.
package org.linphone.mediastream;

public class Log {
    public static void e(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(o instanceof Throwable ? android.util.Log.getStackTraceString((Throwable) o) : String.valueOf(o)).append(' ');
        }
        android.util.Log.e("Linphone", sb.toString());
    }
}
