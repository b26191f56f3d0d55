package com.velleza.player;

import ui.Drawables;
import ui.LoginClickListener;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    interface ResultCallback { void onResult(Object result, String error); }

    FrameLayout contentFrame;
    ExoPlayer player;

    String serverUrl = "", username = "", password = "";

    boolean isTv = false;
    boolean isPlaying = false;
    String pendingServer = null;

    String lastStreamId = null;
    String pendingTitle = null;
    String pendingCategory = null;

    Runnable pendingAction = null;
    String currentScreen = "home";
    Runnable deferredAction = null;

    int episodeIndex = 0;

    Handler mainHandler = new Handler(Looper.getMainLooper());
    ExecutorService executor = Executors.newFixedThreadPool(3);

    String announcement = "";
    String profileId = "p1", profileName = "Principal";

    boolean controlsVisible = false;
    boolean compactLayout = false;

    Runnable pendingRunnable = null;
    long lastActionMs = 0;
    boolean isRefreshing = false;

    View categoryPane = null;
    boolean isLive;

    List<LinearLayout> rowLayouts = new ArrayList<>();

    TextView overlayText = null;

    void showHome() {
        toggleTvMode(false);
        pendingAction = null;
        currentScreen = "home";
        deferredAction = null;
        resumePendingPlayback();
        startPeriodicStats();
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
        liveBtn.setOnClickListener(v -> onLiveTabClicked(v));
        View moviesBtn = createButton("🎬 FILMES");
        moviesBtn.setOnClickListener(v -> onMoviesTabClicked(v));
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

        List<JSONObject> favorites = getFilteredItems();
        if (!favorites.isEmpty()) {
            rows.addView(buildFavoritesRow(favorites));
        }

        List<JSONObject> recentMovies = loadRecents();
        recentMovies.removeIf(item -> isVisibleContent(item));
        if (recentMovies.size() > 12) {
            recentMovies = new ArrayList<>(recentMovies.subList(0, 12));
        }
        if (!recentMovies.isEmpty()) {
            rows.addView(buildRecentRow(recentMovies));
        }

        List<JSONObject> recentSeries = loadRecents();
        recentSeries.removeIf(item -> isResumable(item));
        if (!recentSeries.isEmpty()) {
            rows.addView(buildContinueRow(recentSeries));
        }

        LinearLayout movieLoadingRow = addLoadingRow(rows, "🎬 Filmes recém-adicionados");
        LinearLayout seriesLoadingRow = addLoadingRow(rows, "🍿 Séries recém-adicionadas");
        LinearLayout liveLoadingRow = addLoadingRow(rows, "📺 Canais ao vivo");

        loadItemsByType("movie", 16, items -> showHomeRows(movieLoadingRow, seriesLoadingRow, liveLoadingRow, items));
    }

    void retryAutoLogin() {
        if (username.isEmpty()) return;
        // Called again too soon: schedule one delayed retry instead
        if (System.currentTimeMillis() - lastActionMs < 1500) {
            if (!isRefreshing) {
                isRefreshing = true;
                mainHandler.postDelayed(() -> resetAndReload(), 1600);
            }
            return;
        }
        startLoad();
    }

    ImageView createLogo(int width) {
        ImageView logo = new ImageView(this);
        logo.setImageResource(Drawables.logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        logo.setLayoutParams(new LinearLayout.LayoutParams(dp(width), ViewGroup.LayoutParams.WRAP_CONTENT));
        return logo;
    }

    void showLogin(String errorMessage) {
        toggleTvMode(false);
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

        serverUrl = "http://iptv.example";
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
            SharedPreferences prefs = getSharedPreferences("ocultas", 0);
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

        if (isSeriesSelected() && player != null && player.g0() < 180000) {
            labels.add("⏭ Pular abertura");
            actions.add(this::skipIntro);
        }
        if (isLive) {
            labels.add("↩ Canal anterior");
            actions.add(this::playPreviousChannel);
            labels.add("🗓 Guia de programação");
            actions.add(() -> reloadHome());
        }
        labels.add("🌙 Sleep timer" + (isSleepEnabled() ? " (ativado, " + getSleepMinutes() + " min)" : " (desativado)"));
        actions.add(this::showSleepTimerMenu);
        labels.add("Fechar");
        actions.add(() -> noop());

        buildOptionList("☰ Opções", null, labels, index -> runAt(actions, index));
    }

    void removeToast() {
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
        buildOptionList("👤 " + name, null, labels, i -> onProfileMenuSelected(labels, name, id, i));
    }

    void showProfiles() {
        toggleTvMode(false);
        currentScreen = "perfil";
        pendingAction = controlsVisible ? this::showHome : null;
        resumePendingPlayback();

        ScrollView scroll = new ScrollView(this);
        scroll.setFocusable(false);
        scroll.setBackground(roundedGradient(0xFF2A0A4A, 0xFF070010, 0));

        LinearLayout content = createColumn(isTv ? 44 : 22);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView logo = createLogo(isTv ? 420 : 280);
        content.addView(logo);

        TextView title = createTextView(compactLayout ? "Gerenciar perfis" : "Quem está assistindo?", 30, 0xFFF2EEFA, true);
        title.setGravity(Gravity.CENTER);
        addWithTopMargin(content, title, 24);

        TextView hint = createTextView(compactLayout ? "Aperta OK num perfil pra renomear ou excluir." : "Cada perfil tem favoritos e continuar assistindo próprios.", 16, 0xFFB9A8D9, false);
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

            tile.setOnClickListener(v -> openItemByLayout(profile, v));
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

            addTile.setOnClickListener(v -> promptNewProfile(v));
            LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addParams.leftMargin = dp(18);
            row.addView(addTile, addParams);
        }

        profilesScroll.addView(row);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.topMargin = dp(30);
        scrollParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(profilesScroll, scrollParams);

        View manageBtn = createButton(compactLayout ? "✓ Pronto" : "✏ Gerenciar perfis");
        manageBtn.setOnClickListener(v -> onManageProfilesClicked(v));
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

    void resumePendingPlayback() {
        String id = lastStreamId;
        if (id != null && player == null && !isPlaying) {
            String title = pendingTitle;
            String category = pendingCategory;
            pendingCategory = null;
            pendingTitle = null;
            lastStreamId = null;
            mainHandler.postDelayed(() -> notifyIfNoPlayer(id, title, category), 600);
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
        String text = isSleepEnabled() ? "Ativado. " + getSleepStatusText() : "Desativado. Escolhe um tempo pra ativar.";
        buildOptionList("🌙 Sleep timer", text, labels, i -> applySleepTimer(choices, i));
    }

    static class MediaItem {
        String id = "";
        String name = "";
        String extension = "mp4";
        String icon = "";
        String categoryId = "";
        String plot = "";
        String description = "";
        String cast = "";
        long addedTimestamp = 0;
        int number = 0;
    }

    void callApi(String action, String extraParams, ResultCallback callback) {
        executor.execute(() -> fetchApiResponse(action, extraParams, callback));
    }
}
