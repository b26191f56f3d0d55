/*
 * Exercises the settings screen end to end: account details, interface size, preferred stream
 * quality, parental PIN, sleep timer and logout. Tests reach it from home through startAtSettings,
 * act on its buttons, then check toasts, activity fields and the "ui", "pais" and "login"
 * preference files. Several tests set activity fields directly and call showAccountScreen or
 * loadScaleMode to redraw or reload without repeating the whole flow. tap and exact match a label
 * only on its full text.
 */
package com.velleza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 10: settings — account, interface size, quality, parental PIN, sleep timer, profiles, logout. */
public class SettingsTest extends AppTest {
    private static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, 0);
    }

    /**
     * "Versão instalada: " appears only once the account screen is built, so later taps can find
     * its buttons.
     */
    private void startAtSettings() {
        startAtHome();
        click("Configurações");
        waitFor("Versão instalada: ");
    }

    /** Taps the view whose whole text is text (settings has many short labels). */
    private void tap(String text) {
        View button = exact(root(), text);
        assertNotNull(text, button);
        // performClick returns false when no click listener is attached, so a label with no action
        // fails here.
        assertTrue(button.performClick());
        idle();
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given text,
     * or null if none does.
     */
    private static View exact(View view, String text) {
        // Checking visibility first prunes hidden subtrees, so labels on hidden panels never
        // match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = exact(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void enterPin(String pin) {
        // The PIN field is whatever holds focus in the window that shows "Confirmar"; getRootView
        // reaches that window's tree rather than the activity's.
        View field = waitFor("Confirmar").getRootView().findFocus();
        ((EditText) field).setText(pin);
        tap("Confirmar");
    }

    @Test
    public void accountShowsTheLoginDataAndRefreshesIt() throws Exception {
        server.user("demo").put("status", "Expired");
        startAtSettings();
        // expDate holds seconds since the epoch, so it is multiplied by 1000 before being
        // formatted as day/month/year.
        String validity = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(Long.parseLong(activity.expDate) * 1000L));
        waitFor("● Status: Vencido ❌");
        assertNotNull(find("👤 Usuário: demo\n📅 Validade: " + validity));
        // The user name and connection counts come from the test server's record for "demo".
        assertNotNull(find("🔌 1 de 2 conexões em uso"));
    }

    @Test
    public void accountStatusWordsTrialAndMissingDate() {
        startAtSettings();
        // Each pair is a raw status and the word shown for it; an unknown value such as "Pausado"
        // shows as given, and an empty one shows a dash.
        String[][] cases = {{"Active", "Ativo ✅"}, {"banned", "Bloqueado ❌"}, {"Disabled", "Desativado ❌"},
            {"Pausado", "Pausado"}, {"", "—"}};
        activity.trialFlag = "0";
        // A date that does not parse shows as "sem data".
        activity.expDate = "abc";
        for (String[] c : cases) {
            activity.accountStatus = c[0];
            activity.showAccountScreen();
            assertNotNull(c[0], find("📅 Validade: sem data\n● Status: " + c[1] + "\n"));
        }
        activity.trialFlag = "1";
        // "0" also shows "sem data", and trial flag "1" adds the free-trial note after the dash.
        activity.expDate = "0";
        activity.showAccountScreen();
        assertNotNull(find("Validade: sem data\n● Status: — (teste grátis)"));
    }

    @Test
    public void interfaceSizeIsSavedAppliedAndLoadedAtTheNextStart() {
        startAtSettings();
        tap("Grande");
        assertEquals("Interface: Grande", lastToast());
        assertNotNull(exact(root(), "✓ Grande"));
        assertEquals("grande", prefs("ui").getString("scaleMode", ""));
        // "Grande" sets a scale of 1.15.
        assertEquals(1.15f, activity.uiScale, 0.001f);
        // A fresh start reads the saved mode back and applies its scale.
        start();
        assertEquals("grande", activity.scaleMode);
        assertEquals(1.15f, activity.uiScale, 0.001f);
    }

    @Test
    public void scaleModesAndTheirBounds() {
        start();
        // A saved scale without a mode gives its mode (±0.07 around 1.0).
        float[] scales = {0.9f, 0.95f, 1.1f};
        String[] modes = {"pequena", "normal", "grande"};
        for (int i = 0; i < 3; i++) {
            // clear() removes any saved mode, so the mode must come from the scale alone. For
            // example, 0.9 is 0.1 below 1.0, outside 0.07, so it gives "pequena"; 0.95 falls
            // within and gives "normal".
            prefs("ui").edit().clear().putFloat("scale", scales[i]).commit();
            activity.loadScaleMode();
            assertEquals(modes[i], activity.scaleMode);
            assertEquals(modes[i], prefs("ui").getString("scaleMode", ""));
        }
        // Automatic: phone shortest side / 400dp in 0.85..1.08; TV height / 540dp in 0.78..1.12, x 0.85.
        String[] qualifiers = {"w360dp-h640dp", "w300dp-h640dp", "w600dp-h960dp"};
        // 360/400 = 0.9 falls inside the range; 300/400 = 0.75 is raised to 0.85; 600/400 = 1.5 is
        // lowered to 1.08.
        float[] expected = {0.9f, 0.85f, 1.08f};
        for (int i = 0; i < 3; i++) {
            RuntimeEnvironment.setQualifiers(qualifiers[i]);
            assertEquals(qualifiers[i], expected[i], activity.computeUiScale(), 0.001f);
        }
        activity.isTv = true;
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp");
        // 720/540 ≈ 1.33 is lowered to 1.12, then multiplied by 0.85.
        assertEquals(1.12f * 0.85f, activity.computeUiScale(), 0.001f);
        RuntimeEnvironment.setQualifiers("w700dp-h400dp");
        // 400/540 ≈ 0.74 is raised to 0.78, then multiplied by 0.85.
        assertEquals(0.78f * 0.85f, activity.computeUiScale(), 0.001f);
    }

    @Test
    public void preferredQualityPlaysThatVariantOfAChannel() {
        startAtSettings();
        tap("Full HD");
        assertEquals("Qualidade preferida: FHD 🎚", lastToast());
        assertEquals("FHD", prefs("ui").getString("qualidade", ""));
        click("← Voltar");
        click("Globo SD");
        settle(300);
        // With FHD preferred, the player's media id ends in the stream 103, even though the SD
        // entry was clicked.
        assertTrue(activity.player.getCurrentMediaItem().mediaId.endsWith("/103.ts"));
        activity.showAccountScreen();
        tap("Automática");
        assertEquals("Qualidade automática 🎚", lastToast());
        // Automatic stores an empty string rather than removing the key; with the null default, a
        // removed key would show as null.
        assertEquals("", prefs("ui").getString("qualidade", null));
    }

    @Test
    public void parentalPinCreateConfirmChangeLockAndDisable() {
        startAtSettings();
        click("Ativar com PIN");
        // Two digits fail the length check before any confirm step.
        enterPin("12");
        assertEquals("O PIN precisa ter 4 números.", lastToast());
        click("Ativar com PIN");
        enterPin("1234");
        // The first entry and the confirmation differ, so nothing is saved.
        enterPin("4321");
        assertEquals("Os PINs não conferem ❌", lastToast());
        assertFalse(activity.hasPinSet());
        click("Ativar com PIN");
        enterPin("1234");
        enterPin("1234");
        assertEquals("Controle dos pais ativado 🔒", lastToast());
        String hash = prefs("pais").getString("pinHash", "");
        assertEquals(activity.hashPin("1234"), hash);
        // Only the hash is stored; the raw digits do not appear in it.
        assertFalse(hash.contains("1234"));
        // Adult categories are hidden behind the PIN row, and relocked from settings after an unlock.
        click("← Voltar");
        click("TV AO VIVO");
        waitFor("Conteúdo adulto (PIN)");
        assertNull(find("Adultos XXX"));
        // Simulates an earlier unlock, then redraws settings so the relock button is there.
        activity.adultUnlocked = true;
        activity.showAccountScreen();
        click("Bloquear conteúdo adulto agora");
        assertFalse(activity.adultUnlocked);
        // Change: the current PIN first, then a new one; an empty one turns it off.
        click("Trocar PIN / desativar");
        enterPin("0000");
        assertEquals("PIN incorreto ❌", lastToast());
        click("Trocar PIN / desativar");
        enterPin("1234");
        // After the right current PIN, a five-digit new one is rejected and the old PIN still
        // works.
        enterPin("56789");
        assertEquals("O PIN precisa ter 4 números.", lastToast());
        assertTrue(activity.checkPin("1234"));
        click("Trocar PIN / desativar");
        enterPin("1234");
        enterPin("5678");
        assertEquals("PIN trocado 🔒", lastToast());
        assertTrue(activity.checkPin("5678"));
        click("Trocar PIN / desativar");
        enterPin("5678");
        // An empty new PIN turns the control off.
        enterPin("");
        assertEquals("Controle dos pais desativado.", lastToast());
        assertFalse(activity.hasPinSet());
    }

    @Test
    public void sleepTimerWarnsAndStopsPlayback() {
        startAtSettings();
        // The first tap switches the timer on, and "45" then sets its minutes.
        tap("Desativado");
        tap("45");
        assertTrue(prefs("ui").getBoolean("sleepAtivado", false));
        assertEquals(45, prefs("ui").getInt("sleepMinutos", 0));
        assertNotNull(exact(root(), "✓ 45"));
        click("← Voltar");
        click("Globo SD");
        settle(300);
        assertNotNull(activity.player);
        // The checks read the wall clock, so the test moves the deadline instead of waiting.
        assertEquals(45 * 60_000L, activity.sleepEndTime - System.currentTimeMillis(), 5000);
        // The player's options menu tells the minutes left and sets another time.
        key(KeyEvent.KEYCODE_MENU);
        click("🌙 Sleep timer (ativado, 45 min)");
        waitFor("Ativado. 🌙 Sleep timer: para em cerca de 45 minutos.");
        click("30 minutos");
        assertEquals(30, prefs("ui").getInt("sleepMinutos", 0));
        assertEquals(30 * 60_000L, activity.sleepEndTime - System.currentTimeMillis(), 5000);
        // A deadline 59 seconds ahead brings the one-minute warning at the next check, while
        // playback goes on.
        activity.sleepEndTime = System.currentTimeMillis() + 59_000L;
        advance(15_000L);
        assertNotNull(activity.player);
        assertNotNull(find("🌙 Sleep timer: para em 1 minuto"));
        // A deadline already passed stops playback at the next check and offers to resume.
        activity.sleepEndTime = System.currentTimeMillis() - 1;
        advance(15_000L);
        waitFor("▶ Continuar assistindo");
        assertNull(activity.player);
        click("▶ Continuar assistindo");
        waitFor("TV AO VIVO");
    }

    @Test
    public void backGoesHomeAndLogoutForgetsTheLogin() {
        startAtSettings();
        click("← Voltar");
        waitFor("TV AO VIVO");
        click("Configurações");
        click("Trocar conta / sair");
        waitFor("ENTRAR");
        // Logout removes both credential keys instead of blanking them.
        assertFalse(prefs("login").contains("user"));
        assertFalse(prefs("login").contains("pass"));
    }
}
