/*
 * @file:JvmName exposes these top-level functions to Java as static methods of ExtensionFunctions;
 * each one forwards its arguments unchanged to the receiver-style extension of the same name.
 */
@file:JvmName("ExtensionFunctions")

package com.brinetia.brinetia.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spanned
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

// Plain-call forms of the extensions in Context.kt and String.kt.

fun fromHtml(html: String?): Spanned? = html.fromHtml()

/**
 * Returns null for null, blank or unparseable input.
 */
fun parseColor(color: String?): Int? = color.parseColor()

/**
 * Returns false for both null and "".
 */
fun hasContents(string: String?): Boolean = string.hasContents()

@ColorInt
fun getAttrColor(context: Context, @AttrRes attrColor: Int): Int = context.getAttrColor(attrColor)

fun createDrawable(context: Context, @AttrRes @DrawableRes id: Int): Drawable? = context.createDrawable(id)

fun getResourceId(context: Context, @AttrRes attrRes: Int): Int = context.getResourceId(attrRes)

fun createTintedDrawable(context: Context, @AttrRes @DrawableRes id: Int, @ColorInt color: Int): Drawable? =
    context.createTintedDrawable(id, color)
