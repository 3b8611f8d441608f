/*
 * Stand-in for the Android support library's ArraySet, under the shrunk name the app uses; it hands
 * on to the framework's android.util.ArraySet.
 */
package android.support.v4.f;

import android.util.ArraySet;

import java.util.AbstractSet;
import java.util.Iterator;

public class b<E> extends AbstractSet<E> {
    private final ArraySet<E> set = new ArraySet<>();

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
