/*
 * Each test drives the app's screens under Robolectric, while a local HTTPS server answers each
 * path from the replies map and records every request in received. setUp clears the replies and
 * seeds two rates, so converter tests need no network. Work posted to the main looper runs only
 * when a test idles it, which is why waitFor and openConverter idle it before checking.
 */
package com.elvarel.mmcurrencyexchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvarel.mmcurrencyexchange.models.CurrencyModel;
import com.elvarel.mmcurrencyexchange.ui.home.HomeFragment;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

/** The app's jobs against a fake of its server on 127.0.0.1:443, reached through stubs/hosts. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String RATES = "/api-v2/api/english/currency";
    private static final String AD = "/api-v2/api/english/appads/0";
    /**
     * Left without its closing brace so that each test finishes the object, with or without the
     * type key. org.json accepts the single quotes.
     */
    private static final String AD_REPLY = "{'id':'7&8','name':'Dict','description':'Words','url':'https://example.org/d','icon':'x'";
    /**
     * Concurrent collections, because the server's handler threads read replies and append to
     * received while the test thread changes and reads them.
     */
    private static final Map<String, String> replies = new ConcurrentHashMap<>();
    private static final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startFakeServer() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            received.add(path + " " + new String(exchange.getRequestBody().readAllBytes()));
            // Unknown paths get a 404 with body [], which MyHttp reports as an error rather than
            // as an empty list.
            byte[] reply = replies.getOrDefault(path, "[]").getBytes();
            exchange.sendResponseHeaders(replies.containsKey(path) ? 200 : 404, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @Before
    public void setUp() {
        replies.clear();
        // Picasso.get() takes its context from PicassoProvider, so the provider is set up before
        // any activity starts.
        Robolectric.setupContentProvider(PicassoProvider.class);
        HomeFragment.currencyModels = new ArrayList<>(List.of(
                new CurrencyModel("USD", "2,100", "us"), new CurrencyModel("EUR", "2,300", "eu")));
    }

    @Test
    public void startLoadsRatesAndOpensConverter() throws Exception {
        // Empties the seeded list, so the enabled button and the checked rate can only come from
        // the fetched reply.
        HomeFragment.currencyModels = new ArrayList<>();
        replies.put(RATES, "[{'currency':'USD','value':'2,100','nationCode':'us'}]");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Button button = main.findViewById(R.id.bt_converter);
        waitFor(button::isEnabled);
        assertEquals("2,100", HomeFragment.currencyModels.get(0).getCurrencyValue());
        button.performClick();
        assertEquals(ConverterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedOrMalformedRatesLeaveButtonDisabled() throws Exception { // MyHttp's error status first
        for (String tag : new String[] {"Currency err: ", "Currency json: "}) {
            Button button = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.bt_converter);
            // Waits for the tag's log rather than a fixed time, since the fetch runs on its own
            // thread.
            waitFor(() -> !ShadowLog.getLogsForTag(tag).isEmpty());
            assertFalse(button.isEnabled());
            // The second pass gets a 200 whose entry lacks value and nationCode, so getString
            // throws while parsing and the json tag is logged.
            replies.put(RATES, "[{'currency':'USD'}]");
        }
    }

    @Test
    public void converterShowsRateOfPickedCurrency() {
        ConverterActivity activity = openConverter();
        assertEquals(2, activity.spinner.getAdapter().getCount());
        View row = activity.spinner.getAdapter().getView(1, null, activity.spinner);
        assertEquals("EUR", ((TextView) row.findViewById(R.id.tv_spinner)).getText().toString());
        // The first currency, USD, is expected with "2,100" shown as 2100.0, that is, commas
        // dropped and the rate shown as a double against one unit.
        assertFields(activity, "2100.0", "1");
        activity.spinner.setSelection(1);
        // The selection callback is posted, so the looper is idled before the fields are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFields(activity, "2300.0", "1");
    }

    @Test
    public void convertsFromTheFieldEditedLast() {
        Locale.setDefault(Locale.GERMANY); // groups with dots
        ConverterActivity activity = openConverter();
        activity.et_myanmar.setText("4200");
        activity.bt.performClick();
        // 4200 kyat at 2100 per unit gives 2 units.
        assertFields(activity, "4200", "2");
        activity.et_foreign.setText("3");
        activity.bt.performClick();
        // 3 units times 2100 is 6300, expected with a comma as grouping even though the default
        // locale groups with dots.
        assertFields(activity, "6,300", "3");
        activity.bt.performClick(); // converts its own result back
        assertFields(activity, "6,300", "3");
        // An empty foreign field leaves the kyat field as it was, and the foreign field stays
        // empty.
        activity.et_foreign.setText("");
        activity.bt.performClick();
        assertFields(activity, "6,300", "");
    }

    @Test
    public void promotionWithMissingKeyStaysHidden() throws Exception {
        replies.put(AD, AD_REPLY + "}");
        ConverterActivity activity = openConverter();
        // The test expects this tag to be logged when the reply lacks type, and waits for it
        // before checking that the card stays hidden.
        waitFor(() -> !ShadowLog.getLogsForTag("Add json: ").isEmpty());
        assertEquals(View.GONE, activity.adCard.getVisibility());
    }

    @Test
    public void promotionCardShowsAppAndRecordsTap() throws Exception {
        replies.put(AD, AD_REPLY + ",'type':'Install'}");
        ConverterActivity activity = openConverter();
        waitFor(() -> activity.adCard.getVisibility() == View.VISIBLE);
        assertEquals("Dict Words Install", activity.tvAppName.getText() + " " + activity.tvAppDes.getText() + " "
                + activity.btAppInstall.getText());
        activity.adCard.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/d", started.getAction() + " " + started.getDataString());
        // The tap is posted to the click path with id 7&8 encoded as 7%268. That path has no
        // reply, so the app receives a 404 there, and only the recorded body is checked.
        waitFor(() -> received.contains("/api-v2/api/english/appads/click id=7%268")); // form-encoded
    }

    private static ConverterActivity openConverter() {
        ConverterActivity activity = Robolectric.setupActivity(ConverterActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertFields(ConverterActivity activity, String kyat, String foreign) {
        assertEquals(kyat + " " + foreign, activity.et_myanmar.getText() + " " + activity.et_foreign.getText());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so that
        // replies the app posted there get handled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition met in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
