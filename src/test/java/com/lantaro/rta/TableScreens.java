/*
 * Draws synthetic capture frames for the vision tests: the constructor paints the background and
 * felt, and each builder call draws onto the same bitmap in call order, so later shapes cover
 * earlier ones, which heroOverlapping relies on. One Paint is shared by every drawing step, so
 * each step sets its own colour, size and scale first. save writes the bitmap as a PNG for tests
 * that hand the app a screen file.
 */
package com.lantaro.rta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a 1280x720 table screen as the capture card sees it: a 640x360 felt, cards with rank and
 * suit in their top-left corner, pot, stack, action buttons, dealer button and seat marks.
 */
final class TableScreens {
    static final int GREEN = 0xFF1E6E32, BLUE = 0xFF1E4EB4;
    /**
     * The felt rectangle spans x 320 to 960 and y 100 to 460, centred across the 1280-wide frame.
     */
    static final int FX = 320, FY = 100, FW = 640, FH = 360;
    private static final int RED = 0xFFD01818, BLACK = 0xFF000000, YELLOW = 0xFFFFD000, WHITE = 0xFFFFFFFF;

    final Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(bitmap);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read by card() as each card is drawn, so twoColour() must come before the cards it should
     * change.
     */
    private boolean twoColour;

    TableScreens(int felt) {
        canvas.drawColor(0xFF101216);
        fill(felt, FX, FY, FX + FW, FY + FH);
    }

    /** Red hearts and diamonds, black clubs and spades, instead of the four-colour deck. */
    TableScreens twoColour() {
        twoColour = true;
        return this;
    }

    TableScreens board(String... cards) {
        // Board cards are 64 wide at a 74 step, leaving 10-pixel gaps; five cards span x 460 to
        // 820 at y 220 to 310.
        for (int i = 0; i < cards.length; i++) card(cards[i], 460 + i * 74, 220, 64, 90, 26);
        return this;
    }

    TableScreens hero(String first, String second) {
        // Hero cards run from y 430 to 510, crossing the felt's bottom edge at 460.
        card(first, 584, 430, 56, 80, 22);
        card(second, 650, 430, 56, 80, 22);
        return this;
    }

    /** The second card lies over the right part of the first; the first shows only its index corner. */
    TableScreens heroOverlapping(String first, String second) {
        // The second card starts at 624, so only the first card's left 34 pixels, its index
        // corner, stay visible.
        card(first, 590, 430, 56, 80, 22);
        card(second, 624, 436, 56, 80, 22);
        return this;
    }

    TableScreens pot(int amount) {
        return text(String.valueOf(amount), YELLOW, 30, 600, 185);
    }

    TableScreens stack(int amount) {
        return text(String.valueOf(amount), WHITE, 34, 600, 605);
    }

    /** Action buttons left to right; an amount of 0 draws a button without one. */
    TableScreens buttons(int... amounts) {
        for (int i = 0; i < amounts.length; i++) {
            // Buttons are 104 wide at a 120 step from x 760, at y 560 to 624; three of them reach
            // x 1104.
            int x = 760 + i * 120;
            fill(RED, x, 560, x + 104, 624);
            if (amounts[i] > 0) text(String.valueOf(amounts[i]), WHITE, 22, x + 20, 618);
        }
        return this;
    }

    /** The dealer button at fractions of the felt's width and height. */
    TableScreens dealer(float fx, float fy) {
        paint.setColor(YELLOW);
        // Fractions map onto the felt: 0.5, 0.85 puts the centre at (640, 406).
        canvas.drawCircle(FX + FW * fx, FY + FH * fy, 12, paint);
        return this;
    }

    /** Marks of active opponents in the seats left-bottom, left-top, top, right-top, right-bottom. */
    TableScreens seats(int count) {
        int[][] at = {{240, 330}, {240, 40}, {620, 30}, {900, 40}, {900, 330}};
        // count must be 0 to 5, the number of seat positions.
        for (int i = 0; i < count; i++) fill(RED, at[i][0], at[i][1], at[i][0] + 30, at[i][1] + 30);
        return this;
    }

    File save(File dir, String name) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void card(String card, int x, int y, int w, int h, float size) {
        fill(WHITE, x, y, x + w, y + h);
        // A card is a rank character then a suit letter; suit letters other than d, c and h draw
        // in black with the club shape.
        char suit = card.charAt(1);
        int ink = twoColour ? (suit == 'h' || suit == 'd' ? RED : BLACK)
                : suit == 'd' ? 0xFF1050D0 : suit == 'c' ? 0xFF109030 : suit == 'h' ? RED : BLACK;
        String rank = card.charAt(0) == 'T' ? "10" : card.substring(0, 1);
        // The two-character 10 is squeezed to 0.8 width; the scale is reset right after so later
        // text isn't squeezed.
        paint.setTextScaleX(rank.length() > 1 ? 0.8f : 1f);
        text(rank, ink, size, x + 4, y + 4 + (int) (size * 0.74f));
        paint.setTextScaleX(1f);
        // The suit shape, of side 0.55 times the text size, sits under the rank: at size 26, s is
        // 14.3 and the shape starts 27.24 pixels below the card's top.
        float s = size * 0.55f, left = x + 5, top = y + 8 + size * 0.74f;
        Path p = new Path();
        if (suit == 'd') {
            p.moveTo(left + s / 2, top);
            p.lineTo(left + s, top + s / 2);
            p.lineTo(left + s / 2, top + s);
            p.lineTo(left, top + s / 2);
        } else if (suit == 'h') {
            p.addCircle(left + s / 4, top + s / 4, s / 4, Path.Direction.CW);
            p.addCircle(left + s * 3 / 4, top + s / 4, s / 4, Path.Direction.CW);
            p.moveTo(left, top + s / 3);
            p.lineTo(left + s, top + s / 3);
            p.lineTo(left + s / 2, top + s);
        } else if (suit == 's') {
            p.moveTo(left + s / 2, top);
            p.lineTo(left + s, top + s * 0.6f);
            p.lineTo(left, top + s * 0.6f);
            p.addCircle(left + s / 4, top + s * 0.6f, s / 4, Path.Direction.CW);
            p.addCircle(left + s * 3 / 4, top + s * 0.6f, s / 4, Path.Direction.CW);
            p.addRect(left + s * 0.42f, top + s * 0.6f, left + s * 0.58f, top + s, Path.Direction.CW);
        } else {
            p.addCircle(left + s / 2, top + s / 4, s / 4, Path.Direction.CW);
            p.addCircle(left + s / 4, top + s * 0.55f, s / 4, Path.Direction.CW);
            p.addCircle(left + s * 3 / 4, top + s * 0.55f, s / 4, Path.Direction.CW);
            p.addRect(left + s * 0.42f, top + s * 0.5f, left + s * 0.58f, top + s, Path.Direction.CW);
        }
        paint.setColor(ink);
        canvas.drawPath(p, paint);
    }

    private TableScreens text(String text, int colour, float size, int x, int baseline) {
        paint.setColor(colour);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(text, x, baseline, paint);
        return this;
    }

    private void fill(int colour, int l, int t, int r, int b) {
        paint.setColor(colour);
        canvas.drawRect(l, t, r, b, paint);
    }
}
