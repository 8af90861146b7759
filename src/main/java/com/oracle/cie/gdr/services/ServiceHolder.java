/*
 * Holds the platform, locale and rule evaluation services and an optional namespace for one scope.
 * A child built from a parent shares the parent's platform and locale services but looks up its
 * rule evaluation service by its own namespace. Platform and locale services fall back to defaults
 * on first read; variable resolver and repository services come from calls made on each request.
 */
package com.oracle.cie.gdr.services;

import java.util.Map;
import java.util.Set;

public class ServiceHolder {
    private PlatformService _platformService;
    private LocaleService _localeService;
    private RuleEvaluationService _ruleEvaluationService;
    private String _namespace;
    
    /**
     * Leaves the rule evaluation service and namespace null, so getRuleEvaluationService returns
     * null here.
     */
    public ServiceHolder(){
    }

    public ServiceHolder(Set<Integer> platforms, Set<Integer>locales, Map<String,String>variableMap){
        setPlatformService(PlatformService.getPlatformService(platforms));
        setLocaleService(LocaleService.getLocaleService(locales));
        VariableResolverService.getVariableResolverService(variableMap);
        _ruleEvaluationService = RuleEvaluationService.getRuleEvaluationService();
    }
    
    public ServiceHolder(ServiceHolder parent, String namespace){
        _namespace = namespace;
        // Reading through the parent's getters creates the parent's default services if it had
        // none, so both holders share them.
        _platformService = parent.getPlatformService();
        _localeService = parent.getLocaleService();
        _ruleEvaluationService = RuleEvaluationService.getRuleEvaluationService(namespace);
    }
    
    /**
     * Gets the namespace for this instance.
     * @return the namespace for this instance.
     */
    public String getNamespace(){
        return _namespace;
    }

    /**
     * @return always returns a non-null instance. There is a default instance set
     * and returned if none is provided in {@link #setPlatformService}.
     */
    public PlatformService getPlatformService() {
        // A null passed to setPlatformService is replaced with the default on the next read.
        if (_platformService == null) {
            _platformService = PlatformService.getPlatformService();
        }
        return _platformService;
    }

    /**
     * Sets the platform service to use.
     */
    public void setPlatformService(PlatformService platformService) {
        this._platformService = platformService;
    }

    public LocaleService getLocaleService() {
        if (_localeService == null) {
            _localeService = LocaleService.getLocaleService();
        }

        return _localeService;
    }

    public void setLocaleService(LocaleService localeService) {
        this._localeService = localeService;
    }

    public RuleEvaluationService getRuleEvaluationService() {
        return _ruleEvaluationService;
    }

    public VariableResolverService getVariableResolverService() {
        return VariableResolverService.getVariableResolverService();
    }
    
    /**
     * @return a new RepositoryService instance.
     */
    public RepositoryService getRepositoryService(){
        // Each call builds a fresh instance whose consumed-artifact list starts empty, though its
        // repository list is static and shared.
        return new RepositoryService(getVariableResolverService());
    }
}
