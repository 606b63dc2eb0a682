package com.norsalor.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class Utils {
    private static final String[] FTP_SERVER_CLASSES = {"com.norsalor.ftp.server.BGFTPD",
            "com.norsalor.ftp.server.converter", "org.apache.ftpserver.FtpServerFactory"};

    /**
     * True when the classes the FTP server needs load.
     */
    public static boolean checkClassPath() throws BridgeGateException {
        try {
            for (String name : FTP_SERVER_CLASSES) {
                // Passing false loads the class without running its static initializers.
                Class.forName(name, false, Utils.class.getClassLoader());
            }
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            throw new BridgeGateException("CLASSLOAD_FAILURE");
        }
    }

    /**
     * Re-reads bridgegate.xml into the controller; false when it is missing or unreadable.
     */
    public static boolean loadBGxml() {
        return BridgeGateController.getInstance().loadSettings();
    }

    /**
     * Sends _PING; true when the BridgeGate server answers. quiet leaves the failure unprinted.
     */
    public static boolean pingBridgeGateServer(boolean quiet) {
        try {
            // An answer with no strings counts as no answer.
            return !askBridgeGateServer("_PING").isEmpty();
        } catch (IOException e) {
            if (!quiet) {
                System.out.println("BridgeGate Server did not answer _PING: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * The one transport to the BridgeGate server: the request strings, the command first, POSTed to
     * SERVER_URL/portal/gui with writeUTF; the answer is the strings the server wrote the same way.
     */
    public static List<String> askBridgeGateServer(String... request) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        for (String s : request) {
            // A null request string is sent as "", since writeUTF cannot write null. Each string
            // is limited to 65535 bytes in modified UTF-8.
            out.writeUTF(s == null ? "" : s);
        }
        // serverUrl is read on every call, so a loadBGxml takes effect on the next request.
        URLConnection con = new URL(BridgeGateController.getInstance().serverUrl + "/portal/gui").openConnection();
        con.setUseCaches(false);
        // Enabling output makes the request go out as an HTTP POST.
        con.setDoOutput(true);
        con.setConnectTimeout(5000);
        con.setReadTimeout(30000);
        con.setRequestProperty("Content-type", "application/octet-stream");
        // The body must be fully written before getInputStream, which sends it and waits for the
        // reply.
        try (OutputStream o = con.getOutputStream()) {
            o.write(byteOut.toByteArray());
        }
        List<String> answer = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(con.getInputStream())) {
            while (true) {
                answer.add(in.readUTF());
            }
        } catch (EOFException end) {
            return answer;
        }
    }

    /**
     * A serializable object as one string, to travel to the BridgeGate server.
     */
    public static String serialize(Serializable o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        // Base64 carries the bytes intact as one string, and deserialize reverses it.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deserialize(String s) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return in.readObject();
        }
    }
}
