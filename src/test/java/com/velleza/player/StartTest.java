package com.velleza.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the start. */
public class StartTest extends AppTest {
    @Test
    public void withoutSavedLoginShowsTheLoginForm() {
        start();
        assertNotNull(find("Usuário"));
        assertNotNull(find("Senha"));
        assertNotNull(find("ENTRAR"));
    }

    @Test
    public void withSavedLoginSignsInSilentlyAndChecksForUpdate() {
        startAtProfiles();
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("/versao.json")));
    }
}
