/*
 * Abstract ContentProvider base class with a private per-thread Boolean field.
 */
package com.mivorio.dev459376.app653025;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();


}
