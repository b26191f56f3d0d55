/*
 * Runs the player's whole interface from one activity: login, profiles, home rows, category grids,
 * channel lists, series pages, account info and app updates. Login goes through apiRequest; a
 * successful applyLoginInfo saves the credentials and leads to the profile screen. A remote config
 * request and a periodic heartbeat can replace serverUrl, set blocked and change notice, and
 * blocked is checked before any login request. Series news is built by walking the series one at a
 * time, comparing episode totals with per-profile counts and collecting the ones that grew.
 * Methods that call httpGet, httpPost or download files hand their UI work back through
 * runOnUiThread.
 */
package com.velleza.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Series data handed back to showSeries when returning to the open series.
     */
    JSONObject seriesInfo;
    /**
     * List given to refreshList by reloadAndReturn before the series page is reopened.
     */
    List pendingItems;
    FrameLayout rootLayout;
    ExoPlayer player;
    /**
     * onLoginClick resets this to a fixed default; fetchAppConfig, sendHeartbeat and switchServer
     * can replace it later.
     */
    String serverUrl = "";
    String username = "";
    String password = "";
    // metadados do servidor pra mostrar em "Minha conta" (preenchidos no login)
    String expDate = "";
    String accountStatus = "";
    String trialFlag = "";
    String connectionsInfo = "";
    /**
     * Sent as the device field of the heartbeat, "TV" when true and "celular" otherwise.
     */
    boolean isTv = false;
    // servidor novo que chegou enquanto o player estava tocando
    String pendingServer = null;
    /**
     * Automatic update checks stay silent for this version code; manual checks ignore it.
     */
    int dismissedVersionCode = 0;
    int offeredVersionCode = 0;
    String currentStreamUrl = null;
    /**
     * Only the "home" value lets a changed notice rebuild the home screen and lets the news row be
     * inserted into homeRows.
     */
    String currentScreen = "home";
    /**
     * Last clicked grid or list position, restored by restoreGridSelection and
     * restoreListSelection; -1 means nothing was clicked.
     */
    int selectedPosition = -1;
    String selectedCategoryId = null;
    /**
     * openSeriesId and openSeries must both be non-null for reopenSeries and returnToSeries to go
     * back to the series page; otherwise they show home.
     */
    String openSeriesId = null;
    MediaItem openSeries = null;
    float uiScale = 1.0F;
    // acesso bloqueado remotamente pelo painel
    boolean blocked = false;
    // recado do admin
    String notice = "";
    /**
     * Suffix of the "counts_" key that keeps episode totals per profile, so each profile gets its
     * own series news.
     */
    String profileId = "p1";
    /**
     * Decides whether tapping a profile edits it or selects it; toggleProfileEditMode flips it.
     */
    boolean profileEditMode = false;
    Runnable pendingAction = null;
    /**
     * "auto" makes applyScaleMode use autoScale; any other value goes through scaleForMode.
     */
    String scaleMode = "auto";
    /**
     * Cleared by both onUpdateReady and onUpdateFailed, so it ends false whichever way a download
     * finishes.
     */
    boolean downloading = false;
    /**
     * The series news row is inserted at index 1 of this list, or at index 0 when it is empty.
     */
    List homeRows = new ArrayList<>();

    /**
     * Plain value holder for categories, channels, movies and series; news cards fill only id,
     * name and icon.
     */
    static class MediaItem {
        String id = "";
        String name = "";
        String extension = "mp4";
        String icon = "";
        String categoryId = "";
        String plot = "";
        String cast = "";
        String description = "";
        long addedTimestamp = 0L;
        int number = 0;
    }

    /**
     * The blocked check comes first so no login request is made once the panel has blocked access;
     * the reply goes to onStartupLogin.
     */
    private void loginOnStart() {
        if (blocked) {
            showBlocked();
            return;
        }
        apiRequest("", null, (result, error) -> onStartupLogin(result, error));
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
    private void onMoviesLoaded(LinearLayout movieRow, LinearLayout seriesRow, LinearLayout container, List movies) {
        if (movies == null) {
            movieRow.setVisibility(View.GONE);
        } else {
            fillRow(movieRow, movies, "movie");
        }
        loadRecent("series", 16, series -> onSeriesRowLoaded(seriesRow, container, series));
    }

    private void onNewsSeriesClick(JSONObject series, View view) {
        openSeries(series);
    }

    /** Busca a configuração do app (servidor, bloqueio, recado) e segue com o runnable na UI. */
    private void fetchAppConfig(Runnable next) {
        try {
            JSONObject config = new JSONObject(httpGet("https://panel.example/api/app-config?user="
                    + urlEncode(username)));
            String server = config.optString("server", "").trim().replaceAll("/+$", "");
            if (!server.isEmpty()) {
                serverUrl = server;
            }
            // A missing "blocked" key resets the flag to false.
            blocked = config.optBoolean("blocked", false);
            notice = config.optString("notice", "");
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
            // Credentials are saved and profiles shown only when applyLoginInfo accepts the reply;
            // any other result counts as a wrong user or password.
            if (result instanceof JSONObject && applyLoginInfo((JSONObject) result)) {
                getSharedPreferences("login", 0).edit().putString("user", username).putString("pass", password).apply();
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
            TextView title = makeText("\ud83c\udd95 Novidades nas suas s\u00e9ries", 20.0F, -856326, true);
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
                List rows = homeRows;
                // Math.min places the row after the first home row: with 3 rows it goes to index
                // 1, with none it goes to index 0.
                rows.add(Math.min(1, rows.size()), row);
            }
            for (JSONObject series : (List<JSONObject>) news) {
                MediaItem item = new MediaItem();
                item.id = series.optString("id");
                item.name = series.optString("name");
                item.icon = series.optString("icon");
                View card = makePosterCard(item, "series");
                card.setOnClickListener(clicked -> onNewsSeriesClick(series, clicked));
                // The episode badge is added only when the card is a LinearLayout; it shows the
                // "novos" count, or 1 when that key is missing.
                if (card instanceof LinearLayout) {
                    ((LinearLayout) card)
                            .addView(makeText("\ud83c\udd95 +" + series.optInt("novos", 1) + " epis\u00f3dio(s)", 12.0F,
                            -4626433, true));
                }
                row.addView(card);
            }
            scroll.addView(row);
            container.addView(scroll);
        }
    }

    private static boolean matchesEntry(JSONObject item, JSONObject other) {
        return other.optString("type").equals(item.optString("type"))
                && other.optString("id").equals(item.optString("id"));
    }

    /**
     * Checks blocked again because it can change between the click and this background call; the
     * button is re-enabled before the blocked screen appears.
     */
    private void doLogin(Button button, TextView status) {
        if (blocked) {
            button.setEnabled(true);
            showBlocked();
            return;
        }
        apiRequest("", null, (result, error) -> onLoginResult(button, status, result, error));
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
                SharedPreferences sharedPreferences = getSharedPreferences("seriesNovidades", 0);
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
        // never stops the walk; checkSeriesNews drives this recursion.
        checkSeriesNews(pending, index + 1, news, done);
    }

    private void switchServer(String server) {
        // The home screen is rebuilt so its rows are loaded from the new server.
        serverUrl = server;
        showHome();
    }

    private void onLoginClick(EditText userField, EditText passField, TextView status, Button button, View view) {
        // The server is reset to its fixed default before every manual login.
        serverUrl = "http://server.example";
        username = userField.getText().toString().trim();
        password = passField.getText().toString().trim();
        // Both fields are trimmed first, so input made only of spaces counts as empty and sends no
        // request.
        if (!username.isEmpty() && !password.isEmpty()) {
            status.setTextColor(-4609831);
            status.setText("Conectando...");
            button.setEnabled(false);
            runInBackground(() -> doLogin(button, status));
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
            body.put("version", versionName());
            body.put("device", isTv ? "TV" : "celular");
            if (watching == null) {
                watching = "";
            } else if (watching.length() > 120) {
                watching = watching.substring(0, 120);
            }
            body.put("watching", watching);
            body.put("watchingKind", watchingKind == null ? "" : watchingKind);
            JSONObject response = new JSONObject(httpPost("https://panel.example/api/heartbeat",
                    body.toString()));
            boolean isBlocked = response.optBoolean("blocked", false);
            String newNotice = response.optString("notice", "");
            // Only a change from unblocked to blocked shows the blocked screen, and the return
            // skips notice and server handling for this beat.
            if (isBlocked && !blocked) {
                blocked = true;
                runOnUiThread(this::showBlocked);
                return;
            }
            // Otherwise the flag follows the panel, so a later heartbeat can clear it.
            blocked = isBlocked;
            if (!newNotice.equals(notice)) {
                notice = newNotice;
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

    /**
     * Goes back to the stored series page with its saved info, or to home when no series is open.
     */
    private void reopenSeries() {
        MediaItem series = openSeries;
        if (series != null) {
            String seriesId = openSeriesId;
            if (seriesId != null) {
                showSeries(seriesId, series.name, seriesInfo, 0L);
                return;
            }
        }
        showHome();
    }

    /** Confere se há versão nova; manual = o usuário pediu, então responde mesmo sem novidade. */
    private void checkForUpdate(boolean manual, TextView status) {
        try {
            // Any download or parse failure reaches the catch below.
            JSONObject info = new JSONObject(httpGet("https://app.example/versao.json"));
            int versionCode = info.optInt("versionCode", 0);
            String versionName = info.optString("versionName", "");
            String apkUrl = info.optString("apkUrl", "https://app.example/app.apk");
            String notes = info.optString("notes", "");
            Runnable action;
            // Example: installed 5, remote 6, dismissed 6 gives no prompt on an automatic check,
            // while a manual check still offers version 6.
            if (versionCode > versionCode() && (manual || versionCode != dismissedVersionCode)) {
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

    private void onCategoryClick(List categories, String type, AdapterView parent, View view, int position, long id) {
        // The position is stored so the grid selection can be restored when the user comes back.
        this.selectedPosition = position;
        openCategory((MediaItem) categories.get(position), type);
    }

    private void reloadAndReturn() {
        // The list is refreshed first, and the series page reopens only through the callback.
        refreshList(pendingItems, () -> reopenSeries());
    }

    private void offerUpdate(int versionCode, String versionName, String apkUrl, String notes) {
        this.offeredVersionCode = versionCode;
        showUpdateDialog(versionName, apkUrl, notes);
    }

    private boolean onCategoryLongClick(String type, List categories, GridView grid, AdapterView parent, View view,
            int position, long id) {
        // Returning true consumes the long press, so toggling a favorite does not also open the
        // category.
        toggleFavorite(type, (MediaItem) categories.get(position), ((MediaItem) categories.get(position)).name);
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
        view.setText("\u2705 Voc\u00ea j\u00e1 est\u00e1 na vers\u00e3o mais recente (" + versionName() + ").");
    }

    private void restoreGridSelection(GridView grid) {
        // Focus is requested before the selection is set.
        grid.requestFocus();
        grid.setSelection(selectedPosition);
    }

    /**
     * An index past the end does nothing, which ends a chain of actions.
     */
    private static void runAt(List actions, int index) {
        if (index < actions.size()) {
            ((Runnable) actions.get(index)).run();
        }
    }

    private void onHideCategoryChoice(String type, MediaItem category, int choice) {
        // Only choice 0 hides the category; every other choice does nothing.
        if (choice != 0) {
            return;
        }
        List hidden = loadHidden(type);
        // isHidden keeps duplicates out of the list, but the toast and refresh still run.
        if (!isHidden(type, category.id)) {
            hidden.add(category);
            saveHidden(type, hidden);
        }
        // Clears the selection when the hidden category was the selected one.
        if (category.id.equals(selectedCategoryId)) {
            selectedCategoryId = null;
        }
        toast("Categoria ocultada \ud83d\ude48");
        refreshScreen();
    }

    private void onChannelClick(List channels, AdapterView parent, View view, int position, long id) {
        this.selectedPosition = position;
        // The whole channel list goes to playItem along with the clicked channel.
        playItem((MediaItem) channels.get(position), "live", channels);
    }

    private void onProfileClick(JSONObject profile, View view) {
        if (profileEditMode) {
            editProfile(profile);
        } else {
            selectProfile(profile);
        }
    }

    private void returnToSeries() {
        MediaItem series = openSeries;
        if (series != null) {
            String seriesId = openSeriesId;
            if (seriesId != null) {
                showSeries(seriesId, series.name, seriesInfo, 0L);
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
            toast("Escolhe um nome pro perfil.");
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
        toast("Perfil criado: " + name + " \ud83d\udc64");
        showProfiles();
    }

    private static void showDownloadProgress(TextView view, int percent) {
        view.setText("Baixando atualiza\u00e7\u00e3o... " + percent + "%");
    }

    private void restoreListSelection(ListView list) {
        list.requestFocus();
        list.setSelection(selectedPosition);
    }

    private void onNewProfileClick(View view) {
        promptText("\u2795 Novo perfil", "Nome do perfil", "", name -> createProfile(name));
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
        profileEditMode ^= true;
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
     * next runs only when the refresh succeeds; the value applyLoginInfo returns is ignored, and a
     * failure does nothing at all.
     */
    private void onLoginRefreshed(Runnable next, Object result, String error) {
        if (error == null && result instanceof JSONObject) {
            applyLoginInfo((JSONObject) result);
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
                    total += (long) read;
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
            if (verifyApk(file)) {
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
        // The computed scale is saved together with the mode, and rebuildUi applies it.
        uiScale = "auto".equals(mode) ? autoScale() : scaleForMode(mode);
        getSharedPreferences("ui", 0).edit().putString("scaleMode", mode).putFloat("scale", uiScale).apply();
        // mode must appear in modes, since its index picks the label.
        toast("Interface: " + labels[Arrays.asList(modes).indexOf(mode)]);
        rebuildUi();
    }

    private void onFavoriteClick(MediaItem series, Button button, View view) {
        toggleFavorite("series", series, series.name);
        // The label is set from isFavorite after the toggle, so it matches the saved state.
        button.setText(isFavorite("series", series.id) ? "\u2b50 Nos favoritos (aperta pra tirar)" : "\u2606 Adicionar aos favoritos");
    }

    private void onSeriesCardClick(JSONObject series, View view) {
        openSeries(series);
    }

    private void onBackToProfiles(View view) {
        showProfiles();
    }

    private void showDetailsFor(MediaItem item, Runnable next, int position) {
        showItemDetails(item, next, position);
    }
}
