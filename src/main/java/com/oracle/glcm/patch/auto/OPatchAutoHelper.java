package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.util.PublishedMessage;
import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.remote.RemoteConnectionManager;

import java.io.Console;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Shared helpers of a patching run: messages, console, host names, remote connections and the
 * location of the tool.
 */
public class OPatchAutoHelper {

  /** The bundle group every patching bundle is registered under. */
  public static final String BUNDLE_GROUP = "opatchauto";
  /** The folder of the tool's scripts, relative to a home. */
  public static final String OPATCHAUTO_BIN_PATH = "opatchauto/bin";
  /** The folder of a run's temporary files on a remote host, relative to a home. */
  public static final String OPATCHAUTO_TMP_DIR_NAME = "opatchauto-tmp";
  /** Marks the report messages that an "action" run writes for the host that started it. */
  public static final String OPATCHAUTO_REMOTE_MESSAGE_INDICATOR = "OPATCHAUTO_REMOTE";

  private static RemoteConnectionManager _remoteConnectionManager;

  static {
    ResourceBundleManager.manageBundle(BUNDLE_GROUP, "resources/opatchauto/messages");
    ResourceBundleManager.manageBundle(BUNDLE_GROUP, "resources/opatchauto/opatchauto");
    ResourceBundleManager.setPrefix(BUNDLE_GROUP, "OPATCHAUTO");
  }

  public static String getLocalizedString(String key, Object... args) {
    String text = ResourceBundleManager.getString(BUNDLE_GROUP, key);
    if (text == null) {
      return key;
    }
    return args.length > 0 ? MessageFormat.format(text, args) : text;
  }

  /**
   * @return the published message of the id with its arguments, or the given text itself when it
   *         is no message id.
   */
  public static String getPublishedMessage(String idOrMessage, Object... args) {
    String text = idOrMessage == null ? null : ResourceBundleManager.getString(BUNDLE_GROUP, idOrMessage);
    if (text == null) {
      return idOrMessage;
    }
    PublishedMessage message = new PublishedMessage(ResourceBundleManager.getPrefix(BUNDLE_GROUP), idOrMessage,
        PublishedMessage.Type.ERROR, null, text, null, null);
    message.setParams(args);
    return message.getMessageText();
  }

  /**
   * @return the password typed on the console, or null when there is no console.
   */
  public static char[] getPasswordFromConsole(String prompt) {
    Console console = System.console();
    return console == null ? null : console.readPassword("%s ", prompt);
  }

  /**
   * @return the host as given, its canonical name and its addresses, in that order.
   */
  public static Set<String> getHostAddresses(String host) throws OPatchAutoException {
    Set<String> addresses = new LinkedHashSet<String>();
    try {
      addresses.add(host);
      for (InetAddress address : InetAddress.getAllByName(host)) {
        addresses.add(address.getCanonicalHostName());
        addresses.add(address.getHostAddress());
      }
    } catch (UnknownHostException e) {
      throw new OPatchAutoException("68004", e, host);
    }
    return addresses;
  }

  public static String getOPatchAutoHost() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return InetAddress.getLoopbackAddress().getHostName();
    }
  }

  public static synchronized RemoteConnectionManager getRemoteConnectionManager() {
    if (_remoteConnectionManager == null) {
      _remoteConnectionManager = new RemoteConnectionManager();
    }
    return _remoteConnectionManager;
  }

  public static String getCurrentDateTimeStamp() {
    return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date());
  }

  /**
   * @return the class loader of the product supports and their actions.
   */
  public static ClassLoader getPluginClassLoader() {
    return OPatchAutoHelper.class.getClassLoader();
  }

  /**
   * @return {host, port}; the port is null when "host:port" names none.
   */
  public static String[] parseHostAndPort(String hostAndPort) {
    String value = hostAndPort.trim();
    int colon = value.lastIndexOf(':');
    if (colon < 0 || colon != value.indexOf(':')) {
      return new String[] { value, null };
    }
    return new String[] { value.substring(0, colon), value.substring(colon + 1) };
  }

  /**
   * @return the home the tool runs from (system property OPatchAuto.HOME), or the working folder.
   */
  public static String getOPatchAutoHome() {
    return System.getProperty("OPatchAuto.HOME", System.getProperty("user.dir"));
  }
}
