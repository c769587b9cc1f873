// Stand-in for the support library's ActionBar under the shortened names the app calls: it wraps the
// platform action bar.
package android.support.v7.app;

public class ActionBar
{
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar)
    {
        this.bar = bar;
    }

    /** setTitle(int) */
    public void a(int resId)
    {
        bar.setTitle(resId);
    }

    /** setTitle(CharSequence) */
    public void a(CharSequence title)
    {
        bar.setTitle(title);
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean enabled)
    {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setDisplayShowTitleEnabled */
    public void b(boolean enabled)
    {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    /** setHomeButtonEnabled */
    public void c(boolean enabled)
    {
        bar.setHomeButtonEnabled(enabled);
    }
}
