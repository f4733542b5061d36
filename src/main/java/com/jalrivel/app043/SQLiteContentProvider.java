package com.jalrivel.app043;

import android.content.ContentProvider;

/**
 * Basic class for SQLite based content providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

  /**
   * Holds a separate flag for each thread.
   */
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
