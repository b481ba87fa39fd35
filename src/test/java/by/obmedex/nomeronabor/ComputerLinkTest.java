/*
 * Runs pairing with the computer end to end against a RelayServer started in the same process,
 * driving the app's screen through its labelled buttons and calling the server's "code" and "send"
 * endpoints through Api as the computer would. Each test gets a fresh server and launcher
 * activity, and the "nomeronabor.server" property points Api at that server before anything calls
 * it. Results are read from the "n" preferences ("key", "last"), from toasts, and from the
 * services, activities and notifications Robolectric records.
 */
package by.obmedex.nomeronabor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import server.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class ComputerLinkTest {
    private HttpServer server;
    private Activity a;
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the real one is read back from the server's
        // address for the property.
        server = RelayServer.start(0);
        // Api.call reads this property on every call, so both the app and the test's own calls
        // reach this server.
        System.setProperty("nomeronabor.server", "http://localhost:" + server.getAddress().getPort() + "/");
        a = Start.launcher();
        sp = a.getSharedPreferences("n", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void enterCode(String code) {
        // The code is typed into every EditText on the screen, then the "Подключить" button is
        // clicked.
        for (TextView t : Start.texts(a.getWindow().getDecorView())) {
            if (t instanceof EditText) t.setText(code);
        }
        Ui.find(a, "Подключить").performClick();
    }

    /** Pairs with a fresh code typed with a space in it; returns the computer's token. */
    private String pair() throws Exception {
        // An empty form makes Api.call send a GET; the reply holds the code the phone types and
        // the token the computer uses with "send".
        JSONObject code = Api.call("code", "", "", 5000);
        String c = code.getString("code");
        // A space is put in the middle, e.g. "12345678" becomes "1234 5678", so pairing must
        // succeed with a separator in the typed code.
        enterCode(c.substring(0, 4) + " " + c.substring(4));
        // Pairing finishes off the click's call stack, so the test waits until the unpair button
        // becomes enabled.
        Ui.await(() -> Ui.find(a, "Отключить от компьютера").isEnabled());
        return code.getString("token");
    }

    @Test
    public void pairsWithCodeFromComputer() throws Exception {
        pair();
        assertFalse(sp.getString("key", "").isEmpty());
        Ui.find(a, "Подключено к компьютеру.");
        assertFalse(Ui.find(a, "Подключить").isEnabled());
        assertTrue(Ui.find(a, "Отключить от компьютера").isEnabled());
        // A successful pairing starts PollService.
        assertEquals(PollService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pairingErrors() throws Exception {
        // "1234-567" has only 7 digits, so the app answers with the «Нужно 8 цифр» toast.
        enterCode("1234-567");
        assertEquals("Нужно 8 цифр", ShadowToast.getTextOfLatestToast());
        // A well-formed code the server rejects gives a toast starting «Код не подходит».
        enterCode("00000000");
        Ui.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Код не подходит"));
        // With the server stopped the connection fails and a different toast appears; none of
        // these attempts may store a key.
        server.stop(0);
        enterCode("00000000");
        Ui.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Нет связи с сервером"));
        assertEquals("", sp.getString("key", ""));
    }

    @Test
    public void unpairClearsStateStopsPollingAndTellsServer() throws Exception {
        String token = pair();
        // "last" is set by hand so the test can see unpairing remove it.
        sp.edit().putString("last", "+375291234567").apply();
        Ui.find(a, "Отключить от компьютера").performClick();
        assertFalse(sp.contains("key"));
        assertFalse(sp.contains("last"));
        assertEquals(PollService.class.getName(),
                shadowOf(a).getNextStoppedService().getComponent().getClassName());
        Ui.find(a, "Не подключено.");
        // The server learns of the unpairing asynchronously, so the test waits until "send" with
        // the old token answers with the error "unpaired"; a failed call fails the test instead of
        // being waited out.
        Ui.await(() -> {
            try {
                return "unpaired".equals(Api.call("send", "", "token=" + token + "&number=1234567", 5000)
                        .optString("error"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void numberFromComputerReachesDialer() throws Exception {
        String token = pair();
        Intent start = shadowOf(a).getNextStartedService();
        // The recorded start intent is run through a ServiceController so PollService's poll
        // thread really starts.
        ServiceController<PollService> poll = Robolectric.buildService(PollService.class, start).create();
        poll.startCommand(0, 1);

        // With overlay permission PollService.dial opens the dialer at once; earlier started
        // activities are cleared so the next one seen is the dialer.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a.getApplication()).clearNextStartedActivities();
        // The number is sent with spaces and dashes and URL-encoded for the form; the stored and
        // dialled value arrives as "+375291234567".
        Api.call("send", "", "token=" + token + "&number=" + Api.enc("+375 29 123-45-67"), 5000);
        Ui.await(() -> shadowOf(a.getApplication()).peekNextStartedActivity() != null);
        assertEquals("+375291234567", sp.getString("last", ""));
        Intent dial = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+375291234567", dial.getDataString());

        // Without overlay permission the number comes as notification 8, whose tap opens the
        // dialer with the same tel: URI.
        ShadowSettings.setCanDrawOverlays(false);
        Api.call("send", "", "token=" + token + "&number=80297654321", 5000);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Ui.await(() -> shadowOf(nm).getNotification(8) != null);
        Notification n = shadowOf(nm).getNotification(8);
        assertEquals("Позвонить 80297654321", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("tel:80297654321", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // Destroying the service clears its loop thread, so polling stops before the next test's
        // server starts.
        poll.destroy();
    }
}
