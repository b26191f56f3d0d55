/*
 * Drives the app's movie and series screens end to end against the server and its data file. Each
 * test opens home, moves by clicking labels and list items, then waits for status text before
 * checking category and grid names, toasts, favourites, and the player's stream URL and position.
 * The first test adds entries to the server's live data before home() so that the app's first
 * requests already see them. The last test stops the server so that a series fails to load. Counts
 * and names in the assertions rely on the data file's fixed contents.
 */
package com.velleza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Issue 7: movies and series browsing, search, playing a movie, the series page and its episodes. */
public class VodBrowseTest extends MediaAppTest {
    @Test
    public void moviesOpenWithTheNewestFirstThenACategoryAndLongPressFavourites() throws Exception {
        // 90 more movies, all older than the data file's eight: the row keeps the 90 newest.
        synchronized (server.data()) {
            JSONObject movies = server.data().getJSONObject("movies");
            // This gives ids 6000 to 6089 with addedDaysAgo 100 to 189, so Velho 0 is the newest
            // of the added movies and Velho 89 the oldest.
            for (int i = 0; i < 90; i++) {
                movies.getJSONArray("streams").put(new JSONObject().put("id", String.valueOf(6000 + i)).put("cat", "11")
                        .put("name", "Velho " + i).put("addedDaysAgo", 100 + i));
            }
            // Category 12 gets no streams, which sets up the empty-category case at the end of
            // this test.
            movies.getJSONArray("categories").put(new JSONObject().put("id", "12").put("name", "Documentários"));
        }
        home(true);
        click("🎬  Filmes");
        // There are 8 + 90 = 98 movies in all and the row keeps 90 of them: the file's eight
        // first, then Velho 0 to Velho 81, while Velho 82 to 89 are left out.
        waitFor("90 títulos mais novos primeiro");
        assertEquals(Arrays.asList("✨ Recém-adicionados", "Filmes de Ação", "Comédias", "Documentários"), names("cat"));
        assertEquals(Arrays.asList("Ação Total", "Família em Apuros", "Tempestade de Aço", "Risadas no Interior",
                "Fuga Perigosa", "Vizinhos Barulhentos", "Missão Final", "O Casamento do Ano", "Velho 0"),
                names("grid").subList(0, 9));
        // Index 89 is the 90th entry: 8 file movies plus 82 added ones (Velho 0 to 81) end at
        // Velho 81.
        assertEquals("Velho 81", names("grid").get(89));

        item("Filmes de Ação");
        waitFor("4 títulos");
        assertEquals(Arrays.asList("Ação Total", "Fuga Perigosa", "Missão Final", "Tempestade de Aço"), names("grid"));
        longClick("Fuga Perigosa");
        assertEquals("⭐ Adicionado aos favoritos: Fuga Perigosa", lastToast());
        assertNotNull(waitFor("⭐ Fuga Perigosa"));
        // The test expects 5002 to be the id of Fuga Perigosa in the data file.
        assertTrue(activity.isFavorite("movie", "5002"));

        item("Documentários");
        waitFor("Nada nessa categoria.");
        assertTrue(names("grid").isEmpty());
    }

    @Test
    public void searchMatchesNamesIgnoringCaseAndAccentsAndClearReopensTheCategory() {
        home(true);
        click("🍿  Séries");
        item("Animação");
        waitFor("1 títulos");
        // The query is in uppercase and the name is in mixed case, so this checks that case is
        // ignored.
        type("Pesquisar", "CIDADE");
        click("Buscar");
        waitFor("1 resultado(s) para \"CIDADE\"");
        assertEquals(Arrays.asList("Cidade Dividida"), names("grid"));

        click("🎬  Filmes");
        waitFor("8 títulos mais novos primeiro");
        // The spaces around the query are expected to be trimmed, because the header echoes
        // "familia" without them, and the unaccented query must still match "Família".
        type("Pesquisar", " familia ");
        ((EditText) find("familia")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("1 resultado(s) para \"familia\"");
        assertEquals(Arrays.asList("Família em Apuros"), names("grid"));
        // A single letter is refused: a hint is shown, while the previous header and results stay
        // as they were.
        type("Pesquisar", "a");
        click("Buscar");
        assertNotNull(find("Digita pelo menos 2 letras pra pesquisar 🔎"));
        assertNotNull(find("🔎 familia"));
        assertEquals(Arrays.asList("Família em Apuros"), names("grid"));
        type("Pesquisar", "zz");
        click("Buscar");
        waitFor("Nada encontrado para \"zz\"");
        assertTrue(names("grid").isEmpty());

        // ✕ is expected to empty the field and bring back the category that was shown before the
        // search.
        click("✕");
        assertEquals("", ((EditText) find("Pesquisar")).getText().toString());
        waitFor("8 títulos mais novos primeiro");
        assertNotNull(find("🎬 ✨ Recém-adicionados"));
    }

    @Test
    public void aMoviePlaysItsStreamAndResumesPastTenSeconds() {
        home(true);
        click("🎬  Filmes");
        item("Comédias");
        waitFor("4 títulos");
        item("Risadas no Interior");
        assertEquals(server.baseUrl() + "/movie/demo/demo123/5007.mp4", playing());
        // 9000 ms is under ten seconds, so reopening the movie starts at 0; 61000 ms is over that,
        // so the movie resumes there.
        activity.player.setPositionForTest(9000);
        key(KeyEvent.KEYCODE_BACK);
        waitFor("4 títulos");
        item("Risadas no Interior");
        assertEquals(0, activity.player.getCurrentPosition());
        activity.player.setPositionForTest(61000);
        key(KeyEvent.KEYCODE_BACK);
        assertNull(activity.player);
        waitFor("🎬 Comédias");
        item("Risadas no Interior");
        assertEquals(61000, activity.player.getCurrentPosition());
    }

    @Test
    public void aSeriesPageListsEpisodesBySeasonAndAnEpisodePlaysAndResumes() {
        home(false);
        click("🍿  Séries");
        item("Turma do Bairro");
        waitFor("4 episódios — escolhe um pra assistir ▶");
        assertNotNull(find("As aventuras de uma turma de amigos nas férias."));
        // Seasons are sorted by number, so T10 comes after T2 and not after T1 as it would in text
        // order.
        assertEquals(Arrays.asList("T1 • Férias!", "T1 • O Mapa", "T2 • A Volta", "T10 • Dez Anos Depois"), names("episodes"));
        click("☆ Adicionar aos favoritos");
        assertNotNull(find("⭐ Nos favoritos (aperta pra tirar)"));
        assertTrue(activity.isFavorite("series", "7002"));

        item("T2 • A Volta");
        assertEquals(server.baseUrl() + "/series/demo/demo123/700221.mkv", playing());
        activity.player.setPositionForTest(120000);
        key(KeyEvent.KEYCODE_BACK);
        waitFor("4 episódios");
        // After Back, the row of the episode just played (index 2) is expected to be selected.
        assertEquals(2, ((ListView) list("episodes")).getSelectedItemPosition());
        item("T2 • A Volta");
        assertEquals(120000, activity.player.getCurrentPosition());
        key(KeyEvent.KEYCODE_BACK);
        waitFor("4 episódios");
        key(KeyEvent.KEYCODE_BACK);
        waitFor("🍿 ✨ Recém-adicionados");
    }

    @Test
    public void aSeriesThatFailsToLoadSaysSoAndGoesBack() {
        home(false);
        click("🍿  Séries");
        waitFor("Cidade Dividida");
        // With the server stopped, the series request fails; the app should show a toast and stay
        // on the series list without an episode page.
        server.stop();
        item("Cidade Dividida");
        waitFor("🍿 Séries");
        assertEquals("Erro ao carregar a série.", lastToast());
        assertNull(find("episódios"));
    }
}
