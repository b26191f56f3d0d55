/*
 * Packages one browse-screen search as a Runnable. The constructor captures the activity, the
 * query field, the status and title views, the section type and both result views. Each run passes
 * all seven unchanged to MainActivity.callRunSearch, so the search can be posted or repeated later
 * against the same views.
 */
package search;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.velleza.player.MainActivity;

/**
 * Runs the browse screen's search (Buscar button or Enter) through MainActivity.callRunSearch with
 * the screen's views and section.
 */
public class SearchRunnable implements Runnable {
    private final MainActivity activity;
    private final EditText field;
    private final TextView status;
    private final TextView title;
    private final String type;
    private final ListView list;
    private final GridView grid;

    public SearchRunnable(MainActivity activity, EditText field, TextView status, TextView title, String type,
            ListView list, GridView grid) {
        this.activity = activity;
        this.field = field;
        this.status = status;
        this.title = title;
        this.type = type;
        this.list = list;
        this.grid = grid;
    }

    @Override
    public void run() {
        MainActivity.callRunSearch(activity, field, status, title, type, list, grid);
    }
}
