/*
 * Runs the player's main screen: it keeps the server address and login, shows the home, browse,
 * favourites, series and account screens inside contentFrame, and starts playback of channels,
 * films and episodes. Network work goes through fetchStreams and httpGet, and results come back to
 * the UI thread with runOnUiThread; a result is delivered only if the activity is not finishing.
 * The fields hold shared navigation state, such as the section, the selected category, the channel
 * indexes, a request counter and two EPG text caches, and the screen methods read and reset them.
 * The PIN, sleep-timer and quality settings are stored in the "login" and "ui" SharedPreferences
 * and then the account screen is redrawn.
 */
package com.velleza.player;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The server address and credentials are joined into the player_api query strings and the
     * stream paths; both logout handlers set username and password back to empty.
     */
    String serverUrl = "";
    String username = "";
    String password = "";

    TextView statusText;
    FrameLayout contentFrame;
    /**
     * showSeriesDetails points this at the episode ListView it builds.
     */
    View categoryPane = null;

    /**
     * Holds MediaItem objects; playPreviousChannel casts each element to MediaItem.
     */
    List channelList;
    /**
     * Maps an item id to the multi-line schedule from fetchEpgSchedule; a failed fetch stores an
     * empty string, so a present key means a fetch has finished, even an empty one.
     */
    Map epgByChannel = new HashMap<>();
    /**
     * Maps an item id to the one-line summary from fetchShortEpg; a failed fetch removes the key,
     * so a missing key can mean either a failure or no fetch yet.
     */
    Map categoryDates = new HashMap<>();

    Runnable pendingRunnable = null;
    /**
     * showSeriesDetails stores its onDone here.
     */
    Runnable pendingAction = null;
    /**
     * onEpisodeItemClick stores a runnable here that calls runItemAction again for the clicked
     * episode position.
     */
    Runnable pendingAction2 = null;

    /**
     * navigateTo overwrites this with the key of the chosen sidebar row, except for "home" and
     * "fav".
     */
    String section = "live";
    String previousTitle = null;
    /**
     * selectChannelItem stores the chosen category id here; navigateTo clears it when the section
     * changes, so the browse screen opens with no category selected.
     */
    String hiddenCategoryId = null;
    String pendingTitle = null;

    /**
     * -1 means no current channel. playPreviousChannel never reselects the channel at this index.
     */
    int liveIndex = -1;
    int currentIndex = 0;
    /**
     * Candidate index for the previous channel; playPreviousChannel ignores it when it is
     * negative, out of range or equal to liveIndex.
     */
    int pendingSeekIndex = -1;
    /**
     * Raised once for every category load in selectChannelItem; each result handler receives the
     * value that was current when its load started.
     */
    int requestCounter = 0;
    /**
     * Position of the last clicked episode; showSeriesDetails uses it to restore the list
     * selection.
     */
    int episodeIndex = 0;
    int notifiedVersionCode = 0;

    boolean isTv = false;
    boolean isPlaying = false;
    boolean adultUnlocked = false;
    boolean downloading = false;
    /**
     * Only logoutAndReset clears this flag; logoutCredentials leaves it as it is.
     */
    boolean blocked = false;

    ExoPlayer player;
    MediaItem currentEntry = null;

    /**
     * Picks pendingSeekIndex first and searches by previousTitle only when that index is unusable.
     * For example, with three channels, pendingSeekIndex 5 and previousTitle "12", the loop picks
     * the first item whose id is "12". If no usable index is left, or it equals liveIndex, only a
     * toast is shown. A null or empty channelList uses the other toast method.
     */
    void playPreviousChannel() {
        List lista = channelList;
        if (lista != null && !lista.isEmpty()) {
            int alvo = pendingSeekIndex;
            // Fall back to looking the previous channel up by id
            if ((alvo < 0 || alvo >= channelList.size() || alvo == liveIndex) && previousTitle != null) {
                alvo = -1;
                for (int i = 0; i < channelList.size(); i++) {
                    if (((MediaItem) channelList.get(i)).id.equals(previousTitle)) {
                        alvo = i;
                        break;
                    }
                }
            }
            // The liveIndex check is repeated here because the search by id can find the channel
            // that is already playing.
            if (alvo >= 0 && alvo != liveIndex) {
                selectChannel(alvo);
            } else {
                showToast("Sem canal anterior ainda");
            }
        } else {
            showToast2("Sem canal anterior ainda 📺");
        }
    }

    /**
     * Receives the text typed into a PIN dialog; the PIN flows link dialogs by passing the next
     * step as this callback.
     */
    interface TextCallback {
        void onInput(String texto);
    }

    /**
     * The loaders pass null here when fetchStreams throws, so every implementation must handle a
     * null list.
     */
    interface ListCallback {
        void onListLoaded(List lista);
    }

    /**
     * buildOptionList calls this through confirmIndex with the zero-based position of the button
     * that was pressed.
     */
    interface IndexCallback {
        void onIndex(int index);
    }

    /**
     * One holder class serves for channels, films, series, episodes and categories. For
     * categories, selectChannelItem treats id as the category id, and "__recent__" marks the
     * recent pseudo-category. extension becomes the file suffix of the stream path, and
     * addedTimestamp is the key for newest-first sorting.
     */
    static class MediaItem {
        String id = "";
        String name = "";
        String extension = "mp4";
        String icon = "";
        String categoryId = "";
        String plot = "";
        String description = "";
        String cast = "";
        long addedTimestamp = 0L;
        int number = 0;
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
            hiddenCategoryId = null;
            showBrowseScreen();
        }
    }

    private void onHomeClicked(View view) {
        showHome();
    }

    private void onRefreshClick2(View view) {
        showAccountScreen();
    }

    private void onBackClicked(View view) {
        showHome();
    }

    private void onSearchClick(View view) {
        showLoginProgress();
    }

    /**
     * Removes the saved credentials from the "login" preferences and clears them in memory, but
     * leaves blocked set; compare logoutAndReset.
     */
    private void logoutCredentials(View view) {
        getSharedPreferences("login", 0).edit().remove("user").remove("pass").apply();
        username = "";
        password = "";
        showLogin(null);
    }

    /**
     * Same as logoutCredentials, but also clears blocked before showing the login screen.
     */
    private void logoutAndReset(View view) {
        getSharedPreferences("login", 0).edit().remove("user").remove("pass").apply();
        username = "";
        password = "";
        blocked = false;
        showLogin(null);
    }

    /**
     * statusText may not be created yet, so a null reference is skipped.
     */
    private void hideStatusText() {
        View view = statusText;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order: a download in progress only updates the message; an existing valid APK
     * goes straight to handleDownloadedUpdate; missing install permission asks for it first; only
     * then is a new download started.
     */
    private void startUpdateDownload(TextView statusView, Button primaryAction, Button secondaryAction, String url, View v) {
        if (downloading) {
            statusView.setText("Baixando... espera terminar ⏳");
            return;
        }
        File apkFile = updateApkFile();
        if (isValidUpdateApk(apkFile)) {
            handleDownloadedUpdate(apkFile, statusView, primaryAction, secondaryAction);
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
            refreshStatusAsync(url, statusView, primaryAction, secondaryAction);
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
        runOnUiThread(() -> deliverRecentResult(callback, result));
    }

    private void deliverRecentResult(ListCallback callback, List result) {
        if (!isFinishing()) {
            callback.onListLoaded(result);
        }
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
        runOnUiThread(() -> deliverFavoritesResult(callback, result));
    }

    private void deliverFavoritesResult(ListCallback callback, List result) {
        if (!isFinishing()) {
            callback.onListLoaded(result);
        }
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

    private boolean entryMatchesFilter(JSONObject entry) {
        return matchesFilter(entry.optString("name"));
    }

    /**
     * Plays the episode at position and keeps a runnable in pendingAction2 that calls
     * runItemAction again for it. The stream path is
     * {serverUrl}/series/{username}/{password}/{id}.{extension}; for id 42 with extension mkv it
     * ends in /42.mkv. The playback info uses the series cover instead of the episode image, and
     * the resume position is looked up under "series" and the episode id.
     */
    private void onEpisodeItemClick(MediaItem series, Runnable onDone, List episodes, String seriesIcon, AdapterView parent, View view, int position, long id) {
        episodeIndex = position;
        pendingAction2 = () -> runItemAction(series, onDone, position);
        MediaItem episode = (MediaItem) episodes.get(position);
        String tituloEpisodio = series.name + " — " + episode.name;
        MediaItem epInfo = new MediaItem();
        epInfo.id = episode.id;
        epInfo.extension = episode.extension;
        epInfo.icon = seriesIcon;
        startPlayback(serverUrl + "/series/" + username + "/" + password + "/" + episode.id + "." + episode.extension, tituloEpisodio,
                buildPlaybackInfo("series", epInfo, tituloEpisodio), getSavedPosition("series", episode.id));
    }

    /**
     * Returning true consumes the long press, so no normal click follows; playback starts before
     * the home screen is shown.
     */
    private boolean onLongPressItem(String type, MediaItem item, View view) {
        playItem(type, item, item.name);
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
            categoryDates.put(item.id, epgText);
        } else {
            categoryDates.remove(item.id);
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
    void buildOptionList(String currentQuality, String title, List options, IndexCallback callback) {
        LinearLayout column = createColumn(isTv ? 36 : 22);
        showMessageOverlay(currentQuality, title, column);
        Button first = null;
        for (int i = 0; i < options.size(); i++) {
            Button opt = createButton((String) options.get(i));
            // i changes as the loop runs, so each lambda captures this per-pass copy and reports
            // its own position.
            int index = i;
            opt.setOnClickListener(v -> confirmIndex(callback, index, v));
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
        getSharedPreferences("ui", 0).edit().putString("qualidade", valor).apply();
        // An empty value stands for automatic quality, and a different message is shown for it.
        showToast2(valor.isEmpty() ? "Qualidade automática 🎚" : "Qualidade preferida: " + valor + " 🎚");
        showAccountScreen();
    }

    /**
     * currentQuality is the section type here: "live" and "movie" get their own title prefix, and
     * any other value gets the series prefix. The "__recent__" id loads the 90 newest items and
     * sorts them, and any other id loads up to 500 items of that category.
     */
    void selectChannelItem(String currentQuality, MediaItem item, TextView titleView, TextView statusView, GridView gridView, ListView listView) {
        hiddenCategoryId = item.id;
        currentEntry = item;
        String prefixo = currentQuality.equals("live") ? "📺 " : currentQuality.equals("movie") ? "🎬 " : "🍿 ";
        titleView.setText(prefixo + item.name);
        statusView.setText("Carregando...");
        // Lets stale results from older requests be ignored
        int requestId = ++requestCounter;
        if (item.id.equals("__recent__")) {
            loadRecent(currentQuality, 90, results -> showSortedResults(requestId, statusView, gridView, currentQuality, results));
        } else {
            loadCategory(currentQuality, item.id, 500, results -> showCategoryResults(requestId, statusView, currentQuality, gridView, listView, results));
        }
    }

    /**
     * Ascending by start time; a listing with no start_timestamp counts as 0 and sorts first.
     */
    private static int compareByStartTimestamp(JSONObject a, JSONObject b) {
        return Long.compare(a.optLong("start_timestamp", 0L), b.optLong("start_timestamp", 0L));
    }

    private static int compareByStartTimestampTwo(JSONObject a, JSONObject b) {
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
            Collections.sort(validos, (a, b) -> compareByStartTimestampTwo(a, b));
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
            showToast2("Erro ao carregar a série.");
            onDone.run();
            return;
        }
        JSONObject root = (JSONObject) result;
        JSONObject info = root.optJSONObject("info");
        String sinopse2 = "";
        if (info != null) {
            sinopse2 = info.optString("plot", "");
        }
        // categoria holds the info cover, and falls back to the series icon when info or its cover
        // is missing.
        String categoria = info != null ? info.optString("cover", series.icon) : series.icon;
        JSONObject episodes = root.optJSONObject("episodes");
        List<MediaItem> lista = new ArrayList<>();
        if (episodes != null) {
            List<String> seasons = new ArrayList<>();
            Iterator<String> keys = episodes.keys();
            while (keys.hasNext()) {
                seasons.add(keys.next());
            }
            // Season keys come in JSON key order, so they are sorted with compareVersionStrings
            // before the episodes are flattened into one list.
            Collections.sort(seasons, (a, b) -> compareVersionStrings(a, b));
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
                            item.icon = epInfo != null ? epInfo.optString("movie_image", categoria) : categoria;
                            lista.add(item);
                        }
                    }
                }
            }
        }
        pendingAction = onDone;
        LinearLayout previousView = new LinearLayout(this);
        previousView.setOrientation(0);
        previousView.setBackground(roundedGradient(-15006413, -16318448, 0));
        LinearLayout sidebar = buildSidebar("series");
        previousView.addView(sidebar);
        LinearLayout sinopse3 = new LinearLayout(this);
        sinopse3.setOrientation(1);
        // Width 0 with weight 1 lets this column fill the space the sidebar leaves.
        previousView.addView(sinopse3, new LinearLayout.LayoutParams(0, -1, 1.0f));
        LinearLayout infoView = new LinearLayout(this);
        infoView.setOrientation(0);
        infoView.setPadding(dp(isTv ? 36 : 14), dp(10), dp(isTv ? 36 : 14), dp(6));
        ImageView posterView = new ImageView(this);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        infoView.addView(posterView, new LinearLayout.LayoutParams(dp(isTv ? 170 : 104), dp(isTv ? 244 : 150)));
        loadPoster(posterView, categoria);
        LinearLayout textoDetalhes = new LinearLayout(this);
        textoDetalhes.setOrientation(1);
        textoDetalhes.addView(createTextView(series.name, 28.0f, -856326, true));
        if (!sinopse2.isEmpty()) {
            TextView plotView = createTextView(sinopse2, 15.0f, -4609831, false);
            plotView.setMaxLines(5);
            plotView.setEllipsize(TextUtils.TruncateAt.END);
            addWithTopMargin(textoDetalhes, plotView, 10);
        }
        String selecionado = lista.size() + " episódios — escolhe um pra assistir ▶";
        addWithTopMargin(textoDetalhes, createTextView(selecionado, 15.0f, -4626433, false), 12);
        Button favoriteButton = createMenuButton(containsItem("series", series.id) ? "⭐ Nos favoritos (aperta pra tirar)" : "☆ Adicionar aos favoritos", false);
        favoriteButton.setOnClickListener(v -> updateFavoriteButton(series, favoriteButton, v));
        addWithTopMargin(textoDetalhes, favoriteButton, 12);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        infoParams.leftMargin = dp(22);
        infoView.addView(textoDetalhes, infoParams);
        sinopse3.addView(infoView);
        ListView listView = new ListView(this);
        listView.setTag("episodes");
        categoryPane = listView;
        listView.setDividerHeight(dp(2));
        listView.setSelector(createButtonBackground(10));
        listView.setDrawSelectorOnTop(true);
        listView.setFocusable(true);
        listView.setPadding(dp(isTv ? 36 : 14), dp(8), dp(isTv ? 36 : 14), dp(20));
        List episodes2 = lista;
        // The same list is passed for both list arguments of MediaAdapter.
        listView.setAdapter(new MediaAdapter(this, this, android.R.layout.simple_list_item_1, lista, lista));
        String categoryId = categoria;
        listView.setOnItemClickListener((parent, view, position, id) -> {
            onEpisodeItemClick(series, onDone, episodes2, categoryId, parent, view, position, id);
        });
        // Height 0 with weight 1 makes the episode list fill the space under the header.
        sinopse3.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        contentFrame.removeAllViews();
        contentFrame.addView(previousView);
        resumePendingPlayback();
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
            showToast2("O PIN precisa ter 4 números.");
        } else {
            showPinDialog("🔒 Confirmar PIN", "Digita o PIN de novo.", input -> confirmParentalPin(pin, input));
        }
    }

    private void confirmParentalPin(String pin, String confirmation) {
        if (!pin.equals(confirmation)) {
            showToast2("Os PINs não conferem ❌");
            return;
        }
        // Saving a new PIN also relocks adult content.
        savePinHash(pin);
        adultUnlocked = false;
        showToast2("Controle dos pais ativado 🔒");
        showAccountScreen();
    }

    private void verifyOldPinThenChange(String oldPin) {
        if (!checkPin(oldPin)) {
            showToast2("PIN incorreto ❌");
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
                showToast2("O PIN precisa ter 4 números.");
                // A bad length stops here without redrawing the account screen, and the PIN
                // already stored stays as it was.
                return;
            }
            savePinHash(newPin);
            message = "PIN trocado 🔒";
        }
        showToast2(message);
        showAccountScreen();
    }

    private void lockAdultContent(View v) {
        adultUnlocked = false;
        showToast2("Conteúdo adulto bloqueado 🔒");
        showAccountScreen();
    }

    /**
     * Flips the stored sleepAtivado flag; turning it off also cancels a running timer.
     */
    private void toggleSleepTimer(View v) {
        boolean ativar = !isSleepEnabled();
        getSharedPreferences("ui", 0).edit().putBoolean("sleepAtivado", ativar).apply();
        if (!ativar) {
            cancelSleepTimer();
        }
        showToast2(ativar ? "Sleep timer ativado 🌙 Escolhe o tempo." : "Sleep timer desativado 🌙");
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
            getSharedPreferences("ui", 0).edit().putBoolean("sleepAtivado", true).putInt("sleepMinutos", selected).apply();
            startSleepTimer(selected);
            showToast("🌙 Sleep timer ativado: " + selected + " minutos");
            message = "Sleep timer ativado: " + selected + " minutos 🌙";
        } else {
            if (index != minutos.length) {
                return;
            }
            getSharedPreferences("ui", 0).edit().putBoolean("sleepAtivado", false).apply();
            cancelSleepTimer();
            message = "Sleep timer desativado 🌙";
        }
        showToast2(message);
    }

    private void setSleepMinutes(int minutos, View v) {
        getSharedPreferences("ui", 0).edit()
                .putBoolean("sleepAtivado", true)
                .putInt("sleepMinutos", minutos)
                .apply();
        // Without a player only the preference is saved and no timer starts.
        if (player != null) {
            startSleepTimer(minutos);
        }
        showToast2("Sleep timer: " + minutos + " minutos 🌙");
        showAccountScreen();
    }

    /**
     * Static forwarder that passes the login form views to onLoginClick.
     */
    public static void handleDialogResult(MainActivity activity, EditText userField, EditText passField, TextView statusText, Button loginButton, View v) {
        activity.onLoginClick(userField, passField, statusText, loginButton, v);
    }

    /**
     * Clears isPlaying, copies currentIndex into notifiedVersionCode and removes only this overlay
     * from contentFrame.
     */
    private void dismissOverlay(FrameLayout overlay, View v) {
        isPlaying = false;
        notifiedVersionCode = currentIndex;
        contentFrame.removeView(overlay);
    }

}
