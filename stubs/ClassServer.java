/*
 * Stand-in for the class server, which can't be had here. Written from the app's own code:
 * every second it broadcasts the instruction text and an RSA public key over UDP to port
 * 3100 + channel, in the format that MainActivity.ListenerThread parses, and it takes the
 * submissions that SubmitMessage.submit() sends over TCP on the same port number, decrypts
 * their RSA fields, prints them and answers with a line built from them.
 *
 * Start: java stubs/ClassServer.java [channel] [instruction text]
 * Setting: -Dclassserver.target=ADDRESS, where the broadcast goes (default 127.0.0.1, this machine).
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class ClassServer {
    private static final int PORT_BASE = 3100;
    private static final int RSA_KEY_LENGTH = 512; // as SubmitMessage.RSA_KEY_LENGTH

    public static void main(String[] args) throws Exception {
        int channel = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String instruction = args.length > 1 ? args[1] : "Choose an answer";
        InetAddress target = InetAddress.getByName(System.getProperty("classserver.target", "127.0.0.1"));
        int port = PORT_BASE + channel;

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(RSA_KEY_LENGTH);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();

        // One length byte before each field: instruction text, modulus, public exponent.
        ByteArrayOutputStream broadcast = new ByteArrayOutputStream();
        for (byte[] field : new byte[][] {instruction.getBytes(StandardCharsets.UTF_8),
                publicKey.getModulus().toByteArray(), publicKey.getPublicExponent().toByteArray()}) {
            broadcast.write(field.length);
            broadcast.write(field);
        }
        byte[] datagram = broadcast.toByteArray();

        ServerSocket server = new ServerSocket(port);
        Thread broadcaster = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                while (true) {
                    socket.send(new DatagramPacket(datagram, datagram.length, target, port));
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        broadcaster.setDaemon(true);
        broadcaster.start();
        System.out.println("class server: channel " + channel + ", broadcast to "
                + target.getHostAddress() + ":" + port + ", submissions on TCP " + port);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        while (true) {
            try (Socket client = server.accept()) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                Map<String, String> submission = new LinkedHashMap<>();
                String line;
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    int eq = line.indexOf('=');
                    String name = line.substring(0, eq);
                    String value = line.substring(eq + 1);
                    if (name.equals("passcode") || name.equals("userid") || name.equals("hostname")) {
                        value = new String(cipher.doFinal(HexFormat.of().parseHex(value)), StandardCharsets.UTF_8);
                    }
                    submission.put(name, value);
                }
                System.out.println("submission: " + submission);
                Writer writer = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
                writer.write("Received choice " + submission.get("choice")
                        + " from " + submission.get("nickname") + "\r\n");
                writer.flush();
            } catch (Exception e) {
                System.out.println("submission failed: " + e);
            }
        }
    }
}
