/*
 * Provides an SSH exec command that reloads firewall rules on a background daemon thread and
 * replies to the client at once. The thread first calls getFirewallController on the controller
 * singleton and then the static FirewallController.loadFirewallRules. The confirmation text is
 * sent from a finally block, usually before loading completes.
 */
package com.norsalor.ftp.ssh.server.command;

import com.maverick.sshd.platform.ExecutableCommand;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.firewall.FirewallController;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReloadFWRCommand extends ExecutableCommand {

    static Logger log = LoggerFactory.getLogger(ReloadFWRCommand.class);

    public ReloadFWRCommand() {
        super(32768);
    }

    /**
     * Always reports success, because the loading thread's result is never collected.
     */
    public int getExitCode() {
        return 0;
    }

    public void kill() {
    }

    /**
     * Accepts any command string and environment without preparing anything.
     */
    public boolean createProcess(String cmd, Map environment) {
        return true;
    }

    public void onStart() {
        if (log.isInfoEnabled()) {
            log.info("{} {} ", CMD_NAME, "executed.");
        }

        try {
        	Thread theThread = new Thread(new Runnable() {
            	@Override
            	public void run() {
            		
            		BridgeGateController.getInstance().getFirewallController();
            		FirewallController.loadFirewallRules(false);
            	
            	}
            }, "ReloadFWRCommand-thread");
            // A daemon thread, so an unfinished load does not keep the JVM from exiting.
            theThread.setDaemon(true);
            theThread.start();
        } catch (Exception e) {
            // The error reply is the command name, ERR_PRE and the exception message joined
            // together.
            session.sendChannelData((CMD_NAME + ERR_PRE + e.getMessage()).getBytes());
            return;
        } finally {
            String message = "reload SFTP FirewallRules executed.";
            session.sendChannelData(message.getBytes());

        }

    }

    private static final String CMD_NAME = "ReloadFWRCommand";
    private static final String ERR_PRE = " error:";

}
