// The start launcher: starts the stand-in server and the app as its host does (Robolectric stands in for the Android device) and prints each screen's texts.
package com.velleza.player;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;

/**
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.user=demo -Dstart.pass=demo123]
 * Without start.user it prints the login form; with it, it types the login, presses ENTRAR and
 * prints the screens that follow: the profile screen, then home with the first profile.
 * Its name does not end in Test, so the normal test run skips it.
 */
public class StartApp extends AppTest {
    @Test
    public void launch() {
        System.out.println("Stand-in server: " + server.baseUrl());
        start(); // Robolectric's create, start, resume, as the launcher does
        print("Start");
        String user = System.getProperty("start.user"), pass = System.getProperty("start.pass", "");
        if (user == null) return;
        type("Usuário", user);
        type("Senha", pass);
        click("ENTRAR");
        print("ENTRAR pressed");
        long end = System.currentTimeMillis() + 15000;
        while (find("Conectando...") != null && System.currentTimeMillis() < end) settle(100);
        print("Login result");
        if (find("Quem está assistindo?") == null) return;
        click(((JSONObject) activity.loadProfiles().get(0)).optString("name"));
        waitFor("TV AO VIVO");
        settle(1500); // the home rows load in the background
        print("Home");
    }

    private void print(String title) {
        System.out.println("\n===== " + title + " =====");
        print(activity.findViewById(android.R.id.content));
    }

    /** Each visible text in view order; an empty field shows its hint in brackets, a password dots. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "[" + t.getHint() + "]";
            if (t.getText().length() > 0 && t.getTransformationMethod() instanceof PasswordTransformationMethod) text = "•".repeat(text.length());
            if (!text.isEmpty()) System.out.println("  " + text.replace("\n", "\n  "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
