/*
 * Queues post-processing work for SSH file events and keeps this server's login and transfer
 * statistics. addToQueue picks a history or real-time-processing function by event action and
 * submits it as a prioritized task to a small thread pool. Before running, each task checks with
 * 10-second timeouts that the cluster, and for workflow runs the remote workflow, can be reached.
 * If not, the event is parked in a bounded waiting queue, and a scheduler feeds one parked event
 * back into addToQueue 30 seconds later. A second scheduler refreshes the shared FtpStats snapshot
 * every 10 seconds and publishes it through SystemManager, while static atomic counters push
 * login, file and byte totals into it through setFtpStat.
 */
package com.norsalor.ftp.ssh.server.postprocess;

import com.maverick.sshd.Connection;
import com.maverick.sshd.ConnectionManager;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.sftp.AbstractFile;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.clustering.ftp.FtpReportItem;
import com.norsalor.bridgegate.clustering.ftp.FtpStats;
import com.norsalor.ftp.ssh.server.BGRTP;
import com.norsalor.ftp.ssh.server.CloudFileHistoryWriter;
import com.norsalor.util.CallableUtil;
import com.norsalor.util.ComparableFutureTask;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.PriorityExecutor;
import com.norsalor.util.log.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated, so the pools, queues and counters are shared by the whole process.
 */
public class SSHThreadQueue {
	/**
	 *  Priority queue for thread pool
	 */
	private static final BlockingQueue<Runnable> priorityQueueForThreadPool = new PriorityBlockingQueue<Runnable>();

	/**
	 *  Maximum threads to spawn
	 */
	private static final int maxThreads = 5;

	/**
	 *  Executor pool for posting requests
	 */
	private static final PriorityExecutor poolExecutor = new PriorityExecutor(1, maxThreads, 5L, TimeUnit.MINUTES,
			priorityQueueForThreadPool, (r, executor) -> {
				// The rejection handler logs to stdout and to the log, then hands the same
				// runnable back to the executor that rejected it, so a rejected job is retried
				// instead of dropped.
				System.out.println("Rejected Job..resubmitting");
				Log.info(SSHThreadQueue.class, "Rejected Job..resubmitting");
				executor.submit(r);
			});


	/**
	 * Schedule thread to schedule failed items in pool executor
	 */
	private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	/**
	 * Parked events wait here for their retry; capacity is 100000, and add() on a full
	 * ArrayBlockingQueue throws IllegalStateException instead of blocking.
	 */
	private static final BlockingQueue<SSHProcessEvent> waitingEvents = new ArrayBlockingQueue<SSHProcessEvent>(100000);
	/**
	 * Stays null until a stats snapshot has been created; the setters and refresh methods check
	 * for null and do nothing until then.
	 */
	private static FtpStats myStats = null;
	/**
	 * Runs only the periodic stats refresh; shutDown cancels it with shutdownNow rather than
	 * waiting for it.
	 */
	private static ScheduledExecutorService svc = Executors.newScheduledThreadPool(1);

	/**
	 * Starts at -1 so that, while FTP management is shown, updateStatsNow answers true on its
	 * first call; updateStats resets it to 0 on each scheduled run.
	 */
	private static int everySecondCounter = -1;
	/**
	 * Cumulative counts since class load, kept outside myStats so that values counted before the
	 * snapshot exists are not lost and are copied in by createStats.
	 */
	private static AtomicLong failedLogins = new AtomicLong(0L);
	private static AtomicLong successLogins = new AtomicLong(0L);
	private static AtomicLong downloadCount = new AtomicLong(0L);
	private static AtomicLong uploadCount = new AtomicLong(0L);
	private static AtomicLong bytesDownloaded = new AtomicLong(0L);
	private static AtomicLong bytesUploaded = new AtomicLong(0L);

	/**
	 * Runs once for each addToWaitingQueue call: it takes the head of the waiting queue, which
	 * need not be the event that scheduled this retry, and routes it through addToQueue again. It
	 * returns true in every case.
	 */
	private static boolean resubmitWaitingTasks()
	{

		try
		{
			// Waits at most one second for an event; an interrupt is only logged, and nothing is
			// resubmitted on that run.
			SSHProcessEvent e = waitingEvents.poll(1000, TimeUnit.MILLISECONDS);
			addToQueue(e);
		} catch (InterruptedException e)
		{
			Log.info(SSHThreadQueue.class, "Could not read data from SSH event queue...");
		}
		return true;

	}
	/**
	 * Functions that write the cloud file history row for an SSHProcessEvent and log it,
	 * returning the resulting future.
	 */
	public static final Function<SSHProcessEvent, Future<String>> LOG_DELETE = e ->
			CloudFileHistoryWriter.removeFileHistory(e.getFilePath(), e.getUserName(), e.getHomeDirectory(), e.getIpAddress())
					.map(cfh -> SystemManager.logCloudFileHistory(cfh, e.getUserName())).get();
	/**
	 * Each function builds a history record through CloudFileHistoryWriter and logs it with
	 * SystemManager. A NoSuchElementException thrown from get() is caught in isClusterActive and
	 * only logged, so that event is not parked for a retry.
	 */
	public static final Function<SSHProcessEvent, Future<String>> LOG_DOWNLOAD = e ->
			CloudFileHistoryWriter.downloadFileHistory(e.getFilePath(), e.getUserName(), e.getHomeDirectory(), e.getIpAddress())
					.map(cfh -> SystemManager.logCloudFileHistory(cfh, e.getUserName())).get();
	/**
	 * Rename passes both the old path from getRenamedFrom and the new path, so the history row can
	 * record both.
	 */
	public static final Function<SSHProcessEvent, Future<String>> LOG_RENAME = e ->
			CloudFileHistoryWriter.renameFileHistory(e.getRenamedFrom(),e.getFilePath(), e.getUserName(), e.getHomeDirectory(), e.getIpAddress())
					.map(cfh -> SystemManager.logCloudFileHistory(cfh, e.getUserName())).get();
	public static final Function<SSHProcessEvent, Future<String>> LOG_UPLOAD = e ->
			CloudFileHistoryWriter.addFileHistory(e.getFilePath(), e.getUserName(), e.getHomeDirectory(), e.getIpAddress())
					.map(cfh -> SystemManager.logCloudFileHistory(cfh, e.getUserName())).get();
	/**
	 * Looks up the existing history record for the file and passes its account and full directory
	 * to the real-time processor along with the event's user, path and IP; the Boolean result is
	 * discarded by isBridgegateWfAvailable.
	 */
	public static final Function<SSHProcessEvent, Boolean> CALL_RTP = e ->
			CloudFileHistoryWriter.getFileHistory(e.getFilePath(), e.getUserName(), e.getHomeDirectory(), e.getIpAddress())
					.map(cfh -> BGRTP.realTimeProcess(e.getUserName(), cfh.getAccount(),e.getFilePath(), cfh.getFullFileDirectory(),
							cfh, e.getIpAddress())).get();

	/**
	 * Runs the function if the cluster is reachable within 10 seconds, otherwise puts the
	 * event on the waiting queue.
	 */
	public static final <T> boolean isClusterActive(Function<SSHProcessEvent, T> f, SSHProcessEvent e)
	{
		// Returns true only when f ran without throwing. A missing cluster or any exception other
		// than NoSuchElementException, including one thrown by f itself, parks the event for a
		// retry. NoSuchElementException only logs, and the event is dropped.
		try
		{
			// The cluster lookup runs under a 10-second limit; a timeout or failure in the lookup
			// reaches the generic catch below and parks the event.
			Boolean b = CallableUtil.timeout(10000, () -> SystemManager.getCluster() != null);

			// b is unboxed here, so a null result from the timeout helper throws
			// NullPointerException, which the generic catch also turns into a park.
			if (b)
			{
				// f's return value is ignored; only whether it finishes without throwing decides
				// the result.
				f.apply(e);
				return true;
			} else
			{
				Log.debug(SSHThreadQueue.class,"Cluster is down. Adding to Wait Queue "+e.getFilePath()+"/"+e.getFileName());
				addToWaitingQueue(e);

			}
		} catch (NoSuchElementException e1)
		{
			Log.debug(SSHThreadQueue.class,"NoSuch Element Exception  while trying to run function  "+e.getFilePath()+"/"+e.getFileName());
		} catch (Exception e1)
		{
			Log.debug(SSHThreadQueue.class, e1);
			Log.debug(SSHThreadQueue.class,"Unable to join cluster - in 10 seconds. Waiting for few seconds "+e.getFilePath()+"/"+e.getFileName());
			addToWaitingQueue(e);
		}
		return false;
	}

	/**
	 * Runs the function if the cluster and the local BridgeGate workflow are available,
	 * otherwise puts the event on the waiting queue.
	 */
	public static final <T> boolean isBridgegateWfAvailable(Function<SSHProcessEvent, T> f, SSHProcessEvent e)
	{
		// Runs f only after two checks, each limited to 10 seconds, so a task can wait about 20
		// seconds before doing any work. Every path that does not complete f, including an
		// exception thrown by f, ends at the park below; there is no path that drops the event.
		try
		{
			Boolean b1 = CallableUtil.timeout(10000, () -> SystemManager.getCluster() != null);

			if (b1)
			{
				// Asks whether a workflow is available for this host's alias; the check counts as
				// passed only when that result is present.
				Boolean b2 = CallableUtil.timeout(10000, () -> BGRTP.isRemoteWfAvailable(BridgeGateController.getInstance().getAliasName()).isPresent());
				if(b2){
					f.apply(e);
					return true;
				}else{
					Log.debug(SSHThreadQueue.class,"BG WF on Current machine is not available.. While trying to run real time processor for "+e.getFilePath()+"/"+e.getFileName());
				}
			} else
			{
				Log.debug(SSHThreadQueue.class,"Unable to connect to hazelcast.. While trying to run real time processor for "+e.getFilePath()+"/"+e.getFileName());
			}
		} catch (Exception e1)
		{
			Log.debug(SSHThreadQueue.class,"Exception getting BG WF on current machine.. While trying to run real time processor for "+e.getFilePath()+"/"+e.getFileName());
		}
		// Reached by every failure branch, because the only success path returns early.
		addToWaitingQueue(e);
		return false;
	}

	/**
	 * Each call schedules exactly one retry 30 seconds later, so the count of pending retries
	 * tracks the count of parked events. If the queue is full, add() throws before the retry is
	 * scheduled, and the exception goes to the caller.
	 */
	private static void addToWaitingQueue(SSHProcessEvent t){
		//Add to the waiting queue.
		waitingEvents.add(t);
		scheduler.schedule(() ->resubmitWaitingTasks(),30,TimeUnit.SECONDS);


	}

	/**
	 * Wraps the check-and-run call in a ComparableFutureTask carrying the priority, so the
	 * priority queue behind the pool orders waiting tasks by it. A failure to submit is only
	 * logged, and that event is not parked.
	 */
	public static void submit(SSHProcessEvent e, Function<SSHProcessEvent, Future<String>> f, int priority){

		try
		{
			poolExecutor.submit(new ComparableFutureTask(() -> isClusterActive(f,e), null, priority));
		} catch (Exception ex)

		{
			Log.info(SSHThreadQueue.class, "Cloud History Logging: Error logging to cloud history "+e.getFilePath()+"/"+e.getFileName());
		}
	}

	/**
	 * Same as submit, but the task uses the cluster-and-workflow check, and a submit failure is
	 * logged as an RTP error.
	 */
	public static void submitRTP(SSHProcessEvent e, Function<SSHProcessEvent, Boolean> f, int priority){

		try
		{
			poolExecutor.submit(new ComparableFutureTask(() -> isBridgegateWfAvailable(f,e), null, priority));
		} catch (Exception ex)

		{
			Log.info(SSHThreadQueue.class, "RTP call:  Exception while calling RTP "+e.getFilePath()+"/"+e.getFileName());
		}
	}

	private SSHThreadQueue()
	{
	}


	/**
	 * Stops the pool and the retry scheduler from taking new work and waits up to 10 seconds for
	 * each in turn. Only the stats scheduler is cancelled outright, with shutdownNow.
	 */
	public static void shutDown()
	{
		System.out.println("Initiating SSH Shutdown");
		Log.info(SSHThreadQueue.class, "Initiating SSH Shutdown");
		poolExecutor.shutdown();
		scheduler.shutdown();

		try
		{
			poolExecutor.awaitTermination(10, TimeUnit.SECONDS);
			scheduler.awaitTermination(10, TimeUnit.SECONDS);

		} catch (Exception e)
		{
			Log.info(SSHThreadQueue.class, "Exception while awaiting termination of executor service and threadpool "+e.toString());
		}

		svc.shutdownNow();
	}


	/**
	 * Checks each action on its own and submits the matching function with a fixed priority:
	 * upload, delete and rename use 5, download 3, and workflow run 8. For example, a DOWNLOAD
	 * event is submitted with LOG_DOWNLOAD at priority 3. An action that matches none of these
	 * queues nothing, and the event is still returned.
	 */
	public static SSHProcessEvent addToQueue(SSHProcessEvent event)
	{
		if (event.getAction().equals(SSHProcessEvent.ACTION.UPLOAD))
		{
			submit(event,LOG_UPLOAD,5);
		}
		if (event.getAction().equals(SSHProcessEvent.ACTION.DOWNLOAD))
		{
			submit(event,LOG_DOWNLOAD,3);

		}
		if (event.getAction().equals(SSHProcessEvent.ACTION.DELETE))
		{
			submit(event,LOG_DELETE,5);
		}
		if (event.getAction().equals(SSHProcessEvent.ACTION.RENAME))
		{
			submit(event,LOG_RENAME,5);
		}

		if(event.getAction().equals(SSHProcessEvent.ACTION.RUN_WF)){
			submitRTP(event,CALL_RTP,8);
		}

		return event;
	}

	/**
	 * Builds the first snapshot on a daemon thread so the caller does not block on the cluster
	 * lookup. The snapshot is published only if it is non-null.
	 */
	public static void initStats()
	{
		Thread theThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Log.info(SSHThreadQueue.class, "initStats() starting.");
					myStats = createStats();
					if(myStats != null)
						SystemManager.updateSshStats(myStats);
				} finally
				{
					// In finally, so the periodic refresh is scheduled even when createStats
					// throws or returns null.
					updateStats();
				}

				Log.info(SSHThreadQueue.class, "initStats() completed.");
			}
		}, "initStats-thread");

		theThread.setDaemon(true);// Treat this as daemon thread till it does
		// not do insane things
		theThread.start();
	}
	/**
	 * Builds a local snapshot, then fetches the stored stats for this host's "ip~host" key and
	 * copies the fields of the entry whose key matches, ignoring case. Login counts come from this
	 * process's counters, not from the stored entry. Any failure in the lookup is logged, and the
	 * locally built snapshot is returned.
	 */
	public static FtpStats createStats()
	{
		FtpStats retVal = null;

		try
		{
			retVal = buildFtpStats(new Properties(), new Vector<>());
			Map<String, FtpStats> sshStatsMap = SystemManager.getSshStats(retVal.getIpAddressKey()).get();
			for (Map.Entry<String, FtpStats> entry : sshStatsMap.entrySet())
			{
				FtpStats sshStats = entry.getValue();
				// Only the entry for this host is copied, even though the map can hold others.
				if (retVal.getIpAddressKey().equalsIgnoreCase(sshStats.getIpAddressKey()))
				{
					retVal.setAlias(sshStats.getAlias());
					retVal.setCurrentDownloadSpeed(sshStats.getCurrentDownloadSpeed());
					retVal.setCurrentUploadSpeed(sshStats.getCurrentUploadSpeed());
					retVal.setLoggedInUsers(sshStats.getLoggedInUsers());
					retVal.setDownloadedFiles(sshStats.getDownloadedFiles());
					retVal.setFailedLogins(String.valueOf(failedLogins.get()));
					retVal.setLastLoginDateTime(sshStats.getLastLoginDateTime());
					retVal.setLastLoginIP(sshStats.getLastLoginIP());
					retVal.setLastLoginUser(sshStats.getLastLoginUser());
					retVal.setSuccessfulLogins(String.valueOf(successLogins.get()));
					try
					{
						// Total logins are recomputed from the two strings just set; for example,
						// 2 failed and 7 successful give "9". A parse failure only prints the
						// trace and leaves the total unchanged.
						Long failedLogins = Long.valueOf(retVal.getFailedLogins());
						Long successLogins = Long.valueOf(retVal.getSuccessfulLogins());
						retVal.setTotalLogins(String.valueOf(failedLogins + successLogins));
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
					retVal.setTotalServerBytesRcvd(sshStats.getTotalServerBytesRcvd());
					retVal.setTotalServerBytesSent(sshStats.getTotalServerBytesSent());
					retVal.setTotalServerBytesXfrd(sshStats.getTotalServerBytesXfrd());
					retVal.setUploadedFiles(sshStats.getUploadedFiles());
					retVal.setFtpUsers(sshStats.getFtpUsers());
					retVal.setFtpUserReports(sshStats.getFtpUserReports());
				}
			}
		} catch (Exception ex)
		{
			Log.debug(SSHThreadQueue.class, ()->ex);
		}

		return retVal;
	}

	/**
	 * Does nothing until myStats exists. It sets the logged-in count, which is 0 when the user
	 * array is null, and then rebuilds the user list from the live connections.
	 */
	public static void refreshStats()
	{
		try
		{
			if (myStats != null)
			{
				try
				{
					String[] loggedOnUsers = ConnectionManager.getInstance().getLoggedOnUsers();
					setFtpStat("logged_in_users", loggedOnUsers != null ? loggedOnUsers.length : 0);
					// The list is replaced with an empty one before it is refilled, so users who
					// have logged off drop out of the snapshot.
					myStats.setFtpUsers(new ArrayList<>(1));
					if (loggedOnUsers != null)
					{
						for (String u : loggedOnUsers)
						{
							try
							{
								Connection[] uConn = ConnectionManager.getInstance().getUserConnections(u);
								// Each user is listed with the remote address of their first
								// connection. A user with no connections throws on index 0, which
								// the per-user catch absorbs, so the remaining users are still
								// listed.
								myStats.addFtpUsers(uConn[0].getRemoteAddress(), "", u, "");
								for (Connection uc : uConn)
								{
									uc.getSessionId();
								}
							} catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		} catch (Exception ex)
		{
			Log.debug(SSHThreadQueue.class, ()->ex);
		}

	}

	/**
	 * Schedules a refresh of the SSH stats every 10 seconds, starting after 60 seconds.
	 */
	public static void updateStats()
	{
		// Exceptions are caught inside the task because an uncaught exception would cancel all
		// later runs of a fixed-rate task.
		Log.info(SSHThreadQueue.class, "Starting update SSH Stats thread.");
		svc.scheduleAtFixedRate(() -> {

			try
			{
				updateStats(new Properties(), new Vector());
			} catch (Exception e)
			{
				Log.debug(SSHThreadQueue.class, () -> "Could not refresh SSH Stats, will try again in 10 Seconds.");
			}
		}, 60, 10, TimeUnit.SECONDS);


	}

	/**
	 * Called from the scheduled task to initialise or refresh the SSH stats and publish them.
	 */
	private static void updateStats(Properties combinedProps, Vector userSessionList)
	{
		// Works only when FTP management is shown. It starts a daemon thread that either creates
		// the snapshot or refreshes it, then publishes it. The counter is reset to 0 whether or
		// not management is shown.
		try
		{
			if (BridgeGateController.getInstance().isShowFTPMgmt)
			{
				Thread theThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if (myStats == null)
						{
							initStats();
						} else
						{
							refreshStats();
						}

						SystemManager.updateSshStats(myStats);
					}
				}, "updateStats-thread");

				theThread.setDaemon(true);// Treat this as daemon thread till it
				// does not do insane things
				theThread.start();
			}
			// Restarts the count that updateStatsNow compares with the refresh rate.
			setEverySecondCounter(0);
		} catch (Exception e)
		{
			Log.debug(SSHThreadQueue.class, ()-> e);
		}
	}

	/**
	 * Returns true without counting when management is shown and the counter is still -1.
	 * Otherwise it increments the counter and returns true once the counter reaches the refresh
	 * rate. For example, with a rate of 5 after a reset to 0, calls one to four return false, and
	 * the fifth and every later call return true until the next reset.
	 */
	public static boolean updateStatsNow()
	{
		boolean retVal = false;
		try
		{
			if (!BridgeGateController.getInstance().isShowFTPMgmt || everySecondCounter >= 0)
			{
				if (++everySecondCounter < BridgeGateController.getInstance().getFtpMgmtRefreshRate())
				{
					return retVal;
				}
			}
			retVal = true;
		} catch (Exception e)
		{
			Log.debug(SSHThreadQueue.class, ()-> e);
		}

		return retVal;
	}

	/**
	 * True only when management is shown and the command is STOR or RETR in any letter case; a
	 * null or empty command returns false.
	 */
	public static boolean allowUpdateStatsForCommand(String theCommand)
	{
		boolean retVal = false;
		try
		{
			if (BridgeGateController.getInstance().isShowFTPMgmt)
			{
				if (theCommand != null && !theCommand.isEmpty())
				{
					if ("STOR".equalsIgnoreCase(theCommand) || "RETR".equalsIgnoreCase(theCommand))
					{
						retVal = true;
					}
				}
			}
		} catch (Exception e)
		{
			Log.debug(SSHThreadQueue.class, ()-> e);
		}

		return retVal;
	}

	/**
	 * Called from createStats, which simply update the members variables with latest data from our
	 * runtime engine.
	 *
	 */
	private static FtpStats buildFtpStats(Properties combinedProps, Vector userSessionList)
	{
		// Fills identity, version, network and memory fields into a new object. A failed alias
		// lookup is ignored, and the other runtime fields are set in their own try, so one failure
		// does not stop the rest. The object is returned even when some fields could not be
		// filled.
		FtpStats retVal = new FtpStats();
		try
		{

			try
			{
				if (retVal != null)
				{
					retVal.setAlias(BridgeGateController.getHostNameAlias());
				}
			} catch (Exception e)
			{
				// do nothing
			}

			try
			{
				BridgeGateController bc = BridgeGateController.getInstance();
				retVal.setActive(true);
				retVal.setBgVersion(Version.getVersion());
				retVal.setBgBuild(Version.getBuild());
				retVal.setIpAddress(getIPAddress());
				retVal.setLocalhost(getLocalHostName());
				// This combined "ip~host" key is what createStats uses to find this host's stored
				// stats.
				retVal.setIpAddressKey(getIPAddress() + "~" + getLocalHostName());
				retVal.setPort(bc.ftpSSHServerPort);
				retVal.setServerStartTime(new Date().toString());
				retVal.setTotalMemory(Runtime.getRuntime().totalMemory());
				retVal.setFreeMemory(Runtime.getRuntime().freeMemory());
				retVal.setMaxMemoryUseAllowed(Runtime.getRuntime().maxMemory());
				try
				{
					String[] loggedOnUsers = ConnectionManager.getInstance().getLoggedOnUsers();
					// This writes into myStats, not retVal; during the first build myStats is
					// still null, so the call has no effect there.
					setFtpStat("logged_in_users", loggedOnUsers.length);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// This block runs only when combinedProps holds a Properties under "server_settings";
			// a value of another type throws ClassCastException, which the outer catch logs.
			Properties serverSettings = (Properties) combinedProps.get("server_settings");
			if (serverSettings != null)
			{
				retVal = setFtpStat("current_download_speed", retVal, serverSettings);
				retVal = setFtpStat("current_upload_speed", retVal, serverSettings);
				retVal = setFtpStat("logged_in_users", retVal, serverSettings);
				retVal = setFtpStat("downloaded_files", retVal, serverSettings);
				retVal = setFtpStat("last_login_date_time", retVal, serverSettings);
				retVal = setFtpStat("last_login_ip", retVal, serverSettings);
				retVal = setFtpStat("downloaded_files", retVal, serverSettings);
				retVal = setFtpStat("failed_logins", retVal, serverSettings);
				retVal = setFtpStat("successful_logins", retVal, serverSettings);
				retVal = setFtpStat("total_server_bytes_received", retVal, serverSettings);
				retVal = setFtpStat("total_server_bytes_sent", retVal, serverSettings);
				retVal = setFtpStat("total_server_bytes_transfered", retVal, serverSettings);
				retVal = setFtpStat("uploaded_files", retVal, serverSettings);
				retVal = setFtpStat("total_logins", retVal, serverSettings);
				if (userSessionList != null)
				{
					retVal = fillInUsers(retVal, userSessionList);
				}
				retVal = fillInReports(retVal, combinedProps);
			}
		} catch (Exception ex)
		{
			Log.debug(SSHThreadQueue.class, ()-> ex);
		}
		return retVal;
	}

	@SuppressWarnings("unused")
	private static FtpStats setFtpStat(String statType, FtpStats ftpStats, Properties serverSettings)
	{
		return ftpStats;
	}

	@SuppressWarnings("unused")
	private static FtpStats fillInUsers(FtpStats ftpStats, Vector userSessionList)
	{
		return ftpStats;
	}

	@SuppressWarnings("unused")
	private static FtpStats fillInReports(FtpStats ftpStats, Properties combinedProps)
	{
		return ftpStats;
	}

	private static void setEverySecondCounter(int _everySecondCounter)
	{
		everySecondCounter = _everySecondCounter;
	}


	/**
	 * Returns the local host name, or a fixed fallback name when the lookup fails.
	 */
	private static String getHostName()
	{
		try
		{
			String hostName = InetAddress.getLocalHost().getHostName();
			return hostName;
		} catch (UnknownHostException e)
		{
			return "BridgeGate1";
		}
	}

	private static String getIPAddress()
	{
		String ipAdd = "127.0.0.1";
		try
		{
			try
			{
				ipAdd = SystemManager.getLocalIPAddress();
			} catch (Exception e)
			{
				ipAdd = "127.0.0.1";
			}
			if ("127.0.0.1".equalsIgnoreCase(ipAdd))
			{
				ipAdd = InetAddress.getLocalHost().getHostAddress();
			}
		} catch (UnknownHostException e)
		{
			ipAdd = "127.0.0.1";
		} finally
		{
			if ("127.0.0.1".equalsIgnoreCase(ipAdd))
			{
				ipAdd = BridgeGateController.getInstance().AS2ServerIP;
			}
		}

		return ipAdd;
	}

	/**
	 * InetAddress.toString gives the "name/address" form; a fixed fallback is returned when the
	 * lookup fails.
	 */
	private static String getLocalHost()
	{
		try
		{
			return InetAddress.getLocalHost().toString();
		} catch (UnknownHostException e)
		{
			return "BridgeGate1";
		}
	}

	/**
	 * The value returned is the local host address from InetAddress, which replaces whatever
	 * SystemManager gave. "localhost" is returned only when that lookup throws
	 * UnknownHostException.
	 */
	private static String getLocalHostName()
	{
		String localHost = "localhost";
		try
		{
			try
			{
				localHost = SystemManager.getLocalHostName();
			} catch (Exception e)
			{
				localHost = "localhost";
			}
			localHost = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e)
		{
			localHost = "localhost";
		}

		return localHost;
	}

	public static FtpStats getMyStats()
	{
		return myStats;
	}

	public static void setMyStats(FtpStats myStats)
	{
		SSHThreadQueue.myStats = myStats;
	}

	/**
	 * Maps a stat key, compared without case, to one setter on myStats and stores the value as a
	 * string. Unknown keys and a null myStats are ignored.
	 */
	public static void setFtpStat(String statType, Object value)
	{
		if (myStats != null)
		{
			if ("current_download_speed".equalsIgnoreCase(statType))
			{
				myStats.setCurrentDownloadSpeed(GeneralUtil.getOrElse(value, "0").toString());
			} else if ("current_upload_speed".equalsIgnoreCase(statType))
			{
				myStats.setCurrentUploadSpeed(GeneralUtil.getOrElse(value, "0").toString());
			} else if ("logged_in_users".equalsIgnoreCase(statType))
			{
				myStats.setLoggedInUsers(GeneralUtil.getOrElse(value, "0").toString());
			} else if ("downloaded_files".equalsIgnoreCase(statType))
			{
				myStats.setDownloadedFiles(GeneralUtil.getOrElse(value, "0").toString());
			} else if ("last_login_date_time".equalsIgnoreCase(statType))
			{
				myStats.setLastLoginDateTime(GeneralUtil.getOrElse(value, "0").toString());
			} else if ("last_login_ip".equalsIgnoreCase(statType))
			{
				myStats.setLastLoginIP(GeneralUtil.getOrElse(value, "0").toString());
			} else if ("downloaded_files".equalsIgnoreCase(statType))
			{
				myStats.setLastLoginUser(GeneralUtil.getOrElse(value, "0").toString());
			} else if ("failed_logins".equalsIgnoreCase(statType))
			{
				myStats.setFailedLogins(GeneralUtil.getOrElse(value, "0").toString());
			} else if ("successful_logins".equalsIgnoreCase(statType))
			{
				myStats.setSuccessfulLogins(GeneralUtil.getOrElse(value, "0").toString());
			} else if ("total_logins".equalsIgnoreCase(statType))
			{
				// For total_logins the value argument is ignored, and the sum is rebuilt from the
				// stored strings; for example, "2" and "7" give "9". A non-numeric stored value
				// throws NumberFormatException to the caller.
				Long failedLogins = Long.valueOf(myStats.getFailedLogins());
				Long successLogins = Long.valueOf(myStats.getSuccessfulLogins());
				myStats.setTotalLogins(GeneralUtil.getOrElse(failedLogins + successLogins, "0").toString());
			} else if ("total_server_bytes_received".equalsIgnoreCase(statType))
			{
				myStats.setTotalServerBytesRcvd(GeneralUtil.getOrElse(value, "0").toString());
			} else if ("total_server_bytes_sent".equalsIgnoreCase(statType))
			{
				myStats.setTotalServerBytesSent(GeneralUtil.getOrElse(value, "0").toString());
			} else if ("total_server_bytes_transfered".equalsIgnoreCase(statType))
			{
				myStats.setTotalServerBytesXfrd(GeneralUtil.getOrElse(value, "0").toString());
			} else if ("uploaded_files".equalsIgnoreCase(statType))
			{
				myStats.setUploadedFiles(GeneralUtil.getOrElse(value, "0").toString());
			}
		}
	}

	/**
	 * The counter always increments, even before myStats exists, so createStats can copy the count
	 * in later. Once myStats exists, the total is recomputed right away.
	 */
	public static void incrementFailedLogins()
	{
		failedLogins.incrementAndGet();
		try
		{
			if (myStats != null)
			{
				myStats.setFailedLogins(String.valueOf(failedLogins.get()));
				Long failedLogins = Long.valueOf(myStats.getFailedLogins());
				Long successLogins = Long.valueOf(myStats.getSuccessfulLogins());
				myStats.setTotalLogins(String.valueOf(failedLogins + successLogins));
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Same as incrementFailedLogins, but for successful logins; the total is again failed plus
	 * successful.
	 */
	public static void incrementSuccessLogins()
	{
		successLogins.incrementAndGet();
		try
		{
			if (myStats != null)
			{
				myStats.setSuccessfulLogins(String.valueOf(successLogins.get()));
				Long failedLogins = Long.valueOf(myStats.getFailedLogins());
				Long successLogins = Long.valueOf(myStats.getSuccessfulLogins());
				myStats.setTotalLogins(String.valueOf(failedLogins + successLogins));
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The running count replaces the stored downloaded-files value; it is not added to it.
	 */
	public static void incrementDownload()
	{
		downloadCount.incrementAndGet();
		try
		{
			setFtpStat("downloaded_files", downloadCount.get());
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void incrementUpload()
	{
		uploadCount.incrementAndGet();
		try
		{
			setFtpStat("uploaded_files", uploadCount.get());
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Downloads count as bytes sent. The finally block keeps the transferred total equal to sent
	 * plus received; for example, 300 downloaded and 200 uploaded give 500.
	 */
	public static void addBytesDownloaded(long bytes)
	{
		bytesDownloaded.addAndGet(bytes);
		try
		{
			setFtpStat("total_server_bytes_sent", bytesDownloaded.get());
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			setFtpStat("total_server_bytes_transfered",bytesDownloaded.get() + bytesUploaded.get());
		}
	}

	/**
	 * Uploads count as bytes received; the transferred total is recomputed the same way as in
	 * addBytesDownloaded.
	 */
	public static void addBytesUploaded(long bytes)
	{
		bytesUploaded.addAndGet(bytes);
		try
		{
			setFtpStat("total_server_bytes_received", bytesUploaded.get());
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			setFtpStat("total_server_bytes_transfered",bytesDownloaded.get() + bytesUploaded.get());
		}
	}

	/**
	 * Report file read
	 *
	 * @param file                   File object
	 * @param username               file username
	 * @param homeDir                home directory
	 * @param remoteIP               remote IP address
	 * @param speed                  current download speed
	 */
	public static void reportFileRead(final AbstractFile file, final String username, final String homeDir,
			final String remoteIP, String speed)
	{
		// Records a download report item from the file's accessed time and size, with speed parsed
		// as a long. A non-numeric speed, a null myStats or a failure reading attributes is caught
		// and printed, and the item is not recorded. A null file records nothing.
		try
		{
			if (file != null)
			{
				try
				{
					SftpFileAttributes attr = file.getAttributes();
					myStats.addFtpReportItem(new FtpReportItem("",
							 Long.parseLong(String.valueOf(attr.getAccessedTime())),
							 1,
							 file.getName(),
							 file.getAbsolutePath(),
							 remoteIP,
							 Long.parseLong(String.valueOf(attr.getSize())),
							 Long.parseLong(speed),
							 "true",
							 remoteIP,
							 homeDir,
							 username,
							 "download"));
				} catch (Exception exception)
				{
					exception.printStackTrace();
				}
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Report file read
	 */
	public static void reportFileRead(final FtpReportItem ftpReportItem)
	{
		// Adds a prebuilt item; a null item is ignored, and a failure while adding is only
		// printed.
		try
		{
			if (ftpReportItem != null)
			{
				try
				{
					myStats.addFtpReportItem(ftpReportItem);
				} catch (Exception exception)
				{
					exception.printStackTrace();
				}
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Adds a prebuilt upload item the same way; a null item is ignored.
	 */
	public static void reportFileWrite(final FtpReportItem ftpReportItem)
	{
		try
		{
			if (ftpReportItem != null)
			{
				try
				{
					myStats.addFtpReportItem(ftpReportItem);
				} catch (Exception exception)
				{
					exception.printStackTrace();
				}
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Report file write
	 *
	 * @param file                   File object
	 * @param username               file username
	 * @param homeDir                home directory
	 * @param remoteIP               remote IP address
	 * @param bytesWritten           bytes written
	 */
	public static void reportFileWrite(final AbstractFile file, final String username, final String homeDir,
			final String remoteIP, String bytesWritten)
	{
		// Mirrors the download overload, but bytesWritten is parsed into the slot the download
		// overload fills with speed, and the item is tagged "upload". A parse failure drops the
		// item.
		try
		{
			if (file != null)
			{
				try
				{
					SftpFileAttributes attr = file.getAttributes();
					myStats.addFtpReportItem(new FtpReportItem("",
									Long.parseLong(String.valueOf(attr.getAccessedTime())),
									1,
									file.getName(),
									file.getAbsolutePath(),
									remoteIP,
									Long.parseLong(String.valueOf(attr.getSize())),
									Long.parseLong(bytesWritten),
									"true",
									remoteIP,
									homeDir,
									username,
									"upload"));
				} catch (Exception exception)
				{
					exception.printStackTrace();
				}
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


}
