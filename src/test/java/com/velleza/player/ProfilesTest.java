/*
 * Drives the profile picker through the shared AppTest helpers and checks both the screen and what
 * lands in the private preference files "perfis", "favoritos" and "historico". Each test starts at
 * the picker and builds profiles through the create dialog. It then reads the activity's fields
 * and the stored preferences to confirm the current profile, the profile list and the per-profile
 * keys. Per-profile data is keyed by the profile id as a suffix, for example "lista_" followed by
 * the id.
 */
package com.velleza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import org.json.JSONObject;
import org.junit.Test;

/** Issue 4: profiles — pick, create, rename, delete. */
public class ProfilesTest extends AppTest {
    /**
     * Mode 0 is Context.MODE_PRIVATE, so this opens the same private preference files the app
     * writes.
     */
    private SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, 0);
    }

    /**
     * Waits for the picker title to return, so the next step sees the new tile in place.
     */
    private void createProfile(String name) {
        click("Novo perfil");
        type("Nome do perfil", name);
        click("Confirmar");
        waitFor("Quem está assistindo?");
    }

    @Test
    public void pickingAProfileMakesItCurrentAndOpensHome() {
        // Seeds a favourite under the default profile's id "p1" before the new profile exists, so
        // the empty check below shows a new profile does not read another profile's list.
        prefs("favoritos").edit().putString("lista_p1", "[{\"type\":\"live\",\"id\":\"101\",\"name\":\"Globo SD\"}]").commit();
        startAtProfiles();
        createProfile("Ana");
        click("Ana");
        waitFor("TV AO VIVO");
        assertEquals("Olá, Ana! 👑", lastToast());
        assertNotNull(find("Olá, Ana!"));
        // The id is read from the activity because the test does not fix how new ids are formed.
        String anaId = activity.profileId;
        assertEquals(anaId, prefs("perfis").getString("atual", ""));
        // Favourites are the profile's own, and the profile is current again at the next start.
        assertTrue(activity.loadFavorites().isEmpty());
        // start() launches the activity again, so the id and name here must come from the stored
        // "atual" key.
        start();
        assertEquals(anaId, activity.profileId);
        assertEquals("Ana", activity.profileName);
    }

    @Test
    public void creatingAProfileAddsItAndEmptyOrLongNamesFollowTheRules() throws Exception {
        startAtProfiles();
        createProfile("Bruno");
        // Two profiles: the default one plus the one just created.
        assertEquals(2, activity.loadProfiles().size());
        assertNotNull(find("Bruno"));
        // An empty name is rejected and creates nothing.
        click("Novo perfil");
        type("Nome do perfil", "");
        click("Confirmar");
        assertEquals("Escolhe um nome pro perfil.", lastToast());
        assertEquals(2, activity.loadProfiles().size());
        // Waits for the dialog to close before the next createProfile opens a new one.
        waitGone("Confirmar");
        // A long name is cut to 20 characters.
        createProfile("Nome muito comprido demais");
        // Index 2 is the third profile, the one created with the long name.
        JSONObject last = (JSONObject) activity.loadProfiles().get(2);
        // The first 20 characters end in a space, and the space is kept, so the name is cut with
        // no trimming.
        assertEquals("Nome muito comprido ", last.getString("name"));
        // With five profiles there is no tile to create one more.
        createProfile("Dora");
        createProfile("Edu");
        // The default profile plus the four created in this test makes five.
        assertEquals(5, activity.loadProfiles().size());
        assertNull(find("Novo perfil"));
    }

    @Test
    public void renamingAProfileInManageMode() {
        startAtProfiles();
        click("Gerenciar perfis");
        waitFor("✓ Pronto");
        // The default profile's tile is labelled "Principal".
        click("Principal");
        // With one profile only there is no delete option.
        waitFor("Renomear");
        assertNull(find("Excluir perfil"));
        click("Renomear");
        type("Novo nome", "");
        click("Confirmar");
        assertEquals("O nome não pode ficar vazio.", lastToast());
        // The rejected rename leaves the current name as it was.
        assertEquals("Principal", activity.profileName);
        click("Principal");
        click("Renomear");
        type("Novo nome", "Casa");
        click("Confirmar");
        waitFor("Gerenciar perfis");
        assertNotNull(find("Casa"));
        assertEquals("Casa", activity.profileName);
        click("Pronto");
        waitFor("Quem está assistindo?");
    }

    @Test
    public void deletingAProfileFromSettingsRemovesItsDataAndMovesTheCurrentOne() throws Exception {
        startAtProfiles();
        createProfile("Bia");
        click("Bia");
        waitFor("TV AO VIVO");
        String biaId = activity.profileId;
        // Seeds favourites and history under this profile's id, so the delete can be shown to
        // remove both keys.
        prefs("favoritos").edit().putString("lista_" + biaId, "[{\"type\":\"live\",\"id\":\"101\"}]").commit();
        prefs("historico").edit().putString("recentes_" + biaId, "[{\"type\":\"live\",\"id\":\"101\"}]").commit();
        // Settings opens the same screen.
        click("Configurações");
        click("Trocar / gerenciar perfis");
        click("Gerenciar perfis");
        click("Bia");
        click("Excluir perfil");
        waitFor("Excluir perfil?");
        click("Sim, excluir Bia");
        waitFor("Gerenciar perfis");
        assertNull(find("Bia"));
        assertEquals(1, activity.loadProfiles().size());
        assertFalse(prefs("favoritos").contains("lista_" + biaId));
        assertFalse(prefs("historico").contains("recentes_" + biaId));
        // Deleting the current profile makes the default "p1" current, both in the activity and in
        // the stored "atual" key.
        assertEquals("p1", activity.profileId);
        assertEquals("Principal", activity.profileName);
        assertEquals("p1", prefs("perfis").getString("atual", ""));
    }
}
