/*
 * Signs in to a streaming server through player_api.php, browses live, movie and series categories
 * and their streams, and plays them in an ExoPlayer. Blocking network and image work runs on
 * background threads. Results come back to the main thread through runOnUiThread before any view
 * is touched. Screens share state through fields such as section, currentCategory, categoryList,
 * selectedCategoryId and requestToken. Many small methods here are click or callback targets that
 * forward to screen builders like showBrowseScreen, openCategory and playItem. Late replies are
 * dropped when requestToken or section has changed since the request, so a slow answer cannot
 * overwrite a newer screen.
 */

package com.velleza.player;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import search.SearchRunnable;
import ui.LoginClickListener;

public class MainActivity extends Activity {

    // ================== TIPOS ==================

    /**
     * Holds one category or stream. The empty-string defaults let code such as id.startsWith or
     * id.equals run on items whose fields were never set. Categories built here set only id and
     * name. Ids starting with "__" mark synthetic rows (__recent__, __adult_locked__, __hidden__)
     * added by onCategoriesLoaded.
     *
     * One holder class serves for channels, films, series, episodes and categories. For
     * categories, openCategory treats id as the category id, and "__recent__" marks the
     * recent pseudo-category. extension becomes the file suffix of the stream path, and
     * addedTimestamp is the key for newest-first sorting.
     *
     * Filled by parseStreamItem, and also rebuilt
     * from stored history and favorite entries; fields left unset keep these non-null defaults.
     * number stays 0 until populateList assigns 1-based positions; news cards fill only id,
     * name and icon.
     */
    static class MediaItem {
        String id = "";
        String name = "";
        String extension = "mp4";
        String icon = "";
        String categoryId = "";
        String epgChannelId = "";
        String description = "";
        String cast = "";
        /**
         * fetchStreams ranks by this when fetchAll is set, so an item without a timestamp stays at
         * 0 and loses to any dated item.
         */
        long addedTimestamp = 0L;
        /**
         * A number of 0 or less means no channel number is assigned; showGuide and selectChannel then
         * fill in the 1-based position in the channel list.
         * Shown as a prefix in the channel toast only when greater than zero.
         */
        int number = 0;
    }

    /**
     * Row adapter for a list of MediaItem: each row shows the item's name, as ArrayAdapter would
     * otherwise show toString. The second list is the one the rows read.
     */
    static class MediaAdapter extends ArrayAdapter<MediaItem> {
        private final List<MediaItem> rows;

        MediaAdapter(MainActivity activity, android.content.Context context, int resource, List<MediaItem> items,
                List<MediaItem> rows) {
            super(context, resource, items);
            this.rows = rows;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) super.getView(position, convertView, parent);
            row.setText(rows.get(position).name);
            return row;
        }
    }

    /**
     * As delivered by deliverResult and deliverError, exactly one of result and error is non-null.
     */
    interface ResultCallback {
        /**
         * Receives the loaded data or an error message for one request, as used by callApi above.
         */
        void onResult(Object result, String error);
    }

    // Item aberto no player (o campo "type" diz se é série)
    /**
     * isSeriesPlaying reads this item's "type"; null counts as no series playing.
     */
    JSONObject currentItem;
    // Player está no ao vivo
    /**
     * startPlayback sets isLive from the progress entry's type; while it is true, no playback
     * position is saved.
     */
    boolean isLive;
    // Canais do ao vivo (pra trocar canal, números e guia)
    /**
     * Channel list that commitChannelNumber indexes while a live stream is on screen; typed
     * numbers are 1-based positions in it.
     * Holds MediaItem objects; playPreviousChannel casts each element to MediaItem.
     * The list the current live channel was picked from; liveIndex indexes into it, and favourites
     * set it to null.
     * Raw list of MediaItem channels used for zapping; openItem rebuilds it from recents and sets
     * it to null when no live entries exist. liveIndex is -1 when the playing channel is not in
     * it.
     */
    List channelList;
    /**
     * showNotice does nothing while this is null.
     */
    TextView statusText;
    /**
     * Root container for every screen; showAccountScreen removes all of its children before adding
     * its own, so only one screen is attached at a time.
     * Root of every screen; each screen builder calls removeAllViews and then adds its own root.
     */
    FrameLayout contentFrame;
    /**
     * One instance serves every startPlayback call until stopPlayback sets it to null; a null
     * player means nothing is playing.
     * Checked for null everywhere, because it can be absent, or present but kept in the background
     * with playerActive false.
     */
    ExoPlayer player;
    /**
     * onLoginClick resets this to a fixed default; fetchAppConfig, sendHeartbeat and switchServer
     * can replace it later.
     * The server address and credentials are joined into the player_api query strings and the
     * stream paths; both logout handlers set username and password back to empty.
     * These three are joined into every stream path as serverUrl/kind/username/password/id.ext.
     * Set in onCreate; the user and pass come from the "login" preferences, and either being empty
     * leads to showLogin.
     */
    String serverUrl = "";
    String username = "";
    String password = "";
    // Conta (vem da API, não é digitada)
    String expDate = "";
    String accountStatus = "";
    /**
     * Left empty when the response has neither active_cons nor max_connections.
     */
    String connectionsInfo = "";
    String serverInfo = "";
    // Seção: 'live' | 'movie' | 'series'
    /**
     * navigateTo overwrites this with the key of the chosen sidebar row, except for "home" and
     * "fav".
     */
    String section = "live";
    // Aparelho é TV (controle remoto)
    /**
     * Sent as the device field of the heartbeat, "TV" when true and "celular" otherwise.
     * Chooses TV or phone sizes throughout the layout code and the branch taken in computeUiScale.
     */
    boolean isTv = false;
    boolean isLoggedIn = false;
    boolean isLoading = false;
    String lastStreamId = null;
    /**
     * Position of the last clicked episode; showSeriesDetails uses it to restore the list
     * selection.
     */
    int episodeIndex = 0;
    int seasonIndex = 0;
    String pendingStreamId = null;
    String pendingExtension = null;
    String pendingType = null;
    // Ação do Voltar fora do player (ex.: voltar pra Início)
    /**
     * showSeriesDetails stores its onDone here.
     * showSleepScreen sets this to showHome.
     * showAccountScreen stores this::showHome here, so the runnable in this field depends on which
     * screen was built last.
     */
    Runnable pendingAction = null;
    // Tela atual: 'home' | 'browse' | 'blocked'
    /**
     * Only the "home" value lets a changed notice rebuild the home screen and lets the news row be
     * inserted into rowLayouts.
     * handleDpad relies on these values: only "home" turns on row-to-row movement, and only
     * "browse" turns on top-button movement.
     * The value "browse" decides keepLiveOnBack and which back action playback gets; playItem sets
     * "fav" for series and showSleepScreen sets "sleep".
     */
    String currentScreen = "home";
    // O que fazer ao voltar do player
    // Ação do Voltar dentro do player
    /**
     * onEpisodeItemClick stores a runnable here that calls showDetailsFor again for the clicked
     * episode position.
     */
    Runnable afterPlaybackAction = null;
    /**
     * Zero-based index into categoryList of the live channel last chosen by number.
     * Last clicked grid or list position, restored by restoreGridSelection and
     * restoreListSelection; -1 means nothing was clicked.
     * Together with restoreSelectionPending this is a one-shot request: when the flag is true and the index
     * fits the list being filled, populateGrid or populateList clears the flag and posts a focus
     * restore.
     */
    int currentChannelIndex = -1;
    /**
     * Set to true when Back leaves a background live stream for the browse screen.
     */
    boolean restoreSelectionPending = false;
    int pageIndex = 0;
    /**
     * Bound to the main looper, so posted tasks such as the delayed channel jump run on the UI
     * thread and can touch views.
     * All delayed work is posted to the main looper, so the runnables can touch views and the
     * player on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One pool of three threads is shared by every background task in this class, so at most three
     * loads or fetches run at once and the rest wait in the queue.
     * Fixed pool, so at most three background tasks run at once and later ones wait in the queue;
     * sendHeartbeatAsync submits its heartbeat here.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Background threads for poster loading, so image work stays off the UI thread; at most two
     * images load at once.
     */
    ExecutorService imageExecutor = Executors.newFixedThreadPool(2);
    /**
     * sizeOf returns bytes, so the capacity is 10485760 bytes of pixel data. A 200x300 poster
     * decoded as RGB_565 costs 200*300*2 = 120000 bytes, so about 87 such posters fit before the
     * least recently used are evicted.
     * The budget is in bytes because sizeOf returns each bitmap's byte count: 10 × 1024 × 1024 =
     * 10,485,760 bytes, so about six 500×750 ARGB_8888 posters (1,500,000 bytes each) fit before
     * older ones are evicted.
     */
    LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(10485760) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * Id of the last opened category, reselected by onCategoriesLoaded; the tab handlers clear it
     * so a new section starts at its first row.
     * openCategory stores the chosen category id here; navigateTo clears it when the section
     * changes, so the browse screen opens with no category selected.
     */
    String selectedCategoryId = null;
    MediaItem currentCategory = null;
    /**
     * -1 means no current channel. playPreviousChannel never reselects the channel at this index.
     * Stays -1 when there is no list or the chosen channel's id is not in it.
     */
    int liveIndex = -1;
    /**
     * Changed only by DPAD up/down in steps of 0.1, clamped to 0..1, and shown to the user as a
     * volume percentage.
     */
    float volume = 1.0F;
    /**
     * While true and a player exists, showOverlay shows a toast instead of the overlay; showGuide
     * sets it back to false.
     * True only while the full-screen player owns the keys; false with a non-null player means
     * playback runs behind other screens.
     */
    boolean playerActive = false;
    /**
     * True only for live channels started from the "browse" screen.
     * With live playback and a current channel, true makes Back keep the stream running and show
     * browse, instead of stopping.
     */
    boolean keepLiveOnBack = false;
    String currentType = null;
    MediaItem currentStream = null;
    /**
     * Replaced by the mini preview view when browse keeps live playback.
     */
    PlayerView playerView = null;
    int retries = 0;
    Runnable hideControlsTask = null;
    /**
     * Bumped by runSearch; search, recent and category-stream callbacks compare their captured
     * value against it and return early when it has changed.
     * Raised once for every category load in openCategory; each result handler receives the
     * value that was current when its load started.
     */
    int requestToken = 0;
    float zoomLevel = 1.0F;
    boolean adultUnlocked = false;
    /**
     * Guards showPinDialog so that two PIN overlays cannot stack.
     */
    boolean pinDialogShown = false;
    boolean menuShown = false;
    String searchQuery = "";
    Runnable pendingToastTask = null;
    // Perfil do usuário (preferências separadas). Padrão = Principal.
    /**
     * Suffix of the per-profile preference keys "lista_" + id and "recentes_" + id that
     * deleteProfile removes.
     * Suffix of the "counts_" key that keeps episode totals per profile, so each profile gets its
     * own series news.
     */
    String profileId = "p1";
    String profileName = "Principal";
    boolean skipShown = false;
    boolean nextShown = false;
    FrameLayout skipOverlay = null;
    /**
     * skipIntro hides this after seeking.
     */
    Button skipButton = null;
    Runnable skipCheckTask = null;
    Runnable progressTask = null;
    long lastKeyTime = 0L;
    /**
     * Cleared by both onUpdateReady and onUpdateFailed, so it ends false whichever way a download
     * finishes.
     */
    boolean downloading = false;
    /**
     * "auto" makes applyScaleMode use computeUiScale; any other value goes through getTextScale.
     */
    String scaleMode = "auto";
    // recado do admin
    String announcement = "";
    String statusMessage = "";
    long lastHeartbeatMs = 0L;
    boolean delayedHeartbeatPending = false;
    boolean heartbeatLoopStarted = false;
    int lastFocusIndex = -1;
    /**
     * Set by playWithList when live playback moves to a different channel id; the index is reset
     * to -1 at that point.
     */
    String previousChannelId = null;
    /**
     * Digits typed so far; commitChannelNumber consumes and clears them.
     * Holds at most four digits; onDigitPressed clears it before a fifth digit is added.
     */
    String channelDigits = "";
    Runnable channelSwitchTask = null;
    /**
     * Channels of the category being browsed, used for number jumps and channel options.
     * populateList stores the favorites-first list and its ListView here after each rebuild.
     * Digit jumps from the browse screen require this to be non-null.
     */
    List categoryList = null;
    ListView channelListView = null;
    /**
     * Maps an item id to the multi-line schedule from fetchEpgSchedule; a failed fetch stores an
     * empty string, so a present key means a fetch has finished, even an empty one.
     * No entry means the guide row still shows the loading text, and an empty string means the
     * server has no EPG for that channel.
     * Keyed by item id; a key with a null value means a fetch has been queued, and
     * fetchEpgIfNeeded uses this to avoid asking twice.
     */
    Map epgByChannel = new HashMap<>();
    /**
     * The series news row is inserted at index 1 of this list, or at index 0 when it is empty.
     * Their order sets where up and down go on the home screen.
     * Row layouts collected while building the home screen; addLoadingRow always adds its row,
     * while the favorites and continue rows add theirs only when currentScreen is "home".
     * Collects the horizontal rows built while the home screen is current.
     */
    List<LinearLayout> rowLayouts = new ArrayList<>();
    /**
     * Gets focus when left is pressed on the first focusable item of a home row.
     */
    Button defaultFocusButton = null;
    /**
     * Gets focus when up is pressed on the first row of the pane tagged "grid".
     */
    View browseSearchInput = null;
    /**
     * focusSection requests focus on this view for the "grid" and "liveList" sections, so it must
     * be set for those sections to get focus.
     */
    AdapterView categoryPicker = null;
    /**
     * Target for down from a top button and for right from the "cat" list.
     */
    AdapterView contentAdapterView = null;
    /**
     * showSeriesDetails points this at the episode ListView it builds.
     * The view that right from a sidebar button moves into; showFavorites and showGuide point it
     * at their grid or list.
     */
    View categoryPane = null;
    /**
     * Replaced with a new list by buildSidebar, so earlier buttons drop out each time the sidebar
     * is rebuilt.
     */
    List<View> focusables = new ArrayList<>();
    long lastLoadTime = 0L;
    /**
     * The latest category preview Runnable, replaced every time a category list is built.
     * Run at once by a right press in the "cat" list, after pending handler messages with the
     * token "cat" are removed.
     */
    Runnable categoryPreviewTask = null;
    /**
     * Maps a channel id to the short EPG text shown by showShortEpg.
     * Maps an item id to the one-line summary from fetchShortEpg; a failed fetch removes the key,
     * so a missing key can mean either a failure or no fetch yet.
     * Used like epgByChannel, but by fetchShortEpgIfNeeded: the presence of an id marks its short
     * EPG request as already made.
     * Raw map from item id to the detail text shown under a live channel; a missing key means the
     * text has not been loaded yet, which is why readers cast values to String and test for null.
     */
    Map shortEpgById = new HashMap<>();
    TextView dateText = null;

    /**
     * The view argument is ignored; the signature only fits a click listener.
     */
    private void onPlayClick(MediaItem item, String type, List list, View view) {
        playWithList(item, type, list);
    }

    private void onGuideClick(View view) {
        // The guide needs a loaded, non-empty channel list; showBrowseScreen is passed as its back
        // action.
        if (categoryList != null && !categoryList.isEmpty()) {
            showGuide(this.categoryList, this::showBrowseScreen);
            return;
        }
        showToast("Escolhe uma categoria primeiro \ud83d\udcfa");
    }

    // Applies the channel number typed on the remote.
    private void commitChannelNumber() {
        String digits = this.channelDigits;
        // The buffer is cleared and the number display hidden before parsing, so an empty or bad
        // entry is still discarded.
        this.channelDigits = "";
        hideOverlay();
        int number;
        try {
            // parseInt throws on empty text, non-digits or values past int range (for example
            // eleven digits); the method then returns without playing anything.
            number = Integer.parseInt(digits);
        } catch (Exception e) {
            return;
        }
        // While a live stream is visible, numbers index channelList: typing "12" plays index
        // 11. An out-of-range number only shows a toast over the player and does not fall back to
        // categoryList.
        if (player != null && playerActive && isLive) {
            List list = channelList;
            if (list != null) {
                if (number >= 1 && number <= list.size()) {
                    selectChannel(number - 1);
                    return;
                }
                showNotice("Canal " + number + " n\u00e3o existe nesta lista");
                return;
            }
        }
        // Reached when the player is hidden, not live, or has no channel list; here the number
        // indexes the browsed categoryList and also updates currentChannelIndex.
        if (categoryList != null && number >= 1 && number <= categoryList.size()) {
            int index = currentChannelIndex = number - 1;
            playWithList((MediaItem) this.categoryList.get(index), "live", this.categoryList);
        } else {
            showToast("Canal " + number + " n\u00e3o existe nesta lista");
        }
    }

    private void onHideCategoryClick(String section, View view) {
        // Synthetic rows, whose ids start with "__", cannot be hidden.
        if (currentCategory != null && !currentCategory.id.startsWith("__")) {
            confirmHideCategory(section, currentCategory);
            return;
        }
        showToast("Escolhe uma categoria pra ocultar \ud83d\ude48");
    }

    private void sendDelayedHeartbeat() {
        delayedHeartbeatPending = false;
        sendHeartbeatAsync();
    }

    /**
     * A null list means the search failed. An empty list gives the "Nada encontrado" text.
     * Otherwise 3 hits for abc read 3 resultado(s) para "abc". Live results go to a list and other
     * sections to a poster grid.
     */
    private void onSearchResults(int token, TextView statusView, String query, String section, ListView listView,
            GridView gridView, List results) {
        if (token != requestToken) {
            return;
        }
        if (results == null) {
            statusView.setText("Erro na pesquisa. Tenta de novo.");
            return;
        }
        StringBuilder builder;
        String label;
        if (results.isEmpty()) {
            builder = new StringBuilder();
            label = "Nada encontrado para \"";
        } else {
            builder = new StringBuilder();
            builder.append(results.size());
            label = " resultado(s) para \"";
        }
        statusView.setText(builder.append(label).append(query).append("\"").toString());
        if (section.equals("live")) {
            populateList(listView, results, statusView);
        } else {
            populateGrid(gridView, results, section, statusView);
        }
    }

    private void onLiveChannelClick(MediaItem item, List list, View view) {
        playWithList(item, "live", list);
    }

    private void runSearch(EditText input, TextView statusView, TextView titleView, String section, ListView listView,
            GridView gridView) {
        String query = input.getText().toString().trim();
        // A short query returns before requestToken is bumped, so a search already in flight can
        // still deliver its results.
        if (query.length() < 2) {
            statusView.setText("Digita pelo menos 2 letras pra pesquisar \ud83d\udd0e");
            return;
        }
        titleView.setText("\ud83d\udd0e " + query);
        statusView.setText("Pesquisando...");
        // Results from an older search are dropped by comparing this token.
        int token = ++requestToken;
        startLoadList(section, query, 200,
                list -> onSearchResults(token, statusView, query, section, listView, gridView, list));
    }

    /**
     * Same token rule as onSearchResults; a null list means the load failed.
     */
    private void onRecentLoaded(int token, TextView statusView, GridView gridView, String section, List list) {
        if (token != requestToken) {
            return;
        }
        if (list == null) {
            statusView.setText("Erro ao carregar.");
            return;
        }
        statusView.setText(list.size() + " t\u00edtulos mais novos primeiro");
        populateGrid(gridView, list, section, statusView);
    }

    /**
     * Adapts a Runnable to a click listener and ignores the view.
     */
    private static void runOnClick(Runnable runnable, View view) {
        runnable.run();
    }

    private void onCategoryStreamsLoaded(int token, TextView statusView, String section, GridView gridView,
            ListView listView, List list) {
        if (token != requestToken) {
            return;
        }
        if (list == null) {
            statusView.setText("Erro ao carregar. Tenta outra categoria.");
            return;
        }
        fillCategory(section, list, statusView, gridView, listView);
    }

    /**
     * Always returns true, so every editor action is consumed whatever actionId or event it
     * carries.
     */
    private static boolean runOnEditorAction(Runnable runnable, TextView view, int actionId, KeyEvent event) {
        runnable.run();
        return true;
    }

    // Only sets the bitmap if the view still shows the same URL.
    private static void applyBitmap(String url, ImageView view, Bitmap bitmap) {
        if (url.equals(view.getTag())) {
            view.setImageBitmap(bitmap);
        }
    }

    private void onClearSearchClick(EditText input, String section, TextView titleView, TextView statusView,
            GridView gridView, ListView listView, View view) {
        input.setText("");
        MediaItem category = currentCategory;
        if (category != null) {
            openCategory(section, category, titleView, statusView, gridView, listView);
        }
    }

    /**
     * Blocks on the network, so it must run off the main thread; the only UI work is posted back
     * through runOnUiThread. Every failure is swallowed by the Throwable catch, which leaves the
     * view unchanged.
     */
    private void downloadImage(String url, ImageView view) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "VelleZa/1.6 (Android)");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try (InputStream inputStream = connection.getInputStream()) {
                byte[] buffer = new byte[16384];
                do {
                    int read = inputStream.read(buffer);
                    // read returns -1 at end of stream; 0 is treated as the end too.
                    if (read <= 0) {
                        break;
                    }
                    stream.write(buffer, 0, read);
                } while (stream.size() <= 1200000);
            }
            byte[] data = stream.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sampleSize = 1;
            options.inJustDecodeBounds = true;
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // Halve the size until it fits a 200x300 poster.
            while (true) {
                int outWidth = options.outWidth;
                int next = sampleSize * 2;
                // Stops when the next doubling would bring both sides under 200x300. For a
                // 1000x1500 image, next=2 gives 500x750 and next=4 gives 250x375, so it goes on.
                // next=8 gives 125x187, so inSampleSize 4 is used and the image decodes to about
                // 250x375. If the data cannot be decoded, the second decode returns null and
                // nothing is cached.
                if (outWidth / next < 200 && options.outHeight / next < 300) {
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    // RGB_565 uses 2 bytes per pixel instead of 4, which halves each poster's
                    // share of the cache.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (bitmap != null) {
                        bitmapCache.put(url, bitmap);
                        // The decoded bitmap is cached even if the view has since been given
                        // another URL; applyBitmap then leaves that view alone.
                        runOnUiThread(() -> applyBitmap(url, view, bitmap));
                    }
                    return;
                }
                sampleSize = next;
            }
        } catch (Throwable ignored) {}
    }

    private void showShortEpg(MediaItem channel, TextView view) {
        String epgText = (String) shortEpgById.get(channel.id);
        // With no stored text the view is cleared rather than left from the previous channel.
        view.setText(epgText == null ? "" : "\ud83d\uddd3 " + epgText);
    }

    private static boolean sameCategoryId(List list, int index, MediaItem item) {
        // Used as a removeIf predicate; entries are matched by id, not by object identity.
        return item.id.equals(((MediaItem) list.get(index)).id);
    }

    /**
     * selected is a one-element array shared with the list listeners. An index outside the list,
     * such as the initial -1, does nothing. The hidden and adult rows show only a hint, and every
     * other row, __recent__ included, is opened at once, so moving the selection loads that
     * category's content.
     */
    private void previewSelectedCategory(int[] selected, List list, TextView titleView, TextView infoView,
            String section, GridView gridView, ListView listView) {
        int index = selected[0];
        if (index >= 0 && index < list.size()) {
            String info;
            if (((MediaItem) list.get(index)).id.equals("__hidden__")) {
                titleView.setText("\ud83d\ude48 Categorias ocultas");
                info = "Aperta OK pra ver e reexibir as categorias que tu ocultou.";
            } else {
                if (!((MediaItem) list.get(index)).id.equals("__adult_locked__")) {
                    openCategory(section, (MediaItem) list.get(index), titleView, infoView, gridView, listView);
                    return;
                }
                titleView.setText("\ud83d\udd12 Conte\u00fado adulto");
                info = "Protegido pelo controle dos pais. Aperta OK e digita o PIN pra liberar.";
            }
            infoView.setText(info);
        }
    }

    private void unhideCategory(List list, String section, int index) {
        // An index past the end of the list is ignored.
        if (index >= list.size()) {
            return;
        }
        List<MediaItem> hidden = loadHiddenCategories(section);
        // Every stored entry with the chosen id is removed, then the list is saved and the browse
        // screen rebuilt.
        hidden.removeIf(item -> sameCategoryId(list, index, item));
        saveHiddenCategories(section, hidden);
        showToast("Categoria reexibida \ud83d\udc40");
        showBrowseScreen();
    }

    /**
     * Real categories are hidden on long press and the press is consumed. Synthetic rows return
     * false, so the press is not consumed.
     */
    private boolean onCategoryLongClick(List list, String section, AdapterView parent, View view, int position,
            long id) {
        if (position < list.size() && !((MediaItem) list.get(position)).id.startsWith("__")) {
            confirmHideCategory(section, (MediaItem) list.get(position));
            return true;
        }
        return false;
    }

    private void renameProfile(String id, String newName) {
        // An empty name is rejected; a longer one is cut to its first 20 characters.
        if (newName.isEmpty()) {
            showToast("O nome n\u00e3o pode ficar vazio.");
            return;
        }
        if (newName.length() > 20) {
            newName = newName.substring(0, 20);
        }
        List<JSONObject> profiles = loadProfiles();
        // Every profile with a matching id is renamed; a failing put is ignored, and the list is
        // saved anyway.
        for (JSONObject profile : profiles) {
            if (profile.optString("id").equals(id)) {
                try {
                    profile.put("name", newName);
                } catch (Exception ignored) {}
            }
        }
        if (id.equals(profileId)) {
            profileName = newName;
        }
        saveProfiles(profiles);
        showProfiles();
    }

    /**
     * The unlock is kept in adultUnlocked and the browse screen is rebuilt after it; a wrong PIN
     * changes nothing.
     */
    private void onPinEntered(String pin) {
        if (checkPin(pin)) {
            adultUnlocked = true;
            showToast("Conte\u00fado adulto liberado \ud83d\udd13");
            showBrowseScreen();
        } else {
            showToast("PIN incorreto \u274c");
        }
    }

    private static boolean hasProfileId(String id, JSONObject profile) {
        return profile.optString("id").equals(id);
    }

    /**
     * The hidden row opens the hidden list and the adult row asks for the PIN. Any other click
     * records the position and runs the preview, so a touch that does not move the selection still
     * opens the category.
     */
    private void onCategoryClick(List list, String section, int[] selected, Runnable preview, AdapterView parent,
            View view, int position, long id) {
        if (position < list.size() && ((MediaItem) list.get(position)).id.equals("__hidden__")) {
            showHiddenCategories(section);
            return;
        }
        if (position < list.size() && ((MediaItem) list.get(position)).id.equals("__adult_locked__")) {
            showPinDialog("\ud83d\udd12 Controle dos pais",
                    "Digita o PIN pra liberar o conte\u00fado adulto nesta sess\u00e3o.", this::onPinEntered);
            return;
        }
        selected[0] = position;
        preview.run();
    }

    private void deleteProfile(String id, int choice) {
        // Index 0 is the "Sim, excluir" entry built in onProfileMenuChoice; any other index, such
        // as Cancelar at 1, does nothing.
        if (choice != 0) {
            return;
        }
        List<JSONObject> profiles = loadProfiles();
        profiles.removeIf(profile -> hasProfileId(id, profile));
        // The deleted profile's favorites and history preferences are removed along with it.
        getSharedPreferences("favoritos", MODE_PRIVATE).edit().remove("lista_" + id).apply();
        getSharedPreferences("historico", MODE_PRIVATE).edit().remove("recentes_" + id).apply();
        // When the active profile is deleted and others remain, the first remaining one becomes
        // active. With none left, profileId and profileName keep their old values.
        if (id.equals(profileId) && !profiles.isEmpty()) {
            profileId = profiles.get(0).optString("id", "p1");
            profileName = profiles.get(0).optString("name", "Principal");
        }
        saveProfiles(profiles);
        showToast("Perfil exclu\u00eddo.");
        showProfiles();
    }

    private void onCategoriesLoaded(String section, TextView infoView, ListView listView, TextView titleView,
            GridView gridView, ListView channelListView, Object result, String error) {
        // Dropped if the user switched section while the request ran.
        if (!section.equals(this.section)) {
            return;
        }
        // Builds the rows in order: a __recent__ row first for movie and series, then real
        // categories without hidden ones. When PIN locking applies, adult-named categories are
        // collapsed into one trailing __adult_locked__ row, followed by a __hidden__ row if any
        // are hidden. For example, a live reply of 3 categories with one hidden shows 2 categories
        // plus the hidden row.
        if (error == null && result instanceof JSONArray) {
            JSONArray array = (JSONArray) result;
            final List<MediaItem> list = new ArrayList<>();
            if (!section.equals("live")) {
                MediaItem recent = new MediaItem();
                recent.id = "__recent__";
                recent.name = "\u2728 Rec\u00e9m-adicionados";
                list.add(recent);
            }
            boolean hasAdult = false;
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object != null) {
                    MediaItem category = new MediaItem();
                    category.id = object.optString("category_id");
                    category.name = object.optString("category_name");
                    if (isPinLocked() && isAdultContent(category.name)) {
                        hasAdult = true;
                    } else if (!isCategoryHidden(section, category.id)) {
                        list.add(category);
                    }
                }
            }
            if (hasAdult) {
                MediaItem locked = new MediaItem();
                locked.id = "__adult_locked__";
                locked.name = "\ud83d\udd12 Conte\u00fado adulto (PIN)";
                list.add(locked);
            }
            if (!loadHiddenCategories(section).isEmpty()) {
                MediaItem hidden = new MediaItem();
                hidden.id = "__hidden__";
                hidden.name = "\ud83d\ude48 Categorias ocultas";
                list.add(hidden);
            }
            listView.setAdapter(new ArrayAdapter<MediaItem>(this, android.R.layout.simple_list_item_1, list) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // ArrayAdapter would otherwise show toString, which MediaItem does not
                    // override, so the row text is set to the name.
                    TextView row = (TextView) super.getView(position, convertView, parent);
                    row.setText(list.get(position).name);
                    return row;
                }
            });
            // One-element array so the lambdas and the selection listener can share and change the
            // selected index.
            int[] selected = {-1};
            Runnable preview = () -> previewSelectedCategory(selected, list, titleView, infoView, section, gridView,
                    channelListView);
            categoryPreviewTask = preview;
            // Moving the selection with the D-pad previews the category at once.
            listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selected[0] = position;
                    preview.run();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            listView.setOnItemLongClickListener(
                    (parent, view, position, id) -> onCategoryLongClick(list, section, parent, view, position, id));
            listView.setOnItemClickListener(
                    (parent, view, position, id) -> onCategoryClick(list, section, selected, preview, parent, view,
                            position, id));
            // Reselect the last opened category, else the first one.
            int start = 0;
            if (selectedCategoryId != null) {
                for (int index = 0; index < list.size(); index++) {
                    if (list.get(index).id.equals(selectedCategoryId)) {
                        start = index;
                        break;
                    }
                }
            }
            // Focus is requested and the start row selected, then the preview runs once, so
            // content appears without user action.
            listView.requestFocus();
            listView.setSelection(start);
            selected[0] = start;
            preview.run();
            return;
        }
        // Also reached when the reply parsed as a JSONObject instead of an array.
        infoView.setText("Erro ao carregar categorias. Volta e tenta de novo.");
    }

    private void onProfileMenuChoice(List options, String name, String id, int index) {
        // Options are matched by the leading symbol of their label, not by index; a label starting
        // with anything else does nothing.
        String option = (String) options.get(index);
        if (option.startsWith("\u270f")) {
            showTextInput("\u270f Renomear perfil", "Novo nome", name, text -> renameProfile(id, text));
        } else if (option.startsWith("\ud83d\uddd1")) {
            List<String> choices = new ArrayList<>();
            choices.add("Sim, excluir " + name);
            choices.add("Cancelar");
            buildOptionList("Excluir perfil?",
                    "Favoritos e continuar assistindo de " + name + " ser\u00e3o apagados.", choices,
                    choice -> deleteProfile(id, choice));
        }
    }

    private void onChoiceClick(IndexCallback callback, int index, View view) {
        removeMessageOverlay();
        callback.onIndex(index);
    }

    private void showUpdateDialogIfIdle(String version, String url, String notes) {
        // Skipped while a player already exists.
        if (player == null) {
            showUpdateDialog(version, url, notes);
        }
    }

    private void onFavoriteItemClick(List list, AdapterView parent, View view, int position, long id) {
        playItem((JSONObject) list.get(position));
    }

    private void openSection(String section) {
        setSection(section);
    }

    private boolean onFavoriteItemLongClick(List list, AdapterView parent, View view, int position, long id) {
        // Favorites are toggled with a MediaItem that carries only the id; type defaults to
        // "movie". The home screen is then reloaded.
        JSONObject object = (JSONObject) list.get(position);
        MediaItem item = new MediaItem();
        item.id = object.optString("id");
        toggleFavorite(object.optString("type", "movie"), item, object.optString("name"));
        showFavorites();
        return true;
    }

    private static void deliverResult(ResultCallback callback, Object result) {
        callback.onResult(result, null);
    }

    private void openSeriesSection() {
        setSection("series");
    }

    /**
     * Sets restoreSelectionPending before rebuilding the live browse screen.
     */
    private void returnToLive() {
        section = "live";
        restoreSelectionPending = true;
        showBrowseScreen();
    }

    private static void deliverError(ResultCallback callback, Throwable error) {
        // A null message becomes "erro", so callbacks that test error == null still see a failure.
        callback.onResult(null, error.getMessage() == null ? "erro" : error.getMessage());
    }

    private void onSkipIntroClick(View view) {
        skipIntro();
    }

    /**
     * backAction is set after playItem, so leaving the player goes to the live browse screen
     * through returnToLive instead of back home.
     */
    private void onGuideChannelClick(List list, List channels, AdapterView parent, View view, int position, long id) {
        playWithList((MediaItem) list.get(position), "live", channels);
        keepLiveOnBack = true;
        afterPlaybackAction = this::returnToLive;
    }

    // Calls player_api.php and hands back a JSONArray or JSONObject on the UI thread.
    private void callApiBlocking(String action, String extra, ResultCallback callback) {
        try {
            String body = httpGet(new StringBuilder().append(serverUrl).append("/player_api.php?username=")
                    .append(urlEncode(username)).append("&password=").append(urlEncode(password))
                    .append(action.isEmpty() ? "" : "&action=" + action).append(extra == null ? "" : extra)
                    .toString());
            Object result = body.trim().startsWith("[") ? new JSONArray(body) : new JSONObject(body);
            runOnUiThread(() -> deliverResult(callback, result));
        } catch (Throwable e) {
            runOnUiThread(() -> deliverError(callback, e));
        }
    }

    private void onVideoClick(View view) {
        showPlayerOptions();
    }

    private void onLiveTabClick(View view) {
        section = "live";
        // Clearing the id makes the new section start at its first category.
        selectedCategoryId = null;
        showBrowseScreen();
    }

    private void onOverlayCancel(FrameLayout layout, View view) {
        // The overlay flag is cleared along with removing the layout.
        pinDialogShown = false;
        contentFrame.removeView(layout);
    }

    private void showSkipIntroHint() {
        if (player != null && playerActive) {
            showNotice("\u23ed Pular abertura: bot\u00e3o na tela");
        }
    }

    private void onMovieTabClick(View view) {
        section = "movie";
        selectedCategoryId = null;
        showBrowseScreen();
    }

    private void onPinConfirm(EditText input, FrameLayout layout, TextCallback callback, View view) {
        // The overlay is removed before the callback runs, with the trimmed text.
        String text = input.getText().toString().trim();
        pinDialogShown = false;
        contentFrame.removeView(layout);
        callback.onInput(text);
    }

    private void onCardClick(MediaItem item, String type, View view) {
        playMedia(item, type);
    }

    private boolean excludeFromLive(JSONObject object) {
        // True means the entry is left out: anything not live, and live entries with adult names
        // while PIN locking applies.
        return !"live".equals(object.optString("type"))
                || isPinLocked() && isAdultContent(object.optString("name"));
    }

    private void onInputConfirm(EditText input, TextCallback callback, View view) {
        // The dialog is closed before the callback gets the trimmed text.
        String text = input.getText().toString().trim();
        removeMessageOverlay();
        callback.onInput(text);
    }

    private boolean onCardLongClick(String type, MediaItem item, View view) {
        toggleFavorite(type, item, item.name);
        return true;
    }

    // True for live entries and for titles watched 10 seconds or less.
    private static boolean isBarelyStarted(JSONObject object) {
        // pos is compared in milliseconds; a missing pos counts as 0, so such an entry also
        // qualifies.
        return "live".equals(object.optString("type")) || object.optLong("pos", 0L) <= 10000L;
    }

    private void onDialogCancel(View view) {
        removeMessageOverlay();
    }

    private int compareByNumber(MediaItem first, MediaItem second) {
        // Orders by the number at the start of each name: "3 X" comes before "12 Y" because 3 < 12
        // numerically, not by text.
        return Integer.compare(parseIntSafe(leadingDigits(first.name)), parseIntSafe(leadingDigits(second.name)));
    }

    // The run of digits at the very start of the text: "12 Y" gives "12", "Globo" gives "".
    private static String leadingDigits(String text) {
        int end = 0;
        while (end < text.length() && text.charAt(end) >= '0' && text.charAt(end) <= '9') end++;
        return text.substring(0, end);
    }

    // A name without a leading number (or one too long for an int) sorts after every numbered one.
    private static int parseIntSafe(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private void onLiveRowLoaded(LinearLayout layout, List list) {
        // A failed load hides the whole row.
        if (list == null) {
            layout.setVisibility(View.GONE);
        } else {
            populateGrid(layout, list, "live");
        }
    }

    private void onStartupLogin(Object result, String error) {
        // A transport error shows its message. A reply that is not an object, or that applyAccountInfo
        // rejects, is shown as bad credentials.
        if (error == null && result instanceof JSONObject && applyAccountInfo((JSONObject) result)) {
            showProfiles();
        } else {
            showLogin(error != null ? "N\u00e3o conectou: " + error
                    : "Usu\u00e1rio ou senha n\u00e3o conferem. Confere e entra de novo.");
        }
    }

    private void onContinueClick(JSONObject object, View view) {
        openItem(object);
    }

    private void onSeriesRowLoaded(LinearLayout layout, LinearLayout liveLayout, List list) {
        if (list == null) {
            layout.setVisibility(View.GONE);
        } else {
            populateGrid(layout, list, "series");
        }
        // The live row loads only after the series reply arrives, even after a failure, so the
        // rows fill one after another; 16 is passed to startLoadCategory as the count.
        startLoadCategory("live", null, 16, liveList -> onLiveRowLoaded(liveLayout, liveList));
    }

    FrameLayout rootLayout;
    // metadados do servidor pra mostrar em "Minha conta" (preenchidos no login)
    String trialFlag = "";
    // servidor novo que chegou enquanto o player estava tocando
    String pendingServer = null;
    /**
     * Automatic update checks stay silent for this version code; manual checks ignore it.
     */
    int dismissedVersionCode = 0;
    int offeredVersionCode = 0;
    String currentStreamUrl = null;
    // Canal ao vivo atual
    /**
     * currentChannel and currentStreamUrl must both be non-null for resumeCurrent to restart the
     * channel; otherwise it shows home.
     * playWithList compares its id with the new item to record the previous channel.
     */
    MediaItem currentChannel = null;
    /**
     * Multiplies menu text sizes; see computeUiScale for its range.
     * Every size that goes through dp and every input text size is multiplied by this factor.
     */
    float uiScale = 1.0F;
    // acesso bloqueado remotamente pelo painel
    /**
     * Only logoutAndReset clears this flag; logoutCredentials leaves it as it is.
     */
    boolean blocked = false;
    /**
     * Decides whether tapping a profile edits it or selects it; toggleProfileEditMode flips it.
     */
    boolean profileEditMode = false;

    /**
     * The blocked check comes first so no login request is made once the panel has blocked access;
     * the reply goes to onStartupLogin.
     */
    private void loginOnStart() {
        if (blocked) {
            showBlockedScreen();
            return;
        }
        callApi("", null, (result, error) -> onStartupLogin(result, error));
    }

    /**
     * Two entries match when both their type and id strings are equal; optString gives "" for a
     * missing key, so two entries that both lack type and id also match.
     */
    private static boolean matchesItem(JSONObject item, JSONObject other) {
        return other.optString("type").equals(item.optString("type"))
                && other.optString("id").equals(item.optString("id"));
    }

    /**
     * A null movie list hides the movie row, and the series row is still requested afterwards, so
     * a failed movie load never skips the 16 recent series.
     */
    private void onMoviesLoaded(LinearLayout movieRow, LinearLayout seriesRow, LinearLayout liveRow, List movies) {
        if (movies == null) {
            movieRow.setVisibility(View.GONE);
        } else {
            populateGrid(movieRow, movies, "movie");
        }
        startLoadRecent("series", 16, series -> onSeriesRowLoaded(seriesRow, liveRow, series));
    }

    private void onNewsSeriesClick(JSONObject series, View view) {
        playItem(series);
    }

    /** Busca a configuração do app (servidor, bloqueio, recado) e segue com o runnable na UI. */
    private void fetchAppConfig(Runnable next) {
        try {
            JSONObject config = new JSONObject(httpGet(System.getProperty("velleza.panel", "https://panel.example") + "/api/app-config?user="
                    + urlEncode(username)));
            String server = config.optString("server", "").trim().replaceAll("/+$", "");
            if (!server.isEmpty()) {
                serverUrl = server;
            }
            // A missing "blocked" key resets the flag to false.
            blocked = config.optBoolean("blocked", false);
            announcement = config.optString("notice", "");
        } catch (Throwable ignored) {}
        // Runs whether or not the request succeeded; on any failure the earlier server, blocked
        // and notice values stay in place.
        runOnUiThread(next);
    }

    /**
     * The button is re-enabled first, so every outcome lets the user try again.
     */
    private void onLoginResult(Button button, TextView status, Object result, String error) {
        button.setEnabled(true);
        String message;
        if (error != null) {
            status.setTextColor(-30070);
            message = "N\u00e3o conectou: " + error;
        } else {
            // Credentials are saved and profiles shown only when applyAccountInfo accepts the reply;
            // any other result counts as a wrong user or password.
            if (result instanceof JSONObject && applyAccountInfo((JSONObject) result)) {
                getSharedPreferences("login", MODE_PRIVATE).edit().putString("user", username).putString("pass", password).apply();
                showProfiles();
                return;
            }
            status.setTextColor(-30070);
            message = "Usu\u00e1rio ou senha n\u00e3o conferem.";
        }
        status.setText(message);
    }

    /**
     * Does nothing when there is no news or when the container no longer has a parent.
     */
    private void addSeriesNewsRow(List news, LinearLayout container) {
        if (!news.isEmpty() && container.getParent() != null) {
            TextView title = createTextView("\ud83c\udd95 Novidades nas suas s\u00e9ries", 20.0F, -856326, true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(26);
            params.bottomMargin = dp(10);
            container.addView(title, params);
            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.setFocusable(false);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            if (currentScreen.equals("home")) {
                List rows = rowLayouts;
                // Math.min places the row after the first home row: with 3 rows it goes to index
                // 1, with none it goes to index 0.
                rows.add(Math.min(1, rows.size()), row);
            }
            for (JSONObject series : (List<JSONObject>) news) {
                MediaItem item = new MediaItem();
                item.id = series.optString("id");
                item.name = series.optString("name");
                item.icon = series.optString("icon");
                View card = createCard(item, "series");
                card.setOnClickListener(clicked -> onNewsSeriesClick(series, clicked));
                // The episode badge is added only when the card is a LinearLayout; it shows the
                // "novos" count, or 1 when that key is missing.
                if (card instanceof LinearLayout) {
                    ((LinearLayout) card)
                            .addView(createTextView("\ud83c\udd95 +" + series.optInt("novos", 1) + " epis\u00f3dio(s)", 12.0F,
                            -4626433, true));
                }
                row.addView(card);
            }
            scroll.addView(row);
            container.addView(scroll);
        }
    }

    /**
     * Checks blocked again because it can change between the click and this background call; the
     * button is re-enabled before the blocked screen appears.
     */
    private void doLogin(Button button, TextView status) {
        if (blocked) {
            button.setEnabled(true);
            showBlockedScreen();
            return;
        }
        callApi("", null, (result, error) -> onLoginResult(button, status, result, error));
    }

    /** Compara o total de episódios com o salvo no perfil e guarda as séries com episódios novos. */
    private void onSeriesInfoForNews(String seriesId, JSONObject series, List news, List pending, int index,
            Runnable done, Object result, String error) {
        try {
            if (error == null && result instanceof JSONObject) {
                JSONObject episodes = ((JSONObject) result).optJSONObject("episodes");
                int total;
                if (episodes != null) {
                    // Adds up the lengths of all season arrays: seasons of 10 and 8 episodes give
                    // a total of 18.
                    Iterator<String> seasons = episodes.keys();
                    total = 0;
                    while (seasons.hasNext()) {
                        JSONArray season = episodes.optJSONArray(seasons.next());
                        if (season != null) {
                            total += season.length();
                        }
                    }
                } else {
                    total = 0;
                }
                SharedPreferences sharedPreferences = getSharedPreferences("seriesNovidades", MODE_PRIVATE);
                JSONObject counts;
                try {
                    counts = new JSONObject(sharedPreferences.getString("counts_" + profileId, "{}"));
                } catch (Exception ignored) {
                    counts = new JSONObject();
                }
                // Only a series already seen in this profile can count as new; the first time a
                // series is seen, only its baseline total is stored.
                if (counts.has(seriesId)) {
                    // Defaulting to total means a stored value that cannot be read never gives a
                    // positive difference.
                    int previous = counts.optInt(seriesId, total);
                    // With 16 stored and 18 now, "novos" becomes 2; a smaller total adds nothing
                    // but still overwrites the stored count.
                    if (total > previous) {
                        // Copies the series through its JSON text so the "novos" field is not
                        // added to the caller's object.
                        JSONObject entry = new JSONObject(series.toString());
                        entry.put("novos", total - previous);
                        news.add(entry);
                    }
                }
                counts.put(seriesId, total);
                sharedPreferences.edit().putString("counts_" + profileId, counts.toString()).apply();
            }
        } catch (Throwable ignored) {}
        // Moves on to the next series even after an error or a failed request, so one bad series
        // never stops the walk; loadSeriesInfoSequentially drives this recursion.
        loadSeriesInfoSequentially(pending, index + 1, news, done);
    }

    private void switchServer(String server) {
        // The home screen is rebuilt so its rows are loaded from the new server.
        serverUrl = server;
        showHome();
    }

    private void onLoginClick(EditText userField, EditText passField, TextView status, Button button, View view) {
        // The server is reset to its fixed default before every manual login.
        serverUrl = System.getProperty("velleza.server", "http://server.example");
        username = userField.getText().toString().trim();
        password = passField.getText().toString().trim();
        // Both fields are trimmed first, so input made only of spaces counts as empty and sends no
        // request.
        if (!username.isEmpty() && !password.isEmpty()) {
            status.setTextColor(-4609831);
            status.setText("Conectando...");
            button.setEnabled(false);
            fetchConfigThen(() -> doLogin(button, status));
            return;
        }
        status.setText("Preenche usu\u00e1rio e senha.");
    }

    private static void showUpdateCheckFailed(TextView view) {
        view.setText("N\u00e3o consegui verificar agora. Confere a internet e tenta de novo.");
    }

    /** Avisa o painel do que está tocando e aplica bloqueio, recado e troca de servidor. */
    private void sendHeartbeat(String watching, String watchingKind) {
        try {
            JSONObject body = new JSONObject();
            body.put("user", username);
            body.put("version", getAppVersionName());
            body.put("device", isTv ? "TV" : "celular");
            if (watching == null) {
                watching = "";
            } else if (watching.length() > 120) {
                watching = watching.substring(0, 120);
            }
            body.put("watching", watching);
            body.put("watchingKind", watchingKind == null ? "" : watchingKind);
            JSONObject response = new JSONObject(httpPost(System.getProperty("velleza.panel", "https://panel.example") + "/api/heartbeat",
                    body.toString()));
            boolean isBlocked = response.optBoolean("blocked", false);
            String newNotice = response.optString("notice", "");
            // Only a change from unblocked to blocked shows the blocked screen, and the return
            // skips notice and server handling for this beat.
            if (isBlocked && !blocked) {
                blocked = true;
                runOnUiThread(this::showBlockedScreen);
                return;
            }
            // Otherwise the flag follows the panel, so a later heartbeat can clear it.
            blocked = isBlocked;
            if (!newNotice.equals(announcement)) {
                announcement = newNotice;
                // A new notice rebuilds home only when nothing is playing and home is the current
                // screen.
                if (player == null && currentScreen.equals("home")) {
                    runOnUiThread(this::showHome);
                }
            }
            String server = response.optString("server", "").trim().replaceAll("/+$", "");
            if (!server.isEmpty() && !server.equals(serverUrl)) {
                // A server change is held in pendingServer while playing, so playback is not
                // replaced.
                if (player == null) {
                    runOnUiThread(() -> switchServer(server));
                } else {
                    pendingServer = server;
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Confere se há versão nova; manual = o usuário pediu, então responde mesmo sem novidade. */
    private void checkForUpdateBlocking(boolean manual, TextView status) {
        try {
            // Any download or parse failure reaches the catch below.
            JSONObject info = new JSONObject(httpGet(System.getProperty("velleza.app", "https://app.example") + "/versao.json"));
            int versionCode = info.optInt("versionCode", 0);
            String versionName = info.optString("versionName", "");
            String apkUrl = info.optString("apkUrl", System.getProperty("velleza.app", "https://app.example") + "/app.apk");
            String notes = info.optString("notes", "");
            Runnable action;
            // Example: installed 5, remote 6, dismissed 6 gives no prompt on an automatic check,
            // while a manual check still offers version 6.
            if (versionCode > getVersionCode() && (manual || versionCode != dismissedVersionCode)) {
                action = () -> offerUpdate(versionCode, versionName, apkUrl, notes);
            } else {
                // An automatic check with nothing new stays silent, and so does a manual one with
                // no status view.
                if (!manual || status == null) {
                    return;
                }
                action = () -> showUpToDate(status);
            }
            runOnUiThread(action);
        } catch (Exception e) {
            // Only manual checks report a failure; automatic ones fail silently.
            if (manual && status != null) {
                runOnUiThread(() -> showUpdateCheckFailed(status));
            }
        }
    }

    private void onPosterClick(List items, String type, AdapterView parent, View view, int position, long id) {
        // The position is stored so the grid selection can be restored when the user comes back.
        this.currentChannelIndex = position;
        playMedia((MediaItem) items.get(position), type);
    }

    private void showGuideFromPlayer() {
        // Back from the guide restarts the channel that was playing.
        showGuide(channelList, this::resumeCurrent);
    }

    private void offerUpdate(int versionCode, String versionName, String apkUrl, String notes) {
        this.offeredVersionCode = versionCode;
        onUpdateAvailable(versionName, apkUrl, notes);
    }

    private boolean onPosterLongClick(String type, List items, GridView grid, AdapterView parent, View view,
            int position, long id) {
        // Returning true consumes the long press, so toggling a favorite does not also open the
        // category.
        toggleFavorite(type, (MediaItem) items.get(position), ((MediaItem) items.get(position)).name);
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        return true;
    }

    private static void noOp() {}

    /**
     * Static bridge that forwards to the private runSearch.
     */
    public static void callRunSearch(MainActivity activity, EditText field, TextView status, TextView title, String type,
            ListView list, GridView grid) {
        activity.runSearch(field, status, title, type, list, grid);
    }

    private void showUpToDate(TextView view) {
        view.setText("\u2705 Voc\u00ea j\u00e1 est\u00e1 na vers\u00e3o mais recente (" + getAppVersionName() + ").");
    }

    private void restoreGridSelection(GridView grid) {
        // Focus is requested before the selection is set.
        grid.requestFocus();
        grid.setSelection(currentChannelIndex);
    }

    /**
     * An index past the end does nothing, which ends a chain of actions.
     */
    private static void runActionAt(List actions, int index) {
        if (index < actions.size()) {
            ((Runnable) actions.get(index)).run();
        }
    }

    private void onHideCategoryChoice(String type, MediaItem category, int choice) {
        // Only choice 0 hides the category; every other choice does nothing.
        if (choice != 0) {
            return;
        }
        List hidden = loadHiddenCategories(type);
        // isCategoryHidden keeps duplicates out of the list, but the toast and refresh still run.
        if (!isCategoryHidden(type, category.id)) {
            hidden.add(category);
            saveHiddenCategories(type, hidden);
        }
        // Clears the selection when the hidden category was the selected one.
        if (category.id.equals(selectedCategoryId)) {
            selectedCategoryId = null;
        }
        showToast("Categoria ocultada \ud83d\ude48");
        showBrowseScreen();
    }

    private void onChannelClick(List channels, AdapterView parent, View view, int position, long id) {
        this.currentChannelIndex = position;
        // The whole channel list goes to playItem along with the clicked channel.
        playWithList((MediaItem) channels.get(position), "live", channels);
    }

    private void onProfileClick(JSONObject profile, View view) {
        if (profileEditMode) {
            showProfileOptions(profile);
        } else {
            switchProfile(profile);
        }
    }

    /**
     * Restarts the channel that was playing, or goes home when nothing was playing.
     */
    private void resumeCurrent() {
        MediaItem channel = currentChannel;
        if (channel != null) {
            String streamUrl = currentStreamUrl;
            if (streamUrl != null) {
                startPlayback(streamUrl, channel.name, currentItem, 0L);
                return;
            }
        }
        showHome();
    }

    private boolean onChannelLongClick(List channels, BaseAdapter adapter, AdapterView parent, View view, int position,
            long id) {
        // Returns true so the long press does not also start playback.
        toggleFavorite("live", (MediaItem) channels.get(position), ((MediaItem) channels.get(position)).name);
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Empty names are rejected and longer names are cut to 20 characters.
     */
    private void createProfile(String name) {
        if (name.isEmpty()) {
            showToast("Escolhe um nome pro perfil.");
            return;
        }
        if (name.length() > 20) {
            name = name.substring(0, 20);
        }
        List profiles = loadProfiles();
        String[] emojis = {"\ud83d\udc51", "\u2b50", "\ud83c\udfac", "\ud83c\udf7f", "\ud83d\udcfa"};
        JSONObject profile = new JSONObject();
        try {
            // The id comes from the current time in milliseconds.
            profile.put("id", "p" + System.currentTimeMillis());
            profile.put("name", name);
            // The emoji cycles with the number of profiles: with 7 existing profiles, 7 % 5 gives
            // index 2.
            profile.put("emoji", emojis[profiles.size() % 5]);
        } catch (Exception ignored) {}
        // The profile is added even if a put failed inside the try.
        profiles.add(profile);
        saveProfiles(profiles);
        showToast("Perfil criado: " + name + " \ud83d\udc64");
        showProfiles();
    }

    private static void showDownloadProgress(TextView view, int percent) {
        view.setText("Baixando atualiza\u00e7\u00e3o... " + percent + "%");
    }

    private void restoreListSelection(ListView list) {
        list.requestFocus();
        list.setSelection(currentChannelIndex);
    }

    private void onNewProfileClick(View view) {
        showTextInput("\u2795 Novo perfil", "Nome do perfil", "", name -> createProfile(name));
    }

    private void onUpdateReady(File file, TextView status, Button button, Button otherButton) {
        downloading = false;
        // downloading is cleared before installUpdate runs.
        installUpdate(file, status, button, otherButton);
    }

    private void showAccountInfo(TextView view) {
        String validity = "sem data";
        try {
            // expDate holds seconds and is multiplied by 1000 for Date; text that is not a number,
            // or a value of zero or less, leaves "sem data".
            long seconds = Long.parseLong(expDate);
            if (seconds > 0L) {
                validity = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(seconds * 1000L));
            }
        } catch (Exception ignored) {}
        String status;
        if (accountStatus.isEmpty()) {
            status = "\u2014";
        } else {
            status = accountStatus;
        }
        // Status words are matched ignoring case; any other word is shown as it is, and an empty
        // status shows a dash.
        if (status.equalsIgnoreCase("Active")) {
            status = "Ativo \u2705";
        } else if (status.equalsIgnoreCase("Expired")) {
            status = "Vencido \u274c";
        } else if (status.equalsIgnoreCase("Banned")) {
            status = "Bloqueado \u274c";
        } else if (status.equalsIgnoreCase("Disabled")) {
            status = "Desativado \u274c";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("\ud83d\udc64 Usu\u00e1rio: ");
        builder.append(username);
        builder.append("\n\ud83d\udcc5 Validade: ");
        builder.append(validity);
        builder.append("\n\u25cf Status: ");
        builder.append(status);
        // Only the exact string "1" marks a free trial.
        if ("1".equals(trialFlag)) {
            builder.append(" (teste gr\u00e1tis)");
        }
        if (!connectionsInfo.isEmpty()) {
            builder.append("\n\ud83d\udd0c ");
            builder.append(connectionsInfo);
        }
        view.setText(builder.toString());
    }

    private void toggleProfileEditMode(View view) {
        // XOR with true flips the flag before the profile screen is rebuilt.
        profileEditMode = !profileEditMode;
        showProfiles();
    }

    private void onUpdateFailed(Button button, Button otherButton, TextView status, Exception error) {
        downloading = false;
        // Both buttons are re-enabled, and the main one is relabelled for a retry.
        button.setEnabled(true);
        otherButton.setEnabled(true);
        button.setText("\u2b07  TENTAR DE NOVO");
        status.setText("N\u00e3o deu pra baixar (" + error.getMessage() + "). Confere a internet e toca em TENTAR DE NOVO.");
    }

    /**
     * next runs only when the refresh succeeds; the value applyAccountInfo returns is ignored, and a
     * failure does nothing at all.
     */
    private void onLoginRefreshed(Runnable next, Object result, String error) {
        if (error == null && result instanceof JSONObject) {
            applyAccountInfo((JSONObject) result);
            next.run();
        }
    }

    // compara como número quando dá, senão como texto
    private static int compareNumbers(String first, String second) {
        try {
            return Integer.compare(Integer.parseInt(first), Integer.parseInt(second));
        } catch (Exception e) {
            return first.compareTo(second);
        }
    }

    /** Baixa o .apk novo num arquivo parcial, confere e só então troca pelo definitivo. */
    private void downloadUpdate(String url, TextView status, Button button, Button otherButton) {
        // Data goes to a .part file first, and it becomes the final file only after a full,
        // size-checked download.
        File file = updateApkFile();
        File partFile = new File(getCacheDir(), "player-update.apk.part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("User-Agent", "Player-Update");
            int responseCode = connection.getResponseCode();
            // Any status outside 2xx becomes an exception and ends up in the failure path.
            if (responseCode < 200 || responseCode >= 300) {
                throw new Exception("HTTP " + responseCode);
            }
            int contentLength = connection.getContentLength();
            long total;
            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream stream = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[65536];
                total = 0L;
                int lastPercent = -1;
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    stream.write(buffer, 0, read);
                    total += read;
                    if (contentLength > 0) {
                        // Progress is posted only when the percent changes: with 2,000,000 bytes
                        // expected and 130,000 read, it shows 6%.
                        int percent = (int) (100L * total / contentLength);
                        if (percent != lastPercent) {
                            runOnUiThread(() -> showDownloadProgress(status, percent));
                            lastPercent = percent;
                        }
                    }
                }
                stream.flush();
            }
            // The size check applies only when the server sent a length; an unknown length skips
            // it.
            if (contentLength > 0 && total != contentLength) {
                throw new Exception("download incompleto");
            }
            // The old file is deleted first so the rename has a free target.
            if (file.exists()) {
                file.delete();
            }
            if (!partFile.renameTo(file)) {
                throw new Exception("n\u00e3o salvou o arquivo");
            }
            // A file that fails verification is deleted and handled as a failed download.
            if (isValidUpdateApk(file)) {
                runOnUiThread(() -> onUpdateReady(file, status, button, otherButton));
                return;
            }
            try {
                file.delete();
            } catch (Throwable ignored) {}
            throw new Exception("arquivo baixado n\u00e3o conferiu");
        } catch (Exception e) {
            // Any failure removes the partial file and reports through onUpdateFailed on the UI
            // thread.
            try {
                partFile.delete();
            } catch (Throwable ignored) {}
            runOnUiThread(() -> onUpdateFailed(button, otherButton, status, e));
        }
    }

    private void applyScaleMode(String mode, String[] labels, String[] modes, View view) {
        this.scaleMode = mode;
        // The computed scale is saved together with the mode, and showAccountScreen applies it.
        uiScale = "auto".equals(mode) ? computeUiScale() : getTextScale(mode);
        getSharedPreferences("ui", MODE_PRIVATE).edit().putString("scaleMode", mode).putFloat("scale", uiScale).apply();
        // mode must appear in modes, since its index picks the label.
        showToast("Interface: " + labels[Arrays.asList(modes).indexOf(mode)]);
        showAccountScreen();
    }

    private void onFavoriteClick(MediaItem series, Button button, View view) {
        toggleFavorite("series", series, series.name);
        // The label is set from isFavorite after the toggle, so it matches the saved state.
        button.setText(isFavorite("series", series.id) ? "\u2b50 Nos favoritos (aperta pra tirar)" : "\u2606 Adicionar aos favoritos");
    }

    private void onFavoriteCardClick(JSONObject entry, View view) {
        playItem(entry);
    }

    private void onBackToProfiles(View view) {
        showProfiles();
    }

    private void showDetailsFor(MediaItem item, Runnable next, int position) {
        loadSeriesDetail(item, next, position);
    }

    Runnable sleepTimerTask = null;

    String pendingUpdateUrl = null;

    /**
     * Candidate index for the previous channel; playPreviousChannel ignores it when it is
     * negative, out of range or equal to liveIndex.
     * playLiveChannel stores the previous liveIndex here, and the previous channel id in
     * previousChannelId, when the channel changes.
     */
    int previousChannelIndex = -1;

    /**
     * Set when the update dialog is built; while it is true, both onUpdateAvailable and
     * showUpdateDialog return at once.
     */
    boolean updateDialogShown = false;

    /**
     * Picks previousChannelIndex first and searches by previousChannelId only when that index is unusable.
     * For example, with three channels, previousChannelIndex 5 and previousChannelId "12", the loop picks
     * the first item whose id is "12". If no usable index is left, or it equals liveIndex, only a
     * toast is shown. A null or empty channelList uses the other toast method.
     */
    void playPreviousChannel() {
        if (channelList != null && !channelList.isEmpty()) {
            int alvo = previousChannelIndex;
            // Fall back to looking the previous channel up by id
            if ((alvo < 0 || alvo >= channelList.size() || alvo == liveIndex) && previousChannelId != null) {
                alvo = -1;
                for (int i = 0; i < channelList.size(); i++) {
                    if (((MediaItem) channelList.get(i)).id.equals(previousChannelId)) {
                        alvo = i;
                        break;
                    }
                }
            }
            // The liveIndex check is repeated here because the search by id can find the channel
            // that is already playing.
            if (alvo >= 0 && alvo < channelList.size() && alvo != liveIndex) {
                selectChannel(alvo);
            } else {
                showNotice("Sem canal anterior ainda");
            }
        } else {
            showToast("Sem canal anterior ainda 📺");
        }
    }


    /**
     * The loaders pass null here when fetchStreams throws, so every implementation must handle a
     * null list.
     * Receives the list produced by the background loaders that startLoadList, startLoadCategory
     * and startLoadRecent queue.
     */
    interface ListCallback {
        void onListLoaded(List lista);
    }

    /**
     * buildOptionList calls this through onChoiceClick with the zero-based position of the button
     * that was pressed.
     */
    interface IndexCallback {
        void onIndex(int index);
    }


    /**
     * row[0] is the section key: "home" and "fav" open their own screens, and any other key
     * becomes section and reopens the browse screen with no category.
     */
    private void navigateTo(String[] row, View view) {
        if (row[0].equals("home")) {
            showHome();
        } else {
            if (row[0].equals("fav")) {
                showFavorites();
                return;
            }
            section = row[0];
            selectedCategoryId = null;
            showBrowseScreen();
        }
    }

    private void onHomeClicked(View view) {
        showHome();
    }

    private void onSettingsClick(View view) {
        showAccountScreen();
    }

    private void onRetryLoginClick(View view) {
        login();
    }

    /**
     * Removes the saved credentials from the "login" preferences and clears them in memory, but
     * leaves blocked set; compare logoutAndReset.
     */
    private void logoutCredentials(View view) {
        getSharedPreferences("login", MODE_PRIVATE).edit().remove("user").remove("pass").apply();
        username = "";
        password = "";
        showLogin(null);
    }

    /**
     * Same as logoutCredentials, but also clears blocked before showing the login screen.
     */
    private void logoutAndReset(View view) {
        getSharedPreferences("login", MODE_PRIVATE).edit().remove("user").remove("pass").apply();
        username = "";
        password = "";
        blocked = false;
        showLogin(null);
    }

    /**
     * statusText may not be created yet, so a null reference is skipped.
     */
    private void hideStatusText() {
        if (statusText != null) {
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order: a download in progress only updates the message; an existing valid APK
     * goes straight to installUpdate; missing install permission asks for it first; only
     * then is a new download started.
     */
    private void startUpdateDownload(TextView statusView, Button primaryAction, Button secondaryAction, String url, View v) {
        if (downloading) {
            statusView.setText("Baixando... espera terminar ⏳");
            return;
        }
        File apkFile = updateApkFile();
        if (isValidUpdateApk(apkFile)) {
            installUpdate(apkFile, statusView, primaryAction, secondaryAction);
        } else if (!canInstallPackages()) {
            requestInstallPermission(statusView);
        } else {
            try {
                // Deletes a leftover file that failed isValidUpdateApk so the new download does
                // not mix with it; any failure here is ignored.
                if (apkFile.exists()) {
                    apkFile.delete();
                }
            } catch (Throwable ignored) {
            }
            // The flag and the disabled buttons stop a second tap from starting another download
            // while this one runs.
            downloading = true;
            primaryAction.setEnabled(false);
            secondaryAction.setEnabled(false);
            statusView.setText("Baixando atualização... 0%");
            downloadUpdateAsync(url, statusView, primaryAction, secondaryAction);
        }
    }

    /**
     * Calls fetchStreams directly on the thread that called this method, with the query passed
     * through normalizeText. Any Throwable becomes a null list, and delivery to the callback is
     * posted to the UI thread.
     */
    private void loadListAsync(String type, int limit, String query, ListCallback callback) {
        List lista = null;
        try {
            lista = fetchStreams(type, null, limit, false, normalizeText(query));
        } catch (Throwable ignored) {
        }
        List result = lista;
        runOnUiThread(() -> deliverListResult(callback, result));
    }

    private void deliverListResult(ListCallback callback, List result) {
        // The callback is skipped if the activity is finishing, so the caller may never hear back.
        if (!isFinishing()) {
            callback.onListLoaded(result);
        }
    }

    /**
     * Same flow as loadListAsync, but with no category and no query, and with the recent flag
     * passed to fetchStreams as true.
     */
    private void loadRecentAsync(String type, int limit, ListCallback callback) {
        List lista = null;
        try {
            lista = fetchStreams(type, null, limit, true, null);
        } catch (Throwable ignored) {
        }
        List result = lista;
        runOnUiThread(() -> deliverListResult(callback, result));
    }

    /**
     * Same flow as loadListAsync, limited to one category id and with no query; a failure again
     * delivers null.
     */
    private void loadCategoryAsync(String type, String categoryId, int limit, ListCallback callback) {
        List lista = null;
        try {
            lista = fetchStreams(type, categoryId, limit, false, null);
        } catch (Throwable ignored) {
        }
        List result = lista;
        runOnUiThread(() -> deliverListResult(callback, result));
    }

    /**
     * Sorts newest first: for a.addedTimestamp 100 and b.addedTimestamp 200, Long.compare(200,
     * 100) is positive, so b comes before a.
     */
    private static int compareByTimestamp(MediaItem a, MediaItem b) {
        return Long.compare(b.addedTimestamp, a.addedTimestamp);
    }

    /**
     * Both type and id must match, so the same id in two sections counts as two different entries.
     */
    private static boolean isSameEntry(String type, MediaItem item, JSONObject entry) {
        return entry.optString("type").equals(type) && entry.optString("id").equals(item.id);
    }

    private boolean isAdultEntry(JSONObject entry) {
        return isAdultContent(entry.optString("name"));
    }

    /**
     * Plays the episode at position and keeps a runnable in afterPlaybackAction that calls
     * showDetailsFor again for it. The stream path is
     * {serverUrl}/series/{username}/{password}/{id}.{extension}; for id 42 with extension mkv it
     * ends in /42.mkv. The playback info uses the series cover instead of the episode image, and
     * the resume position is looked up under "series" and the episode id.
     */
    private void onEpisodeItemClick(MediaItem series, Runnable onDone, List episodes, String seriesIcon, AdapterView parent, View view, int position, long id) {
        episodeIndex = position;
        afterPlaybackAction = () -> showDetailsFor(series, onDone, position);
        MediaItem episode = (MediaItem) episodes.get(position);
        String tituloEpisodio = series.name + " — " + episode.name;
        MediaItem epInfo = new MediaItem();
        epInfo.id = episode.id;
        epInfo.extension = episode.extension;
        epInfo.icon = seriesIcon;
        startPlayback(serverUrl + "/series/" + username + "/" + password + "/" + episode.id + "." + episode.extension, tituloEpisodio,
                buildHistoryEntry("series", epInfo, tituloEpisodio), getSavedPosition("series", episode.id));
    }

    /**
     * Returning true consumes the long press, so no normal click follows; the favourite is toggled
     * before the home screen is shown again.
     */
    private boolean onLongPressItem(String type, MediaItem item, View view) {
        toggleFavorite(type, item, item.name);
        showHome();
        return true;
    }

    private void setEpgDescription(MediaItem item, String epgText, Runnable onDone) {
        // A null result is stored as an empty string so the id still counts as fetched.
        epgByChannel.put(item.id, epgText == null ? "" : epgText);
        if (onDone != null) {
            onDone.run();
        }
    }

    private void setCurrentEpg(String epgText, MediaItem item, Runnable onDone) {
        // A null result removes any older summary instead of keeping stale text.
        if (epgText != null) {
            shortEpgById.put(item.id, epgText);
        } else {
            shortEpgById.remove(item.id);
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Builds one button for each option string inside a column that gets wider padding on TV. The
     * first button has a 22dp top margin and the others 12dp, and the first button takes focus so
     * a remote's D-pad starts on it. With an empty options list no button is created and nothing
     * takes focus.
     */
    void buildOptionList(String title, String subtitle, List options, IndexCallback callback) {
        LinearLayout column = createColumn(isTv ? 36 : 22);
        showMessageOverlay(title, subtitle, column);
        Button first = null;
        for (int i = 0; i < options.size(); i++) {
            Button opt = createButton((String) options.get(i));
            // i changes as the loop runs, so each lambda captures this per-pass copy and reports
            // its own position.
            int index = i;
            opt.setOnClickListener(v -> onChoiceClick(callback, index, v));
            addWithTopMargin(column, opt, i == 0 ? 22 : 12);
            if (first == null) {
                first = opt;
            }
        }
        if (first != null) {
            first.requestFocus();
        }
    }

    private void saveQualityPreference(String valor, View v) {
        getSharedPreferences("ui", MODE_PRIVATE).edit().putString("qualidade", valor).apply();
        // An empty value stands for automatic quality, and a different message is shown for it.
        showToast(valor.isEmpty() ? "Qualidade automática 🎚" : "Qualidade preferida: " + valor + " 🎚");
        showAccountScreen();
    }

    /**
     * Opens a category of the given section: "live" and "movie" get their own title prefix, and
     * any other value gets the series prefix. The "__recent__" id loads the 90 newest items and
     * sorts them, and any other id loads up to 500 items of that category.
     */
    void openCategory(String section, MediaItem item, TextView titleView, TextView statusView, GridView gridView, ListView listView) {
        selectedCategoryId = item.id;
        currentCategory = item;
        String prefixo = section.equals("live") ? "📺 " : section.equals("movie") ? "🎬 " : "🍿 ";
        titleView.setText(prefixo + item.name);
        statusView.setText("Carregando...");
        // Lets stale results from older requests be ignored
        int requestId = ++requestToken;
        if (item.id.equals("__recent__")) {
            startLoadRecent(section, 90, results -> onRecentLoaded(requestId, statusView, gridView, section, results));
        } else {
            startLoadCategory(section, item.id, 500, results -> onCategoryStreamsLoaded(requestId, statusView, section, gridView, listView, results));
        }
    }

    /**
     * Ascending by start time; a listing with no start_timestamp counts as 0 and sorts first.
     */
    private static int compareByStartTimestamp(JSONObject a, JSONObject b) {
        return Long.compare(a.optLong("start_timestamp", 0L), b.optLong("start_timestamp", 0L));
    }

    // One-line summary of the next three programmes
    private void fetchShortEpg(MediaItem item, Runnable onDone) {
        // Asks for 8 listings, drops those that already ended, sorts by start and joins the first
        // three with a non-empty decoded title. With now 1000 and listings A 900–1100, B 1100–1200
        // and C 1200–1300, the result is "Agora: A (...)  •  Depois: B (...)  •  Depois: C (...)":
        // "A seguir" appears only when the first programme is not airing yet. The time range is
        // added only when start is positive and stop is after start.
        String epgResult;
        try {
            String url = serverUrl + "/player_api.php?username=" + urlEncode(username) + "&password=" + urlEncode(password) + "&action=get_short_epg&stream_id=" + item.id + "&limit=8";
            JSONArray resp = new JSONObject(httpGet(url)).optJSONArray("epg_listings");
            // EPG timestamps are in seconds, so the current time is turned into seconds to
            // compare, and the formatter later multiplies by 1000.
            long agora = System.currentTimeMillis() / 1000L;
            List<JSONObject> validos = new ArrayList<>();
            if (resp != null) {
                for (int i = 0; i < resp.length(); i++) {
                    JSONObject ep = resp.optJSONObject(i);
                    if (ep != null && ep.optLong("stop_timestamp", 0L) > agora) {
                        validos.add(ep);
                    }
                }
            }
            Collections.sort(validos, (a, b) -> compareByStartTimestamp(a, b));
            // Locale.US fixes the digits, but the times are still shown in the device's default
            // time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (JSONObject ep : validos) {
                if (count >= 3) {
                    break;
                }
                String titulo = decodeBase64IfValid(ep.optString("title", ""));
                if (!titulo.isEmpty()) {
                    long inicio = ep.optLong("start_timestamp", 0L);
                    long fim = ep.optLong("stop_timestamp", 0L);
                    String quando = (inicio <= agora && agora < fim) ? "Agora" : count == 0 ? "A seguir" : "Depois";
                    if (sb.length() > 0) sb.append("  •  ");
                    sb.append(quando).append(": ").append(titulo);
                    if (inicio > 0 && fim > inicio) {
                        sb.append(" (").append(formatter.format(new Date(inicio * 1000L))).append("–").append(formatter.format(new Date(fim * 1000L))).append(")");
                    }
                    count++;
                }
            }
            if (sb.length() > 0) {
                epgResult = sb.toString();
            } else {
                epgResult = null;
            }
        } catch (Throwable ignored) {
            // Any failure, such as network, JSON or decoding, yields null, which setCurrentEpg
            // turns into removing the entry.
            epgResult = null;
        }
        String result = epgResult;
        runOnUiThread(() -> {
            setCurrentEpg(result, item, onDone);
        });
    }

    // Multi-line schedule of up to six programmes
    private void fetchEpgSchedule(MediaItem item, Runnable onDone) {
        // Asks for 12 listings and writes up to six lines, "start–stop  title", with 🔴 on the
        // programme airing now. A zero start drops the start time. A stop that is not after the
        // start drops the "–stop" part, so a listing with start 0 and stop 1200 shows only
        // "–HH:mm".
        String epgResult;
        try {
            String url = serverUrl + "/player_api.php?username=" + urlEncode(username) + "&password=" + urlEncode(password) + "&action=get_short_epg&stream_id=" + item.id + "&limit=12";
            JSONArray resp = new JSONObject(httpGet(url)).optJSONArray("epg_listings");
            long agora = System.currentTimeMillis() / 1000L;
            List<JSONObject> validos = new ArrayList<>();
            if (resp != null) {
                for (int i = 0; i < resp.length(); i++) {
                    JSONObject ep = resp.optJSONObject(i);
                    if (ep != null && ep.optLong("stop_timestamp", 0L) > agora) {
                        validos.add(ep);
                    }
                }
            }
            Collections.sort(validos, (a, b) -> compareByStartTimestamp(a, b));
            DateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (JSONObject ep : validos) {
                if (count >= 6) {
                    break;
                }
                String titulo = decodeBase64IfValid(ep.optString("title", ""));
                if (titulo.isEmpty()) {
                    continue;
                }
                long inicio = ep.optLong("start_timestamp", 0L);
                long fim = ep.optLong("stop_timestamp", 0L);
                if (sb.length() > 0) sb.append("\n");
                if (inicio > 0L) {
                    sb.append(formatter.format(new Date(inicio * 1000L)));
                }
                if (fim > inicio) {
                    sb.append("–").append(formatter.format(new Date(fim * 1000L)));
                }
                sb.append(inicio <= agora && agora < fim ? "  🔴 " : "  ");
                sb.append(titulo);
                count++;
            }
            if (sb.length() > 0) {
                epgResult = sb.toString();
            } else {
                epgResult = null;
            }
        } catch (Throwable ignored) {
            // Any failure yields null, which setEpgDescription stores as an empty string.
            epgResult = null;
        }
        String result = epgResult;
        runOnUiThread(() -> setEpgDescription(item, result, onDone));
    }

    /**
     * An error or a result that is not a JSONObject shows a toast and calls onDone at once.
     * Otherwise this builds the episode list and replaces contentFrame with a sidebar, a header
     * with poster, title, plot, episode count and favourite toggle, and a focusable episode list.
     */
    private void showSeriesDetails(Runnable onDone, MediaItem series, Object result, String error) {
        if (error != null || !(result instanceof JSONObject)) {
            showToast("Erro ao carregar a série.");
            onDone.run();
            return;
        }
        JSONObject root = (JSONObject) result;
        JSONObject info = root.optJSONObject("info");
        String plot = "";
        if (info != null) {
            plot = info.optString("plot", "");
        }
        // cover holds the info cover, and falls back to the series icon when info or its cover
        // is missing.
        String cover = info != null ? info.optString("cover", series.icon) : series.icon;
        JSONObject episodes = root.optJSONObject("episodes");
        List<MediaItem> lista = new ArrayList<>();
        if (episodes != null) {
            List<String> seasons = new ArrayList<>();
            Iterator<String> keys = episodes.keys();
            while (keys.hasNext()) {
                seasons.add(keys.next());
            }
            // Season keys come in JSON key order, so they are sorted with compareNumbers
            // before the episodes are flattened into one list.
            Collections.sort(seasons, (a, b) -> compareNumbers(a, b));
            for (String season : seasons) {
                JSONArray items = episodes.optJSONArray(season);
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject obj = items.optJSONObject(i);
                        if (obj != null) {
                            MediaItem item = new MediaItem();
                            item.id = obj.optString("id");
                            // Names are "T", the season and the title; an episode without a title
                            // is numbered by its place within its own season.
                            item.name = "T" + season + " • " + obj.optString("title", "Episódio " + (i + 1));
                            item.extension = obj.optString("container_extension", "mp4");
                            JSONObject epInfo = obj.optJSONObject("info");
                            // Episodes without their own movie_image show the series cover.
                            item.icon = epInfo != null ? epInfo.optString("movie_image", cover) : cover;
                            lista.add(item);
                        }
                    }
                }
            }
        }
        pendingAction = onDone;
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.HORIZONTAL);
        screen.setBackground(roundedGradient(-15006413, -16318448, 0));
        LinearLayout sidebar = buildSidebar("series");
        screen.addView(sidebar);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets this column fill the space the sidebar leaves.
        screen.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        LinearLayout infoView = new LinearLayout(this);
        infoView.setOrientation(LinearLayout.HORIZONTAL);
        infoView.setPadding(dp(isTv ? 36 : 14), dp(10), dp(isTv ? 36 : 14), dp(6));
        ImageView posterView = new ImageView(this);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        infoView.addView(posterView, new LinearLayout.LayoutParams(dp(isTv ? 170 : 104), dp(isTv ? 244 : 150)));
        loadPoster(posterView, cover);
        LinearLayout textoDetalhes = new LinearLayout(this);
        textoDetalhes.setOrientation(LinearLayout.VERTICAL);
        textoDetalhes.addView(createTextView(series.name, 28.0f, -856326, true));
        if (!plot.isEmpty()) {
            TextView plotView = createTextView(plot, 15.0f, -4609831, false);
            plotView.setMaxLines(5);
            plotView.setEllipsize(TextUtils.TruncateAt.END);
            addWithTopMargin(textoDetalhes, plotView, 10);
        }
        addWithTopMargin(textoDetalhes, createTextView(lista.size() + " episódios — escolhe um pra assistir ▶", 15.0f, -4626433, false), 12);
        Button favoriteButton = createMenuButton(isFavorite("series", series.id) ? "⭐ Nos favoritos (aperta pra tirar)" : "☆ Adicionar aos favoritos", false);
        favoriteButton.setOnClickListener(v -> onFavoriteClick(series, favoriteButton, v));
        addWithTopMargin(textoDetalhes, favoriteButton, 12);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        infoParams.leftMargin = dp(22);
        infoView.addView(textoDetalhes, infoParams);
        column.addView(infoView);
        ListView listView = new ListView(this);
        listView.setTag("episodes");
        categoryPane = listView;
        listView.setDividerHeight(dp(2));
        listView.setSelector(createListSelector(10));
        listView.setDrawSelectorOnTop(true);
        listView.setFocusable(true);
        listView.setPadding(dp(isTv ? 36 : 14), dp(8), dp(isTv ? 36 : 14), dp(20));
        // The same list is passed for both list arguments of MediaAdapter.
        listView.setAdapter(new MediaAdapter(this, this, android.R.layout.simple_list_item_1, lista, lista));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            onEpisodeItemClick(series, onDone, lista, cover, parent, view, position, id);
        });
        // Height 0 with weight 1 makes the episode list fill the space under the header.
        column.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        contentFrame.removeAllViews();
        contentFrame.addView(screen);
        showPendingUpdate();
        listView.requestFocus();
        if (!lista.isEmpty()) {
            // The saved position is clamped to the last episode so a shorter series cannot select
            // past the end; an empty list is skipped because size - 1 would be -1.
            listView.setSelection(Math.min(episodeIndex, lista.size() - 1));
        }
    }

    /**
     * With no PIN saved, the flow is create, then requestPinConfirmation, then confirmParentalPin.
     * With a PIN saved, it is verifyOldPinThenChange, then changeParentalPin.
     */
    private void showParentalControlDialog(View v) {
        TextCallback callback;
        String message;
        String title;
        if (!hasPinSet()) {
            callback = input -> requestPinConfirmation(input);
            title = "🔒 Criar PIN";
            message = "Escolhe um PIN de 4 números.";
        } else {
            callback = input -> verifyOldPinThenChange(input);
            title = "🔒 Controle dos pais";
            message = "Digita o PIN atual pra trocar ou desativar.";
        }
        showPinDialog(title, message, callback);
    }

    private void requestPinConfirmation(String pin) {
        // Only the length is checked here; the characters themselves are not checked.
        if (pin.length() != 4) {
            showToast("O PIN precisa ter 4 números.");
        } else {
            showPinDialog("🔒 Confirmar PIN", "Digita o PIN de novo.", input -> confirmParentalPin(pin, input));
        }
    }

    private void confirmParentalPin(String pin, String confirmation) {
        if (!pin.equals(confirmation)) {
            showToast("Os PINs não conferem ❌");
            return;
        }
        // Saving a new PIN also relocks adult content.
        savePinHash(pin);
        adultUnlocked = false;
        showToast("Controle dos pais ativado 🔒");
        showAccountScreen();
    }

    private void verifyOldPinThenChange(String oldPin) {
        if (!checkPin(oldPin)) {
            showToast("PIN incorreto ❌");
        } else {
            showPinDialog("🔒 Novo PIN", "Digita o novo PIN de 4 números, ou deixa vazio e confirma pra desativar.", input -> changeParentalPin(input));
        }
    }

    private void changeParentalPin(String newPin) {
        String message;
        // An empty entry turns the PIN off instead of being rejected.
        if (newPin.isEmpty()) {
            clearPin();
            message = "Controle dos pais desativado.";
        } else {
            if (newPin.length() != 4) {
                showToast("O PIN precisa ter 4 números.");
                // A bad length stops here without redrawing the account screen, and the PIN
                // already stored stays as it was.
                return;
            }
            savePinHash(newPin);
            message = "PIN trocado 🔒";
        }
        showToast(message);
        showAccountScreen();
    }

    private void lockAdultContent(View v) {
        adultUnlocked = false;
        showToast("Conteúdo adulto bloqueado 🔒");
        showAccountScreen();
    }

    /**
     * Flips the stored sleepAtivado flag; turning it off also cancels a running timer.
     */
    private void toggleSleepTimer(View v) {
        boolean ativar = !isSleepEnabled();
        getSharedPreferences("ui", MODE_PRIVATE).edit().putBoolean("sleepAtivado", ativar).apply();
        if (!ativar) {
            cancelSleepTimer();
        }
        showToast(ativar ? "Sleep timer ativado 🌙 Escolhe o tempo." : "Sleep timer desativado 🌙");
        showAccountScreen();
    }

    // The entry right after the minute options turns the timer off
    private void applySleepTimer(int[] minutos, int index) {
        // For minutos {15, 30, 60}, index 1 starts a 30-minute timer, index 3 turns the timer off,
        // and index 4 or more does nothing. Turning it on shows two toasts, one from each toast
        // method.
        String message;
        if (index < minutos.length) {
            int selected = minutos[index];
            getSharedPreferences("ui", MODE_PRIVATE).edit().putBoolean("sleepAtivado", true).putInt("sleepMinutos", selected).apply();
            startSleepTimer(selected);
            showNotice("🌙 Sleep timer ativado: " + selected + " minutos");
            message = "Sleep timer ativado: " + selected + " minutos 🌙";
        } else {
            if (index != minutos.length) {
                return;
            }
            getSharedPreferences("ui", MODE_PRIVATE).edit().putBoolean("sleepAtivado", false).apply();
            cancelSleepTimer();
            message = "Sleep timer desativado 🌙";
        }
        showToast(message);
    }

    private void setSleepMinutes(int minutos, View v) {
        getSharedPreferences("ui", MODE_PRIVATE).edit()
                .putBoolean("sleepAtivado", true)
                .putInt("sleepMinutos", minutos)
                .apply();
        // Without a player only the preference is saved and no timer starts.
        if (player != null) {
            startSleepTimer(minutos);
        }
        showToast("Sleep timer: " + minutos + " minutos 🌙");
        showAccountScreen();
    }

    /**
     * Static forwarder that passes the login form views to onLoginClick.
     */
    public static void callOnLoginClick(MainActivity activity, EditText userField, EditText passField, TextView statusText, Button loginButton, View v) {
        activity.onLoginClick(userField, passField, statusText, loginButton, v);
    }

    /**
     * Clears updateDialogShown, copies offeredVersionCode into dismissedVersionCode and removes only this overlay
     * from contentFrame.
     */
    private void dismissOverlay(FrameLayout overlay, View v) {
        updateDialogShown = false;
        dismissedVersionCode = offeredVersionCode;
        contentFrame.removeView(overlay);
    }

    String pendingUpdateNotes = null;

    TextView overlayText = null;
    /**
     * Reuses one TextView for every overlay. The view is not removed here, so it stays on top
     * until contentFrame is cleared or another call moves it.
     */
    void showOverlay(String text) {
        // Com o player ativo, mostra como toast por cima do vídeo.
        if (player != null && playerActive) { showNotice(text); return; }
        if (overlayText == null) {
            overlayText = createTextView("", 28, 0xFFF2EEFA, true);
            overlayText.setBackground(roundedBackground(0xDD1A0B2E, 0xFF9D4DFF, 12));
            overlayText.setPadding(dp(22), dp(14), dp(22), dp(14));
            overlayText.setGravity(Gravity.CENTER);
        }
        overlayText.setText(text);
        // A view can have only one parent, so the overlay is detached from its old parent before
        // it is added again; otherwise addView throws.
        if (overlayText.getParent() != null) {
            ((ViewGroup) overlayText.getParent()).removeView(overlayText);
        }
        // The box fits its text and sits at the center of the frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        contentFrame.addView(overlayText, lp);
    }

    /**
     * Two-color gradient running from top-left to bottom-right; the radius goes through dp, and
     * callers pass 0 for square corners.
     */
    GradientDrawable roundedGradient(int startColor, int endColor, int radius) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{startColor, endColor});
        gradient.setCornerRadius(dp(radius));
        return gradient;
    }

    /**
     * Reads the current profile id (default "p1") and looks up its name in loadProfiles(). If no
     * entry matches, for example after that profile was removed, both fields go back to
     * "p1"/"Principal", so profileId never points at a missing profile.
     */
    void loadProfile() {
        profileId = getSharedPreferences("perfis", MODE_PRIVATE).getString("atual", "p1");
        for (Object o : loadProfiles()) {
            JSONObject profile = (JSONObject) o;
            if (profile.optString("id").equals(profileId)) { profileName = profile.optString("name", "Principal"); return; }
        }
        profileId = "p1"; profileName = "Principal";
    }

    void showFavorites() {
        // Playback is stopped before the screen is rebuilt, and back now leads to the home screen.
        stopPlayback(false);
        currentScreen = "fav";
        pendingAction = new Runnable() { @Override public void run() { showHome(); } };
        showPendingUpdate();

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackground(roundedGradient(0xFF1B0533, 0xFF070010, 0));
        row.addView(buildSidebar("fav"));

        // Wider side padding on TV, where the screen is seen from farther away.
        LinearLayout content = createColumn(isTv ? 36 : 14);
        content.addView(createTextView("⭐ Favoritos", 28, 0xFFF2EEFA, true));
        addWithTopMargin(content, createTextView("Segura o OK num canal, filme ou série pra adicionar ou tirar dos favoritos.", 15, 0xFFB9A8D9, false), 8);

        // Final so the adapter and the listeners below can capture it; each entry is a JSONObject
        // read for "type", "name" and "icon".
        final List items = loadVisibleFavorites();
        // With no favorites, only the hint text is shown: no grid is built and nothing asks for
        // focus.
        if (items.isEmpty()) {
            addWithTopMargin(content, createTextView("Nenhum favorito ainda.\n\nVai em TV ao vivo, Filmes ou Séries, segura o OK no que tu gosta e ele aparece aqui ⭐", 18, 0xFFB967FF, false), 30);
            row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            contentFrame.removeAllViews();
            contentFrame.addView(row);
            return;
        }
        GridView grid = new GridView(this);
        // Any AdapterView with a String tag counts as a list in handleDpad. Because the tag here
        // is not "grid", pressing up on the first row stays inside this grid.
        grid.setTag("favGrid");
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(isTv ? 168 : 112));
        grid.setHorizontalSpacing(dp(12));
        grid.setVerticalSpacing(dp(14));
        grid.setSelector(createListSelector(12));
        grid.setDrawSelectorOnTop(true);
        grid.setFocusable(true);
        categoryPane = grid;
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return items.size(); }
            public Object getItem(int position) { return items.get(position); }
            public long getItemId(int position) { return position; }
            @Override public View getView(final int position, View convertView, ViewGroup parent) {
                LinearLayout card; ImageView icon; TextView nameView;
                // Reuses a recycled card. This works only because new cards always add the icon as
                // child 0 and the name as child 1.
                if (convertView instanceof LinearLayout) {
                    card = (LinearLayout) convertView; icon = (ImageView) card.getChildAt(0); nameView = (TextView) card.getChildAt(1);
                } else {
                    card = new LinearLayout(MainActivity.this);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setBackground(roundedBackground(0xFF180A2E, 0xFF3A1C66, 12));
                    card.setPadding(dp(5), dp(5), dp(5), dp(7));
                    icon = new ImageView(MainActivity.this);
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    card.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(isTv ? 216 : 148)));
                    nameView = createTextView("", 13, 0xFFF2EEFA, false);
                    nameView.setMaxLines(2); nameView.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(6);
                    card.addView(nameView, lp);
                }
                JSONObject favorite = (JSONObject) items.get(position);
                String type = favorite.optString("type", "movie");
                // A missing type counts as "movie"; "live" gets the TV prefix, "series" the
                // popcorn one and anything else the clapper.
                String prefix = type.equals("live") ? "📺 " : type.equals("series") ? "🍿 " : "🎬 ";
                nameView.setText(prefix + favorite.optString("name"));
                // Called on every bind, so a recycled card first loses its old poster before the
                // new one is shown.
                loadPoster(icon, favorite.optString("icon"));
                return card;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView parent, View v, int position, long id) { onFavoriteItemClick(items, parent, v, position, id); }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView parent, View v, int position, long id) { return MainActivity.this.onFavoriteItemLongClick(items, parent, v, position, id); }
        });
        // Height 0 with weight 1 makes the grid take all the vertical space left under the header
        // texts.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        gp.topMargin = dp(18);
        content.addView(grid, gp);
        row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        contentFrame.removeAllViews();
        contentFrame.addView(row);
        // Puts focus in the grid so the first D-pad press already moves through the posters.
        grid.requestFocus();
    }

    /**
     * Debounces typed channel numbers: each digit cancels the pending jump and schedules a new one
     * 1800 ms later. Pressing 1 then 2 quickly shows "12" and jumps once. After "1234", pressing 5
     * starts over with "5".
     */
    void onDigitPressed(int digit) {
        if (channelDigits.length() >= 4) channelDigits = "";
        channelDigits += digit;
        showOverlay("📺 Canal " + channelDigits);
        if (channelSwitchTask != null) mainHandler.removeCallbacks(channelSwitchTask);
        channelSwitchTask = new Runnable() { @Override public void run() { commitChannelNumber(); } };
        mainHandler.postDelayed(channelSwitchTask, 1800);
    }

    /**
     * Three cases. If a mode is saved, "auto" computes the scale, and other modes use the saved
     * scale or else the mode's default. If only a scale is saved, the mode is worked out from it
     * and saved, so the first case applies next time. If neither is saved, "auto" is used.
     */
    void loadScaleMode() {
        SharedPreferences prefs = getSharedPreferences("ui", MODE_PRIVATE);
        if (prefs.contains("scaleMode")) {
            scaleMode = prefs.getString("scaleMode", "auto");
            uiScale = "auto".equals(scaleMode) ? computeUiScale()
                    : (prefs.contains("scale") ? prefs.getFloat("scale", getTextScale(scaleMode))
                            : getTextScale(scaleMode));
        } else if (prefs.contains("scale")) {
            // sem modo salvo: deduz o modo pela escala salva
            float savedScale = prefs.getFloat("scale", isTv ? 0.85f : 1.0f);
            uiScale = savedScale;
            float base = isTv ? 0.85f : 1.0f;
            // The band is ±0.07 around the base. On TV (base 0.85), 0.75 is below 0.78 and gives
            // "pequena", 0.95 is above 0.92 and gives "grande", and 0.90 gives "normal".
            scaleMode = savedScale < base - 0.07f ? "pequena" : (savedScale > base + 0.07f ? "grande" : "normal");
            prefs.edit().putString("scaleMode", scaleMode).apply();
        } else {
            scaleMode = "auto";
            uiScale = computeUiScale();
        }
    }

    void showGuide(final List all, final Runnable backAction) {
        if (all == null || all.isEmpty()) { showToast("Sem canais pra mostrar o guia 📺"); return; }
        // The guide lists at most the first 30 channels, copied out of the subList view into a
        // list of its own.
        final List guide = new ArrayList(all.subList(0, Math.min(30, all.size())));
        // Fills in missing numbers from each item's position in the full list, so the third
        // channel shows 3. The MediaItem objects are shared, so the number is also set on the
        // entries in all.
        for (int gi = 0; gi < guide.size(); gi++) { if (((MediaItem) guide.get(gi)).number <= 0) ((MediaItem) guide.get(gi)).number = all.indexOf(guide.get(gi)) + 1; }
        currentScreen = "guide";
        this.pendingAction = backAction;
        // Cleared so showOverlay draws its overlay on this screen instead of a toast.
        playerActive = false;

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackground(roundedGradient(0xFF1B0533, 0xFF070010, 0));
        row.addView(buildSidebar("live"));
        LinearLayout content = createColumn(isTv ? 30 : 14);
        content.addView(createTextView("🗓 Guia de programação", 26, 0xFFF2EEFA, true));
        addWithTopMargin(content, createTextView("Horários quando o servidor fornece EPG. OK num canal assiste, voltar retorna.", 14, 0xFFB9A8D9, false), 6);
        final ListView guideList = new ListView(this);
        guideList.setTag("guide");
        categoryPane = guideList;
        guideList.setDividerHeight(dp(2));
        guideList.setSelector(createListSelector(10));
        guideList.setDrawSelectorOnTop(true);
        guideList.setFocusable(true);
        final BaseAdapter guideAdapter = new BaseAdapter() {
            public int getCount() { return guide.size(); }
            public Object getItem(int position) { return guide.get(position); }
            public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout rowView; TextView nameView, epgView;
                if (convertView instanceof LinearLayout) { rowView = (LinearLayout) convertView; nameView = (TextView) rowView.getChildAt(0); epgView = (TextView) rowView.getChildAt(1); }
                else {
                    rowView = new LinearLayout(MainActivity.this); rowView.setOrientation(LinearLayout.VERTICAL);
                    rowView.setPadding(dp(14), dp(10), dp(14), dp(10));
                    nameView = createTextView("", 17, 0xFFF2EEFA, true); nameView.setMaxLines(1); nameView.setEllipsize(TextUtils.TruncateAt.END);
                    epgView = createTextView("", 14, 0xFFB967FF, false);
                    rowView.addView(nameView); rowView.addView(epgView);
                }
                MediaItem channel = (MediaItem) guide.get(position);
                nameView.setText(channel.number + "  •  " + channel.name);
                String epgText = (String) epgByChannel.get(channel.id);
                // Three states: no entry shows loading text, an empty string shows that the server
                // has no EPG, and any other text is shown as it is.
                epgView.setText(epgText == null ? "Carregando programação..." : (epgText.isEmpty() ? "Sem programação (EPG) deste canal no servidor." : epgText));
                return rowView;
            }
        };
        guideList.setAdapter(guideAdapter);
        guideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Passes both the 30-item guide and the full list, so playback can go on through every
            // channel.
            @Override public void onItemClick(AdapterView parent, View v, int position, long id) { onGuideChannelClick(guide, all, parent, v, position, id); }
        });
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        listParams.topMargin = dp(14);
        content.addView(guideList, listParams);
        row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        contentFrame.removeAllViews();
        contentFrame.addView(row);
        guideList.requestFocus();
        // EPG is requested only for the first 20 rows. Each callback refreshes the whole adapter
        // so newly stored text appears, while rows 21–30 keep their loading text unless an entry
        // arrives another way.
        int lim = Math.min(20, guide.size());
        for (int gi = 0; gi < lim; gi++) { final MediaItem channel = (MediaItem) guide.get(gi);
            fetchEpgIfNeeded(channel, new Runnable() { @Override public void run() { guideAdapter.notifyDataSetChanged(); } });
        }
    }

    /**
     * Out-of-range or null list input does nothing. pickPreferredVariant may return a different
     * item, so its real index is found by id; if no id matches, the requested index is kept. That
     * index also gives the fallback channel number.
     */
    void selectChannel(int index) {
        if (channelList != null && index >= 0 && index < channelList.size()) {
            final MediaItem channel = pickPreferredVariant((MediaItem) channelList.get(index), channelList);
            int realIndex = index;
            for (int i = 0; i < channelList.size(); i++) { if (((MediaItem) channelList.get(i)).id.equals(channel.id)) { realIndex = i; break; } }
            if (channel.number <= 0) channel.number = realIndex + 1;
            playLiveChannel(channel, realIndex);
        }
    }

    /**
     * Resets the view first so an old poster never stays on a recycled view. The URL goes into the
     * view's tag and is cleared for empty URLs, so the tag always matches this view's latest
     * request.
     */
    void loadPoster(final ImageView img, final String url) {
        img.setBackground(roundedBackground(0xFF241040, 0xFF4A2A7A, 10));
        img.setImageDrawable(null);
        if (url == null || url.isEmpty()) { img.setTag(null); return; }
        img.setTag(url);
        Bitmap cached = bitmapCache.get(url);
        // A cache hit is shown at once, with no background task.
        if (cached != null) { img.setImageBitmap(cached); return; }
        imageExecutor.execute(() -> downloadImage(url, img));
    }

    /**
     * A false return lets Android handle the key normally. A true return means the key was used
     * here, even when focus does not move.
     */
    boolean handleDpad(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return false;
        }
        View focused = getCurrentFocus();
        if (focused == null) {
            return false;
        }
        boolean isNav = "nav".equals(focused.getTag());
        // Any AdapterView whose tag is a String counts; the tag names the pane ("cat", "grid",
        // "guide", "favGrid") and controls the edge behavior below.
        boolean isList = (focused instanceof AdapterView) && focused.getTag() instanceof String;
        boolean isHomeRow = currentScreen.equals("home")
                && focused.getParent() instanceof LinearLayout
                && rowLayouts.contains(focused.getParent());
        // On the browse screen, a non-sidebar Button in a horizontal row.
        boolean isTopButton = currentScreen.equals("browse") && focused instanceof Button && !isNav
                && focused.getParent() instanceof LinearLayout
                && ((LinearLayout) focused.getParent()).getOrientation() == LinearLayout.HORIZONTAL;
        if (!isNav && !isList && !isHomeRow && !isTopButton) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // Keys arriving less than 70 ms after the last handled one are used up without moving, so
        // a held key moves at most about 14 steps per second.
        if (now - lastKeyTime < 70) {
            return true;   // descarta repetições rápidas
        }
        lastKeyTime = now;
        if (isNav) {
            // Up and down step through focusables and stop at the ends; right jumps to
            // categoryPane. Left, and any key when the focused view is not in focusables, is used
            // up without moving.
            int i = focusables.indexOf(focused);
            View next;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && i > 0) next = focusables.get(i - 1);
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && i >= 0 && i < focusables.size() - 1) next = focusables.get(i + 1);
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) next = categoryPane;
            else return true;
            requestFocusIfShown(next);
            return true;
        }
        if (isList) {
            AdapterView lv = (AdapterView) focused;
            String pane = (String) focused.getTag();
            int count = lv.getCount();
            int sel = lv.getSelectedItemPosition();
            // With no selection, moves count from the first item.
            if (sel < 0) sel = 0;
            // In an empty pane, only left does anything: it returns to the section buttons.
            if (count == 0) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) focusSection(pane);
                return true;
            }
            // Grid example with 4 columns and 10 items, sel 5 (row 1, column 1): right gives 6,
            // left gives 4, down gives 9, and up gives 1. From sel 7, down would be 11, which is
            // past the end; because row 1 comes before the last row (9 / 4 = 2), selection goes to
            // item 9.
            if (lv instanceof GridView) {
                int cols = ((GridView) lv).getNumColumns();
                if (cols <= 0) cols = 1;
                int ns;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Right on the last column, or past the last item, stays put.
                    if (sel % cols >= cols - 1) return true;
                    ns = sel + 1; if (ns >= count) return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (sel % cols <= 0) { focusSection(pane); return true; }
                    ns = sel - 1;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int below = sel + cols;
                    if (below < count) lv.setSelection(below);
                    else if (sel / cols < (count - 1) / cols) lv.setSelection(count - 1);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    ns = sel - cols;
                    if (ns < 0) {
                        // Only the pane tagged "grid" lets up leave from its top row; other grids
                        // stay put.
                        if (pane.equals("grid")) requestFocusIfShown(browseSearchInput); // subir na primeira linha sai da grade
                        return true;
                    }
                } else return true;
                lv.setSelection(ns);
                return true;
            }
            // Single-column lists: up and down stop at the ends, and left always returns to the
            // section.
            int ns;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (sel <= 0) return true; else ns = sel - 1;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (sel >= count - 1) return true; else ns = sel + 1;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                focusSection(pane);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (pane.equals("cat")) {
                    // Cancels any delayed "cat" task and runs its action now, before focus moves
                    // to the item view.
                    if (categoryPreviewTask != null) { mainHandler.removeCallbacksAndMessages("cat"); categoryPreviewTask.run(); }
                    requestFocusIfShown(contentAdapterView);
                }
                return true;
            } else return true;
            lv.setSelection(ns);
            return true;
        }
        if (isHomeRow) {
            LinearLayout row = (LinearLayout) focused.getParent();
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int step = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
                // Skips hidden or non-focusable children. Right past the last item stays put; left
                // past the first leaves the row.
                for (int n = row.indexOfChild(focused) + step; n >= 0 && n < row.getChildCount(); n += step) {
                    View candidate = row.getChildAt(n);
                    if (candidate.isFocusable() && candidate.isShown()) { candidate.requestFocus(); return true; }
                }
                if (step < 0) requestFocusIfShown(defaultFocusButton);  // ◀ no início da linha sai dela
                return true;
            }
            // vertical: cai na próxima linha, na coluna mais próxima
            int dir = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
            int ri = rowLayouts.indexOf(row);
            int[] loc = new int[2];
            focused.getLocationOnScreen(loc);
            int cx = loc[0] + focused.getWidth() / 2;
            while (true) {
                ri += dir;
                if (ri < 0 || ri >= rowLayouts.size()) return true;
                LinearLayout targetRow = rowLayouts.get(ri);
                View best = null;
                int bestD = Integer.MAX_VALUE;
                for (int k = 0; k < targetRow.getChildCount(); k++) {
                    View child = targetRow.getChildAt(k);
                    if (!child.isFocusable() || !child.isShown()) continue;
                    int[] cl = new int[2];
                    child.getLocationOnScreen(cl);
                    int dd = Math.abs(cl[0] + child.getWidth() / 2 - cx);
                    if (dd < bestD) { bestD = dd; best = child; }
                }
                if (best != null) { best.requestFocus(); return true; }
            }
        }
        // Only the top-button case reaches here. Down goes to contentAdapterView and up is used up. Left
        // and right skip EditText fields, and left past the first button goes to
        // categoryPicker.
        LinearLayout buttonRow = (LinearLayout) focused.getParent();
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { requestFocusIfShown(contentAdapterView); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true;
        int step = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
        for (int i = buttonRow.indexOfChild(focused) + step; i >= 0 && i < buttonRow.getChildCount(); i += step) {
            View next = buttonRow.getChildAt(i);
            if (next.isFocusable() && next.isShown() && !(next instanceof EditText)) {
                next.requestFocus();
                return true;
            }
        }
        if (step < 0) requestFocusIfShown(categoryPicker);
        return true;
    }


    /**
     * Replaces all content with a centered title; sub appears as the third line under the crown
     * and the name.
     */
    void showBrandHeader(String sub) {
        LinearLayout layout = createColumn(28);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(roundedGradient(0xFF1B0533, 0xFF070010, 0));
        TextView title = createTextView("👑\nPLAYER TV\n" + sub, 20, 0xFFB967FF, true);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        contentFrame.removeAllViews();
        contentFrame.addView(layout);
    }

    // Atualização adiada enquanto o player está aberto
    String pendingUpdateVersion = null;

    boolean profileChosen = false;

    void showHome() {
        stopPlayback(false);
        pendingAction = null;
        currentScreen = "home";
        afterPlaybackAction = null;
        showPendingUpdate();
        startHeartbeatLoop();
        if (pendingServer != null && !pendingServer.equals(serverUrl)) {
            serverUrl = pendingServer;
            pendingServer = null;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackground(roundedGradient(0xFF1B0533, 0xFF070010, 0));

        LinearLayout sidebar = buildSidebar("home");
        root.addView(sidebar);

        ScrollView scroll = new ScrollView(this);
        scroll.setFocusable(false);
        LinearLayout content = createColumn(isTv ? 36 : 14);

        LinearLayout hero = createColumn(isTv ? 40 : 22);
        hero.setBackground(roundedGradient(0xFF5B1FB8, 0xFF1B0533, 22));
        TextView welcome = createTextView("Olá, " + profileName + "! 👑 Canais ao vivo, filmes e séries num lugar só.\nEscolhe e aperta o play ▶", 17, 0xFFE9C6FF, false);

        ImageView logo = createLogo(isTv ? 420 : 280);
        hero.addView(logo);

        addWithTopMargin(hero, welcome, 10);

        rowLayouts = new ArrayList<>();
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        rowLayouts.add(buttons);
        View liveBtn = createButton("📺 TV AO VIVO");
        liveBtn.setOnClickListener(v -> onLiveTabClick(v));
        View moviesBtn = createButton("🎬 FILMES");
        moviesBtn.setOnClickListener(v -> onMovieTabClick(v));
        buttons.addView(liveBtn);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.leftMargin = dp(12);
        buttons.addView(moviesBtn, buttonParams);
        addWithTopMargin(hero, buttons, 20);
        content.addView(hero);

        String expiry = getPlanExpiryMessage();
        if (expiry != null) {
            LinearLayout expiryBox = createColumn(isTv ? 26 : 16);
            expiryBox.setBackground(roundedBackground(0xFF3A1408, 0xFFFFB347, 16));
            expiryBox.addView(createTextView(expiry, 18, 0xFFFFD9A0, true));
            LinearLayout.LayoutParams expiryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            expiryParams.topMargin = dp(16);
            content.addView(expiryBox, expiryParams);
        }

        if (announcement != null && !announcement.trim().isEmpty()) {
            LinearLayout announceBox = createColumn(isTv ? 26 : 16);
            announceBox.setBackground(roundedBackground(0xFF241040, 0xFFB967FF, 16));
            announceBox.addView(createTextView("📢 " + announcement.trim(), 18, 0xFFF2EEFA, true));
            LinearLayout.LayoutParams announceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            announceParams.topMargin = dp(16);
            content.addView(announceBox, announceParams);
        }

        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        addWithTopMargin(content, rows, 8);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        categoryPane = liveBtn;
        contentFrame.removeAllViews();
        contentFrame.addView(root);
        liveBtn.requestFocus();

        LinearLayout seriesHost = new LinearLayout(this);
        seriesHost.setOrientation(LinearLayout.VERTICAL);
        rows.addView(seriesHost);
        addSeriesRow(seriesHost);

        List<JSONObject> favorites = loadVisibleFavorites();
        if (!favorites.isEmpty()) {
            rows.addView(buildFavoritesRow(favorites));
        }

        List<JSONObject> recentMovies = loadRecents();
        recentMovies.removeIf(item -> excludeFromLive(item));
        if (recentMovies.size() > 12) {
            recentMovies = new ArrayList<>(recentMovies.subList(0, 12));
        }
        if (!recentMovies.isEmpty()) {
            rows.addView(buildRecentRow(recentMovies));
        }

        List<JSONObject> recentSeries = loadRecents();
        recentSeries.removeIf(item -> isBarelyStarted(item));
        if (!recentSeries.isEmpty()) {
            rows.addView(buildContinueRow(recentSeries));
        }

        LinearLayout movieLoadingRow = addLoadingRow(rows, "🎬 Filmes recém-adicionados");
        LinearLayout seriesLoadingRow = addLoadingRow(rows, "🍿 Séries recém-adicionadas");
        LinearLayout liveLoadingRow = addLoadingRow(rows, "📺 Canais ao vivo");

        startLoadRecent("movie", 16, items -> onMoviesLoaded(movieLoadingRow, seriesLoadingRow, liveLoadingRow, items));
    }

    void requestHeartbeat() {
        if (username.isEmpty()) return;
        // Called again too soon: schedule one delayed retry instead
        if (System.currentTimeMillis() - lastHeartbeatMs < 1500) {
            if (!delayedHeartbeatPending) {
                delayedHeartbeatPending = true;
                mainHandler.postDelayed(() -> sendDelayedHeartbeat(), 1600);
            }
            return;
        }
        sendHeartbeatAsync();
    }

    ImageView createLogo(int width) {
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        logo.setLayoutParams(new LinearLayout.LayoutParams(dp(width), ViewGroup.LayoutParams.WRAP_CONTENT));
        return logo;
    }

    void showLogin(String errorMessage) {
        stopPlayback(false);
        pendingAction = null;
        ScrollView scroll = new ScrollView(this);
        scroll.setFocusable(false);
        scroll.setBackground(roundedGradient(0xFF2A0A4A, 0xFF070010, 0));

        LinearLayout card = createColumn(isTv ? 40 : 22);
        card.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout panel = createColumn(isTv ? 44 : 26);
        panel.setBackground(roundedBackground(0xE6180A2E, 0xFF9D4DFF, 22));
        panel.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView logo = createLogo(isTv ? 460 : 300);
        panel.addView(logo);

        TextView tagline = createTextView("TV ao vivo • Filmes • Séries", 16, 0xFFB967FF, false);
        tagline.setGravity(Gravity.CENTER);
        addWithTopMargin(panel, tagline, 10);

        serverUrl = System.getProperty("velleza.iptv", "http://iptv.example");
        EditText userField = createInputField("Usuário", username, false);
        EditText passField = createInputField("Senha", password, true);
        addWithTopMargin(panel, userField, 30);
        addWithTopMargin(panel, passField, 14);

        TextView errorView = createTextView(errorMessage == null ? "" : errorMessage, 14, 0xFFFF8A8A, false);
        errorView.setGravity(Gravity.CENTER);

        Button loginBtn = createButton("▶  ENTRAR");
        loginBtn.setOnClickListener(new LoginClickListener(this, userField, passField, errorView, loginBtn));
        addWithTopMargin(panel, loginBtn, 24);
        addWithTopMargin(panel, errorView, 10);

        TextView note = createTextView("Seu login fica salvo: da próxima vez entra direto 😉", 13, 0xFFB9A8D9, false);
        note.setGravity(Gravity.CENTER);
        addWithTopMargin(panel, note, 8);

        TextView tip = createTextView("Teste grátis: teste-gratis.example", 13, 0xFFB9A8D9, false);
        tip.setGravity(Gravity.CENTER);
        addWithTopMargin(panel, tip, 16);

        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(isTv ? dp(720) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.topMargin = dp(isTv ? 30 : 10);
        card.addView(panel, panelParams);

        scroll.addView(card);
        contentFrame.removeAllViews();
        contentFrame.addView(scroll);
        (!username.isEmpty() ? loginBtn : userField).requestFocus();
    }

    List<MediaItem> loadHiddenCategories(String sectionType) {
        List<MediaItem> result = new ArrayList<>();
        try {
            SharedPreferences prefs = getSharedPreferences("ocultas", MODE_PRIVATE);
            JSONArray array = new JSONArray(prefs.getString(sectionType + "_" + profileId, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) continue;
                MediaItem item = new MediaItem();
                item.id = json.optString("id");
                item.name = json.optString("name");
                if (!item.id.isEmpty()) result.add(item);
            }
        } catch (Exception ignored) { }
        return result;
    }

    void showHiddenCategories(String section) {
        List<MediaItem> hidden = loadHiddenCategories(section);
        if (hidden.isEmpty()) {
            showToast("Nenhuma categoria oculta 🙈");
            return;
        }
        List<String> labels = new ArrayList<>();
        for (MediaItem item : hidden) labels.add("👀 Reexibir: " + item.name);
        labels.add("Cancelar");
        buildOptionList("🙈 Categorias ocultas", "Escolhe uma pra voltar a aparecer:", labels, i -> unhideCategory(hidden, section, i));
    }

    void showPlayerOptions() {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();

        if (isSeriesPlaying() && player != null && player.getCurrentPosition() < 180000) {
            labels.add("⏭ Pular abertura");
            actions.add(this::skipIntro);
        }
        if (isLive) {
            labels.add("↩ Canal anterior");
            actions.add(this::playPreviousChannel);
            labels.add("🗓 Guia de programação");
            actions.add(() -> showGuideFromPlayer());
        }
        labels.add("🌙 Sleep timer" + (isSleepEnabled() ? " (ativado, " + getSleepMinutes() + " min)" : " (desativado)"));
        actions.add(this::showSleepTimerMenu);
        labels.add("Fechar");
        actions.add(() -> noOp());

        buildOptionList("☰ Opções", null, labels, index -> runActionAt(actions, index));
    }

    void hideOverlay() {
        if (overlayText != null && overlayText.getParent() != null) {
            ((ViewGroup) overlayText.getParent()).removeView(overlayText);
        }
    }

    void showProfileOptions(JSONObject profile) {
        String id = profile.optString("id");
        String name = profile.optString("name", "Perfil");
        List<String> labels = new ArrayList<>();
        labels.add("✏ Renomear");
        if (loadProfiles().size() > 1) labels.add("🗑 Excluir perfil");
        labels.add("Cancelar");
        buildOptionList("👤 " + name, null, labels, i -> onProfileMenuChoice(labels, name, id, i));
    }

    void showProfiles() {
        stopPlayback(false);
        currentScreen = "perfil";
        pendingAction = profileChosen ? this::showHome : null;
        showPendingUpdate();

        ScrollView scroll = new ScrollView(this);
        scroll.setFocusable(false);
        scroll.setBackground(roundedGradient(0xFF2A0A4A, 0xFF070010, 0));

        LinearLayout content = createColumn(isTv ? 44 : 22);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView logo = createLogo(isTv ? 420 : 280);
        content.addView(logo);

        TextView title = createTextView(profileEditMode ? "Gerenciar perfis" : "Quem está assistindo?", 30, 0xFFF2EEFA, true);
        title.setGravity(Gravity.CENTER);
        addWithTopMargin(content, title, 24);

        TextView hint = createTextView(profileEditMode ? "Aperta OK num perfil pra renomear ou excluir." : "Cada perfil tem favoritos e continuar assistindo próprios.", 16, 0xFFB9A8D9, false);
        hint.setGravity(Gravity.CENTER);
        addWithTopMargin(content, hint, 10);

        HorizontalScrollView profilesScroll = new HorizontalScrollView(this);
        profilesScroll.setFocusable(false);
        profilesScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        if (currentScreen.equals("home")) rowLayouts.add(row);
        row.setGravity(Gravity.CENTER);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));

        List<JSONObject> profiles = loadProfiles();
        String[] colors = {"#7B2FF7", "#B967FF", "#5B1FB8", "#9D4DFF", "#3A1C66"};
        View firstProfileTile = null;

        for (int i = 0; i < profiles.size(); i++) {
            JSONObject profile = profiles.get(i);
            String id = profile.optString("id");
            String name = profile.optString("name", "Perfil");

            LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setFocusable(true);
            tile.setBackground(buildButtonBackground(0xFF180A2E, 18));
            tile.setPadding(dp(18), dp(20), dp(18), dp(18));

            TextView emoji = createTextView(profile.optString("emoji", "👤"), 44, 0xFFF2EEFA, true);
            emoji.setGravity(Gravity.CENTER);
            int color;
            try {
                color = Color.parseColor(colors[i % 5]);
            } catch (Exception e) {
                color = 0xFF9D4DFF;
            }
            emoji.setBackground(roundedBackground(color, 0xFFB967FF, 60));
            int size = dp(isTv ? 118 : 88);
            tile.addView(emoji, new LinearLayout.LayoutParams(size, size));

            TextView nameView = createTextView(name, 19, 0xFFF2EEFA, true);
            nameView.setGravity(Gravity.CENTER);
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(dp(isTv ? 170 : 124), ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = dp(14);
            tile.addView(nameView, nameParams);

            if (id.equals(profileId)) {
                TextView current = createTextView("perfil atual", 13, 0xFFB967FF, false);
                current.setGravity(Gravity.CENTER);
                addWithTopMargin(tile, current, 4);
            }

            tile.setOnClickListener(v -> onProfileClick(profile, v));
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) tileParams.leftMargin = dp(18);
            row.addView(tile, tileParams);
            if (i == 0) firstProfileTile = tile;
        }

        if (profiles.size() < 5) {
            LinearLayout addTile = new LinearLayout(this);
            addTile.setOrientation(LinearLayout.VERTICAL);
            addTile.setGravity(Gravity.CENTER_HORIZONTAL);
            addTile.setFocusable(true);
            addTile.setBackground(buildButtonBackground(0xFF241040, 18));
            addTile.setPadding(dp(18), dp(20), dp(18), dp(18));

            TextView plus = createTextView("➕", 44, 0xFFB967FF, true);
            plus.setGravity(Gravity.CENTER);
            plus.setBackground(roundedBackground(0xFF180A2E, 0xFF9D4DFF, 60));
            int size = dp(isTv ? 118 : 88);
            addTile.addView(plus, new LinearLayout.LayoutParams(size, size));

            TextView plusLabel = createTextView("Novo perfil", 19, 0xFFF2EEFA, true);
            plusLabel.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(dp(isTv ? 170 : 124), ViewGroup.LayoutParams.WRAP_CONTENT);
            plusParams.topMargin = dp(14);
            addTile.addView(plusLabel, plusParams);

            addTile.setOnClickListener(v -> onNewProfileClick(v));
            LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addParams.leftMargin = dp(18);
            row.addView(addTile, addParams);
        }

        profilesScroll.addView(row);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.topMargin = dp(30);
        scrollParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(profilesScroll, scrollParams);

        View manageBtn = createButton(profileEditMode ? "✓ Pronto" : "✏ Gerenciar perfis");
        manageBtn.setOnClickListener(v -> toggleProfileEditMode(v));
        LinearLayout.LayoutParams manageParams = new LinearLayout.LayoutParams(isTv ? dp(420) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        manageParams.topMargin = dp(34);
        manageParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(manageBtn, manageParams);

        scroll.addView(content);
        contentFrame.removeAllViews();
        contentFrame.addView(scroll);
        if (firstProfileTile != null) firstProfileTile.requestFocus();
    }

    String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(90000);
        connection.setRequestProperty("User-Agent", "VelleZa/1.6 (Android)");
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    float getTextScale(String level) {
        float base = isTv ? 0.85f : 1.0f;
        if ("pequena".equals(level)) return base - 0.15f;
        if ("grande".equals(level)) return base + 0.15f;
        return base;
    }

    void loadSeriesDetail(MediaItem series, Runnable backAction, int episodeIdx) {
        currentScreen = "seriesDetail";
        episodeIndex = episodeIdx;
        showBrandHeader("Carregando " + series.name + "...");
        callApi("get_series_info", "&series_id=" + series.id, (data, error) -> showSeriesDetails(backAction, series, data, error));
    }

    void addWithTopMargin(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    String httpPost(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "VelleZa/2.0 (Android)");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    void showPendingUpdate() {
        String version = pendingUpdateVersion;
        if (version != null && player == null && !updateDialogShown) {
            String url = pendingUpdateUrl;
            String notes = pendingUpdateNotes;
            pendingUpdateNotes = null;
            pendingUpdateUrl = null;
            pendingUpdateVersion = null;
            mainHandler.postDelayed(() -> showUpdateDialogIfIdle(version, url, notes), 600);
        }
    }

    void showSleepTimerMenu() {
        List<String> labels = new ArrayList<>();
        int[] choices = {15, 30, 45, 60, 90};
        for (int minutes : choices) {
            boolean active = isSleepEnabled() && getSleepMinutes() == minutes;
            labels.add((active ? "✓ " : "") + minutes + " minutos");
        }
        labels.add(isSleepEnabled() ? "Desativar sleep timer" : "Manter desativado");
        labels.add("Cancelar");
        String text = isSleepEnabled() ? "Ativado. " + sleepStatusText() : "Desativado. Escolhe um tempo pra ativar.";
        buildOptionList("🌙 Sleep timer", text, labels, i -> applySleepTimer(choices, i));
    }


    void callApi(String action, String extraParams, ResultCallback callback) {
        executor.execute(() -> callApiBlocking(action, extraParams, callback));
    }

    /**
     * Kept so that a new notice can cancel the hide timer of the one before.
     */
    Runnable noticeRunnable = null;

    /**
     * Wall-clock millis at which the sleep timer ends; 0 or less means the timer is off.
     */
    long sleepEndTime = 0L;

    /**
     * Returns an empty string if the package lookup throws.
     */
    String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * On API 28 and above the long version code is cast down to int, and older devices use the int
     * field; both give 0 when the lookup fails.
     */
    int getVersionCode() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Rebuilds a MediaItem from a stored favourite, with type defaulting to "movie" and ext to
     * "mp4". Series go to the detail screen, with showFavorites as the back action. Live and movie
     * items become a stream URL, e.g. live id 42 gives serverUrl + "/live/" + username + "/" +
     * password + "/42.ts".
     */
    void playItem(JSONObject fav) {
        String type = fav.optString("type", "movie");
        MediaItem it = new MediaItem();
        it.id = fav.optString("id");
        it.name = fav.optString("name");
        it.icon = fav.optString("icon");
        it.extension = fav.optString("ext", "mp4");
        if (type.equals("series")) {
            // Ao voltar da série, volta aos Favoritos.
            currentScreen = "fav";
            loadSeriesDetail(it, this::showFavorites, 0);
            return;
        }

        String streamUrl;
        String title;
        JSONObject info;
        long startPos;

        if (type.equals("live")) {
            keepLiveOnBack = false;
            // Voltar do player leva aos Favoritos.
            afterPlaybackAction = this::showFavorites;
            // Drops any earlier browse list so that liveIndex cannot point into a list this
            // favourite does not belong to.
            channelList = null;
            liveIndex = -1;
            streamUrl = serverUrl + "/live/" + username + "/" + password + "/" + it.id + ".ts";
            title = it.name;
            info = buildHistoryEntry("live", it, title);
            startPos = 0L;
        } else {
            afterPlaybackAction = this::showFavorites; // volta pra "fav"
            streamUrl = serverUrl + "/movie/" + username + "/" + password + "/" + it.id + "." + it.extension;
            title = it.name;
            info = buildHistoryEntry("movie", it, title);
            // Movies resume from the saved position, while live streams always start at 0.
            startPos = getSavedPosition("movie", it.id);
        }
        startPlayback(streamUrl, title, info, startPos);
    }

    /**
     * Resets focusables, defaultFocusButton and categoryPane before building, so anything meant to
     * land in them must be added after this call. itemSelecionado is matched against the nav keys
     * and "conta", and it must not be null because equals is called on it.
     */
    LinearLayout buildSidebar(String itemSelecionado) {
        focusables = new ArrayList<>();
        defaultFocusButton = null;
        categoryPane = null;

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackground(roundedBackground(-233568730, -12968858, 0));
        bar.setPadding(dp(isTv ? 14 : 10), dp(isTv ? 18 : 14), dp(isTv ? 14 : 10), dp(isTv ? 16 : 12));
        bar.setLayoutParams(new LinearLayout.LayoutParams(dp(isTv ? 208 : 132), LinearLayout.LayoutParams.MATCH_PARENT));
        bar.addView(createLogo(isTv ? 180 : 112));

        // Botões de navegação
        String[][] navItems = {{"home", "🏠  Início"}, {"live", "📺  TV ao vivo"}, {"movie", "🎬  Filmes"}, {"series", "🍿  Séries"}, {"fav", "⭐  Favoritos"}};
        for (String[] nav : navItems) {
            // The entry whose key matches is drawn as selected and becomes the default focus; with
            // no match, defaultFocusButton stays null.
            Button btn = createMenuButton(nav[1], nav[0].equals(itemSelecionado));
            btn.setTag("nav");
            focusables.add(btn);
            if (nav[0].equals(itemSelecionado)) defaultFocusButton = btn;
            btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            btn.setOnClickListener(v -> navigateTo(nav, v));
            // Each button is full-width and as tall as its content.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.topMargin = dp(isTv ? 10 : 8);
            bar.addView(btn, buttonParams);
        }

        // Espaço flexível empurra Configurações e contato para o fim da barra
        bar.addView(new View(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Configurações
        Button settingsBtn = createMenuButton("⚙  Configurações", itemSelecionado.equals("conta"));
        settingsBtn.setTag("nav");
        focusables.add(settingsBtn);
        if (itemSelecionado.equals("conta")) defaultFocusButton = settingsBtn;
        settingsBtn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        settingsBtn.setOnClickListener(v -> onSettingsClick(v));
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        settingsParams.topMargin = dp(0);
        bar.addView(settingsBtn, settingsParams);

        // Contato do suporte
        LinearLayout contact = new LinearLayout(this);
        contact.setOrientation(LinearLayout.HORIZONTAL);
        contact.setGravity(Gravity.CENTER_VERTICAL);
        ImageView contactIcon = new ImageView(this);
        contactIcon.setImageResource(R.drawable.wa);
        contact.addView(contactIcon, new LinearLayout.LayoutParams(dp(isTv ? 30 : 22), dp(isTv ? 30 : 22)));
        TextView phone = createTextView("+55 11 5555-0100", 14.0F, -4609831, false);
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        phoneParams.leftMargin = dp(8);
        contact.addView(phone, phoneParams);
        LinearLayout.LayoutParams contactParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contactParams.topMargin = dp(isTv ? 18 : 12);
        bar.addView(contact, contactParams);

        return bar;
    }

    /**
     * Selected buttons keep createButton's own background, and only unselected ones get the state
     * background. Text size is scaled, e.g. 17 * 0.952 on a large TV.
     */
    Button createMenuButton(String text, boolean selected) {
        Button button = createButton(text);
        button.setTextSize((isTv ? 17 : 13) * uiScale);
        button.setMinHeight(dp(isTv ? 50 : 42));
        if (!selected) {
            button.setBackground(buildButtonBackground(-14413760, 24));
        }
        return button;
    }

    /**
     * Each call replaces the pending hide timer, so the newest notice always stays visible for the
     * full 2500 ms.
     */
    void showNotice(String text) {
        if (statusText == null) {
            return;
        }
        statusText.setText(text);
        statusText.setVisibility(View.VISIBLE);
        if (noticeRunnable != null) {
            mainHandler.removeCallbacks(noticeRunnable);
        }
        noticeRunnable = () -> hideStatusText();
        mainHandler.postDelayed(noticeRunnable, 2500L);
    }

    // Entre as variantes do canal, prefere a que bate com a preferência salva
    MediaItem pickPreferredVariant(MediaItem item, List list) {
        // With no saved key, a null item or a null list, the item comes back unchanged. Otherwise
        // the item itself is checked first, then its variants in order, and the first match wins.
        String key = getQualityPreference();
        if (!key.isEmpty() && item != null && list != null) {
            if (qualityLabel(item.name).equals(key)) {
                return item;
            }
            for (MediaItem variant : (List<MediaItem>) buildSimilarList(item, list)) {
                if (qualityLabel(variant.name).equals(key)) {
                    return variant;
                }
            }
        }
        return item;
    }

    /**
     * Numbers are read as their text. Any other token (null, boolean, object, array) is skipped
     * whole so the reader stays in step, and "" is returned.
     */
    String readStringValue(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token != JsonToken.STRING && token != JsonToken.NUMBER) {
            reader.skipValue();
            return "";
        }
        return reader.nextString();
    }

    /**
     * notes must be non-null, since isEmpty is called on it. If a valid APK is already on the
     * device, the button offers install instead of download.
     */
    void showUpdateDialog(String version, String url, String notes) {
        if (updateDialogShown) {
            return;
        }
        updateDialogShown = true;
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(-872415232);
        overlay.setFocusable(true);
        LinearLayout box = createColumn(isTv ? 40 : 24);
        box.setBackground(roundedBackground(-15201746, -4626433, 18));
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = createTextView("\ud83d\udc51 Atualiza\u00e7\u00e3o dispon\u00edvel", 24.0F, -856326, true);
        title.setGravity(Gravity.CENTER);
        TextView message = createTextView(new StringBuilder().append("Nova vers\u00e3o ").append(version).append(" do CINEPLAY.")
                .append(notes.isEmpty() ? "" : "\n" + notes).toString(), 16.0F, -4609831, false);
        message.setGravity(Gravity.CENTER);
        TextView status = createTextView("", 14.0F, -4626433, false);
        status.setGravity(Gravity.CENTER);
        boolean downloaded = isValidUpdateApk(updateApkFile());
        Button updateButton = createButton(downloaded ? "\u2b07  INSTALAR (j\u00e1 baixado)" : "\u2b07  ATUALIZAR AGORA");
        if (downloaded) {
            status.setText("A atualiza\u00e7\u00e3o j\u00e1 est\u00e1 baixada neste aparelho \u2705 \u00c9 s\u00f3 tocar pra instalar.");
        }
        Button laterButton = createButton("Depois");
        box.addView(title);
        addWithTopMargin(box, message, 12);
        addWithTopMargin(box, updateButton, 22);
        addWithTopMargin(box, laterButton, 12);
        addWithTopMargin(box, status, 10);
        // TV gets a fixed 720dp box; phones get full width less 24dp on each side.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(isTv ? dp(720) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        if (!isTv) {
            params.leftMargin = dp(24);
            params.rightMargin = dp(24);
        }
        overlay.addView(box, params);
        // Added last, so it draws above the current screen and covers it fully.
        contentFrame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        laterButton.setOnClickListener(v -> dismissOverlay(overlay, v));
        updateButton.setOnClickListener(v -> startUpdateDownload(status, updateButton, laterButton, url, v));
        // A new screen that clears the overlay without "Depois" puts the offer back in the pending
        // fields; it opens again once that screen is built, or after playback if the screen plays.
        overlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {}

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (updateDialogShown) {
                    updateDialogShown = false;
                    pendingUpdateVersion = version;
                    pendingUpdateUrl = url;
                    pendingUpdateNotes = notes;
                    mainHandler.post(MainActivity.this::showPendingUpdate);
                }
            }
        });
        // Focus starts on the update button so that remote or D-pad users can act at once.
        updateButton.requestFocus();
    }

    /**
     * Tries the per-app unknown-sources screen for this package, then the general security
     * settings. If both fail, only the text tells the user what to do.
     */
    void requestInstallPermission(TextView view) {
        view.setText("Falta permitir instalar apps desta fonte. Vou abrir a tela de permiss\u00e3o: ativa l\u00e1, volta aqui e toca em ATUALIZAR de novo.");
        try {
            startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e1) {
            try {
                startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
            } catch (Exception e2) {
                view.setText("Abre as configura\u00e7\u00f5es do aparelho e permite instalar de fontes desconhecidas, depois volta e toca em ATUALIZAR.");
            }
        }
    }

    boolean isAdultContent(String text) {
        // Padding with spaces lets a keyword that starts with a space also match at the very start
        // of the text. " sex " needs a space on both sides, so it matches only as a whole word.
        // Example: "Canal XXX" becomes " canal xxx ", which contains " xxx".
        String padded = " " + normalizeText(text) + " ";
        String[] keywords = {" adulto", " adultos", " adult", " xxx", " +18", " 18+", " porn", " erotico", " erotica",
                " playboy", " sexy", " hentai", " onlyfans", " sex "};
        for (int i = 0; i < keywords.length; i++) {
            if (padded.contains(keywords[i])) {
                return true;
            }
        }
        return false;
    }

    // Minúsculas, sem acentos e sem espaços nas pontas
    String normalizeText(String text) {
        if (text == null) {
            return "";
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.US).trim();
    }

    /**
     * While pinDialogShown is true, further calls are ignored. The PIN field gets focus so that
     * typing can start at once.
     */
    void showPinDialog(String title, String message, TextCallback callback) {
        if (pinDialogShown) {
            return;
        }
        pinDialogShown = true;
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(-872415232);
        overlay.setFocusable(true);
        LinearLayout box = createColumn(isTv ? 40 : 24);
        box.setBackground(roundedBackground(-15201746, -4626433, 18));
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView titleView = createTextView(title, 24.0F, -856326, true);
        titleView.setGravity(Gravity.CENTER);
        TextView messageView = createTextView(message, 16.0F, -4609831, false);
        messageView.setGravity(Gravity.CENTER);
        EditText pinInput = createInputField("PIN de 4 n\u00fameros", "", true);
        // número em modo senha
        pinInput.setInputType(18);
        View confirm = createButton("Confirmar");
        View cancel = createButton("Cancelar");
        box.addView(titleView);
        addWithTopMargin(box, messageView, 12);
        addWithTopMargin(box, pinInput, 20);
        addWithTopMargin(box, confirm, 18);
        addWithTopMargin(box, cancel, 12);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(isTv ? dp(620) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        if (!isTv) {
            params.leftMargin = dp(24);
            params.rightMargin = dp(24);
        }
        overlay.addView(box, params);
        contentFrame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cancel.setOnClickListener(v -> onOverlayCancel(overlay, v));
        confirm.setOnClickListener(v -> onPinConfirm(pinInput, overlay, callback, v));
        pinInput.requestFocus();
    }

    /**
     * A linear scan over loadFavorites; both type and id must match, so the same id under another
     * type is not a favourite.
     */
    boolean isFavorite(String type, String id) {
        for (JSONObject object : loadFavorites()) {
            if (object.optString("type").equals(type) && object.optString("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If a player exists, the details are stored in the pending fields and only a notice is shown,
     * so playback is not interrupted by the dialog.
     */
    void onUpdateAvailable(String version, String url, String notes) {
        if (updateDialogShown) {
            return;
        }
        if (player != null) {
            pendingUpdateVersion = version;
            pendingUpdateUrl = url;
            pendingUpdateNotes = notes;
            showNotice("\ud83d\udc51 Atualiza\u00e7\u00e3o dispon\u00edvel ao voltar");
            return;
        }
        showUpdateDialog(version, url, notes);
    }

    // Avança 85 s, sem passar de 5 s antes do fim
    void skipIntro() {
        // Runs only while a series item is playing.
        if (player != null && isSeriesPlaying()) {
            long position = player.getCurrentPosition();
            long duration = player.getDuration();
            long target = 85000L + position;
            // Example: position 10000 and duration 60000 give target 95000 and cap max(10000,
            // 55000) = 55000, so the seek goes to 55000. The max keeps a position already inside
            // the last 5 s from moving backwards. A duration of 0 or less skips the cap.
            long seekTo = duration > 0L ? Math.min(target, Math.max(position, duration - 5000L)) : target;
            player.seekTo(seekTo);
            if (skipButton != null) {
                skipButton.setVisibility(View.GONE);
            }
            showNotice("\u23ed Abertura pulada");
        }
    }

    /**
     * Shows the form screen first, then adds the input and the buttons to its panel. A null
     * initial becomes "".
     */
    void showTextInput(String title, String hint, String initial, TextCallback callback) {
        LinearLayout layout = createColumn(isTv ? 36 : 22);
        showMessageOverlay(title, null, layout);
        EditText input = createInputField(hint, initial == null ? "" : initial, false);
        addWithTopMargin(layout, input, 22);
        View confirm = createButton("Confirmar");
        confirm.setOnClickListener(v -> onInputConfirm(input, callback, v));
        addWithTopMargin(layout, confirm, 18);
        View cancel = createButton("Cancelar");
        cancel.setOnClickListener(v -> onDialogCancel(v));
        addWithTopMargin(layout, cancel, 12);
        input.requestFocus();
        // Puts the cursor after any prefilled text.
        input.setSelection(input.getText().length());
    }

    boolean isCategoryHidden(String key, String id) {
        // Compares ids only; cached items are expected to have non-null ids, which MediaItem's
        // defaults give.
        for (MediaItem item : loadHiddenCategories(key)) {
            if (item.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    boolean isSleepEnabled() {
        // Defaults to off when the "ui" preferences have no value.
        return getSharedPreferences("ui", MODE_PRIVATE).getBoolean("sleepAtivado", false);
    }

    /**
     * Returns false and leaves all fields untouched when user_info is missing. Otherwise the
     * fields are overwritten even if auth is not 1, and only auth == 1 counts as success.
     */
    boolean applyAccountInfo(JSONObject response) {
        JSONObject userInfo = response.optJSONObject("user_info");
        if (userInfo == null) {
            return false;
        }
        expDate = userInfo.optString("exp_date", "");
        accountStatus = userInfo.optString("status", "");
        trialFlag = userInfo.optString("is_trial", "");
        String active = userInfo.optString("active_cons", "");
        String max = userInfo.optString("max_connections", "");
        // Example: active "1" and max "2" give "1 de 2 conexões em uso". If only max is present,
        // the text starts with " de 2".
        connectionsInfo = !active.isEmpty() || !max.isEmpty() ? active + " de " + max + " conex\u00f5es em uso" : "";
        return userInfo.optInt("auth", 0) == 1;
    }

    boolean isSeriesPlaying() {
        return currentItem != null && "series".equals(currentItem.optString("type"));
    }

    /**
     * The buttons are re-enabled first, so the user can retry whatever the outcome. The install
     * permission is checked before the file. An invalid file is deleted so that the next tap
     * downloads it again.
     */
    void installUpdate(File file, TextView view, Button updateButton, Button laterButton) {
        updateButton.setEnabled(true);
        laterButton.setEnabled(true);
        updateButton.setText("\u2b07  ABRIR INSTALADOR DE NOVO");
        if (!canInstallPackages()) {
            requestInstallPermission(view);
            return;
        }
        if (!isValidUpdateApk(file)) {
            view.setText("O arquivo baixado n\u00e3o estava \u00edntegro. Toca em ATUALIZAR pra baixar de novo.");
            updateButton.setText("\u2b07  ATUALIZAR AGORA");
            try {
                file.delete();
            } catch (Throwable ignored) {}
            return;
        }
        view.setText("Download pronto e conferido \u2705 Confirma a instala\u00e7\u00e3o. Se cancelar, toca de novo que reabre sem baixar outra vez.");
        try {
            // The authority must match the FileProvider declared for this package; the read-grant
            // flag lets the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e1) {
            view.setText("N\u00e3o abriu o instalador (" + e1.getMessage() + "). Toca de novo pra tentar outra vez.");
        }
    }

    void showSleepScreen() {
        // Pending tasks are cancelled and playback is stopped before the content is replaced, so
        // nothing restarts behind the sleep screen.
        cancelSleepTimer();
        if (player != null) {
            stopPlayback(true);
        }
        currentScreen = "sleep";
        pendingAction = this::showHome;
        LinearLayout layout = createColumn(isTv ? 48 : 26);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(roundedGradient(-15006413, -16318448, 0));
        TextView title = createTextView("\ud83c\udf19 Sleep timer", 32.0F, -856326, true);
        title.setGravity(Gravity.CENTER);
        TextView message = createTextView("A reprodu\u00e7\u00e3o parou no tempo que tu escolheu.\nBoa noite! \ud83d\ude34", 18.0F,
                -4609831, false);
        message.setGravity(Gravity.CENTER);
        View resume = createButton("\u25b6 Continuar assistindo");
        resume.setOnClickListener(v -> onHomeClicked(v));
        layout.addView(createLogo(isTv ? 420 : 280));
        addWithTopMargin(layout, title, 26);
        addWithTopMargin(layout, message, 14);
        addWithTopMargin(layout, resume, 32);
        contentFrame.removeAllViews();
        contentFrame.addView(layout);
        resume.requestFocus();
    }

    /**
     * Shows the loading state first, then hands loginOnStart to fetchConfigThen.
     */
    void login() {
        showBrandHeader("Entrando...");
        fetchConfigThen(() -> loginOnStart());
    }

    void playMedia(MediaItem item, String type) {
        playWithList(item, type, null);
    }

    int getSleepMinutes() {
        int minutes = getSharedPreferences("ui", MODE_PRIVATE).getInt("sleepMinutos", 30);
        // A stored value of 0 or less falls back to 30, the same as a missing one.
        return minutes > 0 ? minutes : 30;
    }

    // Escala da interface pelo tamanho da tela, com limites
    float computeUiScale() {
        // Worked values: a TV at 720dp tall gives 1.333, clamped to 1.12, times 0.85 = 0.952; at
        // 400dp, 0.74 is raised to 0.78, giving 0.663. A phone with a shortest side of 360dp gives
        // 0.9, 320dp is raised to 0.85, and 480dp is capped at 1.08.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float width = metrics.widthPixels;
        float density = metrics.density;
        float heightDp = metrics.heightPixels / density;
        float minDp = Math.min(width / density, heightDp);
        if (isTv) {
            float scale = heightDp / 540.0F;
            if (scale < 0.78F) {
                scale = 0.78F;
            }
            return (scale > 1.12F ? 1.12F : scale) * 0.85F;
        }
        float scale = 0.85F;
        float ratio = minDp / 400.0F;
        if (!(ratio < 0.85F)) {
            scale = ratio;
        }
        return scale > 1.08F ? 1.08F : scale;
    }

    /**
     * The back action returns to the browse screen only when playback starts from "browse". For
     * live items a preferred variant is picked and located by id in the list. Any type other than
     * "live" or "movie" opens the series detail screen instead.
     */
    void playWithList(MediaItem item, String type, List list) {
        boolean isLive = type.equals("live");
        keepLiveOnBack = isLive && currentScreen.equals("browse");
        Runnable back;
        if (currentScreen.equals("browse")) {
            back = () -> openSection(type);
        } else {
            back = this::showHome;
        }
        afterPlaybackAction = back;
        String streamUrl;
        String title;
        JSONObject info;
        long startPos;
        if (type.equals("live")) {
            MediaItem previous = currentChannel;
            // Compares the incoming item, not the variant picked below, with the current channel;
            // previousChannelId is set only when the ids differ.
            if (previous != null && !previous.id.equals(item.id)) {
                previousChannelId = currentChannel.id;
                previousChannelIndex = -1;
            }
            MediaItem chosen = pickPreferredVariant(item, list);
            channelList = list;
            liveIndex = -1;
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    // liveIndex points at the chosen variant, which can differ from the item that
                    // was tapped.
                    if (((MediaItem) list.get(i)).id.equals(chosen.id)) {
                        liveIndex = i;
                        break;
                    }
                }
            }
            streamUrl = serverUrl + "/live/" + username + "/" + password + "/" + chosen.id + ".ts";
            title = chosen.name;
            info = buildHistoryEntry("live", chosen, title);
            startPos = 0L;
        } else {
            if (!type.equals("movie")) {
                Runnable seriesBack;
                if (currentScreen.equals("browse")) {
                    seriesBack = () -> openSeriesSection();
                } else {
                    seriesBack = this::showHome;
                }
                loadSeriesDetail(item, seriesBack, 0);
                return;
            }
            streamUrl = serverUrl + "/movie/" + username + "/" + password + "/" + item.id + "." + item.extension;
            title = item.name;
            info = buildHistoryEntry("movie", item, title);
            startPos = getSavedPosition("movie", item.id);
        }
        startPlayback(streamUrl, title, info, startPos);
    }

    String sleepStatusText() {
        long endTime = sleepEndTime;
        if (endTime <= 0L) {
            return "Sleep timer desligado.";
        }
        // minutos restantes, arredondando pra cima
        long minutes = (Math.max(0L, endTime - System.currentTimeMillis()) + 59999L) / 60000L;
        return new StringBuilder().append("\ud83c\udf19 Sleep timer: para em cerca de ").append(minutes)
                .append(minutes == 1L ? " minuto." : " minutos.").toString();
    }

    // Nome do canal sem marcas de qualidade nem pontuação
    String cleanChannelName(String name) {
        // Longer tokens come first in the alternation, so "full hd" and "1080p" are removed whole
        // rather than leaving "full" or "p". Example: "Globo FHD!" becomes "globo".
        return (" " + normalizeText(name) + " ").replaceAll("\\b(full hd|fhd|hd|sd|4k|uhd|1080p|720p|480p|1080|720|480)\\b", " ")
                .replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Receives the confirmed text from showTextInput through onInputConfirm.
     * Receives the text entered in the PIN dialog; showPinDialog passes it to onPinConfirm.
     * Receives the text typed into a PIN dialog; the PIN flows link dialogs by passing the next
     * step as this callback.
     */
    interface TextCallback {
        void onInput(String value);
    }

    /**
     * Counts retries in the error callback, capped at 8; it resets on STATE_READY and whenever a new
     * URL is loaded.
     */
    int reconnectAttempts = 0;
    /**
     * Handle for the 15-second history loop, so it can be removed before a new loop is posted.
     */
    Runnable historySaveTask = null;
    /**
     * Non-null means an overlay is open: Back closes it, and navigation and digit keys are
     * ignored.
     */
    FrameLayout messageOverlay = null;
    /**
     * Handle for the 2-second loop that calls updateSkipButton while playing.
     */
    Runnable skipButtonTask = null;
    /**
     * Set once the one-minute sleep warning has been shown, so the warning appears only once per
     * timer.
     */
    boolean sleepWarningShown = false;
    String currentTitle = "";
    /**
     * Holds the entry type ("live", "series" and so on), not an image; stopPlayback checks whether
     * it or currentTitle is non-empty.
     */
    String currentEntryType = "";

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
        removeMessageOverlay();
        FrameLayout overlayContainer = new FrameLayout(this);
        overlayContainer.setBackgroundColor(0xCC000000);
        overlayContainer.setFocusable(true);

        overlay.setBackground(roundedBackground(0xFF180A2E, 0xFFB967FF, 18));
        TextView titleView = createTextView(title, 24f, 0xFFF2EEFA, true);
        titleView.setGravity(Gravity.CENTER);
        overlay.addView(titleView);

        // A null or empty subtitle adds no view and no gap.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = createTextView(subtitle, 16f, 0xFFB9A8D9, false);
            subtitleView.setGravity(Gravity.CENTER);
            addWithTopMargin(overlay, subtitleView, 12);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(overlay);

        // On TV the box has a fixed 680dp width; on phones it fills the width, less 24dp side
        // margins.
        int width = isTv ? dp(680) : -1;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        if (!isTv) {
            params.leftMargin = dp(24);
            params.rightMargin = dp(24);
        }
        overlayContainer.addView(scrollView, params);
        // The focusable, tinted container covers the whole content frame, so it sits over
        // everything beneath it; it is kept in messageOverlay.
        contentFrame.addView(overlayContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        messageOverlay = overlayContainer;
        return overlayContainer;
    }

    String getQualityPreference() {
        // An empty string means no quality was chosen.
        return getSharedPreferences("ui", MODE_PRIVATE).getString("qualidade", "");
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
            favorites.add(0, buildHistoryEntry(type, item, title));
            message = "⭐ Adicionado aos favoritos: ";
        } else {
            message = "Removido dos favoritos: ";
        }
        showToast(message + title);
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
            textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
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
     * heartbeatLoopStarted stays set, so later calls return and only one loop exists. The runnable calls
     * sendHeartbeatAsync at once, then reposts itself every 60000 ms.
     */
    void startHeartbeatLoop() {
        if (heartbeatLoopStarted) return;
        heartbeatLoopStarted = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendHeartbeatAsync();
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
        return !getSharedPreferences("pais", MODE_PRIVATE).getString("pinHash", "").isEmpty();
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
     * for a non-live item when saveProgress is true and the value from getCurrentPosition exceeds 10000. The
     * player field is then nulled, so the next startPlayback builds a new instance.
     */
    void stopPlayback(boolean saveProgress) {
        if (historySaveTask != null) {
            mainHandler.removeCallbacks(historySaveTask);
            historySaveTask = null;
        }
        if (skipButtonTask != null) {
            mainHandler.removeCallbacks(skipButtonTask);
            skipButtonTask = null;
        }
        skipButton = null;
        if (player != null) {
            if (saveProgress && currentItem != null && !isLive) {
                long currentPosition = player.getCurrentPosition();
                if (currentPosition > 10000) {
                    saveProgress(currentItem, currentPosition);
                }
            }
            player.release();
            player = null;
            // A server the panel sent while playing (see sendHeartbeat) is taken once playback ends.
            if (pendingServer != null) {
                serverUrl = pendingServer;
                pendingServer = null;
            }
        }
        playerActive = false;
        currentStreamUrl = null;
        currentChannel = null;
        playerView = null;
        // requestHeartbeat runs only when a title or type was recorded, and both are cleared
        // beforehand.
        if (!currentTitle.isEmpty() || !currentEntryType.isEmpty()) {
            currentTitle = "";
            currentEntryType = "";
            requestHeartbeat();
        }
    }

    void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false whenever no PIN is stored, whatever the input; otherwise it compares the
     * input's hash with the stored hash.
     */
    boolean checkPin(String pin) {
        return hasPinSet() && hashPin(pin).equals(getSharedPreferences("pais", MODE_PRIVATE).getString("pinHash", ""));
    }

    /**
     * Resetting sleepEndTime to 0 is what startPlayback reads as "no timer running".
     */
    void cancelSleepTimer() {
        if (sleepTimerTask != null) {
            mainHandler.removeCallbacks(sleepTimerTask);
        }
        sleepTimerTask = null;
        sleepEndTime = 0;
        sleepWarningShown = false;
    }

    /**
     * For example, minutes=30 gives a duration of 1,800,000 ms; the deadline is stored in
     * sleepEndTime and the first check runs after 15,000 ms.
     */
    void startSleepTimer(int minutes) {
        cancelSleepTimer();

        long duration = minutes * 60_000L;
        long endTime = System.currentTimeMillis() + duration;
        sleepEndTime = endTime;
        sleepWarningShown = false;

        sleepTimerTask = new Runnable() {
            public void run() {
                // Remaining time is recomputed from the wall clock on each tick rather than
                // counted down, so late ticks do not drift.
                long remaining = sleepEndTime - System.currentTimeMillis();
                if (remaining <= 0) {
                    showSleepScreen();
                    return;
                }

                // Warn once during the last minute
                if (remaining <= 60_000L && !sleepWarningShown) {
                    sleepWarningShown = true;
                    // The toast helper depends on whether the playback screen is active.
                    if (player != null && playerActive) {
                        showNotice("🌙 Sleep timer: para em 1 minuto");
                    } else {
                        showToast("🌙 Sleep timer: para em 1 minuto");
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
            sleepTimerTask,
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
        videoView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        videoView.setUseController(false);
        videoView.setOnClickListener(click -> onVideoClick(click));
        videoFrame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView statusOverlay = createTextView("", 14f, 0xFFF2EEFA, true);
        statusOverlay.setBackground(roundedBackground(0xCC1A0B2E, 0xFF9D4DFF, 10));
        statusOverlay.setPadding(dp(12), dp(8), dp(12), dp(8));
        statusOverlay.setVisibility(View.GONE);
        videoFrame.addView(statusOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The error and state callbacks write into this view.
        statusText = statusOverlay;

        Button skipButton = createButton("⏭ Pular abertura");
        skipButton.setAlpha(0.92f);
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(click -> onSkipIntroClick(click));
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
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
            player.addListener(new Player.Listener() {
                public void onPlaybackStateChanged(int state) {
                    // On STATE_READY the counter resets, and only a "Reconectando" message is hidden;
                    // the final failure text stays.
                    if (state == Player.STATE_READY) {
                        reconnectAttempts = 0;
                        if (statusText != null && statusText.getText().toString().startsWith("Reconectando")) {
                            statusText.setVisibility(View.GONE);
                        }
                    }
                }

                public void onPlayerError(PlaybackException error) {
                    // Each error up to the eighth raises the counter, shows it, and calls prepare() then
                    // play() on the player after 2000 ms if the player still exists. The ninth error
                    // shows the failure message instead.
                    if (player != null && reconnectAttempts < 8) {
                        reconnectAttempts++;
                        if (statusText != null) {
                            statusText.setText("Reconectando... (" + reconnectAttempts + ")");
                            statusText.setVisibility(View.VISIBLE);
                        }
                        mainHandler.postDelayed(() -> {
                            if (player != null) {
                                player.prepare();
                                player.play();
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
        player.setVolume(volume);
        // A new URL resets the retry count and loads the media; seekTo runs only when the resume
        // position exceeds 10000 ms.
        if (!sameStream) {
            currentStreamUrl = streamUrl;
            reconnectAttempts = 0;
            player.setMediaItem(androidx.media3.common.MediaItem.fromUri(Uri.parse(streamUrl)));
            player.prepare();
            if (resumePosition > 10000) {
                player.seekTo(resumePosition);
            }
        }
        // play() is called whether or not the stream changed.
        player.play();

        currentEntryType = progressEntry == null ? "" : progressEntry.optString("type", "");
        currentTitle = entryName == null ? "" : entryName;
        requestHeartbeat();
        // A sleep timer starts only when enabled and when none is running, so zapping does not
        // restart the countdown.
        if (isSleepEnabled() && sleepEndTime == 0) {
            startSleepTimer(getSleepMinutes());
        }

        if (skipButtonTask != null) {
            mainHandler.removeCallbacks(skipButtonTask);
        }
        // The loop ends on its own once the player is gone or playerActive is false.
        skipButtonTask = new Runnable() {
            public void run() {
                updateSkipButton();
                if (player != null && playerActive) {
                    mainHandler.postDelayed(this, 2000);
                }
            }
        };
        mainHandler.post(skipButtonTask);

        // Series resumed before the 180000 ms mark get an intro-skip check 900 ms later.
        if (currentItem != null && "series".equals(currentItem.optString("type")) && resumePosition < 180000) {
            mainHandler.postDelayed(() -> showSkipIntroHint(), 900);
        }
            if (historySaveTask != null) {
                mainHandler.removeCallbacks(historySaveTask);
            }
            // Every 15 s for non-live items with a position past 10000: past 95% of the duration,
            // the item is removed from history, otherwise it is saved. For example, duration
            // 2,400,000 and position 2,300,000 exceeds 2,280,000, so it is removed.
            historySaveTask = new Runnable() {
                public void run() {
                    if (player != null && playerActive && currentItem != null && !isLive) {
                        long currentPosition = player.getCurrentPosition();
                        long duration = player.getDuration();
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
            mainHandler.postDelayed(historySaveTask, 15000);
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
            previousChannelId = currentChannel.id;
            previousChannelIndex = liveIndex;
        }
        liveIndex = index;
        currentChannel = channel;
        currentItem = buildHistoryEntry("live", channel, channel.name);
        saveProgress(currentItem, 0);
        // Live URLs are always built as server/live/user/password/id.ts.
        currentStreamUrl = serverUrl + "/live/" + username + "/" + password + "/" + channel.id + ".ts";
        reconnectAttempts = 0;
        player.setMediaItem(androidx.media3.common.MediaItem.fromUri(Uri.parse(currentStreamUrl)));
        player.prepare();
        player.play();
        currentTitle = channel.name;
        currentEntryType = "live";
        requestHeartbeat();
        showNotice("📺 " + (channel.number > 0 ? channel.number + " • " : "") + channel.name);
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
                JSONObject recent = (JSONObject) raw;
                if (!"live".equals(recent.optString("type"))) continue;
                MediaItem channel = new MediaItem();
                channel.id = recent.optString("id");
                channel.name = recent.optString("name");
                channel.icon = recent.optString("icon");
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
        keepLiveOnBack = false;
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
     * one at a time. addSeriesNewsRow runs only after the last one finishes; if there are no
     * series, no row is added.
     */
    void addSeriesRow(LinearLayout parent) {
        List items = loadVisibleFavorites();
        List selectedSeries = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = (JSONObject) items.get(i);
            if ("series".equals(item.optString("type"))) {
                selectedSeries.add(item);
            }
        }
        if (selectedSeries.isEmpty()) return;
        List seriesList = selectedSeries.size() > 6 ? new ArrayList(selectedSeries.subList(0, 6)) : selectedSeries;
        List episodes = new ArrayList();
        loadSeriesInfoSequentially(seriesList, 0, episodes, () -> addSeriesNewsRow(episodes, parent));
    }

    /**
     * Live cards are shorter and letterboxed (FIT_CENTER), while posters are cropped to fill. The
     * title gets a star prefix when isFavorite reports the item for that type; a tap opens the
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

        TextView title = createTextView((isFavorite(type, item.id) ? "⭐ " : "") + item.name, 13f, 0xFFF2EEFA, false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(6);
        card.addView(title, titleParams);

        card.setOnClickListener(v -> onCardClick(item, type, v));
        card.setOnLongClickListener(v -> onCardLongClick(type, item, v));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = dp(12);
        card.setLayoutParams(params);
        return card;
    }

    /**
     * An index past the end runs done. Otherwise it sends one get_series_info request for the
     * entry at index and hands the list, index, results and done to onSeriesInfoForNews, so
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
                onSeriesInfoForNews(seriesId, item, results, seriesList, index, done, string, error)
        );
    }

    /**
     * Padding the text with spaces lets whole-word tokens match at the start and end. The order of
     * checks matters: "FULL HD" and "1080" must win before the plain " HD " test. For example,
     * "Filme 4K 1080" returns "FHD", and "Canal HD" returns "HD".
     */
    String qualityLabel(String name) {
        String value = " " + this.normalizeText(name).toUpperCase(Locale.US) + " ";
        if (value.contains(" FHD ") || value.contains(" FULL HD ") || value.contains("1080")) {
            return "FHD";
        }
        if (value.contains(" 4K ") || value.contains(" UHD ")) {
            return "4K";
        }
        if (value.contains(" HD ") || value.contains("720")) {
            return "HD";
        }
        if (value.contains(" SD ") || value.contains("480")) {
            return "SD";
        }
        return "";
    }

    /**
     * Uses the player's boolean result to choose which of the two player calls to make, then shows
     * a toast with the matching state text; it does nothing while no player exists.
     */
    void togglePlayback() {
        if (this.player == null) {
            return;
        }
        String msg;
        if (this.player.isPlaying()) {
            this.player.pause();
            msg = "⏸ Pausado";
        } else {
            this.player.play();
            msg = "▶ Reproduzindo";
        }
        this.showNotice(msg);
    }

    /**
     * Three cases follow. If updateDialogShown is set, it only reports that a notice is already open. If
     * no pendingUpdateVersion is set, the check runs on the executor. Otherwise it reports a pending
     * update and resumes pending playback when no player exists. Status text is written only when
     * force is true and a view is given.
     */
    void checkForUpdate(boolean force, final TextView statusText) {
        if (this.updateDialogShown) {
            if (force && statusText != null) {
                statusText.setText("Já tem um aviso de atualização aberto na tela ⬆");
            }
        } else if (this.pendingUpdateVersion == null) {
            if (force && statusText != null) {
                statusText.setText("Verificando atualização...");
            }
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.checkForUpdateBlocking(force, statusText);
                }
            });
        } else {
            if (force && statusText != null) {
                statusText.setText("Tem atualização esperando: volta pra navegação que o aviso aparece ⬆");
            }
            if (this.player == null) {
                this.showPendingUpdate();
            }
        }
    }

    /**
     * Maps the labels from qualityLabel to an ascending order; an empty or unknown label ranks 4,
     * after 4K.
     */
    int qualityRank(String quality) {
        if (quality.equals("SD")) {
            return 0;
        }
        if (quality.equals("HD")) {
            return 1;
        }
        if (quality.equals("FHD")) {
            return 2;
        }
        if (quality.equals("4K")) {
            return 3;
        }
        return 4;
    }

    File updateApkFile() {
        File dir = this.getCacheDir();
        return new File(dir, "pavuna-gg-update.apk");
    }

    /**
     * An update file counts only if it exists, is at least 200000 bytes, parses as a package with
     * this app's package name, and has a higher version code than the installed one. When
     * offeredVersionCode is positive, the version code must also equal offeredVersionCode. Any exception makes
     * it return false.
     */
    boolean isValidUpdateApk(File file) {
        if (file != null) {
            try {
                if (file.exists() && file.length() >= 200000) {
                    PackageInfo info = this.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
                    if (info != null && this.getPackageName().equals(info.packageName)) {
                        int code;
                        // On API 28 and later the long version code is read and cut down to int.
                        if (Build.VERSION.SDK_INT >= 28) {
                            code = (int) info.getLongVersionCode();
                        } else {
                            code = info.versionCode;
                        }
                        return code > this.getVersionCode() && (this.offeredVersionCode <= 0 || code == this.offeredVersionCode);
                    }
                }
            } catch (Throwable e) {
            }
        }
        return false;
    }

    /**
     * Removes the stored PIN hash and relocks adult content for this session.
     */
    void clearPin() {
        this.getSharedPreferences("pais", MODE_PRIVATE)
                .edit()
                .remove("pinHash")
                .apply();
        this.adultUnlocked = false;
    }

    /**
     * Collects items whose search key equals the selected item's key, keeps one per quality label,
     * and sorts the result with compareByNumber. Null input returns an empty list.
     */
    List buildSimilarList(MediaItem selected, List items) {
        List result = new ArrayList();
        if (selected == null || items == null) {
            return result;
        }
        String key = this.cleanChannelName(selected.name);
        Set seen = new HashSet();
        for (MediaItem item : (List<MediaItem>) items) {
            if (!this.cleanChannelName(item.name).equals(key)) {
                continue;
            }
            // An item with no quality label uses its own id as the key, so unlabeled items never
            // merge with each other. Because of the short-circuit below, the selected item never
            // records its quality in seen, so one other item with that same label can still be
            // added.
            String quality = this.qualityLabel(item.name);
            if (quality.isEmpty()) {
                quality = item.id;
            }
            // one entry per quality, but the selected item is always kept
            if (item.id.equals(selected.id) || seen.add(quality)) {
                result.add(item);
            }
        }
        Collections.sort(result, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                return MainActivity.this.compareByNumber(a, b);
            }
        });
        return result;
    }

    /**
     * The skip button shows only when the player exists, playerActive is set and a series is
     * selected. The player's getCurrentPosition() must also be below 180000, and getDuration() must be non-positive or
     * above 240000; otherwise the button is hidden.
     */
    void updateSkipButton() {
        if (this.skipButton == null) {
            return;
        }
        boolean seriesPlaying = this.player != null && this.playerActive && this.isSeriesPlaying();
        boolean showButton = seriesPlaying && this.player.getCurrentPosition() < 180000L && (this.player.getDuration() <= 0L || this.player.getDuration() > 240000L);
        this.skipButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }

    void removeMessageOverlay() {
        if (this.messageOverlay != null) {
            this.contentFrame.removeView(this.messageOverlay);
            this.messageOverlay = null;
        }
    }

    /**
     * Reads one JSON object into a MediaItem. A value that is not an object is skipped and null is
     * returned, so the reader stays in step with the array. Alias keys share a field, and if both
     * appear, the later one in the object wins.
     */
    MediaItem parseStreamItem(JsonReader reader, String action) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return null;
        }
        MediaItem item = new MediaItem();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Null values are consumed here so that readStringValue never sees a JSON null.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
            } else {
                switch (name) {
                    case "name":
                        item.name = this.readStringValue(reader);
                        break;
                    case "cover":
                    case "stream_icon":
                        item.icon = this.readStringValue(reader);
                        break;
                    case "category_id":
                        item.categoryId = this.readStringValue(reader);
                        break;
                    case "epg_channel_id":
                        item.epgChannelId = this.readStringValue(reader);
                        break;
                    case "series_id":
                    case "stream_id":
                        item.id = this.readStringValue(reader);
                        break;
                    case "added":
                    case "last_modified":
                        // A timestamp that cannot be parsed leaves addedTimestamp at 0.
                        try {
                            String ts = this.readStringValue(reader);
                            item.addedTimestamp = Long.parseLong(ts);
                        } catch (Exception e) {
                        }
                        break;
                    case "container_extension":
                        item.extension = this.readStringValue(reader);
                        break;
                    default:
                        // Unknown keys must be skipped, or the next nextName call would land on a
                        // value.
                        reader.skipValue();
                }
            }
        }
        reader.endObject();
        // A missing or empty extension falls back to "mp4", so playback always has an extension.
        if (item.extension == null || item.extension.isEmpty()) {
            item.extension = "mp4";
        }
        return item;
    }

    LinearLayout createColumn(int padding) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(this.dp(padding), this.dp(padding), this.dp(padding), this.dp(padding));
        return col;
    }

    /**
     * Builds the record shape that the history and continue rows read back: type, id, name, icon,
     * ext and when in epoch milliseconds. A failing put is swallowed, so the record may come back
     * incomplete.
     */
    JSONObject buildHistoryEntry(String type, MediaItem item, String displayName) {
        JSONObject rec = new JSONObject();
        try {
            rec.put("type", type);
            rec.put("id", item.id);
            rec.put("name", displayName);
            rec.put("icon", item.icon);
            rec.put("ext", item.extension);
            rec.put("when", System.currentTimeMillis());
        } catch (Exception e) {
        }
        return rec;
    }

    /**
     * While the PIN lock is on, entries that isAdultEntry flags are removed from the list
     * that loadFavorites returned before it is passed on.
     */
    List loadVisibleFavorites() {
        List list = this.loadFavorites();
        if (this.isPinLocked()) {
            list.removeIf(new Predicate<JSONObject>() {
                @Override
                public boolean test(JSONObject item) {
                    return MainActivity.this.isAdultEntry(item);
                }
            });
        }
        return list;
    }

    /**
     * The dialog's chosen index is passed to onHideCategoryChoice, which decides what to do with it;
     * option 0 is the hide option and option 1 is cancel.
     */
    void confirmHideCategory(String categoryKey, MediaItem category) {
        List options = new ArrayList();
        options.add("🙈 Ocultar \"" + category.name + "\"");
        options.add("Cancelar");
        this.buildOptionList("Ocultar categoria?",
                "Ela some da lista deste perfil. Dá pra reexibir em \"🙈 Categorias ocultas\" no fim das categorias.",
                options, index -> this.onHideCategoryChoice(categoryKey, category, index));
    }

    /**
     * Returns the "pos" of the first recents entry with the same type and id, or 0 if none matches
     * or it has no position. Because saveHistoryEntry keeps one entry per type and id, newest
     * first, that first match is the latest one.
     */
    long getSavedPosition(String type, String id) {
        for (JSONObject obj : (List<JSONObject>) this.loadRecents()) {
            if (obj.optString("type").equals(type) && obj.optString("id").equals(id)) {
                return obj.optLong("pos", 0L);
            }
        }
        return 0L;
    }

    // Returns the decoded text only when it holds no control characters besides whitespace.
    String decodeBase64IfValid(String value) {
        // Null or empty input gives an empty string. Input that is not valid Base64 throws and is
        // returned unchanged.
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            byte[] bytes = android.util.Base64.decode(value, android.util.Base64.DEFAULT);
            String decoded = new String(bytes, StandardCharsets.UTF_8);
            for (int i = 0; i < decoded.length(); i++) {
                char ch = decoded.charAt(i);
                // Tab through carriage return and every char from space upward are allowed; any
                // other control character means the bytes were not text, so the original value is
                // returned.
                if (ch >= '\t' && ch <= '\r' || ch >= ' ') {
                    continue;
                }
                return value;
            }
            return decoded.trim();
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Builds the "continue watching" row from history entries. Any type other than "live" gets a
     * movie-style card. A resume hint is added only for non-live entries with a position above
     * 10000 whose card is a LinearLayout; for example, pos 95000 gets a hint and pos 8000 does
     * not.
     */
    LinearLayout buildContinueRow(List items) {
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        TextView title = this.createTextView("▶ Continuar assistindo", 20.0f, -856326, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = this.dp(26);
        titleParams.bottomMargin = this.dp(10);
        wrapper.addView(title, titleParams);
        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        scrollView.setFocusable(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        if (this.currentScreen.equals("home")) {
            this.rowLayouts.add(row);
        }
        for (JSONObject entry : (List<JSONObject>) items) {
            MediaItem item = new MediaItem();
            item.id = entry.optString("id");
            item.name = entry.optString("name");
            item.icon = entry.optString("icon");
            item.extension = entry.optString("ext", "mp4");
            String kind = entry.optString("type", "movie");
            String displayType = kind.equals("live") ? "live" : "movie";
            View card = this.createCard(item, displayType);
            long pos = entry.optLong("pos", 0L);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.onContinueClick(entry, v);
                }
            });
            if (pos > 10000L && !kind.equals("live") && card instanceof LinearLayout) {
                String hint = "Continuar de " + this.formatDuration(pos);
                TextView posLabel = this.createTextView(hint, 12.0f, -4626433, true);
                ((LinearLayout) card).addView(posLabel);
            }
            row.addView(card);
        }
        scrollView.addView(row);
        wrapper.addView(scrollView);
        return wrapper;
    }

    /**
     * Queues downloadUpdate on the executor with the given views; the download itself does not run
     * on the calling thread.
     */
    void downloadUpdateAsync(final String url, final TextView statusText, final Button button, final Button otherButton) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.downloadUpdate(url, statusText, button, otherButton);
            }
        });
    }

    /**
     * Removes every recents entry that matchesItem matches and rewrites the profile's history; a
     * null entry changes nothing.
     */
    void removeFromHistory(JSONObject entry) {
        if (entry == null) {
            return;
        }
        List list = this.loadRecents();
        list.removeIf(new Predicate<JSONObject>() {
            @Override
            public boolean test(JSONObject item) {
                return MainActivity.matchesItem(entry, item);
            }
        });
        JSONArray arr = new JSONArray();
        for (JSONObject obj : (List<JSONObject>) list) {
            arr.put(obj);
        }
        this.getSharedPreferences("historico", MODE_PRIVATE)
                .edit()
                .putString("recentes_" + this.profileId, arr.toString())
                .apply();
    }

    /**
     * Scales by screen density and uiScale, truncates, and never returns less than 1. For example,
     * 10 at density 2.0 and uiScale 1.0 gives 20, and 0 gives 1.
     */
    int dp(int value) {
        return Math.max(1, (int) (value * this.getResources().getDisplayMetrics().density * this.uiScale));
    }

    /**
     * The task is not run directly; it is handed to fetchAppConfig on the executor, which decides
     * when it runs.
     */
    void fetchConfigThen(final Runnable task) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.fetchAppConfig(task);
            }
        });
    }

    /**
     * Form-style encoding, so spaces become "+".
     */
    String urlEncode(String str) throws UnsupportedEncodingException {
        return URLEncoder.encode(str, "UTF-8");
    }

    /**
     * Switching to live restores the remembered channel index when one was recorded.
     * restoreSelectionPending is set for every section, and the browse screen is then rebuilt.
     */
    void setSection(String newSection) {
        if (newSection.equals("live") && this.liveIndex >= 0) {
            this.currentChannelIndex = this.liveIndex;
        }
        this.section = newSection;
        this.restoreSelectionPending = true;
        this.showBrowseScreen();
    }

    /**
     * expDate holds epoch seconds. Non-numeric or non-positive values give null, as does any time
     * more than seven days ahead. The date is formatted in the device's default time zone.
     */
    String getPlanExpiryMessage() {
        long expSec;
        try {
            expSec = Long.parseLong(this.expDate);
        } catch (Exception e) {
            return null;
        }
        if (expSec <= 0) {
            return null;
        }
        long expMs = expSec * 1000L;
        long msLeft = expMs - System.currentTimeMillis();
        String when = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(expMs));
        if (msLeft < 0) {
            return "⚠️ Teu plano venceu em " + when + ". Renova pra continuar assistindo sem interrupção.";
        }
        // For example, 30 hours left is 108000000 ms, which gives 2 days; 20 hours left gives 1,
        // so the hours message is used instead.
        long daysLeft = (msLeft + 86400000L - 1) / 86400000L; // Math.ceil(msLeft / 86400000) sem Math
        if (daysLeft <= 7) {
            if (daysLeft <= 1) {
                // Under one hour, including exactly zero left, still reports "1 hora" because of
                // the max.
                long horas = Math.max(1, msLeft / 3600000L);
                return "⚠️ Teu plano vence em cerca de " + horas + (horas == 1 ? " hora" : " horas")
                        + " (" + when + "). Renova pra não ficar sem assistir.";
            }
            return "⚠️ Teu plano vence em " + daysLeft + " dias (" + when
                    + "). Renova com antecedência pra continuar assistindo sem interrupção.";
        }
        return null;
    }

    /**
     * Adds a titled row holding a "Carregando..." placeholder to the container and returns the
     * inner row, so the caller can replace the placeholder once data arrives. The row is always
     * registered in rowLayouts.
     */
    LinearLayout addLoadingRow(LinearLayout container, String title) {
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        TextView label = this.createTextView(title, 20.0f, -856326, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = this.dp(26);
        params.bottomMargin = this.dp(10);
        wrapper.addView(label, params);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setFocusable(false);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        this.rowLayouts.add(row);
        TextView placeholder = this.createTextView("Carregando...", 15.0f, -4609831, false);
        row.addView(placeholder);
        scroll.addView(row);
        wrapper.addView(scroll);
        container.addView(wrapper);
        return row;
    }

    /**
     * Sizes and padding depend on isTv, and text size is multiplied by uiScale here because
     * setTextSize does not go through dp.
     */
    EditText createInputField(String hintStr, String value, boolean isPasswordField) {
        EditText field = new EditText(this);
        field.setHint(hintStr);
        field.setHintTextColor(-4609831);
        field.setText(value);
        field.setTextColor(-856326);
        float textSize = this.isTv ? 20.0f : 16.0f;
        field.setTextSize(textSize * this.uiScale);
        field.setBackground(this.buildButtonBackground(-15201746, 12));
        field.setPadding(this.dp(20), this.dp(this.isTv ? 18 : 13), this.dp(20), this.dp(this.isTv ? 18 : 13));
        field.setMinHeight(this.dp(this.isTv ? 68 : 48));
        field.setFocusable(true);
        field.setSingleLine(true);
        if (isPasswordField) {
            // The password input type is set only when isPasswordField is true; otherwise the
            // field's default input type is kept.
            field.setInputType(129);
        }
        return field;
    }

    /**
     * A StateListDrawable uses the first state set that matches, so pressed must come before
     * focused and selected, and the empty default set must come last. Focused and selected share
     * one drawable.
     */
    StateListDrawable createListSelector(int radius) {
        int focusColor = 1148923895;
        GradientDrawable focus = new GradientDrawable();
        focus.setColor(focusColor);
        focus.setCornerRadius(this.dp(radius));
        focus.setStroke(this.dp(3), -4626433);
        int pressedColor = 1721585151;
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(pressedColor);
        pressed.setCornerRadius(this.dp(radius));
        pressed.setStroke(this.dp(3), -1);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_pressed}, pressed);
        state.addState(new int[]{android.R.attr.state_focused}, focus);
        state.addState(new int[]{android.R.attr.state_selected}, focus);
        state.addState(new int[0], this.roundedBackground(0, 0, radius));
        return state;
    }

    /**
     * Like buildContinueRow, but each card keeps its stored type and also has a long-press action
     * handled by onLongPressItem.
     */
    LinearLayout buildFavoritesRow(List items) {
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        TextView title = this.createTextView("⭐ Favoritos de " + this.profileName, 20.0f, -856326, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = this.dp(26);
        titleParams.bottomMargin = this.dp(10);
        wrapper.addView(title, titleParams);
        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        scrollView.setFocusable(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        if (this.currentScreen.equals("home")) {
            this.rowLayouts.add(row);
        }
        for (JSONObject entry : (List<JSONObject>) items) {
            MediaItem item = new MediaItem();
            item.id = entry.optString("id");
            item.name = entry.optString("name");
            item.icon = entry.optString("icon");
            item.extension = entry.optString("ext", "mp4");
            String kind = entry.optString("type", "movie");
            View card = this.createCard(item, kind);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.onFavoriteCardClick(entry, v);
                }
            });
            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return MainActivity.this.onLongPressItem(kind, item, v);
                }
            });
            row.addView(card);
        }
        scrollView.addView(row);
        wrapper.addView(scrollView);
        return wrapper;
    }

    /**
     * Only the first 200 entries are written; the rest are dropped from storage.
     */
    void saveFavorites(List items) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < Math.min(200, items.size()); i++) {
            arr.put(items.get(i));
        }
        this.getSharedPreferences("favoritos", MODE_PRIVATE)
                .edit()
                .putString("lista_" + this.profileId, arr.toString())
                .apply();
    }

    /**
     * When the id is already present, the callback runs right away on the caller's thread, even
     * while the first fetch is still in flight. A null callback is allowed.
     */
    void fetchShortEpgIfNeeded(MediaItem item, Runnable refreshCallback) {
        if (this.shortEpgById.containsKey(item.id)) {
            if (refreshCallback != null) {
                refreshCallback.run();
            }
            return;
        }
        // mark the item as requested so it is fetched only once
        this.shortEpgById.put(item.id, null);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.fetchShortEpg(item, refreshCallback);
            }
        });
    }

    /**
     * Only each category's id and name are kept, under the given key with the profile id appended.
     */
    void saveHiddenCategories(String key, List items) {
        JSONArray arr = new JSONArray();
        for (MediaItem item : (List<MediaItem>) items) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", item.id);
                obj.put("name", item.name);
            } catch (Exception e) {
            }
            arr.put(obj);
        }
        this.getSharedPreferences("ocultas", MODE_PRIVATE)
                .edit()
                .putString(key + "_" + this.profileId, arr.toString())
                .apply();
    }

    /**
     * Same one-request-per-id pattern as fetchShortEpgIfNeeded, but tracked in epgByChannel and
     * handled by fetchEpgSchedule.
     */
    void fetchEpgIfNeeded(MediaItem item, Runnable refreshCallback) {
        if (this.epgByChannel.containsKey(item.id)) {
            if (refreshCallback != null) {
                refreshCallback.run();
            }
            return;
        }
        // mark the item as requested so it is fetched only once
        this.epgByChannel.put(item.id, null);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.fetchEpgSchedule(item, refreshCallback);
            }
        });
    }

    /**
     * The list and the current profile id are written in one edit, so they are saved together.
     */
    void saveProfiles(List items) {
        JSONArray arr = new JSONArray();
        for (JSONObject item : (List<JSONObject>) items) {
            arr.put(item);
        }
        this.getSharedPreferences("perfis", MODE_PRIVATE)
                .edit()
                .putString("lista", arr.toString())
                .putString("atual", this.profileId)
                .apply();
    }

    /**
     * Note the argument order on the call below: limit is passed before query.
     */
    void startLoadList(final String type, final String query, final int limit, final ListCallback callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.loadListAsync(type, limit, query, callback);
            }
        });
    }

    /**
     * Passing a duration of 0 leaves any stored "dur" unchanged.
     */
    void saveProgress(JSONObject entry, long position) {
        saveHistoryEntry(entry, position, 0);
    }

    void startLoadCategory(final String type, final String categoryId, final int limit, final ListCallback callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.loadCategoryAsync(type, categoryId, limit, callback);
            }
        });
    }

    /**
     * Updates the given entry in place, then moves it to the front of the profile's history and
     * keeps at most 40 entries. pos and dur are written only when positive, so earlier values
     * survive zero updates. Any exception skips the save entirely.
     */
    void saveHistoryEntry(JSONObject entry, long pos, long dur) {
        if (entry == null) {
            return;
        }
        try {
            entry.put("when", System.currentTimeMillis());
            if (pos > 0) {
                entry.put("pos", pos);
            }
            if (dur > 0) {
                entry.put("dur", dur);
            }
            List list = this.loadRecents();
            list.removeIf(new Predicate<JSONObject>() {
                @Override
                public boolean test(JSONObject item) {
                    return MainActivity.matchesItem(entry, item);
                }
            });
            list.add(0, entry);
            JSONArray arr = new JSONArray();
            for (int i = 0; i < Math.min(40, list.size()); i++) {
                arr.put(list.get(i));
            }
            this.getSharedPreferences("historico", MODE_PRIVATE)
                    .edit()
                    .putString("recentes_" + this.profileId, arr.toString())
                    .apply();
        } catch (Exception e) {
        }
    }

    void startLoadRecent(final String type, final int limit, final ListCallback callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.loadRecentAsync(type, limit, callback);
            }
        });
    }

    /**
     * Missing fields fall back to "p1" and "Principal". The adult unlock is reset so it does not
     * carry over to the new profile. Saving the stored profile list records the new current id
     * before the home screen is rebuilt.
     */
    void switchProfile(JSONObject profile) {
        this.profileId = profile.optString("id", "p1");
        this.profileName = profile.optString("name", "Principal");
        this.profileChosen = true;
        this.adultUnlocked = false;
        List all = this.loadProfiles();
        this.saveProfiles(all);
        this.showToast("Olá, " + this.profileName + "! 👑");
        this.showHome();
    }

    /**
     * Clears the container first, so calling it again replaces the old cards. An empty list shows
     * a placeholder text. Each card's click passes the whole list along with the item.
     */
    void populateGrid(LinearLayout container, List items, String type) {
        container.removeAllViews();
        if (items.isEmpty()) {
            TextView empty = this.createTextView("Nada por aqui ainda.", 15.0f, -4609831, false);
            container.addView(empty);
            return;
        }
        for (MediaItem item : (List<MediaItem>) items) {
            View card = this.createCard(item, type);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.onPlayClick(item, type, items, v);
                }
            });
            container.addView(card);
        }
    }

    /** Envia título e capa atuais em segundo plano. */
    void sendHeartbeatAsync() {
        // Without a username nothing is sent and lastHeartbeatMs is left unchanged.
        if (username.isEmpty()) return;
        lastHeartbeatMs = System.currentTimeMillis();
        // Copies the fields into locals before handing them to the executor, so the background
        // task sends the values from this call even if currentTitle or currentEntryType change before
        // it runs.
        String title = currentTitle, poster = currentEntryType;
        executor.execute(() -> sendHeartbeat(title, poster));
    }

    String formatDuration(long millis) {
        // Integer division drops the leftover milliseconds. For example, 3,725,000 ms becomes 3725
        // s and prints "1:02:05". Hours never wrap, so 90,000 s prints "25:00:00".
        long totalSeconds = millis / 1000;
        return String.format(
                Locale.US, "%d:%02d:%02d", totalSeconds / 3600, (totalSeconds % 3600) / 60,
                totalSeconds % 60);
    }

    // ---------- Listas ----------

    void populateGrid(GridView grid, List<MediaItem> items, String sectionKey, TextView description) {
        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int position) { return items.get(position); }
            @Override public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout itemView;
                ImageView poster;
                TextView title;

                // Reuse depends on the child order built in the else branch, poster at index 0 and
                // title at index 1; a layout change must keep that order or these casts fail.
                if (convertView instanceof LinearLayout) {
                    itemView = (LinearLayout) convertView;
                    poster = (ImageView) itemView.getChildAt(0);
                    title = (TextView) itemView.getChildAt(1);
                } else {
                    itemView = new LinearLayout(MainActivity.this);
                    itemView.setOrientation(LinearLayout.VERTICAL);
                    itemView.setBackground(roundedBackground(0xff180a2e, 0xff3a1c66, 12));
                    itemView.setPadding(dp(5), dp(5), dp(5), dp(7));

                    poster = new ImageView(MainActivity.this);
                    poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The full width fills the cell; the poster is taller on TV, 216 dp against 148 dp.
                    itemView.addView(poster, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(isTv ? 216 : 148)));

                    title = createTextView("", 13, 0xfff2eefa, false);
                    title.setMaxLines(2);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    titleParams.topMargin = dp(6);
                    itemView.addView(title, titleParams);
                }

                MediaItem item = items.get(position);
                // The star prefix is recomputed on every bind, so a favorite added or removed
                // shows the next time the cell is drawn.
                title.setText((isFavorite(sectionKey, item.id) ? "⭐ " : "") + item.name);
                loadPoster(poster, item.icon);
                return itemView;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) ->
                onPosterClick(items, sectionKey, parent, view, position, id));
        grid.setOnItemLongClickListener((parent, view, position, id) ->
                onPosterLongClick(sectionKey, items, grid, parent, view, position, id));
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a selection position past the end of the list.
                if (position < items.size()) description.setText(items.get(position).name);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        if (restoreSelectionPending && currentChannelIndex >= 0 && currentChannelIndex < items.size()) {
            // The flag is cleared before posting so that later rebuilds do not jump back to the
            // old channel; post waits until the grid has been laid out.
            restoreSelectionPending = false;
            grid.post(() -> restoreGridSelection(grid));
        }
    }

    /** Fundo de botão com estados pressionado, focado e normal. */
    StateListDrawable buildButtonBackground(int fill, int radius) {
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xff7b2ff7); focused.setCornerRadius(dp(radius)); focused.setStroke(dp(3), 0xffe9c6ff);
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(0xff9d4dff); pressed.setCornerRadius(dp(radius)); pressed.setStroke(dp(3), 0xffffffff);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so pressed must come before
        // focused, and the empty state set goes last as the default.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{}, roundedBackground(fill, 0xff4a2a7a, radius));
        return states;
    }

    void populateList(ListView listView, List<MediaItem> items, TextView description) {
        // Favoritos sempre primeiro, resto na ordem original
        List<MediaItem> ordered = new ArrayList<>();
        // Two passes keep the original order inside each group. With items A, B, C where only C
        // passes isFavorite("live", id), the result is C, A, B.
        for (MediaItem item : items) if (isFavorite("live", item.id)) ordered.add(item);
        for (MediaItem item : items) if (!isFavorite("live", item.id)) ordered.add(item);
        // The numbers are written into the shared MediaItem objects, so every call renumbers them
        // and other code sees the same numbers; in the example above C gets 1, A 2 and B 3.
        for (int i = 0; i < ordered.size(); i++) ordered.get(i).number = i + 1;
        categoryList = ordered;
        channelListView = listView;
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return ordered.size(); }
            @Override public Object getItem(int position) { return ordered.get(position); }
            @Override public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row;
                TextView numberText;
                ImageView poster;
                TextView name;
                TextView details;

                // Recycled rows must keep this child order: number, poster, then a column holding
                // the name and the details.
                if (convertView instanceof LinearLayout) {
                    row = (LinearLayout) convertView;
                    numberText = (TextView) row.getChildAt(0);
                    poster = (ImageView) row.getChildAt(1);
                    LinearLayout textColumn = (LinearLayout) row.getChildAt(2);
                    name = (TextView) textColumn.getChildAt(0);
                    details = (TextView) textColumn.getChildAt(1);
                } else {
                    row = new LinearLayout(MainActivity.this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(8), dp(7), dp(8), dp(7));

                    numberText = createTextView("", 16, 0xffb967ff, true);
                    numberText.setGravity(Gravity.CENTER);
                    row.addView(numberText, new LinearLayout.LayoutParams(dp(isTv ? 52 : 40), ViewGroup.LayoutParams.WRAP_CONTENT));

                    poster = new ImageView(MainActivity.this);
                    poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    row.addView(poster, new LinearLayout.LayoutParams(dp(isTv ? 86 : 64), dp(isTv ? 50 : 40)));

                    LinearLayout textColumn = new LinearLayout(MainActivity.this);
                    textColumn.setOrientation(LinearLayout.VERTICAL);
                    name = createTextView("", 16, 0xfff2eefa, true);
                    name.setMaxLines(2);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    details = createTextView("", 13, 0xffb967ff, false);
                    details.setMaxLines(1);
                    details.setEllipsize(TextUtils.TruncateAt.END);
                    textColumn.addView(name);
                    textColumn.addView(details);
                    LinearLayout.LayoutParams textParams =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    textParams.leftMargin = dp(12);
                    row.addView(textColumn, textParams);
                }

                MediaItem item = ordered.get(position);
                int number = item.number;
                // Falls back to position + 1 when an item has no number yet.
                numberText.setText(String.valueOf(number > 0 ? number : position + 1));
                name.setText((isFavorite("live", item.id) ? "⭐ " : "") + item.name);
                String extra = (String) shortEpgById.get(item.id);
                // Shows the cached detail text when there is some, and a plain live label
                // otherwise.
                details.setText(extra != null ? "🔴 " + extra : "🔴 Ao vivo");
                loadPoster(poster, item.icon);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onChannelClick(ordered, parent, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) ->
                onChannelLongClick(ordered, adapter, parent, view, position, id));
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a selection position past the end of the ordered list.
                if (position >= ordered.size()) return;
                MediaItem item = ordered.get(position);
                String info = (String) shortEpgById.get(item.id);
                // The number prefix is added only when populateList has set one.
                description.setText((item.number > 0 ? item.number + " • " : "")
                        + item.name + (info != null ? "  •  " + info : ""));
                // Details are fetched only on a cache miss; the callback refreshes the rows and
                // shows the loaded text, this time without the number prefix.
                if (info == null) {
                    fetchShortEpgIfNeeded(item, () -> {
                        adapter.notifyDataSetChanged();
                        String loadedInfo = (String) shortEpgById.get(item.id);
                        if (loadedInfo != null) {
                            description.setText(item.name + "  •  " + loadedInfo);
                        }
                    });
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Same one-shot focus restore as in populateGrid, checked against the reordered list.
        if (restoreSelectionPending && currentChannelIndex >= 0 && currentChannelIndex < ordered.size()) {
            restoreSelectionPending = false;
            listView.post(() -> restoreListSelection(listView));
        }
        // Preloads details for up to the first five rows not already cached, and each completion
        // refreshes the adapter; a list of three items loads three.
        for (int i = 0, limit = Math.min(5, ordered.size()); i < limit; i++) {
            MediaItem item = ordered.get(i);
            if (!shortEpgById.containsKey(item.id)) {
                fetchShortEpgIfNeeded(item, adapter::notifyDataSetChanged);
            }
        }
    }

    // ---------- Foco / telas ----------

    /** "grid" ou "liveList" focam a lista da seção; as demais focam o botão padrão. */
    void focusSection(String section) {
        // Either target may be null; requestFocusIfShown ignores a null or hidden view.
        View view = section.equals("grid") || section.equals("liveList")
                ? categoryPicker : defaultFocusButton;
        requestFocusIfShown(view);
    }

    void savePinHash(String pin) {
        // Only the value returned by hashPin is stored, under "pinHash" in the "pais" preferences;
        // apply writes in the background without blocking.
        getSharedPreferences("pais", MODE_PRIVATE).edit().putString("pinHash", hashPin(pin)).apply();
    }

    void requestFocusIfShown(View view) {
        // isShown is true only when the view and all its ancestors are visible and attached, so
        // detached or hidden views never take focus.
        if (view != null && view.isShown()) view.requestFocus();
    }

    void showAccountScreen() {
        // Playback stops and the screen state is set before any view is built.
        stopPlayback(false); currentScreen = "account"; pendingAction = this::showHome;
        LinearLayout wrapper = new LinearLayout(this); wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setBackground(roundedGradient(0xff1b0533, 0xff070010, 0));
        wrapper.addView(buildSidebar("conta"));
        LinearLayout content = createColumn(isTv ? 28 : 18);
        content.addView(createTextView("⚙ Configurações", 26, 0xfff2eefa, true));
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout rightColumn = new LinearLayout(this); rightColumn.setOrientation(LinearLayout.VERTICAL);
        // On TV the two columns sit side by side with equal weight; on other devices they are
        // stacked.
        if (isTv) { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); params.leftMargin = dp(36);
            layout.addView(rightColumn, params);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); contentParams.topMargin = dp(14);
            content.addView(layout, contentParams); }
        else { content.addView(column); content.addView(rightColumn); }
        TextView accountInfo = createTextView("Carregando dados da conta...", 16, 0xffb9a8d9, false); column.addView(accountInfo);
        // One runnable fills the text right away and again through onLoginRefreshed when the API call
        // answers.
        Runnable refreshAccountInfo = () -> showAccountInfo(accountInfo);
        refreshAccountInfo.run();
        callApi("", null, (json, error) -> onLoginRefreshed(refreshAccountInfo, json, error));
        addWithTopMargin(column, createTextView("Tamanho da interface", 17, 0xfff2eefa, true), 22);
        addWithTopMargin(column, createTextView("Automática ajusta sozinha à tela do aparelho.", 13, 0xffb9a8d9, false), 4);
        LinearLayout scaleRow = new LinearLayout(this); scaleRow.setOrientation(LinearLayout.HORIZONTAL);
        // Labels and keys are parallel arrays read at the same index, and the loop bound of 4
        // matches their length.
        String[] labels = {"Automática", "Pequena", "Normal", "Grande"}, keys = {"auto", "pequena", "normal", "grande"};
        // The entry that matches scaleMode gets a check mark and the active style.
        for (int i = 0; i < 4; i++) { String key = keys[i]; boolean active = scaleMode.equals(key);
            View button = createMenuButton((active ? "✓ " : "") + labels[i], active);
            button.setOnClickListener(view -> applyScaleMode(key, labels, keys, view));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); if (i > 0) params.leftMargin = dp(8);
            scaleRow.addView(button, params); }
        addWithTopMargin(column, scaleRow, 10);
        addWithTopMargin(column, createTextView("👤 Perfis", 17, 0xfff2eefa, true), 22);
        addWithTopMargin(column, createTextView("Perfil atual: " + profileName + ". Favoritos e continuar assistindo são de cada perfil.", 14, 0xffb9a8d9, false), 6);
        View profileButton = createButton("Trocar / gerenciar perfis");
        profileButton.setOnClickListener(this::onBackToProfiles);
        addWithTopMargin(column, profileButton, 10);
        addWithTopMargin(column, createTextView("🎚 Qualidade dos canais", 17, 0xfff2eefa, true), 22);
        addWithTopMargin(column, createTextView("Preferida quando o servidor oferece SD/HD/Full HD do mesmo canal.", 13, 0xffb9a8d9, false), 4);
        LinearLayout qualityRow = new LinearLayout(this); qualityRow.setOrientation(LinearLayout.HORIZONTAL);
        // The empty key stands for automatic; it is marked active when getQualityPreference
        // returns "".
        String[] qualityLabels = {"Automática", "SD", "HD", "Full HD"}, qualityKeys = {"", "SD", "HD", "FHD"};
        for (int i = 0; i < 4; i++) { String key = qualityKeys[i]; boolean active = getQualityPreference().equals(key);
            View button = createMenuButton((active ? "✓ " : "") + qualityLabels[i], active);
            button.setOnClickListener(view -> saveQualityPreference(key, view));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); if (i > 0) params.leftMargin = dp(8);
            qualityRow.addView(button, params); }
        addWithTopMargin(column, qualityRow, 10);
        // On TV the right column starts level with the left one, so it gets no top margin.
        addWithTopMargin(rightColumn, createTextView("🔒 Controle dos pais", 17, 0xfff2eefa, true), isTv ? 0 : 22);
        addWithTopMargin(rightColumn, createTextView(hasPinSet() ? (adultUnlocked ? "Ativado — conteúdo adulto liberado nesta sessão." : "Ativado — categorias adultas escondidas.") : "Desativado. Ativa com PIN de 4 números.", 14, 0xffb9a8d9, false), 6);
        View pinButton = createButton(hasPinSet() ? "Trocar PIN / desativar" : "Ativar com PIN");
        pinButton.setOnClickListener(this::showParentalControlDialog); addWithTopMargin(rightColumn, pinButton, 10);
        if (hasPinSet() && adultUnlocked) { View lockButton = createMenuButton("Bloquear conteúdo adulto agora", false);
            lockButton.setOnClickListener(this::lockAdultContent); addWithTopMargin(rightColumn, lockButton, 8); }
        addWithTopMargin(rightColumn, createTextView("🌙 Sleep timer", 17, 0xfff2eefa, true), 20);
        // The status text is appended only when sleepEndTime is above 0.
        boolean sleepOn = isSleepEnabled(); addWithTopMargin(rightColumn, createTextView(sleepOn ? "Ativado: para depois de " + getSleepMinutes() + " minutos assistindo." + (sleepEndTime > 0 ? " " + sleepStatusText() : "") : "Desativado. Ativa e escolhe o tempo.", 14, 0xffb9a8d9, false), 6);
        LinearLayout sleepRow = new LinearLayout(this); sleepRow.setOrientation(LinearLayout.HORIZONTAL);
        View sleepToggle = createMenuButton(sleepOn ? "✓ Ativado" : "Desativado", sleepOn);
        sleepToggle.setOnClickListener(this::toggleSleepTimer); sleepRow.addView(sleepToggle);
        // Minute choices appear only while the sleep timer is on; the one equal to getSleepMinutes
        // is marked.
        if (sleepOn) { int[] values = {15, 30, 45, 60, 90}; for (int minutes : values) { boolean active = getSleepMinutes() == minutes;
                View button = createMenuButton((active ? "✓ " : "") + minutes, active);
                final int selectedMinutes = minutes; button.setOnClickListener(view -> setSleepMinutes(selectedMinutes, view));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.leftMargin = dp(8);
                sleepRow.addView(button, params); } }
        addWithTopMargin(rightColumn, sleepRow, 10);
        addWithTopMargin(rightColumn, createTextView("Versão instalada: " + getAppVersionName(), 13, 0xffb9a8d9, false), 22);
        TextView updateStatus = createTextView("", 13, 0xffb9a8d9, false);
        View updateButton = createButton("🔄 Verificar atualização");
        updateButton.setOnClickListener(view -> checkForUpdate(true, updateStatus)); addWithTopMargin(rightColumn, updateButton, 10); addWithTopMargin(rightColumn, updateStatus, 6);
        View logoutButton = createButton("Trocar conta / sair");
        logoutButton.setOnClickListener(this::logoutCredentials); addWithTopMargin(rightColumn, logoutButton, 14);
        // The back button is also stored in categoryPane.
        View backButton = createButton("← Voltar"); backButton.setOnClickListener(this::onHomeClicked); addWithTopMargin(rightColumn, backButton, 10); categoryPane = backButton;
        // The scroll view is not focusable, so D-pad focus goes to the buttons inside it.
        ScrollView scrollView = new ScrollView(this); scrollView.setFocusable(false); scrollView.addView(content);
        wrapper.addView(scrollView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Focus is requested only after the new screen is attached, so it lands on the back
        // button.
        contentFrame.removeAllViews(); contentFrame.addView(wrapper); backButton.requestFocus();
    }

    /**
     * Returns the saved favorites of the current profile as JSON objects, in stored order.
     */
    List<JSONObject> loadFavorites() {
        List<JSONObject> list = new ArrayList<>();
        try {
            SharedPreferences prefs = getSharedPreferences("favoritos", MODE_PRIVATE);
            String key = "lista_" + profileId;
            // O perfil "p1" herda a lista antiga sem perfil
            JSONArray array = new JSONArray(prefs.getString(key,
                    "p1".equals(profileId) ? prefs.getString("lista", "[]") : "[]"));
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject returns null for entries that are not objects, so those are
                // skipped.
                JSONObject object = array.optJSONObject(i); if (object != null) list.add(object); }
        } catch (Exception ignored) {}
        return list;
    }

    // ================== BLOQUEADO (capa) ==================

    void showBlockedScreen() {
        // Playback stops first and pendingAction is cleared, so Back from this screen takes the
        // default path instead of an old action.
        stopPlayback(false);
        pendingAction = null;
        currentScreen = "blocked";

        LinearLayout col = createColumn(isTv ? 48 : 26);
        col.setGravity(Gravity.CENTER);
        col.setBackground(roundedGradient(0xFF2A0A4A, 0xFF070010, 0));

        TextView title = createTextView("🚫 Acesso bloqueado", 30f, 0xFFF2EEFA, true);
        title.setGravity(Gravity.CENTER);
        TextView msg = createTextView("Teu acesso ao PAVUNA GG está bloqueado no momento.\n"
                + "Fala com o suporte pra regularizar.", 18f, 0xFFB9A8D9, false);
        msg.setGravity(Gravity.CENTER);

        Button retry = createButton("Tentar de novo");
        retry.setOnClickListener(this::onRetryLoginClick);
        Button trocar = createButton("Trocar conta");
        trocar.setOnClickListener(this::logoutAndReset);

        col.addView(createLogo(isTv ? 420 : 280));
        addWithTopMargin(col, title, 26);
        addWithTopMargin(col, msg, 14);
        addWithTopMargin(col, retry, 30);
        addWithTopMargin(col, trocar, 14);

        // The old screen is removed only after the new column is fully built, and focus is
        // requested after attaching, because an unattached view cannot take focus.
        contentFrame.removeAllViews();
        contentFrame.addView(col);
        retry.requestFocus();
    }

    // ================== PERFIS ==================

    // Lista de perfis salva no aparelho; sem nenhum, vem o perfil Principal
    List loadProfiles() {
        // Entries that are not objects or have an empty id are skipped; a parse failure is
        // swallowed and leaves whatever was collected.
        List list = new ArrayList();
        try {
            SharedPreferences prefs = getSharedPreferences("perfis", MODE_PRIVATE);
            JSONArray array = new JSONArray(prefs.getString("lista", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject profile = array.optJSONObject(i);
                if (profile != null && !profile.optString("id").isEmpty()) list.add(profile);
            }
        } catch (Exception ignored) {}
        // Always returns at least one profile, e.g. a stored [{"name":"X"}] drops its only entry,
        // so the default p1 "Principal" is returned.
        if (list.isEmpty()) {
            JSONObject defaultProfile = new JSONObject();
            try { defaultProfile.put("id", "p1"); defaultProfile.put("name", "Principal"); defaultProfile.put("emoji", "👑"); } catch (Exception ignored) {}
            list.add(defaultProfile);
        }
        return list;
    }

    /**
     * Builds the browse layout: sidebar, category list on the left, a content column with search
     * or guide bar and list or grid, plus an optional live preview; then loads categories
     * asynchronously.
     */
    void showBrowseScreen() {
        // Live playback survives only in the live section with a player and a current channel;
        // every other case stops playback.
        boolean keepPlayerForLive = section.equals("live") && player != null && currentChannel != null;
        if (!keepPlayerForLive) stopPlayback(false); // ao vivo + player: janelinha + áudio de fundo
        currentScreen = "browse";
        showPendingUpdate();

        pendingAction = this::showHome;   // voltar daqui vai pra Início

        // A local copy, so the listeners below keep the section this screen was built for even if
        // the field changes later.
        String sec = section;

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.HORIZONTAL);
        screen.setBackground(roundedGradient(0xFF1B0533, 0xFF070010, 0));
        screen.addView(buildSidebar(sec));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setPadding(dp(isTv ? 20 : 10), dp(6), dp(isTv ? 20 : 10), dp(isTv ? 18 : 12));

        // Coluna de categorias, à esquerda da grade
        ListView categoryListView = new ListView(this);
        categoryListView.setTag("cat");
        categoryPicker = categoryListView;
        categoryListView.setDividerHeight(dp(2));
        categoryListView.setSelector(createListSelector(10));
        categoryListView.setDrawSelectorOnTop(true);
        categoryListView.setFocusable(true);
        // Category width in dp: TV with preview 236, TV without preview 320, phone 120.
        int catWidth = isTv ? (keepPlayerForLive ? 236 : 320) : 120;
        body.addView(categoryListView, new LinearLayout.LayoutParams(dp(catWidth),
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Conteúdo
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the content column take all width left after the category
        // list and preview.
        LinearLayout.LayoutParams colP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        colP.leftMargin = dp(isTv ? 18 : 10);
        body.addView(col, colP);

        String titulo = sec.equals("live") ? "📺 TV ao vivo" : sec.equals("movie") ? "🎬 Filmes" : "🍿 Séries";
        TextView heading = createTextView(titulo, 24f, 0xFFF2EEFA, true);
        col.addView(heading);
        TextView hint = createTextView("Escolhe uma categoria do lado 👈  •  Segura o OK pra favoritar ⭐",
                15f, 0xFFB967FF, false);
        hint.setMaxLines(2);
        // Fixing the hint at exactly two lines keeps its height constant when the text switches
        // from loading to counts, so the grid below does not shift.
        hint.setMinLines(2);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams hintP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintP.topMargin = dp(4);
        hintP.bottomMargin = dp(10);
        col.addView(hint, hintP);

        // Campo de busca
        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);

        final EditText searchInput = createInputField("🔎 Pesquisar pelo nome...", "", false);
        searchInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        final Button searchButton = createButton("Buscar");
        LinearLayout.LayoutParams searchButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchButtonParams.leftMargin = dp(10);
        searchRow.addView(searchButton, searchButtonParams);

        final Button clearButton = createMenuButton("✕", false);
        LinearLayout.LayoutParams clearButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clearButtonParams.leftMargin = dp(8);
        searchRow.addView(clearButton, clearButtonParams);

        LinearLayout.LayoutParams searchRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchRowParams.bottomMargin = dp(12);
        // Filmes e séries têm a busca no topo; na TV ao vivo a barra da guia fica no lugar da busca.
        if (!sec.equals("live")) {
            col.addView(searchRow, searchRowParams);
        } else {
            LinearLayout guiaRow = new LinearLayout(this);
            guiaRow.setOrientation(LinearLayout.HORIZONTAL);
            Button guideButton = createMenuButton("🗓 Guia de programação", false);
            guideButton.setOnClickListener(this::onGuideClick);
            guiaRow.addView(guideButton);
            Button hideCategoryButton = createMenuButton("🙈 Ocultar categoria", false);
            hideCategoryButton.setOnClickListener(v -> onHideCategoryClick(sec, v));
            LinearLayout.LayoutParams hideCategoryParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hideCategoryParams.leftMargin = dp(10);
            guiaRow.addView(hideCategoryButton, hideCategoryParams);
            TextView guiaHint = createTextView("  Digita o número do canal no controle pra ir direto",
                    13f, 0xFFB9A8D9, false);
            guiaRow.addView(guiaHint);
            col.addView(guiaRow, searchRowParams);
        }

        // Área de conteúdo, que ocupa todo o espaço vertical disponível.
        // Canais (ao vivo) ficam EM LISTA; filmes e séries ficam em GRADE de pôsteres.
        GridView gridView = new GridView(this);
        gridView.setTag("grid");
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(dp(isTv ? 168 : 112));
        gridView.setHorizontalSpacing(dp(12));
        gridView.setVerticalSpacing(dp(14));
        gridView.setSelector(createListSelector(12));
        gridView.setDrawSelectorOnTop(true);
        gridView.setFocusable(true);

        ListView liveListView = new ListView(this);
        liveListView.setTag("liveList");
        liveListView.setDividerHeight(dp(2));
        liveListView.setSelector(createListSelector(10));
        liveListView.setDrawSelectorOnTop(true);
        liveListView.setFocusable(true);

        // Only one of the two views is added, but both go to the search and category callbacks;
        // browseSearchInput is null for live because no search field is shown.
        AdapterView listView = sec.equals("live") ? liveListView : gridView;
        contentAdapterView = listView;
        browseSearchInput = sec.equals("live") ? null : searchInput;
        categoryPane = categoryListView;

        // Height 0 with weight 1 makes the list or grid fill the remaining vertical space below
        // the header rows.
        if (sec.equals("live")) col.addView(liveListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        else col.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Ação do botão Buscar (e do Enter no campo de busca)
        final Runnable doSearch = new SearchRunnable(this, searchInput, hint, heading, sec, liveListView, gridView);
        searchButton.setOnClickListener(v -> runOnClick(doSearch, v));
        searchInput.setOnEditorActionListener((v, actionId, event) -> runOnEditorAction(doSearch, v, actionId, event));
        clearButton.setOnClickListener(v -> onClearSearchClick(searchInput, sec, heading, hint, gridView, liveListView, v));

        // Na TV ao vivo: mini-player à direita, assistindo enquanto escolhe o canal
        if (keepPlayerForLive) {
            LinearLayout preview = new LinearLayout(this);
            preview.setOrientation(LinearLayout.VERTICAL);
            preview.setPadding(dp(isTv ? 16 : 10), dp(isTv ? 22 : 12), 0, 0);
            TextView name = createTextView("🔴 " + currentChannel.name, 16f, 0xFFF2EEFA, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            preview.addView(name);
            PlayerView miniView = new PlayerView(this);
            miniView.setUseController(false);
            miniView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
            miniView.setBackground(roundedBackground(0xFF000000, 0xFF9D4DFF, 12));
            playerView = miniView;
            int playerWidth = dp(isTv ? 330 : 200);
            // Keeps a 16:9 box, e.g. if dp(330) is 990 px then the height is 990*9/16 = 556 px,
            // truncated by integer division.
            LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(playerWidth, playerWidth * 9 / 16);
            playerParams.topMargin = dp(10);
            preview.addView(miniView, playerParams);
            // The running player is attached to the new view instead of being recreated, so the
            // current channel carries over into the preview.
            miniView.setPlayer(player);
            if (!player.isPlaying()) player.play();
            TextView detailsText = createTextView("", 13f, 0xFFB967FF, false);
            detailsText.setMaxLines(4);
            detailsText.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(dp(isTv ? 330 : 200),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            detailsParams.topMargin = dp(10);
            preview.addView(detailsText, detailsParams);
            // A local copy, so the details callback fills text for this channel even if
            // currentChannel changes before it runs.
            MediaItem channel = currentChannel;
            fetchShortEpgIfNeeded(channel, () -> showShortEpg(channel, detailsText));
            TextView tip = createTextView("Escolhe um canal e aperta OK\npra assistir em tela cheia",
                    13f, 0xFFB9A8D9, false);
            LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tipParams.topMargin = dp(10);
            preview.addView(tip, tipParams);
            body.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        screen.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        contentFrame.removeAllViews();
        contentFrame.addView(screen);

        // Picks the categories request for the section: live, movie, and anything else falls to
        // series.
        String catAction = sec.equals("live") ? "get_live_categories"
                : sec.equals("movie") ? "get_vod_categories"
                : "get_series_categories";
        // The hint doubles as the status line: first loading text, then the item count written by
        // fillCategory.
        TextView countText = hint;
        countText.setText("Carregando categorias...");
        // The callback gets either data or an error, along with every view it needs to fill the
        // category list and first items.
        callApi(catAction, null, (data, err) -> onCategoriesLoaded(sec, countText, categoryListView, heading, gridView, liveListView, data, err));
    }

    // Últimos assistidos do perfil ativo
    List loadRecents() {
        List list = new ArrayList();
        try {
            SharedPreferences prefs = getSharedPreferences("historico", MODE_PRIVATE);
            // Recentes são do perfil: perfis extras partem vazio (p1 herda o histórico antigo)
            String key = "recentes_" + profileId;
            // Lookup order: recentes_<profile>; for p1 only, a missing key falls back to the older
            // "recentes" list; e.g. profile p2 with no key starts with an empty list.
            String raw = prefs.getString(key, "p1".equals(profileId) ? prefs.getString("recentes", "[]") : "[]");
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                // Non-object entries are skipped; on a parse error the partial list is returned.
                if (entry != null) list.add(entry);
            }
        } catch (Exception ignored) {}
        return list;
    }

    // Linha "Últimos canais" com os recentes (TV ao vivo)
    LinearLayout buildRecentRow(List recents) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView title = createTextView("📺 Últimos canais", 20f, 0xFFF2EEFA, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(26);
        titleParams.bottomMargin = dp(10);
        box.addView(title, titleParams);

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        // The scroll container does not take focus, so remote focus lands on the cards themselves.
        scroll.setFocusable(false);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        if (currentScreen.equals("home")) rowLayouts.add(row);

        List tiles = new ArrayList();
        // Converts each stored entry into a MediaItem with only id, name and icon; missing fields
        // become empty strings via optString.
        for (int i = 0; i < recents.size(); i++) {
            JSONObject entry = (JSONObject) recents.get(i);
            MediaItem tile = new MediaItem();
            tile.id = entry.optString("id");
            tile.name = entry.optString("name");
            tile.icon = entry.optString("icon");
            tiles.add(tile);
        }
        for (int i = 0; i < tiles.size(); i++) {
            MediaItem tile = (MediaItem) tiles.get(i);
            View card = createCard(tile, "live");
            // Each card passes the whole tiles list together with the tapped tile to onLiveChannelClick.
            card.setOnClickListener(v -> onLiveChannelClick(tile, tiles, v));
            row.addView(card);
        }
        scroll.addView(row);
        box.addView(scroll);
        return box;
    }

    // ================== ITENS (canais/filmes/séries) ==================

    void fillCategory(String sec, List items, TextView countText, GridView gridView, ListView liveListView) {
        // Example: an empty list shows "Nada nessa categoria.", 12 live items show "12 canais",
        // and 12 movies show "12 títulos".
        countText.setText(items.isEmpty() ? "Nada nessa categoria."
                : items.size() + (sec.equals("live") ? " canais" : " títulos"));
        if (sec.equals("live")) populateList(liveListView, items, countText);
        else populateGrid(gridView, items, sec, countText);
    }

    // ================== TECLAS REMOTAS ==================

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Fora do player: teclas de navegação do app
        if (event.getAction() == KeyEvent.ACTION_DOWN && messageOverlay == null && (player == null || !playerActive)
                && !(getCurrentFocus() instanceof EditText)
                && handleDpad(event.getKeyCode())) return true;

        // Números do controle: com a lista de canais na tela, vai direto pro canal.
        if (event.getAction() == KeyEvent.ACTION_DOWN && messageOverlay == null
                && !(getCurrentFocus() instanceof EditText)) {
            // Maps both the top-row and keypad digits to 0..9, e.g. KEYCODE_7 gives 7 and
            // KEYCODE_NUMPAD_3 gives 3; any other key stays -1.
            int keyCode = event.getKeyCode();
            int digito = -1;
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) digito = keyCode - KeyEvent.KEYCODE_0;
            else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
                digito = keyCode - KeyEvent.KEYCODE_NUMPAD_0;
            // Digits apply in two places: the live player with a channel list, or the live browse
            // screen once categories have loaded.
            boolean canJumpToNumber = (player != null && playerActive && isLive && channelList != null)
                    || (currentScreen.equals("browse") && section.equals("live") && categoryList != null);
            if (digito >= 0 && canJumpToNumber) {
                onDigitPressed(digito);
                return true;
            }
        }

        // No player de IPTV ao vivo: ⬅️➡️ trocam canal, ⬆️⬇️ ajustam volume
        if (player != null && playerActive && event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            // Right or channel-up moves one channel forward, and left or channel-down moves one
            // back, but only in live.
            if (isLive && (code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_CHANNEL_UP)) {
                switchChannel(1); return true;
            }
            if (isLive && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
                switchChannel(-1); return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Example: 0.95 + 0.1 gives 1.05, which is clamped to 1 and shown as 100%; at 0
                // the muted icon is shown.
                volume = Math.max(0f, Math.min(1f, volume + (code == KeyEvent.KEYCODE_DPAD_UP ? 0.1f : -0.1f)));
                player.setVolume(volume);
                showNotice((volume == 0f ? "🔇" : "🔊") + " Volume " + Math.round(volume * 100) + "%");
                return true;
            }

            // Play/Pause no controle remoto
            if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                togglePlayback();
                return true;
            }

            // OK pausa/retoma também — menos com uma janela aberta ou com o foco num botão do app
            if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER) && messageOverlay == null
                    && !(getCurrentFocus() instanceof Button)) {
                togglePlayback();
                return true;
            }

            // Último canal / faixa anterior: volta pro canal anterior
            if (code == KeyEvent.KEYCODE_LAST_CHANNEL || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                // The key is consumed even outside live, where it does nothing.
                if (isLive) playPreviousChannel();
                return true;
            }

            // Botão de GUIA no controle: abre a guia de programação por cima do vídeo
            if (code == KeyEvent.KEYCODE_GUIDE && isLive && channelList != null) {
                showGuide(channelList, this::resumeCurrent);
                return true;
            }

            // Menu / Info: opções do player
            if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_INFO) {
                showPlayerOptions();
                return true;
            }

            // Próxima faixa: em série chama skipIntro; no canal ao vivo troca o canal
            if (code == KeyEvent.KEYCODE_MEDIA_NEXT) {
                // A series item goes to skipIntro, live switches channel forward, and the key is
                // consumed in every case.
                JSONObject current = currentItem;
                if (current != null && "series".equals(current.optString("type"))) skipIntro();
                else if (isLive) switchChannel(1);
                return true;
            }

            // Avançar / voltar
            if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                player.seekForward();
                showNotice("⏩ Avançar");
                return true;
            }
            if (code == KeyEvent.KEYCODE_MEDIA_REWIND) {
                player.seekBack();
                showNotice("⏪ Voltar");
                return true;
            }
        }
        // Keys not consumed above reach the normal dispatch, which delivers them to the focused
        // view.
        return super.dispatchKeyEvent(event);
    }

    // ================== CICLO DE VIDA ==================

    // Voltar (botão do aparelho): no IPTV ao vivo pode seguir em segundo plano
    @Override
    public void onBackPressed() {
        // Checked first, so an open overlay always closes before any screen or player change.
        if (messageOverlay != null) {   // janela aberta → Voltar fecha a janela
            removeMessageOverlay();
            return;
        }
        // The PIN dialog (showPinDialog) is the top view while pinDialogShown; Back cancels it as its
        // Cancelar does, so the flag is cleared and the dialog can open again.
        if (pinDialogShown) {
            onOverlayCancel((FrameLayout) contentFrame.getChildAt(contentFrame.getChildCount() - 1), null);
            return;
        }
        Runnable action;
        // Inside the player, the one-shot afterPlaybackAction is taken and cleared before deciding
        // whether to keep or stop playback.
        if (player != null && playerActive) {
            action = afterPlaybackAction;
            afterPlaybackAction = null;
            if (isLive && keepLiveOnBack && currentChannel != null) {
                // Clearing playerActive without stopping hands the keys back to navigation while
                // the stream keeps playing.
                playerActive = false;        // keep player in background, but show browse screen
                if (action == null) { section = "live"; restoreSelectionPending = true; showBrowseScreen(); return; }
            } else {
                // The sleep timer is cancelled before playback stops, and with no pending action
                // the user returns to Home.
                cancelSleepTimer();
                stopPlayback(true);
                if (action == null) { showHome(); return; }
            }
        } else {
            action = pendingAction;
            // No action is set, so Back uses the default Activity behaviour.
            if (action == null) {
                // Sem ação pendente: padrão do Android eh fechar o app.
                super.onBackPressed();
                return;
            }
        }
        // Runs only after playback state has been updated, so the action sees the player already
        // stopped or in the background.
        action.run();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Detecta Android TV
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Either the television UI mode or the leanback feature counts as a TV, which enables
        // larger sizes and landscape.
        isTv = (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || getPackageManager().hasSystemFeature("android.software.leanback");
        if (isTv) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // controle remoto manda melhor na paisagem

        contentFrame = new FrameLayout(this);
        contentFrame.setBackgroundColor(0xFF070010);
        setContentView(contentFrame);

        // Scale and profile are loaded before any screen is built, because layouts and recents
        // depend on them.
        loadScaleMode();
        loadProfile();

        SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        // Servidor fixo; credenciais salvas no login
        serverUrl = System.getProperty("velleza.server", "http://server.example");
        username = loginPrefs.getString("user", "");
        password = loginPrefs.getString("pass", "");

        // Checa atualização sem travar a tela
        checkForUpdate(false, null);

        // With both credentials saved the login form is skipped; if either is empty the form
        // opens.
        if (username.isEmpty() || password.isEmpty()) showLogin(null);
        else login();   // loga em silêncio, sem tela de "entrando" desnecessária
    }

    @Override
    protected void onDestroy() {
        // Stops playback with true, the same argument used when Back leaves the player.
        stopPlayback(true);
        super.onDestroy();
    }

}
