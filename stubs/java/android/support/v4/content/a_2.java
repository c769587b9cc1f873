// Stand-in for the support library's ContextCompat under the shortened name the app calls: hands on to
// the real support ContextCompat.
package android.support.v4.content;

import android.content.Context;

public class a_2
{
    public static int checkSelfPermission(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
