// Stand-in for the shrunk support ContextCompat (android.support.v4.content.a_2): only the
// permission check, handed on to the real ContextCompat of support-compat.
package android.support.v4.content;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static int checkSelfPermission(Context ctx, String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission);
    }
}
