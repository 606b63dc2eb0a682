/*
 * Entry point for the BridgeGate FTP server: it first blocks until the BridgeGate service answers
 * a ping and has a cluster, then picks a mode from the first command-line argument. The modes are
 * a GUI run, a headless daemon, service install or remove, creating users, or printing help. The
 * static block fixes this process as a cluster client before anything else runs. forceExit and
 * shutdown share the shuttingDown flag, so the cleanup in shutdown runs at most once however many
 * paths reach it.
 */
package com.norsalor.ftp.server;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.util.Utils;

import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public class ftpd {
    public static BridgeGateController bc;
    static {
        // The client role is assigned before the controller instance is fetched on the next line,
        // so getInstance already sees it.
        SystemManager.clusterType = ClusterType.CLIENT;
        bc = BridgeGateController.getInstance();
    }

    public static void main(String[] args) {
        // This blocks for up to 120 attempts about five seconds apart, roughly ten minutes. If the
        // service never answers, the loop just ends and startup carries on here.
        assertSafeToStart();
        if(args != null) {
            if (args.length > 0) {
                // Flags are matched case-insensitively through toUpperCase, so "-d" and "-D"
                // behave the same.
                if (args[0].toUpperCase().startsWith("-D")) {
                    // The path is written only when text follows "-D" in the first argument, but
                    // the daemon starts either way.
                    if (args[0].length() > 2) {
                        String path = args[0].substring(2);
                        // Later arguments are joined with single spaces, so a start path split by
                        // the shell is rebuilt: "-D/my" "hd/" gives "/my hd/".
                        for (int x = 1; x < args.length; x++)
                            path = path + " " + args[x];

                        // Encoded spaces are decoded too, so "-D/my%20hd/" also yields "/my hd/".
                        path = ftpd.replace_str(path, "%20", " ");
                        try {
                            // The file is opened read-write and truncated to zero before writing,
                            // so only the newest path remains. getBytes uses the platform default
                            // charset.
                            RandomAccessFile out = new RandomAccessFile("paths.txt", "rw");
                            out.setLength(0L);
                            out.write(path.getBytes());
                            out.close();
                        }catch(Exception e) {
                            //Ignored
                        }
                    }

                    new BGFTPD();

                }
                else if (args[0].toUpperCase().equals("-H")) {
                    new BGFTPGUI("HIDDEN");
                }
                else if (args[0].toUpperCase().equals("-I")) {
                    if (new common(false).machine_is_x())
                        new common(false).install_osx_service(null);
                    else
                    if (new common(false).machine_is_windows())
                        new common(false).install_windows_service(null);

                }
                else if (args[0].toUpperCase().equals("-R")) {
                    if (new common(false).machine_is_x())
                        new common(false).remove_osx_service(BGFTPD.PORT);
                    else
                    if (new common(false).machine_is_windows())
                        new common(false).remove_windows_service(BGFTPD.PORT);

                }
                else if (args[0].toUpperCase().equals("-A"))
                    new common(false).generate_admin_user(args[1], args[2]);
                else
                if (args[0].toUpperCase().equals("-U")) {
                    // These are the default permissions, replaced only when exactly five arguments
                    // are given. The -U branch reads args[1] to args[3] and the -A branch reads
                    // args[1] and args[2] without checking the count.
                    String permissions = "rvx";
                    if (args.length == 5)
                        permissions = args[4];
                    new common(false).generate_new_user(args[1], args[2], args[3], permissions);
                }
                else
                if ((args[0].toUpperCase().equals("-?")) || (args[0].toUpperCase().equals("/?")) || (args[0].toUpperCase().equals("-HELP")) || (args[0].toUpperCase().equals("/HELP"))) {
                    System.out.println("   : (GUI LOADED) no parameters loads it normally with a GUI.");
                    System.out.println("-d : (NO GUI)     runs as a daemon without ever initializing any GUI objects at all.");
                    System.out.println("                  Very fast, low memory, useful when being run as a service.");
                    System.out.println("-h : (GUI LOADED) runs it normal with a GUI, but after loading it hides the main GUI");
                    System.out.println("                  window so its not visible wasting CPU cycles.");
                    System.out.println("-a : (NO GUI)     takes 2 additional quoted parameters of [username] [password] and makes a directory");
                    System.out.println("                  named [username] with a 0.XML file in it that has FULL remote admin privs.");
                    System.out.println("-u : (NO GUI)     takes 4 additional quoted parameters of [username] [password] [start dir path in slash notation ex:\"/my hd/\"]");
                    System.out.println("                  [permissions (-rwvdxnkm would be full permissions] (the fourth parameter is optional ");
                    System.out.println("                  and makes a directory named [username] with a 0.XML file in it.");
                    System.out.println("-i : (NO GUI)     installs service for next restart and starts it. (Windows/OS X only)");
                    System.out.println("-r : (NO GUI)     removes service but does not kill the running copy. (Windows/OS X only)");
                    System.out.println("");
                    System.out.println("-? : this help screen.");
                    System.out.println("/? : this help screen.");
                    System.out.println("-help : this help screen.");
                    System.out.println("/help : this help screen.");
                }
                else {
                    new BGFTPGUI("");
                }
            } else {
                new BGFTPGUI("");
            }
        }else{
            new BGFTPGUI("");
        }
    }

    /**
     * Each match is replaced in a new string, and the search resumes at the spot where the
     * replacement was inserted. For example, "a%20b%20c" becomes "a b c". Any exception is
     * swallowed and the string as built so far is returned, so a null master_string comes back as
     * null.
     */
    static String replace_str(String master_string, String search_data, String replace_data) {
        int start_loc = 0; int end_loc = 0;
        try {
            start_loc = master_string.indexOf(search_data);
            for ( ; start_loc >= 0; start_loc = master_string.indexOf(search_data, start_loc)) {
                end_loc = start_loc + search_data.length();
                master_string = master_string.substring(0, start_loc) + replace_data + master_string.substring(end_loc);
            }
        }catch (Exception e) {

        }
        return master_string;
    }
    
    /**
     * This guards shutdown so that its body runs only for the first caller, even when calls race.
     */
    private static AtomicBoolean shuttingDown = new AtomicBoolean(false);

    private static void assertSafeToStart() {
        try {
            waitForBridgegateService();
        }catch (Throwable th) {
            forceExit("BridgeGate FTPServer Failed to Load full ClassPath. \r\nwaitForBridgegateService() failed...." + th.getMessage() + "\r\nForce restart, calling System.exit(-1).\r\n");
        }
    }

    public static void forceExit(String msg) {
        try {
            System.out.println(msg);
            System.out.println("Wait 5 seconds.");
            // The five-second pause lets the message be seen before the process ends. The finally
            // block still shuts down and exits with -1 if the sleep is interrupted.
            Thread.sleep(5000);
        }
        catch (Throwable ignored) {
            //Ignored
        }
        finally {
            shutdown();
            System.exit(-1);
        }
    }

    public static void shutdown() {
        try {
            // getAndSet returns the old value and sets true in one step, so a second or concurrent
            // call skips all the cleanup.
            if (!shuttingDown.getAndSet(true)) {
                BridgeGateController.setServerActive(false);
                try {
                    // Leaving the cluster is wrapped in its own try, so a failure there is ignored
                    // and the completion message still prints.
                    SystemManager.leaveCluster();
                } catch (Throwable ignored) {
                }
                try {
                    System.out.println("BridgeGate FTP shutdown completed");
                } catch (Throwable ignored) {
                }
            }
        }catch (Throwable ignored) {
            //Ignored
        }
    }

    private static void waitForBridgegateService() {
        try {
            boolean waitForBridgegateService = true;
            int maxCounter = 0;
            int writeCounter = 0;
            while (waitForBridgegateService) {
                try {
                    // The checks short-circuit in order: class path, then the BG XML load, then
                    // the ping. The cluster must also be non-null before the wait ends.
                    if (Utils.checkClassPath() && Utils.loadBGxml() && Utils.pingBridgeGateServer(true)) {
                        if (SystemManager.getCluster() != null)
                            waitForBridgegateService = false;
                    }
                } catch (BridgeGateException bge) {
                    // Only a class-load failure ends the process. Other BridgeGate exceptions are
                    // silently retried.
                    if ("CLASSLOAD_FAILURE".equals(bge.getMessage())) {
                        forceExit("BridgeGate FTPServer Failed to Load full ClassPath. \r\n" +
                                    "Force restart, calling System.exit(-1).\r\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (!waitForBridgegateService) {
                            System.out.println("BridgeGate Server is up and responded to _PING.\r\n");
                        }
                        else {
                            // writeCounter stays at 0, and the check on it short-circuits, so the
                            // increment never runs. As a result the waiting message prints on
                            // every attempt.
                            if (writeCounter == 0 || ++writeCounter >= 6) {
                                writeCounter = 0;
                                System.out.println("Waiting for BridgeGate Server to responded to _PING.\r\n");
                            }
                        }
                    }catch(Exception e) {
                        //Ignore
                    }
                    try {
                        //If we can't get in in 10 minutes, we are cancelling
                        if (++maxCounter >= 120) waitForBridgegateService = false;
                        if (waitForBridgegateService) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        //Ignore
                    }
                }
            }
        }catch (Exception | Error e) {
            e.printStackTrace();
        }
    }
}
