/*
 * Stand-in for the support library's compat activity, under its shrunk name: a plain Activity
 * whose g() gives its action bar.
 */
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
    public a g() {
        return new a(getActionBar());
    }
}
