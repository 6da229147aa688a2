package jaltetix.phone.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import jaltetix.phone.AppTestBase;
import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.IndexPage;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/** Reaches the menu screens as a user does: launcher, grid home, a tab, its rows and cells. */
public abstract class MenuTestBase extends AppTestBase {

    @Before
    public void loggedOut() {
        UserSession.getInstance().logout();
    }


    /** The fragment shown in the tab content. */
    protected static Fragment shown(MainTabActivity tabs) {
        return tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The innermost list on screen. */
    protected static AbsListView list(MainTabActivity tabs) {
        List<View> found = new ArrayList<>();
        find(tabs.findViewById(R.id.realtabcontent), AbsListView.class, found);
        return (AbsListView) found.get(found.size() - 1);
    }

    protected static void find(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v) && v.isShown()) out.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** The texts of each row, read where the user sees it, joined with "|". */
    protected static List<String> rows(AbsListView list) {
        return scrollThrough(list, row -> String.join("|", texts(row)));
    }

    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The cell (image button) labelled text among the grid cells on screen. */
    protected static View cell(MainTabActivity tabs, String text) {
        List<View> buttons = new ArrayList<>();
        find(tabs.findViewById(R.id.realtabcontent), ImageButton.class, buttons);
        for (View b : buttons) {
            if (((Element) b.getTag()).getAttribute("text").equals(text)) return b;
        }
        throw new AssertionError("no cell " + text);
    }

    /** Texts of the dialog shown last. */
    protected static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.isShowing() ? texts(d.getWindow().getDecorView()) : new ArrayList<>();
    }

    /** Presses the button of the last shown dialog that has one (a progress dialog may sit on top). */
    protected static void pressDialogButton(int which) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            View button = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                    : d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(which) : null;
            if (d.isShowing() && button != null && button.getVisibility() == View.VISIBLE) {
                button.performClick();
                idleFor(1000);
                return;
            }
        }
        throw new AssertionError("no dialog button " + which);
    }
}
