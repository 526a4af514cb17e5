/*
 * Abstract ContentProvider base that keeps a separate Boolean value for each thread.
 */
package com.mivorio.dev476632.app473538;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
