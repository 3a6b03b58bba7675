/*
 * Writes client diagnostics to four append-mode log files (client, crash, network, disconnect), a
 * per-crash report file and on-demand support snapshots, optionally mirroring lines to the
 * console. Every output path funnels into log(), which formats one line and writes it under LOCK
 * to whichever of the four shared streams its flags select. init() must run first: it resolves the
 * directory, opens the streams, registers a shutdown hook that closes them and chains an
 * uncaught-exception handler. When a retention period is configured, a daemon thread periodically
 * deletes the current files and expired managed files, then reopens fresh streams.
 */
package org.alredor.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AlreDorClientLogger {

   /**
    * Guards the stream fields, the packet counters and rotation. Every write, open and close
    * happens while holding it, so lines from different threads never interleave inside a file.
    */
   private static final Object LOCK = new Object();
   /**
    * This and the other static final settings are read once when the class loads, so system
    * properties set after that have no effect.
    */
   private static final boolean LOGGING_REQUESTED = isLoggingRequested();
   /**
    * Caps packet lines per stream generation; the count restarts at zero on each rotation, so with
    * the default 5000 each rotation window can hold up to 5000 packet lines.
    */
   private static final int MAX_PACKET_LINES = Integer.getInteger("alredor.clientlog.maxPackets", 5000).intValue();
   private static final boolean VERBOSE_PACKETS = Boolean.parseBoolean(System.getProperty("alredor.clientlog.packets", "true"));
   private static final boolean MIRROR_CONSOLE = isConsoleMirrorEnabled();
   private static final boolean ISOLATE_SESSIONS = Boolean.parseBoolean(System.getProperty("alredor.clientlog.isolateSessions", "false"));
   /**
    * Zero means retention is off: no expiry deletion at startup and no maintenance thread.
    */
   private static final long LOG_RETENTION_MILLIS = resolveLogRetentionMillis();
   /**
    * Set to true once by init() and never reset in this class, so the maintenance loop runs until
    * interrupted or the JVM exits.
    */
   private static boolean enabled = false;
   private static boolean packetSuppressed = false;
   private static int packetLines = 0;
   private static File logsDirectory = null;
   private static File clientLogFile = null;
   private static File crashLogFile = null;
   private static File networkLogFile = null;
   private static File disconnectLogFile = null;
   /**
    * Empty until openLogStreams() runs; writeSupportSnapshot() uses "client" in its place while it
    * is empty.
    */
   private static String sessionToken = "";
   private static OutputStream clientLogStream = null;
   private static OutputStream crashLogStream = null;
   private static OutputStream networkLogStream = null;
   private static OutputStream disconnectLogStream = null;
   /**
    * Captured at class load, so console mirroring keeps using these streams even if System.out or
    * System.err is later replaced.
    */
   private static PrintStream originalOut = System.out;
   private static PrintStream originalErr = System.err;


   
private AlreDorClientLogger() {
   }


   
   /**
    * Only the first call with logging requested does anything; later calls return at once. The
    * mode string only appears in the session banner.
    */
   public static void init(String mode) {
      synchronized(LOCK) {
         if(enabled) {
            return;
         }

         if(!LOGGING_REQUESTED) {
            return;
         }

         // Set before the try block, so even if file output fails the logger counts as enabled and
         // init() will not be retried.
         enabled = true;

         try {
            logsDirectory = resolveLogsDirectory();
            File crashesDirectory = new File(logsDirectory, "crashes");
            if(!crashesDirectory.exists()) {
               crashesDirectory.mkdirs();
            }
            // Expired files are removed before the new streams open, so files from earlier runs
            // older than the retention window never reach this session.
            deleteExpiredManagedLogs(System.currentTimeMillis());

            // On an IOException this method has already closed any streams it opened, so the catch
            // below only has to null the fields.
            openLogStreams();
            // The hook flushes and closes the four streams at JVM exit; it does not write a
            // closing banner.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
               public void run() {
                  AlreDorClientLogger.close();
               }
            }, "AlreDorClientLoggerShutdown"));
            info("================================================================================");
            info("AlreDor Client Session Started [" + mode + "] at " + now());
            info("Log Directory=" + logsDirectory.getAbsolutePath());
            info("Java=" + System.getProperty("java.version") + " (Vendor: " + System.getProperty("java.vendor") + ")");
            info("OS=" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
            info("UserDir=" + System.getProperty("user.dir") + " UserHome=" + System.getProperty("user.home"));
            info("Memory: Max=" + (Runtime.getRuntime().maxMemory() / 1048576L) + "MB, Total=" + (Runtime.getRuntime().totalMemory() / 1048576L) + "MB, Free=" + (Runtime.getRuntime().freeMemory() / 1048576L) + "MB, Available Processors=" + Runtime.getRuntime().availableProcessors());
            info("================================================================================");
            // The handler is installed only after the banner, so it goes on the same path as the
            // fallback branch below, which also installs it.
            installUncaughtExceptionHandler();
            startLogMaintenanceThread();
         } catch (Exception e) {
            // With all streams null, log() writes nothing to files; info() and the rest reach only
            // the console, and only when mirroring is on.
            clientLogStream = null;
            crashLogStream = null;
            networkLogStream = null;
            disconnectLogStream = null;
            originalErr.println("AlreDor client logger file output failed; using console only: " + e);
            info("Logger started mode=" + mode + " file=console-only");
            installUncaughtExceptionHandler();
         }

      }
   }

   /**
    * Public and side-effecting: it may create directories even when logging is disabled. Lookup
    * order: alredor.clientlog.dir, then alredor.logs.dir, then user.home/.alredor/logs, then
    * user.home/AlreDorLogs.
    */
   public static File resolveLogsDirectory() {
      String configured = System.getProperty("alredor.clientlog.dir");
      if(configured == null || configured.trim().isEmpty()) {
         configured = System.getProperty("alredor.logs.dir");
      }

      // A configured path is trimmed; if it neither exists nor can be created, resolution falls
      // through to the home-directory defaults.
      if(configured != null && !configured.trim().isEmpty()) {
         File configuredDirectory = new File(configured.trim());
         if(configuredDirectory.exists() || configuredDirectory.mkdirs()) {
            return configuredDirectory;
         }
      }

      // If user.home is unset, the defaults resolve relative to the working directory.
      String userHome = System.getProperty("user.home", ".");
      File baseDirectory = new File(userHome, ".alredor");
      File defaultDirectory = new File(baseDirectory, "logs");
      // If ~/.alredor/logs cannot be created, ~/AlreDorLogs is returned even if making it
      // also fails.
      if(!defaultDirectory.exists() && !defaultDirectory.mkdirs()) {
         File fallbackDirectory = new File(userHome, "AlreDorLogs");
         if(!fallbackDirectory.exists()) {
            fallbackDirectory.mkdirs();
         }

         return fallbackDirectory;
      } else {
         return defaultDirectory;
      }
   }

   /**
    * Wraps whatever default handler is current and calls it after logging, so each call adds
    * another layer and another crash entry per uncaught exception.
    */
   public static void installUncaughtExceptionHandler() {
      if(!enabled) {
         return;
      }

      // Captured as final so the new handler still delegates even after it replaces the default.
      final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         public void uncaughtException(Thread thread, Throwable throwable) {
            AlreDorClientLogger.crash("Uncaught exception on thread " + thread.getName(), throwable);
            if(previous != null) {
               previous.uncaughtException(thread, throwable);
            }

         }
      });
   }

   public static boolean isEnabled() {
      return enabled;
   }

   public static String getLogPath() {
      return clientLogFile == null?"":clientLogFile.getAbsolutePath();
   }

   public static File getLogsDirectory() {
      return logsDirectory != null?logsDirectory:resolveLogsDirectory();
   }

   /**
    * Boolean.parseBoolean(null) is false, so logging is on unless the property is exactly "true",
    * ignoring case.
    */
   private static boolean isLoggingRequested() {
      return !Boolean.parseBoolean(System.getProperty("alredor.clientlog.disabled"));
   }

   /**
    * An explicit alredor.clientlog.console value wins. Otherwise, when launched with
    * alredor.launcher=true, mirroring is off; in all other cases it is on only when the JVM has an
    * interactive console.
    */
   private static boolean isConsoleMirrorEnabled() {
      String property = System.getProperty("alredor.clientlog.console");
      if(property != null) {
         return Boolean.parseBoolean(property);
      } else if(Boolean.getBoolean("alredor.launcher")) {
         return false;
      } else {
         return System.console() != null;
      }
   }

   public static void info(String message) {
      log("INFO", message, (Throwable)null, true, false, false, false);
   }

   public static void warn(String message) {
      log("WARN", message, (Throwable)null, true, false, false, false);
   }

   /**
    * Goes to client.log always, and to crash.log only when a throwable is supplied.
    */
   public static void error(String message, Throwable throwable) {
      log("ERROR", message, throwable, true, throwable != null, false, false);
   }

   /**
    * Logs to client and crash logs, then always writes a separate report file, even when the
    * logger was never enabled.
    */
   public static void crash(String message, Throwable throwable) {
      log("CRASH", message, throwable, true, true, false, false);
      writeCrashReportFile(message, throwable);
   }

   public static void network(String message) {
      network(message, (Throwable)null);
   }

   public static void network(String message, Throwable throwable) {
      // Network and disconnect entries are also copied into client.log, since toClient is true.
      log("NETWORK", message, throwable, true, false, true, false);
   }

   public static void disconnect(String message) {
      disconnect(message, (Throwable)null);
   }

   public static void disconnect(String message, Throwable throwable) {
      // Written to client, network and disconnect logs, so each disconnect appears in three files.
      log("DISCONNECT", message, throwable, true, false, true, true);
   }

   /**
    * Works without init(): the directory is then resolved on demand, the token falls back to
    * "client", and the info/error calls below write nothing. Returns the file, or null if writing
    * failed.
    */
   public static File writeSupportSnapshot(String reason, String details) {
      File directory = getLogsDirectory();
      String timestamp = (new SimpleDateFormat("yyyyMMdd-HHmmss")).format(new Date());
      // An example name with a session token is support-<yyyyMMdd-HHmmss>-<sessionToken>.txt; the
      // "support-" prefix and ".txt" suffix make it eligible for retention cleanup.
      String token = sessionToken.length() == 0?"client":sessionToken;
      File snapshotFile = new File(directory, "support-" + timestamp + "-" + token + ".txt");
      StringBuilder builder = new StringBuilder();
      builder.append("AlreDor support snapshot\n");
      builder.append("Created=").append(now()).append('\n');
      builder.append("Reason=").append(reason == null?"":reason).append('\n');
      builder.append("Java=").append(System.getProperty("java.version")).append(" / ").append(System.getProperty("java.vendor")).append('\n');
      builder.append("OS=").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version")).append(" (").append(System.getProperty("os.arch")).append(")\n");
      builder.append("UserDir=").append(System.getProperty("user.dir")).append('\n');
      builder.append("LogsDir=").append(directory.getAbsolutePath()).append('\n');
      builder.append("ClientLog=").append(getLogPath()).append('\n');
      builder.append("NetworkLog=").append(networkLogFile == null?"":networkLogFile.getAbsolutePath()).append('\n');
      builder.append("DisconnectLog=").append(disconnectLogFile == null?"":disconnectLogFile.getAbsolutePath()).append('\n');
      builder.append("MemoryMB=see client.log when available\n");
      if(details != null && details.length() > 0) {
         builder.append("Details=").append(details).append('\n');
      }

      try {
         byte[] bytes = builder.toString().getBytes(StandardCharsets.UTF_8);
         // Opened without append, so a second snapshot within the same second and session replaces
         // the first.
         FileOutputStream stream = new FileOutputStream(snapshotFile);

         try {
            stream.write(bytes);
         } finally {
            stream.close();
         }

         info("Support snapshot written: " + snapshotFile.getAbsolutePath());
         return snapshotFile;
      } catch (IOException e) {
         error("Unable to write support snapshot", e);
         return null;
      }
   }

   /**
    * A positive millisecond value wins; otherwise minutes are converted. For example,
    * retentionMinutes=15 gives 15 * 60000 = 900000 ms, while the default of 0 or any negative
    * value gives 0, meaning off.
    */
   private static long resolveLogRetentionMillis() {
      long retentionMillis = Long.getLong("alredor.clientlog.retentionMillis", -1L).longValue();
      if(retentionMillis > 0L) {
         return retentionMillis;
      } else {
         int retentionMinutes = Integer.getInteger("alredor.clientlog.retentionMinutes", 0).intValue();
         // Casting to long before multiplying keeps large minute counts from overflowing int
         // arithmetic.
         return retentionMinutes <= 0?0L:(long)retentionMinutes * 60000L;
      }
   }

   private static void openLogStreams() throws IOException {
      // Millisecond timestamp plus hex nanoTime keeps tokens distinct across rotations within one
      // run.
      sessionToken = (new SimpleDateFormat("yyyyMMdd-HHmmss-SSS")).format(new Date()) + "-" + Long.toHexString(System.nanoTime());
      // Without isolation every session and rotation reuses client.log and the others, and append
      // mode accumulates across runs until retention deletes them.
      String suffix = ISOLATE_SESSIONS ? "-" + sessionToken : "";
      clientLogFile = new File(logsDirectory, "client" + suffix + ".log");
      crashLogFile = new File(logsDirectory, "crash" + suffix + ".log");
      networkLogFile = new File(logsDirectory, "network" + suffix + ".log");
      disconnectLogFile = new File(logsDirectory, "disconnect" + suffix + ".log");
      try {
         // Streams open in order; if a later one fails, the earlier ones are already assigned and
         // get closed by closeLogStreams() below.
         clientLogStream = new FileOutputStream(clientLogFile, true);
         crashLogStream = new FileOutputStream(crashLogFile, true);
         networkLogStream = new FileOutputStream(networkLogFile, true);
         disconnectLogStream = new FileOutputStream(disconnectLogFile, true);
      } catch (IOException e) {
         // Leaves all four fields null before rethrowing, so a failed open never leaves half the
         // streams live.
         closeLogStreams();
         throw e;
      }
   }

   /**
    * Called only from init() after a successful open, so at most one maintenance thread starts per
    * JVM.
    */
   private static void startLogMaintenanceThread() {
      if(LOG_RETENTION_MILLIS <= 0L) {
         return;
      }
      // Periodically wipes and reopens the log files while logging is enabled.
      Thread maintenanceThread = new Thread(new Runnable() {
         @Override
         public void run() {
            while(enabled) {
               try {
                  Thread.sleep(LOG_RETENTION_MILLIS);
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
                  return;
               }
               rotateAndCleanLogs();
            }
         }
      }, "AlreDorClientLogMaintenance");
      maintenanceThread.setDaemon(true);
      maintenanceThread.setPriority(Thread.MIN_PRIORITY);
      maintenanceThread.start();
   }

   /**
    * Runs on the maintenance thread. log() re-entering LOCK below does not block, because Java
    * monitors are reentrant for the holding thread.
    */
   private static void rotateAndCleanLogs() {
      synchronized(LOCK) {
         if(!enabled || logsDirectory == null) {
            return;
         }
         // The File references are copied before closing because openLogStreams() replaces them;
         // in isolated mode the new names differ from these.
         File[] currentFiles = new File[]{clientLogFile, crashLogFile, networkLogFile, disconnectLogFile};
         closeLogStreams();
         for(File f : currentFiles) {
            deleteQuietly(f);
         }
         deleteExpiredManagedLogs(System.currentTimeMillis());
         packetLines = 0;
         packetSuppressed = false;
         try {
            openLogStreams();
            // Written directly through log() after the new streams exist, so it becomes the first
            // line of the fresh client.log.
            log("INFO", "Client diagnostics rotated; files auto-clear every 15 minutes", null, true, false, false, false);
         } catch (IOException e) {
            clientLogStream = null;
            crashLogStream = null;
            networkLogStream = null;
            disconnectLogStream = null;
         }
      }
   }

   /**
    * Called at startup and on each rotation; only files matching the managed naming rules are
    * candidates.
    */
   private static void deleteExpiredManagedLogs(long nowMillis) {
      if(LOG_RETENTION_MILLIS <= 0L || logsDirectory == null) {
         return;
      }
      // For example, with 900000 ms retention, a managed file last modified 1000000 ms before now
      // falls before the cutoff and is deleted, while one modified 800000 ms before now is kept.
      long cutoff = nowMillis - LOG_RETENTION_MILLIS;
      deleteExpiredManagedFiles(logsDirectory, cutoff, false);
      deleteExpiredManagedFiles(new File(logsDirectory, "crashes"), cutoff, true);
   }

   /**
    * listFiles() can return null on an I/O error, which is treated like an empty directory.
    * Subdirectories are never entered.
    */
   private static void deleteExpiredManagedFiles(File directory, long cutoffMillis, boolean crashDirectory) {
      if(directory == null || !directory.isDirectory()) {
         return;
      }
      File[] files = directory.listFiles();
      if(files == null) {
         return;
      }
      for(File file : files) {
         if(!file.isFile() || file.lastModified() > cutoffMillis) {
            continue;
         }
         String name = file.getName();
         // Inside crashes/ only crash-*.log report files count; in the root the broader name rules
         // apply.
         boolean managed = crashDirectory
               ? name.startsWith("crash-") && name.endsWith(".log")
               : isManagedRootLogName(name);
         if(managed) {
            deleteQuietly(file);
         }
      }
   }

   /**
    * For example, "client.log", "network-abc.log", "launcher.log" and "support-x.txt" match, while
    * "clientfoo.log" and "crash-1.txt" do not.
    */
   private static boolean isManagedRootLogName(String name) {
      if(name == null) {
         return false;
      }
      if(name.equals("launcher.log")) {
         return true;
      }
      if(name.startsWith("support-") && name.endsWith(".txt")) {
         return true;
      }
      for(String prefix : new String[]{"client", "crash", "network", "disconnect"}) {
         if(name.equals(prefix + ".log")) {
            return true;
         }
         if(name.startsWith(prefix + "-") && name.endsWith(".log")) {
            return true;
         }
      }
      return false;
   }

   /**
    * The boolean result of delete() is ignored, so a file that cannot be removed is simply left in
    * place.
    */
   private static void deleteQuietly(File file) {
      if(file == null || !file.isFile()) {
         return;
      }
      try {
         file.delete();
      } catch (Throwable ignored) {
      }
   }

   
   /**
    * Matched cases are checked before the bit test, so 87 returns its own text even though 87 & 64
    * is nonzero. For example, 64 has no case and 64 & 64 != 0, giving "Login successful
    * (response=64)"; 22 has no case and 22 & 64 == 0, giving "Unknown response code 22".
    */
   public static String describeLoginResponse(int code) {
      switch(code) {
      case -1:
         return "Connection closed by server (EOF / no login response)";
      case 0:
      case 1:
      case 2:
         return "Login accepted / connected";
      case 3:
         return "Invalid username or password";
      case 4:
         return "Client outdated or rejected";
      case 5:
         return "Newer client version required";
      case 6:
         return "IP limit exceeded (max accounts reached)";
      case 7:
         return "Login attempts exceeded - rate limited";
      case 8:
         return "Server rejected session";
      case 9:
         return "Age restriction - under 13 account";
      case 10:
         return "Username already in use / session still active";
      case 11:
         return "Account temporarily disabled";
      case 12:
         return "Account permanently disabled";
      case 13:
         return "Account already logged in / dead-session recovery pending";
      case 14:
         return "World is currently full";
      case 15:
         return "Members account required";
      case 16:
         return "Login server offline";
      case 20:
         return "Login server mismatch";
      case 21:
         return "Non-veteran account on veteran world";
      case 23:
         return "Display name setup required";
      case 25:
         return "Character login restriction";
      case 87:
         return "Dead-session recovery in progress";
      default:
         // Responses with bit 0x40 set signal a successful login.
         if((code & 64) != 0) {
            return "Login successful (response=" + code + ")";
         } else {
            return "Unknown response code " + code;
         }
      }
   }

   /**
    * The enabled check here avoids building strings when logging is off; log() checks again.
    */
   public static void packetIn(int opcode, int length, String name, int frame) {
      if(VERBOSE_PACKETS && enabled) {
         logPacket("IN", opcode, length, name, "frame=" + frame);
      }

   }

   public static void packetOut(int opcode, int length) {
      if(VERBOSE_PACKETS && enabled) {
         logPacket("OUT", opcode, length, (String)null, "");
      }
   }

   
   /**
    * The counter is updated under LOCK, but the line itself is written through log() afterwards,
    * so packet lines from different threads may land out of counter order.
    */
   private static void logPacket(String direction, int opcode, int length, String name, String extra) {
      synchronized(LOCK) {
         if(packetLines >= MAX_PACKET_LINES) {
            if(!packetSuppressed) {
               packetSuppressed = true;
               writeStream(networkLogStream, "[" + now() + "] [WARN] packet log limit reached; suppressing further packet lines" + System.lineSeparator());
            }

            return;
         }

         // Counted before the line is written. After MAX_PACKET_LINES lines, exactly one warning
         // is written to network.log until rotation resets both the counter and the flag.
         ++packetLines;
      }

      StringBuilder builder = new StringBuilder();
      builder.append(direction).append(" opcode=").append(opcode).append(" length=").append(length);
      if(name != null) {
         builder.append(" name=").append(name);
      }

      if(extra != null && extra.length() > 0) {
         builder.append(" ").append(extra);
      }

      log("PACKET", builder.toString(), (Throwable)null, false, false, true, false);
   }

   
   /**
    * Each flag selects one destination stream. A null stream is skipped silently, so calls before
    * init(), or after a failed open or close(), reach at most the console.
    */
   private static void log(String level, String message, Throwable throwable, boolean toClient, boolean toCrash, boolean toNetwork, boolean toDisconnect) {
      if(!enabled) {
         return;
      }
      String threadName = Thread.currentThread().getName();
      StringBuilder builder = new StringBuilder();
      builder.append("[").append(now()).append("] [").append(threadName).append("] [").append(level).append("] ").append(message);
      // The stack trace is rendered outside LOCK so that slow formatting does not block other
      // writers.
      if(throwable != null) {
         builder.append(System.lineSeparator()).append(stackTrace(throwable));
      }

      builder.append(System.lineSeparator());
      String line = builder.toString();
      // All selected files get the same line within one lock hold, so a multi-file entry cannot be
      // split by another thread's write.
      synchronized(LOCK) {
         if(toClient && clientLogStream != null) {
            writeStream(clientLogStream, line);
         }

         if(toCrash && crashLogStream != null) {
            writeStream(crashLogStream, line);
         }

         if(toNetwork && networkLogStream != null) {
            writeStream(networkLogStream, line);
         }

         if(toDisconnect && disconnectLogStream != null) {
            writeStream(disconnectLogStream, line);
         }
      }

      // Mirroring applies even when every file stream is null; only ERROR and CRASH lines go to
      // stderr.
      if(MIRROR_CONSOLE) {
         try {
            if(!"ERROR".equals(level) && !"CRASH".equals(level)) {
               originalOut.print(line);
            } else {
               originalErr.print(line);
            }
         } catch (Throwable ignored) {
            ;
         }
      }
   }

   
   /**
    * Flushes after every write so that lines already logged survive an abrupt exit; write and
    * flush failures drop the line without reporting.
    */
   private static void writeStream(OutputStream stream, String text) {
      if(stream != null) {
         try {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            stream.flush();
         } catch (IOException ignored) {
            ;
         }

      }
   }

   
   /**
    * Independent of the four streams and of LOCK; every Throwable, including directory or file
    * failures, is swallowed, so crash() never throws from here.
    */
   private static void writeCrashReportFile(String message, Throwable throwable) {
      try {
         File crashesDirectory;
         if(logsDirectory != null) {
            crashesDirectory = new File(logsDirectory, "crashes");
         } else {
            // Used when init() never resolved a directory, so the path is relative to the JVM's
            // working directory.
            crashesDirectory = new File("logs/crashes");
         }

         if(!crashesDirectory.exists()) {
            crashesDirectory.mkdirs();
         }

         String timestamp = (new SimpleDateFormat("yyyyMMdd-HHmmss")).format(new Date());
         File reportFile = new File(crashesDirectory, "crash-" + timestamp + ".log");
         StringBuilder builder = new StringBuilder();
         builder.append("================================================================================");
         builder.append(System.lineSeparator());
         builder.append("ALREDOR CLIENT CRASH REPORT").append(System.lineSeparator());
         builder.append("Time: ").append(now()).append(System.lineSeparator());
         builder.append("Thread: ").append(Thread.currentThread().getName()).append(System.lineSeparator());
         builder.append("Message: ").append(message).append(System.lineSeparator());
         builder.append("Java: ").append(System.getProperty("java.version")).append(" (").append(System.getProperty("java.vendor")).append(")").append(System.lineSeparator());
         builder.append("OS: ").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append(" (").append(System.getProperty("os.arch")).append(")").append(System.lineSeparator());
         long maxMemory = Runtime.getRuntime().maxMemory() / 1048576L;
         long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
         long freeMemory = Runtime.getRuntime().freeMemory() / 1048576L;
         builder.append("Memory: Max=").append(maxMemory).append("MB, Total=").append(totalMemory).append("MB, Free=").append(freeMemory).append("MB").append(System.lineSeparator());
         builder.append("================================================================================").append(System.lineSeparator());
         if(throwable != null) {
            builder.append("STACK TRACE:").append(System.lineSeparator());
            builder.append(stackTrace(throwable)).append(System.lineSeparator());
         }

         // Opened without append: two crashes within the same second write to the same name, and
         // the later report replaces the earlier one.
         FileOutputStream stream = new FileOutputStream(reportFile, false);
         try {
            byte[] bytes = builder.toString().getBytes(StandardCharsets.UTF_8);
            stream.write(bytes);
            stream.flush();
         } finally {
            stream.close();
         }
      } catch (Throwable ignored) {
         ;
      }
   }

   /**
    * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe, between
    * logging threads.
    */
   private static String now() {
      return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date());
   }

   /**
    * printStackTrace already includes the cause and suppressed chains. This method additionally
    * prints each cause as its own section and follows the Throwable held in an RSRuntimeError's
    * error field, which the normal cause chain does not reach. The seen set stops repeats and
    * cycles.
    */
   private static String stackTrace(Throwable throwable) {
      if(throwable == null) {
         return "";
      } else {
         StringWriter stringWriter = new StringWriter();
         PrintWriter printWriter = new PrintWriter(stringWriter);
         throwable.printStackTrace(printWriter);
         Set<Throwable> seen = new HashSet<Throwable>();
         seen.add(throwable);
         // Walks the cause chain one link at a time; the loop breaks as soon as a cause is null or
         // already printed.
         for(Throwable current = throwable; current != null; current = current.getCause()) {
            if(current instanceof RSRuntimeError) {
               RSRuntimeError rsre = (RSRuntimeError) current;
               if(rsre.error != null && !seen.contains(rsre.error)) {
                  printWriter.println("--- RSRuntimeError.error (compatibility fallback) ---");
                  rsre.error.printStackTrace(printWriter);
                  seen.add(rsre.error);

                  Throwable nested = rsre.error.getCause();
                  // Set.add returns false for a Throwable already printed, which ends this inner
                  // chain on a cycle or a repeat.
                  while(nested != null && seen.add(nested)) {
                     printWriter.println("--- Nested Cause from RSRuntimeError.error ---");
                     nested.printStackTrace(printWriter);
                     nested = nested.getCause();
                  }
               }
            }
            Throwable cause = current.getCause();
            if(cause != null && seen.add(cause)) {
               printWriter.println("--- getCause() ---");
               cause.printStackTrace(printWriter);
            } else {
               break;
            }
         }
         // Only the top-level throwable's suppressed exceptions get separate sections here.
         for(Throwable suppressed : throwable.getSuppressed()) {
            if(suppressed != null && seen.add(suppressed)) {
               printWriter.println("--- Suppressed Exception ---");
               suppressed.printStackTrace(printWriter);
            }
         }
         printWriter.flush();
         return stringWriter.toString();
      }
   }

   private static void close() {
      synchronized(LOCK) {
         closeLogStreams();
      }
   }

   /**
    * Callers hold LOCK (close, rotation and init's open path). All streams are flushed before any
    * is closed, and a failure in one stream does not stop the others.
    */
   private static void closeLogStreams() {
      flushStream(clientLogStream);
      flushStream(crashLogStream);
      flushStream(networkLogStream);
      flushStream(disconnectLogStream);
      closeStream(clientLogStream);
      closeStream(crashLogStream);
      closeStream(networkLogStream);
      closeStream(disconnectLogStream);
      // Nulling the fields makes later log() calls skip the files instead of writing to closed
      // streams.
      clientLogStream = null;
      crashLogStream = null;
      networkLogStream = null;
      disconnectLogStream = null;
   }

   private static void flushStream(OutputStream stream) {
      if(stream != null) {
         try {
            stream.flush();
         } catch (IOException e) {
            ;
         }
      }
   }

   private static void closeStream(OutputStream stream) {
      if(stream != null) {
         try {
            stream.close();
         } catch (IOException e) {
            ;
         }
      }
   }
}
