package com.oracle.glcm.patch.auto.topology;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.session.PatchTargetImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Static helpers that build Host, Home, Instance and Topology objects and merge topologies.
 * Nothing here keeps state between calls.
 */
public class TopologyFactory {
  
 /**
  * Reads the "home", "instance", "inventory.pointer.location" and "host" options and hands them to
  * the credential-manager variant. The host option may hold a comma-separated list of hosts.
  */
 public static Topology getBasicTopology(OPatchAutoOptions opatchAutoOptions, CredentialManager cred) 
 throws OPatchAutoException{
    String homeLocation = opatchAutoOptions.getOption("home").getValue();
    String inst = opatchAutoOptions.getOption("instance").getValue();
    String invPtrLoc = opatchAutoOptions.getOption("inventory.pointer.location").getValue();
    String host = opatchAutoOptions.getOption("host").getValue();
    return buildBasicTopology(host, cred, homeLocation, invPtrLoc, inst);
 }
 
  /**
   * Creates and returns a Host object for the given host name and credentials.
   * 
   * @param hostName The name of the host to get.
   * @param username The username to access the host.
   * @param password The password to access the host.
   * @return A new Host.
   */
  public static Host getHost(String hostName, String username, char[] password) throws OPatchAutoException {
    Credential cred = new Credential(username, password);
    return getHost(hostName, cred);
  }

  /**
   * Creates and returns a Host object for the given host name and credential.
   * 
   * @param hostName The name of the host to get.
   * @param cred A credential for accessing the host.
   * @return A new Host.
   */
  public static Host getHost(String hostName, Credential cred) {
    HostImpl host = new HostImpl();

    // A null or blank name returns a HostImpl with no host, port or credential set. The credential
    // is attached only when a name is present.
    if (!StringUtil.isNullOrEmpty(hostName, true)) {
      String[] hostPort = OPatchAutoHelper.parseHostAndPort(hostName);
      host.setHost(hostPort[0]);
      // A null second element means no port was given, so the port is left unset. A non-numeric
      // port makes parseInt throw NumberFormatException.
      if (hostPort[1] != null) {
        host.setPort(Integer.parseInt(hostPort[1]));
      }
      host.setCredential(cred);
    }

    return host;
  }

  /**
   * Creates and returns a Home object for the given home location, inventory pointer location, and
   * host object.
   * 
   * @param homeLocation The home location.
   * @param invPtrLoc The inventory pointer location.
   * @param host The host on which the home is located.
   * @return A new Home.
   */
  public static Home getHome(String homeLocation, String invPtrLoc, Host host) {
    HomeImpl home = new HomeImpl();
    home.setLocation(homeLocation);
    home.setInvPtrLoc(invPtrLoc);
    home.setHost(host);

    return home;
  }

  /**
   * Creates and returns an Instance object for the given instance location and home.
   * 
   * @param location The instance location.
   * @param home The home to which the instance belongs.
   * @return A new Instance.
   */
  public static Instance getInstance(String location, Home home){
    InstanceImpl instance = new InstanceImpl();
    instance.setLocation(location);
    instance.setHome(home);

    return instance;
  }

  /**
   * Creates and returns a Topology object containing the specified hosts.
   * 
   * @param hosts The hosts in the topology.
   * @return A new Topology.
   */
  public static Topology getTopology(Host... hosts) {
    TopologyImpl top = new TopologyImpl();
    // An explicit null array gives an empty topology, the same as calling with no arguments.
    if (hosts != null) {
      for (Host host : hosts) {
        top.addHost(host);
      }
    }
    return top;
  }

  /**
   * Builds the topology model for your patching session based on the supplied hostname,
   * credentials, home, inventory pointer, and instance location.
   * 
   * @param hostName The host name.
   * @param username The username.
   * @param password The password.
   * @param homeLocation The home location.
   * @param invPtrLoc The inventory pointer location.
   * @param instanceLocation The instance location.
   * @return A Topology object of the topology descriptor.
   */
  public static Topology buildBasicTopology(String hostName, String username, char[] password, String homeLocation,
      String invPtrLoc, String instanceLocation) throws OPatchAutoException {
    // The cast holds because getHost always returns a HostImpl.
    HostImpl host = (HostImpl) getHost(hostName, username, password);
    return buildBasicTopology(host, homeLocation, invPtrLoc, instanceLocation);
  }

  /**
   * Builds the topology model for your patching session based on the supplied hosts, home,
   * inventory pointer, and instance location.
   * 
   * @param hostName The host name.
   * @param credentialManager The credential manager.
   * @param homeLocation The home location.
   * @param invPtrLoc The inventory pointer location.
   * @param instanceLocation The instance location.
   * @return A Topology object of the topology descriptor.
   * @throws OPatchAutoException
   */
  public static Topology buildBasicTopology(String hostName, CredentialManager credentialManager,
      String homeLocation, String invPtrLoc, String instanceLocation) throws OPatchAutoException {

    Set<Host> hosts = null;
    HostImpl host = null;

    // Hostname equals "host1, host2, host3"; no hostname means this host
    if (hostName != null && hostName.contains(",")) {
      hosts = new LinkedHashSet<>();
      // String.split drops trailing empty parts, so "h1,h2," yields two names. A leading comma
      // yields an empty name, which becomes a host with nothing set.
      String[] hostsArray = hostName.split(",");

      for (String name : hostsArray) {
        host = (HostImpl) getHost(name.trim(), credentialManager.getCredential(name.trim()));
        hosts.add(host);
      }

      // The multi-host case returns here, and the LinkedHashSet keeps the listing order.
      return buildBasicTopology(hosts, homeLocation, invPtrLoc, instanceLocation);

      // Hostname equals "host1"
    } else {
      host = (HostImpl) getHost(hostName, credentialManager.getCredential(hostName));
    }

    return buildBasicTopology(host, homeLocation, invPtrLoc, instanceLocation);
  }

  /**
   * Build the topology model for a single host.
   * 
   * @see #buildBasicTopology(Set, String, String, String)
   */
  public static Topology buildBasicTopology(Host host, String homeLocation, String invPtrLoc,
      String instanceLocation) {
    // Collections.singleton is immutable, which is fine because the set overload only iterates it.
    return buildBasicTopology(Collections.singleton(host), homeLocation, invPtrLoc,
        instanceLocation);
  }

  /**
   * Builds the topology model based on the supplied hosts, home, inventory pointer, and instance
   * location.
   * 
   * @param hosts The hosts in the topology.
   * @param homeLocation The home location.
   * @param invPtrLoc The inventory pointer location.
   * @param instanceLocation The instance location.
   * @return A Topology object of the topology descriptor.
   */
  public static Topology buildBasicTopology(Set<Host> hosts, String homeLocation, String invPtrLoc,
      String instanceLocation) {
    // Each host gets its own new Home for the same location. The Host objects passed in are
    // changed, not copied, so calling this twice with the same hosts adds homes twice.
    for (Host host : hosts) {
      HomeImpl home = (HomeImpl) getHome(homeLocation, invPtrLoc, host);
      host.addHome(home);
      // An instance is added only when instanceLocation is non-blank.
      if (!StringUtil.isNullOrEmpty(instanceLocation, true)) {
        Instance instance = getInstance(instanceLocation, home);
        home.addInstance(instance);
      }
    }
    return getTopology(hosts.toArray(new Host[hosts.size()]));
  }

  /**
   * Merges two or more topologies together and returns a single topology instance that has the
   * combined target information.
   * 
   * @param topologies The topologies to merge.
   */
  public static Topology mergeTopologies(Collection<Topology> topologies) {
    // A null collection returns an empty topology.
    Topology mergedTopology = getTopology();

    if (topologies != null) {
      // collect all homes and instances
      List<Home> homeCopies = new ArrayList<Home>();
      List<Instance> instancesCopies = new ArrayList<Instance>();

      // maps to keep track of relations
      Map<Host, Set<Home>> hostsToHomes = new LinkedHashMap<Host, Set<Home>>();
      Map<Home, Set<Instance>> homesToInstances = new LinkedHashMap<Home, Set<Instance>>();

      // go over all topologies
      for (Topology topology : topologies) {
        // make sure that a host is created only once when we process a host from a given topology
        Set<Host> topologyHosts = topology.getHosts();
        if (topologyHosts != null) {
          for (Host topologyHost : topologyHosts) {
            // The lookup uses the original host, but the key stored is its shallow copy. Hosts
            // from different topologies are merged only if a copy is equal to its original.
            Set<Home> homes = hostsToHomes.get(topologyHost);
            if (homes == null) {
              Host hostCopy = topologyHost.getShallowCopy();
              homes = new LinkedHashSet<Home>();
              hostsToHomes.put(hostCopy, homes);
            }

            // make sure that home is created only once when we process a home from a given topology
            Set<Home> hostHomes = topologyHost.getHomes();
            if (hostHomes != null) {
              for (Home hostHome : hostHomes) {
                // Homes are keyed across all hosts, and lookup again relies on a copy being equal
                // to its original.
                Set<Instance> instances = homesToInstances.get(hostHome);
                if (instances == null) {
                  Home homeCopy = hostHome.getShallowCopy();
                  homeCopies.add(homeCopy);
                  homes.add(homeCopy);
                  instances = new LinkedHashSet<Instance>();
                  homesToInstances.put(homeCopy, instances);
                } else {
                  // For a home that was already seen, only its product types are merged into the
                  // existing copy. indexOf compares the original against the copies by equals.
                  Home homeCopy = homeCopies.get(homeCopies.indexOf(hostHome));
                  homeCopy.addProductTypes(hostHome.getProductTypes());
                }

                Set<Instance> homeInstances = hostHome.getInstances();
                if (homeInstances != null) {
                  // make sure that an instance is created only once when we process an instance
                  // from a given topology
                  for (Instance homeInstance : homeInstances) {
                    // Instances are deduplicated the same way, through equals between the original
                    // and the stored copies.
                    int index = instancesCopies.indexOf(homeInstance);
                    if (index < 0) {
                      Instance instanceCopy = homeInstance.getShallowCopy();
                      instancesCopies.add(instanceCopy);
                      instances.add(instanceCopy);
                    } else {
                      Instance instanceCopy = instancesCopies.get(index);
                      instanceCopy.addProductTypes(homeInstance.getProductTypes());
                    }
                  }
                }
              }
            }
          }
        }
      }

      // setup up host - home relations
      for (Entry<Host, Set<Home>> hostsToHomesEntry : hostsToHomes.entrySet()) {
        for (Home home : hostsToHomesEntry.getValue()) {
          home.setHost(hostsToHomesEntry.getKey());
        }
        hostsToHomesEntry.getKey().setHomes(hostsToHomesEntry.getValue());
      }
      // setup up home instance relations
      for (Entry<Home, Set<Instance>> homesToInstancesEntry : homesToInstances.entrySet()) {
        for (Instance instance : homesToInstancesEntry.getValue()) {
          instance.setHome(homesToInstancesEntry.getKey());
        }
        homesToInstancesEntry.getKey().setInstances(homesToInstancesEntry.getValue());
      }

      // Hosts come out in the order they were first seen across the topologies.
      mergedTopology.setHosts(hostsToHomes.keySet());
    }
    return mergedTopology;
  }

  /**
   * Returns a Set of PatchTargets to be patched.
   * 
   * @param topology The topology containing the patch targets.
   * @return A Set of PatchTargets to be patched.
   * @throws OPatchAutoException
   */
  public static Set<PatchTarget> getPatchTargets(Topology topology) throws OPatchAutoException {
    // Each home product type gives one target, and each instance product type gives one more. For
    // example, a home with 2 types and an instance with 1 type gives 3 targets. Duplicates
    // collapse by PatchTargetImpl equality, and a null topology gives an empty set.
    Set<PatchTarget> patchTargets = new LinkedHashSet<PatchTarget>();
    if (topology != null) {
      Set<Home> homes = topology.getHomes();

      if (homes != null && !homes.isEmpty()) {
        for (Home home : homes) {
          Set<ProductType> homeProductTypes = home.getProductTypes();
          if (homeProductTypes != null) {
            for (ProductType productType : homeProductTypes) {
              patchTargets.add(new PatchTargetImpl(productType, home));
            }
          }
          Set<Instance> instances = home.getInstances();
          if (instances != null && !instances.isEmpty()) {
            for (Instance instance : instances) {
              Set<ProductType> instanceProductTypes = instance.getProductTypes();
              if (instanceProductTypes != null) {
                for (ProductType productType : instanceProductTypes) {
                  patchTargets.add(new PatchTargetImpl(productType, home, instance));
                }
              }
            }
          }
        }
      }
    }

    return patchTargets;
  }
}
