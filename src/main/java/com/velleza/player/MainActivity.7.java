/*
 * Runs an IPTV-style player screen whose views are all built in code. It lists streams from the
 * server's player_api.php, plays them through one ExoPlayer that is reused across calls, and keeps
 * favorites, progress, history, a sleep timer and a parental PIN in SharedPreferences. The fields
 * hold the shared playback state: player, playerActive, currentItem, currentStreamUrl, and
 * channelList with liveIndex. Repeating jobs run as self-reposting Runnables on mainHandler.
 * startPlayback must run before playLiveChannel or switchChannel, which return early while player
 * is null. stopPlayback cancels the repeating jobs and drops the player.
 */
package com.velleza.player;

import B.C_2;
import B.E_2;
import B.w_2;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Plain record for a stream, channel or card, filled from the API or from saved recents; every
     * string defaults to empty, and the extension defaults to mp4.
     */
    static class MediaItem {
        String id = "", name = "", extension = "mp4", icon = "", categoryId = "", plot = "", description = "", cast = "";
        /**
         * fetchStreams ranks by this when fetchAll is set, so an item without a timestamp stays at
         * 0 and loses to any dated item.
         */
        long addedTimestamp = 0;
        /**
         * Shown as a prefix in the channel toast only when greater than zero.
         */
        int number = 0;
    }

    String serverUrl = "", username = "", password = "", connectionsInfo = "";
    String section = "live";
    /**
     * startPlayback sets isLive from the progress entry's type; while it is true, no playback
     * position is saved.
     */
    boolean isTv = false, isLive;
    boolean isSearching = false;
    JSONObject currentItem;
    /**
     * Raw list of MediaItem channels used for zapping; openItem rebuilds it from recents and sets
     * it to null when no live entries exist. liveIndex is -1 when the playing channel is not in
     * it.
     */
    List channelList;
    int liveIndex = -1;
    MediaItem currentEntry, currentChannel;
    float playbackSpeed = 1f;
    /**
     * One instance serves every startPlayback call until stopPlayback sets it to null; a null
     * player means nothing is playing.
     */
    ExoPlayer player;
    boolean playerActive = false;
    boolean autoPlayNext = false;
    String currentStreamUrl = null;
    PlayerView playerView = null;
    /**
     * Counts retries in the error callback, capped at 8; it resets on state 3 and whenever a new
     * URL is loaded.
     */
    int reconnectAttempts = 0;
    float uiScale = 1.0f;
    boolean adultUnlocked = false;
    /**
     * Handle for the 15-second history loop, so it can be removed before a new loop is posted.
     */
    Runnable onCompleteAction = null;
    boolean controlsVisible = false;
    FrameLayout introOverlay = null;
    Button skipButton = null;
    /**
     * Handle for the 2-second loop that calls updateContinueButton while playing.
     */
    Runnable onSkipAction = null;
    Runnable pendingRunnable = null;
    /**
     * Despite its name, this holds the sleep deadline as wall-clock milliseconds; 0 means no timer
     * is running.
     */
    long lastPosition = 0;
    /**
     * Set once the one-minute sleep warning has been shown, so the warning appears only once per
     * timer.
     */
    boolean isQualityLocked = false;
    /**
     * All delayed work is posted to the main looper, so the runnables can touch views and the
     * player on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    String currentTitle = "";
    /**
     * Holds the entry type ("live", "series" and so on), not an image; stopPlayback checks whether
     * it or currentTitle is non-empty.
     */
    String currentPoster = "";
    /**
     * playLiveChannel stores the previous liveIndex here, and the previous channel id in
     * previousTitle, when the channel changes.
     */
    int pendingSeekIndex = -1;
    String pendingCategory = null;
    Runnable pendingAction = null;
    String previousTitle = null;
    FrameLayout contentFrame;
    TextView statusText;


    /**
     * Below API 26 there is no per-app install permission to check, so the method returns true.
     */
    boolean canInstallPackages() {
        return Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Any pending overlay is removed first, so only one stays stacked. The caller's LinearLayout
     * receives the title and the optional subtitle after any children it already holds, then goes
     * into a ScrollView so tall content can scroll.
     */
    FrameLayout showMessageOverlay(String title, String subtitle, LinearLayout overlay) {
        removePendingOverlay();
        FrameLayout overlayContainer = new FrameLayout(this);
        overlayContainer.setBackgroundColor(0xCC000000);
        overlayContainer.setFocusable(true);

        overlay.setBackground(roundedBackground(0xFF180A2E, 0xFFB967FF, 18));
        TextView titleView = createTextView(title, 24f, 0xFFF2EEFA, true);
        titleView.setGravity(17);
        overlay.addView(titleView);

        // A null or empty subtitle adds no view and no gap.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = createTextView(subtitle, 16f, 0xFFB9A8D9, false);
            subtitleView.setGravity(17);
            addWithTopMargin(overlay, subtitleView, 12);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(overlay);

        // On TV the box has a fixed 680dp width; on phones it fills the width, less 24dp side
        // margins.
        int width = isTv ? dp(680) : -1;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, -2, 17);
        if (!isTv) {
            params.leftMargin = dp(24);
            params.rightMargin = dp(24);
        }
        overlayContainer.addView(scrollView, params);
        // The focusable, tinted container covers the whole content frame, so it sits over
        // everything beneath it; it is kept in introOverlay.
        contentFrame.addView(overlayContainer, new FrameLayout.LayoutParams(-1, -1));
        introOverlay = overlayContainer;
        return overlayContainer;
    }

    String getQualityPreference() {
        // An empty string means no quality was chosen.
        return getSharedPreferences("ui", 0).getString("qualidade", "");
    }

    /**
     * Adds the item if it is absent and removes it if present. removeIf removes every matching
     * entry and returns true when any matched; otherwise the new entry goes to index 0, so the
     * newest favorite lists first. The list is persisted after the toast.
     */
    void toggleFavorite(String type, MediaItem item, String title) {
        List favorites = loadFavorites();
        String message;
        if (!favorites.removeIf((Predicate<JSONObject>) entry -> isSameEntry(type, item, entry))) {
            favorites.add(0, buildEntry(type, item, title));
            message = "⭐ Adicionado aos favoritos: ";
        } else {
            message = "Removido dos favoritos: ";
        }
        showToast2(message + title);
        saveFavorites(favorites);
    }

    /**
     * Size is scaled by 1.15 on TV and then by uiScale; for example, 16sp on TV with uiScale 1.0
     * gives 18.4sp.
     */
    TextView createTextView(String text, float sizeSp, int color, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize((isTv ? sizeSp * 1.15f : sizeSp) * uiScale);
        textView.setTextColor(color);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC);
        }
        return textView;
    }

    /**
     * A strokeColor of 0 gives a fill-only shape with no 1dp border.
     */
    GradientDrawable roundedBackground(int fillColor, int strokeColor, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(dp(1), strokeColor);
        }
        return drawable;
    }
    /**
     * isSearching stays set, so later calls return and only one loop exists. The runnable calls
     * startLoad at once, then reposts itself every 60000 ms.
     */
    void startPeriodicStats() {
        if (isSearching) return;
        isSearching = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                startLoad();
                mainHandler.postDelayed(this, 60000);
            }
        });
    }

    /**
     * TV buttons get larger text (19 versus 15, times uiScale), padding and minimum height (64dp
     * versus 46dp) for remote navigation.
     */
    Button createButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(-1);
        button.setTextSize((isTv ? 19 : 15) * uiScale);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(buildButtonBackground(0xFF5B1FB8, 12));
        button.setPadding(dp(18), dp(isTv ? 16 : 10), dp(18), dp(isTv ? 16 : 10));
        button.setMinHeight(dp(isTv ? 64 : 46));
        button.setFocusable(true);
        return button;
    }

    /**
     * A PIN counts as set when the stored hash in the "pais" prefs is non-empty.
     */
    boolean hasPinSet() {
        return !getSharedPreferences("pais", 0).getString("pinHash", "").isEmpty();
    }



    /**
     * Content stays locked only while a PIN exists and adultUnlocked is false; fetchStreams uses
     * this to drop adult-named items.
     */
    boolean isPinLocked() {
        return hasPinSet() && !adultUnlocked;
    }

    /**
     * Both repeating runnables are removed first so they stop reposting. A position is saved only
     * for a non-live item when saveProgress is true and the value from g0 exceeds 10000. The
     * player field is then nulled, so the next startPlayback builds a new instance.
     */
    void stopPlayback(boolean saveProgress) {
        if (onCompleteAction != null) {
            mainHandler.removeCallbacks(onCompleteAction);
            onCompleteAction = null;
        }
        if (onSkipAction != null) {
            mainHandler.removeCallbacks(onSkipAction);
            onSkipAction = null;
        }
        skipButton = null;
        if (player != null) {
            if (saveProgress && currentItem != null && !isLive) {
                long currentPosition = player.g0();
                if (currentPosition > 10000) {
                    saveProgress(currentItem, currentPosition);
                }
            }
            player.a();
            player = null;
        }
        playerActive = false;
        currentStreamUrl = null;
        currentChannel = null;
        playerView = null;
        // retryAutoLogin runs only when a title or type was recorded, and both are cleared
        // beforehand.
        if (!currentTitle.isEmpty() || !currentPoster.isEmpty()) {
            currentTitle = "";
            currentPoster = "";
            retryAutoLogin();
        }
    }

    void showToast2(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false whenever no PIN is stored, whatever the input; otherwise it compares the
     * input's hash with the stored hash.
     */
    boolean checkPin(String pin) {
        return hasPinSet() && hashPin(pin).equals(getSharedPreferences("pais", 0).getString("pinHash", ""));
    }

    /**
     * Resetting lastPosition to 0 is what startPlayback reads as "no timer running".
     */
    void cancelSleepTimer() {
        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
        }
        pendingRunnable = null;
        lastPosition = 0;
        isQualityLocked = false;
    }

    /**
     * For example, minutes=30 gives a duration of 1,800,000 ms; the deadline is stored in
     * lastPosition and the first check runs after 15,000 ms.
     */
    void startSleepTimer(int minutes) {
        cancelSleepTimer();

        long duration = minutes * 60_000L;
        long endTime = System.currentTimeMillis() + duration;
        lastPosition = endTime;
        isQualityLocked = false;

        pendingRunnable = new Runnable() {
            public void run() {
                // Remaining time is recomputed from the wall clock on each tick rather than
                // counted down, so late ticks do not drift.
                long remaining = lastPosition - System.currentTimeMillis();
                if (remaining <= 0) {
                    showSleepScreen();
                    return;
                }

                // Warn once during the last minute
                if (remaining <= 60_000L && !isQualityLocked) {
                    isQualityLocked = true;
                    // The toast helper depends on whether the playback screen is active.
                    if (player != null && playerActive) {
                        showToast("🌙 Sleep timer: para em 1 minuto");
                    } else {
                        showToast2("🌙 Sleep timer: para em 1 minuto");
                    }
                }

                // The next tick comes after the remaining time, clamped to between 1 and 15
                // seconds; remaining 4000 waits 4000 ms, and remaining 300 waits 1000 ms.
                mainHandler.postDelayed(
                    this,
                    Math.min(15_000L, Math.max(1_000L, remaining))
                );
            }
        };

        // With minutes=0 the duration is 0, so the runnable runs at once and shows the sleep
        // screen.
        mainHandler.postDelayed(
            pendingRunnable,
            Math.min(15_000L, duration)
        );
    }

    /**
     * Rebuilds the whole video screen on every call but keeps an existing player. When the URL
     * equals currentStreamUrl, the media is not reloaded, and the player keeps its place.
     */
    void startPlayback(String streamUrl, String entryName, JSONObject progressEntry, long resumePosition) {
        boolean sameStream = player != null && streamUrl.equals(currentStreamUrl);
        if (player != null && playerView != null) {
            // The old view is detached so the player is never attached to two PlayerViews.
            playerView.setPlayer(null);
        }
        playerView = null;
        playerActive = true;
        currentItem = progressEntry;
        isLive = progressEntry != null && "live".equals(progressEntry.optString("type"));
        // currentChannel is taken from the list only when liveIndex is within range.
        if (isLive && channelList != null && liveIndex >= 0 && liveIndex < channelList.size()) {
            currentChannel = (MediaItem) channelList.get(liveIndex);
        }
        if (progressEntry != null) {
            // The entry is saved immediately with the requested resume position, before any
            // playback starts.
            saveProgress(progressEntry, resumePosition);
        }

        FrameLayout videoFrame = new FrameLayout(this);
        videoFrame.setBackgroundColor(0xFF000000);
        PlayerView videoView = new PlayerView(this);
        videoView.setShowBuffering(2);
        videoView.setUseController(false);
        videoView.setOnClickListener(click -> onRetryClicked(click));
        videoFrame.addView(videoView, new FrameLayout.LayoutParams(-1, -1));

        TextView statusOverlay = createTextView("", 14f, 0xFFF2EEFA, true);
        statusOverlay.setBackground(roundedBackground(0xCC1A0B2E, 0xFF9D4DFF, 10));
        statusOverlay.setPadding(dp(12), dp(8), dp(12), dp(8));
        statusOverlay.setVisibility(View.GONE);
        videoFrame.addView(statusOverlay, new FrameLayout.LayoutParams(-2, -2, 17));
        // The error and state callbacks write into this view.
        statusText = statusOverlay;

        Button skipButton = createButton("⏭ Pular abertura");
        skipButton.setAlpha(0.92f);
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(click -> onRefreshClicked(click));
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(-2, -2, 8388613 | 80);
        skipParams.bottomMargin = dp(isTv ? 56 : 40);
        skipParams.rightMargin = dp(28);
        videoFrame.addView(skipButton, skipParams);
        // Kept in the field so stopPlayback can clear the reference.
        this.skipButton = skipButton;

        videoFrame.setKeepScreenOn(true);
        // Removes every earlier view, including any message overlay.
        contentFrame.removeAllViews();
        contentFrame.addView(videoFrame);
        videoView.setFocusable(true);
        videoView.requestFocus();

        // The listener is attached only when a player is created here, so a reused player keeps
        // its single listener.
        if (player == null) {
            player = new ExoPlayer.Builder(this).build();
            player.I(new E_2.d_2() {
                public void E(int state) {
                    // On state 3 the counter resets, and only a "Reconectando" message is hidden;
                    // the final failure text stays.
                    if (state == 3) {
                        reconnectAttempts = 0;
                        if (statusText != null && statusText.getText().toString().startsWith("Reconectando")) {
                            statusText.setVisibility(View.GONE);
                        }
                    }
                }

                public void f0(C_2 error) {
                    // Each error up to the eighth raises the counter, shows it, and calls i() then
                    // k() on the player after 2000 ms if the player still exists. The ninth error
                    // shows the failure message instead.
                    if (player != null && reconnectAttempts < 8) {
                        reconnectAttempts++;
                        if (statusText != null) {
                            statusText.setText("Reconectando... (" + reconnectAttempts + ")");
                            statusText.setVisibility(View.VISIBLE);
                        }
                        mainHandler.postDelayed(() -> {
                            if (player != null) {
                                player.i();
                                player.k();
                            }
                        }, 2000);
                    } else if (statusText != null) {
                        statusText.setText("Não conseguiu tocar. Aperta voltar e tenta de novo.");
                        statusText.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        videoView.setPlayer(player);
        player.j(playbackSpeed);
        // A new URL resets the retry count and loads the media; P seeks only when the resume
        // position exceeds 10000 ms.
        if (!sameStream) {
            currentStreamUrl = streamUrl;
            reconnectAttempts = 0;
            player.b0(w_2.b(Uri.parse(streamUrl)));
            player.i();
            if (resumePosition > 10000) {
                player.P(resumePosition);
            }
        }
        // k() is called whether or not the stream changed.
        player.k();

        currentPoster = progressEntry == null ? "" : progressEntry.optString("type", "");
        currentTitle = entryName == null ? "" : entryName;
        retryAutoLogin();
        // A sleep timer starts only when enabled and when none is running, so zapping does not
        // restart the countdown.
        if (isSleepEnabled() && lastPosition == 0) {
            startSleepTimer(getSleepMinutes());
        }

        if (onSkipAction != null) {
            mainHandler.removeCallbacks(onSkipAction);
        }
        // The loop ends on its own once the player is gone or playerActive is false.
        onSkipAction = new Runnable() {
            public void run() {
                updateContinueButton();
                if (player != null && playerActive) {
                    mainHandler.postDelayed(this, 2000);
                }
            }
        };
        mainHandler.post(onSkipAction);

        // Series resumed before the 180000 ms mark get an intro-skip check 900 ms later.
        if (currentItem != null && "series".equals(currentItem.optString("type")) && resumePosition < 180000) {
            mainHandler.postDelayed(() -> skipIntroIfReady(), 900);
        }
            if (onCompleteAction != null) {
                mainHandler.removeCallbacks(onCompleteAction);
            }
            // Every 15 s for non-live items with a position past 10000: past 95% of the duration,
            // the item is removed from history, otherwise it is saved. For example, duration
            // 2,400,000 and position 2,300,000 exceeds 2,280,000, so it is removed.
            onCompleteAction = new Runnable() {
                public void run() {
                    if (player != null && playerActive && currentItem != null && !isLive) {
                        long currentPosition = player.g0();
                        long duration = player.F();
                        if (currentPosition > 10000) {
                            if (duration > 0 && currentPosition > duration * 0.95) {
                                removeFromHistory(currentItem);
                            } else {
                                saveHistoryEntry(currentItem, currentPosition, duration);
                            }
                        }
                        mainHandler.postDelayed(this, 15000);
                    }
                }
            };
            mainHandler.postDelayed(onCompleteAction, 15000);
        }

    /**
     * Changes the channel in place on the existing player without rebuilding views. The previous
     * channel and index are recorded only when the id actually differs.
     */
    void playLiveChannel(MediaItem channel, int index) {
        if (player == null || channel == null) {
            return;
        }
        if (currentChannel != null && !currentChannel.id.equals(channel.id)) {
            previousTitle = currentChannel.id;
            pendingSeekIndex = liveIndex;
        }
        liveIndex = index;
        currentChannel = channel;
        currentItem = buildEntry("live", channel, channel.name);
        saveProgress(currentItem, 0);
        // Live URLs are always built as server/live/user/password/id.ts.
        currentStreamUrl = serverUrl + "/live/" + username + "/" + password + "/" + channel.id + ".ts";
        reconnectAttempts = 0;
        player.b0(w_2.b(Uri.parse(currentStreamUrl)));
        player.i();
        player.k();
        currentTitle = channel.name;
        currentPoster = "live";
        retryAutoLogin();
        showToast("📺 " + (channel.number > 0 ? channel.number + " • " : "") + channel.name);
    }

    void switchChannel(int direction) {
        if (player == null || channelList == null || channelList.size() < 2 || liveIndex < 0) {
            return;
        }
        // The index wraps at both ends; with 5 channels, liveIndex 0 and direction -1, the result
        // is (0-1+5)%5 = 4.
        int nextIndex = (liveIndex + direction + channelList.size()) % channelList.size();
        selectChannel(nextIndex);
    }

    /**
     * Builds the stream URL from the entry type: live uses .ts, and series or movie use the stored
     * extension. For live entries, the zapping list is rebuilt from the recent live channels.
     */
    void openItem(JSONObject item) {
        String type = item.optString("type", "movie");
        String streamId = item.optString("id");
        String extension = item.optString("ext", "mp4");
        String title = item.optString("name");
        long lastPos = item.optLong("pos", 0);
        String url = type.equals("live")
                ? serverUrl + "/live/" + username + "/" + password + "/" + streamId + ".ts"
                : serverUrl + "/" + (type.equals("series") ? "series" : "movie") + "/" + username + "/" + password + "/" + streamId + "." + extension;

        if (type.equals("live")) {
            channelList = new ArrayList();
            liveIndex = -1;
            List recentItems = loadRecents();
            for (Object raw : recentItems) {
                JSONObject item2 = (JSONObject) raw;
                if (!"live".equals(item2.optString("type"))) continue;
                MediaItem channel = new MediaItem();
                channel.id = item2.optString("id");
                channel.name = item2.optString("name");
                channel.icon = item2.optString("icon");
                if (channel.id.equals(streamId)) {
                    // The current channel's position is taken before adding; if it is absent,
                    // liveIndex stays -1 and switchChannel does nothing.
                    liveIndex = channelList.size();
                }
                channelList.add(channel);
            }
            if (channelList.isEmpty()) {
                // An empty list becomes null, which switchChannel treats as nothing to zap
                // through.
                channelList = null;
            }
        }
        autoPlayNext = false;
        pendingAction = this::showHome;
        // Live streams always start from 0; other types resume at the saved "pos".
        long resumePosition = type.equals("live") ? 0 : lastPos;
        startPlayback(url, title, item, resumePosition);
    }

    /**
     * Makes a blocking HTTP request and reads the JSON array one token at a time with JsonReader,
     * rather than loading the whole body. Results are either the first limit matches, or with
     * fetchAll the limit newest by addedTimestamp.
     */
    List fetchStreams(String action, String categoryId, int limit, boolean fetchAll, String nameQuery) throws IOException {
        // Any action other than "live" or "movie" maps to get_series.
        String apiAction = action.equals("live") ? "get_live_streams" : (action.equals("movie") ? "get_vod_streams" : "get_series");
        String url = serverUrl + "/player_api.php?username=" + urlEncode(username) + "&password=" + urlEncode(password) + "&action=" + apiAction + (categoryId == null ? "" : "&category_id=" + categoryId);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(90000);
        connection.setRequestProperty("User-Agent", "VelleZa/1.6 (Android)");
        List results = new ArrayList();
        try (JsonReader streamReader = new JsonReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            streamReader.setLenient(true);
            // A response that is not an array is skipped and returns an empty list.
            if (streamReader.peek() != JsonToken.BEGIN_ARRAY) {
                streamReader.skipValue();
                return results;
            }
            streamReader.beginArray();
            while (streamReader.hasNext()) {
                MediaItem item = parseStreamItem(streamReader, action);
                // Entries without an id, failing the name filter, or adult-named while the PIN
                // lock is on are dropped before counting toward limit.
                if (item == null || item.id.isEmpty()) continue;
                if (nameQuery != null && !normalizeText(item.name).contains(nameQuery)) continue;
                if (isPinLocked() && isAdultContent(item.name)) continue;
                if (fetchAll) {
                    // Keep only the most recently added items, replacing the oldest one kept
                    if (results.size() < limit) {
                        results.add(item);
                        continue;
                    }
                    // With limit 2 and timestamps 5, 9, 7, the list holds [5,9]; 7 finds the
                    // lowest (5) at index 0, beats it, and gives [7,9]. A timestamp equal to the
                    // lowest is dropped.
                    int lowestIndex = 0;
                    for (int r = 1; r < results.size(); ++r) {
                        if (((MediaItem) results.get(r)).addedTimestamp < ((MediaItem) results.get(lowestIndex)).addedTimestamp) {
                            lowestIndex = r;
                        }
                    }
                    if (item.addedTimestamp <= ((MediaItem) results.get(lowestIndex)).addedTimestamp) continue;
                    results.set(lowestIndex, item);
                    continue;
                }
                // Without fetchAll, reading stops after limit matches, in the server's order.
                results.add(item);
                if (results.size() >= limit) break;
            }
        } finally {
            // The connection is closed on every path, including the early return for a non-array
            // response.
            connection.disconnect();
        }
        if (fetchAll) {
            // The newest-item set is unordered after the replacements, so it is sorted with
            // compareByTimestamp.
            Collections.sort(results, (a, b) -> MainActivity.compareByTimestamp((MediaItem) a, (MediaItem) b));
        }
        return results;
    }

    String hashPin(String pin) {
        try {
            // A fixed prefix is prepended before hashing, and each byte is written as two
            // lowercase hex digits, giving 64 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("velleza:" + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return pin;
        }
    }

    /**
     * Takes at most the first six series entries from the filtered items and fetches their info
     * one at a time. addNewEpisodesRow runs only after the last one finishes; if there are no
     * series, no row is added.
     */
    void addSeriesRow(LinearLayout parent) {
        List items = (List) getFilteredItems();
        List selectedSeries = new ArrayList();
        for (int i2 = 0; i2 < items.size(); i2++) {
            JSONObject item = (JSONObject) items.get(i2);
            if ("series".equals(item.optString("type"))) {
                selectedSeries.add(item);
            }
        }
        if (selectedSeries.isEmpty()) return;
        List seriesList = selectedSeries.size() > 6 ? new ArrayList(selectedSeries.subList(0, 6)) : selectedSeries;
        List episodes = new ArrayList();
        loadSeriesInfoSequentially(seriesList, 0, episodes, () -> addNewEpisodesRow(episodes, parent));
    }

    /**
     * Live cards are shorter and letterboxed (FIT_CENTER), while posters are cropped to fill. The
     * title gets a star prefix when containsItem reports the item for that type; a tap opens the
     * item, and a long press opens its menu.
     */
    View createCard(MediaItem item, String type) {
        int heightDp;
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setFocusable(true);
        card.setTag("card");
        card.setBackground(buildButtonBackground(0xFF180A2E, 12));
        card.setPadding(dp(6), dp(6), dp(6), dp(8));

        int cardWidth = dp(isTv ? 150 : 104);
        if (type.equals("live")) {
            heightDp = isTv ? 96 : 68;
        } else {
            heightDp = isTv ? 214 : 150;
        }
        int cardHeight = dp(heightDp);

        ImageView poster = new ImageView(this);
        poster.setScaleType(type.equals("live") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        card.addView(poster, new LinearLayout.LayoutParams(cardWidth, cardHeight));
        loadPoster(poster, item.icon);

        TextView title = createTextView((containsItem(type, item.id) ? "⭐ " : "") + item.name, 13f, 0xFFF2EEFA, false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(cardWidth, -2);
        titleParams.topMargin = dp(6);
        card.addView(title, titleParams);

        card.setOnClickListener(v -> onStreamSelected(item, type, v));
        card.setOnLongClickListener(v -> onItemMenuClicked(type, item, v));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.rightMargin = dp(12);
        card.setLayoutParams(params);
        return card;
    }

    /**
     * An index past the end runs done. Otherwise it sends one get_series_info request for the
     * entry at index and hands the list, index, results and done to collectNewEpisodeCounts, so
     * requests never overlap.
     */
    void loadSeriesInfoSequentially(List seriesList, int index, List results, Runnable done) {
        if (index >= seriesList.size()) {
            done.run();
            return;
        }
        JSONObject item = (JSONObject) seriesList.get(index);
        String seriesId = item.optString("id");
        callApi("get_series_info", "&series_id=" + seriesId, (string, error) ->
                collectNewEpisodeCounts(seriesId, item, results, seriesList, index, done, string, error)
        );
    }
}
