/*
 * Tests RebateDialog as MainActivity opens it, with a MockWebServer as the API base through
 * "albetix.api". The server answers in the order responses are enqueued: first the level list
 * (KingrewardList), then the rebate rules (User.getRebateRules). open builds the activity and
 * finds the sheet by tag, and openLoaded waits until the loading dialog has closed. Band checks
 * turn the visible views among eight per-band ids into digit strings such as "34", for the header
 * and the first row.
 */
package com.albetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.albetix.phone.R;
import com.albetix.phone.utils.DpUtil;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RebateDialogTest {
    /**
     * Eight rates, one for each band from 0 to 7.
     */
    private static final String RATES = "[{\"rebate_rate\":\"0.5\"},{\"rebate_rate\":\"1\"},{\"rebate_rate\":\"1.5\"},"
            + "{\"rebate_rate\":\"2\"},{\"rebate_rate\":\"2.5\"},{\"rebate_rate\":\"3\"},{\"rebate_rate\":\"3.5\"},{\"rebate_rate\":\"4\"}]";
    private static final String RULES = "{\"code\":0,\"msg\":\"\",\"info\":[{\"rebate_rule_desc\":\"<p>Daily</p>\",\"rebate_rules\":["
            + "{\"game\":\"Slots\",\"money\":\"1000\",\"max_rebate\":\"5000\",\"rates\":" + RATES + "},"
            + "{\"game\":\"Poker\",\"money\":\"2000.5\",\"max_rebate\":\"800\",\"rates\":" + RATES + "}]}]}";

    /**
     * Indexed by band, so position n is band n.
     */
    private static final int[] LEVELS = {R.id.loLevel0, R.id.loLevel1, R.id.loLevel2, R.id.loLevel3,
            R.id.loLevel4, R.id.loLevel5, R.id.loLevel6, R.id.loLevel7};
    private static final int[] CHOOSES = {R.id.vChoose0, R.id.vChoose1, R.id.vChoose2, R.id.vChoose3,
            R.id.vChoose4, R.id.vChoose5, R.id.vChoose6, R.id.vChoose7};
    private static final int[] CHECKS = {R.id.ivCheck0, R.id.ivCheck1, R.id.ivCheck2, R.id.ivCheck3,
            R.id.ivCheck4, R.id.ivCheck5, R.id.ivCheck6, R.id.ivCheck7};

    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private RebateDialog sheet;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Must be set before open(), since the activity reads it at start.
        System.setProperty("albetix.api", server.url("/api/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static String level(String level) {
        return "{\"code\":0,\"msg\":\"\",\"info\":[{\"level\":\"" + level + "\"}]}";
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        sheet = (RebateDialog) controller.get().getSupportFragmentManager().findFragmentByTag("RebateDialog");
    }

    private void openLoaded(String level) throws Exception {
        // Level first, then the rules, in the order the sheet requests them.
        server.enqueue(new MockResponse().setBody(level(level)));
        server.enqueue(new MockResponse().setBody(RULES));
        open();
        // A dialog that exists but is hidden shows that both replies were handled.
        waitFor(() -> sheet.dialog != null && !sheet.dialog.isShowing());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 × 20 ms = 2 s, idling the looper so posted results apply. The final assert
        // fails the test on timeout.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The bands, 0 to 7, whose view of ids is VISIBLE in root. */
    private static String visible(View root, int[] ids) {
        // For example, if only bands 3 and 4 are visible, the result is "34".
        StringBuilder bands = new StringBuilder();
        for (int band = 0; band < ids.length; band++) {
            if (root.findViewById(ids[band]).getVisibility() == View.VISIBLE) {
                bands.append(band);
            }
        }
        return bands.toString();
    }

    private View row(int index) {
        return ((ViewGroup) sheet.findViewById(R.id.recyclerView)).getChildAt(index);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRulesOfUsersBandAndNextOne() throws Exception {
        openLoaded("25");
        assertEquals("/api/?service=KingrewardList", server.takeRequest().getPath());
        assertEquals("/api/?service=User.getRebateRules", server.takeRequest().getPath());
        WebView web = sheet.findViewById(R.id.web);
        // The rule description is wrapped in a body element.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<body><p>Daily</p></body>"));
        // Content is shown only once the page reports it has finished.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.vContent).getVisibility());
        assertEquals("Poker", text(row(1), R.id.tvName));
        // Money is grouped and gets a ₱ prefix and a + suffix; max_rebate has no +.
        assertEquals("₱2,000.5+", text(row(1), R.id.tvName2));
        assertEquals("₱800", text(row(1), R.id.tvName3));
        // Slots' band 3 rate is "2", shown as "2%".
        assertEquals("2%", text(row(0), R.id.tvLevel3));
        // Only the last row hides its divider.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.vLine).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.vLine).getVisibility());
        // 28 dp for each row, times two rules.
        assertEquals(DpUtil.dp2px(28) * 2, sheet.findViewById(R.id.recyclerView).getLayoutParams().height);
        // Level 25 shows the user's band 3 and the next band 4, with band 3 chosen.
        assertBands("34", "3");
    }

    private void assertBands(String columns, String chosen) {
        View header = sheet.findViewById(R.id.vContent);
        assertEquals(columns, visible(header, LEVELS));
        assertEquals(chosen, visible(header, CHECKS));
        assertEquals(chosen, visible(header, CHOOSES));
        assertEquals(columns, visible(row(0), LEVELS));
        assertEquals(chosen, visible(row(0), CHOOSES));
    }

    @Test
    public void levelZeroAndTopBandShowTheirOwnColumns() throws Exception {
        openLoaded("0");
        // Level 0 shows bands 0 and 1. Level 65 shows only band 7, since no band follows it; the
        // first activity is destroyed before the second opens.
        assertBands("01", "0");
        controller.destroy();
        openLoaded("65");
        assertBands("7", "7");
    }

    @Test
    public void noLevelDataRequestsNothingMore() throws Exception {
        // An empty info list: the rules are never requested and the loading dialog is never made.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"info\":[]}"));
        open();
        // Waits for the level request, then 300 ms more so any second request would be counted.
        server.takeRequest(5, TimeUnit.SECONDS);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sheet.dialog);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void backButtonClosesSheetAfterAnimation() throws Exception {
        openLoaded("25");
        sheet.findViewById(R.id.ivBack).performClick();
        // The sheet is still showing right after the click; it goes only when the 1 s of looper
        // time lets the animation end.
        assertTrue(sheet.getDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(sheet.isAdded());
    }

    @Test
    public void leavingCancelsPendingRequests() throws Exception {
        server.enqueue(new MockResponse().setBody(level("25")));
        // The rules reply is held 500 ms, so the activity is destroyed while it is in flight. The
        // 800 ms sleep outlasts that delay.
        server.enqueue(new MockResponse().setBody(RULES).setHeadersDelay(500, TimeUnit.MILLISECONDS));
        open();
        waitFor(() -> sheet.dialog != null);
        controller.pause().stop().destroy();
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sheet.rebate_rule_desc);
    }

    @Test
    public void formatMoneyGroupsAndKeepsUnparsableText() {
        RebateDialog dialog = new RebateDialog();
        // Grouping gives "1,234.5". "3.001" rounds to "3". Text that cannot be parsed comes back
        // unchanged.
        assertEquals("1,234.5", dialog.formatMoney("1234.5"));
        assertEquals("3", dialog.formatMoney("3.001"));
        assertEquals("n/a", dialog.formatMoney("n/a"));
        Locale device = Locale.getDefault();
        // The format follows the default locale, so German gives "0,5". The finally block restores
        // the locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("0,5", dialog.formatMoney("0.5"));
        } finally {
            Locale.setDefault(device);
        }
    }
}
