/*
 * Builds topologies from parsed options and from explicit hosts, merges them, and looks up host
 * credentials from a CredentialManager filled by hand or from a PKCS12 wallet file. Patch targets
 * are counted only after product types are added to each home and instance. Merging is checked to
 * join topologies that share a host and home, and to keep back links from instances to the merged
 * home.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TopologyAndCredentialTest
{
  @TempDir Path _dir;

  @Test
  void buildsHostsWithTheirCredentialsHomesInstancesAndOneTargetPerProductType() throws Exception
  {
    OPatchAutoOptions options = new OPatchAutoOptions();
    // The host list is split on commas with blanks trimmed, and h2:2222 yields host h2 with port
    // 2222.
    options.parse(new String[] { "-host", "h1, h2:2222", "-oh", "/u01/home", "-instance", "/u01/domain" }, 0);
    CredentialManager credentials = new CredentialManager();
    // Keyed by host:port, so it matches h2 only and h1 is left without a username.
    credentials.addCredential("h2:2222", "oracle", "pw".toCharArray());
    Topology topology = TopologyFactory.getBasicTopology(options, credentials);

    // Hosts are expected in the order given on the command line.
    List<Host> hosts = new ArrayList<Host>(topology.getHosts());
    assertEquals("h1", hosts.get(0).getHost());
    assertNull(hosts.get(0).getPort());
    assertNull(hosts.get(0).getUsername());
    assertEquals("h2", hosts.get(1).getHost());
    assertEquals(2222, hosts.get(1).getPort());
    assertEquals("oracle", hosts.get(1).getUsername());
    assertEquals("pw", hosts.get(1).getPassword());

    Set<ProductType> types = Set.of(ProductSupportManager.getDefaultProductType());
    for (Home home : topology.getHomes())
    {
      home.addProductTypes(types);
      home.getInstances().forEach(i -> i.addProductTypes(types));
    }
    Set<PatchTarget> targets = TopologyFactory.getPatchTargets(topology);
    // Two hosts, each with one home and one instance, make four targets, two of them homes.
    assertEquals(4, targets.size());
    assertEquals(2, targets.stream().filter(PatchTarget::isHome).count());
  }

  @Test
  void mergesTopologiesByHostHomeAndInstance()
  {
    Topology first = TopologyFactory.buildBasicTopology(TopologyFactory.getHost("h1", (Credential) null), "/a", null, "/a/d");
    Topology second = TopologyFactory.buildBasicTopology(Set.of(TopologyFactory.getHost("h1", (Credential) null)), "/a", null, "/a/e");
    Topology third = TopologyFactory.buildBasicTopology(TopologyFactory.getHost("h2", (Credential) null), "/a", null, null);
    // first and second share host h1 and home /a, so they merge into one home holding instances d
    // and e; third adds h2, giving two hosts and two homes.
    Topology merged = TopologyFactory.mergeTopologies(List.of(first, second, third));
    assertEquals(2, merged.getHosts().size());
    assertEquals(2, merged.getHomes().size());
    Home h1Home = merged.getHosts().iterator().next().getHomes().iterator().next();
    assertEquals(2, h1Home.getInstances().size());
    // The instance's home link must point at the merged home object itself.
    assertSame(h1Home, h1Home.getInstances().iterator().next().getHome());
  }

  @Test
  void findsCredentialsInAWalletAndInTheCacheAndRefusesAWrongWalletPassword() throws Exception
  {
    KeyStore store = KeyStore.getInstance("PKCS12");
    // load(null, null) starts an empty key store.
    store.load(null, null);
    char[] password = "walletpw".toCharArray();
    for (String[] secret : new String[][] { { "username", "oracle" }, { "password", "s3cret" } })
    {
      // Each secret is a secret-key entry whose alias names host, connection type and field; the
      // AES label only types the raw UTF-8 bytes.
      store.setEntry("oracle.127.0.0.1:ssh." + secret[0], new KeyStore.SecretKeyEntry(new SecretKeySpec(
          secret[1].getBytes(StandardCharsets.UTF_8), "AES")), new KeyStore.PasswordProtection(password));
    }
    try (OutputStream out = Files.newOutputStream(_dir.resolve("ewallet.p12")))
    {
      store.store(out, password);
    }
    CredentialManager manager = new CredentialManager();
    manager.setWallet(_dir.toFile(), "walletpw".toCharArray());
    // With no type given the lookup matches the ssh aliases; asking for telnet finds nothing and
    // gives null.
    Credential credential = manager.getCredential("127.0.0.1");
    assertEquals("oracle", credential.getUsername());
    assertArrayEquals("s3cret".toCharArray(), credential.getPassword());
    assertNull(manager.getCredential("127.0.0.1", "telnet"));
    // Credentials added by hand are found alongside the wallet's.
    manager.addCredential("h9", "u", "p".toCharArray());
    assertEquals("u", manager.getCredential("h9").getUsername());

    // A fresh manager given the wrong wallet password must fail with code 68083.
    OPatchAutoException e = assertThrows(OPatchAutoException.class,
        () -> new CredentialManager().setWallet(_dir.toFile(), "wrong".toCharArray()));
    assertTrue(e.getMessage().startsWith("OPATCHAUTO-68083: "), e.getMessage());
  }
}
