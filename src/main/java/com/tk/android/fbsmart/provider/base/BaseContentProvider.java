/*
 * Serves content-provider calls from one SQLite database: a subclass supplies the open helper once
 * in onCreate and, on each call, maps the URI to table names and a selection through
 * buildQueryParams. query reads optional distinct, group-by, having and limit options from the
 * URI's query parameters, which the static helpers append, and hands them to SQLiteQueryBuilder.
 * insert, update and delete write to params.table, while query reads from params.tables, so the
 * two may differ.
 */
package com.tk.android.fbsmart.provider.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Abstract class for a content provider over one SQLite table per URI
 */
public abstract class BaseContentProvider extends ContentProvider {

    /**
     * Query-parameter keys for the extra options; distinct, groupBy, having and limit write them
     * and query reads them back.
     */
    private static final String QUERY_DISTINCT = "QUERY_DISTINCT";
    private static final String QUERY_GROUP_BY = "QUERY_GROUP_BY";
    private static final String QUERY_HAVING = "QUERY_HAVING";
    private static final String QUERY_LIMIT = "QUERY_LIMIT";

    /** What a URI names: its table and the selection that includes an item URI's id. */
    public static class QueryParams {
        public String table;
        public String tables;
        public String idColumn;
        public String qualifiedIdColumn;
        public String selection;
    }

    /**
     * Set in onCreate; every query, insert, update and delete goes through it, so none of them may
     * run before onCreate.
     */
    private SQLiteOpenHelper openHelper;

    protected abstract SQLiteOpenHelper createOpenHelper();

    /** Throws IllegalArgumentException for a URI this provider does not serve. */
    protected abstract QueryParams buildQueryParams(Uri uri, String selection);

    public static Uri distinct(Uri uri, boolean distinct) {
        return uri.buildUpon().appendQueryParameter(QUERY_DISTINCT, String.valueOf(distinct)).build();
    }

    public static Uri groupBy(Uri uri, String groupBy) {
        return uri.buildUpon().appendQueryParameter(QUERY_GROUP_BY, groupBy).build();
    }

    public static Uri having(Uri uri, String having) {
        return uri.buildUpon().appendQueryParameter(QUERY_HAVING, having).build();
    }

    public static Uri limit(Uri uri, String limit) {
        return uri.buildUpon().appendQueryParameter(QUERY_LIMIT, limit).build();
    }

    @Override
    public boolean onCreate() {
        openHelper = createOpenHelper();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        QueryParams params = buildQueryParams(uri, selection);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(params.tables);
        builder.setDistinct(uri.getBooleanQueryParameter(QUERY_DISTINCT, false));
        // The caller's selection reaches the database only through params.selection, so
        // buildQueryParams must carry it over, together with an item URI's id. A missing group-by,
        // having or limit parameter comes back as null, which leaves that clause out.
        return builder.query(openHelper.getReadableDatabase(), projection, params.selection, selectionArgs,
                             uri.getQueryParameter(QUERY_GROUP_BY), uri.getQueryParameter(QUERY_HAVING), sortOrder,
                             uri.getQueryParameter(QUERY_LIMIT));
    }

    /** Returns the new row's item URI, or null when the row was not inserted. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = openHelper.getWritableDatabase().insert(buildQueryParams(uri, null).table, null, values);
        // SQLiteDatabase.insert returns -1 on failure. On success the query string is cleared
        // before the row id is appended, so an insert at a URI ending in device with a limit
        // parameter that gets row 7 returns that URI ending in device/7, without the parameter.
        return rowId == -1 ? null : uri.buildUpon().clearQuery().appendPath(String.valueOf(rowId)).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        QueryParams params = buildQueryParams(uri, selection);
        return openHelper.getWritableDatabase().update(params.table, values, params.selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        QueryParams params = buildQueryParams(uri, selection);
        return openHelper.getWritableDatabase().delete(params.table, params.selection, selectionArgs);
    }
}
