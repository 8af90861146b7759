package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.common.util.reporting.Receiver;
import com.oracle.cie.common.util.reporting.ReceiverTypes;
import com.oracle.cie.common.util.reporting.Receiving;
import com.oracle.cie.common.util.reporting.RecipientAdapter;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.common.util.reporting.messages.Message;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.tracking.PatchTracking;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runnable runner that is used to execute the patchActionExecutor command on a remote host.
 *
 */
public class RemotePatchActionRunner
    implements  PatchActionRunner
{
    private static final Logger _logger = Logger.getLogger(RemotePatchActionRunner.class.getName());

    // *****************
    // CLASS INSTANCE DATA
    // *****************
    private PatchAction _patchAction;
    private Set<PatchTarget> _patchTargets;
    private Host _host;
    private boolean _isRequiredCheck;
    private boolean _parallel;
    private Map<PatchTarget, PatchActionResult> _patchActionResults;

    // *****************
    // CONSTRUCTORS
    // *****************
    public RemotePatchActionRunner(PatchAction patchAction, Set<PatchTarget> patchTargets, Host host, boolean isRequiredCheck,
                                   boolean parallel)
    {
        // Insertion order is kept so results come back in the order they were added; this map is
        // the one getPatchActionResults hands out.
        _patchActionResults = new LinkedHashMap<PatchTarget, PatchActionResult>();
        _patchAction = patchAction;
        _patchTargets = patchTargets;
        _host = host;
        _isRequiredCheck = isRequiredCheck;
        _parallel = parallel;
    }

    // *****************
    // CLASS METHODS
    // *****************
    public Map<PatchTarget, PatchActionResult> getPatchActionResults()
    {
        // Returns the live map that run() fills, so read it only after run() has finished.
        return _patchActionResults;
    }

    /**
     * Never throws: any Throwable becomes a failed PatchActionResult for every target, or is only
     * logged when there are no targets.
     */
    public void run()
    {
        try
        {
            _logger.info("Remote patch action runner executing" + (_isRequiredCheck ? " is required check for " : " ")  + "patch action " + _patchAction + " on patch targets " + _patchTargets);

            if (_patchTargets != null && !_patchTargets.isEmpty())
            {
                if (!_isRequiredCheck)
                {
                    // Called with null results before execution, and again with the real results
                    // once execution has finished.
                    PatchTracking.updateActions(_patchAction, _patchTargets, null);
                }

                // Steps:
                // Step 1: Create the temp directory using the location on the host from one of the patch targets (remember all patch targets are on the same home)
                // Step 2: Prepare the remote execution host for patch actions to execute
                // Step 3: Serialize the container object over to the host
                // Step 4: Execute the command remotely
                // Step 5: Read the results list when finished and populate the map
                // Step 6: Remove the temp directory

                // If the action requested out of place patching then we need to make a copy of the home
                // and set up the tmp home location under that copy.

                if (_logger.isLoggable(Level.FINE))
                {
                    _logger.fine("Obtaining remote connection handler for host " + _host);
                }

                RemoteConnectionHandler handler = OPatchAutoHelper.getRemoteConnectionManager().getRemoteConnectionHandler(_host);

                if (_logger.isLoggable(Level.FINE))
                {
                    _logger.fine("Obtained remote connection handler [" + handler.getClass() + "] for host " + _host);
                }

                // Every script path built below uses this suffix, so Windows hosts run .cmd
                // scripts and all others run .sh scripts.
                String scriptExt = handler.isWindows() ? ".cmd" : ".sh";

                // get the home location for the first patch target (guaranteed to have at least 1 due to the check above
                Home home = _patchTargets.iterator().next().getHome(true);
                String homeLocation = home.getLocation();
                // Backslashes become "/" so the "/" joins and lastIndexOf("/") below also work for
                // Windows homes.
                homeLocation = homeLocation.replace("\\", "/");

                // Copy the tool to a user writable location using opatchautoCopy
                if (!_isRequiredCheck && _patchAction.isRemoteOutOfPlaceRequired())
                {
                    if (homeLocation.endsWith("/"))
                    {
                       // Strips one trailing slash so the parent is the directory above the home,
                       // e.g. "/u01/app/home/" becomes "/u01/app/home" with parent "/u01/app". The
                       // location must contain a "/", or substring throws and every target fails.
                       homeLocation = homeLocation.substring(0, homeLocation.length()  - 1);
                    }
                    String homeParent = homeLocation.substring(0, homeLocation.lastIndexOf("/"));
                    // The copy sits beside the home, e.g. "/u01/app/opatchauto" plus the
                    // timestamp.
                    String tmpHomeLocation = homeParent + "/opatchauto" + OPatchAutoHelper.getCurrentDateTimeStamp();
                    String command = "\"" + homeLocation + "/" + OPatchAutoHelper.OPATCHAUTO_BIN_PATH + "/" + "opatchautoCopy" + scriptExt + "\" \"" + homeLocation + "\" \"" + tmpHomeLocation + "\"";
                    _logger.info("Executing remote command [" + command + "]");

                    // The output is captured only so it can be logged on success or failure.
                    ByteArrayOutputStream junkOutputStream = new ByteArrayOutputStream();
                    try
                    {
                        handler.exec(command, junkOutputStream, home.getRemoteExecEnvVars());
                    }
                    catch (RemoteConnectionException e) {
                        _logger.warning("Failure while executing remote command [" + command + "] Output:\n" + "****START REMOTE ACTION OUTPUT****\n" + junkOutputStream.toString() + "\n****END REMOTE ACTION OUTPUT****");
                        // Escapes to the outer catch, which records this failure for every target.
                        throw new OPatchAutoException("68141", e, _host.getHost());
                    }
                    junkOutputStream.flush();
                    junkOutputStream.close();
                    _logger.info("Executed remote command [" + command + "] Output:\n" + "****START REMOTE ACTION OUTPUT****\n" + junkOutputStream.toString() + "\n****END REMOTE ACTION OUTPUT****");

                    // set the new opatchauto dir to be cleaned up when the connection closes.
                    handler.deleteOnClose(tmpHomeLocation);

                    // Change the perms
                    handler.chmod(tmpHomeLocation + "/" + OPatchAutoHelper.OPATCHAUTO_BIN_PATH + "/opatchauto" + scriptExt, 700);
                    // Both scripts in the copy get their permissions set before the action command
                    // runs them from the copy.
                    handler.chmod(tmpHomeLocation + "/" + OPatchAutoHelper.OPATCHAUTO_BIN_PATH + "/opatchautoEnv" + scriptExt, 700);

                    // do the rest of the actions using the new home location
                    homeLocation = tmpHomeLocation;
                }

                // System properties can override the directory name or the whole path. The default
                // path is under homeLocation, which is the copy when out-of-place patching ran
                // above.
                String tempDirName = System.getProperty("remote.temp.dir.name", OPatchAutoHelper.OPATCHAUTO_TMP_DIR_NAME);
                String opatchAutoTmp = System.getProperty("remote.temp.dir.path", homeLocation + "/" +  tempDirName);
                // The host name in the file names keeps hosts apart when they share an overridden
                // path.
                String containerPath = opatchAutoTmp + "/container_" + _host.getHost() + ".ser";
                String resultsPath = opatchAutoTmp + "/results_" + _host.getHost() + ".ser";

                // Serialize the container objects to tmp files:
                PatchActionExecutorContainer container = new PatchActionExecutorContainer();

                container.setTempLocation(opatchAutoTmp);
                container.setGoal(_patchAction.getPatchSession().getCurrentGoal());
                container.setPatchTargets(_patchTargets);
                container.setTopology(_patchAction.getPatchSession().getTopology());
                container.setActionName(_patchAction.getClass().getName());
                container.setAnalyze(_patchAction.getPatchSession().isAnalyze());
                container.setCommand(_patchAction.getPatchSession().getCommand());
                container.setParallel(_parallel);
                container.setRequired(_isRequiredCheck);
                container.setResults(resultsPath);
                container.setOutOfPlacePatchingEnabled(_patchAction.getPatchSession().isOutOfPlacePatchingEnabled());
                container.setCreateImageEnabled(_patchAction.getPatchSession().isCreateImageEnabled());
                container.setApplyImageEnabled(_patchAction.getPatchSession().isApplyImageEnabled());

                // Prepare the host with the root directory
                if (_logger.isLoggable(Level.FINE))
                {
                    _logger.fine("Creating opatchauto tmp directory at " + opatchAutoTmp + " on remote host " + _host);
                }
                // The directory is created only when missing, but chmod and delete-on-close apply
                // to an existing one too.
                if (!handler.exists(opatchAutoTmp))
                {
                    handler.mkdir(opatchAutoTmp);
                }
                handler.chmod(opatchAutoTmp, 700);
                handler.deleteOnClose(opatchAutoTmp);


                // Must run before putObject so that anything the action sets on the container is
                // serialized. Cleanup paths are read later from this local object.
                _patchAction.prepareRemoteActionExecutionHost(handler, container);

                // Serialize the container object at the temp directory location over to the remote host:
                if (_logger.isLoggable(Level.FINE))
                {
                    _logger.fine("Putting container object at " + containerPath + " on remote host " + _host);
                }
                handler.putObject(containerPath, container);
                handler.deleteOnClose(containerPath);

                // Create the command to execute:
                String command = "\"" + homeLocation + "/" + OPatchAutoHelper.OPATCHAUTO_BIN_PATH + "/" + "opatchauto" + scriptExt + "\" " + OPatchAutoCommand.action.name() + " "  + _patchAction.getPatchSession().getOptions().getOption("container").getArg() + " \"" + containerPath + "\"" + " " + _patchAction.getPatchSession().getOptions().getOption(OPatchAutoOptions.LOG_LEVEL_KEY).getCommandLineString();
                _logger.info("Executing" + (_isRequiredCheck ? " is required check " : " ") + "remote command [" + command + "] for targets " + _patchTargets);

                // Output stream that reads and duplicate messages locally:
                PipedInputStream pipedInputStream = new PipedInputStream();
                // The remote command writes into this pipe and the receiver reads it on its own
                // thread. A pipe needs reader and writer on separate threads, or exec blocks once
                // the buffer fills.
                PipedOutputStream pipedOutputStream = new PipedOutputStream(pipedInputStream);
                // Lines carrying the remote message indicator are parsed into messages; any other
                // output goes to the junk stream.
                Receiver receiver = Receiving.addReceiver(ReceiverTypes.jackson, pipedInputStream, OPatchAutoHelper.OPATCHAUTO_REMOTE_MESSAGE_INDICATOR);
                receiver.setKeepStreamOpen(false);
                receiver.addRecipient(new RecipientAdapter()
                {
                    @Override
                    public void received(Message message)
                    {
                        // Prefixes the host, e.g. "<hostA> : text", so reports from parallel hosts
                        // can be told apart.
                        message.setMessage("<" + _host.getHost() + ">" + " : " + message.getMessage());
                        Reporting.report(message);
                    }
                });
                // Collects remote output that is not a parsed message, for logging.
                ByteArrayOutputStream junkOutputStream = new ByteArrayOutputStream();
                receiver.setJunkOutputStream(junkOutputStream);

                try
                {
                    handler.exec(command, pipedOutputStream, home.getRemoteExecEnvVars());
                }
                catch (RemoteConnectionException e) {
                    _logger.warning("Failure while executing" + (_isRequiredCheck ? " is required check " : " ") + " remote command [" + command + "] for targets " + _patchTargets + " Output:\n" + "****START REMOTE ACTION OUTPUT****\n" + junkOutputStream.toString() + "\n****END REMOTE ACTION OUTPUT****");
                    throw new OPatchAutoException("68141", e, _host.getHost());
                }
                finally {
                    // wait a second before stopping in case some of our messages havent been processed yet
                    Thread.sleep(1000);
                    // After a one-second grace period the receiver is stopped and its thread
                    // joined, so every message has been reported and the junk stream is complete
                    // before it is logged below.
                    Receiving.stop(receiver);
                    receiver.getReceiverThread().join();
                }
                // junkOutputStream is only really used when there is an illogical message output by the command execution
                junkOutputStream.flush();
                junkOutputStream.close();
                _logger.info("Executed" + (_isRequiredCheck ? " is required check " : " ") + "remote command [" + command + "] for targets " + _patchTargets + " Output:\n" + "****START REMOTE ACTION OUTPUT****\n" + junkOutputStream.toString() + "\n****END REMOTE ACTION OUTPUT****");
                // Read the results object:
                if (_logger.isLoggable(Level.FINE))
                {
                    _logger.fine("Getting results container object from " + resultsPath + " on remote host " + _host);
                }
                // The results file is written by the remote run. The plugin class loader is passed
                // so result classes loaded by it can be resolved.
                _patchActionResults.putAll(((PatchActionResultsContainer)handler.getObject(resultsPath,  OPatchAutoHelper.getPluginClassLoader())).getResults());

                // Cleanup the container object and any cleanup paths the action registered on the container:
                handler.delete(containerPath, false, true);

                // Only paths added to the local container, i.e. by
                // prepareRemoteActionExecutionHost, are deleted here.
                Set<String> cleanupPaths = container.getCleanupPaths();
                if (cleanupPaths != null)
                {
                    for (String cleanupPath : cleanupPaths)
                    {
                        handler.delete(cleanupPath, true, true);
                    }
                }

            }

            // Only track and call post execute during non required checks.

            if (!_isRequiredCheck)
            {
                PatchTracking.updateActions(_patchAction, _patchTargets, _patchActionResults);
                
                // call postExecute explicitly for each target as some actions just take this as a trigger
                // rather than triggering off of an action that occured with an explicit target.
                for( PatchTarget patchTarget : _patchTargets )
                {
                    // A target with no entry in the results gets null here.
                    _patchAction.postExecute(patchTarget, _patchActionResults.get(patchTarget));
                }
            }
        }
        catch (Throwable e) {

            if (_patchTargets != null)
            {
                for (PatchTarget patchTarget : _patchTargets)
                {
                    // Every target gets the same failure, replacing any result already merged for
                    // it.
                    _patchActionResults.put(patchTarget, new PatchActionResult(e));
                }
            }
            else
            {
                // With no targets there is nowhere to record the failure, so it is only logged.
                _logger.log(Level.SEVERE, "Failure in remote patch action runner while executing" + (_isRequiredCheck ? " is required check for " : " ")  + "patch action " + _patchAction + " on patch targets " + _patchTargets, e);
            }
        }

    }
}
