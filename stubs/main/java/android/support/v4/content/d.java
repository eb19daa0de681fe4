/*
 * Stand-in for the support library's local broadcast manager, under its shrunk name: a broadcast
 * goes to this app's receivers only.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class d {
    private final Context context;

    private d(Context context) {
        this.context = context;
    }

    public static d a(Context context) {
        return new d(context.getApplicationContext());
    }

    public void a(Intent intent) {
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
    }
}
