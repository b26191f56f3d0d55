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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.x_2;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Holds one category or stream. The empty-string defaults let code such as id.startsWith or
     * id.equals run on items whose fields were never set. Categories built here set only id and
     * name. Ids starting with "__" mark synthetic rows (__recent__, __adult_locked__, __hidden__)
     * added by onCategoriesLoaded.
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
     * As delivered by deliverResult and deliverError, exactly one of result and error is non-null.
     */
    interface ApiCallback {
        void onResult(Object result, String error);
    }

    interface PinCallback {
        void onInput(String text);
    }

    interface ChoiceCallback {
        void onChoice(int index);
    }

    interface InputCallback {
        void onInput(String text);
    }

    JSONObject infoObject;
    boolean playingLive;
    /**
     * Channel list that commitChannelNumber indexes while a live stream is on screen; typed
     * numbers are 1-based positions in it.
     */
    List playerChannels;
    TextView statusText;
    FrameLayout rootLayout;
    ExoPlayer player;
    String serverUrl = "";
    String username = "";
    String password = "";
    String expDate = "";
    String accountStatus = "";
    String connectionsInfo = "";
    String serverInfo = "";
    String section = "live";
    boolean isTv = false;
    boolean isLoggedIn = false;
    boolean isLoading = false;
    String lastStreamId = null;
    int episodeIndex = 0;
    int seasonIndex = 0;
    String pendingStreamId = null;
    String pendingExtension = null;
    String pendingType = null;
    Runnable pendingAction = null;
    String currentScreen = "home";
    Runnable backAction = null;
    /**
     * Zero-based index into categoryList of the live channel last chosen by number.
     */
    int currentChannelIndex = -1;
    boolean returningFromPlayer = false;
    int pageIndex = 0;
    /**
     * Bound to the main looper, so posted Runnables run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    ExecutorService executor = Executors.newFixedThreadPool(3);
    ExecutorService executor2 = Executors.newFixedThreadPool(2);
    /**
     * sizeOf returns bytes, so the capacity is 10485760 bytes of pixel data. A 200x300 poster
     * decoded as RGB_565 costs 200*300*2 = 120000 bytes, so about 87 such posters fit before the
     * least recently used are evicted.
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
     */
    String selectedCategoryId = null;
    MediaItem currentCategory = null;
    int playingIndex = -1;
    float playbackSpeed = 1.0F;
    boolean playerVisible = false;
    boolean openedFromHome = false;
    String currentType = null;
    MediaItem currentStream = null;
    x_2 playerView = null;
    int retries = 0;
    Runnable hideControlsTask = null;
    /**
     * Bumped by runSearch; search, recent and category-stream callbacks compare their captured
     * value against it and return early when it has changed.
     */
    int requestToken = 0;
    float zoomLevel = 1.0F;
    boolean adultUnlocked = false;
    boolean overlayShown = false;
    boolean menuShown = false;
    String searchQuery = "";
    Runnable pendingToastTask = null;
    /**
     * Suffix of the per-profile preference keys "lista_" + id and "recentes_" + id that
     * deleteProfile removes.
     */
    String profileId = "p1";
    String profileName = "Principal";
    boolean skipShown = false;
    boolean nextShown = false;
    FrameLayout skipOverlay = null;
    Button skipButton = null;
    Runnable skipCheckTask = null;
    Runnable progressTask = null;
    long lastKeyTime = 0L;
    boolean downloading = false;
    String scaleMode = "auto";
    String announcement = "";
    String statusMessage = "";
    long lastActionMs = 0L;
    boolean isRefreshing = false;
    boolean isSearching = false;
    int lastFocusIndex = -1;
    String previousTitle = null;
    /**
     * Digits typed so far; commitChannelNumber consumes and clears them.
     */
    String channelDigits = "";
    Runnable channelSwitchTask = null;
    /**
     * Channels of the category being browsed, used for number jumps and channel options.
     */
    List categoryList = null;
    ListView categoryListView = null;
    Map epgByChannel = new HashMap<>();
    List rowLayouts = new ArrayList<>();
    Button defaultFocusButton = null;
    View focusedView = null;
    AdapterView categoryAdapterView = null;
    AdapterView contentAdapterView = null;
    View categoryPane = null;
    List focusables = new ArrayList<>();
    long lastLoadTime = 0L;
    /**
     * The latest category preview Runnable, replaced every time a category list is built.
     */
    Runnable categoryPreviewTask = null;
    /**
     * Maps a category id to the date text shown by showCategoryDate.
     */
    Map categoryDates = new HashMap<>();
    TextView dateText = null;

    /**
     * The view argument is ignored; the signature only fits a click listener.
     */
    private void onPlayClick(MediaItem item, String type, List list, View view) {
        playItem(item, type, list);
    }

    private void onChannelOptionsClick(View view) {
        List categoryList = this.categoryList;
        // Channel options need a loaded, non-empty channel list; showBrowseScreen is passed as the
        // completion action.
        if (categoryList != null && !categoryList.isEmpty()) {
            showChannelOptions(this.categoryList, this::showBrowseScreen);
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
        hideChannelNumber();
        int number;
        try {
            // parseInt throws on empty text, non-digits or values past int range (for example
            // eleven digits); the method then returns without playing anything.
            number = Integer.parseInt(digits);
        } catch (Exception e) {
            return;
        }
        // While a live stream is visible, numbers index playerChannels: typing "12" plays index
        // 11. An out-of-range number only shows a toast over the player and does not fall back to
        // categoryList.
        if (player != null && playerVisible && playingLive) {
            List list = playerChannels;
            if (list != null) {
                if (number >= 1 && number <= list.size()) {
                    playChannelAt(number - 1);
                    return;
                }
                showPlayerToast("Canal " + number + " n\u00e3o existe nesta lista");
                return;
            }
        }
        // Reached when the player is hidden, not live, or has no channel list; here the number
        // indexes the browsed categoryList and also updates currentChannelIndex.
        List categoryList = this.categoryList;
        if (categoryList != null && number >= 1 && number <= categoryList.size()) {
            int index = currentChannelIndex = number - 1;
            playItem((MediaItem) this.categoryList.get(index), "live", this.categoryList);
        } else {
            showToast("Canal " + number + " n\u00e3o existe nesta lista");
        }
    }

    private void onHideCategoryClick(String section, View view) {
        MediaItem category = currentCategory;
        // Synthetic rows, whose ids start with "__", cannot be hidden.
        if (category != null && !category.id.startsWith("__")) {
            hideCategory(section, currentCategory);
            return;
        }
        showToast("Escolhe uma categoria pra ocultar \ud83d\ude48");
    }

    private void resetAndReload() {
        isRefreshing = false;
        startLoad();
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
            showChannelList(listView, results, statusView);
        } else {
            showPosterGrid(gridView, results, section, statusView);
        }
    }

    private void onLiveChannelClick(MediaItem item, List list, View view) {
        playItem(item, "live", list);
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
        searchStreams(section, query, 200,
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
        showPosterGrid(gridView, list, section, statusView);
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
        showCategoryContent(section, list, statusView, gridView, listView);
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

    private void showCategoryDate(MediaItem category, TextView view) {
        String date = (String) categoryDates.get(category.id);
        // With no stored date the text is cleared rather than left from the previous category.
        view.setText(date == null ? "" : "\ud83d\uddd3 " + date);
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
            hideCategory(section, (MediaItem) list.get(position));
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
        getSharedPreferences("favoritos", 0).edit().remove("lista_" + id).apply();
        getSharedPreferences("historico", 0).edit().remove("recentes_" + id).apply();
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
            showInputDialog("\u270f Renomear perfil", "Novo nome", name, text -> renameProfile(id, text));
        } else if (option.startsWith("\ud83d\uddd1")) {
            List<String> choices = new ArrayList<>();
            choices.add("Sim, excluir " + name);
            choices.add("Cancelar");
            showChoiceDialog("Excluir perfil?",
                    "Favoritos e continuar assistindo de " + name + " ser\u00e3o apagados.", choices,
                    choice -> deleteProfile(id, choice));
        }
    }

    private void onChoiceClick(ChoiceCallback callback, int index, View view) {
        closeDialog();
        callback.onChoice(index);
    }

    private void openPlayerIfIdle(String streamId, String extension, String type) {
        // Skipped while a player already exists.
        if (player == null) {
            openPlayer(streamId, extension, type);
        }
    }

    private void onHomeItemClick(List list, AdapterView parent, View view, int position, long id) {
        openHomeItem((JSONObject) list.get(position));
    }

    private void openSection(String section) {
        showSection(section);
    }

    private boolean onHomeItemLongClick(List list, AdapterView parent, View view, int position, long id) {
        // Favorites are toggled with a MediaItem that carries only the id; type defaults to
        // "movie". The home screen is then reloaded.
        JSONObject object = (JSONObject) list.get(position);
        MediaItem item = new MediaItem();
        item.id = object.optString("id");
        toggleFavorite(object.optString("type", "movie"), item, object.optString("name"));
        reloadHome();
        return true;
    }

    private static void deliverResult(ApiCallback callback, Object result) {
        callback.onResult(result, null);
    }

    private void openSeriesSection() {
        showSection("series");
    }

    /**
     * Sets returningFromPlayer before rebuilding the live browse screen.
     */
    private void returnToLive() {
        section = "live";
        returningFromPlayer = true;
        showBrowseScreen();
    }

    private static void deliverError(ApiCallback callback, Throwable error) {
        // A null message becomes "erro", so callbacks that test error == null still see a failure.
        callback.onResult(null, error.getMessage() == null ? "erro" : error.getMessage());
    }

    private void onSearchClick(View view) {
        openSearch();
    }

    /**
     * backAction is set after playItem, so leaving the player goes to the live browse screen
     * through returnToLive instead of back home.
     */
    private void onHomeLiveClick(List list, List channels, AdapterView parent, View view, int position, long id) {
        playItem((MediaItem) list.get(position), "live", channels);
        openedFromHome = true;
        backAction = this::returnToLive;
    }

    // Calls player_api.php and hands back a JSONArray or JSONObject on the UI thread.
    private void apiCall(String action, String extra, ApiCallback callback) {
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

    private void onSettingsClick(View view) {
        openSettings();
    }

    private void onLiveTabClick(View view) {
        section = "live";
        // Clearing the id makes the new section start at its first category.
        selectedCategoryId = null;
        showBrowseScreen();
    }

    private void onOverlayCancel(FrameLayout layout, View view) {
        // The overlay flag is cleared along with removing the layout.
        overlayShown = false;
        rootLayout.removeView(layout);
    }

    private void showSkipIntroHint() {
        if (player != null && playerVisible) {
            showPlayerToast("\u23ed Pular abertura: bot\u00e3o na tela");
        }
    }

    private void onMovieTabClick(View view) {
        section = "movie";
        selectedCategoryId = null;
        showBrowseScreen();
    }

    private void onPinConfirm(EditText input, FrameLayout layout, PinCallback callback, View view) {
        // The overlay is removed before the callback runs, with the trimmed text.
        String text = input.getText().toString().trim();
        overlayShown = false;
        rootLayout.removeView(layout);
        callback.onInput(text);
    }

    private void onDetailsClick(MediaItem item, String type, View view) {
        showDetails(item, type);
    }

    private boolean excludeFromLive(JSONObject object) {
        // True means the entry is left out: anything not live, and live entries with adult names
        // while PIN locking applies.
        return !"live".equals(object.optString("type"))
                || isPinLocked() && isAdultContent(object.optString("name"));
    }

    private void onInputConfirm(EditText input, InputCallback callback, View view) {
        // The dialog is closed before the callback gets the trimmed text.
        String text = input.getText().toString().trim();
        closeDialog();
        callback.onInput(text);
    }

    private boolean onItemLongClick(String type, MediaItem item, View view) {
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
        closeDialog();
    }

    private int compareByNumber(MediaItem first, MediaItem second) {
        // Orders by the number at the start of each name: "3 X" comes before "12 Y" because 3 < 12
        // numerically, not by text.
        return Integer.compare(parseIntSafe(leadingDigits(first.name)), parseIntSafe(leadingDigits(second.name)));
    }

    private void onLiveRowLoaded(LinearLayout layout, List list) {
        // A failed load hides the whole row.
        if (list == null) {
            layout.setVisibility(View.GONE);
        } else {
            fillRow(layout, list, "live");
        }
    }

    private void onLoginResult(Object result, String error) {
        // A transport error shows its message. A reply that is not an object, or that applyLogin
        // rejects, is shown as bad credentials.
        if (error == null && result instanceof JSONObject && applyLogin((JSONObject) result)) {
            showProfiles();
        } else {
            showLoginScreen(error != null ? "N\u00e3o conectou: " + error
                    : "Usu\u00e1rio ou senha n\u00e3o conferem. Confere e entra de novo.");
        }
    }

    private void onContinueClick(JSONObject object, View view) {
        continueWatching(object);
    }

    private void onSeriesRowLoaded(LinearLayout layout, LinearLayout liveLayout, List list) {
        if (list == null) {
            layout.setVisibility(View.GONE);
        } else {
            fillRow(layout, list, "series");
        }
        // The live row loads only after the series reply arrives, even after a failure, so the
        // rows fill one after another; 16 is passed to loadStreams as the count.
        loadStreams("live", null, 16, liveList -> onLiveRowLoaded(liveLayout, liveList));
    }
}
