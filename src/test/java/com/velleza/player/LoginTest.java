/*
 * Drives the login form through the UI against the test server and checks each outcome: a right
 * login that saves the credentials and reaches the profiles, a blank password, a wrong password,
 * an unreachable server and a blocked user. The login helper waits for the start's update check
 * and empties the server's request log before clicking, so every request assertion afterwards sees
 * only what the click caused.
 */
package com.velleza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import java.net.ServerSocket;
import org.junit.Test;

/** Job 2: the login form, from the app's start against the stand-in server. */
public class LoginTest extends AppTest {
    /**
     * The request log is emptied after the update check and before the click, so index 0 of the
     * log is the first request the login itself made.
     */
    private void login(String user, String pass) {
        start();
        type("Usuário", user);
        type("Senha", pass);
        // The start's update check must be in before the list is cleared, or it lands after.
        waitRequest(server, "/versao.json");
        server.requests().clear();
        click("ENTRAR");
    }

    private static long loginRequests() {
        // Counts every request whose line contains the API path, including data queries.
        return server.requests().stream().filter(r -> r.contains("/player_api.php")).count();
    }

    @Test
    public void rightUserAndPasswordLeadToProfilesAndAreSaved() {
        login("demo", "demo123");
        assertNotNull("status while the request runs", find("Conectando..."));
        waitFor("Quem está assistindo?");
        SharedPreferences prefs = context().getSharedPreferences("login", 0);
        assertEquals("demo", prefs.getString("user", null));
        assertEquals("demo123", prefs.getString("pass", null));
        // The panel's config is asked for the user before the login request.
        assertTrue(server.requests().get(0).startsWith("GET /api/app-config?user=demo"));
        assertEquals(1, loginRequests());
    }

    @Test
    public void emptyFieldsSendNothing() {
        // A password of spaces counts as empty, so the form answers before any request is made.
        login("demo", "   ");
        waitFor("Preenche usuário e senha.");
        // Gives a late request time to arrive before the log is checked for emptiness.
        settle(200);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void wrongPasswordIsRefusedAndNotSaved() {
        login("demo", "errada");
        waitFor("Usuário ou senha não conferem.");
        assertNotNull(find("ENTRAR"));
        assertTrue("button enabled again", find("ENTRAR").isEnabled());
        assertNull(context().getSharedPreferences("login", 0).getString("user", null));
    }

    @Test
    public void unreachableServerSaysSo() throws Exception {
        int closed;
        // Port 0 gets a free port, and the socket closes when the try block ends, so nothing
        // listens on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("velleza.server", "http://127.0.0.1:" + closed);
        login("demo", "demo123");
        waitFor("Não conectou: ");
        assertTrue(find("ENTRAR").isEnabled());
    }

    @Test
    public void blockedUserGetsTheBlockScreenAndNoLoginRequest() {
        login("bloqueado", "bloqueado123");
        waitFor("🚫 Acesso bloqueado");
        settle(200);
        // The panel config was still asked, but the login request itself never went out.
        assertEquals(0, loginRequests());
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/app-config?user=bloqueado")));
    }
}
