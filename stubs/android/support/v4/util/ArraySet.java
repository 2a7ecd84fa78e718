/*
 * Stand-in for the Android support library's ArraySet, which no registry here serves: a Set kept
 * in an array list.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {
    private final ArrayList<E> items = new ArrayList<>();

    @Override
    public boolean add(E item) {
        return !items.contains(item) && items.add(item);
    }

    @Override
    public Iterator<E> iterator() {
        // Iterates in insertion order here, unlike the library's ArraySet, which iterates in hash
        // order.
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
