/*
 * Abstract content provider base that keeps one per-thread Boolean transaction flag.
 */
package com.mivorio.dev535138.app780636;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
