package jp.ac.solsano.cite.turtleresponder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that tearDown can pause and stop the activity; stopping it frees the UDP port, as
     * stopFreesThePortAndStartListensAgain shows.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Null unless the test called startServer.
     */
    private Process server;
    /**
     * A StringBuffer because the reader thread appends to it while the test thread reads it.
     */
    private final StringBuffer serverOutput = new StringBuffer();

    @After
    public void tearDown() throws Exception {
        // Pausing before stopping follows the lifecycle order the activity expects.
        if (controller != null) controller.pause().stop();
        if (server != null) {
            server.destroy();
            server.waitFor(); // so that no broadcast of it reaches the next test
        }
    }

    private MainActivity start() {
        // setup() runs create, start and resume, so the listener is already bound to its port when
        // this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts the class server stand-in as a user does: java stubs/ClassServer.java channel text. */
    private void startServer(int channel, String instruction) throws Exception {
        // Runs the source file directly with the same JVM as the tests; stderr is merged so that
        // stack traces also land in serverOutput.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ClassServer.java",
                String.valueOf(channel), instruction).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream()))
                .lines().forEach(line -> serverOutput.append(line).append('\n')));
        // Daemon, so a reader blocked on a live process never keeps the test JVM from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 400 polls of 50 ms, about 20 seconds; each poll idles the main looper so
        // toasts and text updates posted from background threads actually run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true within the time limit.
        assertTrue(condition.getAsBoolean());
    }

    private static String toastAfterClick(MainActivity activity) throws InterruptedException {
        // The count taken before the click makes sure a toast left over from an earlier step is
        // not mistaken for this one.
        int shown = ShadowToast.shownToastCount();
        activity.submitButton.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the button handler before the test checks its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheScreenAndListensOnChannelA() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings_channel));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings_passcode));
        assertNotNull(activity.instructionTextView);
        assertNotNull(activity.nicknameEditText);
        assertNotNull(activity.messageEditText);
        assertEquals("9", activity.button9.getText().toString());
        assertTrue(activity.submitButton.isEnabled());
        // Binding port 3100 fails only because the activity is already listening on it for channel
        // A.
        assertThrows(SocketException.class, () -> new DatagramSocket(3100));
    }

    @Test
    public void startWithThePortTakenWarnsAndDisablesSubmit() throws Exception {
        try (DatagramSocket taken = new DatagramSocket(3100)) {
            MainActivity activity = start();
            assertEquals("Port is already in use", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.submitButton.isEnabled());
        }
    }

    @Test
    public void choosingAnAnswerChecksOnlyThatButton() {
        MainActivity activity = start();
        activity.button3.performClick();
        assertEquals(3, activity.choice);
        activity.button7.performClick();
        assertEquals(7, activity.choice);
        assertFalse(activity.button3.isChecked());
        assertTrue(activity.button7.isChecked());
    }

    @Test
    public void passcodeDialogSetsTheTrimmedPasscode() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings_passcode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  abc123 ");
        clickOk(dialog);
        assertEquals("abc123", activity.passcodeForFeedback);
    }

    @Test
    public void stopFreesThePortAndStartListensAgain() throws Exception {
        start();
        controller.pause().stop();
        new DatagramSocket(3100).close();
        controller.restart().resume();
        assertThrows(SocketException.class, () -> new DatagramSocket(3100));
    }

    @Test
    public void broadcastShowsTheInstructionAndEnablesSubmit() throws Exception {
        startServer(0, "Which answer is right?");
        MainActivity activity = start();
        // Disabled first, so seeing it enabled again proves that receiving the broadcast enables
        // it.
        activity.submitButton.setEnabled(false);
        waitFor(() -> activity.instructionTextView.getText().toString().equals("Which answer is right?"));
        assertNotNull(activity.publicKey);
        assertTrue(activity.submitButton.isEnabled());
    }

    @Test
    public void submitDeliversTheAnswerAndShowsTheReply() throws Exception {
        startServer(0, "Question");
        MainActivity activity = start();
        // A Google-type account is how the app finds the userid that the server later prints.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("student@example.ac.jp", "com.google"));
        waitFor(() -> activity.publicKey != null);
        activity.nicknameEditText.setText("turtle-and-hare-race");
        activity.button4.performClick();
        activity.passcodeForFeedback = "secret-code";
        String message = "first\tline\nsecond line " + "x".repeat(150);
        activity.messageEditText.setText(message);

        // Nickname "turtle-and-hare-race" has 20 characters; the expected reply shows it cut to
        // its first 16, "turtle-and-hare-".
        assertEquals("Received choice 4 from turtle-and-hare-", toastAfterClick(activity));
        // The passcode "secret-code" arrives as its first 8 characters, "secret-c". The tab
        // becomes a space and the newline "<br>", and the 140-character cut applies after that.
        // That leaves "first line<br>second line " (26 characters) plus 114 x's.
        assertTrue(serverOutput.toString(), serverOutput.toString().contains("submission: {passcode=secret-c,"
                + " nickname=turtle-and-hare-, userid=student@example.ac.jp,"
                + " hostname=" + SubmitMessage.myIPaddress().getHostName() + ", choice=4,"
                + " message=" + "first line<br>second line ".concat("x".repeat(150)).substring(0, 140) + "}"));
    }

    @Test
    public void submitWithOnlyLoopbackUpSendsAnUnknownHostName() throws Exception {
        startServer(0, "Question");
        MainActivity activity = start();
        // Waiting for the key ensures the app has heard the server before the interface list is
        // mocked.
        waitFor(() -> activity.publicKey != null);
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the static mock holds on this thread only
        try (MockedStatic<NetworkInterface> interfaces = Mockito.mockStatic(NetworkInterface.class)) {
            // Only the loopback interface is reported, so the app finds no usable address and
            // sends "unknown" as hostname.
            interfaces.when(NetworkInterface::getNetworkInterfaces).thenReturn(Collections.enumeration(List.of(loopback)));
            // No answer button was pressed, so the choice sent is 0.
            assertTrue(toastAfterClick(activity).startsWith("Received choice 0"));
        }
        assertTrue(serverOutput.toString(), serverOutput.toString().contains("hostname=unknown,"));
    }

    @Test
    public void submitWithoutAServerShowsTheErrorAndForgetsALostServer() throws Exception {
        MainActivity activity = start();
        // No broadcast has been heard yet, so the app reports the server as missing without trying
        // to connect.
        assertEquals("Server not found", toastAfterClick(activity));

        startServer(0, "Question");
        waitFor(() -> activity.publicKey != null);
        server.destroy();
        // Waiting for exit guarantees the TCP port is closed before the next submission.
        server.waitFor();
        assertTrue(toastAfterClick(activity).startsWith("Communication error"));
        // After one failed submission, the app treats the server as unknown again until a new
        // broadcast arrives.
        assertEquals("Server not found", toastAfterClick(activity));
    }

    @Test
    public void channelBMovesTheListenerToPort3101() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings_channel);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second channel, B, which maps to port 3101.
        shadowOf(dialog).clickOnItem(1);
        clickOk(dialog);
        // Port 3100 can be bound again, so the old listener has closed; 3101 must now be held.
        new DatagramSocket(3100).close();
        assertThrows(SocketException.class, () -> new DatagramSocket(3101));

        // Channel 1 makes the server broadcast and accept submissions on port 3101.
        startServer(1, "Channel B question");
        waitFor(() -> activity.instructionTextView.getText().toString().equals("Channel B question"));
        activity.button2.performClick();
        assertTrue(toastAfterClick(activity).startsWith("Received choice 2"));
        assertTrue(serverOutput.toString().contains("choice=2"));
    }
}
