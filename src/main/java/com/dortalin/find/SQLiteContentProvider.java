/*
 * Abstract ContentProvider base with one per-thread Boolean field, transactionFlag.
 */
package com.dortalin.find;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> transactionFlag   = new ThreadLocal<Boolean>();
}
