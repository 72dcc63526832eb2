/*
 * Detects whether the JVM runs inside a container and collects process and container facts into
 * two shared tables that are read by the rest of the agent. A static initializer first fills both
 * tables with identical defaults built from the JVM's pid and hostname, then derives OS flags from
 * os.name. startDiscovery is the entry sequence: it runs time-boxed discovery tasks, starts
 * background tasks and a daemon port-discovery thread, and then applies an IP override from a
 * system property. Container detection scans /proc/1/cgroup for marker substrings and records the
 * results as flags in one shared ProcessDetails, while other facts come from files and /bin/sh
 * commands whose output lines are parsed. Later callers merge port and server discovery state, and
 * the first HTTP request's details, into the tables.
 */
package com.eg.monitoragent;

import com.eg.jtm.discovery.ConnectorPortDiscovery;
import com.eg.jtm.discovery.DiscoveryException;
import com.eg.jtm.discovery.DiscoveryState;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class ContainerDiscovery {
    /**
     * Marker substrings searched for in cgroup lines. Matching is by substring, so a line
     * containing "kubepods.slice" also matches KUBEPODS_KEY.
     */
    private static final String  DOCKER_KEY          = "docker";
    private static final String  CRIO_KEY            = "crio";
    private static final String ECS_KEY              = "ecs";
    private static final String KUBEPODS_SLICE_KEY      = "kubepods.slice";
    private static final String KUBEPODS_KEY            = "kubepods";

    private static final String CGROUP_FILE_PATH         = "/proc/1/cgroup";
    private static final String HOSTNAME_FILE_PATH       = "/etc/hostname";
    private static final String K8S_NAMESPACE_FILE_PATH  = "/var/run/secrets/kubernetes.io/serviceaccount/namespace";

    /**
     * OS flags are written once by the static initializer and read afterwards, mainly to suppress
     * "file not found" logging on Windows and to skip the cgroup dump there.
     */
    static boolean isWindows  = false;
    static boolean isSolaris  = false;
    static boolean isLinux    = false;
    static boolean isAix    = false;
    static boolean isHpUx    = false;

    /**
     * One ProcessDetails instance is shared by every method here. The cgroup probes only ever set
     * its flags to true; nothing in this class resets them.
     */
    private static final ProcessDetails   processDetails    = new ProcessDetails();
    /**
     * startupDetails and containerDetails start as copies of the same default table.
     * startupDetails is then enriched by startup and port discovery, and containerDetails by the
     * first HTTP request.
     */
    private static final Hashtable         startupDetails     = new Hashtable();
    private static final Hashtable         containerDetails   = new Hashtable();
    private static final String            LOG_PREFIX = "[CONTAINER DISCOVERY] ";
    /**
     * Set by any cgroup probe, even one that fails to open the file, so isContainerRunning runs
     * its own probe at most until the first probe anywhere has happened.
     */
    private static volatile boolean        cgroupChecked = false;
    /**
     * Flips to true on the first non-null request passed to recordRequestDetails and is never
     * reset, so request details are captured at most once per JVM.
     */
    private static final AtomicBoolean     requestDetailsTaken = new AtomicBoolean();

    static {
        // Runs before the OS flags are set, so nothing reached from initContainerDetails can rely
        // on isWindows and the other flags yet.
        initContainerDetails();
        String os = System.getProperty("os.name").toLowerCase();
        try {
            // Example: an os.name of "Windows Server" lowercases to "windows server", which sets
            // isWindows; "Linux" sets only isLinux.
            isWindows = os.startsWith("windows")  && os.indexOf("windows") >= 0;
            isSolaris = os.indexOf("sun")   >= 0;
            isLinux   = os.indexOf("linux") >= 0;
            isAix     = os.indexOf("aix")   >= 0;
            isHpUx    = os.indexOf("hp-ux") >= 0;
        } catch (Exception e) {
            AgentLogger.log.warn("{} Exception due to {} ", LOG_PREFIX, e);
        }
    }

    private ContainerDiscovery() {  }


    /*
    Below function holds step by step execution skeletal workflow
     */
    static void startDiscovery() {
        // The banner is wrapped in an isInfoEnabled check so that the pid and hostname lookups are
        // skipped when info logging is off.
        if (AgentLogger.log.isInfoEnabled()) {
            AgentLogger.log.info("****************************************************************************************");
            AgentLogger.log.info("********************** Starting D I S C O V E R Y Process ******************************");
            AgentLogger.log.info("****************************************************************************************");
            AgentLogger.log.info("Acme Agent IP Address Discovery Enabled : {}", BtmConfig2.isAgentIpDiscovery());
            AgentLogger.log.info("PID of this JAVA Process              : {}", processDetails.getPid());
            AgentLogger.log.info("PID + Hostname of this JAVA Process   : {} @ {}", processDetails.getPid(), processDetails.getHostname());
            AgentLogger.log.info("Acme BTM Log Folder Path                : {}", BtmConfig2.getLogSubfolder());
            AgentLogger.log.info("*****************************************************************************************");
            AgentLogger.log.info("{} Name of the OS :{} , Windows :{}, Linux :{}, AIX :{}, HP-UX :{} , SOLARIS :{}", LOG_PREFIX,
                    System.getProperty("os.name"), isWindows, isLinux, isAix, isHpUx,isSolaris);
        }
        //Discovery Steps defined below
        //step 0 : Discover Host IP : DOCKER
        if (BtmConfig2.isAgentIpDiscovery()) { runDiscoveryWithRetries(DiscoveryTask.DISCOVER_CONTAINER_HOST_IP, 5); }
        //step 0.1 : Discover Container IP : DOCKER/OTHERS
        runDiscoveryWithRetries(DiscoveryTask.DISCOVER_FULL_CONTAINER_DETAILS, 10);
        //step 1 : Discover Class Name details : As thread
        AgentLogger.log.info("{} Container startup discovery enabled {}", LOG_PREFIX, BtmConfig2.isContainerStartupDiscovery());
        // Obtains the singleton before any background task is started; the returned instance is
        // not kept.
        ThreadPoolManager.getInstance();
        if (BtmConfig2.isContainerStartupDiscovery()) { startDiscoveryThread(DiscoveryTask.SUBMIT_DISCOVERD_CONTAINER_DETAILS); }
        // Port discovery always runs, on a daemon thread, so it cannot keep the JVM alive at
        // shutdown.
        final Thread serverDiscovery = new Thread(new ConnectorPortDiscovery(), "BTM_SERVER_DISCOVERY");
        serverDiscovery.setDaemon(true);
        serverDiscovery.start();
        if (BtmConfig2.isLogFilePermission()) { startDiscoveryThread(DiscoveryTask.GRANT_BTM_LOGS_FILE_ACCESS); }
        if (BtmConfig2.isLogFileCleanUp()) { startDiscoveryThread(DiscoveryTask.DELETE_BTM_LOG_FILES); }
        // A valid eg.agent.ip property overrides whatever discovery found. It is stored under
        // AGENT_CONTAINER_IP when the cgroup probe reports a container and under AGENT_IP
        // otherwise. The direct collector IP is then cleared, the property value is set as the
        // collector IP, and that IP is marked locked.
        String eg_agent_ip = getAgentIpFromProperty();
        if (eg_agent_ip != null) {
            //we have discovered ip from agent start arguments, overwrite config parameter
            if (isRunningInDocker()) {
                BtmConfig2.addConfigEntry("AGENT_CONTAINER_IP", eg_agent_ip);
            } else {
                BtmConfig2.addConfigEntry("AGENT_IP", eg_agent_ip);
            }
            BtmConfig2.setCollectorAgentIpDirect(null);
            BtmConfig2.setCollectorAgentIp(eg_agent_ip);
            BtmConfig2.setCollectorIpLocked(true);
        }
    }

    /**
     * Returns the eg.agent.ip system property only when it passes the IPv4 check. An absent,
     * malformed or unreadable value gives null, which the caller treats as "no override".
     */
    private static String getAgentIpFromProperty() {
        String eg_agent_ip = null;
        try {
            eg_agent_ip = System.getProperty("eg.agent.ip");
            //validate the IP
            if (eg_agent_ip != null && isValidIpv4(eg_agent_ip) ) {
                return eg_agent_ip;
            }
            eg_agent_ip = null;
        } catch (Exception e) {
            AgentLogger.log.warn("{} - Found Invalid details for {} , {}", LOG_PREFIX, "eg.agent.ip", e);
            eg_agent_ip = null;
        }
        return eg_agent_ip;
    }

    /*
     Below function identifies whether the agent is running inside DOCKER
     or KUBEPODS or AWS ECS env
     */
    private static boolean checkCgroupFile(final String filePath, final String cgroupKey) {
        boolean dockerContainer = false;
        BufferedReader cgroupReader = null;
        // Marked before the read is attempted, so a failed read still counts as checked.
        cgroupChecked = true;
        try {
            cgroupReader = new BufferedReader(new FileReader(filePath));
            String cgroupLine = null;
            while ((cgroupLine = cgroupReader.readLine()) != null) {
                if (cgroupLine.indexOf(cgroupKey) > -1) {
                    dockerContainer = true;
                    if (cgroupKey.equals(DOCKER_KEY)) {
                        processDetails.setDockerRunning(true);
                    } else if (cgroupKey.equals(KUBEPODS_SLICE_KEY)) {
                        processDetails.setKubepodsSliceRunning(true);
                    } else if (cgroupKey.equals(CRIO_KEY)) {
                        processDetails.setKubepodsSliceRunning(true);
                        processDetails.setCrioRunning(true);
                        processDetails.setDockerRunning(true);
                    } else if (cgroupKey.equals(KUBEPODS_KEY)) {
                        processDetails.setKubepodsSliceRunning(true);
                        processDetails.setDockerRunning(true);
                    } else if (cgroupKey.equals(ECS_KEY)) {
                        processDetails.setDockerRunning(true);
                    }
                    break;
                }
            }
        } catch (FileNotFoundException fe) {
            if (!isWindows) {
                AgentLogger.log.info("{} Unable to locate : {}", LOG_PREFIX, filePath);
            }
        } catch (Exception fe) {
            AgentLogger.log.warn("{} Unable to read : {}, {}", LOG_PREFIX, filePath, fe.getMessage());
        } finally {
            // The reader is null when opening failed; the exception that the close then raises is
            // swallowed here.
            try { cgroupReader.close(); } catch (Exception exp) { cgroupReader = null; }
        }
        return dockerContainer;
    }
    /**
     * Returns every line of the file with "\n" appended to each, so a one-line file such as
     * /etc/hostname comes back with a trailing newline. An unreadable file gives "".
     */
    private static String readFileContent(final String filePath) {
        final StringBuilder tempStr = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(filePath));
            String tempLine = null;
            while ((tempLine = bufferedReader.readLine()) != null) {
                tempStr.append(tempLine).append("\n");
            }
        } catch (FileNotFoundException fe) {
            if (!isWindows) {
                AgentLogger.log.info("{} Unable to locate : {}", LOG_PREFIX, filePath);
            }
        } catch (Exception fe) {
            AgentLogger.log.warn("{} Unable to read : {}, {}", LOG_PREFIX, filePath, fe.getMessage());
        } finally {
            try { bufferedReader.close(); } catch (Exception exp) { bufferedReader = null; }
        }
        return tempStr.toString();
    }

    /**
     * Probes the cgroup file for docker, then kubepods, then ecs, stopping at the first hit; each
     * probe re-reads the file. A kubepods or ecs hit also sets the docker flag.
     */
    static boolean isRunningInDocker() {
        boolean isDockerContainer = false;
        String cgroupKey = DOCKER_KEY;
        isDockerContainer = checkCgroupFile(CGROUP_FILE_PATH, cgroupKey);
        if (!isDockerContainer) {
            cgroupKey = KUBEPODS_KEY;
            isDockerContainer = checkCgroupFile(CGROUP_FILE_PATH, cgroupKey);
        }
        if (!isDockerContainer) {
            cgroupKey = ECS_KEY;
            isDockerContainer = checkCgroupFile(CGROUP_FILE_PATH, cgroupKey);
        }
        return isDockerContainer;
    }

    /**
     * Checks crio first and falls back to kubepods; either hit sets the crio-related flags through
     * checkCgroupFile.
     */
    static boolean isRunningInCrio() {
        boolean isCrioContainer = false;
        String cgroupKey = CRIO_KEY;
        isCrioContainer = checkCgroupFile(CGROUP_FILE_PATH, cgroupKey);
        if (!isCrioContainer) {
            cgroupKey = KUBEPODS_KEY;
            isCrioContainer = checkCgroupFile(CGROUP_FILE_PATH, cgroupKey);
        }
        return isCrioContainer;
    }

    /**
     * A kubepods.slice hit sets only the slice flag, whereas the kubepods fallback also sets the
     * docker flag.
     */
    static boolean isRunningInKubepodsSlice() {
        boolean isKubeSliceContainer = false;
        String cgroupKey = KUBEPODS_SLICE_KEY;
        isKubeSliceContainer = checkCgroupFile(CGROUP_FILE_PATH, cgroupKey);
        if (!isKubeSliceContainer) {
            cgroupKey = KUBEPODS_KEY;
            isKubeSliceContainer = checkCgroupFile(CGROUP_FILE_PATH, cgroupKey);
        }
        return isKubeSliceContainer;
    }


    /*
     Below function identifies the HOSTNAME of the POD|Container
     through reading HOSTNAME_FILE_PATH
     */
    static String readHostname() {
        // The value keeps the trailing newline that readFileContent adds. A missing file yields ""
        // rather than null.
        String hostName = null;
        try {
            hostName = ContainerDiscovery.readFileContent(HOSTNAME_FILE_PATH);
        } catch (DiscoveryException de) {
            hostName = null;
        }
        return hostName;
    }

    /*
    Below function identifies the K8s namespace associated with
    given container through reading K8S_NAMESPACE_FILE_PATH
     */
    static String readKubernetesNamespace() {
        // As with the hostname, the result carries a trailing newline and is "" when the file is
        // absent, which is the usual case outside Kubernetes.
        String k8sNamespace = null;
        try {
            k8sNamespace = ContainerDiscovery.readFileContent(K8S_NAMESPACE_FILE_PATH);
        } catch (DiscoveryException de) {
            k8sNamespace = null;
        }
        return k8sNamespace;
    }

    /*
    Below function retrieves the container ID through shell commands
     that read /proc/self/cgroup
     */
    static String getContainerId() {
        // Tries three shell pipelines in order and keeps the first non-empty first line. Docker
        // and CRI-O ids are cut out of "docker-<id>.scope" or "crio-<id>.scope" by sed. The third
        // pipeline takes the last "/"-separated field of the first cgroup line. The result is ""
        // when all three print nothing.
        String containerId = "";
        //for Docker environment
        String tempOutPut = null;
        // Example: a line containing "docker-abc123.scope" is reduced by the sed substitution to
        // "abc123".
        tempOutPut = runCommandFirstLine("cat /proc/self/cgroup | grep -o  -e \"docker-.*.scope\" | head -n 1 | sed \"s/docker-\\(.*\\).scope/\\\\1/\""
                , "DOCKER");
        if (tempOutPut.length() == 0) {
            tempOutPut = runCommandFirstLine("cat /proc/self/cgroup | grep -o  -e \"crio-.*.scope\" | head -n 1 | sed \"s/crio-\\(.*\\).scope/\\\\1/\""
                    , "CRI-O");
        }
        if (tempOutPut.length() == 0) {
            // Example: a first cgroup line of "0::/ecs/task/xyz" yields "xyz" through awk's $NF.
            tempOutPut = runCommandFirstLine("cat /proc/self/cgroup  | awk -F\"/\" '{print $NF}' | head -1",
                    "AWS-EKS-ECS");
        }
        if (tempOutPut.length() == 0) {
            // only logged, the result is not used as container ID
            runCommandFirstLine("cat /proc/self/cgroup | head -1", "CONTAINER");
        }
        // tempOutPut is never null here, because runCommandFirstLine returns "" on every empty or
        // failing path.
        containerId = tempOutPut;
        return containerId;
    }

    /**
     * Runs cmd through runShellCommand, logs the output under the given tag both to the agent log
     * and to stdout, and returns the first output line or "". Stderr lines follow stdout lines in
     * that output, so when stdout is empty the first line may be an error message.
     */
    private static String runCommandFirstLine(final String cmd, final String tag) {
        ArrayList out_list = null;
        String ret_string = "";
        try {
            out_list = runShellCommand(cmd);
            AgentLogger.log.info(tag + ":- container ID by using {} & output : {}", cmd, out_list);
            printLog("INFO", tag + ":- cmd : " + cmd + ", outPut :" + out_list);
            if (out_list != null && out_list.size() > 0) {
                ret_string = out_list.get(0).toString();
                if (ret_string == null || ret_string.length() <= 0) {
                    ret_string = "";
                }
            }
        } catch (Exception e) {
            AgentLogger.log.error(tag + ":- Unable to get output for : {}", cmd);
            ret_string = "";
        }
        return ret_string;
    }


    /*
     Below function retrieves the Docker Container IP address
     */
    public static String getDockerContainerIp() {
        // "hostname -i" may print several addresses on one line. Such a line fails the IPv4 match,
        // so the result is "" unless exactly one address is printed.
        String containerIp = "";
        ArrayList outList = null;
        //- run the command
        String cmd = "hostname -i";
        outList = runShellCommand(cmd);
        AgentLogger.log.info("{} DOCKER Container IP by using [{}] , output is {}", LOG_PREFIX, cmd, outList);
        if (outList != null && outList.size() > 0) {
            String tempStr = outList.get(0).toString();
            if (isValidIpv4(tempStr)) { containerIp = tempStr; }
        }
        return containerIp;
    }

    /*
     Below function retrieves the Docker Host IP address
     */
    static String getDockerHostIp() {
        String hostIp = "";
        ArrayList outList = null;
        //- run the command
        String cmd = "/sbin/ip route | awk '/default/ { print $3 }'";
        outList = runShellCommand(cmd);
        AgentLogger.log.info("DOCKER Host IP by using {} & output : {}", cmd, outList);
        if (outList != null && outList.size() > 0) {
            String tempStr = outList.get(0).toString();
            if (isValidIpv4(tempStr)) { hostIp = tempStr; }
        }
        return hostIp;
    }


    /**
     * Runs cmd through /bin/sh -c, so pipes and quoting in cmd are interpreted by the shell. It
     * reads all of stdout and then all of stderr into one list of lines. A failure to start or
     * read is logged and returns whatever lines were collected, possibly an empty list, never
     * null.
     */
    private static ArrayList runShellCommand(String cmd) {
        ArrayList out_list = new ArrayList();
        //- run the command
        Process process = null;
        BufferedReader reader = null;
        BufferedReader eReader = null;
        String line = null;
        OutputStream os = null;
        InputStream is = null;
        InputStream es = null;
        try {
            // Passing an argument array instead of a single string keeps the whole command as one
            // -c argument, rather than having it split on spaces by Runtime.exec.
            String[] cmdarr = new String[]{"/bin/sh", "-c", cmd};
            process = Runtime.getRuntime().exec(cmdarr);

            is = process.getInputStream();
            es = process.getErrorStream();
            os = process.getOutputStream();

            reader = new BufferedReader(new InputStreamReader(is));
            eReader = new BufferedReader(new InputStreamReader(es));
            while ((line = reader.readLine()) != null) { out_list.add(line); }
            while ((line = eReader.readLine()) != null) { out_list.add(line); }
        } catch (Exception cne) {
            AgentLogger.log.warn(" Unable to execute cmd {} in Runtime.getRuntime().exec(), {} ", cmd, cne);
        } finally {
            try {
                // Streams are closed one by one, each in its own try, so a failure on one does not
                // stop the others, and the child process is then destroyed. The process is never
                // waited on.
                if (process != null) {
                    try { is.close(); } catch (Exception e) { is = null; }
                    try { os.close(); } catch (Exception e) { os = null; }
                    try { es.close(); } catch (Exception e) { es = null; }
                    process.destroy();
                }
                if (reader != null) { reader.close(); }
                if (eReader != null) { eReader.close(); }
            } catch (Exception exp) {
                AgentLogger.log.warn("Exception occurred while closing streams & buffers {} - {}", cmd, exp);
            }
        }
        return out_list;
    }

    private static boolean isValidIpv4(String containerIp) {
        try {
            if( containerIp == null ) { return false; }
            java.util.regex.Pattern ptrn = Pattern.compile("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
            java.util.regex.Matcher mtch = ptrn.matcher(containerIp);
            return mtch.matches();
        } catch (DiscoveryException e) {
            return false;
        }
    }


    /**
     * Start a new Discovery Thread in Background, needed for
     * Class Name Discovery - It requires container IP to be discovered
     * <p>
     * //step 0 : Discover Host IP : DOCKER
     * //step 0.1 : Discover Container IP : DOCKER
     *
     * @param task
     */
    static void startDiscoveryThread(final DiscoveryTask task) {
        // The new thread object is not referenced after construction, so this caller cannot wait
        // on it or interrupt it.
        try {
            new ContainerDiscoveryThread(task);
        } catch (DiscoveryException discoveryException) {}
    }

    /**
     * Starts a new Discovery Thread and interrupts it after the given number of loops
     * of 50 milliseconds if the finished flag is still not set
     *
     * @param task
     * @param maxRetries
     */
    static void runDiscoveryWithRetries(final DiscoveryTask task, final int maxRetries) {
        // The loop is a do-while, so even with a maxRetries of 0 or 1 the method sleeps once and
        // checks once. For example, with a maxRetries of 3 it checks after about 50, 100 and 150
        // ms and then interrupts the task if it has not finished. An early return leaves a
        // finished task alone.
        try {
            int retryCounter = 0;
            long sleepMillis = 50L;
            final ContainerDiscoveryThread cdt = new ContainerDiscoveryThread(task);
            do {
                sleepQuietly(sleepMillis);

                if (cdt.isFinished()) {
                    return;
                }
            } while (++retryCounter < maxRetries);

            cdt.interrupt();
        } catch (Exception e) {
            AgentLogger.log.warn("{} - Unable to get details for  {} due to {}", LOG_PREFIX, task.toString(), e);
        }
    }

    /**
     * An interrupt of the calling thread during the sleep is swallowed and the interrupt status is
     * not restored, so polling simply continues.
     */
    private static void sleepQuietly(final long sleepMillis) {
        try {
            Thread.sleep(sleepMillis);
        } catch (Exception ignored) {}
    }

    /**
     * To get the container IP | hostname
     *
     * @api
     * @return
     */
    public static String getContainerIp() {
        // Returns the hostname taken from the JVM name or from the local host lookup in
        // initProcessDetails, not an address read from a network interface.
        try {
            return processDetails.getHostname();
        } catch (DiscoveryException exp) {
            return null;
        }
    }

    /**
     * Returns true if the current JVM is Running
     * in Container Like Docker | CRIO
     *
     * @return
     * @api
     */
    public static boolean isContainerRunning() {
        try {
            // A caller that comes before any discovery thread (the log sub-folder name, which is
            // cached) runs the cgroup probe itself.
            if (!cgroupChecked && !isRunningInDocker()) { isRunningInCrio(); }
            return processDetails.isContainerRunning();
        } catch (DiscoveryException doe) {
            return false;
        }
    }

    /**
     * Builds a default table in which every flag is "false", names are "NONE", ports are "0000"
     * and IPs are the JVM hostname. The same entries are copied into both shared tables, so both
     * start identical. initProcessDetails must run first, because the pid and hostname are read
     * from it.
     */
    private static void initContainerDetails() {
        try {
            ContainerDiscovery.initProcessDetails();
            Hashtable tempDetails = new Hashtable();

            tempDetails.put("IS_STANDALONE", "false");
            tempDetails.put("IS_CONTAINER", "false");
            tempDetails.put("IS_KUBERNETES", "false");
            tempDetails.put("IS_OTHER_TYPES", "false");

            tempDetails.put("CONTAINER_NAME", "NONE");
            tempDetails.put("CONTAINER_ID", "NONE");

            tempDetails.put("CONTAINER_SERVER_NAME", "Java_virtual_machine");

            tempDetails.put("CONTAINER_IP", processDetails.getHostname());
            tempDetails.put("CONTAINER_PORT", "0000");

            tempDetails.put("CONTAINER_SCHEME", "http");
            tempDetails.put("CONTAINER_VERSION", "NONE");
            tempDetails.put("CONTAINER_HOST_NAME", "NONE");
            tempDetails.put("CONTAINER_REQUESTED_IP",  processDetails.getHostname());
            tempDetails.put("CONTAINER_REQUESTED_PORT", "0000");

            tempDetails.put("POD_NAME", "NONE");
            tempDetails.put("POD_NAME_SPACE", "NONE");
            tempDetails.put("POD_IP", processDetails.getHostname());

            tempDetails.put("CONTAINER_PID", processDetails.getPid());

            ContainerDiscovery.containerDetails.putAll(tempDetails);
            ContainerDiscovery.startupDetails.putAll(tempDetails);
        } catch (DiscoveryException exp) {
            return;
        }
    }

    /**
     * Returns the live shared table rather than a copy, so changes made by callers are seen by
     * every other user of this class.
     */
    public static Hashtable getContainerDetails() { return ContainerDiscovery.containerDetails; }

    public static Hashtable getStartupDetails() { return ContainerDiscovery.startupDetails; }

    /**
     * To add/update startup discovered items
     *
     * @param key
     * @param value
     */
    static void putStartupDetail(final String key, final String value) {
        // Hashtable rejects null keys and values, so such pairs are dropped silently instead of
        // throwing.
        if (key != null && value != null) {
            startupDetails.put(key, value);
        }
    }

    /**
     * To get a perticular hashtable item
     *
     * @param key
     * @return
     */
    public static String getStartupDetail(final String key) {
        // A missing key gives "" rather than null, so callers can concatenate or compare the
        // result without a null check.
        String returnValue = (String) startupDetails.get(key);
        returnValue = (returnValue == null) ? "" : returnValue;
        return returnValue;
    }

    /*
     Below function logs the details of Discovery Action that
     user issued to check the agent startup issues
     */
    static void logDiscoveryInfo() {
        // Logged at warn level so that the diagnostic dump still appears when info logging is off.
        // The cgroup contents, system properties and environment are logged, and echoed to stdout,
        // only on non-Windows systems.
        if (AgentLogger.log.isWarnEnabled()) {
            String prefix = "INFO :";
            AgentLogger.log.warn("{} {} PID of this JAVA Process       : {}", prefix, LOG_PREFIX, processDetails.getPid());
            AgentLogger.log.warn("{} {} Current JVM GUID               : {}", prefix, LOG_PREFIX, BtmConfig.getJvmGUID());
            AgentLogger.log.warn("{} {} Current Node ID                : {}", prefix, LOG_PREFIX, BtmConfig2.getNodeId());
            AgentLogger.log.warn("{} {} On-Memory config write enabled : {}", prefix, LOG_PREFIX, BtmConfig2.isMemoryOnlyConfig());
            AgentLogger.log.warn("{} {} Is JVM running on DOCKER       : {}", prefix, LOG_PREFIX, processDetails.isContainerRunning());
            AgentLogger.log.warn("{} {} Acme BTM Log Folder Path         : {}", prefix, LOG_PREFIX, BtmConfig2.getLogHomeWithSubfolder());
            AgentLogger.log.warn("{} {} Application Name | Service Name assigned as : {} ", prefix, LOG_PREFIX, BtmConfig2.getApplicationName());
            AgentLogger.log.warn("{} {} Tier Name | Group Name assigned as         : {} ", prefix, LOG_PREFIX, BtmConfig2.getTierName());
            AgentLogger.log.warn("{} {} Log Clean-Up code         : {} ", prefix, LOG_PREFIX, LogCleaner.getCleanUpCode());
            if (!isWindows) {
                String tempStr = readFileContent(CGROUP_FILE_PATH);
                Properties properties = BtmConfig.getSystemProperties();
                Map envVariables= BtmConfig.getSystemEnvironment();
                AgentLogger.log.warn("{} {}  C-Group Details   : {} ", prefix, LOG_PREFIX, tempStr);
                AgentLogger.log.warn("{} {}  System Properties   : {} ", prefix, LOG_PREFIX, properties);
                AgentLogger.log.warn("{} {}  System Environment Variables   : {} ", prefix, LOG_PREFIX, envVariables);
                ContainerDiscovery.printLog("INFO", " C-Group Details   : " + tempStr);
                ContainerDiscovery.printLog("INFO", " System Properties   : " + properties);
                ContainerDiscovery.printLog("INFO", " System Environment Variables   : " + envVariables);
            }
        }
    }

    /**
     * Prints the message to console with the level and a product prefix,
     * level defaults to INFO
     *
     * @param level
     * @param msg
     */
    static void printLog(final String level, final String msg) {
        // A null or empty level falls back to "INFO". A null message prints nothing.
        String levelTemp = (level == null || level.length() == 0) ? "INFO" : level;
        if (msg != null) {
            System.out.println(new Date() + " " + levelTemp + "  [Acme BTM] - " + msg);
        }
    }

    /**
     * The RuntimeMXBean name is commonly "pid@hostname", so "12345@web-1" gives pid "12345" and
     * hostname "web-1". Without an "@" after the first character, the whole name is taken as the
     * pid and the hostname comes from InetAddress.getLocalHost(). Any failure leaves
     * ProcessDetails unset and is only logged.
     */
    private static void initProcessDetails() {
        try {
            final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            final String jvmName = runtimeMXBean.getName();
            String pid = null;
            String hostname = null;
            if (jvmName != null && jvmName.length() > 0) {
                //first try registered process Name
                int at_index = jvmName.indexOf("@");
                if (at_index > 0) {
                    hostname = jvmName.substring(at_index + 1);
                    pid = jvmName.substring(0, at_index);
                    processDetails.setHostname(hostname);
                    processDetails.setPid(pid);
                }
                //Second Try through host name
                else {
                    final InetAddress inetAddress = InetAddress.getLocalHost();
                    hostname = inetAddress.getHostName();
                    pid = jvmName;
                    processDetails.setHostname(hostname);
                    processDetails.setPid(pid);
                }
            }
        } catch (Exception exp) {
            AgentLogger.log.warn("Exception while getting processDetails ", exp);
        }
    }


    /*
           below function grants full file permission recursively
            to the given path
    */
    static void grantFullPermission(final String nodeNameOrPath) {
        try {
            // the path is single-quoted so the shell treats it as one literal argument
            final String cmd = "chmod -R 777 '" + String.valueOf(nodeNameOrPath).replace("'", "'\\''") + "'";
            final ArrayList output = runShellCommand(cmd);
            AgentLogger.log.info("Granting full file permission to [{}], cmd : {} & output : {}", nodeNameOrPath, cmd, output);
        } catch (Exception e) {
            AgentLogger.log.warn("Unable to change file permission : {}", nodeNameOrPath, e);
        }
    }


    /*
      Function used to merge the discovered Class | Server details
      into the startup discovery details
    */
    public static void updateClassNameDiscoveryDetails() {
        // Does nothing until DiscoveryState reports discovery as done. It then copies the first
        // discovered port, the value from getServerStatus when it is longer than one character,
        // and the values from getServerType and getServerName into startupDetails under
        // CONTAINER_* keys, merging them over existing entries.
        try {
            final Hashtable tempHash = getStartupDetails();
            boolean isDiscovered = false;
            final DiscoveryState discoveryState = DiscoveryState.getInstance();
            boolean setTempVal = discoveryState.isDiscovered();
            if (setTempVal) {
                Hashtable discoveredDetails = new Hashtable();
                ArrayList ports = (ArrayList) discoveryState.getPorts();
                if (ports != null && ports.size() > 0) {
                    discoveredDetails.put("CONTAINER_PORT", ports.get(0));
                    isDiscovered = true;
                }
                String jmxPort = discoveryState.getServerStatus();
                if (jmxPort != null && jmxPort.length() > 1) {
                    discoveredDetails.put("CONTAINER_JMX_PORT", jmxPort);
                }
                String serverName = discoveryState.getServerType();
                String version = discoveryState.getServerName();
                if (serverName != null && serverName.length() > 0) {
                    discoveredDetails.put("CONTAINER_SERVER_NAME", serverName);
                }
                if (version != null && version.length() > 0) {
                    discoveredDetails.put("CONTAINER_SERVER_VERSION_NAME", version);
                }
                //add to startup details
                setTempVal = processDetails.isContainerRunning();
                // DISCOVERED is added only once, and only when startup discovery is enabled and
                // either the JVM is in a container or a port was found.
                if (tempHash != null && !tempHash.containsKey("DISCOVERED")) {
                    if (BtmConfig2.isContainerStartupDiscovery() && setTempVal) {
                        discoveredDetails.put("DISCOVERED", "DISCOVERED");
                    }
                    else if(BtmConfig2.isContainerStartupDiscovery() && isDiscovered){
                        discoveredDetails.put("DISCOVERED", "DISCOVERED");
                    }
                }
                getStartupDetails().putAll(discoveredDetails);
                AgentLogger.log.debug("Startup Discovery Details updated with 'ClassName Discovery Details', updated details - {}", getStartupDetails());
            }
        } catch (Exception e) {
            AgentLogger.log.warn("Unable to store class name discovered data to startup discovery details : ",e);
        }
    }

    /**
     * Returns the current POD name for Kubernetes Environment
     * OR Container name
     *
     * @return
     */
    public static String getContainerName() {
        // Returns the name held by ProcessDetails, or null when reading it throws a
        // DiscoveryException.
        try {
            return processDetails.getContainerName();
        } catch (DiscoveryException doe) {
            return null;
        }
    }

    public static String getProcessId() {
        try {
            return processDetails.getPid();
        } catch (DiscoveryException de) {
            return null;
        }
    }

    /**
     * Returns the Kubernetes flag held by ProcessDetails, or false when reading it throws a
     * DiscoveryException.
     */
    public static boolean isKubernetesEnv() {
        try {
            return processDetails.isKubernetesEnv();
        } catch (DiscoveryException de) {
            return false;
        }
    }

    /**
     * The argument is stored unchanged as the container IP in the shared ProcessDetails.
     */
    public static void setContainerIp(final String containerId){
        try{
            processDetails.setContainerIp(containerId);
        }catch(DiscoveryException doe){
            return;
        }
    }

    /**
     * Fills the request-time discovery details from the first HTTP request (a servlet request,
     * read through reflection) and marks them DISCOVERED, so that they reach the collector as
     * REQUEST_DISCOVERY_DETAILS. Only the first call does anything; it returns true when it
     * recorded the details, and the caller then tags that request's MethodInfo with
     * CONTAINER_NAME = getContainerName().
     */
    public static boolean recordRequestDetails(final Object request) {
        // The compareAndSet lets exactly one caller through, even under concurrent requests. The
        // flag stays true even if reading that request fails, so no later request is tried.
        if (request == null || !requestDetailsTaken.compareAndSet(false, true)) {
            return false;
        }
        try {
            final Hashtable details = new Hashtable();
            details.put("CONTAINER_SCHEME", callGetter(request, "getScheme"));
            details.put("CONTAINER_REQUESTED_IP", callGetter(request, "getServerName"));
            details.put("CONTAINER_REQUESTED_PORT", callGetter(request, "getServerPort"));
            details.put("CONTAINER_HOST_NAME", callGetter(request, "getLocalName"));
            details.put("CONTAINER_PORT", callGetter(request, "getLocalPort"));
            details.put("DISCOVERED", "DISCOVERED");
            // The values are merged into containerDetails, not startupDetails, overwriting the
            // request-related defaults set by initContainerDetails.
            containerDetails.putAll(details);
            AgentLogger.log.info("{} Request discovery details : {}", LOG_PREFIX, containerDetails);
            return true;
        } catch (Exception e) {
            AgentLogger.log.warn("{} Unable to read the request discovery details from {}", LOG_PREFIX, request.getClass(), e);
            return false;
        }
    }

    /**
     * Calls a public no-argument method by name, inherited ones included, and converts its result
     * with String.valueOf. An int port such as 8080 becomes "8080", and a null result becomes the
     * text "null", which keeps the Hashtable put from failing. A missing method or a failed
     * invocation propagates to the caller.
     */
    private static String callGetter(final Object target, final String getter) throws Exception {
        return String.valueOf(target.getClass().getMethod(getter).invoke(target));
    }

}
