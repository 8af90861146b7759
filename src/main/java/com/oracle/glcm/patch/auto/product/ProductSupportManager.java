package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The product supports of a run, loaded as services of ProductSupport through the plug-in class
 * loader, with the options of the run.
 */
public class ProductSupportManager {

  private static final ProductType DEFAULT_PRODUCT_TYPE = new ProductType("default");

  private final OPatchAutoOptions _options;
  private final List<ProductSupport> _productSupports = new ArrayList<ProductSupport>();

  public ProductSupportManager(OPatchAutoOptions options) {
    _options = options;
    for (ProductSupport productSupport : ServiceLoader.load(ProductSupport.class, OPatchAutoHelper.getPluginClassLoader())) {
      for (String bundle : productSupport.getResourceBundles()) {
        ResourceBundleManager.manageBundle(OPatchAutoHelper.BUNDLE_GROUP, bundle);
      }
      _productSupports.add(productSupport);
    }
  }

  public static ProductType getDefaultProductType() {
    return DEFAULT_PRODUCT_TYPE;
  }

  public OPatchAutoOptions getOptions() {
    return _options;
  }

  public List<ProductSupport> getProductSupports() {
    return _productSupports;
  }

  /**
   * @return the product support of the target's product type, which copies and images its home.
   */
  public ProductSupport getHomeCloningProductSupport(PatchTarget patchTarget) {
    for (ProductSupport productSupport : _productSupports) {
      if (productSupport.getProductTypes().contains(patchTarget.getProductType())) {
        return productSupport;
      }
    }
    return null;
  }

  /**
   * @return a new instance of each action of the product supports for the command, after it has
   *         updated the options.
   */
  public List<PatchAction> getPatchActions(OPatchAutoCommand command) throws OPatchAutoException {
    List<PatchAction> actions = new ArrayList<PatchAction>();
    for (ProductSupport productSupport : _productSupports) {
      for (Class<? extends PatchAction> actionClass : productSupport.getPatchActions(command, _options)) {
        PatchAction action = createPatchAction(actionClass.getName());
        action.updateOptions(_options, action.getGoals());
        actions.add(action);
      }
    }
    return actions;
  }

  public PatchAction createPatchAction(String className) throws OPatchAutoException {
    try {
      return (PatchAction) Class.forName(className, true, OPatchAutoHelper.getPluginClassLoader())
          .getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new OPatchAutoException("68009", e, className);
    }
  }
}
