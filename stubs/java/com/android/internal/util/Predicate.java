// Stand-in for the platform interface com.android.internal.util.Predicate, which Android removed in
// later versions and which the served Fresco 0.14.1 still calls; it only declares the test.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
