/*
 * Integer codes for page states: list, empty, error, loading, plus a pull-in-empty-page option.
 */
package com.pelmevex.miniequip.adapter;

public class AppConstants {
    public static final int LIST = 0;
    public static final int EMPTY = 1;
    public static final int ERROR = 2;
    public static final int LOADING = 3;
    public static final int ALLOW_PULL_IN_EMPTY_PAGE = 4;
}
