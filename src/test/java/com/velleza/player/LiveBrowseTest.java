/*
 * Drives the live TV screen on a 1280×1000 dp display, so its category list and channel list both
 * lay out rows at once. Rows are tapped through the lists' own item and long clicks. The tests
 * cover category loading, playing and coming back, channel numbers typed on the remote, favourite
 * channels, hidden and PIN-locked categories, the guide, the preferred quality, and dropping a
 * late reply. Some tests act while holding the lock on the server's data, to reach the screen
 * before its category load completes.
 */
package com.velleza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The large screen qualifier lets the rows of both lists be laid out, so tapRow can find them
 * among the lists' children.
 */
@org.robolectric.annotation.Config(qualifiers = "w1280dp-h1000dp")
/** Issue 6: live TV browsing, from the home screen's "TV AO VIVO". */
public class LiveBrowseTest extends AppTest {
    private void openLive() {
        startAtHome();
        click("TV AO VIVO");
        // Agora: shows once the first category's channels and their EPG line have loaded.
        waitFor("Agora: ");
    }

    private String playing() {
        return activity.player.getCurrentMediaItem().mediaId;
    }

    private String channelName(int index) {
        return ((MainActivity.MediaItem) activity.categoryList.get(index)).name;
    }

    /** A tap on a visible row of the category list or the channel list (its item click or long click). */
    private boolean tapRow(String part, boolean longPress) {
        waitFor(part);
        // Searches only laid-out children, so the row must be on screen; its position comes from
        // the view, so scrolling is accounted for.
        for (AdapterView<?> list : new AdapterView<?>[] {activity.categoryPicker, activity.contentAdapterView}) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (find(row, part) == null) continue;
                int position = list.getPositionForView(row);
                // A long press goes through the row's own long click; a tap goes through the
                // list's item click with the row's position and id. The returned flag tells
                // whether something handled it.
                boolean used = longPress ? row.performLongClick()
                        : list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle();
                return used;
            }
        }
        throw new AssertionError("no row " + part);
    }

    @Test
    public void categoriesAndNumberedChannelsWithEpgThenPlayAndBackToThePreview() {
        openLive();
        for (String category : new String[] {"Abertos", "Esportes", "Notícias", "Adultos XXX"}) assertNotNull(find(category));
        // categoryList holds the channels of the open category, seven for Abertos.
        assertEquals(7, activity.categoryList.size());
        assertNotNull(find("📺 Abertos"));
        // The first category's channels are requested by its category id.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("action=get_live_streams&category_id=1")));
        // Another category opens from the list; after the player it is the one reselected.
        tapRow("Esportes", false);
        waitFor("SporTV HD");
        tapRow("ESPN HD", false);
        assertTrue(activity.playerActive);
        assertTrue(playing().endsWith("/live/demo/demo123/202.ts"));
        // Playing from the list makes the player's channel list the same object as the screen's
        // list.
        assertSame(activity.categoryList, activity.channelList);
        key(KeyEvent.KEYCODE_BACK);
        // Back returns to the preview with the playing channel marked, its EPG shown and its
        // category reselected, while playback goes on.
        waitFor("🔴 ESPN HD");
        waitFor("🗓 Agora: ");
        waitFor("📺 Esportes");
        assertFalse(activity.playerActive);
        assertTrue(activity.player.isPlaying());
        assertTrue(playing().endsWith("/202.ts"));
    }

    @Test
    public void channelNumbersTypedOnTheRemote() {
        openLive();
        // Digit 3 shows Canal 3, and 1.8 s later the third channel's stream 103 plays.
        key(KeyEvent.KEYCODE_3);
        waitFor("📺 Canal 3");
        advance(1800);
        assertTrue(playing().endsWith("/103.ts"));
        key(KeyEvent.KEYCODE_BACK);
        waitFor("🔴 Globo FHD");
        // Past the list's end: a message, nothing played.
        key(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_2);
        waitFor("📺 Canal 12");
        advance(1800);
        assertEquals("Canal 12 não existe nesta lista", lastToast());
        key(KeyEvent.KEYCODE_0);
        advance(1800);
        assertEquals("Canal 0 não existe nesta lista", lastToast());
        // A fifth digit starts a new number; the jump waits 1.8 s after the last digit.
        for (int code : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5}) key(code);
        waitFor("📺 Canal 5");
        // advance counts from the fifth digit: 1500 ms falls short of the delay, and 300 ms more
        // reaches 1.8 s and plays channel 5.
        advance(1500);
        assertTrue(playing().endsWith("/103.ts"));
        advance(300);
        assertTrue(playing().endsWith("/105.ts"));
    }

    @Test
    public void longPressFavouritesAChannelWhichThenComesFirst() {
        openLive();
        // The long press is handled, and the channel is starred and added to favourites.
        assertTrue(tapRow("Band SD", true));
        assertEquals("⭐ Adicionado aos favoritos: Band SD", lastToast());
        waitFor("⭐ Band SD");
        // Leaving Abertos for another category and coming back reloads it with the favourite
        // first.
        tapRow("Esportes", false);
        waitFor("SporTV HD");
        tapRow("Abertos", false);
        waitFor("⭐ Band SD");
        assertEquals("Band SD", channelName(0));
        assertEquals("Globo SD", channelName(1));
        // Numbers follow the new order: Globo SD, now at index 1, is channel 2.
        assertEquals(2, ((MainActivity.MediaItem) activity.categoryList.get(1)).number);
        // A second long press removes the favourite and its star.
        tapRow("⭐ Band SD", true);
        waitGone("⭐ Band SD");
    }

    @Test
    public void hideAndUnhideCategories() {
        startAtHome();
        click("🎬 FILMES");
        waitFor("🎬 ✨ Recém-adicionados");
        synchronized (server.data()) {
            // Only the movies' synthetic row is open while the live categories load.
            click("📺  TV ao vivo");
            click("🙈 Ocultar categoria");
            // With no real category open yet, the hide button only asks for one.
            assertEquals("Escolhe uma categoria pra ocultar 🙈", lastToast());
        }
        waitFor("Agora: ");
        click("🙈 Ocultar categoria");
        waitFor("Ocultar categoria?");
        // Confirming hides Abertos; the list then opens on Esportes and adds a synthetic
        // hidden-categories row.
        click("🙈 Ocultar \"Abertos\"");
        assertEquals("Categoria ocultada 🙈", lastToast());
        waitFor("📺 Esportes");
        assertNull(find("Abertos"));
        // The synthetic row can't be hidden by a long press; a real one asks first.
        assertFalse(tapRow("🙈 Categorias ocultas", true));
        assertTrue(tapRow("Notícias", true));
        waitFor("Ocultar \"Notícias\"");
        click("Cancelar");
        assertNotNull(find("Notícias"));
        // The hidden-categories row offers each hidden category back; once none is hidden, the row
        // goes.
        tapRow("🙈 Categorias ocultas", false);
        click("👀 Reexibir: Abertos");
        assertEquals("Categoria reexibida 👀", lastToast());
        waitFor("Abertos");
        assertNull(find("Categorias ocultas"));
    }

    @Test
    public void adultCategoriesAndChannelsNeedThePin() throws Exception {
        // A channel added to category 1 stays out of the list, which stays at seven, until the PIN
        // is entered; then it is counted as the eighth.
        JSONObject adult = new JSONObject().put("id", "108").put("cat", "1").put("name", "Show Adulto").put("epg", new org.json.JSONArray());
        server.data().getJSONObject("live").getJSONArray("streams").put(adult);
        startAtHome();
        // Saving a PIN hash for 4321 locks adult content, so Adultos XXX and the added channel are
        // hidden.
        activity.savePinHash("4321");
        click("TV AO VIVO");
        waitFor("Agora: ");
        assertNull(find("Adultos XXX"));
        assertEquals(7, activity.categoryList.size());
        assertNull(find("Show Adulto"));
        tapRow("🔒 Conteúdo adulto (PIN)", false);
        type("PIN de 4", "1234");
        click("Confirmar");
        assertEquals("PIN incorreto ❌", lastToast());
        tapRow("🔒 Conteúdo adulto (PIN)", false);
        activity.onBackPressed();   // Back closes the PIN dialog, not the screen, and it opens again
        assertNull(find("PIN de 4"));
        tapRow("🔒 Conteúdo adulto (PIN)", false);
        type("PIN de 4", "4321");
        click("Confirmar");
        assertEquals("Conteúdo adulto liberado 🔓", lastToast());
        waitFor("Adultos XXX");
        waitFor("Show Adulto");
        assertEquals(8, activity.categoryList.size());
    }

    @Test
    public void guideOfTheLoadedChannelsNeedsACategory() {
        startAtHome();
        // While the server's data is held, no channels have loaded, so the guide only asks for a
        // category.
        synchronized (server.data()) {
            click("TV AO VIVO");
            click("🗓 Guia de programação");
            assertEquals("Escolhe uma categoria primeiro 📺", lastToast());
        }
        waitFor("Agora: ");
        click("🗓 Guia de programação");
        waitFor("Horários quando o servidor fornece EPG");
        // The guide lists the open category's channels, each numbered.
        waitFor("2  •  Globo HD");
        key(KeyEvent.KEYCODE_BACK);
        waitFor("🙈 Ocultar categoria");
    }

    @Test
    public void preferredQualityPlaysTheChannelsVariant() {
        // With FHD preferred, Globo SD plays stream 103, the Globo FHD channel; SBT HD plays its
        // own 104.
        context().getSharedPreferences("ui", 0).edit().putString("qualidade", "FHD").commit();
        openLive();
        tapRow("Globo SD", false);
        assertTrue(playing().endsWith("/103.ts"));
        key(KeyEvent.KEYCODE_BACK);
        tapRow("SBT HD", false);
        assertTrue(playing().endsWith("/104.ts"));
    }

    @Test
    public void aLateReplyForAnOlderCategoryIsDropped() {
        openLive();
        // Taps Esportes and then Notícias while the server's data is held, and waits until the
        // Notícias request (category_id=3) has arrived.
        synchronized (server.data()) {
            tapRow("Esportes", false);
            tapRow("Notícias", false);
            long end = System.currentTimeMillis() + 5000;
            while (server.requests().stream().noneMatch(r -> r.contains("category_id=3")) && System.currentTimeMillis() < end) sleep(20);
        }
        waitFor("CNN Brasil HD");
        waitBackground();
        // The reply for the older Esportes tap is dropped: its channel never shows, and the list
        // holds Notícias' two channels.
        assertNull(find("SporTV HD"));
        assertEquals(2, activity.categoryList.size());
    }
}
