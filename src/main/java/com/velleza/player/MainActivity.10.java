/*
 * Builds the player's whole interface in code inside one FrameLayout, contentFrame, and switches
 * screens by clearing it and adding a new root view. Shared fields such as section, currentScreen
 * and the two Back actions decide what each screen shows and what the Back key does. onCreate
 * detects a TV, loads scale and profile, then reads the saved login to show either the login form
 * or a silent sign-in. dispatchKeyEvent routes remote keys in three stages: app navigation outside
 * the player, number keys for jumping to a channel, and playback keys while the player is active.
 */
package com.velleza.player;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import search.SearchRunnable;

public class MainActivity extends Activity {

    // ================== ESTADO ==================

    // Item aberto no player (o campo "type" diz se é série)
    JSONObject currentItem;
    // Player está no ao vivo
    boolean isLive;
    // Canais do ao vivo (pra trocar canal, números e guia)
    List channelList;

    /**
     * Root of every screen; each screen builder calls removeAllViews and then adds its own root.
     */
    FrameLayout contentFrame;
    /**
     * Checked for null everywhere, because it can be absent, or present but kept in the background
     * with playerActive false.
     */
    ExoPlayer player;

    /**
     * Set in onCreate; the user and pass come from the "login" preferences, and either being empty
     * leads to showLogin.
     */
    String serverUrl = "";
    String username = "";
    String password = "";

    // Seção: 'live' | 'movie' | 'series'
    String section = "live";
    // Aparelho é TV (controle remoto)
    boolean isTv = false;

    String pendingCategory = null;

    // Ação do Voltar fora do player (ex.: voltar pra Início)
    Runnable pendingAction = null;

    // Tela atual: 'home' | 'browse' | 'blocked'
    String currentScreen = "home";
    // Ação do Voltar dentro do player
    Runnable pendingAction2 = null;

    /**
     * Set to true when Back leaves a background live stream for the browse screen.
     */
    boolean isLiveSelected = false;
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread.
     */
    android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Changed only by DPAD up/down in steps of 0.1, clamped to 0..1, and shown to the user as a
     * volume percentage.
     */
    float playbackSpeed = 1f;     // volume do player (0-1)
    /**
     * True only while the full-screen player owns the keys; false with a non-null player means
     * playback runs behind other screens.
     */
    boolean playerActive = false;
    /**
     * With live playback and a current channel, true makes Back keep the stream running and show
     * browse, instead of stopping.
     */
    boolean autoPlayNext = false;

    // Canal ao vivo atual
    MediaItem currentChannel = null;
    /**
     * Replaced by the mini preview view when browse keeps live playback.
     */
    PlayerView playerView = null;
    Runnable pendingRunnable = null;

    float uiScale = 1.0f;
    boolean blocked = false;

    // Perfil do usuário (preferências separadas). Padrão = Principal.
    String profileId = "p1";

    boolean compactLayout = false;
    /**
     * Non-null means an overlay is open: Back closes it, and navigation and digit keys are
     * ignored.
     */
    android.widget.FrameLayout introOverlay = null;
    /**
     * Digit jumps from the browse screen require this to be non-null.
     */
    List categoryList = null;
    View categoryPane = null;           // painel de categorias (esquerda)
    AdapterView categoryPicker = null;  // lista de categorias
    AdapterView categoryView = null;    // ListView (TV ao vivo) ou GridView de filmes/séries
    View focusedView = null;            // campo de busca (filmes/séries); null na TV ao vivo

    /**
     * Collects the horizontal rows built while the home screen is current.
     */
    List rowLayouts = new ArrayList();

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
        retry.setOnClickListener(this::onSearchClick);
        Button trocar = createButton("Trocar conta");
        trocar.setOnClickListener(this::logoutAndResetFlag);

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
            android.content.SharedPreferences sp = getSharedPreferences("perfis", MODE_PRIVATE);
            org.json.JSONArray a = new org.json.JSONArray(sp.getString("lista", "[]"));
            for (int i = 0; i < a.length(); i++) {
                org.json.JSONObject o = a.optJSONObject(i);
                if (o != null && !o.optString("id").isEmpty()) list.add(o);
            }
        } catch (Exception ignored) {}
        // Always returns at least one profile, e.g. a stored [{"name":"X"}] drops its only entry,
        // so the default p1 "Principal" is returned.
        if (list.isEmpty()) {
            org.json.JSONObject p = new org.json.JSONObject();
            try { p.put("id", "p1"); p.put("name", "Principal"); p.put("emoji", "👑"); } catch (Exception ignored) {}
            list.add(p);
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
        resumePendingPlayback();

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
        categoryListView.setSelector(createButtonBackground(10));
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
        hint.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams hintP = new LinearLayout.LayoutParams(-1, -2);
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

        LinearLayout.LayoutParams searchRowParams = new LinearLayout.LayoutParams(-1, -2);
        searchRowParams.bottomMargin = dp(12);
        // Filmes e séries têm a busca no topo; na TV ao vivo a barra da guia fica no lugar da busca.
        if (!sec.equals("live")) {
            col.addView(searchRow, searchRowParams);
        } else {
            LinearLayout guiaRow = new LinearLayout(this);
            guiaRow.setOrientation(LinearLayout.HORIZONTAL);
            Button rec = createMenuButton("🗓 Guia de programação", false);
            rec.setOnClickListener(this::onPlayAllClicked);
            guiaRow.addView(rec);
            Button ocCategoria = createMenuButton("🙈 Ocultar categoria", false);
            ocCategoria.setOnClickListener(v -> onHideCategoryClicked(sec, v));
            LinearLayout.LayoutParams ocP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ocP.leftMargin = dp(10);
            guiaRow.addView(ocCategoria, ocP);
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
        gridView.setSelector(createButtonBackground(12));
        gridView.setDrawSelectorOnTop(true);
        gridView.setFocusable(true);

        ListView liveListView = new ListView(this);
        liveListView.setTag("liveList");
        liveListView.setDividerHeight(dp(2));
        liveListView.setSelector(createButtonBackground(10));
        liveListView.setDrawSelectorOnTop(true);
        liveListView.setFocusable(true);

        // Only one of the two views is added, but both go to the search and category callbacks;
        // focusedView is null for live because no search field is shown.
        AdapterView listView = sec.equals("live") ? liveListView : gridView;
        categoryView = listView;
        focusedView = sec.equals("live") ? null : searchInput;
        categoryPane = categoryListView;

        // Height 0 with weight 1 makes the list or grid fill the remaining vertical space below
        // the header rows.
        if (sec.equals("live")) col.addView(liveListView, new LinearLayout.LayoutParams(-1, 0, 1f));
        else col.addView(gridView, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Ação do botão Buscar (e do Enter no campo de busca)
        final Runnable doSearch = new SearchRunnable(this, searchInput, hint, heading, sec, liveListView, gridView);
        searchButton.setOnClickListener(v -> runAction(doSearch, v));
        searchInput.setOnEditorActionListener((v, actionId, event) -> onEnterKeyPressed(doSearch, v, actionId, event));
        clearButton.setOnClickListener(v -> clearSearchAndReload(searchInput, sec, heading, hint, gridView, liveListView, v));

        // Na TV ao vivo: mini-player à direita, assistindo enquanto escolhe o canal
        if (keepPlayerForLive) {
            LinearLayout preview = new LinearLayout(this);
            preview.setOrientation(LinearLayout.VERTICAL);
            preview.setPadding(dp(isTv ? 16 : 10), dp(isTv ? 22 : 12), 0, 0);
            TextView name = createTextView("🔴 " + currentChannel.name, 16f, 0xFFF2EEFA, true);
            name.setMaxLines(2);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            preview.addView(name);
            PlayerView miniView = new PlayerView(this);
            miniView.setUseController(false);
            miniView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
            miniView.setBackground(roundedBackground(0xFF000000, 0xFF9D4DFF, 12));
            playerView = miniView;
            int playerWidth = dp(isTv ? 330 : 200);
            // Keeps a 16:9 box, e.g. if dp(330) is 990 px then the height is 990*9/16 = 556 px,
            // truncated by integer division.
            LinearLayout.LayoutParams pP = new LinearLayout.LayoutParams(playerWidth, playerWidth * 9 / 16);
            pP.topMargin = dp(10);
            preview.addView(miniView, pP);
            // The running player is attached to the new view instead of being recreated, so the
            // current channel carries over into the preview.
            miniView.setPlayer(player);
            if (!player.R()) player.k();
            TextView detailsText = createTextView("", 13f, 0xFFB967FF, false);
            detailsText.setMaxLines(4);
            detailsText.setEllipsize(android.text.TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams dP = new LinearLayout.LayoutParams(dp(isTv ? 330 : 200),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dP.topMargin = dp(10);
            preview.addView(detailsText, dP);
            // A local copy, so the details callback fills text for this channel even if
            // currentChannel changes before it runs.
            MediaItem channel = currentChannel;
            bindItemDetails(channel, () -> showCategoryDate(channel, detailsText));
            TextView tip = createTextView("Escolhe um canal e aperta OK\npra assistir em tela cheia",
                    13f, 0xFFB9A8D9, false);
            LinearLayout.LayoutParams tP = new LinearLayout.LayoutParams(-2, -2);
            tP.topMargin = dp(10);
            preview.addView(tip, tP);
            body.addView(preview, new LinearLayout.LayoutParams(-2, -1));
        }

        screen.addView(body, new LinearLayout.LayoutParams(0, -1, 1));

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
        callApi(catAction, null, (data, err) -> showCategories(sec, countText, categoryListView, heading, gridView, liveListView, data, err));
    }

    // Últimos assistidos do perfil ativo
    List loadRecents() {
        List list = new ArrayList();
        try {
            android.content.SharedPreferences sp = getSharedPreferences("historico", MODE_PRIVATE);
            // Recentes são do perfil: perfis extras partem vazio (p1 herda o histórico antigo)
            String key = "recentes_" + profileId;
            // Lookup order: recentes_<profile>; for p1 only, a missing key falls back to the older
            // "recentes" list; e.g. profile p2 with no key starts with an empty list.
            String raw = sp.getString(key, "p1".equals(profileId) ? sp.getString("recentes", "[]") : "[]");
            org.json.JSONArray array = new org.json.JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                org.json.JSONObject o = array.optJSONObject(i);
                // Non-object entries are skipped; on a parse error the partial list is returned.
                if (o != null) list.add(o);
            }
        } catch (Exception ignored) {}
        return list;
    }

    // Linha "Últimos canais" com os recentes (TV ao vivo)
    LinearLayout buildRecentRow(List recents) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView title = createTextView("📺 Últimos canais", 20f, 0xFFF2EEFA, true);
        LinearLayout.LayoutParams tP = new LinearLayout.LayoutParams(-1, -2);
        tP.topMargin = dp(26);
        tP.bottomMargin = dp(10);
        box.addView(title, tP);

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
            org.json.JSONObject r = (org.json.JSONObject) recents.get(i);
            MediaItem t = new MediaItem();
            t.id = r.optString("id");
            t.name = r.optString("name");
            t.icon = r.optString("icon");
            tiles.add(t);
        }
        for (int i = 0; i < tiles.size(); i++) {
            MediaItem t = (MediaItem) tiles.get(i);
            View card = createItemView(t, "live");
            // Each card passes the whole tiles list together with the tapped tile to openLiveItem.
            card.setOnClickListener(v -> openLiveItem(t, tiles, v));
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
        if (event.getAction() == KeyEvent.ACTION_DOWN && introOverlay == null && (player == null || !playerActive)
                && !(getCurrentFocus() instanceof EditText)
                && handleDpad(event.getKeyCode())) return true;

        // Números do controle: com a lista de canais na tela, vai direto pro canal.
        if (event.getAction() == KeyEvent.ACTION_DOWN && introOverlay == null
                && !(getCurrentFocus() instanceof EditText)) {
            // Maps both the top-row and keypad digits to 0..9, e.g. KEYCODE_7 gives 7 and
            // KEYCODE_NUMPAD_3 gives 3; any other key stays -1.
            int kc = event.getKeyCode();
            int digito = -1;
            if (kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9) digito = kc - KeyEvent.KEYCODE_0;
            else if (kc >= KeyEvent.KEYCODE_NUMPAD_0 && kc <= KeyEvent.KEYCODE_NUMPAD_9)
                digito = kc - KeyEvent.KEYCODE_NUMPAD_0;
            // Digits apply in two places: the live player with a channel list, or the live browse
            // screen once categories have loaded.
            boolean guia = (player != null && playerActive && isLive && channelList != null)
                    || (currentScreen.equals("browse") && section.equals("live") && categoryList != null);
            if (digito >= 0 && guia) {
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
                playbackSpeed = Math.max(0f, Math.min(1f, playbackSpeed + (code == KeyEvent.KEYCODE_DPAD_UP ? 0.1f : -0.1f)));
                player.j(playbackSpeed);
                showToast((playbackSpeed == 0f ? "🔇" : "🔊") + " Volume " + Math.round(playbackSpeed * 100) + "%");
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
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER) && introOverlay == null
                    && !(getCurrentFocus() instanceof android.widget.Button)) {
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
                org.json.JSONObject current = currentItem;
                if (current != null && "series".equals(current.optString("type"))) skipIntro();
                else if (isLive) switchChannel(1);
                return true;
            }

            // Avançar / voltar
            if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                player.W();
                showToast("⏩ Avançar");
                return true;
            }
            if (code == KeyEvent.KEYCODE_MEDIA_REWIND) {
                player.c0();
                showToast("⏪ Voltar");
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
        if (introOverlay != null) {   // janela aberta → Voltar fecha a janela
            removePendingOverlay();
            return;
        }
        Runnable action;
        // Inside the player, the one-shot pendingAction2 is taken and cleared before deciding
        // whether to keep or stop playback.
        if (player != null && playerActive) {
            action = pendingAction2;
            pendingAction2 = null;
            if (isLive && autoPlayNext && currentChannel != null) {
                // Clearing playerActive without stopping hands the keys back to navigation while
                // the stream keeps playing.
                playerActive = false;        // keep player in background, but show browse screen
                if (action == null) { section = "live"; isLiveSelected = true; showBrowseScreen(); return; }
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
        serverUrl = "http://server.example";
        username = loginPrefs.getString("user", "");
        password = loginPrefs.getString("pass", "");

        // Checa atualização sem travar a tela
        checkForUpdate(false, null);

        // With both credentials saved the login form is skipped; if either is empty the form
        // opens.
        if (username.isEmpty() || password.isEmpty()) showLogin(null);
        else showLoginProgress();   // loga em silêncio, sem tela de "entrando" desnecessária
    }

    @Override
    protected void onDestroy() {
        // Stops playback with true, the same argument used when Back leaves the player.
        stopPlayback(true);
        super.onDestroy();
    }

    // ================== TIPOS ==================
    interface TextCallback {
        void onInput(String text);
    }
    interface IndexCallback {
        void onIndex(int index);
    }

    /**
     * Defaults are empty strings, "mp4" and zeros, so fields read from a fresh item are never
     * null.
     */
    static class MediaItem {
        String id = "";
        String name = "";
        String extension = "mp4";
        String icon = "";
        String plot = "";
        String cast = "";
        String genre = "";
        String released = "";
        long timestamp = 0;
        int number = 0;
    }
    interface TextCallback2 {
        void onText(String text);
    }
    interface ListCallback {
        void onListLoaded(List list);
    }
    interface ResultCallback {
        /**
         * Receives the loaded data or an error message for one request, as used by callApi above.
         */
        void onResult(Object data, String error);
    }
}
