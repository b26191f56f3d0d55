/*
 * Tests the panel's app config, fetched before each login, and the periodic heartbeat: block
 * screen, notice, device type, the watching field, debouncing and the streaming server switch.
 * setPanel edits a user's panel object in the test server's data, and the next config fetch or
 * heartbeat reply carries the change. waitBeats polls the server's heartbeat log, then waits for
 * the activity's executor to drain, because the replies are applied there. nextBeat moves the
 * clock one 60-s interval and waits for that beat. A second server, when a test starts one, is
 * stopped after the test.
 */
package com.velleza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import com.velleza.standin.StandInServer;
import java.net.ServerSocket;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Job 13: the panel's app config and heartbeat (block screen, notice, server switch). */
public class PanelTest extends AppTest {
    /** A second streaming server with the same data, for the server switch. */
    private StandInServer other;

    @After
    public void stopOther() {
        // other stays null in the tests that never start a second server.
        if (other != null) other.stop();
    }

    private JSONObject panel(String user) {
        return server.user(user).optJSONObject("panel");
    }

    private void setPanel(String user, String key, Object value) throws Exception {
        // Edits to the server's data are made while holding the data object's monitor; the
        // long-name test does the same.
        synchronized (server.data()) {
            panel(user).put(key, value);
        }
    }

    /** Waits until the stand-in has received count heartbeats and returns the last. */
    private JSONObject waitBeats(int count) {
        // One 15-s wall-clock deadline covers both waiting loops; if it runs out, the assertion
        // below fails and prints the beats received.
        long end = System.currentTimeMillis() + 15000;
        while (server.heartbeats().size() < count && System.currentTimeMillis() < end) settle(50);
        // The replies are applied on the app's executor: wait until it has no task left.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) activity.executor;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) settle(20);
        // One more short settle before the heartbeat log is read.
        settle(50);
        List<JSONObject> beats = server.heartbeats();
        assertTrue("heartbeats: " + beats, beats.size() >= count);
        // Returns the newest beat, which may come after the count-th one when more arrived.
        return beats.get(beats.size() - 1);
    }

    /** The next 60-s heartbeat, answered and applied. */
    private JSONObject nextBeat() {
        // Example: with 3 beats recorded, this advances 60 s and waits until there are 4.
        int before = server.heartbeats().size();
        advance(60000);
        return waitBeats(before + 1);
    }

    private View screen() {
        // The first child of the content frame is the current screen, so assertSame on it tells
        // whether a screen was rebuilt or kept.
        return activity.contentFrame.getChildAt(0);
    }

    /**
     * Unlike the login form test's helper, this does not empty the request log, so request counts
     * cover the whole run.
     */
    private void login(String user, String pass) {
        start();
        type("Usuário", user);
        type("Senha", pass);
        click("ENTRAR");
    }

    private long loginRequests(StandInServer s) {
        // Counts only login calls: "GET /player_api.php?username=demo&password=demo123" counts,
        // while the same path with "&action=get_vod_streams" is a data query and does not.
        return s.requests().stream().filter(r -> r.startsWith("GET /player_api.php?username=")
                && !r.contains("action=")).count();
    }

    // ---- app config before each login ----

    @Test
    public void blockedAtLoginRetryAndSwitchAccount() throws Exception {
        // A saved login makes the start sign in without the form.
        saveLogin("bloqueado", "bloqueado123");
        start();
        waitFor("🚫 Acesso bloqueado");
        assertEquals(0, loginRequests(server));
        // Retry asks the panel again; still blocked, still no login request.
        click("Tentar de novo");
        // The old block screen is still showing, so without this settle the wait below would pass
        // at once, before the retry's reply.
        settle(300);
        waitFor("🚫 Acesso bloqueado");
        assertEquals(0, loginRequests(server));
        // Unblocked by the panel: the retry signs in.
        setPanel("bloqueado", "blocked", false);
        click("Tentar de novo");
        waitFor("Quem está assistindo?");
        assertEquals(1, loginRequests(server));
    }

    @Test
    public void switchAccountForgetsTheLoginAndShowsTheForm() {
        saveLogin("bloqueado", "bloqueado123");
        start();
        click("Trocar conta");
        waitFor("ENTRAR");
        // Switching account removes the saved user and clears the block flag.
        assertNull(context().getSharedPreferences("login", 0).getString("user", null));
        assertFalse(activity.blocked);
        // Another account then signs in normally.
        type("Usuário", "demo");
        type("Senha", "demo123");
        click("ENTRAR");
        waitFor("Quem está assistindo?");
    }

    @Test
    public void configServerReplacesTheStreamingServer() throws Exception {
        other = StandInServer.start(0);
        // The URL is given with a trailing slash, but the app's serverUrl is expected to equal
        // baseUrl without it.
        setPanel("demo", "server", other.baseUrl() + "/");
        login("demo", "demo123");
        waitFor("Quem está assistindo?");
        assertEquals(other.baseUrl(), activity.serverUrl);
        assertEquals(1, loginRequests(other));
        // The original server got no login call at all: the config's server is taken before the
        // login request.
        assertEquals(0, loginRequests(server));
    }

    @Test
    public void failedConfigKeepsEarlierValuesAndTheLoginGoesOn() throws Exception {
        startAtHome();
        waitFor("📢 Manutenção domingo às 3h");
        // The socket closes when the try block ends, so the panel URL points at a port where
        // nothing listens and the config fetch fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("velleza.panel", "http://127.0.0.1:" + socket.getLocalPort());
        }
        // Calls login directly, which asks the failing panel again while earlier values are in
        // place.
        activity.login();
        waitFor("Quem está assistindo?");
        // The notice from the earlier, successful config survives the failed fetch.
        assertEquals("Manutenção domingo às 3h", activity.announcement);
        assertFalse(activity.blocked);
    }

    // ---- heartbeat ----

    @Test
    public void heartbeatAtOnceThenEvery60sWithWhatIsPlaying() throws Exception {
        startAtHome();
        // The first beat comes right after reaching home, with no clock advance.
        JSONObject first = waitBeats(1);
        assertEquals("demo", first.getString("user"));
        assertEquals(activity.getAppVersionName(), first.getString("version"));
        assertEquals("celular", first.getString("device"));
        // Empty strings, not missing keys, mean nothing is playing.
        assertEquals("", first.getString("watching"));
        assertEquals("", first.getString("watchingKind"));
        server.heartbeats().clear();
        // 59 s is one second short of the 60-s interval, so no beat may go out yet.
        advance(59000);
        settle(300);
        assertEquals(0, server.heartbeats().size());
        // The total passes the 60-s mark, so exactly one beat arrives.
        nextBeat();
        assertEquals(1, server.heartbeats().size());
        // Playback start sends one (folded into a delayed one when under 1.5 s after the last).
        click("Ação Total");
        // 1.6 s passes the 1.5-s window, so the folded delayed beat fires; waitBeats(2) counts it
        // after the periodic one.
        advance(1600);
        JSONObject playing = waitBeats(2);
        assertEquals("Ação Total", playing.getString("watching"));
        assertEquals("movie", playing.getString("watchingKind"));
    }

    @Test
    public void watchingIsCutTo120Characters() throws Exception {
        StringBuilder longName = new StringBuilder();
        while (longName.length() < 150) longName.append("Filme de nome comprido ");
        synchronized (server.data()) {
            // The first movie is renamed before the app starts, so home shows the long name.
            server.data().getJSONObject("movies").getJSONArray("streams").getJSONObject(0).put("name", longName.toString());
        }
        startAtHome();
        waitBeats(1);
        click("Filme de nome comprido");
        advance(1600);
        JSONObject beat = waitBeats(2);
        // Example: 161 characters in, the first 120 sent.
        assertEquals(longName.substring(0, 120), beat.getString("watching"));
    }

    @Test
    public void tvSaysSoInTheHeartbeat() throws Exception {
        // A device with the leanback feature counts as a TV.
        shadowOf(context().getPackageManager()).setSystemFeature("android.software.leanback", true);
        startAtHome();
        assertEquals("TV", waitBeats(1).getString("device"));
    }

    @Test
    public void callsTooCloseTogetherFoldIntoOneDelayedHeartbeat() {
        startAtHome();
        waitBeats(1);
        server.heartbeats().clear();
        // The 1.5-s window is read from the wall clock: start it now, however slow the machine.
        activity.lastHeartbeatMs = System.currentTimeMillis();
        // Three calls inside the window send nothing at once and leave one delayed beat pending.
        activity.requestHeartbeat();
        activity.requestHeartbeat();
        activity.requestHeartbeat();
        settle(300);
        assertEquals(0, server.heartbeats().size());
        assertTrue(activity.delayedHeartbeatPending);
        // Past the 1.5-s window the delayed beat is sent once and the pending flag clears.
        advance(1600);
        waitBeats(1);
        settle(300);
        assertEquals(1, server.heartbeats().size());
        assertFalse(activity.delayedHeartbeatPending);
    }

    @Test
    public void blockScreenShowsOnlyOnAChangeToBlocked() throws Exception {
        startAtHome();
        waitBeats(1);
        setPanel("demo", "blocked", true);
        // The change to blocked arrives in a heartbeat reply, not at login.
        nextBeat();
        View blockScreen = waitFor("🚫 Acesso bloqueado");
        assertEquals("blocked", activity.currentScreen);
        View shown = screen();
        // Still blocked: the screen is not built again.
        nextBeat();
        // The same view instance proves the block screen was not rebuilt by a second blocked
        // reply.
        assertSame(shown, screen());
        assertSame(blockScreen, find("🚫 Acesso bloqueado"));
        // Unblocked: the flag follows the panel.
        setPanel("demo", "blocked", false);
        nextBeat();
        // The flag clears when the panel unblocks the user.
        assertFalse(activity.blocked);
    }

    @Test
    public void noticeShowsOnHomeAndAChangeRebuildsIt() throws Exception {
        startAtHome();
        waitFor("📢 Manutenção domingo às 3h");
        waitBeats(1);
        setPanel("demo", "notice", "Jogo da final liberado hoje");
        nextBeat();
        waitFor("📢 Jogo da final liberado hoje");
        assertNull(find("Manutenção domingo"));
        // An empty notice removes the notice line from home.
        setPanel("demo", "notice", "");
        nextBeat();
        waitGone("📢");
    }

    @Test
    public void noticeChangeDoesNotRebuildOtherScreens() throws Exception {
        startAtHome();
        waitBeats(1);
        // Profiles are shown directly, so a rebuild would replace this view.
        activity.showProfiles();
        View profiles = screen();
        setPanel("demo", "notice", "Novo recado");
        nextBeat();
        assertEquals("Novo recado", activity.announcement);
        // The new notice is stored but the profiles screen is kept as it was.
        assertSame(profiles, screen());
        assertNotNull(find("Quem está assistindo?"));
        activity.showHome();
        waitFor("📢 Novo recado");
    }

    @Test
    public void noticeChangeWhilePlayingWaitsForHome() throws Exception {
        startAtHome();
        waitBeats(1);
        click("Ação Total");
        assertNotNull(activity.player);
        View playerScreen = screen();
        setPanel("demo", "notice", "Recado durante o filme");
        nextBeat();
        assertEquals("Recado durante o filme", activity.announcement);
        // The player screen and its player stay while the notice waits for home.
        assertSame(playerScreen, screen());
        assertNotNull(activity.player);
        activity.showHome();
        waitFor("📢 Recado durante o filme");
    }

    @Test
    public void newServerIsUsedAtOnceWhenNothingPlays() throws Exception {
        startAtHome();
        waitBeats(1);
        other = StandInServer.start(0);
        // Given here without a trailing slash, so serverUrl equals baseUrl exactly.
        setPanel("demo", "server", other.baseUrl());
        nextBeat();
        assertEquals(other.baseUrl(), activity.serverUrl);
        // Home reloads its rows from the new server.
        waitFor("TV AO VIVO");
        // Home's reload goes to the new server, so the movie list query must reach it.
        waitRequest(other, "action=get_vod_streams");
        assertTrue(other.requests().toString(), other.requests().stream().anyMatch(r -> r.contains("action=get_vod_streams")));
    }

    @Test
    public void newServerWhilePlayingWaitsUntilPlaybackEnds() throws Exception {
        startAtHome();
        waitBeats(1);
        click("Ação Total");
        assertNotNull(activity.player);
        String before = activity.serverUrl;
        other = StandInServer.start(0);
        setPanel("demo", "server", other.baseUrl());
        nextBeat();
        // While something plays, the new server waits in pendingServer and serverUrl keeps the old
        // one.
        assertEquals(before, activity.serverUrl);
        assertEquals(other.baseUrl(), activity.pendingServer);
        assertNotNull(activity.player);
        // Playback ends with Back; home then takes the pending server.
        key(KeyEvent.KEYCODE_BACK);
        waitFor("TV AO VIVO");
        assertNull(activity.player);
        assertEquals(other.baseUrl(), activity.serverUrl);
        assertNull(activity.pendingServer);
        waitRequest(other, "action=get_vod_streams");
        assertTrue(other.requests().stream().anyMatch(r -> r.contains("action=get_vod_streams")));
    }

    @Test
    public void pendingServerIsTakenWhenTheLivePreviewStops() throws Exception {
        startAtHome();
        waitBeats(1);
        click("TV AO VIVO");
        waitFor("1 • Globo SD");
        // A digit followed by 1.8 s commits the number, so channel 3 starts playing.
        key(KeyEvent.KEYCODE_3);
        advance(1800);
        settle(200);
        assertNotNull(activity.player);
        String before = activity.serverUrl;
        other = StandInServer.start(0);
        setPanel("demo", "server", other.baseUrl());
        nextBeat();
        // Back from the live player keeps the channel playing in the browse preview.
        key(KeyEvent.KEYCODE_BACK);
        settle(300);
        // The live preview still plays, so the pending server is not taken yet.
        assertNotNull(activity.player);
        assertEquals(before, activity.serverUrl);
        // Leaving for the movies ends playback: the movie categories come from the new server.
        click("🎬  Filmes");
        assertNull(activity.player);
        assertEquals(other.baseUrl(), activity.serverUrl);
        waitRequest(other, "action=get_vod_categories");
        assertTrue(other.requests().toString(), other.requests().stream().anyMatch(r -> r.contains("action=get_vod_categories")));
    }

    @Test
    public void channelChangeSendsAHeartbeat() {
        startAtHome();
        waitBeats(1);
        click("TV AO VIVO");
        waitFor("1 • Globo SD");
        key(KeyEvent.KEYCODE_3);
        // 1.8 s commits channel 3, and 1.6 s more passes the heartbeat window so the playback beat
        // is sent.
        advance(1800);
        advance(1600);
        JSONObject beat = waitBeats(2);
        assertEquals("Globo FHD", beat.optString("watching"));
        assertEquals("live", beat.optString("watchingKind"));
        int before = server.heartbeats().size();
        // Zapping up from channel 3 reaches the next channel, and its start sends a beat of its
        // own.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        advance(1600);
        beat = waitBeats(before + 1);
        assertEquals("SBT HD", beat.optString("watching"));
        assertEquals("live", beat.optString("watchingKind"));
    }
}
