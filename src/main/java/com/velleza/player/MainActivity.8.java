/*
 * Main screen logic of a media player that browses live channels, movies and series, plays them,
 * and checks for app updates. Background work (list and category loads, EPG fetches, update checks
 * and downloads, config fetches) is queued on one shared three-thread executor, and the results
 * come back through callbacks. Per-profile favorites, watch history and hidden categories are
 * stored as JSON arrays in SharedPreferences, under keys that end in the current profileId. Card
 * rows are built from MediaItem values or stored JSON entries, and each card's clicks are routed
 * back into the activity.
 */
package com.velleza.player;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    ExoPlayer player;
    String serverUrl = "", username = "", expDate = "";
    String section = "live";
    boolean isTv = false;
    boolean isPlaying = false;
    int currentIndex = 0;
    String lastStreamId = null;
    String pendingCategory = null;
    String currentScreen = "home";
    int currentChannelIndex = -1;
    boolean isLiveSelected = false;
    /**
     * One pool of three threads is shared by every background task in this class, so at most three
     * loads or fetches run at once and the rest wait in the queue.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);
    int liveIndex = -1;
    boolean playerActive = false;
    /**
     * Every size that goes through dp and every input text size is multiplied by this factor.
     */
    float uiScale = 1.0f;
    boolean adultUnlocked = false;
    String profileId = "p1";
    String profileName = "Principal";
    boolean controlsVisible = false;
    FrameLayout contentFrame;
    FrameLayout introOverlay = null;
    Button skipButton = null;
    /**
     * Keyed by item id; a key with a null value means a fetch has been queued, and
     * fetchEpgIfNeeded uses this to avoid asking twice.
     */
    Map epgByChannel = new HashMap();
    /**
     * Row layouts collected while building the home screen; addLoadingRow always adds its row,
     * while the favorites and continue rows add theirs only when currentScreen is "home".
     */
    List rowLayouts = new ArrayList();
    /**
     * Used like epgByChannel, but by fetchShortEpgIfNeeded: the presence of an id marks its short
     * EPG request as already made.
     */
    Map categoryDates = new HashMap();

    /**
     * Receives the list produced by the background loaders that startLoadList, startLoadCategory
     * and startLoadRecent queue.
     */
    interface ListCallback {
        void onListLoaded(List items);
    }

    /**
     * Filled by parseStreamItem, where plot receives the epg_channel_id value, and also rebuilt
     * from stored history and favorite entries; fields left unset keep these non-null defaults.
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
        if (this.player.R()) {
            this.player.h();
            msg = "⏸ Pausado";
        } else {
            this.player.k();
            msg = "▶ Reproduzindo";
        }
        this.showToast(msg);
    }

    /**
     * Three cases follow. If isPlaying is set, it only reports that a notice is already open. If
     * no lastStreamId is set, the check runs on the executor. Otherwise it reports a pending
     * update and resumes pending playback when no player exists. Status text is written only when
     * force is true and a view is given.
     */
    void checkForUpdate(boolean force, final TextView statusText) {
        if (this.isPlaying) {
            if (force && statusText != null) {
                statusText.setText("Já tem um aviso de atualização aberto na tela ⬆");
            }
        } else if (this.lastStreamId == null) {
            if (force && statusText != null) {
                statusText.setText("Verificando atualização...");
            }
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.checkForUpdate2(force, statusText);
                }
            });
        } else {
            if (force && statusText != null) {
                statusText.setText("Tem atualização esperando: volta pra navegação que o aviso aparece ⬆");
            }
            if (this.player == null) {
                this.resumePendingPlayback();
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
     * currentIndex is positive, the version code must also equal currentIndex. Any exception makes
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
                        return code > this.getVersionCode() && (this.currentIndex <= 0 || code == this.currentIndex);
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
        this.getSharedPreferences("pais", 0)
                .edit()
                .remove("pinHash")
                .apply();
        this.adultUnlocked = false;
    }

    /**
     * Collects items whose search key equals the selected item's key, keeps one per quality label,
     * and sorts the result with compareByTitle. Null input returns an empty list.
     */
    List buildSimilarList(MediaItem selected, List items) {
        List result = new ArrayList();
        if (selected == null || items == null) {
            return result;
        }
        String key = this.buildSearchKey(selected.name);
        Set seen = new HashSet();
        for (MediaItem item : (List<MediaItem>) items) {
            if (!this.buildSearchKey(item.name).equals(key)) {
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
                return MainActivity.this.compareByTitle(a, b);
            }
        });
        return result;
    }

    /**
     * The skip button shows only when the player exists, playerActive is set and a series is
     * selected. The player's g0() value must also be below 180000, and F() must be non-positive or
     * above 240000; otherwise the button is hidden.
     */
    void updateContinueButton() {
        if (this.skipButton == null) {
            return;
        }
        boolean timerAlive = this.player != null && this.playerActive && this.isSeriesSelected();
        boolean showButton = timerAlive && this.player.g0() < 180000L && (this.player.F() <= 0L || this.player.F() > 240000L);
        this.skipButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }

    void removePendingOverlay() {
        if (this.introOverlay != null) {
            this.contentFrame.removeView(this.introOverlay);
            this.introOverlay = null;
        }
    }

    /**
     * Reads one JSON object into a MediaItem. A value that is not an object is skipped and null is
     * returned, so the reader stays in step with the array. Alias keys share a field, and if both
     * appear, the later one in the object wins.
     */
    MediaItem parseStreamItem(JsonReader reader, String tag) throws IOException {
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
                        item.plot = this.readStringValue(reader);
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
     * While the PIN lock is on, entries that matchesBlockedName flags are removed from the list
     * that loadFavorites returned before it is passed on.
     */
    List getFilteredItems() {
        List list = this.loadFavorites();
        if (this.isPinLocked()) {
            list.removeIf(new Predicate<JSONObject>() {
                @Override
                public boolean test(JSONObject item) {
                    return MainActivity.this.matchesBlockedName(item);
                }
            });
        }
        return list;
    }

    /**
     * The dialog's chosen index is passed to hideCategory, which decides what to do with it;
     * option 0 is the hide option and option 1 is cancel.
     */
    void confirmHideCategory(String categoryKey, MediaItem category) {
        List options = new ArrayList();
        options.add("🙈 Ocultar \"" + category.name + "\"");
        options.add("Cancelar");
        this.showChoiceDialog("Ocultar categoria?",
                "Ela some da lista deste perfil. Dá pra reexibir em \"🙈 Categorias ocultas\" no fim das categorias.",
                options, index -> this.hideCategory(categoryKey, category, index));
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
                -1,
                -2);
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
            View card = this.createMediaCard(item, displayType);
            long pos = entry.optLong("pos", 0L);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.onDetailClicked(entry, v);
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
    void refreshStatusAsync(final String url, final TextView statusText, final Button label, final Button button2) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.downloadUpdate(url, statusText, label, button2);
            }
        });
    }

    /**
     * Removes every recents entry that sameTypeAndId matches and rewrites the profile's history; a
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
                return MainActivity.sameTypeAndId(entry, item);
            }
        });
        JSONArray arr = new JSONArray();
        for (JSONObject obj : (List<JSONObject>) list) {
            arr.put(obj);
        }
        this.getSharedPreferences("historico", 0)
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
    void runAsync(final Runnable task) {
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
     * isLiveSelected is set for every section, and the browse screen is then rebuilt.
     */
    void setSection(String newSection) {
        if (newSection.equals("live") && this.liveIndex >= 0) {
            this.currentChannelIndex = this.liveIndex;
        }
        this.section = newSection;
        this.isLiveSelected = true;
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
        // Despite its name, this holds the milliseconds left, not days.
        long days = expMs - System.currentTimeMillis();
        String when = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(expMs));
        if (days < 0) {
            return "⚠️ Teu plano venceu em " + when + ". Renova pra continuar assistindo sem interrupção.";
        }
        // For example, 30 hours left is 108000000 ms, which gives 2 days; 20 hours left gives 1,
        // so the hours message is used instead.
        long daysLeft = (days + 86400000L - 1) / 86400000L; // Math.ceil(days / 86400000) sem Math
        if (daysLeft <= 7) {
            if (daysLeft <= 1) {
                // Under one hour, including exactly zero left, still reports "1 hora" because of
                // the max.
                long horas = Math.max(1, days / 3600000L);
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
                -1,
                -2);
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
    StateListDrawable createButtonBackground(int radius) {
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
                -1,
                -2);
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
            View card = this.createMediaCard(item, kind);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.onMovieCardClick(entry, v);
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
        this.getSharedPreferences("favoritos", 0)
                .edit()
                .putString("lista_" + this.profileId, arr.toString())
                .apply();
    }

    /**
     * When the id is already present, the callback runs right away on the caller's thread, even
     * while the first fetch is still in flight. A null callback is allowed.
     */
    void fetchShortEpgIfNeeded(MediaItem item, Runnable refreshCallback) {
        if (this.categoryDates.containsKey(item.id)) {
            if (refreshCallback != null) {
                refreshCallback.run();
            }
            return;
        }
        // mark the item as requested so it is fetched only once
        this.categoryDates.put(item.id, null);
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
        this.getSharedPreferences("ocultas", 0)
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
        this.getSharedPreferences("perfis", 0)
                .edit()
                .putString("lista", arr.toString())
                .putString("atual", this.profileId)
                .apply();
    }

    /**
     * Note the argument order on the call below: length is passed before type.
     */
    void startLoadList(final String urlOrType, final String type, final int length, final ListCallback reader) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.loadListAsync(urlOrType, length, type, reader);
            }
        });
    }

    /**
     * Passing a duration of 0 leaves any stored "dur" unchanged.
     */
    void saveProgress(JSONObject entry, long position) {
        saveHistoryEntry(entry, position, 0);
    }

    void startLoadCategory(final String type, final String categoryId, final int index, final ListCallback reader) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.loadCategoryAsync(type, categoryId, index, reader);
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
                    return MainActivity.matchesTypeAndId(entry, item);
                }
            });
            list.add(0, entry);
            JSONArray arr = new JSONArray();
            for (int i = 0; i < Math.min(40, list.size()); i++) {
                arr.put(list.get(i));
            }
            this.getSharedPreferences("historico", 0)
                    .edit()
                    .putString("recentes_" + this.profileId, arr.toString())
                    .apply();
        } catch (Exception e) {
        }
    }

    void startLoadRecent(final String value, final int length, final ListCallback reader) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.loadRecentAsync(value, length, reader);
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
        this.controlsVisible = true;
        this.adultUnlocked = false;
        List all = this.loadProfiles();
        this.saveProfiles(all);
        this.showToast2("Olá, " + this.profileName + "! 👑");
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
            View card = this.createMediaCard(item, type);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.openStreamFromList(item, type, items, v);
                }
            });
            container.addView(card);
        }
    }
}
