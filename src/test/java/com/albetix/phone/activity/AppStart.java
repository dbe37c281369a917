/*
 * Launches the app once under Robolectric against ApiServer and prints what the rebate sheet ends
 * up showing, for inspection rather than assertion. The API address goes into the "albetix.api"
 * property before MainActivity is built, because the app reads it when it starts. After setup, the
 * run loops until the sheet's loading dialog closes and marks the page as loaded. It then prints
 * the level, the visibility of the content, the page data, the header and each row, with describe
 * turning a table line into text. Finally the back button is pressed and the looper advanced so
 * the sheet can close.
 */
package com.albetix.phone.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.albetix.phone.R;
import com.sun.net.httpserver.HttpServer;

import apiserver.ApiServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: the API stand-in serves the data file
 * (-Dalbetix.data, default stubs/apiserver/rebate.data), the launcher opens the rebate sheet,
 * and what the sheet shows is printed; then the back button closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = ApiServer.start(0, Paths.get(System.getProperty("albetix.data", "stubs/apiserver/rebate.data")));
        System.setProperty("albetix.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RebateDialog sheet = (RebateDialog) activity.getSupportFragmentManager().findFragmentByTag("RebateDialog");
        // Loops up to 100 × 50 ms = 5 s until the loading dialog exists and has closed, idling the
        // looper each pass. Without level data the dialog is never made, so the loop runs the full
        // 5 s.
        for (int i = 0; i < 100 && (sheet.dialog == null || sheet.dialog.isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        WebView web = sheet.findViewById(R.id.web);
        if (shadowOf(web).getLastLoadDataWithBaseURL() != null) {
            // Robolectric's WebView renders nothing: the start plays the page having loaded.
            shadowOf(web).getWebViewClient().onPageFinished(web, null);
        }
        // A null dialog means the rules request was never made, as
        // RebateDialogTest.noLevelDataRequestsNothingMore also expects.
        System.out.println("Level " + sheet.level + (sheet.dialog == null ? ", rules not requested" : ", loading dialog showing: " + sheet.dialog.isShowing()));
        System.out.println("Content visible: " + (sheet.findViewById(R.id.vContent).getVisibility() == View.VISIBLE));
        System.out.println("Page: " + (shadowOf(web).getLastLoadDataWithBaseURL() == null ? "none" : shadowOf(web).getLastLoadDataWithBaseURL().data));
        // The header line is the parent of the band 0 column.
        ViewGroup header = (ViewGroup) sheet.findViewById(R.id.loLevel0).getParent();
        System.out.println("Header: " + describe(header));
        ViewGroup list = sheet.findViewById(R.id.recyclerView);
        System.out.println("List: " + list.getChildCount() + " rows, " + list.getLayoutParams().height + " px high");
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's first child is its line of cells.
            System.out.println("Row:    " + describe((ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0)));
        }
        sheet.findViewById(R.id.ivBack).performClick();
        // One second of looper time covers the closing animation.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println("After back, sheet showing: " + (sheet.getDialog() != null && sheet.getDialog().isShowing()));
        server.stop(0);
    }

    /** The visible cells of a table line; "*" marks the user's band, "[next]" is not marked. */
    private static String describe(ViewGroup line) {
        // Skips hidden cells. A band group shows "*" when its child 0 (the mark) is visible and
        // then its child 1 text; other cells give their own text. Every cell ends with " | ", so a
        // marked "2%" band gives "*2% | ". The casts assume this layout shape.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < line.getChildCount(); i++) {
            View cell = line.getChildAt(i);
            if (cell.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (cell instanceof ViewGroup) {
                ViewGroup band = (ViewGroup) cell;
                out.append(band.getChildAt(0).getVisibility() == View.VISIBLE ? "*" : "")
                        .append(((TextView) band.getChildAt(1)).getText());
            } else {
                out.append(((TextView) cell).getText());
            }
            out.append(" | ");
        }
        return out.toString();
    }
}
