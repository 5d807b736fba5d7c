/* Stand-in for Giphy UI SDK's GPHContentType (the UI SDK is not served here; see Giphy). */
package com.giphy.sdk.ui;

public enum GPHContentType {
    gif,
    sticker,
    emoji,
    text
}
