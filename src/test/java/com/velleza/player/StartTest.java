/*
 * Checks what the first launch shows, depending on the stored credentials, using the test server's
 * request log to see which calls were made. Without a login, only the update check runs. With a
 * saved login, the login request is sent silently and the profile picker appears. A saved login
 * that the server refuses falls back to the form.
 */
package com.velleza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the start, as the host launches MainActivity. */
public class StartTest extends AppTest {
    @Test
    public void withoutSavedLoginShowsTheLoginForm() {
        start();
        assertNotNull(find("Usuário"));
        assertNotNull(find("Senha"));
        assertNotNull(find("ENTRAR"));
        // Waits for the update request first, so the checks below read a settled request log.
        waitRequest(server, "/versao.json");
        // No login is tried without credentials; the update check still runs in the background.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("/player_api.php")));
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("/versao.json")));
    }

    @Test
    public void withSavedLoginSignsInSilentlyAndChecksForUpdate() {
        startAtProfiles();
        assertNull("no login form on a silent login", find("ENTRAR"));
        waitRequest(server, "/versao.json");
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("/versao.json")));
        // The saved credentials go out as query parameters of the login request.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /player_api.php?username=demo&password=demo123")));
        assertEquals("demo", activity.username);
    }

    @Test
    public void savedLoginThatNoLongerWorksFallsBackToTheForm() {
        saveLogin("demo", "senha-antiga");
        start();
        // The form comes back showing the server's refusal message.
        waitFor("não conferem");
        assertNotNull(find("ENTRAR"));
    }
}
