package com.wm.adapter.wmjdbc.connection;

/**
 * JDBCConstants holds the constants shared by the adapter's classes.
 */
public interface JDBCConstants {
}
