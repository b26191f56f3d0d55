/*
 * Checks D-pad and Back handling on a 1280x720dp television configuration by sending key events to
 * the activity and reading which view holds focus afterwards. press() keeps Robolectric's
 * current-focus shadow in step with the real focused view, so the activity's key handling sees the
 * same focus that the assertions read. Focus is described in one of three ways: by a view's text,
 * by a row:index pair for home cards, or by an adapter view plus its selected position. Each test
 * walks a fixed key sequence and asserts the focus after the steps, including the places where
 * movement must stop at an edge.
 */
package com.velleza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Issue 13: remote-control D-pad navigation and Back, on a TV-sized screen. */
@Config(qualifiers = "w1280dp-h720dp-television")
public class RemoteNavTest extends AppTest {
    /**
     * JUnit makes a new instance for each test, so the focus listener is registered once per test.
     */
    private boolean tracking;

    /** A remote key. Robolectric's getCurrentFocus() reads a shadow field, so it is kept on the window's focus. */
    private void press(int keyCode) {
        if (!tracking) {
            tracking = true;
            // Copies every later focus change into the shadow, so focus the app moves between
            // presses is seen as well.
            root().getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> shadowOf(activity).setCurrentFocus(now));
        }
        // Also syncs before each key, which covers focus the test sets directly with requestFocus.
        shadowOf(activity).setCurrentFocus(root().findFocus());
        key(keyCode);
    }

    private View focus() {
        return root().findFocus();
    }

    private String focusText() {
        // Falls back to the view's toString, so a focus that is not text still gives a readable
        // failure message.
        return focus() instanceof TextView ? ((TextView) focus()).getText().toString() : String.valueOf(focus());
    }

    private int selected() {
        // The cast fails unless focus is on an AdapterView, so this is only called where a list or
        // grid should hold focus.
        return ((AdapterView<?>) focus()).getSelectedItemPosition();
    }

    private void assertFocus(View expected, int selection) {
        assertSame(expected, focus());
        assertEquals(selection, selected());
    }

    @Test
    public void sidebarStepsStopsAtTheEndsAndGoesRightToThePane() {
        startAtHome();
        // Home opens with focus on the hero button.
        assertEquals("📺 TV AO VIVO", focusText());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("🏠  Início", focusText());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("🏠  Início", focusText());
        // Six downs walk the sidebar from "Início" to its settings entry.
        for (int i = 0; i < 6; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("⚙  Configurações", focusText());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("⭐  Favoritos", focusText());
        // Left from the sidebar has nowhere to go, so focus stays where it is.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("⭐  Favoritos", focusText());
        // Right from the sidebar returns to the hero button in the pane.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("📺 TV AO VIVO", focusText());
    }

    /** The focused card's row (in home order) and its place in the row. */
    private String card() {
        // indexOf gives -1 when the parent is not a home row, which is how the last step of the
        // home test shows focus has left the rows; for example "1:3" is the fourth card of row 1.
        return activity.rowLayouts.indexOf(focus().getParent()) + ":" + ((android.view.ViewGroup) focus().getParent()).indexOfChild(focus());
    }

    @Test
    public void homeRowsMoveAlongAndToTheNearestCardAboveOrBelow() {
        startAtHome();
        waitFor("Turma do Bairro");
        // Rows: 0 the hero buttons, 1 new movies (8), 2 new series (2), 3 live channels.
        int[] keys = {22, 22, 20, 22, 22, 22, 20, 22, 19, 19, 20, 21, 21};
        // The expected row:index after each key; the final "-1:1" means focus has gone to the
        // sidebar.
        String[] places = {"0:1", "0:1", "1:1", "1:2", "1:3", "1:4", "2:1", "2:1", "1:1", "0:1", "1:1", "1:0", "-1:1"};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            // The step number in the message shows which key broke the walk.
            assertEquals("after key " + i, places[i], card());
        }
        assertEquals("🏠  Início", focusText());
    }

    @Test
    public void categoryListAndPosterGridMoveAndStopAtTheEdges() {
        startAtHome();
        click("🎬  Filmes");
        waitFor("O Casamento do Ano");
        AdapterView<?> categories = activity.categoryPicker;
        AdapterView<?> grid = activity.contentAdapterView;
        // Opening Filmes puts focus on the category list at its first entry.
        assertFocus(categories, 0);
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertFocus(categories, 0);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Moving the selection to position 2 opens that category, whose title is then waited for.
        assertFocus(categories, 2);
        waitFor("🎬 Comédias");
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_UP);
        // Two ups return to position 0 before right moves into the grid.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFocus(grid, 0);
        // Waits for loading to end, so the moves below run on the loaded posters.
        waitGone("Carregando...");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFocus(grid, 1);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertFocus(grid, 7);
        // Down stops at 7 and a further down keeps it there, because the grid's lower edge holds.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertFocus(grid, 7);
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertFocus(grid, 0);
        // Left from the grid returns to the categories at the entry last selected.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFocus(categories, 0);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // A second left leaves for the sidebar entry of the open screen.
        assertEquals("🎬  Filmes", focusText());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The first right goes to the categories and the second goes into the grid, back at
        // position 0.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFocus(grid, 0);
        // Up from the grid's top row reaches the search field.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(focus() instanceof EditText);
        // The search field keeps the keys: the system moves focus out of it (here, to "Buscar").
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(focus() instanceof EditText);
        waitFor("Buscar").requestFocus();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("✕", focusText());
        // "✕" ends the row, so another right keeps focus on it.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("✕", focusText());
        // Two lefts go from "✕" back past the search button to the categories.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(categories, focus());
        waitFor("Buscar").requestFocus();
        // Down from the search row goes into the grid.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(grid, focus());
    }

    @Test
    public void liveListAndTopButtons() {
        startAtHome();
        click("📺  TV ao vivo");
        waitFor("Agora: ");
        AdapterView<?> channels = activity.contentAdapterView;
        // Right from the categories, which hold focus on opening, enters the channel list at 0.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFocus(channels, 0);
        // Right from the categories reloads the open one.
        waitGone("Carregando...");
        // Up at the top of the list stays put.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertFocus(channels, 0);
        // Eight downs leave the selection at position 6, so the list stops at its end instead of
        // wrapping.
        for (int i = 0; i < 8; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertFocus(channels, 6);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(activity.categoryPicker, focus());
        waitFor("🗓 Guia de programação").requestFocus();
        // From the programme guide button, right reaches the hide-category button and goes no
        // further.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("🙈 Ocultar categoria", focusText());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("🙈 Ocultar categoria", focusText());
        // Down from the top buttons goes into the channel list.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(channels, focus());
    }

    @Test
    public void keysRepeatedWithin70MsAreSwallowed() {
        startAtHome();
        // Moves focus to the sidebar first, so that down steps through its entries.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // Sent straight to dispatchKeyEvent instead of press(), so nothing else happens between
        // the two downs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // 69 ms is just under the 70 ms window, so the second down is swallowed and focus moves
        // one entry only.
        advance(69);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("📺  TV ao vivo", focusText());
        // A later down counts again and moves one more entry.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("🎬  Filmes", focusText());
    }

    @Test
    public void backClosesTheOverlayThenGoesUpTheScreensThenLeaves() {
        startAtHome();
        click("⭐  Favoritos");
        // currentScreen holds the short name of the screen on show.
        assertEquals("fav", activity.currentScreen);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("home", activity.currentScreen);
        click("⚙  Configurações");
        assertEquals("account", activity.currentScreen);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("home", activity.currentScreen);
        click("🍿  Séries");
        waitFor("Cidade Dividida");
        AdapterView<?> grid = activity.contentAdapterView;
        // Opens the detail of the first series in the grid.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor("4 episódios");
        // The episode list: stops at its end, left goes to the sidebar and right comes back.
        AdapterView<?> episodes = (AdapterView<?>) activity.categoryPane;
        episodes.requestFocus();
        // Five downs on four episodes stop at the last one, position 3.
        for (int i = 0; i < 5; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertFocus(episodes, 3);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("🍿  Séries", focusText());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(episodes, focus());
        // Back from the series detail returns to the series grid.
        press(KeyEvent.KEYCODE_BACK);
        waitFor("🍿 ✨ Recém-adicionados");
        assertEquals("browse", activity.currentScreen);
        click("📺  TV ao vivo");
        waitFor("Agora: ");
        click("🙈 Ocultar categoria");
        waitFor("Ocultar categoria?");
        // With a confirm dialog open, Back closes only the dialog and leaves the screen as it is.
        press(KeyEvent.KEYCODE_BACK);
        assertNull(find("Ocultar categoria?"));
        assertEquals("browse", activity.currentScreen);
        // Back from browse goes home, and Back from home finishes the activity.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("home", activity.currentScreen);
        assertFalse(activity.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
