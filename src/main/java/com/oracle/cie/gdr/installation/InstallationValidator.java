package com.oracle.cie.gdr.installation;

import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.Collection;
import java.util.Set;

/**
 * Checks a selection before it is installed: every selected feature set belongs to the
 * distribution, and no singleton component would stand in the home beside another version of it.
 */
public class InstallationValidator {

  private InstallationValidator() {
  }

  /**
   * @param home the home installed into, null while it holds no inventory.
   */
  public static void validate(DistributionTarget distribution, Set<FeatureSet> selectedFeatures,
                              ComponentLoader componentLoader, Home home) throws GdrException {
    for (FeatureSet feature : selectedFeatures) {
      if (distribution.getFeatureSet(feature.getName(), feature.getVersion()) == null) {
        throw new GdrException("The selected feature set " + feature + " is not in the distribution " + distribution);
      }
      Collection<Component> components = componentLoader.getComponentsMap().get(feature);
      if (home == null || components == null) {
        continue;
      }
      for (Component component : components) {
        if (component.isSingleton()) {
          for (ComponentReference installed : home.getInstalledComponents()) {
            if (installed.getName().equals(component.getName()) && !installed.getVersion().equals(component.getVersion())) {
              throw new GdrException("The singleton component " + component + " of the feature set " + feature
                                     + " cannot be installed beside version " + installed.getVersion() + " in " + home);
            }
          }
        }
      }
    }
  }
}
