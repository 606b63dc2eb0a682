/*
 * Stand-in for Maverick Legacy SSHD (Daemon), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (one SshServer per listening interface).
 */
package com.maverick.nio;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.sshd.common.config.VersionProperties;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;

/** An SSH server: a subclass fills in the DaemonContext, startup() starts a MINA SshServer per interface. */
public abstract class Daemon {

    private final List<Runnable> shutdownHooks = new CopyOnWriteArrayList<>();
    private final List<SshServer> servers = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    private volatile CountDownLatch running;
    private Thread jvmHook;

    protected abstract void configure(DaemonContext context) throws IOException;

    /** Runs r when the JVM ends; the servers are stopped then as well. */
    public void addShutdownHook(Runnable r) {
        shutdownHooks.add(r);
        registerJvmHook();
    }

    public void startup() throws IOException {
        DaemonContext context = new DaemonContext();
        configure(context);
        try {
            for (DaemonContext.ListeningInterface li : context.listeningInterfaces()) {
                SshServer server = li.context().createServer(li.address(), li.port());
                if (context.permanentTransferThreads() > 0) {
                    CoreModuleProperties.NIO_WORKERS.set(server, context.permanentTransferThreads());
                }
                servers.add(server);
                server.start();
            }
        } catch (IOException | RuntimeException e) {
            shutdown();
            throw e;
        }
        started = true;
        registerJvmHook();
        // MINA's threads are daemon threads: hold a normal thread so the JVM stays up until shutdown()
        CountDownLatch latch = new CountDownLatch(1);
        running = latch;
        Thread keepAlive = new Thread(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "sshd-daemon");
        keepAlive.start();
    }

    public boolean isStarted() {
        return started;
    }

    /** Stops every server started by startup(). */
    public void shutdown() {
        started = false;
        for (SshServer server : servers) {
            try {
                server.stop(true);
            } catch (IOException e) {
                // stopping anyway
            }
        }
        servers.clear();
        CountDownLatch latch = running;
        if (latch != null) {
            latch.countDown();
        }
    }

    /** The version of the Apache MINA SSHD library doing the work. */
    public static String getVersion() {
        return VersionProperties.getVersionProperties().get("version");
    }

    /** The build date of the Apache MINA SSHD library (date of its version resource), or "unknown". */
    public static String getReleaseDate() {
        try {
            URL url = VersionProperties.class.getResource("/org/apache/sshd/sshd-version.properties");
            URLConnection con = url == null ? null : url.openConnection();
            long time = con instanceof JarURLConnection jar ? jar.getJarEntry().getTime()
                    : con != null ? con.getLastModified() : 0L;
            return time > 0L ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)) : "unknown";
        } catch (IOException e) {
            return "unknown";
        }
    }

    private synchronized void registerJvmHook() {
        if (jvmHook == null) {
            jvmHook = new Thread(() -> {
                for (Runnable r : shutdownHooks) {
                    try {
                        r.run();
                    } catch (RuntimeException e) {
                        // the other hooks still run
                    }
                }
                shutdown();
            }, "sshd-shutdown");
            Runtime.getRuntime().addShutdownHook(jvmHook);
        }
    }
}
