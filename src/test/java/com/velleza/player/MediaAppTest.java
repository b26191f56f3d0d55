package com.velleza.player;

import android.view.View;
import android.widget.AdapterView;
import java.util.ArrayList;
import java.util.List;

/** Helpers shared by the browse and player tests: home, picking list and grid items, the player's URL. */
public abstract class MediaAppTest extends AppTest {
    /** Starts at home after clicking the first profile's tile (its name label is not the click target). */
    protected void home(boolean touchMode) {
        if (touchMode) {
            // A phone in touch mode: grids select nothing, so the count line is not replaced by a title.
            try {
                java.lang.reflect.Method set = org.robolectric.shadows.ShadowWindowManagerGlobal.class
                        .getDeclaredMethod("setInTouchMode", boolean.class);
                set.setAccessible(true);
                set.invoke(null, true);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        startAtProfiles();
        ((View) find("Principal").getParent()).performClick();
        waitFor("TV AO VIVO");
    }

    /** The shown list or grid tagged tag, or null. */
    protected AdapterView<?> list(String tag) {
        AdapterView<?> view = root().findViewWithTag(tag);
        return view != null && view.isShown() ? view : null;
    }

    /** The names in the shown list or grid tagged tag. */
    protected List<String> names(String tag) {
        List<String> out = new ArrayList<>();
        AdapterView<?> view = list(tag);
        for (int i = 0; view != null && i < view.getCount(); i++) out.add(((MainActivity.MediaItem) view.getItemAtPosition(i)).name);
        return out;
    }

    /** Waits for an item whose name contains part in a shown list or grid, then selects it as OK does. */
    protected void item(String part) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (String tag : new String[] {"cat", "grid", "liveList", "episodes", "guide"}) {
                List<String> names = names(tag);
                for (int i = 0; i < names.size(); i++) {
                    if (names.get(i).contains(part)) {
                        list(tag).performItemClick(null, i, i);
                        idle();
                        return;
                    }
                }
            }
            sleep(20);
        }
        throw new AssertionError("no item " + part + "; screen: " + texts());
    }

    /** The URL the player was given, or null without a player. */
    protected String playing() {
        return activity.player == null ? null : activity.player.getCurrentMediaItem().mediaId;
    }
}
