/*
 * Runs a response screen that learns where its server is from UDP broadcasts and then submits a
 * vote, a nickname and a short message to that server. A background ListenerThread listens on port
 * 3100 plus the chosen channel and records the sender's address. From each packet it reads an
 * instruction text and, when no key is held, an RSA modulus and exponent, then hands the text to
 * the UI thread through messageHandler, which also enables the submit button. serverAddress and
 * publicKey are shared by that thread, the UI thread and SubmitMessage, and SERVER_ADDRESS_LOCK
 * guards some address updates. onStart opens the socket before starting the listener, and onStop
 * stops the listener, which closes the socket.
 */
package jp.ac.solsano.cite.turtleresponder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

/**
 * Acts as the click listener for all ten choice toggles and the submit button, so onClick
 * dispatches on whichever view was tapped.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     *
     * Listener related
     *
     */
    // port
    private static final int PORT_SUBMISSION = 3100;
    //// port number when broadcasting is used
    private static final int PORT_BROADCAST = 3100;

    // UDP packet size
    private static final int BROADCAST_MESSAGE_LENGTH = 1024;

    // This application listens on UDP port (base + channel).
    private int channelNumber = 0;
    // Used to store temporary channel number between when selecting a channel on
    // alert dialog and when pushing OK button.
    private int temporalChannelNumber;
    /**
     * Bound by openListenerSocket to 3100 plus channelNumber and closed by ListenerThread when its
     * loop ends, so it must be reopened before each new listener starts.
     */
    private DatagramSocket listenerSocket = null;

    /**
     * Set to true to ask ListenerThread to stop; the thread resets it to false as its very last
     * step, which is what forceToTerminateListener waits for. It is volatile so the loop and the
     * waiting thread see each other's writes.
     */
    private volatile boolean terminatingListener = false;
    /**
     * Receive timeout per attempt; together with the retry limit of 20, about 20 seconds without a
     * broadcast makes the listener drop the known server.
     */
    private static final int LISTENER_TIMEOUT_MS = 1000;
    // When the sender's address changed or it failed to receive data from the sender,
    // the application retries several times.
    private static final int LISTENER_MAX_RETRY_COUNT = 20;

    /**
     * Built from a broadcast by regeneratePublicKey and handed to each SubmitMessage; null means
     * the next broadcast must supply a new key, and a submission made while it is null sends its
     * fields unencrypted.
     */
    public RSAPublicKey publicKey;

    /**
     * Starts as "any" and is replaced by the trimmed text from the passcode dialog; submitResponse
     * sends at most its first 8 characters.
     */
    public String passcodeForFeedback;

    /**
     * Index of the checked toggle, set in onClick and sent as the choice field; it keeps its last
     * value when a toggle is unchecked.
     */
    public int choice = 0; // 0--9

    /**
     * Cap on the message length, applied after the tab and line-break replacement in
     * submitResponse.
     */
    private static final int MAXCHARS = 140;

    /**
     *
     * Address of the server
     *
     */
    private InetAddress serverAddress;
    /**
     * Created in onCreate; the listener updates serverAddress while holding it, and SubmitMessage
     * opens its socket while holding it.
     */
    private Object SERVER_ADDRESS_LOCK;

    /**
     *
     * UI components
     *
     */
    TextView instructionTextView;
    EditText nicknameEditText;
    EditText messageEditText;
    ToggleButton button0;
    ToggleButton button1;
    ToggleButton button2;
    ToggleButton button3;
    ToggleButton button4;
    ToggleButton button5;
    ToggleButton button6;
    ToggleButton button7;
    ToggleButton button8;
    ToggleButton button9;
    Button submitButton;

    /**
     * Non-null while a listener thread exists; the thread sets it back to null when it ends, which
     * lets startListener create a new one.
     */
    ListenerThread listener;

    private GoogleApiClient client;

    /**
     * Binds every toggle and the submit button to this activity and clears the shared key and
     * address, so the first broadcast supplies both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set up the support action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SERVER_ADDRESS_LOCK = new Object();

        instructionTextView = findViewById(R.id.instructionTextView);
        nicknameEditText = findViewById(R.id.nicknameEditText);
        messageEditText = findViewById(R.id.messageEditText);
        button0 = findViewById(R.id.button0);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button6 = findViewById(R.id.button6);
        button7 = findViewById(R.id.button7);
        button8 = findViewById(R.id.button8);
        button9 = findViewById(R.id.button9);
        submitButton = findViewById(R.id.submitButton);

        button0.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        passcodeForFeedback = "any";

        serverAddress = null;
        publicKey = null; // Regenerated when the next broadcast is received.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        // Handle item selection
        int id = item.getItemId();
        // The menu item id selects which dialog opens; any other item goes to the default
        // handling.
        if (id == R.id.action_settings_channel) {
            showChannelDialog();
        } else if (id == R.id.action_settings_passcode) {
            showPasscodeDialog();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener starts only when the port could be bound; otherwise openListenerSocket has
        // already shown a toast and disabled submit.
        if (openListenerSocket())
            startListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Blocks until the listener thread has closed its socket, so the port is free when onStart
        // binds it again.
        forceToTerminateListener();
    }

    @Override
    public void onClick(View v) {
        // A toggle flips its own state before this runs, so isChecked() is true only when the tap
        // checked it; tapping the already checked toggle unchecks it, no branch matches, and
        // choice keeps its value.
        if (v == button0 && button0.isChecked()) {
            choice = 0;
            clearAllButtonsExceptFor(button0);

        } else if (v == button1 && button1.isChecked()) {
            choice = 1;
            clearAllButtonsExceptFor(button1);

        } else if (v == button2 && button2.isChecked()) {
            choice = 2;
            clearAllButtonsExceptFor(button2);

        } else if (v == button3 && button3.isChecked()) {
            choice = 3;
            clearAllButtonsExceptFor(button3);

        } else if (v == button4 && button4.isChecked()) {
            choice = 4;
            clearAllButtonsExceptFor(button4);

        } else if (v == button5 && button5.isChecked()) {
            choice = 5;
            clearAllButtonsExceptFor(button5);

        } else if (v == button6 && button6.isChecked()) {
            choice = 6;
            clearAllButtonsExceptFor(button6);

        } else if (v == button7 && button7.isChecked()) {
            choice = 7;
            clearAllButtonsExceptFor(button7);

        } else if (v == button8 && button8.isChecked()) {
            choice = 8;
            clearAllButtonsExceptFor(button8);

        } else if (v == button9 && button9.isChecked()) {
            choice = 9;
            clearAllButtonsExceptFor(button9);

        } else if (v == submitButton) {

            submitResponse();
        }
    }

    /**
     * Makes the toggles behave as a single-choice group: all ten are cleared, then the tapped one
     * is checked again.
     */
    private void clearAllButtonsExceptFor(ToggleButton exceptedButton) {
        button0.setChecked(false);
        button1.setChecked(false);
        button2.setChecked(false);
        button3.setChecked(false);
        button4.setChecked(false);
        button5.setChecked(false);
        button6.setChecked(false);
        button7.setChecked(false);
        button8.setChecked(false);
        button9.setChecked(false);

        exceptedButton.setChecked(true);
    }

    public void showChannelDialog() {
        CharSequence[] choices = {
                "channel A",
                "channel B",
                "channel C",
        };

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.choose_channel));
        // Seeds the pending value with the current channel, so pressing OK without picking a new
        // one changes nothing.
        temporalChannelNumber = channelNumber;
        adb.setSingleChoiceItems(
                choices, channelNumber ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the three listed indices, 0 to 2, are accepted, which keeps the
                        // ports within 3100 to 3102.
                        if (which >= 0 && which <= 2) {
                            temporalChannelNumber = which;
                        }
                    }
                });
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This method works in UI thread.
                if (channelNumber != temporalChannelNumber) {
                    // A new channel means a new listening port, so the listener is restarted to
                    // bind it; the submission port is computed from channelNumber at send time.
                    channelNumber = temporalChannelNumber;
                    restartListener();
                }
            }
        });
        adb.show();
    }

    public void showPasscodeDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);

        // Do not show characters typed in the dialog
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        adb.setView(input);
        adb.setTitle(getResources().getString(R.string.set_passcode));
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Surrounding spaces are dropped, so an entry made only of spaces is stored as an
                // empty passcode.
                passcodeForFeedback = input.getText().toString().trim();
            }
        });
        adb.show();
    }

    public void startListener() {
        // Skips starting when a listener already exists or one is still shutting down.
        if (listener == null && !terminatingListener) {
            terminatingListener = false;
            listener = new ListenerThread();
            listener.start();
            // The short pause gives the new thread time to start before the caller continues.
            try {Thread.sleep(50);} catch (InterruptedException e) {} // Wait until the listener thread starts.
        }
    }

    private void restartListener() {
        // Submit is turned back on here only when the new port is bound; on failure
        // openListenerSocket leaves it disabled.
        submitButton.setEnabled(false); // Disable submit button for a moment.
        forceToTerminateListener();
        if (openListenerSocket()) {
            startListener();
            submitButton.setEnabled(true);
        }
    }

    private void forceToTerminateListener() {
        if (listener != null && listener.isAlive()) {
            // The thread sees the flag only between receives, after a timeout of up to 1 s or its
            // 1 s sleep, so this loop polls every 500 ms and returns once run() clears the flag,
            // blocking the calling thread meanwhile.
            terminatingListener = true;

            // Wait until listener thread terminates.
            while (terminatingListener) {
                try {Thread.sleep(500);} catch (InterruptedException e) {}
            }
        }
    }

    public boolean openListenerSocket() {
        DatagramSocket socket;
        try {
            // Example: channel B, index 1, binds UDP port 3101.
            socket = new DatagramSocket(PORT_BROADCAST + channelNumber);
        } catch (SocketException e) {
            Toast.makeText(this, "Port is already in use", Toast.LENGTH_SHORT).show();
            submitButton.setEnabled(false); // This will enable when the listener succeed to receive broadcast message.
            return false;
        }
        listenerSocket = socket;
        return true;
    }

    /**
     * BigInteger(byte[]) reads each array as a big-endian two's-complement number. If KeyFactory
     * rejects the spec, publicKey becomes null, so the next broadcast is parsed for a key again.
     */
    public void regeneratePublicKey(byte[] byteMod, byte[] byteExp) {
        BigInteger modulus = new BigInteger(byteMod);
        BigInteger publicExponent = new BigInteger(byteExp);
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);

        } catch (NoSuchAlgorithmException | InvalidKeySpecException e1) {
            publicKey = null;
        }
    }

    public void submitResponse() {
        // for passcode
        String passcode = passcodeForFeedback;
        if (passcode.length() > 8) {
            passcode = passcode.substring(0, 8);
        }

        // for message body
        String msg = messageEditText.getText().toString().trim();
        // Each tab becomes one space; the next pattern then replaces every CR and every LF
        // separately, so a CR-LF pair becomes two <br>.
        msg = msg.replaceAll("\t", " ");       // replace TAB characters with SPACE
         // replace CR-LF and CR by <br> as in slides of SPEAC format
        msg = msg.replaceAll("[\r\n]", "<br>");
        // limit the number of characters
        if (msg.length() > MAXCHARS) {
            // Truncation runs after the replacements, so each <br> counts as 4 of the 140
            // characters, and the cut can fall inside one.
            msg = msg.substring(0, MAXCHARS);
        }

        // for nickname
        String nickname = nicknameEditText.getText().toString().trim();
        // The nickname is capped at 16 characters; SubmitMessage later also strips tabs, line
        // breaks and double quotes from it.
        if (nickname.length() > 16) nickname = nickname.substring(0, 16);

        // The current serverAddress is passed even when null, in which case SubmitMessage reports
        // that no server was found. The port is 3100 plus the channel, the same number the
        // listener uses, and execute() runs the send on a background thread before calling
        // resultOfSubmission and popupMessage on the UI thread.
        SubmitMessage sm =
                new SubmitMessage(this, serverAddress, SERVER_ADDRESS_LOCK,
                        PORT_SUBMISSION + channelNumber, passcode, msg, nickname, choice);
        sm.setPublicKey(publicKey);
        sm.execute();
    }

    public void resultOfSubmission(Integer res) {
        // -2 marks a communication failure; clearing the address makes later submits report that
        // no server was found until the listener records the next broadcast sender. The codes -1
        // and 0 leave it unchanged.
        if (res == -2) {
            serverAddress = null;
        }
    }

    public void popupMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Created on the UI thread, so handleMessage runs there; it shows the instruction text sent by
     * the listener and enables submit after each parsed broadcast.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message aMsg) {
            instructionTextView.setText(aMsg.obj.toString());
            submitButton.setEnabled(true);
        }
    };

    /**
     * Each pass of the loop waits up to 1 s for a packet, updates the server address, parses the
     * packet and then sleeps 1 s, until terminatingListener is set.
     */
    class ListenerThread extends Thread {
        /**
         * Clearing both fields makes the first broadcast received set the address and supply a
         * fresh key.
         */
        public ListenerThread() {
            serverAddress = null; // force to obtain the address on running the thread
            publicKey = null; // force to read the public key on running the thread
        }

        public void run() {
            // One buffer is reused for every packet, so bytes past the end of a short packet still
            // hold earlier data; parsing relies on the length bytes.
            byte[] receiveData = new byte[BROADCAST_MESSAGE_LENGTH];

            int retry_counter = 0;
            while (!terminatingListener) {
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                try {
                    listenerSocket.setSoTimeout(LISTENER_TIMEOUT_MS);
                    listenerSocket.receive(receivePacket);
                } catch (UnsupportedEncodingException ex) {
                    continue;

                } catch (IOException ex) {
                    // This code works when socket.receive() times out.
                    retry_counter++;
                    // Any receive failure counts as a retry. Before the first packet, or after 20
                    // failures in a row, the address and key are cleared; since the counter resets
                    // only on success, every later failure clears them again.
                    if (serverAddress == null || retry_counter >= LISTENER_MAX_RETRY_COUNT) {
                        if (serverAddress != null)
                            synchronized (SERVER_ADDRESS_LOCK) {serverAddress = null;}
                        publicKey = null; // Regenerate on the next communication.
                    }
                    continue;
                }

                // A packet arrived, so the failure streak ends here.
                retry_counter = 0;

                // Keep the address of the server.
                synchronized (SERVER_ADDRESS_LOCK) {
                    // A new sender address invalidates the held key, which forces the key fields
                    // to be read from this same packet below.
                    if (serverAddress == null)
                        serverAddress = receivePacket.getAddress();
                    else {
                        /// If the address is changed, the public key must be regenerated.
                        InetAddress addr = receivePacket.getAddress();
                        if (!addr.equals(serverAddress)) {
                            serverAddress = addr;
                            publicKey = null;
                        }
                    }
                }

                // Parse the broadcast: length-prefixed UTF-8 instruction text,
                // then length-prefixed RSA modulus and exponent.
                try {
                    // Traced layout: with byte 0 equal to 5, bytes 1 to 5 are the text and pos
                    // becomes 6. Byte 6 then gives the modulus length m, followed by m bytes, then
                    // one byte for the exponent length and the exponent bytes. Each length is read
                    // unsigned, 0 to 255.
                    int pos = 0;
                    int msglen = receiveData[pos] & 0xff; pos++;
                    byte[] msg = new byte[msglen];
                    // The pos bound stops reading at the buffer's end; any bytes of msg not filled
                    // stay zero.
                    for (int i = 0; i < msglen && pos < BROADCAST_MESSAGE_LENGTH; i++, pos++)
                        msg[i] = receiveData[pos];
                    Message aMsg = messageHandler.obtainMessage();
                    aMsg.obj = new String(msg, "UTF-8");

                    // Key bytes are parsed only when no key is held; otherwise the rest of the
                    // packet is ignored.
                    if (publicKey == null) {
                        byte[] byteMod = new byte[receiveData[pos] & 0xff]; pos++;
                        for (int i = 0; i < byteMod.length && pos < BROADCAST_MESSAGE_LENGTH; i++, pos++)
                            byteMod[i] = receiveData[pos];

                        byte[] byteExp = new byte[receiveData[pos] & 0xff]; pos++;
                        for (int i = 0; i < byteExp.length && pos < BROADCAST_MESSAGE_LENGTH; i++, pos++)
                            byteExp[i] = receiveData[pos];

                        regeneratePublicKey(byteMod, byteExp);
                    }

                    // Hands the text to the UI thread, since views may be changed only there.
                    messageHandler.sendMessage(aMsg);

                } catch (UnsupportedEncodingException ex) { /* ignore */ }

                // sleep 1 second before the next reception
                try {sleep(1000);} catch (InterruptedException e) {terminatingListener = true;}
            }

            // The socket is closed and listener nulled before the flag is cleared, because
            // clearing it releases forceToTerminateListener and lets startListener run again.
            listenerSocket.close();
            listener = null;
            terminatingListener = false;
        }
    }
}
