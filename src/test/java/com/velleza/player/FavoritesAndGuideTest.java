/*
 * Drives the favourites and programme guide screens against the server the base class starts. The
 * screen's list is read through its adapter, so rows scrolled out of sight still count. Favourites
 * are seeded per profile into shared preferences before start, then opened, played, removed by
 * long press and capped. Guide tests open the guide from live browse, from the player's guide key
 * and from its menu. A further test calls showGuide with channels whose EPG requests go to a local
 * HTTP server; its per-channel replies check the schedule and short EPG line formats.
 */
package com.velleza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Issue 9: the favourites screen and the programme guide screen. */
public class FavoritesAndGuideTest extends AppTest {
    /** The texts of every row or poster of the screen's list, as its adapter draws them. */
    private List<String> rows() {
        // Casts activity.categoryPane to an AdapterView, so it must be the list or grid on show;
        // any other view makes the cast throw.
        AdapterView<?> list = (AdapterView<?>) activity.categoryPane;
        List<String> out = new ArrayList<>();
        // getView with a null convertView builds a fresh row for every position, including ones
        // not laid out, so the whole list is read and not only what is on screen.
        for (int i = 0; i < list.getCount(); i++) out.add(texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    private static String texts(View view) {
        // A TextView yields its text. A group yields its children's texts joined by newlines, with
        // empty ones dropped, so a guide row reads as its title line followed by one line per
        // programme.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> out = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.add(texts(((ViewGroup) view).getChildAt(i)));
        }
        out.removeIf(String::isEmpty);
        return String.join("\n", out);
    }

    /** OK (or a long OK) on the row or poster of the screen's list that shows part. */
    private void pick(String part, boolean longPress) {
        AdapterView<?> list = (AdapterView<?>) activity.categoryPane;
        // Scans from position 0 for the first row containing part. If none does, rows().get runs
        // past the end and throws IndexOutOfBoundsException, which fails the test.
        int position = 0;
        while (!rows().get(position).contains(part)) position++;
        // Calls the list's long-click listener directly, with a null view and the position also
        // used as the id.
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        else list.performItemClick(null, position, position);
        idle();
    }

    private void home() {
        startAtProfiles();
        click("Principal");
        waitFor("Canal +18");
    }

    /**
     * The current item's media id holds the stream path, so the tests check how it ends.
     */
    private String playing() {
        return activity.player.getCurrentMediaItem().mediaId;
    }

    @Test
    public void favouritesOpenEachKindLongPressRemovesAndTheListKeepsTwoHundredPerProfile() {
        // Profile p1 gets one favourite of each kind plus an adult channel, stored as a JSON array
        // under lista_p1 in the favoritos preferences.
        context().getSharedPreferences("favoritos", 0).edit().putString("lista_p1", "["
                + "{\"type\":\"live\",\"id\":\"104\",\"name\":\"SBT HD\"},"
                + "{\"type\":\"movie\",\"id\":\"5002\",\"name\":\"Fuga Perigosa\",\"ext\":\"mkv\"},"
                + "{\"type\":\"series\",\"id\":\"7002\",\"name\":\"Turma do Bairro\"},"
                + "{\"type\":\"live\",\"id\":\"401\",\"name\":\"Canal +18\"}]").commit();
        // A saved position of 60000 ms for movie 5002 makes opening that favourite resume at one
        // minute, as checked below.
        context().getSharedPreferences("historico", 0).edit().putString("recentes_p1", "[{\"type\":\"movie\",\"id\":\"5002\",\"pos\":60000}]").commit();
        home();
        click("⭐  Favoritos");
        waitFor("📺 SBT HD");
        assertEquals("[📺 SBT HD, 🎬 Fuga Perigosa, 🍿 Turma do Bairro, 📺 Canal +18]", rows().toString());
        pick("🎬 Fuga Perigosa", false);
        assertTrue(playing().endsWith("/5002.mkv"));
        assertEquals(60000, activity.player.getCurrentPosition());
        // Back leaves the player for the favourites list again, so the next pick finds its rows.
        key(KeyEvent.KEYCODE_BACK);
        pick("📺 SBT HD", false);
        assertTrue(playing().endsWith("/live/demo/demo123/104.ts"));
        key(KeyEvent.KEYCODE_BACK);
        pick("🍿 Turma do Bairro", false);
        waitFor("Dez Anos Depois");
        key(KeyEvent.KEYCODE_BACK);
        // The long press removes the favourite; the list redraws without it and a toast names it.
        pick("📺 SBT HD", true);
        waitFor("🎬 Fuga Perigosa");
        assertEquals("[🎬 Fuga Perigosa, 🍿 Turma do Bairro, 📺 Canal +18]", rows().toString());
        assertEquals("Removido dos favoritos: SBT HD", lastToast());
        // Any stored PIN hash locks adult content, so reopening the list leaves Canal +18 out even
        // though it is still stored.
        context().getSharedPreferences("pais", 0).edit().putString("pinHash", "x").commit(); // PIN locks
        click("⭐  Favoritos");
        waitFor("🎬 Fuga Perigosa");
        assertEquals("[🎬 Fuga Perigosa, 🍿 Turma do Bairro]", rows().toString());
        MainActivity.MediaItem item = new MainActivity.MediaItem();
        // Adding 205 new movies to the three stored favourites gives 208. The list keeps the 200
        // newest, newest first, so it holds m204 down to m5, and m0 to m4 and the three older
        // entries drop out.
        for (int i = 0; i < 205; i++) {
            item.id = "m" + i;
            activity.toggleFavorite("movie", item, "Filme " + i);
        }
        List<org.json.JSONObject> kept = activity.loadFavorites();
        assertEquals("200 m204 m5", kept.size() + " " + kept.get(0).optString("id") + " " + kept.get(199).optString("id"));
        // Favourites are keyed by profile id. Profile p2 therefore sees an empty list, and
        // switching back to p1 shows the capped one headed by Filme 204.
        activity.profileId = "p2"; // another profile: favourites of its own, none yet
        click("⭐  Favoritos");
        waitFor("Nenhum favorito ainda.");
        activity.profileId = "p1";
        click("⭐  Favoritos");
        waitFor("🎬 Filme 204");
    }

    @Test
    public void guideFromLiveBrowseShowsSchedulesAndPlaysWithTheWholeList() {
        home();
        click("📺 TV AO VIVO");
        waitFor("Globo SD");
        click("🗓 Guia de programação");
        waitFor("1  •  Globo SD");
        // Schedules fill in after the rows appear; this polls up to 300 times, 50 ms apart, until
        // no row still reads Carregando.
        for (int i = 0; i < 300 && rows().toString().contains("Carregando"); i++) settle(50);
        // Band SD: the programme airing now first, six lines of its 3 repeating titles.
        String[] lines = rows().get(5).split("\n");
        assertEquals("6  •  Band SD", lines[0]);
        assertEquals(7, lines.length);
        // Each programme line is a start–stop range, two spaces, then the title; only the
        // programme airing now carries the red mark.
        assertTrue(lines[1], lines[1].matches(TIME + "🔴 (Jornal da Band|Brasil Urgente|Os Donos da Bola)"));
        assertTrue(lines[2], lines[2].matches(TIME + "(Jornal da Band|Brasil Urgente|Os Donos da Bola)"));
        pick("6  •  Band SD", false);
        // Picking a guide row plays that channel, and the player's channel list becomes the same
        // object as the screen's list.
        assertTrue(playing().endsWith("/106.ts"));
        assertSame(activity.categoryList, activity.channelList);
        // Back from the player returns to the guide's caller, live browse, and Back from a
        // reopened guide also lands there.
        key(KeyEvent.KEYCODE_BACK);
        waitFor("🗓 Guia de programação");
        click("🗓 Guia de programação");
        waitFor("1  •  Globo SD");
        key(KeyEvent.KEYCODE_BACK);
        waitFor("🙈 Ocultar categoria");
    }

    @Test
    public void guideFromThePlayerKeyAndOptionsReturnsToThePlayer() {
        home();
        click("📺 TV AO VIVO");
        waitFor("Globo SD");
        // Plays the first channel through the channel list's item click and remembers its stream,
        // so the checks below can tell the same stream resumed.
        activity.channelListView.performItemClick(null, 0, 0);
        String stream = playing();
        key(KeyEvent.KEYCODE_GUIDE);
        waitFor("🗓 Guia de programação");
        assertTrue(rows().get(0).startsWith("1  •  Globo SD"));
        key(KeyEvent.KEYCODE_BACK);
        // Back from a guide opened by the player returns to the player with the stream unchanged
        // and the guide gone.
        assertTrue(activity.playerActive && stream.equals(playing()));
        assertNull(find("Guia de programação"));
        // The menu key opens the player's options, which also offer the guide.
        key(KeyEvent.KEYCODE_MENU);
        click("🗓 Guia de programação");
        waitFor("1  •  Globo SD");
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.playerActive && stream.equals(playing()));
    }

    /**
     * TIME matches a guide line's hh:mm–hh:mm prefix with its two trailing spaces; RANGE matches
     * the bracketed range that follows a short EPG title after one space.
     */
    private static final String TIME = "\\d\\d:\\d\\d–\\d\\d:\\d\\d  ", RANGE = " \\(\\d\\d:\\d\\d–\\d\\d:\\d\\d\\)";

    /**
     * Builds one EPG listing whose start and stop are Unix seconds written as strings.
     */
    private static String listing(long start, long stop, String title) {
        return "{\"start_timestamp\":\"" + start + "\",\"stop_timestamp\":\"" + stop + "\",\"title\":\"" + title + "\"}";
    }

    @Test
    public void scheduleAndShortEpgLinesFollowTheirRules() throws Exception {
        home();
        // Listing times are built from the current Unix second, so the past, airing and upcoming
        // cases hold whenever the test runs.
        long now = System.currentTimeMillis() / 1000;
        String b64 = java.util.Base64.getEncoder().encodeToString("No Ar".getBytes("UTF-8"));
        // Out of order: later with a plain title, past, untitled, airing in Base64; none for channel 2.
        String mixed = "[" + listing(now + 600, now + 1800, "Plano: Jogo") + "," + listing(now - 7200, now - 3600, "UGFzc2Fkbw==")
                + "," + listing(now + 1800, now + 2400, "") + "," + listing(now - 600, now + 600, b64) + "]";
        String future = "[" + listing(now + 4000, now + 5000, "Novela das Seis") + "," + listing(now + 600, now + 1800, "Logo Mais Tarde") + "]";
        // A local server on a free port answers the EPG requests: channel 1 gets the mixed
        // listings, channel 3 only future ones, and any other channel an empty array.
        HttpServer epg = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        epg.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Matching id=1& with the ampersand keeps ids such as 10 from also matching channel 1.
            byte[] body = ("{\"epg_listings\":" + (query.contains("id=1&") ? mixed : query.contains("id=3&") ? future : "[]") + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        epg.start();
        try {
            // Pointing serverUrl at the local server sends the guide and short EPG requests there.
            activity.serverUrl = "http://127.0.0.1:" + epg.getAddress().getPort();
            List<MainActivity.MediaItem> channels = new ArrayList<>();
            // Each channel's id is the list size after it is added, giving ids 1, 2 and 3.
            for (String name : new String[] {"Um", "Dois", "Tres"}) {
                channels.add(new MainActivity.MediaItem());
                channels.get(channels.size() - 1).id = String.valueOf(channels.size());
                channels.get(channels.size() - 1).name = name;
            }
            activity.showGuide(channels, null);
            waitFor("1  •  Um");
            for (int i = 0; i < 300 && rows().toString().contains("Carregando"); i++) settle(50);
            // Channel 1's row lists the airing programme first with its red mark, then the later
            // titled one. The past and untitled listings are left out, and the Base64 title shows
            // as No Ar.
            assertTrue(rows().get(0), rows().get(0).matches("1  •  Um\n" + TIME + "🔴 No Ar\n" + TIME + "Plano: Jogo"));
            // A channel whose reply holds no listings shows the no-EPG message in place of
            // programme lines.
            assertEquals("2  •  Dois\nSem programação (EPG) deste canal no servidor.", rows().get(1));
            activity.fetchShortEpgIfNeeded(channels.get(0), null);
            activity.fetchShortEpgIfNeeded(channels.get(2), null);
            // Short EPG fetches run in the background; this polls until shortEpgById holds entries
            // for both channel 1 and channel 3.
            for (int i = 0; i < 300 && (activity.shortEpgById.get("1") == null || activity.shortEpgById.get("3") == null); i++) settle(50);
            // Channel 1 has a programme airing, so its line starts with Agora. Channel 3 has none
            // airing, so it starts with A seguir. Both lines show two programmes, each with its
            // time range.
            assertTrue(activity.shortEpgById.get("1").toString().matches("Agora: No Ar" + RANGE + "  •  Depois: Plano: Jogo" + RANGE));
            assertTrue(activity.shortEpgById.get("3").toString().matches("A seguir: Logo Mais Tarde" + RANGE + "  •  Depois: Novela das Seis" + RANGE));
        } finally {
            // Stopping the server in finally frees its port even when an assertion above fails.
            epg.stop(0);
        }
    }
}
