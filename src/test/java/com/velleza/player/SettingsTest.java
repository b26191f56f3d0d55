package com.velleza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;

/** Issue 10: settings — account, interface size, quality, parental PIN, sleep timer, profiles, logout. */
public class SettingsTest extends AppTest {
    private static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, 0);
    }

    private MainActivity startAtSettings() {
        startAtHome();
        click("Configurações");
        waitFor("Versão instalada: ");
        return activity;
    }

    /** Taps the button whose whole text is text (the settings screen holds many short labels). */
    private void tap(String text) {
        View button = exact(root(), text);
        assertNotNull("no button " + text + " in " + texts(), button);
        assertTrue(button.performClick());
        idle();
    }

    private static View exact(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = exact(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void enterPin(String pin) {
        View field = waitFor("Confirmar").getRootView().findFocus();
        ((EditText) field).setText(pin);
        tap("Confirmar");
    }

    /** Taps the row of a list (the channel list) that shows text. */
    private void tapRow(String text) {
        waitFor(text);
        View row = exact(root(), text);
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void accountShowsTheLoginDataAndRefreshesIt() throws Exception {
        server.user("demo").put("status", "Expired");
        startAtSettings();
        String validity = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(Long.parseLong(activity.expDate) * 1000L));
        waitFor("● Status: Vencido ❌");
        assertNotNull(find("👤 Usuário: demo\n📅 Validade: " + validity));
        assertNotNull(find("🔌 1 de 2 conexões em uso"));
    }

    @Test
    public void accountStatusWordsTrialAndMissingDate() {
        startAtSettings();
        String[][] cases = {{"Active", "Ativo ✅"}, {"banned", "Bloqueado ❌"}, {"Disabled", "Desativado ❌"},
            {"Pausado", "Pausado"}, {"", "—"}};
        for (String[] c : cases) {
            activity.accountStatus = c[0];
            activity.trialFlag = "0";
            activity.expDate = "abc";
            activity.showAccountScreen();
            assertNotNull(c[0], find("📅 Validade: sem data\n● Status: " + c[1] + "\n"));
        }
        activity.trialFlag = "1";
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
        assertEquals(1.15f, activity.uiScale, 0.001f);
        start();
        assertEquals("grande", activity.scaleMode);
        assertEquals(1.15f, activity.uiScale, 0.001f);
    }

    @Test
    public void scaleModesAndTheirBounds() {
        start();
        // Without a saved mode, a saved scale gives its mode (±0.07 around the base 1.0).
        float[] scales = {0.9f, 0.95f, 1.1f};
        String[] modes = {"pequena", "normal", "grande"};
        for (int i = 0; i < 3; i++) {
            prefs("ui").edit().clear().putFloat("scale", scales[i]).commit();
            activity.loadScaleMode();
            assertEquals(modes[i], activity.scaleMode);
            assertEquals(modes[i], prefs("ui").getString("scaleMode", ""));
        }
        // Automatic: the shortest side over 400dp, kept between 0.85 and 1.08 on a phone, and on a
        // TV the height over 540dp kept between 0.78 and 1.12, times 0.85.
        String[] qualifiers = {"w360dp-h640dp", "w300dp-h640dp", "w600dp-h960dp"};
        float[] expected = {0.9f, 0.85f, 1.08f};
        for (int i = 0; i < 3; i++) {
            org.robolectric.RuntimeEnvironment.setQualifiers(qualifiers[i]);
            assertEquals(qualifiers[i], expected[i], activity.computeUiScale(), 0.001f);
        }
        activity.isTv = true;
        org.robolectric.RuntimeEnvironment.setQualifiers("w1280dp-h720dp");
        assertEquals(1.12f * 0.85f, activity.computeUiScale(), 0.001f);
        org.robolectric.RuntimeEnvironment.setQualifiers("w700dp-h400dp");
        assertEquals(0.78f * 0.85f, activity.computeUiScale(), 0.001f);
    }

    @Test
    public void preferredQualityPlaysThatVariantOfAChannel() {
        startAtSettings();
        tap("Full HD");
        assertEquals("Qualidade preferida: FHD 🎚", lastToast());
        assertEquals("FHD", prefs("ui").getString("qualidade", ""));
        click("← Voltar");
        click("TV AO VIVO");
        tapRow("Globo SD");
        settle(300);
        assertTrue(activity.player.getCurrentMediaItem().mediaId.endsWith("/103.ts"));
        activity.showAccountScreen();
        tap("Automática");
        assertEquals("Qualidade automática 🎚", lastToast());
        assertEquals("", prefs("ui").getString("qualidade", null));
    }

    @Test
    public void parentalPinCreateConfirmChangeLockAndDisable() {
        startAtSettings();
        click("Ativar com PIN");
        enterPin("12");
        assertEquals("O PIN precisa ter 4 números.", lastToast());
        click("Ativar com PIN");
        enterPin("1234");
        enterPin("4321");
        assertEquals("Os PINs não conferem ❌", lastToast());
        assertFalse(activity.hasPinSet());
        click("Ativar com PIN");
        enterPin("1234");
        enterPin("1234");
        assertEquals("Controle dos pais ativado 🔒", lastToast());
        String hash = prefs("pais").getString("pinHash", "");
        assertEquals(64, hash.length());
        assertFalse(hash.contains("1234"));
        assertTrue(activity.checkPin("1234"));
        assertFalse(activity.checkPin("1235"));
        // Adult categories are hidden behind the PIN row, and relocked from settings after an unlock.
        click("← Voltar");
        click("TV AO VIVO");
        waitFor("Conteúdo adulto (PIN)");
        assertNull(find("Adultos XXX"));
        activity.adultUnlocked = true;
        activity.showAccountScreen();
        click("Bloquear conteúdo adulto agora");
        assertFalse(activity.adultUnlocked);
        assertNull(find("Bloquear conteúdo adulto agora"));
        // Change: the current PIN first, then a new one; an empty one turns it off.
        click("Trocar PIN / desativar");
        enterPin("0000");
        assertEquals("PIN incorreto ❌", lastToast());
        click("Trocar PIN / desativar");
        enterPin("1234");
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
        enterPin("");
        assertEquals("Controle dos pais desativado.", lastToast());
        assertFalse(activity.hasPinSet());
        waitFor("Ativar com PIN");
    }

    @Test
    public void sleepTimerWarnsAndStopsPlayback() {
        startAtSettings();
        tap("Desativado");
        assertTrue(prefs("ui").getBoolean("sleepAtivado", false));
        tap("45");
        assertEquals(45, prefs("ui").getInt("sleepMinutos", 0));
        assertNotNull(exact(root(), "✓ 45"));
        click("← Voltar");
        click("TV AO VIVO");
        tapRow("Globo SD");
        settle(300);
        assertNotNull(activity.player);
        // The deadline is 45 minutes of wall clock away; the checks read the wall clock, so the
        // test moves the deadline instead of waiting.
        assertEquals(45 * 60_000L, activity.sleepEndTime - System.currentTimeMillis(), 5000);
        // The player's options menu tells the minutes left and sets another time.
        key(KeyEvent.KEYCODE_MENU);
        click("🌙 Sleep timer (ativado, 45 min)");
        waitFor("Ativado. 🌙 Sleep timer: para em cerca de 45 minutos.");
        click("30 minutos");
        assertEquals(30, prefs("ui").getInt("sleepMinutos", 0));
        assertEquals(30 * 60_000L, activity.sleepEndTime - System.currentTimeMillis(), 5000);
        activity.sleepEndTime = System.currentTimeMillis() + 59_000L;
        advance(15_000L);
        assertNotNull(activity.player);
        assertNotNull(find("🌙 Sleep timer: para em 1 minuto"));
        activity.sleepEndTime = System.currentTimeMillis() - 1;
        advance(15_000L);
        waitFor("▶ Continuar assistindo");
        assertNotNull(find("🌙 Sleep timer"));
        assertNull(activity.player);
        click("▶ Continuar assistindo");
        waitFor("TV AO VIVO");
    }

    @Test
    public void profilesLogoutAndBack() {
        startAtSettings();
        click("← Voltar");
        waitFor("TV AO VIVO");
        click("Configurações");
        click("Trocar / gerenciar perfis");
        waitFor("Quem está assistindo?");
        click("Principal");
        click("Configurações");
        click("Trocar conta / sair");
        waitFor("ENTRAR");
        assertFalse(prefs("login").contains("user"));
        assertFalse(prefs("login").contains("pass"));
    }
}
