// Stand-in for the support library's LongSparseArray under the shortened name the app calls: hands on
// to the real support LongSparseArray.
package android.support.v4.f;

import android.support.v4.util.LongSparseArray;

public class f<E>
{
    private final LongSparseArray<E> array = new LongSparseArray<>();

    /** get */
    public E a(long key)
    {
        return array.get(key);
    }

    /** put */
    public void b(long key, E value)
    {
        array.put(key, value);
    }

    /** clear */
    public void c()
    {
        array.clear();
    }
}
