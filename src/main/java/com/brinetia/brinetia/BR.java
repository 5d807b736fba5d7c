package com.brinetia.brinetia;

/**
 * Ids of the bindable properties and binding variables (the data binding compiler's BR class),
 * in name order as the compiler numbers them. The binding classes in databinding/ use these
 * numbers.
 */
public class BR {
    public static final int _all = 0;
    public static final int adapter = 1;
    public static final int backButtonVisibility = 2;
    public static final int categoryImage = 3;
    public static final int categoryText = 4;
    public static final int categoryVisibility = 5;
    public static final int clearButtonVisibility = 6;
    public static final int empty = 7;
    public static final int emptyText = 8;
    public static final int loader = 9;
    public static final int searchGamesViewModel = 10;
    public static final int searchText = 11;
    public static final int searchVisibility = 12;
    public static final int signupViewModel = 13;
}
