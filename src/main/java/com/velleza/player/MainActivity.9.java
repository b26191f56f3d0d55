/*
 * Builds the player's screens in code and swaps each one into contentFrame: poster grids, a
 * numbered live-channel list and an account/settings screen. The fields hold session state that
 * these screens share, such as the current screen, the profile, the last channel index, the focus
 * targets and a cache of per-item detail text in categoryDates. populateGrid and populateList
 * attach adapters that recycle row views, and route clicks, long presses and selection changes to
 * other handlers. When isLiveSelected is set, both restore focus to the last channel once.
 * Background work goes to a three-thread executor, and favorites are read per profile from shared
 * preferences.
 */
package com.velleza.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Root container for every screen; showAccountScreen removes all of its children before adding
     * its own, so only one screen is attached at a time.
     */
    FrameLayout contentFrame;
    ExoPlayer player;
    String username = "";
    String currentMode = "live";
    boolean isTv = false;
    String selectedKey = null;
    /**
     * showAccountScreen stores this::showHome here, so the runnable in this field depends on which
     * screen was built last.
     */
    Runnable pendingAction = null;
    String currentScreen = "home";
    /**
     * Together with isLiveSelected this is a one-shot request: when the flag is true and the index
     * fits the list being filled, populateGrid or populateList clears the flag and posts a focus
     * restore.
     */
    int currentChannelIndex = -1;
    boolean isLiveSelected = false;
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fixed pool, so at most three background tasks run at once and later ones wait in the queue;
     * startLoad submits its heartbeat here.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);
    boolean adultUnlocked = false;
    String profileId = "p1";
    String profileName = "Principal";
    long lastPosition = 0L;
    String scaleMode = "auto";
    String currentTitle = "";
    String currentPoster = "";
    long lastActionMs = 0L;
    /**
     * populateList stores the favorites-first list and its ListView here after each rebuild.
     */
    List categoryList = null;
    ListView categoryListView = null;
    Button defaultFocusButton = null;
    View categoryPane = null;
    /**
     * focusSection requests focus on this view for the "grid" and "liveList" sections, so it must
     * be set for those sections to get focus.
     */
    AdapterView categoryListView2 = null;
    /**
     * Raw map from item id to the detail text shown under a live channel; a missing key means the
     * text has not been loaded yet, which is why readers cast values to String and test for null.
     */
    Map categoryDates = new HashMap<>();

    /**
     * Plain data holder whose string fields default to "" rather than null, so callers can use
     * them without null checks. number stays 0 until populateList assigns 1-based positions.
     */
    static class MediaItem {
        String id = "", name = "", extension = "mp4", icon = "", categoryId = "";
        String plot = "", description = "", cast = "";
        long addedTimestamp = 0;
        int number = 0; // número do canal na lista
    }

    // ---------- Helpers ----------

    /** Envia título e capa atuais em segundo plano. */
    void startLoad() {
        // Without a username nothing is sent and lastActionMs is left unchanged.
        if (username.isEmpty()) return;
        lastActionMs = System.currentTimeMillis();
        // Copies the fields into locals before handing them to the executor, so the background
        // task sends the values from this call even if currentTitle or currentPoster change before
        // it runs.
        String title = currentTitle, poster = currentPoster;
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
                    // Width -1 fills the cell; the poster is taller on TV, 216 dp against 148 dp.
                    itemView.addView(poster, new LinearLayout.LayoutParams(-1, dp(isTv ? 216 : 148)));

                    title = createTextView("", 13, 0xfff2eefa, false);
                    title.setMaxLines(2);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
                    titleParams.topMargin = dp(6);
                    itemView.addView(title, titleParams);
                }

                MediaItem item = items.get(position);
                // The star prefix is recomputed on every bind, so a favorite added or removed
                // shows the next time the cell is drawn.
                title.setText((containsItem(sectionKey, item.id) ? "⭐ " : "") + item.name);
                loadPoster(poster, item.icon);
                return itemView;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) ->
                onProfileSelected(items, sectionKey, parent, view, position, id));
        grid.setOnItemLongClickListener((parent, view, position, id) ->
                onLongPressSeries(sectionKey, items, grid, parent, view, position, id));
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a selection position past the end of the list.
                if (position < items.size()) description.setText(items.get(position).name);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        if (isLiveSelected && currentChannelIndex >= 0 && currentChannelIndex < items.size()) {
            // The flag is cleared before posting so that later rebuilds do not jump back to the
            // old channel; post waits until the grid has been laid out.
            isLiveSelected = false;
            grid.post(() -> restoreGridFocus(grid));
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
        // passes containsItem("live", id), the result is C, A, B.
        for (MediaItem item : items) if (containsItem("live", item.id)) ordered.add(item);
        for (MediaItem item : items) if (!containsItem("live", item.id)) ordered.add(item);
        // The numbers are written into the shared MediaItem objects, so every call renumbers them
        // and other code sees the same numbers; in the example above C gets 1, A 2 and B 3.
        for (int i = 0; i < ordered.size(); i++) ordered.get(i).number = i + 1;
        categoryList = ordered;
        categoryListView = listView;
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
                    row.addView(numberText, new LinearLayout.LayoutParams(dp(isTv ? 52 : 40), -2));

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
                            new LinearLayout.LayoutParams(0, -2, 1);
                    textParams.leftMargin = dp(12);
                    row.addView(textColumn, textParams);
                }

                MediaItem item = ordered.get(position);
                int number = item.number;
                // Falls back to position + 1 when an item has no number yet.
                numberText.setText(String.valueOf(number > 0 ? number : position + 1));
                name.setText((containsItem("live", item.id) ? "⭐ " : "") + item.name);
                String extra = (String) categoryDates.get(item.id);
                // Shows the cached detail text when there is some, and a plain live label
                // otherwise.
                details.setText(extra != null ? "🔴 " + extra : "🔴 Ao vivo");
                loadPoster(poster, item.icon);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onLiveItemSelected(ordered, parent, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) ->
                onLiveLongPress(ordered, adapter, parent, view, position, id));
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a selection position past the end of the ordered list.
                if (position >= ordered.size()) return;
                MediaItem item = ordered.get(position);
                String info = (String) categoryDates.get(item.id);
                // The number prefix is added only when populateList has set one.
                description.setText((item.number > 0 ? item.number + " • " : "")
                        + item.name + (info != null ? "  •  " + info : ""));
                // Details are fetched only on a cache miss; the callback refreshes the rows and
                // shows the loaded text, this time without the number prefix.
                if (info == null) {
                    loadItemDetails(item, () -> {
                        adapter.notifyDataSetChanged();
                        String loadedInfo = (String) categoryDates.get(item.id);
                        if (loadedInfo != null) {
                            description.setText(item.name + "  •  " + loadedInfo);
                        }
                    });
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Same one-shot focus restore as in populateGrid, checked against the reordered list.
        if (isLiveSelected && currentChannelIndex >= 0 && currentChannelIndex < ordered.size()) {
            isLiveSelected = false;
            listView.post(() -> restoreListFocus(listView));
        }
        // Preloads details for up to the first five rows not already cached, and each completion
        // refreshes the adapter; a list of three items loads three.
        for (int i = 0, limit = Math.min(5, ordered.size()); i < limit; i++) {
            MediaItem item = ordered.get(i);
            if (!categoryDates.containsKey(item.id)) {
                loadItemDetails(item, adapter::notifyDataSetChanged);
            }
        }
    }

    // ---------- Foco / telas ----------

    /** "grid" ou "liveList" focam a lista da seção; as demais focam o botão padrão. */
    void focusSection(String section) {
        // Either target may be null; requestFocusIfShown ignores a null or hidden view.
        View view = section.equals("grid") || section.equals("liveList")
                ? categoryListView2 : defaultFocusButton;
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
            layout.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.leftMargin = dp(36);
            layout.addView(rightColumn, params);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -2); contentParams.topMargin = dp(14);
            content.addView(layout, contentParams); }
        else { content.addView(column); content.addView(rightColumn); }
        TextView accountInfo = createTextView("Carregando dados da conta...", 16, 0xffb9a8d9, false); column.addView(accountInfo);
        // One runnable fills the text right away and again through runIfValid when the API call
        // answers.
        Runnable showAccountInfo = () -> showAccountInfo(accountInfo);
        showAccountInfo.run();
        callApi("", null, (json, error) -> runIfValid(showAccountInfo, json, error));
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
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); if (i > 0) params.leftMargin = dp(8);
            scaleRow.addView(button, params); }
        addWithTopMargin(column, scaleRow, 10);
        addWithTopMargin(column, createTextView("👤 Perfis", 17, 0xfff2eefa, true), 22);
        addWithTopMargin(column, createTextView("Perfil atual: " + profileName + ". Favoritos e continuar assistindo são de cada perfil.", 14, 0xffb9a8d9, false), 6);
        View profileButton = createButton("Trocar / gerenciar perfis");
        profileButton.setOnClickListener(this::onRefreshClick);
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
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); if (i > 0) params.leftMargin = dp(8);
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
        // The status text is appended only when lastPosition is above 0.
        boolean sleepOn = isSleepEnabled(); addWithTopMargin(rightColumn, createTextView(sleepOn ? "Ativado: para depois de " + getSleepMinutes() + " minutos assistindo." + (lastPosition > 0 ? " " + getSleepStatusText() : "") : "Desativado. Ativa e escolhe o tempo.", 14, 0xffb9a8d9, false), 6);
        LinearLayout sleepRow = new LinearLayout(this); sleepRow.setOrientation(LinearLayout.HORIZONTAL);
        View sleepToggle = createMenuButton(sleepOn ? "✓ Ativado" : "Desativado", sleepOn);
        sleepToggle.setOnClickListener(this::toggleSleepTimer); sleepRow.addView(sleepToggle);
        // Minute choices appear only while the sleep timer is on; the one equal to getSleepMinutes
        // is marked.
        if (sleepOn) { int[] values = {15, 30, 45, 60, 90}; for (int minutes : values) { boolean active = getSleepMinutes() == minutes;
                View button = createMenuButton((active ? "✓ " : "") + minutes, active);
                final int selectedMinutes = minutes; button.setOnClickListener(view -> setSleepMinutes(selectedMinutes, view));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.leftMargin = dp(8);
                sleepRow.addView(button, params); } }
        addWithTopMargin(rightColumn, sleepRow, 10);
        addWithTopMargin(rightColumn, createTextView("Versão instalada: " + getAppVersionName(), 13, 0xffb9a8d9, false), 22);
        View logoutButton = createButton("Trocar conta / sair");
        logoutButton.setOnClickListener(this::logoutCredentials); addWithTopMargin(rightColumn, logoutButton, 14);
        // The back button is also stored in categoryPane.
        View backButton = createButton("← Voltar"); backButton.setOnClickListener(this::onBackClicked); addWithTopMargin(rightColumn, backButton, 10); categoryPane = backButton;
        // The scroll view is not focusable, so D-pad focus goes to the buttons inside it.
        ScrollView scrollView = new ScrollView(this); scrollView.setFocusable(false); scrollView.addView(content);
        wrapper.addView(scrollView, new LinearLayout.LayoutParams(0, -1, 1));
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

}
