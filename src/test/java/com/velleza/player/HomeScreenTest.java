/*
 * Checks the home screen against the server the base class starts. It covers which rows appear,
 * what each card does on click and long click, where the hero buttons and sidebar lead, how the
 * plan warning depends on the expiry date, and how new episodes of favourite series and failed
 * loads change the rows. Profile data is seeded into shared preferences before the activity
 * starts. Rows are read by walking from a row title to the cards beside it.
 */
package com.velleza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Issue 5: the home screen, its rows and cards, the hero buttons and the sidebar. */
public class HomeScreenTest extends AppTest {
    private void home() {
        startAtProfiles();
        click("Principal");
        // Waits for Canal +18, a card of the live row, so the rows have drawn before a test reads
        // them.
        waitFor("Canal +18");
    }

    private static void seedProfile() {
        // Seeds p1's favourites with a series, a movie and a channel, and its history with a
        // channel, a movie stopped at 95 s and an episode stopped at 4 s.
        context().getSharedPreferences("favoritos", 0).edit().putString("lista_p1", "["
                + "{\"type\":\"series\",\"id\":\"7001\",\"name\":\"Cidade Dividida\"},"
                + "{\"type\":\"movie\",\"id\":\"5002\",\"name\":\"Fuga Perigosa\",\"ext\":\"mkv\"},"
                + "{\"type\":\"live\",\"id\":\"104\",\"name\":\"SBT HD\"}]").commit();
        context().getSharedPreferences("historico", 0).edit().putString("recentes_p1", "["
                + "{\"type\":\"live\",\"id\":\"105\",\"name\":\"Record HD\"},"
                + "{\"type\":\"movie\",\"id\":\"5003\",\"name\":\"Missão Final\",\"ext\":\"mp4\",\"pos\":95000},"
                + "{\"type\":\"series\",\"id\":\"700111\",\"name\":\"Piloto\",\"ext\":\"mp4\",\"pos\":4000}]").commit();
    }

    /** The texts of the card row under a row title. */
    private String rowAfter(String title) {
        // Assumes the title's parent holds the title and, at index 1, a group whose first child is
        // the card row; each card is a group whose second child is its caption.
        ViewGroup box = (ViewGroup) waitFor(title).getParent();
        List<String> out = new java.util.ArrayList<>();
        ViewGroup row = (ViewGroup) ((ViewGroup) box.getChildAt(1)).getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            View card = row.getChildAt(i);
            // A card that is not a group adds an empty caption, so captions keep their positions
            // in the joined string.
            out.add(card instanceof ViewGroup ? String.valueOf(((android.widget.TextView) ((ViewGroup) card).getChildAt(1)).getText()) : "");
        }
        return String.join("|", out);
    }

    private String playing() {
        return activity.player.getCurrentMediaItem().mediaId;
    }

    @Test
    public void homeShowsItsRowsFromTheServerAndTheProfile() {
        seedProfile();
        home();
        List<String> texts = texts();
        assertTrue(texts.contains("📢 Manutenção domingo às 3h"));
        // The demo plan is far from its end, so no text about the plan shows.
        assertTrue(texts.stream().noneMatch(t -> t.contains("plano")));
        // Favourites keep their stored order; the star also marks favourite items in the other
        // rows.
        assertEquals("⭐ Cidade Dividida|⭐ Fuga Perigosa|⭐ SBT HD", rowAfter("⭐ Favoritos de Principal"));
        // History is split by type: the channel goes to the last-channels row and the movie to
        // continue-watching, while the episode appears in neither.
        assertEquals("Record HD", rowAfter("📺 Últimos canais"));
        assertEquals("Missão Final", rowAfter("▶ Continuar assistindo"));
        // 95000 ms is shown as 0:01:35 on the continue-watching card.
        assertNotNull(find("Continuar de 0:01:35"));
        assertEquals("Ação Total|Família em Apuros|Tempestade de Aço|Risadas no Interior|⭐ Fuga Perigosa|"
                + "Vizinhos Barulhentos|Missão Final|O Casamento do Ano", rowAfter("🎬 Filmes recém-adicionados"));
        assertEquals("⭐ Cidade Dividida|Turma do Bairro", rowAfter("🍿 Séries recém-adicionadas"));
        assertTrue(rowAfter("📺 Canais ao vivo").startsWith("Globo SD|Globo HD|Globo FHD|⭐ SBT HD"));
        // The first visit only stores the episode counts of the favourite series.
        assertNull(find("Novidades"));
    }

    @Test
    public void eachCardDoesWhatItsRowMeans() {
        seedProfile();
        home();
        click("Record HD");
        // A last-channel card plays the live stream, using the saved login's user and password in
        // its path.
        assertTrue(playing().endsWith("/live/demo/demo123/105.ts"));
        activity.onBackPressed();
        waitFor("Canal +18");
        click("Missão Final");
        assertTrue(playing().endsWith("/movie/demo/demo123/5003.mp4"));
        // The movie resumes at its saved position of 95000 ms.
        assertEquals(95000, activity.player.getCurrentPosition());
        activity.onBackPressed();
        waitFor("Canal +18");
        click("Ação Total");
        assertTrue(playing().endsWith("/movie/demo/demo123/5001.mp4"));
        activity.onBackPressed();
        // A series card opens its episode screen rather than playing anything.
        click("Turma do Bairro");
        waitFor("Férias!");
        activity.onBackPressed();
        // A long press on a favourite card removes it; afterwards the favourites row holds only
        // the other two.
        longClickCard("⭐ SBT HD");
        waitFor("Canal +18");
        assertEquals("⭐ Cidade Dividida|⭐ Fuga Perigosa", rowAfter("⭐ Favoritos de Principal"));
        click("⭐ Fuga Perigosa");
        assertTrue(playing().endsWith("/movie/demo/demo123/5002.mkv"));
    }

    private void longClickCard(String part) {
        View view = waitFor(part);
        while (!view.isLongClickable()) view = (View) view.getParent();
        assertTrue(view.performLongClick());
        idle();
    }

    @Test
    public void heroButtonsAndSidebarOpenEachScreen() {
        home();
        click("📺 TV AO VIVO");
        waitFor("Abertos");
        // Sidebar labels have two spaces after the icon, which keeps them apart from hero buttons
        // such as 🎬 FILMES.
        click("🏠  Início");
        click("🎬 FILMES");
        waitFor("Filmes de Ação");
        click("🍿  Séries");
        waitFor("Séries de Drama");
        click("📺  TV ao vivo");
        waitFor("Esportes");
        click("🎬  Filmes");
        waitFor("Comédias");
        click("⭐  Favoritos");
        waitFor("Nenhum favorito ainda");
        click("⚙  Configurações");
        waitFor("Trocar conta / sair");
        click("🏠  Início");
        waitFor("Canal +18");
    }

    @Test
    public void planWarningFollowsTheDaysLeft() {
        // The vencendo login's plan ends in 3 days, so the warning shows in place of the 📢
        // announcement.
        saveLogin("vencendo", "vencendo123");
        start();
        click("Principal");
        waitFor("Teu plano vence em 3 dias");
        assertNull(find("📢"));
        long now = System.currentTimeMillis() / 1000;
        // expDate is Unix seconds as a string; a date an hour past gives the expired message.
        activity.expDate = String.valueOf(now - 3600);
        assertTrue(activity.getPlanExpiryMessage().startsWith("⚠️ Teu plano venceu em "));
        // 5 h 1 min left reads as about 5 hours; 30 minutes reads as about 1 hour.
        activity.expDate = String.valueOf(now + 5 * 3600 + 60);
        assertTrue(activity.getPlanExpiryMessage().contains("cerca de 5 horas"));
        activity.expDate = String.valueOf(now + 1800);
        assertTrue(activity.getPlanExpiryMessage().contains("cerca de 1 hora "));
        // Just under 7 days still reads 7 days, so the count is not cut down to 6. Eight days out
        // gives no message, and so does an empty date.
        activity.expDate = String.valueOf(now + 7 * 86400 - 60);
        assertTrue(activity.getPlanExpiryMessage().contains("vence em 7 dias"));
        activity.expDate = String.valueOf(now + 8 * 86400);
        assertNull(activity.getPlanExpiryMessage());
        activity.expDate = "";
        assertNull(activity.getPlanExpiryMessage());
    }

    @Test
    public void newEpisodesShowOnceAfterTheSeriesGrewAndFailedLoadsHideTheirRows() throws Exception {
        context().getSharedPreferences("favoritos", 0).edit().putString("lista_p1", "["
                + "{\"type\":\"series\",\"id\":\"7001\",\"name\":\"Cidade Dividida\"},"
                + "{\"type\":\"series\",\"id\":\"7002\",\"name\":\"Turma do Bairro\"}]").commit();
        home();
        // The first visit only records the series' episode counts; waiting for the background work
        // makes sure they are stored before the server's data changes.
        waitBackground();
        assertNull(find("Novidades"));
        // Adds two episodes to season 2 of the first listed series, which the next home visit
        // counts as new.
        JSONArray season = server.data().getJSONObject("series").getJSONArray("list").getJSONObject(0)
                .getJSONObject("seasons").getJSONArray("2");
        season.put(new JSONObject().put("id", "700123").put("title", "Novo").put("secs", 2500));
        season.put(new JSONObject().put("id", "700124").put("title", "Outro").put("secs", 2500));
        click("🏠  Início");
        waitFor("🆕 Novidades nas suas séries");
        // +2 is the grown episode count minus the stored one.
        assertNotNull(find("🆕 +2 episódio(s)"));
        assertEquals("⭐ Cidade Dividida", rowAfterNews());
        click("🏠  Início");
        waitFor("Canal +18");
        // That visit stores the new counts, so the next visit finds nothing new and shows no news
        // row.
        waitBackground();
        assertNull(find("Novidades"));
        // With the server gone, every loading row is hidden and no news row comes.
        activity.serverUrl = "http://127.0.0.1:1";
        click("🏠  Início");
        waitGone("Carregando...");
        waitBackground();
        assertNull(find("Ação Total"));
        assertNull(find("Globo SD"));
        assertNull(find("Novidades"));
    }

    private String rowAfterNews() {
        ViewGroup host = (ViewGroup) waitFor("🆕 Novidades").getParent();
        ViewGroup row = (ViewGroup) ((ViewGroup) host.getChildAt(1)).getChildAt(0);
        // Returns the first news card's caption, plus |more when the row has further cards, so a
        // single-series result compares exactly.
        return String.valueOf(((android.widget.TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).getText())
                + (row.getChildCount() == 1 ? "" : "|more");
    }

    @Test
    public void recentRowsKeepTheSixteenNewestNewestFirst() throws Exception {
        // Ten extra movies added 3, 5, … 21 days ago are interleaved by age with the existing
        // ones.
        JSONArray movies = server.data().getJSONObject("movies").getJSONArray("streams");
        for (int i = 0; i < 10; i++) {
            movies.put(new JSONObject().put("id", "60" + i).put("cat", "11").put("name", "Extra " + i)
                    .put("icon", "x").put("ext", "mp4").put("addedDaysAgo", 3 + i * 2));
        }
        home();
        String row = rowAfter("🎬 Filmes recém-adicionados");
        // The row keeps 16 movies, newest first; Extra 9, added 21 days ago, is the last one kept.
        assertEquals(16, row.split("\\|").length);
        assertTrue(row, row.startsWith("Ação Total|Família em Apuros|Extra 0|Tempestade de Aço|Extra 1|Extra 2|Risadas no Interior"));
        assertTrue(row, row.endsWith("Vizinhos Barulhentos|Extra 9"));
    }
}
