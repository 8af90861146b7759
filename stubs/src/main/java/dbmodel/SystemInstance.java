/*
 * Stand-in for the system model of the database cluster software: the model of this node, made
 * from the host name and what the JVM knows of the machine, written as XML.
 */
package dbmodel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class SystemInstance {

  private final String _hostName;

  public SystemInstance(String hostName) {
    _hostName = hostName;
  }

  public void writeFile(File file) throws FileNotFoundException {
    try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
      out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      out.println("<system-instance host=\"" + _hostName + "\" os=\"" + System.getProperty("os.name") + "\" arch=\""
          + System.getProperty("os.arch") + "\" user=\"" + System.getProperty("user.name") + "\" processors=\""
          + Runtime.getRuntime().availableProcessors() + "\"/>");
    }
  }
}
