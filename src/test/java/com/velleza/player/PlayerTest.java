/*
 * Drives the player with remote keys and checks what it shows and does: live zapping and number
 * entry, volume, pause and seek, skip intro, saved progress and history, reconnects and Back. The
 * inherited helpers reach home, pick list items and read the URL given to the player. The player's
 * test methods set duration, position or an error directly, and advance moves the clock so timed
 * work such as number entry, progress saving and reconnects runs. notice checks that the status
 * line shows a given text.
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
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/** Issue 8: the player's keys, zapping, skip intro, progress and history, reconnect and Back. */
public class PlayerTest extends MediaAppTest {
    /**
     * Example: id 101 gives the server's base URL followed by /live/demo/demo123/101.ts.
     */
    private String live(String id) {
        return server.baseUrl() + "/live/demo/demo123/" + id + ".ts";
    }

    private void notice(String text) {
        assertEquals(text, String.valueOf(activity.statusText.getText()));
        assertEquals(View.VISIBLE, activity.statusText.getVisibility());
    }

    @Test
    public void liveZapsWrapsJumpsByNumberGoesBackAndKeepsPlayingInTheBrowsePreview() {
        home(false);
        click("📺  TV ao vivo");
        item("Globo SD");
        ExoPlayer player = activity.player;
        assertEquals(live("101"), playing());
        // Nothing was zapped from yet, so there is no previous channel to return to.
        key(KeyEvent.KEYCODE_LAST_CHANNEL);
        notice("Sem canal anterior ainda");
        // Left from channel 1 wraps to the last channel in the list, 7.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        notice("📺 7 • TV Cultura HD");
        assertEquals(live("107"), playing());
        // Channel up from the last channel wraps back to channel 1.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        notice("📺 1 • Globo SD");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        notice("📺 2 • Globo HD");
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        notice("📺 1 • Globo SD");
        key(KeyEvent.KEYCODE_5);
        // The 1.8 s after a digit commit the number entry.
        advance(1800);
        notice("📺 5 • Record HD");
        // The previous channel is now 1, the one left when jumping to 5.
        key(KeyEvent.KEYCODE_LAST_CHANNEL);
        notice("📺 1 • Globo SD");
        key(KeyEvent.KEYCODE_9);
        key(KeyEvent.KEYCODE_9);
        advance(1800);
        // A number with no channel only shows a message: the same player keeps channel 101.
        notice("Canal 99 não existe nesta lista");
        assertEquals(live("101"), playing());
        assertSame(player, activity.player);

        // The live options include the previous-channel entry, which a movie's options lack.
        key(KeyEvent.KEYCODE_MENU);
        assertNotNull(find("☰ Opções"));
        assertNotNull(find("↩ Canal anterior"));
        assertNotNull(find("🌙 Sleep timer"));
        click("🗓 Guia de programação");
        waitFor("1  •  Globo SD");
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_GUIDE);
        waitFor("Horários quando o servidor fornece EPG");
        key(KeyEvent.KEYCODE_BACK);
        assertNull(find("Horários"));
        assertTrue(activity.playerActive);
        assertEquals(live("101"), playing());

        // Back from the live player goes to the browse preview, with the same player still
        // playing.
        key(KeyEvent.KEYCODE_BACK);
        waitFor("🔴 Globo SD");
        assertSame(player, activity.player);
        assertTrue(player.isPlaying());
        assertEquals(live("101"), playing());
    }

    @Test
    public void volumeStepsWithinBoundsPlayPauseAndSeek() {
        home(false);
        assertTrue(((View) waitFor("Ação Total").getParent()).performClick());
        ExoPlayer player = activity.player;
        // A 90-minute movie at 1 minute.
        player.setDurationForTest(5400000);
        player.setPositionForTest(60000);
        // Volume is already 100%, so up keeps it there.
        key(KeyEvent.KEYCODE_DPAD_UP);
        notice("🔊 Volume 100%");
        // Steps are 10%: three downs take 100% to 70%.
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        notice("🔊 Volume 70%");
        assertEquals(0.7f, player.getVolume(), 0.001f);
        // Eight more downs would reach -10%, so volume stops at 0% and the mute icon shows.
        for (int i = 0; i < 8; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        notice("🔇 Volume 0%");
        assertEquals(0f, player.getVolume(), 0f);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        notice("⏸ Pausado");
        assertFalse(player.isPlaying());
        // The center key toggles playback just as the play/pause key does.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        notice("▶ Reproduzindo");
        assertTrue(player.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertTrue(player.getCurrentPosition() > 60000);
        long ahead = player.getCurrentPosition();
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertTrue(player.getCurrentPosition() < ahead);
        // Info opens the options too; a movie shows neither previous channel nor skip intro.
        key(KeyEvent.KEYCODE_INFO);
        assertNotNull(find("☰ Opções"));
        assertNull(find("↩ Canal anterior"));
        assertNull(find("⏭ Pular abertura"));
        click("Fechar");
        assertNull(find("☰ Opções"));
        // Back from a movie opened on home stops it and shows home again.
        key(KeyEvent.KEYCODE_BACK);
        assertNull(activity.player);
        waitFor("TV AO VIVO");
    }

    @Test
    public void skipIntroShowsInTheFirstThreeMinutesOfLongEpisodesAndStopsFiveSecondsBeforeTheEnd() {
        home(false);
        click("🍿  Séries");
        item("Cidade Dividida");
        item("T1 • Piloto");
        ExoPlayer player = activity.player;
        View skip = activity.skipButton;
        // A 45-minute episode is longer than 4 minutes, so the button can show.
        player.setDurationForTest(2700000);
        // The 2 s let the timed check update the button's visibility.
        advance(2000);
        assertEquals(View.VISIBLE, skip.getVisibility());
        key(KeyEvent.KEYCODE_MENU);
        assertNotNull(find("⏭ Pular abertura"));
        key(KeyEvent.KEYCODE_BACK);
        player.setPositionForTest(10000);
        assertTrue(skip.performClick());
        // From 10 s, skipping lands at 95 s and hides the button.
        assertEquals(95000, player.getCurrentPosition());
        notice("⏭ Abertura pulada");
        assertEquals(View.GONE, skip.getVisibility());
        // At 181 s the position is past the first three minutes (180000 ms), so the button stays
        // hidden.
        player.setPositionForTest(181000);
        advance(2000);
        assertEquals(View.GONE, skip.getVisibility());
        // Near the end the jump stops 5 s before it; a position already past that stays put.
        player.setPositionForTest(2650000);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Example: the jump from 2650000 would pass the end, so it stops at 2700000 - 5000 =
        // 2695000.
        assertEquals(2695000, player.getCurrentPosition());
        player.setPositionForTest(2698000);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        // 2698000 is already past 2695000, so the position stays put.
        assertEquals(2698000, player.getCurrentPosition());
        // A short episode (4 minutes or less) shows no button.
        player.setDurationForTest(240000);
        player.setPositionForTest(1000);
        advance(2000);
        assertEquals(View.GONE, skip.getVisibility());
    }

    @Test
    public void progressIsSavedEvery15sDroppedPast95PercentAndBackReturnsToTheBrowseScreen() {
        home(false);
        click("🎬  Filmes");
        item("Missão Final");
        ExoPlayer player = activity.player;
        player.setDurationForTest(6000000);
        // At 8 s the entry is saved without a position.
        player.setPositionForTest(8000);
        advance(15000);
        JSONObject entry = (JSONObject) activity.loadRecents().get(0);
        assertEquals("5003", entry.optString("id"));
        assertFalse(entry.has("pos"));
        player.setPositionForTest(300000);
        advance(15000);
        entry = (JSONObject) activity.loadRecents().get(0);
        assertEquals(300000, entry.optLong("pos"));
        assertEquals(6000000, entry.optLong("dur"));
        // 5800000 of 6000000 is about 96.7%, past 95%, so the entry is dropped.
        player.setPositionForTest(5800000);
        advance(15000);
        assertTrue(activity.loadRecents().isEmpty());
        player.setPositionForTest(420000);
        // Back saves the current position at once, without waiting for the next 15-s save.
        key(KeyEvent.KEYCODE_BACK);
        assertNull(activity.player);
        waitFor("🎬 ✨ Recém-adicionados");
        assertEquals(420000, ((JSONObject) activity.loadRecents().get(0)).optLong("pos"));
    }

    @Test
    public void historyKeepsFortyEntriesNewestFirstOnePerTitle() throws Exception {
        home(false);
        for (int i = 0; i < 45; i++) {
            // Saves m0 to m44 with positions 1 to 45; only the newest 40 are kept, m44 down to m5.
            activity.saveHistoryEntry(new JSONObject().put("type", "movie").put("id", "m" + i), i + 1, 0);
        }
        // Saving m30 again moves it to the front with position 99 instead of adding a second
        // entry.
        activity.saveHistoryEntry(new JSONObject().put("type", "movie").put("id", "m30"), 99, 0);
        // Type and id together identify a title, so this series is new and goes first, pushing m5
        // out; the last entry is then m6.
        activity.saveHistoryEntry(new JSONObject().put("type", "series").put("id", "m44"), 7, 0);
        List recents = activity.loadRecents();
        assertEquals(40, recents.size());
        assertEquals("series", ((JSONObject) recents.get(0)).optString("type"));
        assertEquals(99, ((JSONObject) recents.get(1)).optLong("pos"));
        assertEquals("m44", ((JSONObject) recents.get(2)).optString("id"));
        assertEquals("m6", ((JSONObject) recents.get(39)).optString("id"));
    }

    @Test
    public void playbackErrorsRetryEightTimesThenGiveUp() {
        home(false);
        click("📺  TV ao vivo");
        item("SBT HD");
        ExoPlayer player = activity.player;
        // The first failure shows attempt 1, and after 2 s the retry plays again and hides the
        // status line.
        player.failForTest(new PlaybackException("queda", null, 2001));
        notice("Reconectando... (1)");
        advance(2000);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.statusText.getVisibility());
        // After the recovery the count starts again at 1 and climbs to 8.
        for (int i = 1; i <= 8; i++) {
            player.failForTest(new PlaybackException("queda", null, 2001));
            notice("Reconectando... (" + i + ")");
        }
        // A ninth failure in a row gives up instead of retrying.
        player.failForTest(new PlaybackException("queda", null, 2001));
        notice("Não conseguiu tocar. Aperta voltar e tenta de novo.");
        // No further retry runs after giving up, so the message stays.
        advance(2000);
        notice("Não conseguiu tocar. Aperta voltar e tenta de novo.");
    }
}
