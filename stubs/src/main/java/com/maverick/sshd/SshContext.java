/*
 * Stand-in for Maverick Legacy SSHD (SshContext), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (it sets up one MINA SshServer).
 */
package com.maverick.sshd;

import com.maverick.nio.Daemon;
import com.maverick.ssh.SecurityLevel;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.jce.JCEComponentManager;
import com.maverick.sshd.auth.AuthorizedKeysPublicKeyAuthenticationProvider;
import com.maverick.sshd.auth.DefaultAuthenticationMechanismFactory;
import com.maverick.sshd.platform.ExecutableCommand;
import com.maverick.sshd.platform.PasswordChangeException;
import com.maverick.sshd.scp.ScpCommand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.sshd.common.BaseBuilder;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.session.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The settings of an SSH server; Daemon makes a MINA SshServer from it for each listening interface. */
public class SshContext {

    private static final Logger LOG = LoggerFactory.getLogger(SshContext.class);

    private final Daemon daemon;
    private final SecurityLevel level;
    private final ComponentList ciphersCS;
    private final ComponentList ciphersSC;
    private final ComponentList keyExchanges;
    private final ComponentList macsCS;
    private final ComponentList macsSC;
    private final List<KeyPair> hostKeys = new CopyOnWriteArrayList<>();
    private final Map<String, Class<? extends ExecutableCommand>> commands = new ConcurrentHashMap<>();
    private volatile AuthenticationMechanismFactory authenticationFactory = new DefaultAuthenticationMechanismFactory();
    private volatile IPPolicy ipPolicy = new IPPolicy();
    private volatile Class<? extends ExecutableCommand> shellCommand;
    private volatile FileSystemProvider fileSystemProvider;
    private volatile boolean remoteForwardingCancelKillsTunnels;
    private volatile int maximumUserConnections;
    private volatile int maximumConnections;
    private volatile boolean keepAlive;
    private volatile boolean tcpNoDelay;
    private volatile boolean reuseAddress = true;
    private volatile String softwareVersionComments;

    /** Offers MINA's built-in algorithms at or above JCEComponentManager's current security level. */
    public SshContext(Daemon daemon) {
        this.daemon = daemon;
        this.level = JCEComponentManager.getInstance().getSecurityLevel();
        List<String> ciphers = allowed(BaseBuilder.DEFAULT_CIPHERS_PREFERENCE.stream()
                .filter(BuiltinCiphers::isSupported).map(NamedResource::getName).collect(Collectors.toList()));
        List<String> macs = allowed(BaseBuilder.DEFAULT_MAC_PREFERENCE.stream()
                .filter(BuiltinMacs::isSupported).map(NamedResource::getName).collect(Collectors.toList()));
        ciphersCS = new ComponentList(ciphers);
        ciphersSC = new ComponentList(ciphers);
        macsCS = new ComponentList(macs);
        macsSC = new ComponentList(macs);
        keyExchanges = new ComponentList(allowed(BaseBuilder.DEFAULT_KEX_PREFERENCE.stream()
                .filter(BuiltinDHFactories::isSupported).map(NamedResource::getName).collect(Collectors.toList())));
    }

    /** MINA offers one list for both directions: the names left in both the CS and the SC list. */
    public ComponentList supportedCiphersCS() {
        return ciphersCS;
    }

    public ComponentList supportedCiphersSC() {
        return ciphersSC;
    }

    public ComponentList supportedKeyExchanges() {
        return keyExchanges;
    }

    /** As for ciphers: the names left in both lists are offered. */
    public ComponentList supportedMacsCS() {
        return macsCS;
    }

    public ComponentList supportedMacsSC() {
        return macsSC;
    }

    public void setAuthenicationMechanismFactory(AuthenticationMechanismFactory factory) {
        this.authenticationFactory = factory;
    }

    public void setIPPolicy(IPPolicy policy) {
        this.ipPolicy = policy;
    }

    public void setShellCommand(Class<? extends ExecutableCommand> cls) {
        this.shellCommand = cls;
    }

    public void setFileSystemProvider(FileSystemProvider provider) {
        this.fileSystemProvider = provider;
    }

    /** Kept only: no forwarding is enabled. */
    public void setRemoteForwardingCancelKillsTunnels(boolean kill) {
        this.remoteForwardingCancelKillsTunnels = kill;
    }

    public void addCommand(String name, Class<? extends ExecutableCommand> cls) {
        commands.put(name, cls);
    }

    public Class<? extends ExecutableCommand> getCommand(String name) {
        return name == null ? null : commands.get(name);
    }

    /** Logged-on connections per user name; <= 0 means no limit. */
    public void setMaximumUserConnections(int max) {
        this.maximumUserConnections = max;
    }

    /** Open connections; <= 0 means no limit. */
    public void setMaximumConnections(int max) {
        this.maximumConnections = max;
    }

    public void setSocketOptionKeepAlive(boolean on) {
        this.keepAlive = on;
    }

    public void setSocketOptionTcpNoDelay(boolean on) {
        this.tcpNoDelay = on;
    }

    public void setSocketOptionReuseAddress(boolean on) {
        this.reuseAddress = on;
    }

    /** Shown after the software version in the server's identification line. */
    public void setSoftwareVersionComments(String comments) {
        this.softwareVersionComments = comments;
    }

    /**
     * Offers the host key in file; when the file does not exist, first generates a key of type ("ssh-rsa" or
     * "ssh-dss") and size bits and saves it there in OpenSSH format.
     */
    public void loadOrGenerateHostKey(File file, String type, int bits) throws IOException {
        KeyPair pair;
        try {
            if (file.exists()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    Iterable<KeyPair> pairs = SecurityUtils.loadKeyPairIdentities(null,
                            NamedResource.ofName(file.getPath()), in, FilePasswordProvider.EMPTY);
                    Iterator<KeyPair> it = pairs == null ? null : pairs.iterator();
                    if (it == null || !it.hasNext()) {
                        throw new IOException("No key in " + file);
                    }
                    pair = it.next();
                }
            } else {
                pair = KeyUtils.generateKeyPair(type, bits);
                try (OutputStream out = Files.newOutputStream(file.toPath())) {
                    OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, type + " host key", null, out);
                }
                try {
                    Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
                } catch (UnsupportedOperationException e) {
                    // not a POSIX file system
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot load or generate " + type + " host key " + file + ": " + e.getMessage(), e);
        }
        hostKeys.add(pair);
    }

    public void addHostKey(SshKeyPair pair) {
        if (pair != null && pair.getKeyPair() != null) {
            hostKeys.add(pair.getKeyPair());
        }
    }

    /** A MINA server for address:port with these settings (not started). Called by Daemon.startup(). */
    @SuppressWarnings("deprecation") // BuiltinSignatures.dsa, for ssh-dss host keys
    public SshServer createServer(String address, int port) {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(address);
        server.setPort(port);
        server.setCipherFactories(factories(ciphersCS, ciphersSC,
                n -> (NamedFactory<Cipher>) BuiltinCiphers.fromFactoryName(n)));
        server.setMacFactories(factories(macsCS, macsSC, n -> (NamedFactory<Mac>) BuiltinMacs.fromFactoryName(n)));
        server.setKeyExchangeFactories(factories(keyExchanges, keyExchanges,
                n -> ServerBuilder.DH2KEX.apply(BuiltinDHFactories.fromFactoryName(n))));
        List<NamedFactory<Signature>> signatures = new ArrayList<>(server.getSignatureFactories());
        signatures.add(BuiltinSignatures.dsa); // so that an ssh-dss host key can be offered
        signatures.removeIf(s -> !allowed(s.getName()));
        server.setSignatureFactories(signatures);
        server.setKeyPairProvider(session -> hostKeys);

        CoreModuleProperties.SOCKET_KEEPALIVE.set(server, keepAlive);
        CoreModuleProperties.TCP_NODELAY.set(server, tcpNoDelay);
        CoreModuleProperties.SOCKET_REUSEADDR.set(server, reuseAddress);
        String comments = softwareVersionComments;
        CoreModuleProperties.SERVER_IDENTIFICATION.set(server,
                server.getVersion() + (comments == null || comments.isBlank() ? "" : " " + comments.trim()));

        server.setPasswordAuthenticator(this::checkPassword);
        server.setPublickeyAuthenticator(this::checkPublicKey);
        server.setKeyboardInteractiveAuthenticator(null);
        server.setUserAuthFactories(List.of(UserAuthPasswordFactory.INSTANCE, UserAuthPublicKeyFactory.INSTANCE));
        server.addSessionListener(new Sessions());

        FileSystemProvider files = fileSystemProvider;
        server.setCommandFactory((channel, line) -> createCommand(channel, line, files));
        Class<? extends ExecutableCommand> shell = shellCommand;
        if (shell != null) {
            server.setShellFactory(channel -> new CommandAdapter(this, newInstance(shell), ""));
        }
        server.setSubsystemFactories(List.of(FileTransfers.sftp(files)));
        return server;
    }

    private List<String> allowed(List<String> names) {
        return names.stream().filter(this::allowed).collect(Collectors.toList());
    }

    /** STRONG leaves out SHA-1 (also the ssh-rsa and ssh-dss signatures), MD5 and CBC; PARANOID also what is below 256 bit. */
    private boolean allowed(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (level == SecurityLevel.STRONG || level == SecurityLevel.PARANOID) {
            if (n.contains("sha1") || n.matches("ssh-(rsa|dss)(-cert.*)?") || n.contains("md5") || n.contains("-cbc") || n.startsWith("3des")
                    || n.startsWith("arcfour") || n.startsWith("blowfish") || n.endsWith("-96")) {
                return false;
            }
        }
        if (level == SecurityLevel.PARANOID) {
            return !(n.contains("aes128") || n.contains("aes192") || n.contains("nistp256") || n.contains("group14"));
        }
        return true;
    }

    /** The factories of the names in both lists, in the order of the first. */
    private static <T> List<T> factories(ComponentList first, ComponentList second, Function<String, T> byName) {
        List<String> also = List.of(second.names());
        List<T> result = new ArrayList<>();
        for (String name : first.names()) {
            T factory = also.contains(name) ? byName.apply(name) : null;
            if (factory != null) {
                result.add(factory);
            }
        }
        return result;
    }

    private Command createCommand(ChannelSession channel, String line, FileSystemProvider files) throws IOException {
        String name = line.trim().split("\\s+", 2)[0];
        Class<? extends ExecutableCommand> cls = getCommand(name);
        if (cls != null && ScpCommand.class.isAssignableFrom(cls)) {
            return FileTransfers.scp(channel, line, files);
        }
        return new CommandAdapter(this, cls == null ? null : newInstance(cls), line);
    }

    private static ExecutableCommand newInstance(Class<? extends ExecutableCommand> cls) throws IOException {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create command " + cls.getName(), e);
        }
    }

    /** The connection logging in, or null when it may not log in (user already at the per-user maximum). */
    private Connection loggingIn(ServerSession session, String username) {
        Connection con = ConnectionManager.getInstance().get(session);
        if (con != null) {
            con.loginName = username;
        }
        int max = maximumUserConnections;
        if (max > 0 && username != null && countConnections(username) >= max) {
            LOG.info("Login of {} refused: {} connection(s) is the maximum per user", username, max);
            return null;
        }
        return con;
    }

    private boolean checkPassword(String username, String password, ServerSession session) {
        Connection con = loggingIn(session, username);
        AuthenticationMechanismFactory factory = authenticationFactory;
        if (con == null || factory == null) {
            return false;
        }
        for (Authenticator provider : factory.getProviders()) {
            if (provider instanceof PasswordAuthenticationProvider passwords) {
                try {
                    if (passwords.verifyPassword(con, username, password)) {
                        return true;
                    }
                } catch (PasswordChangeException | IOException e) {
                    LOG.debug("Password check failed for {}: {}", username, e.toString());
                }
            }
        }
        return false;
    }

    private boolean checkPublicKey(String username, PublicKey key, ServerSession session) {
        Connection con = loggingIn(session, username);
        AuthenticationMechanismFactory factory = authenticationFactory;
        if (con == null || factory == null) {
            return false;
        }
        for (Authenticator provider : factory.getProviders()) {
            if (provider instanceof AuthorizedKeysPublicKeyAuthenticationProvider keys) {
                try {
                    if (keys.isAuthorizedKey(con, key)) {
                        return true;
                    }
                } catch (IOException e) {
                    LOG.debug("Public key check failed for {}: {}", username, e.toString());
                }
            }
        }
        return false;
    }

    private int countConnections(String username) {
        int count = 0;
        for (Connection con : ConnectionManager.getInstance().getAllConnections()) {
            if (con.context == this && (username == null
                    || (con.session.isAuthenticated() && username.equals(con.getUsername())))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps ConnectionManager up to date. A new connection the IPPolicy refuses, or one over the maximum, is closed
     * before the SSH handshake (throwing here makes MINA close it).
     */
    private final class Sessions implements SessionListener {

        @Override
        public void sessionCreated(Session session) {
            if (session.getRemoteAddress() instanceof InetSocketAddress inet && inet.getAddress() != null
                    && !ipPolicy.checkConnection(inet.getAddress())) {
                throw new IllegalStateException("Connection from " + inet.getAddress().getHostAddress()
                        + " refused by IP policy");
            }
            int max = maximumConnections;
            if (max > 0 && countConnections(null) >= max) {
                throw new IllegalStateException("Too many connections (maximum " + max + ")");
            }
            ConnectionManager.getInstance().add(new Connection(session, SshContext.this));
        }

        @Override
        public void sessionClosed(Session session) {
            ConnectionManager.getInstance().remove(session);
        }
    }
}
