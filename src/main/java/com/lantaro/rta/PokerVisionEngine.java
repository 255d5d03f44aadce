package com.lantaro.rta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PokerVisionEngine {

    // ==========================================
    // INIT-TIME DATA: grayscale rank templates and rendered digit templates
    // ==========================================
    private static final int DIG_H = 16;
    private static final int DIG_W = 12;
    private static final String SINGLE_RANKS = "23456789JQKA";
    private static final int TMPL_H = 20;
    private static final int TMPL_W = 14;

    private final Map<Character, List<float[]>> rankTemplates = new HashMap<>();
    private final Map<Character, List<boolean[]>> digitTemplates = new HashMap<>();

    // ==========================================
    // PER-SCREEN HYSTERESIS STATE
    // A candidate reading must repeat on the next frame before it is
    // published. lockedHero keeps the hero cards across frames where they are
    // not read. lockedBb is the big blind taken from the action buttons.
    // ==========================================
    private String lastCandidateSig = "";
    private String confirmedJson    = null;
    private List<String> lockedHero = null;
    private int    heroMissStreak   = 0;
    private double lockedBb         = 0;

    // Scratch buffer reused between frames
    private int[] pixelBuf = null;

    public PokerVisionEngine() {
        buildRankTemplates();
        buildDigitTemplates();
    }

    // ==========================================
    // TEMPLATE BUILDERS (one-time at startup)
    // ==========================================

    private void addGrayRank(char r, String table) {
        float[] t = new float[TMPL_W * TMPL_H];
        for (int i = 0; i < TMPL_W * TMPL_H && i < table.length(); i++) {
            t[i] = (table.charAt(i) - '0') / 9f;
        }
        List<float[]> variants = rankTemplates.get(r);
        if (variants == null) {
            variants = new ArrayList<>();
            rankTemplates.put(r, variants);
        }
        variants.add(t);
    }

    private void buildRankTemplates() {
        // 14x20 grayscale templates, one intensity digit (0-9) per pixel, row by row.
        addGrayRank('2', "0026889987410004899999999720489998779999717999721159999399994000289995999940002899957777300039999311110000699971000000038999400000003899951000000489995100000158998510000027999830000002799972000000179997100000005999820000000089996111111100999987777777619999999999998299999999999982");
        addGrayRank('3', "0036899987410005899999999720499997678999717999610148999399993000179995888820000799951111000017999400000001489982000046678998300000599999730000005888999830000011136999820000000028999455551000079995999920000799959999300017999579996101389993499997678999711589999999972000368999874100");
        addGrayRank('4', "0000001799971000000039999710000001799997100000049999971000002799999710000059999997100002899799971000069983999710003899529997100069971299971003999402999710179971029997104999400299971089984335999843999999999999989999999999999844444445999854000000029997100000000299971000000002999710");
        addGrayRank('5', "3899999999997039999999999970499997777777504999711111110059996000000000599950011110006999546888741069998999999950799997778999828999610138999489993000179995333310000799950000000007999566662000079995999920000799959999300017999579996111489993499998779999710589999999972000368999874100");
        addGrayRank('6', "0036899987410015899999999720499998778999717999720128998399994000069994999940000344429999400111000099994357876300999978999999509999987789998299997201489994999940001799959999400007999599994000079995999940000799959999400017999579996101389993499998778999710589999999972000368999874100");
        addGrayRank('7', "9999999999999999999999999999777777777899991111111128999600000000499993000000006999710000000289995000000005999820000000179996100000004999930000000169997100000002899950000000059998200000001799961000000049998300000001699971000000028999400000000599982000000017999600000000399994000000");
        addGrayRank('8', "0014789998630002799999999850179998768999944999831016999759996000039999599960000399995999600003999828998300169996048998767999620059999999972004899988999961289994213799954999710004999859996000039999599960000399995999600003999949998310169997179998768999940279999999985000147899986300");
        addGrayRank('9', "0036899987410005899999999720499998778999717999610138999399994000179995999940000799959999400007999599994000079995999940001799958999720148999569999877899995279999997899950257777417999500011100079995344410000799958999300018999569995101489993389997679999710589999999972000368999874100");
        addGrayRank('T', "0026200158973000694005999983258940189879968999402993169878994039820599138940398205990289403982059902894039820599028940398205990289403982059902894039820599028940398205990289403982059902894039820599028940398205990289403982059902894029931698028940189879960289400599998301562001589730");
        addGrayRank('J', "0000004999999700000049999997000000499999970000004999999700000049999997000000499999970000004999999700000049999997000000499999970000004999999700000049999997000000499999970000004999999700000049999997000000499999970000004999999711111479999994777789999999719999999999851099999987641000");
        addGrayRank('Q', "0136899976200015999999998400599987679998208999510179994099983000599960999820005999609998200059996099982000599960999820005999609998200059996099982000599960999820005999609998200059996099982001599960999820678999608999417999994059998689999820169999999999650136788878999900001221126899");
        addGrayRank('K', "6999400004999669994000289972699940006999406999400389961069994017998200699940499940006999428996100069995699830000699988995000006999999950000069999999820000699999999500006999958998200069996149996000699940189982006999400599960069994001899820699940005999616999400027998369994000059997");
        addGrayRank('A', "0002899998100000039999982000000499999930000006998999500000179968996000001899479981000039983699820000499814999300006996139995000179950289960002899401799710039982006998200499810059993006998434699950179999999999612899999999997138994333379983599820000599947997100004999689970000029997");
    }

    private void buildDigitTemplates() {
        // Each digit is rendered in two bold faces and reduced to a 12x16 mask.
        Typeface[] faces = {Typeface.create("sans-serif-condensed", Typeface.BOLD), Typeface.DEFAULT_BOLD};
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(38f);
        String digits = "0123456789";
        for (int i = 0; i < digits.length(); i++) {
            char digit = digits.charAt(i);
            List<boolean[]> variants = new ArrayList<>();
            String text = String.valueOf(digit);
            for (Typeface face : faces) {
                if (face == null) continue;
                paint.setTypeface(face);
                Bitmap glyph = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(glyph);
                canvas.drawColor(0xFF000000);
                canvas.drawText(text, 6f, 46f, paint);
                boolean[] mask = extractNormalizedGlyph(glyph, 48, 64, DIG_W, DIG_H, false);
                glyph.recycle();
                if (mask != null) variants.add(mask);
            }
            digitTemplates.put(digit, variants);
        }
    }

    private boolean[] extractNormalizedGlyph(Bitmap bmp, int width, int height,
                                             int dstW, int dstH, boolean darkInk) {
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean[] mask = new boolean[width * height];
        int minX = width, maxX = -1, minY = height, maxY = -1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int idx = row + x;
                int c = pixels[idx];
                int gray = (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff)) / 3;
                boolean on = darkInk ? gray < 160 : gray > 100;
                mask[idx] = on;
                if (on) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if (maxX >= minX && maxY >= minY) {
            return resampleMask(mask, width, minX, minY, maxX - minX + 1, maxY - minY + 1, dstW, dstH);
        }
        return null;
    }

    // ==========================================
    // MAIN ANALYSIS PIPELINE
    // ==========================================

    public synchronized String analyzeBitmap(Bitmap bmp) {
        if (bmp == null) return "{\"has_table\":false}";
        if (bmp.getWidth() < 160 || bmp.getHeight() < 120) return "{\"has_table\":false}";

        int screenW = bmp.getWidth();
        int screenH = bmp.getHeight();
        int[] pixels = pixelBuf;
        if (pixels == null || pixels.length != screenW * screenH) {
            pixels = new int[screenW * screenH];
            pixelBuf = pixels;
        }
        bmp.getPixels(pixels, 0, screenW, 0, 0, screenW, screenH);

        String currentPlatform = "Natural8";
        Rect feltRect = findFeltRect(pixels, screenW, screenH, false);
        if (feltRect == null) {
            feltRect = findFeltRect(pixels, screenW, screenH, true);
            currentPlatform = feltRect != null ? "Stake.com" : "Natural8";
        }
        if (feltRect == null) {
            lastCandidateSig = "";
            confirmedJson    = null;
            lockedHero       = null;
            heroMissStreak   = 0;
            lockedBb         = 0;
            return "{\"has_table\":false}";
        }

        int feltX = feltRect.left, feltY = feltRect.top;
        int feltR = feltRect.right, feltB = feltRect.bottom;
        int feltW = feltR - feltX;
        int feltH = feltB - feltY;
        if (feltW < screenW * 0.18f || feltH < screenH * 0.14f) {
            lastCandidateSig = "";
            confirmedJson    = null;
            lockedHero       = null;
            heroMissStreak   = 0;
            lockedBb         = 0;
            return "{\"has_table\":false}";
        }

        // ---------- Hero card zone ----------
        // Hero's hole cards sit around the bottom felt edge, centered
        // horizontally. Card bounds come from white-pixel density per column;
        // a higher band is tried when fewer than two cards are read.
        int heroZoneX0 = clamp((int) (feltX + feltW * 0.36f), 0, screenW - 1);
        int heroZoneX1 = clamp((int) (feltX + feltW * 0.66f), heroZoneX0 + 1, screenW);
        int heroZoneY0 = clamp((int) (feltY + feltH * 0.86f), 0, screenH - 1);
        int heroZoneY1 = clamp((int) (feltY + feltH * 1.22f), heroZoneY0 + 1, screenH);
        List<String> heroCards = extractHeroCards(pixels, screenW, heroZoneX0, heroZoneY0, heroZoneX1, heroZoneY1, feltW);
        if (heroCards.size() < 2) {
            int altY0 = clamp((int) (feltY + feltH * 0.72f), 0, screenH - 1);
            int altY1 = clamp((int) (feltY + feltH * 1.06f), altY0 + 1, screenH);
            List<String> alt = extractHeroCards(pixels, screenW, heroZoneX0, altY0, heroZoneX1, altY1, feltW);
            if (alt.size() == 2) heroCards = alt;
        }

        // ---------- Board card zone ----------
        int boardX0 = clamp((int) (feltX + feltW * 0.16f), 0, screenW - 1);
        int boardX1 = clamp((int) (feltX + feltW * 0.84f), boardX0 + 1, screenW);
        int boardY0 = clamp((int) (feltY + feltH * 0.28f), 0, screenH - 1);
        int boardY1 = clamp((int) (feltY + feltH * 0.66f), boardY0 + 1, screenH);
        List<String> boardRaw = extractBoardCards(pixels, screenW, boardX0, boardY0, boardX1, boardY1, feltW);

        Set<String> seen = new HashSet<>();
        List<String> hero = new ArrayList<>();
        for (String c : heroCards) {
            if (c != null && seen.add(c)) hero.add(c);
        }
        List<String> board = new ArrayList<>();
        for (String c : boardRaw) {
            if (c != null && seen.add(c) && board.size() < 5) board.add(c);
        }
        // A board never shows 1 or 2 cards. Treat a partial read as occlusion.
        if (board.size() == 1 || board.size() == 2) {
            if (confirmedJson != null && hero.size() >= 2) return confirmedJson;
            board.clear();
        }

        // ---------- Secondary telemetry ----------
        String heroPos = detectDealerPosition(pixels, screenW, feltX, feltY, feltR, feltB);
        double pot = readPotAmount(pixels, screenW, screenH, feltX, feltY, feltW, feltH);
        double stack = readHeroStack(pixels, screenW, screenH, feltX, feltB, feltW, feltH);
        int oppCount = countActiveOpponents(pixels, screenW, screenH, feltX, feltY, feltW, feltH);

        double[] buttonData = readActionButtons(pixels, screenW, screenH, feltX, feltB, feltW, feltH);
        int visibleButtonCount = (int) buttonData[0];
        double toCall = buttonData[1];
        double raiseTo = buttonData[2];
        boolean isHeroTurn = visibleButtonCount >= 2;
        boolean facingAllIn = visibleButtonCount == 2; // Fold + Call
        if (facingAllIn && toCall <= 0 && stack > 0) toCall = stack;

        // With three buttons and no call amount, the third button's amount
        // locks the big blind: half of it before the flop, all of it later
        // unless it is large compared with the pot.
        if (visibleButtonCount == 3 && toCall <= 0 && raiseTo >= 20 && raiseTo <= 50_000) {
            if (board.isEmpty()) {
                double snapped = snapBlind(raiseTo / 2.0);
                if (snapped >= 20) lockedBb = snapped;
            } else if (pot <= 0 || raiseTo <= pot * 0.4) {
                double snapped = snapBlind(raiseTo);
                if (snapped >= 20) lockedBb = snapped;
            }
        }

        // ---------- Hysteresis ----------
        if (hero.size() >= 2) {
            heroMissStreak = 0;
            if (lockedHero == null) {
                // First decode — accept raw.
            } else if (!hero.equals(lockedHero)) {
                if (isHeroTurn) {
                    // Active turn with possibly obscured cards — prefer the lock.
                    hero = new ArrayList<>(lockedHero);
                } else {
                    // Not hero's turn and the cards changed — accept new read.
                    lockedHero = new ArrayList<>(hero);
                }
            } else if (isHeroTurn) {
                hero = new ArrayList<>(lockedHero);
            }
        } else if (lockedHero != null) {
            // Cards missed this frame. During hero's turn, or for up to three
            // missed frames otherwise, substitute the locked cards.
            if (isHeroTurn || heroMissStreak < 3) {
                if (!isHeroTurn) heroMissStreak++;
                hero = new ArrayList<>(lockedHero);
            } else {
                // Not hero's turn and the cards stayed away — drop the lock.
                lockedHero     = null;
                heroMissStreak = 0;
            }
        }

        // ---------- Mode and normalization ----------
        String detectedMode;
        double blindBase;
        if (lockedBb >= 10 || pot > 120 || stack > 400 || toCall >= 50) {
            detectedMode = "tournament";
            blindBase    = (lockedBb >= 10) ? lockedBb : estimateBigBlind(pot, stack, toCall, board.size());
            pot   = round1(pot   / blindBase);
            stack = round1(stack / blindBase);
            toCall = round1(toCall / blindBase);
        } else {
            detectedMode = "cash";
            blindBase    = 1.0;
            if (pot   <= 0) pot   = board.isEmpty() ? 2.5 : 6.5;
            if (stack <= 0) stack = 100.0;
        }
        if (pot <= 0.5 || pot > 1500) pot = board.isEmpty() ? 2.5 : 6.5;
        if (stack <= 1.0 || stack > 500) stack = 35.0;
        if (facingAllIn && toCall <= 0) toCall = stack;

        if (hero.size() < 2) {
            lastCandidateSig = "IDLE";
            confirmedJson    = null;
            return buildJson(currentPlatform, detectedMode, heroPos, hero, board,
                             pot, toCall, stack, isHeroTurn, facingAllIn, oppCount, blindBase);
        }

        String sig = hero.get(0) + hero.get(1) + "|" + joinCards(board)
                   + "|" + (isHeroTurn ? "T" : "W")
                   + (facingAllIn ? "A" : (toCall > 0 ? "C" : "X"));
        String fullJson = buildJson(currentPlatform, detectedMode, heroPos, hero, board,
                                    pot, toCall, stack, isHeroTurn, facingAllIn, oppCount, blindBase);

        if (!sig.equals(lastCandidateSig)) {
            lastCandidateSig = sig;
            // A new reading must repeat on the next frame before it is published.
            if (confirmedJson != null) return confirmedJson;
            return "{\"has_table\":true,\"platform\":\"" + currentPlatform + "\",\"hero\":[],\"board\":["
                    + joinCards(board) + "],\"stabilizing\":true}";
        }
        if (lockedHero == null) lockedHero = new ArrayList<>(hero);
        confirmedJson = fullJson;
        return fullJson;
    }

    // ==========================================
    // BIG-BLIND STABILIZER
    // ==========================================
    private double snapBlind(double raw) {
        double[] tiers = {20, 30, 40, 50, 60, 80, 100, 120, 150, 160, 200, 250, 300, 400,
                          500, 600, 800, 1000, 1200, 1600, 2000, 2500, 3000, 4000, 5000, 6000, 8000, 10000, 20000, 50000};
        double best = tiers[0], bestD = 1e9;
        for (double bv : tiers) {
            double d = raw > bv ? raw / bv : bv / raw;
            if (d < bestD) { bestD = d; best = bv; }
        }
        return bestD <= 1.35 ? best : 0;
    }

    private double estimateBigBlind(double pot, double stack, double toCall, int boardCount) {
        double[] tiers = {20, 30, 40, 50, 60, 80, 100, 120, 150, 160, 200, 250, 300, 400,
                          500, 600, 800, 1000, 1200, 1600, 2000, 2500, 3000, 4000, 5000, 6000, 8000, 10000, 20000, 50000};
        double raw;
        if (boardCount == 0 && pot > 0)         raw = pot   / 4.0;
        else if (stack > 0)                     raw = stack / 30.0;
        else if (toCall > 0)                    raw = toCall / 2.5;
        else                                    return 100.0;
        double best = tiers[0], bestD = 1e9;
        for (double bv : tiers) {
            double d = raw > bv ? raw / bv : bv / raw;
            if (d < bestD) { bestD = d; best = bv; }
        }
        return best;
    }

    // ==========================================
    // FELT DETECTION (green + blue felt variants)
    // ==========================================

    private Rect findFeltRect(int[] pixels, int width, int height, boolean blueTable) {
        int blocksW = width / 4;
        int blocksH = height / 4;
        boolean[] grid = new boolean[blocksW * blocksH];
        for (int by = 0; by < blocksH; by++) {
            int yOff = by * 4 * width;
            for (int bx = 0; bx < blocksW; bx++) {
                int c = pixels[bx * 4 + yOff];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8)  & 0xff;
                int b =  c        & 0xff;
                boolean isGreen = (g > 62) && (g - r > 20) && (g - b > 20);
                boolean isBlue  = (b > 62) && (b - r > 22);
                // Darker blue-cyan felt with very little red.
                boolean isLiveBlueFelt = g > 45 && b > 55 && r < 40 && (b + g) > (r * 3);
                grid[by * blocksW + bx] = blueTable ? (isBlue || isLiveBlueFelt) : isGreen;
            }
        }

        // Largest connected felt region with a table-like aspect ratio.
        boolean[] visited = new boolean[blocksW * blocksH];
        int[] queue = new int[blocksW * blocksH];
        int bestCells = 0;
        Rect bestRect = null;
        for (int by = 0; by < blocksH; by++) {
            for (int bx = 0; bx < blocksW; bx++) {
                int idx = by * blocksW + bx;
                if (!grid[idx] || visited[idx]) continue;

                int qH = 0, qT = 0;
                int minBx = bx, maxBx = bx, minBy = by, maxBy = by;
                int cells = 0;
                queue[qT++] = idx;
                visited[idx] = true;
                while (qH < qT) {
                    int cur = queue[qH++];
                    int cy = cur / blocksW, cx = cur % blocksW;
                    cells++;
                    if (cx < minBx) minBx = cx;
                    if (cx > maxBx) maxBx = cx;
                    if (cy < minBy) minBy = cy;
                    if (cy > maxBy) maxBy = cy;
                    if (cy > 0)            { int n = cur - blocksW; if (grid[n] && !visited[n]) { visited[n] = true; queue[qT++] = n; } }
                    if (cy < blocksH - 1)  { int n = cur + blocksW; if (grid[n] && !visited[n]) { visited[n] = true; queue[qT++] = n; } }
                    if (cx > 0)            { int n = cur - 1;       if (grid[n] && !visited[n]) { visited[n] = true; queue[qT++] = n; } }
                    if (cx < blocksW - 1)  { int n = cur + 1;       if (grid[n] && !visited[n]) { visited[n] = true; queue[qT++] = n; } }
                }
                int w = (maxBx - minBx + 1) * 4;
                int h = (maxBy - minBy + 1) * 4;
                if (cells > bestCells && w > h * 1.2f && w < h * 3.8f) {
                    bestCells = cells;
                    bestRect = new Rect(minBx * 4, minBy * 4, (maxBx + 1) * 4, (maxBy + 1) * 4);
                }
            }
        }
        return bestCells >= 180 ? bestRect : null;
    }

    // ==========================================
    // BOARD + HERO CARD EXTRACTION
    // ==========================================

    private List<String> extractBoardCards(int[] pixels, int width,
                                           int x0, int y0, int x1, int y1, int tableWidth) {
        List<String> out = new ArrayList<>();
        int zoneW = x1 - x0;
        int zoneH = y1 - y0;
        if (zoneW < 30 || zoneH < 20) return out;

        boolean[] colHasWhite = new boolean[zoneW];
        int whiteThresh = Math.max(6, (int) (zoneH * 0.34f));
        for (int x = 0; x < zoneW; x++) {
            int count = 0;
            for (int y = 0; y < zoneH; y++) {
                int c = pixels[(y0 + y) * width + x0 + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                if (r > 192 && g > 192 && b > 192) count++;
            }
            colHasWhite[x] = count >= whiteThresh;
        }

        int minCardW = Math.max(14, (int) (tableWidth * 0.055f));
        int maxCardW = Math.max(minCardW + 10, (int) (tableWidth * 0.160f));
        // A white run wider than one card is split into several cards.
        int x = 0;
        while (x < zoneW) {
            while (x < zoneW && !colHasWhite[x]) x++;
            if (x >= zoneW) break;
            int start = x;
            while (x < zoneW && colHasWhite[x]) x++;
            int end = x - 1;
            int runW = end - start + 1;
            if (runW < minCardW) continue;
            if (runW > maxCardW * 5) continue;

            int cards = runW > maxCardW ? Math.max(1, Math.round(runW / (tableWidth * 0.095f))) : 1;
            for (int c = 0; c < cards; c++) {
                int s = x0 + start + (runW * c) / cards;
                int e = x0 + start + (runW * (c + 1)) / cards - 1;
                int w = e - s + 1;
                if (w < minCardW) continue;

                int cardY0 = -1, cardY1 = -1;
                for (int y = y0; y < y1; y++) {
                    int count = 0;
                    for (int xx = s; xx <= e; xx++) {
                        int col = pixels[y * width + xx];
                        int r = (col >> 16) & 0xff;
                        int g = (col >> 8) & 0xff;
                        int b = col & 0xff;
                        if (r > 192 && g > 192 && b > 192) count++;
                    }
                    if (count >= w * 0.35f) {
                        if (cardY0 == -1) cardY0 = y;
                        cardY1 = y;
                    }
                }
                if (cardY0 == -1 || cardY1 - cardY0 < minCardW) continue;

                int cardH = cardY1 - cardY0 + 1;
                String card = readIndexZone(pixels, width, s, cardY0, s + (int) (w * 0.50f), cardY0 + (int) (cardH * 0.64f));
                if (card != null) out.add(card);
            }
        }
        return out;
    }

    private List<String> extractHeroCards(int[] pixels, int width,
                                          int x0, int y0, int x1, int y1, int tableWidth) {
        List<String> out = new ArrayList<>();
        int zoneW = x1 - x0;
        int zoneH = y1 - y0;
        if (zoneW < 24 || zoneH < 20) return out;

        int whiteThresh = Math.max(5, (int) (zoneH * 0.16f));
        int minCardW = Math.max(16, (int) (tableWidth * 0.045f));
        List<int[]> columns = new ArrayList<>();
        int x = 0;
        while (x < zoneW) {
            int start = x;
            if (countWhiteInCol(pixels, width, x0 + x, y0, y1) < whiteThresh) {
                x++;
                continue;
            }
            while (x < zoneW && countWhiteInCol(pixels, width, x0 + x, y0, y1) >= whiteThresh) x++;
            int end = x - 1;
            if (end - start + 1 >= minCardW) columns.add(new int[]{x0 + start, x0 + end});
        }

        // A single or wide enough white run holds both overlapping hole cards;
        // otherwise the first two separate runs are read as one card each.
        int[] widest = null;
        int widestW = 0;
        for (int[] run : columns) if (run[1] - run[0] + 1 > widestW) {
            widest = run;
            widestW = run[1] - run[0] + 1;
        }
        if (widest != null && (columns.size() == 1 || widestW >= (int) (tableWidth * 0.095f))) {
            int[] cardY = findWhiteYBounds(pixels, width, widest[0], widest[1], y0, y1);
            if (cardY == null || widestW < 26 || cardY[1] - cardY[0] + 1 < 20) return out;
            int overlapLeftW = (int) (widestW * 0.42f);
            int[] left = findWhiteYBounds(pixels, width, widest[0], widest[0] + overlapLeftW, y0, y1);
            int[] right = findWhiteYBounds(pixels, width, widest[0] + (int) (widestW * 0.44f), widest[1], y0, y1);
            if (left == null) left = cardY;
            if (right == null) right = cardY;
            int leftH = left[1] - left[0] + 1;
            int rightH = right[1] - right[0] + 1;

            String leftCard = readIndexZone(pixels, width, widest[0] + (int) (widestW * 0.02f),
                    left[0], widest[0] + overlapLeftW,
                    Math.min(y1, left[0] + (int) (leftH * 0.84f)));
            String rightCard = readIndexZone(pixels, width, widest[0] + overlapLeftW,
                    right[0], widest[0] + (int) (widestW * 0.84f),
                    Math.min(y1, right[0] + (int) (rightH * 0.84f)));
            if (leftCard != null) out.add(leftCard);
            if (rightCard != null) out.add(rightCard);
            return out;
        }

        if (columns.size() < 2) return out;
        for (int i = 0; i < 2; i++) {
            int cx0 = columns.get(i)[0];
            int cx1 = columns.get(i)[1];
            int[] y = findWhiteYBounds(pixels, width, cx0, cx1, y0, y1);
            if (y == null) continue;
            String card = readIndexZone(pixels, width, cx0, y[0],
                    cx0 + (int) ((cx1 - cx0 + 1) * 0.52f),
                    y[0] + (int) ((y[1] - y[0] + 1) * 0.68f));
            if (card != null) out.add(card);
        }
        return out;
    }

    private int countWhiteInCol(int[] pixels, int width, int x, int y0, int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            int c = pixels[y * width + x];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            if (r > 190 && g > 190 && b > 190) count++;
        }
        return count;
    }

    private int[] findWhiteYBounds(int[] pixels, int width,
                                   int x0, int x1, int y0, int y1) {
        int top = -1, bottom = -1;
        float threshold = Math.max(4f, (x1 - x0 + 1) * 0.25f);
        for (int y = y0; y < y1; y++) {
            int count = 0;
            for (int x = x0; x <= x1; x++) {
                int c = pixels[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                if (r > 190 && g > 190 && b > 190) count++;
            }
            if (count >= threshold) {
                if (top == -1) top = y;
                bottom = y;
            }
        }
        return top == -1 || bottom - top < 16 ? null : new int[]{top, bottom};
    }

    private String readIndexZone(int[] pixels, int width,
                                 int x0, int y0, int x1, int y1) {
        int zoneW = x1 - x0;
        int zoneH = y1 - y0;
        if (zoneW < 8 || zoneH < 14) return null;

        // The zone must be mostly bright card face. The background level is
        // the gray value below which 85% of the zone's pixels fall.
        boolean[] ink = new boolean[zoneW * zoneH];
        float[] sampleScores = new float[zoneW * zoneH];
        int[] hist = new int[256];
        int brightSamples = 0;
        for (int y = 0; y < zoneH; y++) {
            int row = (y0 + y) * width + x0;
            for (int x = 0; x < zoneW; x++) {
                int c = pixels[row + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                int gray = (r + g + b) / 3;
                hist[gray]++;
                if (gray > 180) brightSamples++;
            }
        }
        if (brightSamples < zoneW * zoneH * 0.35f) return null;
        int seen = 0;
        int bgCut = 235;
        int target = (int) (zoneW * zoneH * 0.85f);
        for (int v = 0; v < 256; v++) {
            seen += hist[v];
            if (seen >= target) {
                bgCut = v;
                break;
            }
        }
        int foregroundLuma = Math.max(120, bgCut - 48);
        int colorInkLuma = Math.max(150, bgCut - 15);
        for (int y = 0; y < zoneH; y++) {
            int row = (y0 + y) * width + x0;
            for (int x = 0; x < zoneW; x++) {
                if (x < 2 || y < 2) continue;
                int c = pixels[row + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                int gray = (r + g + b) / 3;
                int max = Math.max(r, Math.max(g, b));
                int min = Math.min(r, Math.min(g, b));
                // Ink is dark, or colored and somewhat darker than the background.
                ink[y * zoneW + x] = gray < foregroundLuma
                        || ((max - min) > 35 && gray < colorInkLuma);
                // Grayscale score: darkness of the darkest channel relative to the background.
                sampleScores[y * zoneW + x] = Math.max(0f, Math.min(1f, (bgCut - min) / 145f));
            }
        }

        // Clear edge columns that are inked over most of their height; these
        // are card borders rather than glyph strokes.
        int frameLimit = Math.min(6, (int) (zoneW * 0.14f));
        for (int x = 2; x < frameLimit; x++) {
            int count = 0;
            for (int y = 2; y < zoneH; y++) if (ink[y * zoneW + x]) count++;
            if (count > zoneH * 0.68f) {
                for (int y = 2; y < zoneH; y++) ink[y * zoneW + x] = false;
            }
        }
        for (int x = Math.max(frameLimit, zoneW - frameLimit); x < zoneW; x++) {
            int count = 0;
            for (int y = 2; y < zoneH; y++) if (ink[y * zoneW + x]) count++;
            if (count > zoneH * 0.68f) {
                for (int y = 2; y < zoneH; y++) ink[y * zoneW + x] = false;
            }
        }

        int[] rowInk = new int[zoneH];
        for (int y = 0; y < zoneH; y++) {
            int count = 0;
            for (int x = 0; x < zoneW; x++) if (ink[y * zoneW + x]) count++;
            rowInk[y] = count;
        }

        // Minimum ink pixels for a row to belong to a glyph band.
        int minRowInk = zoneW >= 20 ? 2 : 1;

        List<int[]> runs = new ArrayList<>();
        int y = 0;
        while (y < zoneH) {
            while (y < zoneH && rowInk[y] < minRowInk) y++;
            if (y >= zoneH) break;
            int start = y;
            while (y < zoneH && rowInk[y] >= minRowInk) y++;
            if (y - start >= 5) runs.add(new int[]{start, y - 1});
        }
        // If rank and suit merged into one tall band, split it at its
        // thinnest row in the middle part.
        if (runs.size() == 1 && runs.get(0)[1] - runs.get(0)[0] + 1 >= 16) {
            int a = runs.get(0)[0], b = runs.get(0)[1];
            int h = b - a + 1;
            int bestRow = -1;
            int bestRowInk = Integer.MAX_VALUE;
            for (int row = a + (int) (h * 0.36f); row <= a + (int) (h * 0.68f); row++) {
                if (rowInk[row] < bestRowInk) {
                    bestRowInk = rowInk[row];
                    bestRow = row;
                }
            }
            if (bestRow > a + 4 && b - bestRow >= 5) {
                runs.clear();
                runs.add(new int[]{a, bestRow - 1});
                runs.add(new int[]{bestRow + 1, b});
            }
        }
        if (runs.size() < 2) return null;

        // First band is the rank, second the suit; the suit is searched in a
        // window centered under the rank.
        int rankY0 = runs.get(0)[0], rankY1 = runs.get(0)[1];
        int suitY0 = runs.get(1)[0], suitY1 = runs.get(1)[1];
        int rankX0 = zoneW, rankX1 = -1;
        for (int yy = rankY0; yy <= rankY1; yy++) {
            for (int x = 0; x < zoneW; x++) {
                if (ink[yy * zoneW + x]) {
                    if (x < rankX0) rankX0 = x;
                    if (x > rankX1) rankX1 = x;
                }
            }
        }
        int rankCx = (rankX0 + rankX1) / 2;
        int suitHalf = (int) (zoneW * 0.36f);
        int suitX0 = Math.max(0, rankCx - suitHalf);
        int suitX1 = Math.min(zoneW - 1, rankCx + suitHalf);

        int cx0 = zoneW, cx1 = -1;
        for (int yy = suitY0; yy <= suitY1; yy++) {
            for (int x = suitX0; x <= suitX1; x++) {
                if (ink[yy * zoneW + x]) {
                    if (x < cx0) cx0 = x;
                    if (x > cx1) cx1 = x;
                }
            }
        }
        if (rankX1 - rankX0 < 2 || cx1 - cx0 < 3) return null;

        char rank = classifyRank(ink, sampleScores, zoneW, rankX0, rankY0,
                rankX1 - rankX0 + 1, rankY1 - rankY0 + 1);
        char suit = classifySuit(pixels, width, x0, y0, ink, zoneW, cx0, suitY0,
                cx1 - cx0 + 1, suitY1 - suitY0 + 1);
        return "" + rank + suit;
    }

    private static float[] resampleGrayBilinear(float[] src,
                                                int srcW,
                                                int x0,
                                                int y0,
                                                int w,
                                                int h,
                                                int dstW,
                                                int dstH) {
        float[] out = new float[dstW * dstH];
        for (int y = 0; y < dstH; y++) {
            float sy = y0 + ((y + 0.5f) * h) / dstH - 0.5f;
            int syi = (int) Math.floor(sy);
            int yA = clamp(syi, y0, y0 + h - 1);
            int yB = clamp(yA + 1, y0, y0 + h - 1);
            float fy = Math.max(0f, Math.min(1f, sy - yA));
            for (int x = 0; x < dstW; x++) {
                float sx = x0 + ((x + 0.5f) * w) / dstW - 0.5f;
                int sxi = (int) Math.floor(sx);
                int xA = clamp(sxi, x0, x0 + w - 1);
                int xB = clamp(xA + 1, x0, x0 + w - 1);
                float fx = Math.max(0f, Math.min(1f, sx - xA));
                float top = src[yA * srcW + xA] + (src[yA * srcW + xB] - src[yA * srcW + xA]) * fx;
                float bot = src[yB * srcW + xA] + (src[yB * srcW + xB] - src[yB * srcW + xA]) * fx;
                out[y * dstW + x] = top + (bot - top) * fy;
            }
        }
        return out;
    }

    private char classifyRank(boolean[] ink,
                              float[] sample,
                              int w,
                              int x0,
                              int y0,
                              int rw,
                              int rh) {
        // Two separate column components that are both nearly full height
        // ('1' and '0') mark a ten.
        int topComponents = 0;
        for (int x = 0; x < rw; x++) {
            boolean any = false;
            for (int y = 0; y < rh; y++) {
                if (ink[(y0 + y) * w + x0 + x]) {
                    any = true;
                    break;
                }
            }
            if (!any) continue;
            int end = x;
            while (end < rw) {
                boolean col = false;
                for (int y = 0; y < rh; y++) {
                    if (ink[(y0 + y) * w + x0 + end]) {
                        col = true;
                        break;
                    }
                }
                if (!col) break;
                end++;
            }
            int minY = rh, maxY = -1;
            for (int y = 0; y < rh; y++) {
                for (int xx = x; xx < end; xx++) {
                    if (ink[(y0 + y) * w + x0 + xx]) {
                        if (y < minY) minY = y;
                        if (y > maxY) maxY = y;
                    }
                }
            }
            if (maxY - minY + 1 >= rh * 0.65f) topComponents++;
            x = end - 1;
        }
        if (topComponents >= 2) return 'T';

        // Zero-mean normalized cross-correlation of the resampled grayscale
        // glyph against every template.
        float[] gray = resampleGrayBilinear(sample, w, x0, y0, rw, rh, TMPL_W, TMPL_H);
        double gm = 0.0;
        for (float v : gray) gm += v;
        gm /= gray.length;
        double gn = 0.0;
        for (float v : gray) {
            double d = v - gm;
            gn += d * d;
        }
        gn = Math.sqrt(gn) + 1e-6;

        char best = 'A';
        double bestScore = Double.NEGATIVE_INFINITY;
        // Each template is also tried shifted by up to one pixel in each direction.
        for (Map.Entry<Character, List<float[]>> entry : rankTemplates.entrySet()) {
            double rankBest = Double.NEGATIVE_INFINITY;
            for (float[] template : entry.getValue()) {
                for (int ty = -1; ty <= 1; ty++) {
                    for (int tx = -1; tx <= 1; tx++) {
                        double tm = 0.0;
                        for (int y = 0; y < TMPL_H; y++) {
                            int sy = y + ty;
                            if (sy < 0 || sy >= TMPL_H) continue;
                            for (int x = 0; x < TMPL_W; x++) {
                                int sx = x + tx;
                                if (sx < 0 || sx >= TMPL_W) continue;
                                tm += template[sy * TMPL_W + sx];
                            }
                        }
                        tm /= TMPL_W * TMPL_H;
                        double dot = 0.0, tn = 0.0;
                        for (int y = 0; y < TMPL_H; y++) {
                            int sy = y + ty;
                            for (int x = 0; x < TMPL_W; x++) {
                                int sx = x + tx;
                                float tv = sy >= 0 && sy < TMPL_H && sx >= 0 && sx < TMPL_W
                                        ? template[sy * TMPL_W + sx] : 0f;
                                double tc = tv - tm;
                                dot += (gray[y * TMPL_W + x] - gm) * tc;
                                tn += tc * tc;
                            }
                        }
                        double ncc = dot / ((Math.sqrt(tn) + 1e-6) * gn);
                        if (ncc > rankBest) rankBest = ncc;
                    }
                }
            }
            if (rankBest > bestScore) {
                bestScore = rankBest;
                best = entry.getKey();
            }
        }
        return best;
    }

    // Relative vertical centers of background regions fully enclosed by ink.
    private List<Float> findEnclosedHoleYs(boolean[] ink,
                                           int width,
                                           int height) {
        int total = width * height;
        boolean[] outside = new boolean[total];
        int[] queue = new int[total];
        int tail = 0;
        for (int x = 0; x < width; x++) {
            if (!ink[x] && !outside[x]) {
                outside[x] = true;
                queue[tail++] = x;
            }
            int bottom = (height - 1) * width + x;
            if (!ink[bottom] && !outside[bottom]) {
                outside[bottom] = true;
                queue[tail++] = bottom;
            }
        }
        for (int y = 0; y < height; y++) {
            int left = y * width;
            if (!ink[left] && !outside[left]) {
                outside[left] = true;
                queue[tail++] = left;
            }
            int right = y * width + width - 1;
            if (!ink[right] && !outside[right]) {
                outside[right] = true;
                queue[tail++] = right;
            }
        }
        for (int head = 0; head < tail; head++) {
            int idx = queue[head];
            int x = idx % width;
            int y = idx / width;
            if (y > 0 && !ink[idx - width] && !outside[idx - width]) {
                outside[idx - width] = true;
                queue[tail++] = idx - width;
            }
            if (y < height - 1 && !ink[idx + width] && !outside[idx + width]) {
                outside[idx + width] = true;
                queue[tail++] = idx + width;
            }
            if (x > 0 && !ink[idx - 1] && !outside[idx - 1]) {
                outside[idx - 1] = true;
                queue[tail++] = idx - 1;
            }
            if (x < width - 1 && !ink[idx + 1] && !outside[idx + 1]) {
                outside[idx + 1] = true;
                queue[tail++] = idx + 1;
            }
        }

        List<Float> out = new ArrayList<>();
        for (int start = 0; start < total; start++) {
            if (ink[start] || outside[start]) continue;
            int holeTail = 0;
            int size = 0;
            float sumY = 0f;
            queue[holeTail++] = start;
            outside[start] = true;
            for (int head = 0; head < holeTail; head++) {
                int idx = queue[head];
                int x = idx % width;
                int y = idx / width;
                size++;
                sumY += y;
                if (y > 0 && !ink[idx - width] && !outside[idx - width]) {
                    outside[idx - width] = true;
                    queue[holeTail++] = idx - width;
                }
                if (y < height - 1 && !ink[idx + width] && !outside[idx + width]) {
                    outside[idx + width] = true;
                    queue[holeTail++] = idx + width;
                }
                if (x > 0 && !ink[idx - 1] && !outside[idx - 1]) {
                    outside[idx - 1] = true;
                    queue[holeTail++] = idx - 1;
                }
                if (x < width - 1 && !ink[idx + 1] && !outside[idx + 1]) {
                    outside[idx + 1] = true;
                    queue[holeTail++] = idx + 1;
                }
            }
            if (size >= 3) out.add(sumY / size / height);
        }
        return out;
    }

    private char classifySuit(int[] pixels,
                              int width,
                              int x0,
                              int y0,
                              boolean[] ink,
                              int w,
                              int sx0,
                              int sy0,
                              int sw,
                              int sh) {
        int inkCount = 0;
        int[] widths = new int[sh];
        int maxWidth = 1;
        long sr = 0, sg = 0, sb = 0;
        for (int y = 0; y < sh; y++) {
            int min = -1, max = -1;
            for (int x = 0; x < sw; x++) {
                if (!ink[(sy0 + y) * w + sx0 + x]) continue;
                if (min == -1) min = x;
                max = x;
                int c = pixels[(y0 + sy0 + y) * width + x0 + sx0 + x];
                sr += (c >> 16) & 0xff;
                sg += (c >> 8) & 0xff;
                sb += c & 0xff;
                inkCount++;
            }
            widths[y] = min == -1 ? 0 : max - min + 1;
            if (widths[y] > maxWidth) maxWidth = widths[y];
        }
        if (inkCount == 0) return 's';
        double mr = sr / (double) inkCount;
        double mg = sg / (double) inkCount;
        double mb = sb / (double) inkCount;
        // Blue ink is a diamond, green ink a club.
        if (mb > mr + 35 && mb > mg + 20) return 'd';
        if (mg > mr + 30 && mg > mb + 25) return 'c';
        if (mr > mg + 26 && mr > mb + 26) {
            // Red suit: a heart is wide near the top and carries more ink in
            // its upper half than its lower half.
            int topBand = (int) (sh * 0.15f);
            int midBand = (int) (sh * 0.42f);
            double topWidth = meanRange(widths, topBand, Math.max(topBand + 1, (int) (sh * 0.30f)));
            double midWidth = meanRange(widths, midBand, Math.max(midBand + 1, (int) (sh * 0.58f)));
            double topRatio = topWidth / maxWidth;
            double midRatio = midWidth / maxWidth;
            int topInk = 0, bottomInk = 0;
            for (int y = 0; y < sh; y++) {
                for (int x = 0; x < sw; x++) {
                    if (!ink[(sy0 + y) * w + sx0 + x]) continue;
                    if (y < sh / 2) topInk++;
                    else bottomInk++;
                }
            }
            double topToBottomInk = topInk / (double) Math.max(1, bottomInk);
            return topRatio > midRatio * 0.62 && topToBottomInk > 1.04 || topToBottomInk > 1.16 ? 'h' : 'd';
        }
        int topBand = (int) (sh * 0.12f);
        int midBand = (int) (sh * 0.30f);
        double topWidth = meanRange(widths, topBand, Math.max(topBand + 1, (int) (sh * 0.26f)));
        double midWidth = minRange(widths, midBand, Math.max(midBand + 1, (int) (sh * 0.48f)));
        double topRatio = topWidth / maxWidth;
        double midRatio = midWidth / maxWidth;
        // Black suit: a wide top or a clear narrowing in the middle band reads
        // as a club, otherwise a spade.
        return topRatio > 0.44 || midRatio < topRatio * 0.88 ? 'c' : 's';
    }

    // ==========================================
    // DEALER-BUTTON POSITION DETECTOR
    // ==========================================
    private String detectDealerPosition(int[] pixels, int width,
                                        int fx0, int fy0, int fx1, int fy1) {
        int fW  = fx1 - fx0;
        int fH  = fy1 - fy0;
        int gW  = Math.max(1, fW / 2);
        int gH  = Math.max(1, fH / 2);
        boolean[] grid = new boolean[gW * gH];
        for (int gy = 0; gy < gH; gy++) {
            int y = gy * 2;
            int off = (fy0 + y) * width + fx0;
            for (int gx = 0; gx < gW; gx++) {
                int x = gx * 2;
                // Skip the pot label area above the board.
                if (x > fW * 0.30f && x < fW * 0.70f &&
                    y > fH * 0.12f && y < fH * 0.30f) continue;

                int c = pixels[off + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8)  & 0xff;
                int b =  c        & 0xff;
                grid[gy * gW + gx] = r > 195 && g > 165 && b < 85 && r - b > 120;
            }
        }

        boolean[] visited = new boolean[gW * gH];
        int[] queue = new int[gW * gH];
        double buttonX = -1, buttonY = -1;
        int bestCells = 0;
        int minButtonCells = Math.max(4, (int) (fW * 0.014f / 2));
        int maxButtonCells = Math.max(minButtonCells + 6, (int) (fW * 0.055f / 2));
        for (int start = 0; start < grid.length; start++) {
            if (!grid[start] || visited[start]) continue;
            int tail = 0, minGx = start % gW, maxGx = minGx, minGy = start / gW, maxGy = minGy;
            int cells = 0;
            queue[tail++] = start;
            visited[start] = true;
            for (int head = 0; head < tail; head++) {
                int idx = queue[head];
                int gy = idx / gW, gx = idx % gW;
                cells++;
                if (gx < minGx) minGx = gx;
                if (gx > maxGx) maxGx = gx;
                if (gy < minGy) minGy = gy;
                if (gy > maxGy) maxGy = gy;
                if (gy > 0)       { int n = idx - gW; if (grid[n] && !visited[n]) { visited[n] = true; queue[tail++] = n; } }
                if (gy < gH - 1)  { int n = idx + gW; if (grid[n] && !visited[n]) { visited[n] = true; queue[tail++] = n; } }
                if (gx > 0)       { int n = idx - 1;  if (grid[n] && !visited[n]) { visited[n] = true; queue[tail++] = n; } }
                if (gx < gW - 1)  { int n = idx + 1;  if (grid[n] && !visited[n]) { visited[n] = true; queue[tail++] = n; } }
            }
            int blobW = (maxGx - minGx + 1);
            int blobH = (maxGy - minGy + 1);
            double aspect = blobW / (double) Math.max(1, blobH);
            // The dealer button is a roughly round yellow blob of button size;
            // the largest such blob wins.
            if (cells >= 12 &&
                blobW >= minButtonCells && blobW <= maxButtonCells &&
                aspect >= 0.65 && aspect <= 1.50 && cells > bestCells) {
                buttonX = (minGx + maxGx) * 0.5 * 2;
                buttonY = (minGy + maxGy) * 0.5 * 2;
                bestCells = cells;
            }
        }

        if (buttonX < 0) return "BTN";
        // Angle of the button around the felt center decides hero's position.
        double angle = Math.toDegrees(Math.atan2(
                buttonY / fH - 0.5,
                buttonX / fW - 0.5));

        if (angle >= 55 && angle <= 125) return "BTN";
        if (angle > 125 || angle < -160) return "CO";
        if (angle >= -160 && angle < -110) return "HJ";
        if (angle >= -110 && angle < -65) return "UTG";
        if (angle >= -65 && angle < 0)    return "BB";
        return "SB";
    }

    private static double meanRange(int[] values, int lo, int hi) {
        if (values.length == 0) return 0.0;
        lo = clamp(lo, 0, values.length - 1);
        hi = clamp(hi, lo + 1, values.length);
        long sum = 0;
        for (int i = lo; i < hi; i++) sum += values[i];
        return sum / (double) (hi - lo);
    }

    private static double minRange(int[] values, int lo, int hi) {
        if (values.length == 0) return 0.0;
        lo = clamp(lo, 0, values.length - 1);
        hi = clamp(hi, lo + 1, values.length);
        int result = Integer.MAX_VALUE;
        for (int i = lo; i < hi; i++) result = Math.min(result, values[i]);
        return result;
    }

    // ==========================================
    // OPPONENTS, POT, HERO STACK AND BUTTON OCR
    // ==========================================

    private int countActiveOpponents(int[] pixels, int width, int height,
                                     int fx, int fy, int fW, int fH) {
        // Seat regions as fractions of the felt (x0, x1, y0, y1); a seat
        // counts when it shows enough saturated red.
        float[][] seats = {
            { -0.14f, 0.16f,  0.50f, 0.90f },
            { -0.14f, 0.18f, -0.35f, 0.20f },
            {  0.34f, 0.66f, -0.40f, 0.06f },
            {  0.80f, 1.14f, -0.35f, 0.20f },
            {  0.82f, 1.14f,  0.50f, 0.90f }
        };
        int active = 0;
        int minSat = Math.max(45, (int) (fW * fH * 0.0012f / 4));
        for (float[] seat : seats) {
            int sx0 = clamp((int) (fx + seat[0] * fW), 0, width  - 1);
            int sx1 = clamp((int) (fx + seat[1] * fW), sx0 + 1, width);
            int sy0 = clamp((int) (fy + seat[2] * fH), 0, height - 1);
            int sy1 = clamp((int) (fy + seat[3] * fH), sy0 + 1, height);
            int saturated = 0;
            for (int y = sy0; y < sy1; y += 2) {
                int off = y * width;
                for (int x = sx0; x < sx1; x += 2) {
                    int c = pixels[off + x];
                    int r = (c >> 16) & 0xff;
                    int g = (c >> 8)  & 0xff;
                    int b =  c        & 0xff;
                    if (r > 160 && (r - g) > 65 && (r - b) > 65) saturated++;
                }
            }
            if (saturated >= minSat) active++;
        }
        return Math.max(1, active);
    }

    private double readPotAmount(int[] pixels, int width, int height,
                                 int feltX, int feltY, int fW, int fH) {
        int x0 = clamp((int) (feltX + fW * 0.34f), 0, width  - 1);
        int x1 = clamp((int) (feltX + fW * 0.66f), x0 + 1, width);
        int y0 = clamp((int) (feltY + fH * 0.14f), 0, height - 1);
        int y1 = clamp((int) (feltY + fH * 0.26f), y0 + 1, height);
        int w  = x1 - x0, h = y1 - y0;
        boolean[] mask = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            int off = (y0 + y) * width + x0;
            for (int x = 0; x < w; x++) {
                int c = pixels[off + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8)  & 0xff;
                int b =  c        & 0xff;
                // Yellow pot text.
                mask[y * w + x] = r > 175 && g > 150 && b < 110;
            }
        }
        return ocrDigitsFromMask(mask, w, h, 0);
    }

    private double readHeroStack(int[] pixels, int width, int height,
                                 int feltX, int feltB, int fW, int fH) {
        int x0 = clamp((int) (feltX + fW * 0.38f), 0, width  - 1);
        int x1 = clamp((int) (feltX + fW * 0.62f), x0 + 1, width);
        // Band below the felt's bottom edge, in the hero seat.
        int y0 = clamp((int) (feltB + fH * 0.26f), 0, height - 1);
        int y1 = clamp((int) (feltB + fH * 0.44f), y0 + 1, height);
        int w  = x1 - x0, h = y1 - y0;
        boolean[] mask = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            int off = (y0 + y) * width + x0;
            for (int x = 0; x < w; x++) {
                int c = pixels[off + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8)  & 0xff;
                int b =  c        & 0xff;
                mask[y * w + x] = ((r + g + b) / 3) > 118;
            }
        }
        return ocrDigitsFromMask(mask, w, h, 0);
    }

    // Returns {visible red button count, amount on the second button, amount on the third button}.
    private double[] readActionButtons(int[] pixels, int width, int height,
                                       int feltX, int feltB, int fW, int fH) {
        int x0 = clamp((int) (feltX + fW * 0.40f), 0, width  - 1);
        int x1 = clamp((int) (feltX + fW * 1.24f), x0 + 1, width);
        int y0 = clamp((int) (feltB + fH * 0.02f), 0, height - 1);
        int y1 = clamp((int) (feltB + fH * 0.48f), y0 + 1, height);
        int w  = x1 - x0, h = y1 - y0;
        if (w < 30 || h < 12) return new double[]{0, 0, 0};

        boolean[] redCol = new boolean[w];
        int redTotal = 0;
        for (int x = 0; x < w; x++) {
            int red = 0;
            for (int y = 0; y < h; y++) {
                int c = pixels[(y0 + y) * width + x0 + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8)  & 0xff;
                int b =  c        & 0xff;
                if (r > 155 && (r - g) > 60 && (r - b) > 60) { red++; redTotal++; }
            }
            redCol[x] = red >= h * 0.20f;
        }
        if (redTotal < h * w * 0.04f) return new double[]{0, 0, 0};

        int minLen = Math.max(16, (int) (fW * 0.055f));
        List<int[]> runs = new ArrayList<>();
        int cursor = 0;
        while (cursor < w) {
            while (cursor < w && !redCol[cursor]) cursor++;
            if (cursor >= w) break;
            int runStart = cursor;
            while (cursor < w && redCol[cursor]) cursor++;
            int runEnd = cursor - 1;
            if (runEnd - runStart + 1 >= minLen) runs.add(new int[]{runStart, runEnd});
        }
        if (runs.size() < 2) return new double[]{runs.size(), 0, 0};
        double toCall = readButtonBottomNumber(pixels, width, x0 + runs.get(1)[0], x0 + runs.get(1)[1], y0, y1);
        double raiseTo = runs.size() >= 3
                ? readButtonBottomNumber(pixels, width, x0 + runs.get(2)[0], x0 + runs.get(2)[1], y0, y1)
                : 0;
        return new double[]{runs.size(), toCall, raiseTo};
    }

    private double readButtonBottomNumber(int[] pixels, int width,
                                          int bx0, int bx1, int by0, int by1) {
        int bw = bx1 - bx0 + 1;
        int firstY = -1, lastY = -1;
        for (int y = by0; y < by1; y++) {
            int bright = 0;
            for (int x = bx0; x <= bx1; x++) {
                int c = pixels[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                if (r > 165 && (r - g) > 70 && (r - b) > 70) bright++;
            }
            if (bright >= bw * 0.35f) {
                if (firstY == -1) firstY = y;
                lastY = y;
            }
        }
        if (firstY == -1 || lastY - firstY < 10) return 0;

        // The amount is the white text in the lower half of the button.
        int labelEnd = firstY + (int) ((lastY - firstY) * 0.50f);
        int digitH = lastY - labelEnd + 1;
        if (bw < 12 || digitH < 6) return 0;
        boolean[] mask = new boolean[bw * digitH];
        for (int y = 0; y < digitH; y++) {
            int off = (labelEnd + y) * width + bx0;
            for (int x = 0; x < bw; x++) {
                int c = pixels[off + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                if (r > 195 && g > 185 && b > 185) mask[y * bw + x] = true;
            }
        }
        return ocrDigitsFromMask(mask, bw, digitH, 0);
    }

    private double ocrDigitsFromMask(boolean[] mask, int w, int h, double fallback) {
        int minY = h, maxY = -1, ink = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!mask[y * w + x]) continue;
                ink++;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }
        int glyphH = maxY - minY + 1;
        if (ink < 8 || glyphH < 5) return fallback;

        // Column runs wider than one digit are split into cells of about one
        // digit width; each cell is matched against the digit templates.
        float glyphAdvance = Math.max(3.5f, glyphH * 0.62f);
        class Dig { int x0, x1; char c; Dig(int a, int b, char d) { x0 = a; x1 = b; c = d; } }
        List<Dig> digits = new ArrayList<>();
        int x = 0;
        while (x < w) {
            while (x < w) {
                boolean any = false;
                for (int y = minY; y <= maxY; y++) if (mask[y * w + x]) { any = true; break; }
                if (any) break;
                x++;
            }
            if (x >= w) break;
            int start = x;
            while (x < w) {
                boolean any = false;
                for (int y = minY; y <= maxY; y++) if (mask[y * w + x]) { any = true; break; }
                if (!any) break;
                x++;
            }
            int runW = x - start;
            int localMinY = maxY, localMaxY = minY;
            for (int yy = minY; yy <= maxY; yy++)
                for (int xx = start; xx < x; xx++)
                    if (mask[yy * w + xx]) {
                        if (yy < localMinY) localMinY = yy;
                        if (yy > localMaxY) localMaxY = yy;
                    }
            int rowH = localMaxY - localMinY + 1;
            // Short runs such as punctuation are not digits.
            if (rowH < glyphH * 0.55f) continue;
            int pieces = Math.max(1, Math.round(runW / glyphAdvance));
            if (pieces > 5) continue;
            for (int p = 0; p < pieces; p++) {
                int cx0 = start + (runW * p) / pieces;
                int cx1 = Math.max(cx0 + 1, start + (runW * (p + 1)) / pieces) - 1;
                boolean[] cell = resampleMask(mask, w, cx0, localMinY, cx1 - cx0 + 1, rowH, DIG_W, DIG_H);
                char best = '0';
                double bestScore = -1;
                for (Map.Entry<Character, List<boolean[]>> entry : digitTemplates.entrySet()) {
                    for (boolean[] t : entry.getValue()) {
                        int same = 0;
                        for (int i = 0; i < cell.length; i++) if (cell[i] == t[i]) same++;
                        double score = same / (double) cell.length;
                        if (score > bestScore) { bestScore = score; best = entry.getKey(); }
                    }
                }
                digits.add(new Dig(cx0, cx1, best));
            }
        }
        if (digits.isEmpty()) return fallback;
        // A wide gap starts a new number; only the last number is kept.
        float joinGap = Math.max(4f, glyphH * 0.95f);
        StringBuilder sb = new StringBuilder();
        sb.append(digits.get(0).c);
        for (int i = 1; i < digits.size(); i++) {
            if (digits.get(i).x0 - digits.get(i - 1).x1 > joinGap) sb.setLength(0);
            sb.append(digits.get(i).c);
        }
        String numStr = sb.toString();
        // Reject implausibly long numbers.
        if (numStr.length() > 7) return fallback;
        try { return Double.parseDouble(numStr); } catch (Exception e) { return fallback; }
    }

    // Box-filter resample of a mask region; a cell is set when at least half of its source pixels are set.
    private static boolean[] resampleMask(boolean[] src, int srcW, int sx0, int sy0, int sw, int sh, int dstW, int dstH) {
        boolean[] out = new boolean[dstW * dstH];
        for (int dy = 0; dy < dstH; dy++) {
            int yA = Math.max(sy0, (int) Math.floor(sy0 + dy * sh / (float) dstH));
            int yB = Math.min(sy0 + sh - 1, (int) Math.ceil(sy0 + (dy + 1) * sh / (float) dstH));
            for (int dx = 0; dx < dstW; dx++) {
                int xA = Math.max(sx0, (int) Math.floor(sx0 + dx * sw / (float) dstW));
                int xB = Math.min(sx0 + sw - 1, (int) Math.ceil(sx0 + (dx + 1) * sw / (float) dstW));
                int on = 0, total = 0;
                for (int yy = yA; yy <= yB; yy++) {
                    int off = yy * srcW;
                    for (int xx = xA; xx <= xB; xx++) { total++; if (src[off + xx]) on++; }
                }
                out[dy * dstW + dx] = total > 0 && on * 2 >= total;
            }
        }
        return out;
    }

    // ==========================================
    // UTILITIES
    // ==========================================
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    private static double round1(double v) { return Math.round(v * 10.0) / 10.0; }

    private static String joinCards(List<String> cards) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cards.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(cards.get(i)).append('"');
        }
        return sb.toString();
    }

    private static String buildJson(String platform, String mode, String pos,
                                    List<String> hero, List<String> board,
                                    double pot, double toCall, double stack,
                                    boolean isHeroTurn, boolean facingAllIn,
                                    int activeOpps, double blindSize) {
        return "{\"has_table\":true,"
             + "\"platform\":\"" + platform + "\","
             + "\"detected_mode\":\"" + mode + "\","
             + "\"pos\":\"" + pos + "\","
             + "\"hero\":[" + joinCards(hero) + "],"
             + "\"board\":[" + joinCards(board) + "],"
             + "\"pot\":" + pot + ","
             + "\"to_call\":" + toCall + ","
             + "\"stack\":" + stack + ","
             + "\"is_hero_turn\":" + isHeroTurn + ","
             + "\"facing_all_in\":" + facingAllIn + ","
             + "\"active_opponents\":" + activeOpps + ","
             + "\"bb_size\":" + blindSize
             + "}";
    }
}
