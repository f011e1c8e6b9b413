/*
 * Abstract ContentProvider base that holds one private per-thread Boolean, batchFlag.
 */
package com.ixlerel.dev6517.app161119;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<Boolean>();

}
