/*
 * Covers the update flow: the version check on start and on request, the offer dialog, the
 * download with progress, verification of the downloaded APK and the hand-off to the system
 * installer. Tests set the server's offered APK, version code and version name, then drive the
 * dialog and read the activity's status text, started intents and cache files. APK fixtures are
 * read from the build's target folder. Background work runs on the activity's executor, so several
 * tests wait for it before checking what it posted to the main thread.
 */
package com.velleza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;

/** Job 12: app update (check, dialog, download with progress, verify, install), with APKs the build makes. */
public class UpdateTest extends AppTest {
    private static byte[] apk(String name) throws Exception {
        // Files.readAllBytes throws when the fixture is absent, which fails the test at its start.
        return Files.readAllBytes(Paths.get("target/update-" + name + ".apk"));
    }

    /** Robolectric keeps this answer from one test to the next, so each test that needs it sets it. */
    private static void allowInstalls(boolean allowed) {
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /** Waits until the app's background work (checks, downloads) has finished; its posts stay queued. */
    private void finishBackground() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) activity.executor;
        // Gives up after 15 seconds, so a stuck task cannot hang the test; the assertions that
        // follow then fail on their own.
        long end = System.currentTimeMillis() + 15000;
        while (pool.getCompletedTaskCount() < pool.getTaskCount() && System.currentTimeMillis() < end) sleep(20);
    }

    @Test
    public void startOffersTheNewVersionAndLaterClosesIt() throws Exception {
        server.setUpdateApk(apk("player"), 2, "1.1");
        start();
        waitFor("\ud83d\udc51 Atualização disponível");
        assertNotNull(find("Nova versão 1.1"));
        assertNotNull(find("Guia de programação mais rápido e correções."));
        // "Depois" closes the dialog and leaves the login form beneath it.
        click("Depois");
        assertNull(find("Atualização disponível"));
        assertNotNull(find("ENTRAR"));
    }

    @Test
    public void updateDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        allowInstalls(false);
        server.setUpdateApk(apk("player"), 2, "1.1");
        start();
        click("ATUALIZAR AGORA");
        waitFor("Falta permitir instalar apps desta fonte");
        // Without install permission, the app opens the system's unknown-sources screen instead of
        // downloading.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
        allowInstalls(true);
        View update = find("ATUALIZAR AGORA");
        // With permission granted, the same button starts the download at 0%.
        update.performClick();
        TextView status = (TextView) find("Baixando atualização... 0%");
        assertNotNull(status);
        // A click during the download only reports that one is under way.
        update.performClick();
        assertEquals("Baixando... espera terminar ⏳", status.getText().toString());
        // The download thread finishes first, and its progress updates wait in the main looper's
        // queue.
        finishBackground();
        List<String> shown = new ArrayList<>();
        // Runs the queued main-thread tasks one at a time and records each status, so intermediate
        // progress is seen; the loop is capped at 1000 steps.
        for (int i = 0; i < 1000 && !status.getText().toString().startsWith("Download pronto"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            shown.add(status.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("Baixando atualização... 100%"));
        waitFor("Download pronto e conferido");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a content URI from the file provider, not a file path.
        assertEquals("content://com.velleza.player.fileprovider/updates/pavuna-gg-update.apk", String.valueOf(install.getData()));
        // No partial file is left in the cache after a successful download.
        assertFalse(new File(activity.getCacheDir(), "player-update.apk.part").exists());

        // The next start finds the valid APK and opens the installer without downloading it again.
        server.requests().clear();
        // Restarts with an empty request log, so any APK download would show up in it.
        start();
        click("INSTALAR (já baixado)");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(server.requests().toString().contains("app.apk"));
    }

    @Test
    public void offerWaitsWhilePlayingAndOpensWhenPlaybackEnds() throws Exception {
        startAtProfiles();
        // The profile tile and the poster take the click, not their name labels.
        ((View) find("Principal").getParent()).performClick();
        ((View) waitFor("Ação Total").getParent()).performClick();
        assertNotNull(activity.player);
        server.setUpdateApk(apk("player"), 2, "1.1");
        activity.checkForUpdate(false, null);
        // While a video plays, only a note is shown and the dialog waits.
        waitFor("\ud83d\udc51 Atualização disponível ao voltar");
        assertNull(find("ATUALIZAR AGORA"));
        key(KeyEvent.KEYCODE_BACK);
        assertNull(activity.player);
        // Once playback ends, the offer opens after a short delay, which 600 ms covers here.
        advance(600);
        waitFor("ATUALIZAR AGORA");
    }

    @Test
    public void savedLoginStartStillOffersTheNewVersion() throws Exception {
        server.setUpdateApk(apk("player"), 2, "1.1");
        startAtProfiles();
        // The offer may come before the profile screen clears it; then it opens again once that screen is built.
        waitBackground();
        advance(600);
        waitFor("Nova versão 1.1");
        click("Depois");
        assertNull(find("Atualização disponível"));
        assertNotNull(find("Quem está assistindo?"));
    }

    @Test
    public void automaticCheckSkipsTheDismissedVersionOnly() throws Exception {
        server.setUpdateApk(apk("player"), 2, "1.1");
        start();
        // Dismisses the offer for version code 2.
        click("Depois");
        activity.checkForUpdate(false, null);
        // Lets the check finish, so the missing dialog below is not just a result still pending.
        waitBackground();
        assertNull(find("Atualização disponível"));
        // A higher version code is offered again despite the earlier dismissal.
        server.setUpdateApk(apk("player"), 3, "1.2");
        activity.checkForUpdate(false, null);
        waitFor("Nova versão 1.2");
    }

    @Test
    public void settingsButtonChecksOnRequest() throws Exception {
        startAtHome();
        click("Configurações");
        click("Verificar atualização");
        waitFor("\u2705 Você já está na versão mais recente (1.0).");
        // A manual check offers a newer version even after "Depois".
        server.setUpdateApk(apk("player"), 2, "1.1");
        click("Verificar atualização");
        click("Depois");
        click("Verificar atualização");
        waitFor("Nova versão 1.1");
        click("Depois");
        int closedPort;
        // Binds a free loopback port and then closes it, leaving a port where nothing listens, so
        // the check's connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Points the app's server address at that closed port.
        System.setProperty("velleza.app", "http://127.0.0.1:" + closedPort);
        click("Verificar atualização");
        waitFor("Não consegui verificar agora. Confere a internet e tenta de novo.");
    }

    @Test
    public void apkCountsOnlyAtFullSizeForThisPackageAtTheOfferedHigherVersion() throws Exception {
        start();
        File file = new File(activity.getCacheDir(), "test.apk");
        Files.write(file.toPath(), apk("player"));
        activity.offeredVersionCode = 2;
        // The fixture passes with offer 2 and fails with 3, so an APK below the offered version is
        // refused; 0 skips that comparison.
        assertTrue(activity.isValidUpdateApk(file));
        activity.offeredVersionCode = 3;
        assertFalse(activity.isValidUpdateApk(file));
        activity.offeredVersionCode = 0;
        assertTrue(activity.isValidUpdateApk(file));
        // With version 2 marked as installed, the same APK fails because it is no longer newer.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo("com.velleza.player").versionCode = 2;
        assertFalse(activity.isValidUpdateApk(file));
        // Restores version 1, so the next two failures come from the file alone.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo("com.velleza.player").versionCode = 1;
        Files.write(file.toPath(), apk("other"));
        assertFalse(activity.isValidUpdateApk(file));
        Files.write(file.toPath(), apk("small"));
        assertFalse(activity.isValidUpdateApk(file));
    }

    @Test
    public void failedDownloadsSayWhyAndOfferARetry() throws Exception {
        allowInstalls(true);
        // With no APK set, the server answers 404 to the download.
        server.setUpdateApk(null, 2, "1.1");
        start();
        click("ATUALIZAR AGORA");
        waitFor("Não deu pra baixar (HTTP 404)");
        // An APK from another package downloads but fails verification.
        server.setUpdateApk(apk("other"), 2, "1.1");
        click("TENTAR DE NOVO");
        waitFor("Não deu pra baixar (arquivo baixado não conferiu)");
        click("Depois");

        // A reply that ends before its Content-Length is an incomplete download.
        byte[] bytes = apk("player");
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Serves one connection: it reads the request, announces the full length, sends only
            // half the bytes and closes.
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    client.getInputStream().read(new byte[4096]);
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(bytes, 0, bytes.length / 2);
                } catch (Exception ignored) {
                    // the test fails on the missing text
                }
            }).start();
            // Opens the dialog straight at this server's URL, without a version check.
            activity.showUpdateDialog("1.1", "http://127.0.0.1:" + socket.getLocalPort() + "/app.apk", "");
            click("ATUALIZAR AGORA");
            waitFor("TENTAR DE NOVO");
        }
        assertTrue(texts().toString(), texts().toString().contains("download incompleto"));
        // After the failed download, neither the final file nor the partial file remains.
        assertFalse(activity.updateApkFile().exists());
        assertFalse(new File(activity.getCacheDir(), "player-update.apk.part").exists());
    }
}
