// Stand-in for the support library's AppCompatActivity under the shortened name the app calls (the
// served support-v7 has no such members): the real support FragmentActivity with the platform action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity
{
    public ActionBar getSupportActionBar()
    {
        return new ActionBar(getActionBar());
    }

    /** The shortened name of getSupportActionBar(). */
    public ActionBar a()
    {
        return getSupportActionBar();
    }
}
