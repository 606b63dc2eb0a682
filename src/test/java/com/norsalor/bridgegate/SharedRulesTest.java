/*
 * Checks shared utilities end to end: settings and firewall rules loaded through a local stub of
 * the BridgeGate server, priority order in PriorityExecutor, and CallableUtil's time-out. The
 * firewall test writes bridgegate.xml in the working directory and deletes it afterwards, so it
 * must not run alongside another test that uses that file.
 */
package com.norsalor.bridgegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsalor.bridgegate.firewall.FirewallController;
import com.norsalor.bridgegate.stub.BridgeGateServerStub;
import com.norsalor.util.CallableUtil;
import com.norsalor.util.ComparableFutureTask;
import com.norsalor.util.PriorityExecutor;
import com.norsalor.util.Utils;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the two servers rest on: settings, firewall rules, the priority order of queued work, time-outs.
 */
class SharedRulesTest {

    @Test
    void firewallRulesComeFromTheServerAndTheFirstMatchDecides(@TempDir Path dir) throws Exception {
        // Opening and closing a socket on port 0 finds a free port, which the stub then uses.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path rules = Files.writeString(dir.resolve("rules.txt"), "# comment\nALLOW 127.0.0.5\nDENY 127.0.0.*\n");
        BridgeGateServerStub bg = BridgeGateServerStub.start(port, null, rules);
        Path xml = Path.of("bridgegate.xml");
        try {
            Files.deleteIfExists(xml);
            // With no bridgegate.xml loading must fail; once a file points at the stub, loading
            // and the ping must succeed.
            assertFalse(Utils.loadBGxml());
            Files.writeString(xml, "<bridgegate><SERVER_URL>http://localhost:" + port + "</SERVER_URL></bridgegate>");
            assertTrue(Utils.loadBGxml());
            assertTrue(Utils.pingBridgeGateServer(true));
            FirewallController.loadFirewallRules(false);
            FirewallController firewall = BridgeGateController.getInstance().getFirewallController();
            assertTrue(firewall.isAllowed("127.0.0.5"));
            assertFalse(firewall.isAllowed("127.0.0.9"));
            assertTrue(firewall.isAllowed("10.0.0.1"));
            Files.writeString(rules, "DENY *\n");
            FirewallController.loadFirewallRules(true);
            assertTrue(firewall.isAllowed("10.0.0.1"));
            FirewallController.loadFirewallRules(false);
            assertFalse(firewall.isAllowed("10.0.0.1"));
        } finally {
            bg.stop();
            Files.deleteIfExists(xml);
        }
        assertFalse(Utils.pingBridgeGateServer(true));
    }

    @Test
    void queuedWorkRunsHighestPriorityFirst() throws Exception {
        PriorityExecutor executor = new PriorityExecutor(1, 1, 1, TimeUnit.MINUTES, new PriorityBlockingQueue<>(),
                (r, e) -> { });
        CountDownLatch busy = new CountDownLatch(1);
        List<Integer> order = new CopyOnWriteArrayList<>();
        // With one thread this task holds the worker until the latch opens, so the next three wait
        // in the priority queue; as the worker's first task it never enters the queue itself.
        executor.submit(() -> {
            busy.await();
            return null;
        });
        for (int priority : new int[] {3, 8, 5}) {
            executor.submit(new ComparableFutureTask<>(() -> order.add(priority), null, priority));
        }
        busy.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        // The tasks were submitted as 3, 8, 5 but run highest first.
        assertEquals(List.of(8, 5, 3), order);
    }

    @Test
    void timeoutGivesTheValueOrFails() throws Exception {
        assertEquals("ok", CallableUtil.timeout(1000, () -> "ok"));
        // A 100 ms limit on a 5 s sleep must end in TimeoutException instead of waiting for the
        // result.
        assertThrows(TimeoutException.class, () -> CallableUtil.timeout(100, () -> {
            Thread.sleep(5000);
            return "late";
        }));
    }
}
