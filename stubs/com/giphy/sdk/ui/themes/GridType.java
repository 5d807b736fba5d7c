/* Stand-in for Giphy UI SDK's GridType (see com.giphy.sdk.ui.Giphy): the picker's grid. */
package com.giphy.sdk.ui.themes;

public enum GridType {
    waterfall
}
