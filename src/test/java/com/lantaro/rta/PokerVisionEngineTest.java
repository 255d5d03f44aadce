/*
 * Feeds drawn table screens to one PokerVisionEngine per test and checks its JSON. JUnit makes a
 * new test instance for each method, so state carried between calls, such as a stabilizing
 * reading, held hero cards or a locked big blind, lives only within one test. Most checks use
 * read(), which analyzes the same frame twice and so gets the published reading instead of the
 * stabilizing one.
 */
package com.lantaro.rta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PokerVisionEngineTest {
    private static final String NO_TABLE = "{\"has_table\":false}";
    private final PokerVisionEngine engine = new PokerVisionEngine();

    private static TableScreens green() {
        return new TableScreens(TableScreens.GREEN);
    }

    /** The published reading: a new reading is published when the next frame repeats it. */
    private String read(TableScreens screen) {
        engine.analyzeBitmap(screen.bitmap);
        return engine.analyzeBitmap(screen.bitmap);
    }

    private static void assertHas(String json, String... parts) {
        for (String part : parts) assertTrue(json, json.contains(part));
    }

    @Test public void noTableGivesHasTableFalseAndResetsTheState() {
        TableScreens table = green().hero("Ah", "Kd").board("Qs", "7c", "2d");
        read(table);
        // null, a small bitmap and a blank full-size frame all give no table, and the same table
        // afterwards starts again as stabilizing, so losing the table resets the state.
        assertEquals(NO_TABLE, engine.analyzeBitmap(null));
        assertEquals(NO_TABLE, engine.analyzeBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(NO_TABLE, engine.analyzeBitmap(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
        assertHas(engine.analyzeBitmap(table.bitmap), "\"stabilizing\":true");
    }

    @Test public void feltColourNamesThePlatform() {
        assertHas(read(green().hero("Ah", "Kd")), "\"platform\":\"Natural8\"");
        assertHas(read(new TableScreens(TableScreens.BLUE).hero("Ah", "Kd")), "\"platform\":\"Stake.com\"");
    }

    @Test public void readsHeroCardsAndBoardsOfThreeFourAndFive() {
        assertHas(read(green().hero("Ah", "Td").board("Qs", "7c", "2d")),
                "\"hero\":[\"Ah\",\"Td\"],\"board\":[\"Qs\",\"7c\",\"2d\"]");
        // The T rank is drawn as 10 but reported as T.
        assertHas(read(green().hero("Ah", "Td").board("Qs", "7c", "2d", "Tc")),
                "\"board\":[\"Qs\",\"7c\",\"2d\",\"Tc\"]");
        assertHas(read(green().hero("9s", "8h").board("Kd", "Jc", "6h", "5s", "4d")),
                "\"hero\":[\"9s\",\"8h\"],\"board\":[\"Kd\",\"Jc\",\"6h\",\"5s\",\"4d\"]");
    }

    @Test public void readsOverlappingHeroCardsAndTwoColourSuitShapes() {
        assertHas(read(green().heroOverlapping("Ah", "Kd")), "\"hero\":[\"Ah\",\"Kd\"]");
        assertHas(read(green().twoColour().hero("Qh", "3s").board("Kd", "Jc", "4d")),
                "\"hero\":[\"Qh\",\"3s\"],\"board\":[\"Kd\",\"Jc\",\"4d\"]");
    }

    @Test public void twoBoardCardsAreOcclusion() {
        // Two board cards read as no board; once a flop is confirmed, a two-card frame returns the
        // confirmed reading unchanged.
        assertHas(read(green().hero("Ah", "Kd").board("Qs", "7c")), "\"board\":[]");
        String confirmed = read(green().hero("Ah", "Kd").board("Qs", "7c", "2d"));
        assertEquals(confirmed, engine.analyzeBitmap(green().hero("Ah", "Kd").board("Qs", "7c").bitmap));
    }

    @Test public void dealerButtonAngleGivesThePosition() {
        assertHas(read(green().hero("Ah", "Kd")), "\"pos\":\"BTN\"");
        // Dealer spots as felt fractions: bottom centre, left low, left high, top, right high,
        // right low; a screen with no dealer button reads BTN.
        float[][] at = {{0.5f, 0.85f}, {0.1f, 0.7f}, {0.1f, 0.3f}, {0.5f, 0.08f}, {0.9f, 0.3f}, {0.9f, 0.7f}};
        String[] pos = {"BTN", "CO", "HJ", "UTG", "BB", "SB"};
        for (int i = 0; i < at.length; i++) {
            assertHas(read(green().hero("Ah", "Kd").dealer(at[i][0], at[i][1])), "\"pos\":\"" + pos[i] + "\"");
        }
    }

    @Test public void cashReadsPotStackToCallAndOpponents() {
        // Cash figures pass through unscaled with bb_size 1.0: pot 40, stack 100, to_call 30
        // rather than 90, and three seat marks give three opponents.
        assertHas(read(green().hero("Ah", "Kd").pot(40).stack(100).buttons(0, 30, 90).seats(3)),
                "\"detected_mode\":\"cash\"", "\"pot\":40.0,\"to_call\":30.0,\"stack\":100.0,\"is_hero_turn\":true,"
                        + "\"facing_all_in\":false,\"active_opponents\":3,\"bb_size\":1.0");
    }

    @Test public void cashDefaultsFiguresThatAreNotRead() {
        // With no pot figure the pot defaults to 2.5 preflop and 6.5 with a flop, the stack to
        // 100, and without buttons it isn't the hero's turn.
        assertHas(read(green().hero("Ah", "Kd")), "\"pot\":2.5,\"to_call\":0.0,\"stack\":100.0,\"is_hero_turn\":false");
        assertHas(read(green().hero("Ah", "Kd").board("Qs", "7c", "2d")), "\"pot\":6.5,");
    }

    @Test public void twoButtonsMeanFacingAllInForTheStack() {
        // Two buttons without figures mean facing all-in, so to_call equals the stack of 40.
        assertHas(read(green().hero("Ah", "Kd").pot(30).stack(40).buttons(0, 0)),
                "\"to_call\":40.0,\"stack\":40.0,\"is_hero_turn\":true,\"facing_all_in\":true");
    }

    @Test public void thirdButtonLocksTheBigBlindForTournamentAmountsUntilTheTableIsLost() {
        // Preflop the third button's 400 gives bb 200, so pot 300/200 = 1.5 and stack 4000/200 =
        // 20; a blank frame loses the table, freeing the lock, and the next hand reads as cash.
        assertHas(read(green().hero("Ah", "Kd").pot(300).stack(4000).buttons(0, 0, 400)),
                "\"detected_mode\":\"tournament\"", "\"pot\":1.5,\"to_call\":0.0,\"stack\":20.0", "\"bb_size\":200.0");
        engine.analyzeBitmap(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        assertHas(read(green().hero("Ah", "Kd").pot(40).stack(100)), "\"detected_mode\":\"cash\"", "\"bb_size\":1.0");
        PokerVisionEngine postflop = new PokerVisionEngine();
        // On the flop the same 400 gives bb 400: pot 2000/400 = 5.0 and stack 8000/400 = 20.
        TableScreens flop = green().hero("Ah", "Kd").board("Qs", "7c", "2d").pot(2000).stack(8000).buttons(0, 0, 400);
        postflop.analyzeBitmap(flop.bitmap);
        assertHas(postflop.analyzeBitmap(flop.bitmap), "\"pot\":5.0,\"to_call\":0.0,\"stack\":20.0", "\"bb_size\":400.0");
    }

    @Test public void tournamentWithoutButtonsEstimatesTheBigBlind() {
        // Without buttons the big blind is estimated at 40: 1200/40 = 30 and 350/40 = 8.75,
        // reported as 8.8.
        assertHas(read(green().hero("Ah", "Kd").board("Qs", "7c", "2d").pot(350).stack(1200)),
                "\"detected_mode\":\"tournament\"", "\"pot\":8.8,", "\"stack\":30.0,", "\"bb_size\":40.0");
    }

    @Test public void newReadingStabilizesThenIsPublished() {
        TableScreens flop = green().hero("Ah", "Kd").board("Qs", "7c", "2d");
        // The first frame of a new reading shows the board but an empty hero while stabilizing.
        assertEquals("{\"has_table\":true,\"platform\":\"Natural8\",\"hero\":[],\"board\":[\"Qs\",\"7c\",\"2d\"],"
                + "\"stabilizing\":true}", engine.analyzeBitmap(flop.bitmap));
        String published = engine.analyzeBitmap(flop.bitmap);
        assertHas(published, "\"hero\":[\"Ah\",\"Kd\"],\"board\":[\"Qs\",\"7c\",\"2d\"]");
        TableScreens turn = green().hero("Ah", "Kd").board("Qs", "7c", "2d", "Tc");
        // The first turn frame still returns the flop reading; its repeat publishes the four-card
        // board.
        assertEquals(published, engine.analyzeBitmap(turn.bitmap));
        assertHas(engine.analyzeBitmap(turn.bitmap), "\"board\":[\"Qs\",\"7c\",\"2d\",\"Tc\"]");
    }

    @Test public void heroCardsHeldThroughTheTurnAndDroppedAfterThreeMisses() {
        read(green().hero("Ah", "Kd").board("Qs", "7c", "2d").buttons(0, 0, 0));
        // A different pair on the same board doesn't replace the held Ah Kd.
        assertHas(read(green().hero("3c", "4c").board("Qs", "7c", "2d").buttons(0, 0, 0)), "\"hero\":[\"Ah\",\"Kd\"]");
        for (int i = 0; i < 4; i++) {
            // Four frames with buttons but no hero cards all keep Ah Kd.
            assertHas(engine.analyzeBitmap(green().board("Qs", "7c", "2d").buttons(0, 0, 0).bitmap), "\"hero\":[\"Ah\",\"Kd\"]");
        }
        TableScreens waiting = green().board("Qs", "7c", "2d");
        // Without buttons as well, three frames still keep them and the fourth drops them.
        for (int i = 0; i < 3; i++) assertHas(engine.analyzeBitmap(waiting.bitmap), "\"hero\":[\"Ah\",\"Kd\"]");
        assertHas(engine.analyzeBitmap(waiting.bitmap), "\"hero\":[]");
    }
}
