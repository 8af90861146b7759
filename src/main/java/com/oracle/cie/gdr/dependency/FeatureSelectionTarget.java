/*
 * Builds, from a collection of feature sets, a dependency map that is resolved against that same
 * collection, then a dependency-first order of all of them. A selection by name and version is
 * then completed with everything the chosen sets depend on. It fails if any set pulled in has a
 * dependency that could not be resolved. The ordered selection is read back by filtering the full
 * order, so it keeps dependencies first.
 */
package com.oracle.cie.gdr.dependency;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The feature sets of a distribution ordered so that each comes after the feature sets it depends
 * on, and a selection of them completed with their dependencies.
 */
public class FeatureSelectionTarget
{
    private final List<FeatureSet> _orderedItems = new ArrayList<FeatureSet>();
    /**
     * Each feature set maps to the feature sets of the same collection that its dependency
     * references resolved to.
     */
    private final Map<FeatureSet, Set<FeatureSet>> _dependencies = new LinkedHashMap<FeatureSet, Set<FeatureSet>>();
    /**
     * Holds only the first unresolved reference of each feature set; such a set is kept and
     * ordered, and it fails only when it is selected.
     */
    private final Map<FeatureSet, DependencyRef> _unresolved = new LinkedHashMap<FeatureSet, DependencyRef>();
    /**
     * Replaced as a whole only when a whole setSelection call succeeds.
     */
    private final Set<FeatureSet> _selection = new LinkedHashSet<FeatureSet>();

    FeatureSelectionTarget(Collection<FeatureSet> items) throws GdrException
    {
        FeatureSetHelper helper = FeatureSetHelper.getInstance();
        try
        {
            for (FeatureSet item : items)
            {
                Set<FeatureSet> dependencies = new LinkedHashSet<FeatureSet>();
                for (DependencyRef ref : helper.getFeatureDependencies(item))
                {
                    // A reference that matches none of the given feature sets returns null here;
                    // it is not looked up anywhere else.
                    FeatureSet dependency = helper.getFeatureDependency(ref, items);
                    if (dependency != null)
                    {
                        dependencies.add(dependency);
                    }
                    else if (!_unresolved.containsKey(item))
                    {
                        _unresolved.put(item, ref);
                    }
                }
                _dependencies.put(item, dependencies);
            }
        }
        catch (IOException | DataHandlerException e)
        {
            // Reading the dependency metadata can fail on I/O or data handling; both are rethrown
            // as a GdrException, and nothing is ordered in that case.
            throw new GdrException(e);
        }
        for (FeatureSet item : items)
        {
            // Each root gets a fresh path set; items placed by earlier roots are skipped, so each
            // feature set is ordered once.
            order(item, new LinkedHashSet<FeatureSet>());
        }
    }

    /**
     * Depth-first placement: all dependencies of an item are placed before the item. With A
     * depending on B and B on C, the order is C, B, A.
     */
    private void order(FeatureSet item, Set<FeatureSet> path)
    {
        // An item that is in the path but not yet ordered is still being visited, so reaching it
        // again means a cycle. The cycle is cut there: with A and B depending on each other and A
        // visited first, the order is B, A.
        if (_orderedItems.contains(item) || !path.add(item))
        {
            return;
        }
        for (FeatureSet dependency : _dependencies.get(item))
        {
            order(dependency, path);
        }
        _orderedItems.add(item);
    }

    /**
     * @return all feature sets, dependencies first.
     */
    public List<FeatureSet> getOrderedItems()
    {
        return _orderedItems;
    }

    /**
     * Selects the feature sets referenced (by name and version) and all they depend on.
     *
     * @throws DependencyException if a reference matches no feature set, or a dependency of a
     * selected one is not among them.
     */
    public void setSelection(Collection<? extends Reference> references) throws DependencyException
    {
        Set<FeatureSet> selection = new LinkedHashSet<FeatureSet>();
        for (Reference reference : references)
        {
            FeatureSet match = null;
            for (FeatureSet item : _orderedItems)
            {
                // There is no break, so if several feature sets share a name and version, the last
                // one in the dependency order is chosen.
                if (item.getName().equals(reference.getName()) && item.getVersion().equals(reference.getVersion()))
                {
                    match = item;
                }
            }
            if (match == null)
            {
                throw new DependencyException("The feature set " + reference + " is not available for selection.");
            }
            // The selection is collected in a local set, so a failure on any reference leaves the
            // previous selection unchanged.
            select(match, selection);
        }
        // An empty collection of references clears the selection.
        _selection.clear();
        _selection.addAll(selection);
    }

    /**
     * Adds the item and then, recursively, its dependencies. An item already in the set stops the
     * recursion, which prevents repeated work and endless loops on cycles.
     */
    private void select(FeatureSet item, Set<FeatureSet> selection) throws DependencyException
    {
        if (selection.add(item))
        {
            // Checked only on the first visit of a selected item, so a feature set with an
            // unresolved dependency is harmless unless it is selected directly or through a
            // dependent.
            if (_unresolved.containsKey(item))
            {
                throw new DependencyException("The dependency " + _unresolved.get(item) + " of the feature set "
                    + item + " is not satisfied.");
            }
            for (FeatureSet dependency : _dependencies.get(item))
            {
                select(dependency, selection);
            }
        }
    }

    /**
     * @return the selected feature sets with their dependencies, dependencies first.
     */
    public Collection<FeatureSet> getOrderedSelection()
    {
        List<FeatureSet> selection = new ArrayList<FeatureSet>();
        // Filtering the full order, rather than the selection set, gives the dependency-first
        // order; e.g. selecting only A with the order C, B, A yields C, B, A.
        for (FeatureSet item : _orderedItems)
        {
            if (_selection.contains(item))
            {
                selection.add(item);
            }
        }
        return selection;
    }
}
