/*
 * Stand-in for the BridgeGate server, which is another program and is not rebuilt here. It answers the requests the
 * FTP and SSH/SFTP servers send to <SERVER_URL>/portal/gui (writeUTF strings, the command first) from the state it
 * keeps and the files it reads, and prints a line for each request.
 */
package com.norsalor.bridgegate.stub;

import com.norsalor.bridgegate.clustering.ftp.FtpStats;
import com.norsalor.util.Utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BridgeGateServerStub {
    /** The lines printed, one per request answered. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    /** One entry a program that joined: two programs of one host may join under the same name. */
    private final List<String> members = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> sshStats = new ConcurrentHashMap<>();
    private final Path usersFile;
    private final Path rulesFile;
    private HttpServer server;

    private BridgeGateServerStub(Path usersFile, Path rulesFile) {
        this.usersFile = usersFile;
        this.rulesFile = rulesFile;
    }

    /**
     * Usage: BridgeGateServerStub port [users file] [firewall rules file]
     */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? Path.of(args[1]) : null,
                args.length > 2 ? Path.of(args[2]) : null);
        System.out.println("BridgeGate server stand-in listening on port " + args[0]);
    }

    public static BridgeGateServerStub start(int port, Path usersFile, Path rulesFile) throws IOException {
        BridgeGateServerStub stub = new BridgeGateServerStub(usersFile, rulesFile);
        stub.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        stub.server.createContext("/portal/gui", stub::handle);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        List<String> request = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            while (true) {
                request.add(in.readUTF());
            }
        } catch (EOFException end) {
            // the whole request is read
        }
        List<String> answer;
        try {
            answer = answer(request);
        } catch (Exception e) {
            print(request.get(0) + " failed: " + e);
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String s : answer) {
            out.writeUTF(s);
        }
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes.toByteArray());
        }
    }

    private List<String> answer(List<String> r) throws Exception {
        switch (r.get(0)) {
        case "_PING":
            print("_PING answered");
            return List.of("_PONG");
        case "_JOIN":
            members.add(r.get(1) + " " + r.get(2));
            print("_JOIN " + r.get(1) + " " + r.get(2) + " joined the cluster; members: " + members);
            return List.of("BridgeGateCluster");
        case "_LEAVE":
            members.remove(r.get(1) + " " + r.get(2));
            print("_LEAVE " + r.get(1) + " " + r.get(2) + " left the cluster; members: " + members);
            return List.of("OK");
        case "_L":
            return login(r.get(1), r.get(2), r.get(3));
        case "_FTPINFO": {
            String[] user = user(r.get(1));
            print("_FTPINFO " + r.get(1) + (user == null ? " unknown" : " home " + user[5] + " account " + user[6]));
            return user == null ? List.of() : List.of(user[5], user[6]);
        }
        case "_HISTORY":
            print("_HISTORY " + String.join(" | ", r.subList(1, r.size())));
            return List.of("OK");
        case "_SSH_STATS": {
            sshStats.put(r.get(1), r.get(2));
            FtpStats s = (FtpStats) Utils.deserialize(r.get(2));
            print("_SSH_STATS " + r.get(1) + " logins ok " + s.getSuccessfulLogins() + " failed " + s.getFailedLogins()
                    + ", files up " + s.getUploadedFiles() + " down " + s.getDownloadedFiles() + ", bytes received "
                    + s.getTotalServerBytesRcvd() + " sent " + s.getTotalServerBytesSent());
            return List.of("OK");
        }
        case "_GET_SSH_STATS": {
            List<String> answer = new ArrayList<>();
            sshStats.forEach((key, stats) -> {
                answer.add(key);
                answer.add(stats);
            });
            print("_GET_SSH_STATS " + r.get(1) + ": " + sshStats.size() + " kept");
            return answer;
        }
        case "_WF_AVAILABLE": {
            boolean up = List.copyOf(members).stream().anyMatch(m -> m.endsWith(" " + r.get(1)));
            print("_WF_AVAILABLE " + r.get(1) + " " + up);
            return List.of(String.valueOf(up));
        }
        case "_RTP": {
            File file = new File(r.get(4), r.get(5));
            print("_RTP workflow of account " + r.get(2) + " on " + file.getName() + " ("
                    + (file.isFile() ? file.length() + " bytes" : "missing") + ") for " + r.get(1) + " from " + r.get(6));
            return List.of(String.valueOf(file.isFile()));
        }
        case "_FWR": {
            List<String> rules = new ArrayList<>();
            if (rulesFile != null && Files.exists(rulesFile)) {
                for (String line : Files.readAllLines(rulesFile)) {
                    if (!line.isBlank() && !line.startsWith("#")) {
                        rules.add(line.trim());
                    }
                }
            }
            print("_FWR " + rules);
            return rules;
        }
        default:
            print(r.get(0) + " unknown request");
            return List.of();
        }
    }

    /**
     * _L: _X1 and the user's active, domain active, SSH active flags, home folder and account; _X0 when the user or
     * the password is wrong.
     */
    private List<String> login(String name, String password, String ip) throws IOException {
        String[] user = user(name);
        boolean ok = user != null && user[1].equals(password);
        print("_L " + name + " from " + ip + (ok ? " accepted" : " refused"));
        return ok ? List.of("_X1", user[2], user[3], user[4], user[5], user[6]) : List.of("_X0");
    }

    /**
     * The users file's line for that user: name:password:active:domainActive:sshActive:homeFolder:account.
     */
    private String[] user(String name) throws IOException {
        if (usersFile == null) {
            return null;
        }
        for (String line : Files.readAllLines(usersFile)) {
            String[] fields = line.split(":");
            if (fields.length == 7 && !line.startsWith("#") && fields[0].equals(name)) {
                return fields;
            }
        }
        return null;
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }
}
