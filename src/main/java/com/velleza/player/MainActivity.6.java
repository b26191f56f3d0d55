/*
 * Builds every screen of a stream player in code and turns catalogue items into stream URLs for
 * startPlayback. Each URL is built from serverUrl, the two credentials, the item id and an
 * extension, and movies get a saved resume position. Shared fields carry state between screens and
 * playback: currentScreen, the action to run when playback ends, the live channel list and index,
 * and update details held back while a player exists. Dialogs are full-screen overlays added on
 * top of contentFrame, and a flag stops a second one from stacking. applyAccountInfo fills the
 * account fields from the login response.
 */
package com.velleza.player;
import resources.Drawables;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * isSeriesPlaying reads this item's "type"; null counts as no series playing.
     */
    JSONObject currentItem;

    /**
     * The list the current live channel was picked from; liveIndex indexes into it, and favourites
     * set it to null.
     */
    List<MediaItem> channelList;

    /**
     * showNotice does nothing while this is null.
     */
    TextView statusText;

    // ===== UI =====
    FrameLayout contentFrame;

    // ===== Player =====
    ExoPlayer player;

    /**
     * These three are joined into every stream path as serverUrl/kind/username/password/id.ext.
     */
    String serverUrl = "";
    String username = "";
    String password = "";

    // Conta (vem da API, não é digitada)
    String expDate = "";
    String accountStatus = "";
    String trialFlag = "";
    /**
     * Left empty when the response has neither active_cons nor max_connections.
     */
    String connectionsInfo = "";
    /**
     * Chooses TV or phone sizes throughout the layout code and the branch taken in computeUiScale.
     */
    boolean isTv = false;

    /**
     * Set when the update dialog is built; while it is true, both onUpdateAvailable and
     * showUpdateDialog return at once.
     */
    boolean updateDialogShown = false;

    // Atualização adiada enquanto o player está aberto
    String pendingUpdateVersion = null;
    String pendingUpdateUrl = null;
    String pendingUpdateNotes = null;
    /**
     * showSleepScreen sets this to returnToScreen.
     */
    Runnable pendingAction = null;

    /**
     * The value "browse" decides autoPlayNext and which back action playback gets; playItem sets
     * "fav" for series and showSleepScreen sets "sleep".
     */
    String currentScreen = "home";

    // O que fazer ao voltar do player
    Runnable afterPlaybackAction = null;

    /**
     * Bound to the main looper, so posted runnables such as the notice hider run on the UI thread
     * and may touch views.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stays -1 when there is no list or the chosen channel's id is not in it.
     */
    int liveIndex = -1;

    /**
     * True only for live channels started from the "browse" screen.
     */
    boolean autoPlayNext = false;

    /**
     * playWithList compares its id with the new item to record the previous channel.
     */
    MediaItem currentChannel = null;

    /**
     * Kept so that a new notice can cancel the hide timer of the one before.
     */
    Runnable noticeRunnable = null;
    /**
     * Multiplies menu text sizes; see computeUiScale for its range.
     */
    float uiScale = 1.0F;

    /**
     * Guards showPinDialog so that two PIN overlays cannot stack.
     */
    boolean isOverlayShown = false;

    /**
     * skipIntro hides this after seeking.
     */
    Button skipButton = null;

    Runnable pendingRunnable = null;

    /**
     * Wall-clock millis at which the sleep timer ends; 0 or less means the timer is off.
     */
    long sleepEndTime = 0L;
    /**
     * Set by playWithList when live playback moves to a different channel id; the index is reset
     * to -1 at that point.
     */
    int previousChannelIndex = -1;
    String previousChannelId = null;

    /**
     * Replaced with a new list by buildSidebar, so earlier buttons drop out each time the sidebar
     * is rebuilt.
     */
    java.util.List<android.view.View> focusables = new java.util.ArrayList<android.view.View>();

    Button defaultFocusButton = null;

    android.view.View categoryPane = null;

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
            autoPlayNext = false;
            // Voltar do player leva aos Favoritos.
            afterPlaybackAction = this::showFavorites;
            // Drops any earlier browse list so that liveIndex cannot point into a list this
            // favourite does not belong to.
            channelList = null;
            liveIndex = -1;
            streamUrl = serverUrl + "/live/" + username + "/" + password + "/" + it.id + ".ts";
            title = it.name;
            info = buildPlaybackInfo("live", it, title);
            startPos = 0L;
        } else {
            afterPlaybackAction = this::showFavorites; // volta pra "fav"
            streamUrl = serverUrl + "/movie/" + username + "/" + password + "/" + it.id + "." + it.extension;
            title = it.name;
            info = buildPlaybackInfo("movie", it, title);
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
        focusables = new java.util.ArrayList<android.view.View>();
        defaultFocusButton = null;
        categoryPane = null;

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackground(roundedBackground(-233568730, -12968858, 0));
        bar.setPadding(dp(isTv ? 14 : 10), dp(isTv ? 18 : 14), dp(isTv ? 14 : 10), dp(isTv ? 16 : 12));
        LinearLayout.LayoutParams barP = new LinearLayout.LayoutParams(dp(isTv ? 208 : 132), LinearLayout.LayoutParams.MATCH_PARENT);
        bar.setLayoutParams(barP);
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
            final String[] navCopy = nav;
            btn.setOnClickListener(v -> navigateTo(navCopy, v));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each button is full-width and as
            // tall as its content.
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
            bp.topMargin = dp(isTv ? 10 : 8);
            bar.addView(btn, bp);
        }

        // Espaço flexível empurra Configurações e contato para o fim da barra
        bar.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1f));

        // Configurações
        Button settingsBtn = createMenuButton("⚙  Configurações", itemSelecionado.equals("conta"));
        settingsBtn.setTag("nav");
        focusables.add(settingsBtn);
        if (itemSelecionado.equals("conta")) defaultFocusButton = settingsBtn;
        settingsBtn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        settingsBtn.setOnClickListener(v -> onSettingsClick(v));
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(-1, -2);
        sp2.topMargin = dp(0);
        bar.addView(settingsBtn, sp2);

        // Contato do suporte
        LinearLayout contact = new LinearLayout(this);
        contact.setOrientation(LinearLayout.HORIZONTAL);
        contact.setGravity(Gravity.CENTER_VERTICAL);
        ImageView wa = new ImageView(this);
        wa.setImageResource(Drawables.wa);
        contact.addView(wa, new LinearLayout.LayoutParams(dp(isTv ? 30 : 22), dp(isTv ? 30 : 22)));
        TextView phone = createTextView("+55 11 5555-0100", 14.0F, -4609831, false);
        LinearLayout.LayoutParams ph = new LinearLayout.LayoutParams(-2, -2);
        ph.leftMargin = dp(8);
        contact.addView(phone, ph);
        LinearLayout.LayoutParams ctp = new LinearLayout.LayoutParams(-1, -2);
        ctp.topMargin = dp(isTv ? 18 : 12);
        bar.addView(contact, ctp);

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
            button.setBackground(stateBackground(-14413760, 24));
        }
        return button;
    }

    /**
     * Each call replaces the pending hide timer, so the newest notice always stays visible for the
     * full 2500 ms.
     */
    void showNotice(String text) {
        TextView view = statusText;
        if (view == null) {
            return;
        }
        view.setText(text);
        statusText.setVisibility(View.VISIBLE);
        Runnable runnable = noticeRunnable;
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
        Runnable hide = noticeRunnable = () -> hideNotice();
        mainHandler.postDelayed(hide, 2500L);
    }

    // Entre as variantes do canal, prefere a que bate com a preferência salva
    MediaItem pickPreferredVariant(MediaItem item, List list) {
        // With no saved key, a null item or a null list, the item comes back unchanged. Otherwise
        // the item itself is checked first, then its variants in order, and the first match wins.
        String key = getPreferredVariantKey();
        if (!key.isEmpty() && item != null && list != null) {
            if (variantKey(item.name).equals(key)) {
                return item;
            }
            for (MediaItem variant : (List<MediaItem>) findVariants(item, list)) {
                if (variantKey(variant.name).equals(key)) {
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
        LinearLayout box = createPanel(isTv ? 40 : 24);
        box.setBackground(roundedBackground(-15201746, -4626433, 18));
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = createTextView("\ud83d\udc51 Atualiza\u00e7\u00e3o dispon\u00edvel", 24.0F, -856326, true);
        title.setGravity(Gravity.CENTER);
        TextView message = createTextView(new StringBuilder().append("Nova vers\u00e3o ").append(version).append(" do CINEPLAY.")
                .append(notes.isEmpty() ? "" : "\n" + notes).toString(), 16.0F, -4609831, false);
        message.setGravity(Gravity.CENTER);
        TextView status = createTextView("", 14.0F, -4626433, false);
        status.setGravity(Gravity.CENTER);
        boolean downloaded = isValidApk(getUpdateFile());
        Button updateButton = createButton(downloaded ? "\u2b07  INSTALAR (j\u00e1 baixado)" : "\u2b07  ATUALIZAR AGORA");
        if (downloaded) {
            status.setText("A atualiza\u00e7\u00e3o j\u00e1 est\u00e1 baixada neste aparelho \u2705 \u00c9 s\u00f3 tocar pra instalar.");
        }
        Button laterButton = createButton("Depois");
        box.addView(title);
        addWithMargin(box, message, 12);
        addWithMargin(box, updateButton, 22);
        addWithMargin(box, laterButton, 12);
        addWithMargin(box, status, 10);
        // TV gets a fixed 720dp box; phones get full width less 24dp on each side.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(isTv ? dp(720) : -1, -2, Gravity.CENTER);
        if (!isTv) {
            params.leftMargin = dp(24);
            params.rightMargin = dp(24);
        }
        overlay.addView(box, params);
        // Added last, so it draws above the current screen and covers it fully.
        contentFrame.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        laterButton.setOnClickListener(v -> onUpdateLater(overlay, v));
        updateButton.setOnClickListener(v -> onUpdateClick(status, updateButton, laterButton, url, v));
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
     * While isOverlayShown is true, further calls are ignored. The PIN field gets focus so that
     * typing can start at once.
     */
    void showPinDialog(String title, String message, PinCallback callback) {
        if (isOverlayShown) {
            return;
        }
        isOverlayShown = true;
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(-872415232);
        overlay.setFocusable(true);
        LinearLayout box = createPanel(isTv ? 40 : 24);
        box.setBackground(roundedBackground(-15201746, -4626433, 18));
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView titleView = createTextView(title, 24.0F, -856326, true);
        titleView.setGravity(Gravity.CENTER);
        TextView messageView = createTextView(message, 16.0F, -4609831, false);
        messageView.setGravity(Gravity.CENTER);
        EditText pinInput = createInput("PIN de 4 n\u00fameros", "", true);
        // número em modo senha
        pinInput.setInputType(18);
        View confirm = createButton("Confirmar");
        View cancel = createButton("Cancelar");
        box.addView(titleView);
        addWithMargin(box, messageView, 12);
        addWithMargin(box, pinInput, 20);
        addWithMargin(box, confirm, 18);
        addWithMargin(box, cancel, 12);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(isTv ? dp(620) : -1, -2, Gravity.CENTER);
        if (!isTv) {
            params.leftMargin = dp(24);
            params.rightMargin = dp(24);
        }
        overlay.addView(box, params);
        contentFrame.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        cancel.setOnClickListener(v -> onPinCancel(overlay, v));
        confirm.setOnClickListener(v -> onPinConfirm(pinInput, overlay, callback, v));
        pinInput.requestFocus();
    }

    /**
     * A linear scan over loadFavorites; both type and id must match, so the same id under another
     * type is not a favourite.
     */
    boolean isFavorite(String type, String id) {
        for (JSONObject object : (List<JSONObject>) loadFavorites()) {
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
            long position = player.g0();
            long duration = player.F();
            long target = 85000L + position;
            // Example: position 10000 and duration 60000 give target 95000 and cap max(10000,
            // 55000) = 55000, so the seek goes to 55000. The max keeps a position already inside
            // the last 5 s from moving backwards. A duration of 0 or less skips the cap.
            long seekTo = duration > 0L ? Math.min(target, Math.max(position, duration - 5000L)) : target;
            player.P(seekTo);
            View skip = skipButton;
            if (skip != null) {
                skip.setVisibility(View.GONE);
            }
            showNotice("\u23ed Abertura pulada");
        }
    }

    /**
     * Shows the form screen first, then adds the input and the buttons to its panel. A null
     * initial becomes "".
     */
    void showTextInput(String title, String hint, String initial, TextCallback callback) {
        LinearLayout layout = createPanel(isTv ? 36 : 22);
        showFormScreen(title, null, layout);
        EditText input = createInput(hint, initial == null ? "" : initial, false);
        addWithMargin(layout, input, 22);
        View confirm = createButton("Confirmar");
        confirm.setOnClickListener(v -> onTextInputConfirm(input, callback, v));
        addWithMargin(layout, confirm, 18);
        View cancel = createButton("Cancelar");
        cancel.setOnClickListener(v -> onTextInputCancel(v));
        addWithMargin(layout, cancel, 12);
        input.requestFocus();
        // Puts the cursor after any prefilled text.
        input.setSelection(input.getText().length());
    }

    boolean hasItem(String key, String id) {
        // Compares ids only; cached items are expected to have non-null ids, which MediaItem's
        // defaults give.
        for (MediaItem item : (List<MediaItem>) getCachedItems(key)) {
            if (item.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    boolean isSleepEnabled() {
        // Defaults to off when the "ui" preferences have no value.
        return getSharedPreferences("ui", 0).getBoolean("sleepAtivado", false);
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
        JSONObject item = currentItem;
        return item != null && "series".equals(item.optString("type"));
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
        if (!isValidApk(file)) {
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
        cancelPendingTasks();
        if (player != null) {
            stopPlayback(true);
        }
        currentScreen = "sleep";
        pendingAction = this::returnToScreen;
        LinearLayout layout = createPanel(isTv ? 48 : 26);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(gradientBackground(-15006413, -16318448, 0));
        TextView title = createTextView("\ud83c\udf19 Sleep timer", 32.0F, -856326, true);
        title.setGravity(Gravity.CENTER);
        TextView message = createTextView("A reprodu\u00e7\u00e3o parou no tempo que tu escolheu.\nBoa noite! \ud83d\ude34", 18.0F,
                -4609831, false);
        message.setGravity(Gravity.CENTER);
        View resume = createButton("\u25b6 Continuar assistindo");
        resume.setOnClickListener(v -> onResumeAfterSleep(v));
        layout.addView(createLogo(isTv ? 420 : 280));
        addWithMargin(layout, title, 26);
        addWithMargin(layout, message, 14);
        addWithMargin(layout, resume, 32);
        contentFrame.removeAllViews();
        contentFrame.addView(layout);
        resume.requestFocus();
    }

    /**
     * Shows the loading state first, then hands doLogin to runInBackground.
     */
    void login() {
        showLoading("Entrando...");
        runInBackground(() -> doLogin());
    }

    void playMedia(MediaItem item, String type) {
        playWithList(item, type, null);
    }

    int getSleepMinutes() {
        int minutes = getSharedPreferences("ui", 0).getInt("sleepMinutos", 30);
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
        autoPlayNext = isLive && currentScreen.equals("browse");
        Runnable back;
        if (currentScreen.equals("browse")) {
            back = () -> reopenBrowse(type);
        } else {
            back = this::returnToScreen;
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
            info = buildPlaybackInfo("live", chosen, title);
            startPos = 0L;
        } else {
            if (!type.equals("movie")) {
                Runnable seriesBack;
                if (currentScreen.equals("browse")) {
                    seriesBack = () -> reopenSeriesBrowse();
                } else {
                    seriesBack = this::returnToScreen;
                }
                loadSeriesDetail(item, seriesBack, 0);
                return;
            }
            streamUrl = serverUrl + "/movie/" + username + "/" + password + "/" + item.id + "." + item.extension;
            title = item.name;
            info = buildPlaybackInfo("movie", item, title);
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
     * Every string field defaults to a non-null value, so id comparisons and URL concatenation
     * never meet null; extension defaults to "mp4".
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
     * Receives the text entered in the PIN dialog; showPinDialog passes it to onPinConfirm.
     */
    interface PinCallback {
        void onInput(String value);
    }

    /**
     * Receives the confirmed text from showTextInput through onTextInputConfirm.
     */
    interface TextCallback {
        void onInput(String value);
    }
}
