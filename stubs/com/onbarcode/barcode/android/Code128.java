/*
 * Stand-in for OnBarcode's Code128 (a commercial library, not served here). zxing encodes the data
 * as a Code 128 symbol; this draws its bars, background and human-readable text on a Canvas. Sizes are in the
 * unit of measure uom: 0 pixels, 1 centimetres, 2 inches (at resolution dots per inch).
 * Only the members the app uses.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.zxing.oned.Code128Writer;

public class Code128 {
    private String data = "";
    private int uom;
    private float x = 1f;
    private float y = 80f;
    private float leftMargin, rightMargin, topMargin, bottomMargin;
    private int resolution = 72;
    private boolean processTilde;
    private boolean showText = true;
    private AndroidColor foreColor = AndroidColor.black;
    private AndroidColor backColor = AndroidColor.white;
    private AndroidColor textColor = AndroidColor.black;
    private float textMargin;
    private AndroidFont textFont = new AndroidFont("Arial", Typeface.NORMAL, 12);

    public String getData() { return data; }
    public void setData(String data) { this.data = data == null ? "" : data; }
    public int getUom() { return uom; }
    public void setUom(int uom) { this.uom = uom; }
    /** Width of the narrowest bar (one module). */
    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    /** Height of the bars. */
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getLeftMargin() { return leftMargin; }
    public void setLeftMargin(float leftMargin) { this.leftMargin = leftMargin; }
    public float getRightMargin() { return rightMargin; }
    public void setRightMargin(float rightMargin) { this.rightMargin = rightMargin; }
    public float getTopMargin() { return topMargin; }
    public void setTopMargin(float topMargin) { this.topMargin = topMargin; }
    public float getBottomMargin() { return bottomMargin; }
    public void setBottomMargin(float bottomMargin) { this.bottomMargin = bottomMargin; }
    public int getResolution() { return resolution; }
    public void setResolution(int resolution) { this.resolution = resolution; }

    /** With tilde processing, "~dNNN" stands for the character with ASCII code NNN. */
    public void setProcessTilde(boolean processTilde) { this.processTilde = processTilde; }
    public void setShowText(boolean showText) { this.showText = showText; }
    public void setForeColor(AndroidColor color) { this.foreColor = color; }
    public void setBackColor(AndroidColor color) { this.backColor = color; }
    public void setTextColor(AndroidColor color) { this.textColor = color; }
    /** Gap between the bars and the text. */
    public void setTextMargin(float textMargin) { this.textMargin = textMargin; }
    public void setTextFont(AndroidFont font) { this.textFont = font; }

    /** Draws the symbol with its top left corner at the rectangle's top left corner. */
    public void drawBarcode(Canvas canvas, RectF rect) {
        if (canvas == null) {
            return;
        }
        String text = processTilde ? untilde(data) : data;
        boolean[] bars = new Code128Writer().encode(text);
        float unit = uom == 1 ? resolution / 2.54f : uom == 2 ? resolution : 1f;
        float module = x * unit;
        float left = rect.left + leftMargin * unit;
        float top = rect.top + topMargin * unit;
        float height = y * unit;
        float width = bars.length * module;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float textBlock = 0f;
        if (showText) {
            textPaint.setTypeface(textFont.typeface);
            textPaint.setTextSize(uom == 0 ? textFont.size : textFont.size * resolution / 72f);
            textPaint.setColor(textColor.argb);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textBlock = textMargin * unit + textPaint.getTextSize();
        }

        Paint paint = new Paint();
        paint.setColor(backColor.argb);
        canvas.drawRect(rect.left, rect.top, left + width + rightMargin * unit,
                top + height + textBlock + bottomMargin * unit, paint);
        paint.setColor(foreColor.argb);
        for (int k = 0; k < bars.length; k++) {
            if (bars[k]) {
                canvas.drawRect(left + k * module, top, left + (k + 1) * module, top + height, paint);
            }
        }
        if (showText) {
            canvas.drawText(text, left + width / 2, top + height + textMargin * unit - textPaint.ascent(), textPaint);
        }
    }

    private static String untilde(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (text.startsWith("~d", i) && i + 5 <= text.length()
                    && text.substring(i + 2, i + 5).chars().allMatch(Character::isDigit)) {
                out.append((char) Integer.parseInt(text.substring(i + 2, i + 5)));
                i += 4;
            } else {
                out.append(text.charAt(i));
            }
        }
        return out.toString();
    }
}
