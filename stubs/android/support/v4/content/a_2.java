// Stand-in for the shrunk support ContextCompat (android.support.v4.content.a_2): only the
// permission check, answered by the platform for this process.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public final class a_2 {
    private a_2() {
    }

    public static int checkSelfPermission(Context ctx, String permission) {
        return ctx.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
