/*
 * Sends one response to the server over TCP on a background thread and returns the server's reply
 * for display. submit() connects to the address given at construction and encrypts the passcode,
 * an e-mail-shaped account name and the device host name with the broadcast RSA key. It then
 * writes six key=value lines ending with a blank line and reads the reply until the server closes
 * the connection. onPostExecute passes the status code to MainActivity.resultOfSubmission and
 * shows errmsg as a toast, both on the UI thread. setPublicKey must be called before execute() for
 * the fields to be encrypted.
 */
package jp.ac.solsano.cite.turtleresponder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SubmitMessage extends AsyncTask<String, Integer, Integer> {
    private static final int RSA_KEY_LENGTH = 512;
    InetAddress serverAddress;
    Object SERVER_ADDRESS_LOCK;
    int port;
    String passcode;
    String message;
    String nickname;
    int choice;
    MainActivity mainActivity;

    public RSAPublicKey publicKey;

    /**
     * Holds the text shown afterwards: an error text, or the server's reply lines joined without
     * separators.
     */
    public String errmsg;

    SubmitMessage(MainActivity act, InetAddress addr, Object lock, int portnumber,
                  String pc, String msg, String name, int vote) {
        mainActivity = act;
        serverAddress = addr;
        SERVER_ADDRESS_LOCK = lock;
        port = portnumber;
        passcode = pc;
        message = msg;
        nickname = name;
        choice = vote;
        errmsg = "";
    }

    public void setPublicKey(RSAPublicKey key) {
        publicKey = key;
    }

    /**
     * The execute() parameters are unused; all inputs come from the constructor.
     */
    protected Integer doInBackground(String... params) {
        return submit();
    }

    protected void onPostExecute(Integer res) {
        mainActivity.resultOfSubmission(res);
        mainActivity.popupMessage(errmsg);
    }

    public int submit() {
        StringBuilder server_msg = new StringBuilder("");
        boolean gotResponse = false;
        Socket socket = null;
        OutputStreamWriter writer;
        BufferedReader reader;

        // Return codes: -1 when no server is known, -2 on an I/O failure, which makes MainActivity
        // forget the address, and 0 after the connection closed normally.
        if (serverAddress == null) {
            errmsg = mainActivity.getResources().getString(R.string.server_not_found);
            return -1;
        }

        try {
            // Connect to the server and create reader and writer
            synchronized(SERVER_ADDRESS_LOCK) {
                socket = new Socket(serverAddress, port);
                writer = new OutputStreamWriter(socket.getOutputStream(), "utf-8");
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
            }

            // Encrypt passcode
            String encryptedPasscode = encryptShortMessage(passcode);

            // Get user ID, and encrypt it
            String userid = "unknown";
            Pattern gmailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(mainActivity).getAccounts();
            // The first account whose name matches the e-mail pattern is used; when none matches,
            // "unknown" is sent.
            for (Account account : accounts) {
                if (gmailPattern.matcher(account.name).matches()) {
                    userid = account.name;
                    break;
                }
            }
            String encryptedUserid = encryptShortMessage(userid);

            // Get host name, encrypt it
            InetAddress localAddress = myIPaddress();
            // getHostName may perform a reverse lookup; without a usable interface the literal
            // "unknown" is encrypted instead.
            String localHostName = (localAddress == null) ? "unknown" : localAddress.getHostName();
            String encryptedHostname = encryptShortMessage(localHostName);

            // Write to the server
            writer.write("passcode=" + encryptedPasscode +"\r\n");
            // The nickname and message are sent unencrypted; removing tabs, line breaks and quotes
            // keeps the nickname on its own line. MainActivity has already turned the message's
            // line breaks into <br>, so the blank line after it ends the request.
            writer.write("nickname=" + nickname.replaceAll("[\t\r\n\"]", "") + "\r\n");
            writer.write("userid=" + encryptedUserid + "\r\n");
            writer.write("hostname=" + encryptedHostname + "\r\n");
            writer.write("choice=" + choice + "\r\n");
            writer.write("message=" + message + "\r\n\r\n");
            writer.flush();

            // Shut down the output side of the socket
            socket.shutdownOutput();

            // Read feedback message from the server
            String line;
            // shutdownOutput signals the end of the request; the loop then reads until the server
            // closes the connection, and the lines are appended without line breaks.
            while ((line = reader.readLine()) != null) {
                server_msg.append(line);
                gotResponse = true;
            }
        }
        catch (IOException ex) {
            // Any IOException ends here with -2, including a refused connection and the
            // SocketException that myIPaddress can throw.
            if (ex.getMessage() != null)
                errmsg = mainActivity.getResources().getString(R.string.comm_error) + ":" + ex.getMessage();
            else
                errmsg = mainActivity.getResources().getString(R.string.comm_error);

            return -2;
        }
        finally {
            if (socket != null)
                try {socket.close();} catch (IOException e) {}
        }

        // A connection that closes without sending any line still yields the comm-error text but
        // returns 0.
        if (!gotResponse)
            server_msg.append(mainActivity.getResources().getString(R.string.comm_error));
        errmsg = server_msg.toString();

        return 0;
    }

    public String encryptShortMessage(String pt) {

        String result;
        if (publicKey == null)
            result = pt;

        else {
            // getBytes uses the platform default charset. The loop keeps at most 52 bytes for the
            // 512-bit key, since 64 - 12 = 52; a 60-character ASCII string halves to 30
            // characters. Halving counts characters, so multi-byte text may need several rounds.
            byte[] pt_byte = pt.getBytes();

            // Keep the plaintext within the PKCS#1 v1.5 limit
            // (key length in bytes minus 11), halving it until it fits.
            while (pt_byte.length > RSA_KEY_LENGTH / 8 - 12) {
                pt = pt.substring(0, pt.length() / 2);
                pt_byte = pt.getBytes();
            }

            // Encrypt short message
            byte[] encWithRSA = null;
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, publicKey);
                encWithRSA = c.doFinal(pt_byte);

            } catch (NoSuchAlgorithmException
                    | NoSuchPaddingException
                    | BadPaddingException
                    | InvalidKeyException
                    | IllegalBlockSizeException e1) {
                // A failed encryption leaves null, which byte2hex turns into an empty field.
                encWithRSA = null;
            }

            // Convert short ciphertext into hex string.
            result = byte2hex(encWithRSA);
        }

        return result;
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; masking avoids sign
     * extension, so byte -91, which is 0xA5, gives "a5".
     */
    public String byte2hex(byte[] b) {
        String hs;
        if (b == null)
            hs = "";

        else {
            StringBuilder hv = new StringBuilder();
            for (byte aB : b) {
                hv.append(Integer.toHexString((aB & 0xF0) >> 4));
                hv.append(Integer.toHexString(aB & 0x0F));
            }
            hs = hv.toString();
        }
        return hs;
    }

    static InetAddress myIPaddress() throws SocketException {
        // Obtain NetworkInterface objects for all of the hardware ports
        Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();

        // Go through all network interfaces, trying to find non-loopback
        while (nis.hasMoreElements()) {
            NetworkInterface ni = nis.nextElement();
            if (!ni.isLoopback() && ni.isUp()) {

                // Go through this interface's addresses, trying to find an IPv4 address
                for (InterfaceAddress ia: ni.getInterfaceAddresses()) {
                    // A 4-byte raw address marks IPv4, so IPv6 addresses are skipped; interfaces
                    // are checked in enumeration order and the first match wins.
                    if (ia.getAddress().getAddress().length == 4) {
                        return ia.getAddress();
                    }
                }
            }
        }
        return null;
    }

}
