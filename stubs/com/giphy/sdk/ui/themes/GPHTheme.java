/* Stand-in for Giphy UI SDK's GPHTheme (see com.giphy.sdk.ui.Giphy): the picker's colours. */
package com.giphy.sdk.ui.themes;

public enum GPHTheme {
    Light,
    Dark
}
