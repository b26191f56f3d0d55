/*
 * Builds every screen in code inside contentFrame for a media player driven by a remote control: a
 * favorites poster grid, a program guide list, a brand header and a centered overlay that shows
 * channel digits as they are typed. Each screen sets currentScreen and pendingAction (the back
 * target), then replaces everything in contentFrame. handleDpad moves focus by hand between
 * sidebar buttons (focusables), the pane in categoryPane, home rows in rowLayouts and top buttons,
 * depending on currentScreen and view tags. Posters load through a byte-sized bitmap cache and a
 * two-thread executor, and delayed tasks run through mainHandler.
 */
package com.velleza.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * A number of 0 or less means no channel number is assigned; showGuide and selectChannel then
     * fill in the 1-based position in the channel list.
     */
    static class MediaItem {
        String id = "", name = "", extension = "mp4", streamUrl = "", icon = "";
        String categoryId = "", plot = "", cast = "";
        long addedTimestamp = 0;
        int number = 0;
    }

    String section = "live";
    boolean isTv = false;
    String pendingCategory = null;
    Runnable pendingAction = null;  // ação do voltar
    /**
     * handleDpad relies on these values: only "home" turns on row-to-row movement, and only
     * "browse" turns on top-button movement.
     */
    String currentScreen = "home";  // home | browse | fav | guide

    /**
     * Bound to the main looper, so posted tasks such as the delayed channel jump run on the UI
     * thread and can touch views.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Background threads for poster loading, so image work stays off the UI thread; at most two
     * images load at once.
     */
    ExecutorService executor2 = Executors.newFixedThreadPool(2);
    /**
     * The budget is in bytes because sizeOf returns each bitmap's byte count: 10 × 1024 × 1024 =
     * 10,485,760 bytes, so about six 500×750 ARGB_8888 posters (1,500,000 bytes each) fit before
     * older ones are evicted. The raw type makes get return Object, which is why loadPoster casts.
     */
    LruCache bitmapCache = new LruCache<String, Bitmap>(10 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    FrameLayout contentFrame;
    /**
     * While true and a player exists, showOverlay shows a toast instead of the overlay; showGuide
     * sets it back to false.
     */
    boolean playerActive = false;
    float uiScale = 1f;           // escala da interface
    String profileId = "p1", profileName = "Principal";
    String scaleMode = "auto";   // auto | normal | grande | pequena
    /**
     * Holds at most four digits; onDigitPressed clears it before a fifth digit is added.
     */
    String channelDigits = "";   // dígitos do canal digitados
    Runnable channelSwitchTask = null;
    /**
     * No entry means the guide row still shows the loading text, and an empty string means the
     * server has no EPG for that channel.
     */
    Map epgByChannel = new HashMap(); // id do canal -> texto do EPG
    List channelList;

    // ===== navegação por controle remoto =====
    List focusables = new ArrayList();
    /**
     * Gets focus when left is pressed on the first focusable item of a home row.
     */
    Button defaultFocusButton = null;
    /**
     * The view that right from a sidebar button moves into; showFavorites and showGuide point it
     * at their grid or list.
     */
    View categoryPane = null;
    ExoPlayer player;
    /**
     * Run at once by a right press in the "cat" list, after pending handler messages with the
     * token "cat" are removed.
     */
    Runnable clearCategoryTask = null;


    TextView overlayText = null;
    /**
     * Reuses one TextView for every overlay. The view is not removed here, so it stays on top
     * until contentFrame is cleared or another call moves it.
     */
    void showOverlay(String text) {
        // Com o player ativo, mostra como toast por cima do vídeo.
        if (player != null && playerActive) { showToast(text); return; }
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
        // -2 is WRAP_CONTENT, so the box fits its text and sits at the center of the frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        contentFrame.addView(overlayText, lp);
    }

    /**
     * Two-color gradient running from top-left to bottom-right; the radius goes through dp, and
     * callers pass 0 for square corners.
     */
    GradientDrawable roundedGradient(int color1, int color2, int radius) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{color1, color2});
        g.setCornerRadius(dp(radius));
        return g;
    }

    /**
     * Reads the current profile id (default "p1") and looks up its name in loadProfiles(). If no
     * entry matches, for example after that profile was removed, both fields go back to
     * "p1"/"Principal", so profileId never points at a missing profile.
     */
    void loadProfile() {
        profileId = getSharedPreferences("perfis", 0).getString("atual", "p1");
        for (Object o : loadProfiles()) {
            JSONObject p = (JSONObject) o;
            if (p.optString("id").equals(profileId)) { profileName = p.optString("name", "Principal"); return; }
        }
        profileId = "p1"; profileName = "Principal";
    }

    void showFavorites() {
        // Playback is stopped before the screen is rebuilt, and back now leads to the home screen.
        stopPlayback(false);
        currentScreen = "fav";
        pendingAction = new Runnable() { @Override public void run() { showHome(); } };
        resumePendingPlayback();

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
        final List items = getFilteredItems();
        // With no favorites, only the hint text is shown: no grid is built and nothing asks for
        // focus.
        if (items.isEmpty()) {
            addWithTopMargin(content, createTextView("Nenhum favorito ainda.\n\nVai em TV ao vivo, Filmes ou Séries, segura o OK no que tu gosta e ele aparece aqui ⭐", 18, 0xFFB967FF, false), 30);
            row.addView(content, new LinearLayout.LayoutParams(0, -1, 1));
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
        grid.setSelector(createButtonBackground(12));
        grid.setDrawSelectorOnTop(true);
        grid.setFocusable(true);
        categoryPane = grid;
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return items.size(); }
            public Object getItem(int i) { return items.get(i); }
            public long getItemId(int i) { return i; }
            @Override public android.view.View getView(final int i, android.view.View c, ViewGroup p) {
                LinearLayout card; ImageView icon; TextView nameView;
                // Reuses a recycled card. This works only because new cards always add the icon as
                // child 0 and the name as child 1.
                if (c instanceof LinearLayout) {
                    card = (LinearLayout) c; icon = (ImageView) card.getChildAt(0); nameView = (TextView) card.getChildAt(1);
                } else {
                    card = new LinearLayout(MainActivity.this);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setBackground(roundedBackground(0xFF180A2E, 0xFF3A1C66, 12));
                    card.setPadding(dp(5), dp(5), dp(5), dp(7));
                    icon = new ImageView(MainActivity.this);
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    card.addView(icon, new LinearLayout.LayoutParams(-1, dp(isTv ? 216 : 148)));
                    nameView = createTextView("", 13, 0xFFF2EEFA, false);
                    nameView.setMaxLines(2); nameView.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(6);
                    card.addView(nameView, lp);
                }
                JSONObject it = (JSONObject) items.get(i);
                String type = it.optString("type", "movie");
                // A missing type counts as "movie"; "live" gets the TV prefix, "series" the
                // popcorn one and anything else the clapper.
                String prefix = type.equals("live") ? "📺 " : type.equals("series") ? "🍿 " : "🎬 ";
                nameView.setText(prefix + it.optString("name"));
                // Called on every bind, so a recycled card first loses its old poster before the
                // new one is shown.
                loadPoster(icon, it.optString("icon"));
                return card;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView p, View v, int i, long id) { onItemOpened(items, p, v, i, id); }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView p, View v, int i, long id) { return MainActivity.this.onItemLongClick(items, p, v, i, id); }
        });
        // Height 0 with weight 1 makes the grid take all the vertical space left under the header
        // texts.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, 0, 1);
        gp.topMargin = dp(18);
        content.addView(grid, gp);
        row.addView(content, new LinearLayout.LayoutParams(0, -1, 1));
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
    void onDigitPressed(int d) {
        if (channelDigits.length() >= 4) channelDigits = "";
        channelDigits += d;
        showOverlay("📺 Canal " + channelDigits);
        if (channelSwitchTask != null) mainHandler.removeCallbacks(channelSwitchTask);
        channelSwitchTask = new Runnable() { @Override public void run() { jumpToChannelNumber(); } };
        mainHandler.postDelayed(channelSwitchTask, 1800);
    }

    /**
     * Three cases. If a mode is saved, "auto" computes the scale, and other modes use the saved
     * scale or else the mode's default. If only a scale is saved, the mode is worked out from it
     * and saved, so the first case applies next time. If neither is saved, "auto" is used.
     */
    void loadScaleMode() {
        SharedPreferences p = getSharedPreferences("ui", 0);
        if (p.contains("scaleMode")) {
            scaleMode = p.getString("scaleMode", "auto");
            uiScale = "auto".equals(scaleMode) ? computeUiScale()
                    : (p.contains("scale") ? p.getFloat("scale", getTextScale(scaleMode))
                            : getTextScale(scaleMode));
        } else if (p.contains("scale")) {
            // sem modo salvo: deduz o modo pela escala salva
            float s = p.getFloat("scale", isTv ? 0.85f : 1.0f);
            uiScale = s;
            float base = isTv ? 0.85f : 1.0f;
            // The band is ±0.07 around the base. On TV (base 0.85), 0.75 is below 0.78 and gives
            // "pequena", 0.95 is above 0.92 and gives "grande", and 0.90 gives "normal".
            scaleMode = s < base - 0.07f ? "pequena" : (s > base + 0.07f ? "grande" : "normal");
            p.edit().putString("scaleMode", scaleMode).apply();
        } else {
            scaleMode = "auto";
            uiScale = computeUiScale();
        }
    }

    void showGuide(final List all, final Runnable backAction) {
        if (all == null || all.isEmpty()) { showToast2("Sem canais pra mostrar o guia 📺"); return; }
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
        final ListView gl = new ListView(this);
        gl.setTag("guide");
        categoryPane = gl;
        gl.setDividerHeight(dp(2));
        gl.setSelector(createButtonBackground(10));
        gl.setDrawSelectorOnTop(true);
        gl.setFocusable(true);
        final BaseAdapter ga = new BaseAdapter() {
            public int getCount() { return guide.size(); }
            public Object getItem(int i) { return guide.get(i); }
            public long getItemId(int i) { return i; }
            @Override public android.view.View getView(int i, android.view.View c, ViewGroup p) {
                LinearLayout ll; TextView t1, t2;
                if (c instanceof LinearLayout) { ll = (LinearLayout) c; t1 = (TextView) ll.getChildAt(0); t2 = (TextView) ll.getChildAt(1); }
                else {
                    ll = new LinearLayout(MainActivity.this); ll.setOrientation(LinearLayout.VERTICAL);
                    ll.setPadding(dp(14), dp(10), dp(14), dp(10));
                    t1 = createTextView("", 17, 0xFFF2EEFA, true); t1.setMaxLines(1); t1.setEllipsize(TextUtils.TruncateAt.END);
                    t2 = createTextView("", 14, 0xFFB967FF, false);
                    ll.addView(t1); ll.addView(t2);
                }
                MediaItem it = (MediaItem) guide.get(i);
                t1.setText(it.number + "  •  " + it.name);
                String e = (String) epgByChannel.get(it.id);
                // Three states: no entry shows loading text, an empty string shows that the server
                // has no EPG, and any other text is shown as it is.
                t2.setText(e == null ? "Carregando programação..." : (e.isEmpty() ? "Sem programação (EPG) deste canal no servidor." : e));
                return ll;
            }
        };
        gl.setAdapter(ga);
        gl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Passes both the 30-item guide and the full list, so playback can go on through every
            // channel.
            @Override public void onItemClick(AdapterView p, android.view.View v, int i, long id) { onChannelClicked(guide, all, p, v, i, id); }
        });
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, 0, 1);
        lp2.topMargin = dp(14);
        content.addView(gl, lp2);
        row.addView(content, new LinearLayout.LayoutParams(0, -1, 1));
        contentFrame.removeAllViews();
        contentFrame.addView(row);
        gl.requestFocus();
        // EPG is requested only for the first 20 rows. Each callback refreshes the whole adapter
        // so newly stored text appears, while rows 21–30 keep their loading text unless an entry
        // arrives another way.
        int lim = Math.min(20, guide.size());
        for (int gi = 0; gi < lim; gi++) { final MediaItem gm = (MediaItem) guide.get(gi);
            loadEpg(gm, new Runnable() { @Override public void run() { ga.notifyDataSetChanged(); } });
        }
    }

    /**
     * Out-of-range or null list input does nothing. resolveCurrentItem may return a different
     * item, so its real index is found by id; if no id matches, the requested index is kept. That
     * index also gives the fallback channel number.
     */
    void selectChannel(int index) {
        if (channelList != null && index >= 0 && index < channelList.size()) {
            final MediaItem m = resolveCurrentItem((MediaItem) channelList.get(index), channelList);
            int realIndex = index;
            for (int i = 0; i < channelList.size(); i++) { if (((MediaItem) channelList.get(i)).id.equals(m.id)) { realIndex = i; break; } }
            if (m.number <= 0) m.number = realIndex + 1;
            playChannel(m, realIndex);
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
        Bitmap cached = (Bitmap) bitmapCache.get(url);
        // A cache hit is shown at once, with no background task.
        if (cached != null) { img.setImageBitmap(cached); return; }
        executor2.execute(() -> loadImage(url, img));
    }

    /**
     * Gets focus when up is pressed on the first row of the pane tagged "grid".
     */
    View focusedView = null;
    /**
     * Their order sets where up and down go on the home screen.
     */
    List rowLayouts = new ArrayList();   // linhas da Home na ordem
    /**
     * Target for down from a top button and for right from the "cat" list.
     */
    AdapterView categoryView = null;

    long lastKeyTime = 0;

    /**
     * Codes 19–22 are the D-pad up, down, left and right keys. A false return lets Android handle
     * the key normally. A true return means the key was used here, even when focus does not move.
     */
    boolean handleDpad(int keyCode) {
        if (keyCode != 21 && keyCode != 22 && keyCode != 19 && keyCode != 20) {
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
                && rowLayouts.contains((LinearLayout) focused.getParent());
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
            if (keyCode == 19 && i > 0) next = (View) focusables.get(i - 1);
            else if (keyCode == 20 && i >= 0 && i < focusables.size() - 1) next = (View) focusables.get(i + 1);
            else if (keyCode == 22) next = categoryPane;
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
                if (keyCode == 21) focusSection(pane);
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
                if (keyCode == 22) {
                    // Right on the last column, or past the last item, stays put.
                    if (sel % cols >= cols - 1) return true;
                    ns = sel + 1; if (ns >= count) return true;
                } else if (keyCode == 21) {
                    if (sel % cols <= 0) { focusSection(pane); return true; }
                    ns = sel - 1;
                } else if (keyCode == 20) {
                    int below = sel + cols;
                    if (below < count) lv.setSelection(below);
                    else if (sel / cols < (count - 1) / cols) lv.setSelection(count - 1);
                    return true;
                } else if (keyCode == 19) {
                    ns = sel - cols;
                    if (ns < 0) {
                        // Only the pane tagged "grid" lets up leave from its top row; other grids
                        // stay put.
                        if (pane.equals("grid")) requestFocusIfShown(focusedView); // subir na primeira linha sai da grade
                        return true;
                    }
                } else return true;
                lv.setSelection(ns);
                return true;
            }
            // Single-column lists: up and down stop at the ends, and left always returns to the
            // section.
            int ns;
            if (keyCode == 19) {
                if (sel <= 0) return true; else ns = sel - 1;
            } else if (keyCode == 20) {
                if (sel >= count - 1) return true; else ns = sel + 1;
            } else if (keyCode == 21) {
                focusSection(pane);
                return true;
            } else if (keyCode == 22) {
                if (pane.equals("cat")) {
                    // Cancels any delayed "cat" task and runs its action now, before focus moves
                    // to the item view.
                    if (clearCategoryTask != null) { mainHandler.removeCallbacksAndMessages("cat"); clearCategoryTask.run(); }
                    requestFocusIfShown(categoryView);
                }
                return true;
            } else return true;
            lv.setSelection(ns);
            return true;
        }
        if (isHomeRow) {
            LinearLayout row = (LinearLayout) focused.getParent();
            if (keyCode == 21 || keyCode == 22) {
                int step = keyCode == 22 ? 1 : -1;
                // Skips hidden or non-focusable children. Right past the last item stays put; left
                // past the first leaves the row.
                for (int n = row.indexOfChild(focused) + step; n >= 0 && n < row.getChildCount(); n += step) {
                    View next2 = row.getChildAt(n);
                    if (next2.isFocusable() && next2.isShown()) { next2.requestFocus(); return true; }
                }
                if (step < 0) requestFocusIfShown(defaultFocusButton);  // ◀ no início da linha sai dela
                return true;
            }
            // vertical: cai na próxima linha, na coluna mais próxima
            int dir = keyCode == 20 ? 1 : -1;
            int ri = rowLayouts.indexOf(row);
            int[] loc = new int[2];
            focused.getLocationOnScreen(loc);
            int cx = loc[0] + focused.getWidth() / 2;
            while (true) {
                ri += dir;
                if (ri < 0 || ri >= rowLayouts.size()) return true;
                LinearLayout r = (LinearLayout) rowLayouts.get(ri);
                View best = null;
                int bestD = Integer.MAX_VALUE;
                for (int k = 0; k < r.getChildCount(); k++) {
                    View c = r.getChildAt(k);
                    if (!c.isFocusable() || !c.isShown()) continue;
                    int[] cl = new int[2];
                    c.getLocationOnScreen(cl);
                    int dd = Math.abs(cl[0] + c.getWidth() / 2 - cx);
                    if (dd < bestD) { bestD = dd; best = c; }
                }
                if (best != null) { best.requestFocus(); return true; }
            }
        }
        // Only the top-button case reaches here. Down goes to categoryView and up is used up. Left
        // and right skip EditText fields, and left past the first button goes to
        // categoryListView2.
        LinearLayout lp = (LinearLayout) focused.getParent();
        if (keyCode == 20) { requestFocusIfShown(categoryView); return true; }
        if (keyCode == 19) return true;
        int step = keyCode == 22 ? 1 : -1;
        for (int i = lp.indexOfChild(focused) + step; i >= 0 && i < lp.getChildCount(); i += step) {
            View next = lp.getChildAt(i);
            if (next.isFocusable() && next.isShown() && !(next instanceof EditText)) {
                next.requestFocus();
                return true;
            }
        }
        if (step < 0) requestFocusIfShown(categoryListView2);
        return true;
    }

    AdapterView categoryListView2 = null;

    /**
     * Replaces all content with a centered title; sub appears as the third line under the crown
     * and the name.
     */
    void showBrandHeader(String sub) {
        LinearLayout b = createColumn(28);
        b.setGravity(Gravity.CENTER);
        b.setBackground(roundedGradient(0xFF1B0533, 0xFF070010, 0));
        TextView t = createTextView("👑\nPLAYER TV\n" + sub, 20, 0xFFB967FF, true);
        t.setGravity(Gravity.CENTER);
        b.addView(t);
        contentFrame.removeAllViews();
        contentFrame.addView(b);
    }

}
