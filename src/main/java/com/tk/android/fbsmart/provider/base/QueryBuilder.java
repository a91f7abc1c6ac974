package com.tk.android.fbsmart.provider.base;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Abstract class for a query builder
 *
 * @param <T> the type of the query builder
 */
public abstract class QueryBuilder<T extends QueryBuilder<?>> {

    /** Query Selection */
    public final StringBuilder selection = new StringBuilder();
    /** List of String Selection Arguments */
    public final List<String> selectionArgs = new ArrayList<String>(5);
    /** Query SortOrder */
    private final StringBuilder sortOrder = new StringBuilder();
    /** Distinct Values */
    Boolean distinct;
    /** Data to Group By */
    String groupBy;
    /** Having Condition */
    String having;
    /** Query Limit */
    Integer limit;

    /**
     * Formats the given argument as an SQL value.
     */
    public static String toSqlValue(Object arg) {
        // Dates become millisecond timestamps, booleans become 1 or 0, and enums become their
        // ordinal. Reordering enum constants therefore changes which stored rows match.
        if (arg instanceof Date) {
            return String.valueOf(((Date) arg).getTime());
        } else if (arg instanceof Boolean) {
            return ((Boolean) arg).booleanValue() ? "1" : "0";
        } else if (arg instanceof Enum) {
            return String.valueOf(((Enum<?>) arg).ordinal());
        } else {
            // A null argument becomes the text "null", not SQL NULL.
            return String.valueOf(arg);
        }
    }

    /**
     * Deletes all records that match the current filter conditions.
     */
    public final int delete(ContentResolver contentResolver) {
        return contentResolver.delete(getUri(), selection.toString(), getSelectionArgs());
    }

    /**
     * Adds an "and" between the previous and the next filter condition.
     */
    public final T and() {
        // No validation is done here. The caller must place this between two where calls, or the
        // selection will be malformed.
        selection.append(" AND ");
        // This unchecked cast is correct only while T is the concrete subclass itself.
        return (T) this;
    }

    /**
     * Adds the given column to the sort order, optionally sorting in descending order.
     * You can call this function multiple times to implement secondary sorting.
     */
    public final T orderBy(String columnName, boolean descending) {
        // A comma is added only between entries. For example, two calls give "name,state DESC".
        if (sortOrder.length() > 0) {
            sortOrder.append(",");
        }
        sortOrder.append(columnName);
        if (descending) {
            sortOrder.append(" DESC");
        }
        return (T) this;
    }

    /**
     * Limits the query to return at most one record.
     */
    public final T limitOne() {
        limit = 1;
        return (T) this;
    }

    /**
     * Adds a "col>arg" filter condition.
     */
    public final void whereGreaterThan(String columnName, Object arg) {
        selection.append(columnName).append(">?");
        selectionArgs.add(toSqlValue(arg));
    }

    /**
     * Adds an "IS NULL", "=?" or "IN (...)" filter condition, depending on the given values.
     */
    public final void whereIn(String columnName, Object[] args) {
        selection.append(columnName);
        if (args == null) {
            selection.append(" IS NULL");
        } else if (args.length != 1) {
            selection.append(" IN (");
            // For example, three values give "col IN (?,?,?)", with the arguments added in the
            // same order; no values give "col IN ()", which matches no row.
            for (int i = 0; i < args.length; i++) {
                selection.append("?");
                if (i < args.length - 1) {
                    selection.append(",");
                }
                selectionArgs.add(toSqlValue(args[i]));
            }
            selection.append(")");
        } else if (args[0] == null) {
            selection.append(" IS NULL");
        } else {
            selection.append("=?");
            selectionArgs.add(toSqlValue(args[0]));
        }
    }

    /**
     * The count of all records that match the current filter conditions.
     */
    public final int count(ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(getUri(), new String[] { "COUNT(*)" }, selection.toString(),
                                              getSelectionArgs(), null);
        try {
            // This returns 0 when the provider gives no cursor or no row.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds a "col<arg" filter condition.
     */
    public final void whereLessThan(String columnName, Object arg) {
        selection.append(columnName).append("<?");
        selectionArgs.add(toSqlValue(arg));
    }

    public final String[] getSelectionArgs() {
        int count = selectionArgs.size();
        // This returns null rather than an empty array when there are no arguments.
        return count == 0 ? null : selectionArgs.toArray(new String[count]);
    }

    public final String getSortOrder() {
        // Null leaves the sort order up to the provider.
        return sortOrder.length() > 0 ? sortOrder.toString() : null;
    }

    protected abstract Uri getBaseUri();

    public final Uri getUri() {
        Uri uri = getBaseUri();
        // Each option that is set is encoded into the URI for BaseContentProvider to read back.
        // Options left as null leave the URI unchanged.
        if (distinct != null) {
            uri = BaseContentProvider.distinct(uri, distinct.booleanValue());
        }
        if (groupBy != null) {
            uri = BaseContentProvider.groupBy(uri, groupBy);
        }
        if (having != null) {
            uri = BaseContentProvider.having(uri, having);
        }
        if (limit != null) {
            uri = BaseContentProvider.limit(uri, String.valueOf(limit));
        }
        return uri;
    }

}
