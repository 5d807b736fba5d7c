/*
 * Stand-in for OnBarcode's Code128 (a commercial library, not served here). Encodes the data as a
 * Code 128 symbol (code sets A, B and C, switching to C for runs of digits, with the mod-103 check
 * character) and draws its bars, background and human-readable text on a Canvas. Sizes are in the
 * unit of measure uom: 0 pixels, 1 centimetres, 2 inches (at resolution dots per inch).
 * Only the members the app uses.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class Code128 {
    /** Bar/space widths in modules of symbol values 0-102, start A, B, C (103-105) and stop (106). */
    private static final String[] PATTERNS = {
            "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
            "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
            "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
            "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
            "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
            "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
            "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
            "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
            "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
            "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
            "114131", "311141", "411131", "211412", "211214", "211232", "2331112"
    };
    private static final int CODE_C = 99, CODE_B = 100, CODE_A = 101;
    private static final int START_A = 103, START_B = 104, START_C = 105, STOP = 106;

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
        List<Integer> codes = encode(text);
        float unit = uom == 1 ? resolution / 2.54f : uom == 2 ? resolution : 1f;
        float module = x * unit;
        float left = rect.left + leftMargin * unit;
        float top = rect.top + topMargin * unit;
        float height = y * unit;
        int modules = 0;
        for (int code : codes) {
            for (char w : PATTERNS[code].toCharArray()) {
                modules += w - '0';
            }
        }
        float width = modules * module;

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
        float pos = left;
        for (int code : codes) {
            String pattern = PATTERNS[code];
            for (int k = 0; k < pattern.length(); k++) {
                float w = (pattern.charAt(k) - '0') * module;
                if (k % 2 == 0) {
                    canvas.drawRect(pos, top, pos + w, top + height, paint);
                }
                pos += w;
            }
        }
        if (showText) {
            canvas.drawText(text, left + width / 2, top + height + textMargin * unit - textPaint.ascent(), textPaint);
        }
    }

    /** Symbol values of the data: start, data, check character, stop. */
    static List<Integer> encode(String text) {
        List<Integer> codes = new ArrayList<>();
        int set = 0;
        int i = 0;
        int n = text.length();
        while (i < n) {
            int run = 0;
            while (i + run < n && Character.isDigit(text.charAt(i + run)) && text.charAt(i + run) < 128) {
                run++;
            }
            boolean useC = set == 'C' ? run >= 2
                    : set == 0 ? run >= 4 || (run == n && run % 2 == 0)
                    : run >= 6 || (i + run == n && run >= 4);
            if (useC) {
                if (set != 'C') {
                    if (set != 0 && run % 2 == 1) {
                        codes.add(text.charAt(i++) - 32);
                        continue;
                    }
                    codes.add(set == 0 ? START_C : CODE_C);
                    set = 'C';
                }
                codes.add((text.charAt(i) - '0') * 10 + (text.charAt(i + 1) - '0'));
                i += 2;
                continue;
            }
            char c = text.charAt(i);
            if (c > 127) {
                throw new IllegalArgumentException("Code 128 encodes ASCII only: " + text);
            }
            int need = c < 32 ? 'A' : c >= 96 ? 'B' : 0;
            if (set == 0 || set == 'C' || (need != 0 && need != set)) {
                int next = need != 0 ? need : 'B';
                codes.add(next == 'A' ? (set == 0 ? START_A : CODE_A) : (set == 0 ? START_B : CODE_B));
                set = next;
            }
            codes.add(c < 32 ? c + 64 : c - 32);
            i++;
        }
        if (codes.isEmpty()) {
            codes.add(START_B);
        }
        int sum = codes.get(0);
        for (int k = 1; k < codes.size(); k++) {
            sum += codes.get(k) * k;
        }
        codes.add(sum % 103);
        codes.add(STOP);
        return codes;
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
