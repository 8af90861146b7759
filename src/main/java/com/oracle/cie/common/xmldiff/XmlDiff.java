package com.oracle.cie.common.xmldiff;

import com.oracle.cie.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The XmlDiff class is responsible for generating an XmlDiffTree from two XmlDiffAspects. The XmlDiffTree is a
 * hierarchical tree representation of the differences between the two XmlDiffAspects. An optionally configured
 * XmlDiffTreeFilter will prevent specific complex- and simple-types from contributing to the XmlDiffTree.
 */
public class XmlDiff
{
  private XmlDiffAspect _baseAspect;
  private XmlDiffAspect _patchedAspect;
  private String        _idKey;
  private XmlDiffTreeFilter _filter;

  private XmlDiffTree _root;

  /**
   * Indicates which key should be used to label elements of a complex type which may be unordered.
   * This key must have unique values and be common to all elements of a complex type which may
   * need to be contrasted.
   */
  static final String ID_KEY = "Id";

  /**
   * Determines the differences between the two provided aspects and returns an XmlDiffTree reflecting the changes.
   * @param aspectOne first aspect to compare
   * @param aspectTwo second aspect to compare
   * @return an XmlDiffTree reflecting the changes
   * @throws XmlDiffException
   */
  public static XmlDiffTree diffAspects(XmlDiffAspect aspectOne, XmlDiffAspect aspectTwo)
    throws XmlDiffException
  {
    return diffAspects(aspectOne, aspectTwo, (XmlDiffTreeFilter)null);
  }

  /**
   * Determines the differences between the two provided aspects and returns an XmlDiffTree reflecting the changes.
   * @param aspectOne
   * @param aspectTwo
   * @param filter an optional filter which ignores changes to specific elements and attributes of the provided
   * aspects. These changes will neither prevent the filtered aspect from being included in the XmlDiffTree nor
   * have an effect on any tree nodes generated.
   * @return an XmlDiffTree reflecting the changes
   * @throws XmlDiffException
   */
  public static XmlDiffTree diffAspects(XmlDiffAspect aspectOne, XmlDiffAspect aspectTwo, XmlDiffTreeFilter filter)
    throws XmlDiffException
  {
    // A null idKey here makes the constructor use ID_KEY.
    XmlDiff xmlDiff = new XmlDiff(aspectOne, aspectTwo, null, filter);
    xmlDiff.executeDiff();
    return xmlDiff.getDiffTree();
  }

  /**
   * Construct an XmlDiff instance prepared to take the diff of the two provided XmlDiffAspects.
   * @param aspectOne the base aspect
   * @param aspectTwo the newer aspect
   * @throws XmlDiffException
   */
  public XmlDiff(XmlDiffAspect aspectOne, XmlDiffAspect aspectTwo)
    throws XmlDiffException
  {
    this(aspectOne, aspectTwo, (String) null);
  }

  /**
   * Construct an XmlDiff instance prepared to take the diff of the two provided XmlDiffAspects.
   * @param aspectOne the base aspect
   * @param aspectTwo the newer aspect
   * @param idKey string indicating the name of the Id attribute. This key must have unique values and
   * be common to all elements of a complex type which may need to compared.
   * @throws XmlDiffException
   */
  public XmlDiff(XmlDiffAspect aspectOne, XmlDiffAspect aspectTwo, String idKey)
    throws XmlDiffException
  {
    this(aspectOne, aspectTwo, idKey, null);
  }

  /**
   * Construct an XmlDiff instance prepared to take the diff of the two provided XmlDiffAspects.
   * @param aspectOne the base aspect
   * @param aspectTwo the newer aspect
   * @param idKey string indicating the name of the Id attribute. This key must have unique values and
   * be common to all elements of a complex type which may need to compared.
   * @param filter an optional filter which ignores changes to specific elements and attributes of the provided
   * aspects. These changes will neither prevent the filtered aspect from being included in the XmlDiffTree nor
   * have an effect on any tree nodes generated.
   * @throws XmlDiffException
   */
  public XmlDiff(XmlDiffAspect aspectOne, XmlDiffAspect aspectTwo, String idKey, XmlDiffTreeFilter filter)
    throws XmlDiffException
  {
    _baseAspect = aspectOne;
    _patchedAspect = aspectTwo;
    // A null id key falls back to ID_KEY, and a null filter becomes a default XmlDiffTreeFilter,
    // so later code calls the filter without null checks.
    _idKey = ((idKey != null) ? idKey : ID_KEY);
    _filter = (filter == null ? new XmlDiffTreeFilter() : filter);

    // Both aspects must be non-null and have the same element name.
    if (!_baseAspect.getElement().equals(_patchedAspect.getElement()))
    {
      throw new XmlDiffException("Cannot diff aspects which do not contain the same element.");
    }
  }

  /**
   * @return the diff tree generated for this object or null if {@link #executeDiff} has not been called.
   */
  public XmlDiffTree getDiffTree()
  {
    return _root;
  }

  public XmlDiffAspect getAspectOne()
  {
    return _baseAspect;
  }

  public XmlDiffAspect getAspectTwo()
  {
    return _patchedAspect;
  }

  /**
   * Generates the differences between two XmlDiffAspects and adds them to the provided node.
   * Complex children are paired by the id attribute when the aspect carries it, otherwise by position.
   * Unmatched children of the first aspect are marked deleted, unmatched children of the second aspect
   * are marked created.
   * @param aspect1 first aspect to compare
   * @param aspect2 second aspect to compare
   * @param node the diff tree generated as the diff traversal moves up the stack
   * @param filter an optional filter which ignores changes to specific elements and attributes of the provided
   * aspects. These changes will neither prevent the filtered aspect from being included in the XmlDiffTree nor
   * have an effect on any tree nodes generated.
   * @param parentFiltered true if the parent node of the provided node is filtered.
   * @throws XmlDiffException
   */
  protected void diffElements(XmlDiffAspect aspect1, XmlDiffAspect aspect2, XmlDiffTree node,
                             XmlDiffTreeFilter filter, boolean parentFiltered)
    throws XmlDiffException
  {

    if (aspect1 == null && aspect2 == null)
    {
      throw new IllegalArgumentException("Both aspects being diffed may not be null.");
    }

    XmlDiffAspect queryAspect = ((aspect1 != null) ? aspect1 : aspect2);

    // For each object in aspect1, check for existence in aspect2.
    // For each matching case:
    //   check simple types for edits with simple type diff
    //   check complex types per tree diff

    Set<String> complexElements = getComplexNames(aspect1, aspect2);

    XmlDiffAspect[] value1, value2;
    for (String element : complexElements)
    {
      value1 = ((aspect1 != null && aspect1.hasComplexName(element)) ? aspect1.getComplexValue(element) : null);
      value2 = ((aspect2 != null && aspect2.hasComplexName(element)) ? aspect2.getComplexValue(element) : null);
      // Names absent on both sides or empty on both are skipped. An empty array against an absent
      // one still runs the loops but adds no nodes.
      if ((value1 == null && value2 == null) || (value1 != null && value1.length == 0 && value2 != null && value2.length == 0)) continue;

      // If an id key is set and the current aspect has that attribute, pair the children by id.
      if (!StringUtil.isNullOrEmpty(_idKey, true) && queryAspect.hasAttributeName(_idKey))
      {

        // Pairing by id depends on whether the parent aspect has the id attribute. Each child of
        // the first aspect must then carry a String id, or XmlDiffException is thrown. An empty id
        // key turns id pairing off.
        Collection<XmlDiffAspect> v1Col = new ArrayList<XmlDiffAspect>();
        Collection<XmlDiffAspect> v2Col = new ArrayList<XmlDiffAspect>();

        if (value1 != null) v1Col.addAll(Arrays.asList(value1));
        if (value2 != null) v2Col.addAll(Arrays.asList(value2));

        for (XmlDiffAspect v1 : v1Col)
        {
          XmlDiffAspect found = null;
          // Get value of object ID.
          String id1 = getStringAttributeValue(v1, _idKey);
          if (id1 == null) { throw new XmlDiffException("Encountered " + v1.getElement() + " type missing ID value: " + v1.getObject()); }

          // Search in aspect 2 for corresponding object that has the same id value.
          for (XmlDiffAspect v2 : v2Col)
          {
            String id2 = getStringAttributeValue(v2, _idKey);
            if (id1.equals(id2))
            {
              found = v2;
              // The match is removed so it cannot pair twice, which leaves only created children
              // in v2Col. The break stops iteration over the collection just modified. With
              // duplicate ids the first match wins.
              v2Col.remove(v2);
              break;
            }
          }

          XmlDiffTree child = new XmlDiffTree(element, id1);
          node.addChild(child);

          if (found != null)
          {
            //Call tree diff on two objects with attributes, simple, and complex children which we assume aligned.
            diffElements(v1, found, child, filter, isComplexTypeFiltered(filter, v1, parentFiltered));
          }
          else if (!isComplexTypeFiltered(filter, v1, parentFiltered))
          {
            // Mark as deleted
            child.setAction(XmlDiffAction.DELETE);
            diffElements(v1, null, child, filter, false);
          }
          else
          {
            // A filtered unmatched child is still added to the tree, but without the DELETE
            // action.
            diffElements(v1, null, child, filter, true);
          }
        }
        if (!v2Col.isEmpty())
        {
          // The remaining objects of the second aspect are created ones.
          for (XmlDiffAspect v2 : v2Col)
          {
            // Filtered created children are not added to the tree at all.
            if (!isComplexTypeFiltered(filter, v2, parentFiltered))
            {
              XmlDiffTree child = new XmlDiffTree(element, getStringAttributeValue(v2, _idKey), XmlDiffAction.CREATE);
              node.addChild(child);
              diffElements(null, v2, child, filter, parentFiltered);
            }
          }
        }
      }
      else
      {
        // Without an identifier the entries are paired by position;
        // excess entries of the first array are marked deleted and
        // excess entries of the second array are marked created.
        //
        int x = 0;
        if (value1 != null && value1.length > 0)
        {
          for (; x < value1.length; x++)
          {
            XmlDiffTree child = new XmlDiffTree(element);
            node.addChild(child);

            if (value2 != null && value2.length > x)
            {
              // same one, make a node
              diffElements(value1[x], value2[x], child, filter, isComplexTypeFiltered(filter, value1[x], parentFiltered));
            }
            else if (!isComplexTypeFiltered(filter, value1[x], parentFiltered))
            {
              //Mark as deleted.
              child.setAction(XmlDiffAction.DELETE);
              diffElements(value1[x], null, child, filter, false);
            }
            else
            {
              diffElements(value1[x], null, child, filter, true);
            }
          }
        }
        // x is shared with the first loop, so this handles only the entries of value2 beyond
        // value1's length, or all of them when value1 is null or empty. For example, 2 base and 4
        // patched entries pair indexes 0 and 1 and create 2 and 3.
        if (value2 != null && value2.length > x)
        {
          for (; x < value2.length; x++)
          {
            if (!isComplexTypeFiltered(filter, value2[x], parentFiltered))
            {
              XmlDiffTree child = new XmlDiffTree(element);
              child.setAction(XmlDiffAction.CREATE);
              node.addChild(child);
              diffElements(null, value2[x], child, filter, parentFiltered);
            }
          }
        }
      }
    }

    diffSimpleTypes(aspect1, aspect2, node, filter, parentFiltered);
    // Passing node.hasChange() lets diffAttributes keep the node MODIFY when its children or
    // simple types changed. With false and no attribute change, diffAttributes resets the action
    // to NONE.
    diffAttributes(aspect1, aspect2, node, filter, parentFiltered, node.hasChange());
  }

  /**
   * @return true if the generated XmlDiffTree has changes, false otherwise.
   * @throws XmlDiffException
   */
  public boolean hasDiffs()
    throws XmlDiffException
  {
    // The diff runs on first use, so calling this before executeDiff is allowed.
    if (getDiffTree() == null)
    {
      executeDiff();
    }
    return getDiffTree().hasChange();
  }

  /**
   * Performs the comparison between the two provided aspects and generates an XmlDiffTree.
   * This method must be called before {@link #getDiffTree()} can be called.
   *
   * @throws XmlDiffException
   */
  public void executeDiff()
    throws XmlDiffException
  {
    // root node
    _root = new XmlDiffTree(_baseAspect.getElement());

    // This recursively diffs the two aspects (each denoting a root)
    diffElements(_baseAspect, _patchedAspect, _root, _filter, isComplexTypeFiltered(_filter, _baseAspect, false));

    // The union-find rebuild runs only when the first pass found a change. Otherwise the
    // first-pass tree is kept as it is.
    if (getDiffTree().hasChange())
    {
      // The resulting root does not contain the difference in a vertical way so a diff tree has to be created.
      DisjointSet sets = new DisjointSet();
      int aspectOneSize = unionFindDisjointSet(sets);

      // Flatten and mark the actions on the set.
      HashSet<DSXmlDiffAspect> diffs = markDiffActions(sets, aspectOneSize);

      // Based on the marked actions, form a diff tree with unique paths.
      _root = createDiffTree(new HashSet<DSXmlDiffAspect>(diffs), sets, aspectOneSize);
    }
  }

  /**
   * Builds the disjoint set of both root aspects and unites the nodes whose transitions match.
   * @param sets - the disjointset to be generated
   * @return the number of nodes of the first aspect
   */
  private int unionFindDisjointSet(DisjointSet sets)
  {
    Stack<AspectPair> stack = new Stack<AspectPair>();

    // Make an entry for base and patched roots.
    int aspectOneSize = 0;
    // The base aspect is added first, so its elements get ids 1 to aspectOneSize in preorder and
    // the patched elements follow. markDiffActions and createDiffTree tell the two sides apart by
    // this id range. The child nodes added to _root here do not reach the result, because
    // executeDiff replaces _root with the tree from createDiffTree.
    sets.makeSet(_baseAspect, null, _root, _filter, isComplexTypeFiltered(_filter, _baseAspect, false));

    aspectOneSize = sets.getSize();

    // The patched side gets no diff tree node, so no tree nodes are built for it.
    sets.makeSet(_patchedAspect, null, null, _filter, isComplexTypeFiltered(_filter, _patchedAspect, false));

    // So the parent of the other root will be this root.
    sets.union(_patchedAspect, _baseAspect);
    stack.push(new AspectPair(_baseAspect, _patchedAspect));

    while (!stack.isEmpty())
    {
      AspectPair current = stack.pop();
      HashSet<String> transitions = sets.getJoinedTransitions(current);

      for (String transition : transitions)
      {
        // Union-Find helper actions
        ArrayList<XmlDiffAspect> transitionsInBase = getTransition(current.x1, transition, sets);
        ArrayList<XmlDiffAspect> transitionsInPatch = getTransition(current.x2, transition, sets);

        // Only transitions present in both the base and the patched side are united
        if (transitionsInBase.size() > 0 && transitionsInPatch.size() > 0)
        {
          // Only the first match on each side is united, but the full lists are pushed so their
          // children are compared as a group. A pair is pushed only when it joined two different
          // sets, so each push follows a real union and the loop ends.
          XmlDiffAspect foundBase = sets.find(transitionsInBase.get(0)).value;
          XmlDiffAspect foundPatch = sets.find(transitionsInPatch.get(0)).value;

          // If the objects were not unioned yet, then union them and push them for further exploration.
          if (foundBase != foundPatch)
          {
            sets.union(foundPatch, foundBase);
            stack.push(new AspectPair(transitionsInBase, transitionsInPatch));
          }
        }
      }
    }
    return aspectOneSize;
  }

  /**
   * Builds the resulting diff tree from the actions marked on the disjoint sets.
   * @param diffs the marked elements still to be placed in the tree
   * @param sets the disjointset
   * @param aspectOneSize number of nodes in the first aspect
   * @return the root of the diff tree
   * @throws XmlDiffException
   * @see #markDiffActions
   */
  private XmlDiffTree createDiffTree(HashSet<DSXmlDiffAspect> diffs, DisjointSet sets, int aspectOneSize)
          throws XmlDiffException
  {
    // This traverses the forest of disjoint sets in order to construct the trimmed tree.
    // The root is based on the sorted unique nodes which are placed in an ArrayList.
    // The stack variable helps us keep the ability to move upwards in the tree as well as
    // to alter the path it traversed.

    ArrayList<DSXmlDiffAspect> tree = new ArrayList<DSXmlDiffAspect>(sets.forest.values());
    // Sorted by id, the first aspectOneSize entries are the base elements in preorder. So each
    // element's parent is already on the stack when the element is reached.
    Collections.sort(tree, new DSXmlDiffAspect());
    XmlDiffTree rootNode = new XmlDiffTree(_baseAspect.getElement());
    Stack<DSXmlDiffAspect> aspectStack = new Stack<DSXmlDiffAspect>();
    Stack<XmlDiffTree> diffTreeStack = new Stack<XmlDiffTree>();
    Map<XmlDiffTree, List<XmlDiffTreeDSPair>> createdNodesMap = new HashMap<XmlDiffTree, List<XmlDiffTreeDSPair>>();

    for (int i = 0; i < aspectOneSize; i++)
    {
      DSXmlDiffAspect node = tree.get(i);
      XmlDiffTree treenode = new XmlDiffTree(node.getValueElement(), node.action);
      XmlDiffAspect aspect = node.value;

      // MODIFY elements and the root are diffed against their paired patched aspect. The rest are
      // diffed against themselves, which records their values as NONE.
      if (node.action.equals(XmlDiffAction.MODIFY) || node.parent == null)
      {
        // We have simple, attribute modifies
        treenode = diffSimpleTypes(aspect, node.modified, treenode, _filter, isComplexTypeFiltered(_filter, aspect, false));
        treenode = diffAttributes(aspect, node.modified, treenode, _filter, isComplexTypeFiltered(_filter, aspect, false),
                                               treenode.getAction().equals(XmlDiffAction.NONE) ? false : true);
      }
      else
      {
        treenode = diffSimpleTypes(aspect, aspect, treenode, _filter, isComplexTypeFiltered(_filter, aspect, false));
        treenode = diffAttributes(aspect, aspect, treenode, _filter, isComplexTypeFiltered(_filter, aspect, false), false);
      }

      // Check if we're in the root node - if not, the current node is a child of the node in the stack
      // For the children case we start popping the stack till we find the top one to be the parent of the current node
      // Each time we pop the stack the created children of the popped node are collected in a map so that they can be
      // inserted at their proper index later.

      if (node.parent == null)
      {
        rootNode = treenode;
        aspectStack.push(node);
        diffTreeStack.push(treenode);
      }
      else
      {
        // This relies on resetValues having restored value to each element's own aspect, so it
        // compares aspects.
        while (!aspectStack.peek().value.equals(node.parent))
        {
          DSXmlDiffAspect parentAspect = aspectStack.pop();
          XmlDiffTree parentNode = diffTreeStack.pop();

          XmlDiffTreeDSPair ch = addCreateNode(parentAspect, diffs, sets, tree);
          while (ch != null)
          {
            List<XmlDiffTreeDSPair> created = createdNodesMap.get(parentNode);
            if (created == null)
            {
              created = new ArrayList<XmlDiffTreeDSPair>();
              createdNodesMap.put(parentNode, created);
            }
            created.add(ch);

            ch = addCreateNode(parentAspect, diffs, sets, tree);
          }
        }

        diffTreeStack.peek().addChild(treenode);
        aspectStack.push(node);
        diffTreeStack.push(treenode);
      }
    }

    // May not have included nodes in proper index order, we must revisittheparents
    for (Map.Entry<XmlDiffTree, List<XmlDiffTreeDSPair>> entry : createdNodesMap.entrySet())
    {
      // Created children go to the index of their aspect in the patched parent's array, and the
      // TreeMap inserts them in ascending index order. A child whose index is not found or is
      // already taken is appended at the end.
      TreeMap<Integer, XmlDiffTreeDSPair> indexMap = new TreeMap<Integer, XmlDiffTreeDSPair>();
      for (XmlDiffTreeDSPair ch : entry.getValue())
      {
        int index = -1;
        DSXmlDiffAspect diff = ch.getDiff();
        // diff.parent is the patched parent, so the index follows the patched order.
        XmlDiffAspect[] children = diff.parent.getComplexValue(diff.getValueElement());
        if (children != null)
        {
          for (int x = 0; x < children.length; x++)
          {
            if (children[x] == diff.value)
            {
              index = x;
              break;
            }
          }
        }
        if (index > -1 && !indexMap.containsKey(index))
        {
          indexMap.put(index, ch);
        }
        else
        {
          // no free index found - just add to the end.
          entry.getKey().addChild(ch.getXmlDiffTree());
        }
      }

      for (Map.Entry<Integer, XmlDiffTreeDSPair> entry2 : indexMap.entrySet())
      {
        entry.getKey().addChild(entry2.getValue().getXmlDiffTree(), entry2.getKey());
      }
    }

    // The created nodes still left in the diffs set are added to the nodes remaining on the stack.
    while (!aspectStack.isEmpty() && !diffs.isEmpty())
    {
      // Created elements that are still unplaced go to the remaining stack entries, innermost
      // first, until none remain.
      DSXmlDiffAspect parentAspect = aspectStack.pop();
      XmlDiffTree parentNode = diffTreeStack.pop();
      XmlDiffTreeDSPair ch = addCreateNode(parentAspect, diffs, sets, tree);
      while (ch != null)
      {
        parentNode.addChild(ch.getXmlDiffTree());
        ch = addCreateNode(parentAspect, diffs, sets, tree);
      }
    }

    return rootNode;
  }

  /**
   * Finds a created element whose parent set is the set of the current aspect and builds its create diff tree,
   * recursively including its created children. Non-create elements met along the way are removed from diffs.
   * @param currentAspect the aspect whose created children are searched
   * @param diffs the marked elements still to be placed in the tree
   * @param sets the disjointset
   * @param tree the values in the disjointset mapped to an ArrayList
   * @return the created node with its element, or null if there is none
   * @throws XmlDiffException
   */
  private XmlDiffTreeDSPair addCreateNode(DSXmlDiffAspect currentAspect, HashSet<DSXmlDiffAspect> diffs, DisjointSet sets,
                                          ArrayList<DSXmlDiffAspect> tree)
          throws XmlDiffException
  {
    Iterator<DSXmlDiffAspect> it = diffs.iterator();
    while (it.hasNext())
    {
      DSXmlDiffAspect diff = it.next();

      DSXmlDiffAspect diffParent = diff.parent != null ? sets.getDSXmlDiffAspect(diff.parent) : null;

      // A root's setid equals its id, and index setid - 1 in the id-sorted list holds the element
      // with that id, so this loop ends at the set root.
      while (diffParent != null && diffParent.setid != diffParent.id)
      {
        diffParent = tree.get(diffParent.setid - 1);
      }

      // Entries that are not CREATE are dropped from diffs as they are met, so later calls scan
      // fewer entries.
      if (diff.action.equals(XmlDiffAction.CREATE))
      {
        if (diffParent != null && diffParent.setid == currentAspect.setid)
        {

          XmlDiffTreeDSPair ch = new XmlDiffTreeDSPair(new XmlDiffTree(diff.getValueElement(), diff.action), diff);
          // A created element lists every non-null attribute and simple value as CREATE, with no
          // old value.
          for (String attribute : diff.value.getAttributeNames())
          {
            Object value = diff.value.getAttributeValue(attribute);
            if (value != null)
            {
              ch.getXmlDiffTree().addAttribute(attribute,
                                               diff.value.getAttributeType(attribute),
                                               null, value, XmlDiffAction.CREATE);
            }
          }

          for (String simpletype : diff.value.getSimpleNames())
          {
            Object value = diff.value.getSimpleValue(simpletype);
            if (value != null)
            {
              ch.getXmlDiffTree().addSimpleType(simpletype,
                                                diff.value.getSimpleType(simpletype),
                                                null, value, XmlDiffAction.CREATE);
            }
          }

          // The element is removed before recursing so it is never placed twice. The nested calls
          // change diffs, so this iterator must not be advanced again, and the method returns
          // right after.
          it.remove();

          XmlDiffTreeDSPair grch = addCreateNode(diff, diffs, sets, tree);
          while (grch != null)
          {
            ch.getXmlDiffTree().addChild(grch.getXmlDiffTree());
            grch = addCreateNode(diff, diffs, sets, tree);
          }

          return ch;
        }
      }
      else
      {
        it.remove();
      }
    }

    return null;
  }

  /**
   * Marks the CREATE, DELETE and MODIFY actions on the elements of the disjoint set and returns the changed elements
   * that are not filtered.
   *
   * @param sets disjointset generated nodes in order to compute the complex diff
   * @param aspectOneSize number of nodes in aspect1
   * @return the changed elements
   * @throws XmlDiffException
   */
  private HashSet<DSXmlDiffAspect> markDiffActions(DisjointSet sets, int aspectOneSize)
    throws XmlDiffException
  {
    HashSet<DSXmlDiffAspect> diffElements = new HashSet<DSXmlDiffAspect>();

    // When the base and patched aspect are the same object there can't be any differences.
    if (_baseAspect == _patchedAspect)
    {
      return diffElements;
    }

    // Per set counter: incremented for leaves of the patched aspect, decremented for leaves of the base aspect.
    int[] setCounts = new int[sets.getSize()];

    // Mark create / delete on the sets of leaf elements
    for (Map.Entry<XmlDiffAspect, DSXmlDiffAspect> entry : sets.forest.entrySet())
    {
      XmlDiffAspect tree = entry.getKey();
      DSXmlDiffAspect treeParent = sets.find(tree);
      XmlDiffAspect parent = treeParent.value;

      if (tree != null && parent != null)
      {
        int leaves = getAspectSize(parent);
        int finalTrees = getAspectSize(tree);

        // Only leaves that belong to a leaf set are counted: both the element and its set root
        // have no non-empty complex children.
        if (leaves == 0 && finalTrees == 0)
        {
          // The setCounts index is the set root's id minus one, which is also its position in the
          // id-sorted list used below.
          int count = treeParent.setid - 1;

          // Element of the patched aspect
          if (entry.getValue().id > aspectOneSize)
          {
            setCounts[count]++;
            if (setCounts[count] >= 0) treeParent.setAction(XmlDiffAction.CREATE);
          }
          // Element of the base aspect
          else
          {
            setCounts[count]--;
            if (setCounts[count] <= 0) treeParent.setAction(XmlDiffAction.DELETE);
          }

          if (setCounts[count] == 0)
          {
            treeParent.setAction(XmlDiffAction.NONE);
          }
        }
      }
    }

    // reset the aspects back to their normal values
    sets.resetValues();
    // Sort the tree by id to start by the root.
    ArrayList<DSXmlDiffAspect> tree = new ArrayList<DSXmlDiffAspect>(sets.forest.values());
    Collections.sort(tree, new DSXmlDiffAspect());
    // After sorting, index 0 is the base root (id 1) and index aspectOneSize is the patched root,
    // so the base root is always diffed against the patched root.
    tree.get(0).modified = tree.get(aspectOneSize).value;

    // Changed elements of the patched aspect, grouped by element name, that may be paired with
    // changed elements of the base aspect as modifications.
    HashMap<String, HashMap<Integer, String>> modified = getModifiedElements(aspectOneSize, setCounts, tree, sets);
    int min, modmin;

    // Pair changed base elements with changed patched elements and set the modify action
    for (int set = 0; set < aspectOneSize; set++)
    {

      // Only base sets with a nonzero count are paired. A candidate must have the same element
      // name and a parent in the same set as this element's parent, or both must be roots.
      if (setCounts[set] != 0)
      {

        DSXmlDiffAspect treeset = tree.get(set);
        min = treeset.trans.length();
        // by default we align with ourselves
        modmin = set;

        HashMap<Integer, String> modifiedMap = modified.get(treeset.getValueElement());
        if (modifiedMap != null)
        {
          for (Map.Entry<Integer, String> mod : modifiedMap.entrySet())
          {
            // only candidates whose parent is in the same set as the parent of the current node are considered
            DSXmlDiffAspect diffParent = sets.getDSXmlDiffAspect(treeset.parent);
            DSXmlDiffAspect modParent = sets.getDSXmlDiffAspect(tree.get(mod.getKey()).parent);

            if (mod.getValue().startsWith(treeset.getValueElement()) &&
                ((diffParent == null && modParent == null) ||
                 (diffParent != null && modParent != null && diffParent.setid == modParent.setid)))
            {
              // we found a mod that matched the type of the node
              // we either have many or one match, if we have many we find the closest by distance
              if (modifiedMap.size() >= 2)
              {
                // With several candidates the one with the smallest edit distance between
                // transitions wins. It must also be below the length of this element's transition,
                // which is where min starts. For example, "A,x=1" against "A,x=2" gives 1.
                int mindistance = stringDistance(treeset.trans, mod.getValue());
                if (min > mindistance)
                {
                  min = mindistance;
                  modmin = mod.getKey();
                }
              }
              // if we have one we check if they have an exact match.
              else
              {
                // A single candidate is always taken. min becomes 0 only on an exact transition
                // match, which turns the pair into NONE instead of MODIFY.
                if (treeset.trans.equals(mod.getValue())) min = 0;
                modmin = mod.getKey();
              }
            }
          }
        }

        if (modmin != set)
        {
          if (min == 0) {
            treeset.setAction(XmlDiffAction.NONE);
            setCounts[set] = 0;
          } else {
            treeset.setAction(XmlDiffAction.MODIFY);
            treeset.modified = tree.get(modmin).value;
            setCounts[set]--;
          }

          // The partner joins this element's set through setid and leaves the candidates, so no
          // other base element can claim it. Its count is cleared so it is not reported as
          // created.
          tree.get(modmin).setid = treeset.id;
          tree.get(modmin).setAction(XmlDiffAction.NONE);
          modifiedMap.remove(modmin);
          if (modifiedMap.isEmpty())
          {
            modified.remove(treeset.getValueElement());
          }
          setCounts[modmin] = 0;
        }
      }
    }

    // Elements with the same id as an already collected changed element are marked as modified.
    for (int set = 0; set < setCounts.length; set++)
    {
      if (setCounts[set] != 0)
      {

        DSXmlDiffAspect treeset = tree.get(set);
        if (treeset.value.hasAttributeName(_idKey))
        {
          String id1 = getStringAttributeValue(tree.get(set).value, _idKey);
          if (!StringUtil.isNullOrEmpty(id1))
          {
            for (DSXmlDiffAspect diffElement : diffElements)
            {
              String id2 = getStringAttributeValue(diffElement.value, _idKey);
              if (id1.equals(id2))
              {
                tree.get(set).setAction(XmlDiffAction.MODIFY);
                sets.getDSXmlDiffAspect(diffElement.value).setAction(XmlDiffAction.MODIFY);
              }
            }
          }
        }
      }
    }

    // Furthermore some elements are filtered and should not appear in the diff tree
    for (int set = 0; set < setCounts.length; set++)
    {
      if (setCounts[set] != 0)
      {
        DSXmlDiffAspect treeset = tree.get(set);
        // Filtered sets are reset to NONE and left out of the result, so createDiffTree never
        // places them.
        if (isAspectFiltered(treeset, sets))
        {
          treeset.setAction(XmlDiffAction.NONE);
        }
        else
        {
          diffElements.add(treeset);
        }
      }
    }

    return diffElements;
  }

  /**
   * Collects the changed elements of the patched aspect, grouped by element name and keyed by their index in the tree.
   * Create actions are propagated to the parents of created elements and delete actions to the parents whose
   * children are all deleted.
   *
   * @param aspectOneSize
   * @param setCounts
   * @param tree
   * @param sets
   * @return the changed elements of the patched aspect mapped to their transitions
   */
  private HashMap<String, HashMap<Integer, String>> getModifiedElements(int aspectOneSize,
      int[] setCounts, ArrayList<DSXmlDiffAspect> tree, DisjointSet sets)
  {
    HashMap<String, HashMap<Integer, String>> modified = new HashMap<String, HashMap<Integer, String>>();

    // Only patched-side sets are collected here, keyed by element name and then by list index,
    // with their transition as value.
    for (int set = aspectOneSize; set < setCounts.length; set++)
    {
      if (setCounts[set] != 0)
      {
        DSXmlDiffAspect treeset = tree.get(set);

        HashMap<Integer, String> modifiedMap = new HashMap<Integer, String>();
        if (modified.get(treeset.getValueElement()) != null)
        {
          modifiedMap = modified.get(treeset.getValueElement());
        }
        modifiedMap.put(set, treeset.trans);
        modified.put(treeset.getValueElement(), modifiedMap);

        if (treeset.action.equals(XmlDiffAction.CREATE))
        {
          // grab the root of the parent's set
          DSXmlDiffAspect currentParent = sets.getDSXmlDiffAspect(treeset.parent);

          // This climbs to the root of the parent's set through setid. A root's setid equals its
          // own id.
          while (currentParent != null && currentParent.setid != currentParent.id)
          {
            currentParent = tree.get(currentParent.setid - 1);
          }

          // mark the parents of the patched aspect as created until an already created one is reached

          while (currentParent != null && currentParent.setid > aspectOneSize + 1 && currentParent.action != XmlDiffAction.CREATE)
          {
            // Parents are marked created only while their set root id is above aspectOneSize + 1,
            // i.e. a patched element other than the patched root. The climb stops at a parent
            // whose set is rooted on the base side or that is already CREATE.
            currentParent.setAction(XmlDiffAction.CREATE);
            HashMap<Integer, String> modifiedParentMap = new HashMap<Integer, String>();
            if (modified.get(currentParent.getValueElement()) != null)
            {
              modifiedParentMap = modified.get(currentParent.getValueElement());
            }
            modifiedParentMap.put(currentParent.setid - 1, currentParent.trans);
            modified.put(currentParent.getValueElement(), modifiedParentMap);
            setCounts[currentParent.id - 1]++;
            currentParent = sets.getDSXmlDiffAspect(currentParent.parent);
          }
        }
      }
    }

    // now handle the case where all children of a node are deleted:
    // the delete is propagated up to the parents unless they still have
    // other children.
    for (int set = 0; set < aspectOneSize; set++)
    {
      if (setCounts[set] != 0)
      {
        if (tree.get(set).action.equals(XmlDiffAction.DELETE))
        {
          // The delete climbs towards the root but never marks the root itself, since
          // parent.parent must be non-null. It also stops at a parent that is already DELETE.
          DSXmlDiffAspect currentParent = sets.getDSXmlDiffAspect(tree.get(set).parent);

          boolean allChildrenDeleted = true;
          while (allChildrenDeleted && currentParent != null && currentParent.parent != null &&
                 currentParent.action != XmlDiffAction.DELETE)
          {
            // check if you have any other children other than the ones deleted.
            allChildrenDeleted = true;
            for (String name : currentParent.value.getComplexNames())
            {
              for (XmlDiffAspect child : currentParent.value.getComplexValue(name))
              {
                if (!sets.getDSXmlDiffAspect(child).action.equals(XmlDiffAction.DELETE)) allChildrenDeleted = false;
              }
            }

            // A parent that gains a child in the patched aspect is not deleted.

            if (allChildrenDeleted)
            {
              // A parent whose set also receives a changed patched child is kept, even when all
              // its base children are deleted.
              for (Map.Entry<String, HashMap<Integer, String>> modifiedMap : modified.entrySet())
              {
                for (Map.Entry<Integer, String> mod : modifiedMap.getValue().entrySet())
                {
                  XmlDiffAspect addedParent = tree.get(mod.getKey()).parent;
                  if (sets.getDSXmlDiffAspect(addedParent).setid == currentParent.setid)
                  {
                    allChildrenDeleted = false;
                  }
                }
              }
            }

            if (allChildrenDeleted)
            {
              currentParent.setAction(XmlDiffAction.DELETE);
              setCounts[currentParent.id - 1]--;
              currentParent = sets.getDSXmlDiffAspect(currentParent.parent);
            }
          }
        }
      }
    }
    return modified;
  }

  /**
   * Returns true if the rules of the filter apply to the aspect or any of its parents, else returns false.
   * @param aspect
   * @param sets
   * @return true if the filter applies to the aspect, false otherwise
   */
  private boolean isAspectFiltered(DSXmlDiffAspect aspect, DisjointSet sets)
  {
    boolean filtered = false;

    if (_filter.hasExcludeRules() || _filter.hasIncludeRules())
    {

      // Exclude rules are checked on the aspect and on every ancestor.
      if (_filter.hasExcludeRules())
      {
        // Check the hierarchy for values that would match the filter.
        DSXmlDiffAspect parent = aspect;
        while (!filtered && parent != null)
        {
          if (_filter.excludeComplexElement(parent.value))
          {
            filtered = true;
          }
          parent = sets.getDSXmlDiffAspect(parent.parent);
        }
      }

      // Include rules only undo an exclusion: if the aspect or any descendant matches one, the
      // aspect stays in the diff. With include rules alone, nothing is filtered here.
      if (_filter.hasIncludeRules())
      {
        // Check the children for all values that would match the filter.
        Stack<DSXmlDiffAspect> children = new Stack<DSXmlDiffAspect>();
        children.push(aspect);
        while (filtered && !children.isEmpty())
        {
          DSXmlDiffAspect child = children.pop();
          if (_filter.includeComplexElement(child.value))
          {
            filtered = false;
            break;
          }
          for (String simple : child.value.getSimpleNames())
          {
            Object simpleValues = child.value.getSimpleValue(simple);
            if (_filter.includeSimpleElement(simple, simpleValues))
            {
              filtered = false;
              break;
            }
          }
          for (String complex : child.value.getComplexNames())
          {
            XmlDiffAspect[] complexValue = child.value.getComplexValue(complex);
            for (XmlDiffAspect compl : complexValue)
            {
              DSXmlDiffAspect c = sets.getDSXmlDiffAspect(compl);
              children.push(c);
            }
          }
        }
      }
    }

    return filtered;
  }

  /**
   * @param aspect
   * @return the number of complex names of the aspect that have at least one value
   */
  private int getAspectSize(XmlDiffAspect aspect)
  {
    // A result of 0 marks a leaf, one with no complex name that has at least one value.
    int aspectSize = 0;
    for (String com1 : aspect.getComplexNames())
    {
      if (aspect.getComplexValue(com1).length > 0) aspectSize++;
    }
    return aspectSize;
  }


  /**
   * calculate the levenshtein distance between both the strings.
   * Returns the difference of the lengths instead if the cost matrix
   * would exceed 1000000 cells.
   * @param s0
   * @param s1
   * @return the distance between the strings
   */
  private int stringDistance(String s0, String s1)
  {

    // Levenshtein distance with two rolling rows, so memory grows only with s0. For example,
    // "kitten" and "sitting" give 3.
    if (s0.equals(s1))
    {
      return 0;
    }
    int len0 = s0.length() + 1;
    // Each row has one extra cell for the empty prefix. Above 1000000 cells only |len0 - len1| is
    // returned; for strings of 1500 and 999 characters, in either order, that is 1501 - 1000 = 501.
    int len1 = s1.length() + 1;

    // for very long strings only the length difference is returned
    if (len0 * len1 > 1000000) return Math.abs(len0 - len1);

    // the array of distances
    int[] cost = new int[len0];
    int[] newcost = new int[len0];

    // initial cost of skipping prefix in String s0
    for (int i = 0; i < len0; i++)
      cost[i] = i;

    // dynamicaly computing the array of distances

    // transformation cost for each letter in s1
    for (int j = 1; j < len1; j++)
    {
      // initial cost of skipping prefix in String s1
      newcost[0] = j;

      // transformation cost for each letter in s0
      for (int i = 1; i < len0; i++)
      {
        // matching current letters in both strings
        int match = (s0.charAt(i - 1) == s1.charAt(j - 1)) ? 0 : 1;

        // computing cost for each transformation
        int cost_replace = cost[i - 1] + match;
        int cost_insert = cost[i] + 1;
        int cost_delete = newcost[i - 1] + 1;

        // keep minimum cost
        newcost[i] = Math.min(Math.min(cost_insert, cost_delete), cost_replace);
      }

      // swap cost/newcost arrays
      int[] swap = cost;
      // After the swap, cost holds the row just computed, so the result is read from cost.
      cost = newcost;
      newcost = swap;
    }

    // the distance is the cost for transforming all letters in both strings
    return cost[len0 - 1];
  }

  /**
   * Gets a list of elements which match the given transition.
   * @param tree list of elements to search through
   * @param transition a transition string
   * @param sets the disjointset
   * @return a list of elements which match the given transition
   */
  private ArrayList<XmlDiffAspect> getTransition(ArrayList<XmlDiffAspect> tree,
                                        String transition,
                                        DisjointSet sets)
  {
    ArrayList<XmlDiffAspect> result = new ArrayList<XmlDiffAspect>();

    if (tree != null)
    {
      for (XmlDiffAspect t : tree)
      {
        // the element name is the part of the transition before the
        // first comma; look through the children of that name
        String trans = transition.contains(",") ? transition.split(",")[0] :
                       transition;
        // The part of a transition before the first comma is the element name, e.g. "Server" from
        // "Server,Id=s1". Only children under that name whose own transition equals the full
        // string are returned.
        for (XmlDiffAspect val : t.getComplexValue(trans))
        {
          if (sets.getDSXmlDiffAspect(val).trans.equals(transition))
          {
            result.add(val);
          }
        }
      }
    }
    return result;
  }

  /**
   * @param aspect1 one of the aspects to compare
   * @param aspect2 one of the aspects to compare
   * @return a set of names of the complex elements for all provided XmlDiffAspects
   */
  protected Set<String> getComplexNames(XmlDiffAspect aspect1, XmlDiffAspect aspect2)
  {
    // The LinkedHashSet keeps the first aspect's names first, in their order, and drops
    // duplicates, so the diff order is stable.
    Set<String> names = new LinkedHashSet<String>();

    String[] aspectNames1 = ((aspect1 != null) ? aspect1.getComplexNames() : null);
    String[] aspectNames2 = ((aspect2 != null) ? aspect2.getComplexNames() : null);

    if (aspectNames1 != null && aspectNames1.length > 0)
    {
      names.addAll(Arrays.asList(aspectNames1));
    }
    if (aspectNames2 != null && aspectNames2.length > 0)
    {
      names.addAll(Arrays.asList(aspectNames2));
    }

    return names;
  }

  /**
   * @param filter
   * @param element
   * @param value
   * @param parentFiltered
   * @return true if the named simpleElement or simpleValue should be excluded from consideration in the diff.
   * If this filter has include rules, an excluded simpleValue may still contribute to the diff if a parent of this object
   * has already passed the filter.
   */
  private static boolean isSimpleTypeFiltered(XmlDiffTreeFilter filter, String element, Object value, boolean parentFiltered)
  {
    // Same rule as for complex types: include rules apply under a filtered parent, exclude rules
    // otherwise.
    return (parentFiltered && !filter.includeSimpleElement(element, value)) ||
      (!parentFiltered && filter.excludeSimpleElement(element, value));
  }

  /**
   * @param filter
   * @param aspect
   * @param parentFiltered
   * @return true if the complexElement should be excluded from consideration in the diff.
   * If this filter has include rules, an excluded complexElement may still contribute to the diff if a parent of this
   * element has already passed the filter.
   * @see XmlDiffAspect#getElement()
   */
  private static boolean isComplexTypeFiltered(XmlDiffTreeFilter filter, XmlDiffAspect aspect, boolean parentFiltered)
  {
    // Under a filtered parent, a complex element stays filtered unless an include rule matches it.
    // Under an unfiltered parent, it is filtered only when an exclude rule matches.
    return (parentFiltered && !filter.includeComplexElement(aspect)) ||
      (!parentFiltered && filter.excludeComplexElement(aspect));
  }

  /**
   * @param aspect the aspect to query the given attribute off of
   * @param attributeName the name of the attribute to return the value of
   * @return string value of this attribute or null if the attribute is not present.
   * @throws XmlDiffException if the value of this attribute is not of type java.lang.String.
   */
  private String getStringAttributeValue(XmlDiffAspect aspect, String attributeName)
    throws XmlDiffException
  {
    Object value = aspect.getAttributeValue(attributeName);
    if (value != null)
    {
      // Only String values are accepted; any other type throws XmlDiffException instead of being
      // converted.
      if (value instanceof String)
      {
        return ((String)value);
      }
      else
      {
        throw new XmlDiffException("The value for attribute " + attributeName + " was not of type String for aspect " +
                                   aspect);
      }
    }

    return null;
  }

  /**
   * Performs a diff on the simple types between two XmlDiffAspects and adds the results to the provided node.
   * @param aspect1 first aspect to diff
   * @param aspect2 second aspect to diff
   * @param node the XmlDiffTree to add the simple type results to
   * @param filter an optional filter which ignores changes to specific elements and attributes of the provided
   * aspects. These changes will neither prevent the filtered aspect from being included in the XmlDiffTree nor
   * have an effect on any tree nodes generated.
   * @param parentFiltered true if the parent node of the provided node is filtered.
   * @return the updated node
   * @throws XmlDiffException
   */
  protected XmlDiffTree diffSimpleTypes(XmlDiffAspect aspect1, XmlDiffAspect aspect2, XmlDiffTree node,
                                               XmlDiffTreeFilter filter, boolean parentFiltered)
    throws XmlDiffException
  {
    if (aspect1 == null && aspect2 == null)
    {
      throw new IllegalArgumentException("Both aspects being diffed may not be null.");
    }

    XmlDiffAspect queryAspect = ((aspect1 != null) ? aspect1 : aspect2);
    Set<String> simpleElements = getSimpleNames(aspect1, aspect2);

    Object value1, value2;
    boolean hasChanges = false;

    for (String element : simpleElements)
    {
      value1 = ((aspect1 != null && aspect1.hasSimpleName(element)) ? aspect1.getSimpleValue(element) : null);
      value2 = ((aspect2 != null && aspect2.hasSimpleName(element)) ? aspect2.getSimpleValue(element) : null);

      if (value1 == null && value2 == null) continue;

      if (value1 != null)
      {
        // Filtered or equal values are recorded as NONE, with the first value on both sides.
        if (isSimpleTypeFiltered(filter, element, value1, parentFiltered) ||
            (value2 != null && valuesEqual(value1, value2)))
        {
          node.addSimpleType(element, queryAspect.getSimpleType(element), value1, value1, XmlDiffAction.NONE);
        }
        else if (value2 != null && !node.getAction().isDelete())
        {
          // Inside a node marked DELETE, a changed value is recorded as DELETE rather than MODIFY.
          node.addSimpleType(element, queryAspect.getSimpleType(element), value1, value2, XmlDiffAction.MODIFY);
          hasChanges = true;
        }
        else
        {
          node.addSimpleType(element, queryAspect.getSimpleType(element), value1, value2, XmlDiffAction.DELETE);
          hasChanges = true;
        }
      }
      else if (!isSimpleTypeFiltered(filter, element, value2, parentFiltered))
      {
        // A created value that is filtered is left out entirely.
        node.addSimpleType(element, queryAspect.getSimpleType(element), value1, value2, XmlDiffAction.CREATE);
        hasChanges = true;
      }
    }

    // Without simple changes, any action except DELETE is reset to NONE. Later changes must
    // therefore be passed on, as diffAttributes does with hasChanges.
    if (hasChanges)
    {
      if (node.getAction().equals(XmlDiffAction.NONE))
      {
        node.setAction(XmlDiffAction.MODIFY);
      }
    }
    else if (!node.getAction().equals(XmlDiffAction.DELETE))
    {
      node.setAction(XmlDiffAction.NONE);
    }

    return node;
  }

  /**
   * @param aspect1 one of the aspects to be diffed
   * @param aspect2 one of the aspects to be diffed
   * @return a set of names of the simple elements for the provided XmlDiffAspects
   *
   * @see XmlDiffAspect#getSimpleNames()
   */
  protected Set<String> getSimpleNames(XmlDiffAspect aspect1, XmlDiffAspect aspect2)
  {
    Set<String> names = new LinkedHashSet<String>();

    String[] aspectNames1 = ((aspect1 != null) ? aspect1.getSimpleNames() : null);
    String[] aspectNames2 = ((aspect2 != null) ? aspect2.getSimpleNames() : null);

    if (aspectNames1 != null && aspectNames1.length > 0)
    {
      names.addAll(Arrays.asList(aspectNames1));
    }
    if (aspectNames2 != null && aspectNames2.length > 0)
    {
      names.addAll(Arrays.asList(aspectNames2));
    }
    return names;
  }

  /**
   * Performs a diff on the attributes between two XmlDiffAspects and adds the results to the provided node.
   * @param aspect1 first aspect to diff
   * @param aspect2 second aspect to diff
   * @param node the XmlDiffTree to add the attribute results to
   * @param filter an optional filter which ignores changes to specific elements and attributes of the provided
   * aspects. These changes will neither prevent the filtered aspect from being included in the XmlDiffTree nor
   * have an effect on any tree nodes generated.
   * @param parentFiltered true if the parent node of the provided node is filtered.
   * @param hasChanges true if the this node already has known changes.
   * @return the updated node
   * @throws XmlDiffException
   */
  protected XmlDiffTree diffAttributes(XmlDiffAspect aspect1, XmlDiffAspect aspect2, XmlDiffTree node,
                                              XmlDiffTreeFilter filter, boolean parentFiltered, boolean hasChanges)
    throws XmlDiffException
  {
    if (aspect1 == null && aspect2 == null)
    {
      throw new IllegalArgumentException("Both aspects being diffed may not be null.");
    }

    XmlDiffAspect queryAspect = ((aspect1 != null) ? aspect1 : aspect2);
    Set<String> attributes = getAttributeNames(aspect1, aspect2);

    Object value1, value2;
    for (String attrib : attributes)
    {
      value1 = ((aspect1 != null && aspect1.hasAttributeName(attrib)) ? aspect1.getAttributeValue(attrib) : null);
      value2 = ((aspect2 != null && aspect2.hasAttributeName(attrib)) ? aspect2.getAttributeValue(attrib) : null);

      if (value1 == null && value2 == null) continue;

      XmlDiffAction action = XmlDiffAction.NONE;

      // Under a filtered parent, or for an excluded attribute, the attribute is recorded as NONE
      // with the first value on both sides.
      if (!parentFiltered && (filter == null || !filter.excludeAttribute(aspect1 != null ? aspect1 : aspect2, attrib)))
      {
        // In a deleted node every unfiltered attribute is recorded as DELETE, whatever the values.
        if (node.getAction() == XmlDiffAction.DELETE)
        {
          action = XmlDiffAction.DELETE;
          hasChanges = true;
        }
        else if (value1 == null)
        {
          action = XmlDiffAction.CREATE;
          hasChanges = true;
        }
        else if (value2 == null)
        {
          action = XmlDiffAction.DELETE;
          hasChanges = true;
        }
        else if (!valuesEqual(value1, value2))
        {
          action = XmlDiffAction.MODIFY;
          hasChanges = true;
        }

        node.addAttribute(attrib, queryAspect.getAttributeType(attrib), value1, value2, action);
      }
      else
      {
        node.addAttribute(attrib, queryAspect.getAttributeType(attrib), value1, value1, action);
      }
    }

    // hasChanges may already be true from the caller, so a node with earlier changes turns from
    // NONE to MODIFY even when no attribute differs.
    if (hasChanges)
    {
      if (node.getAction().equals(XmlDiffAction.NONE))
      {
        node.setAction(XmlDiffAction.MODIFY);
      }
    }
    else if (!node.getAction().equals(XmlDiffAction.DELETE))
    {
      node.setAction(XmlDiffAction.NONE);
    }

    return node;
  }

  /**
   * @param aspect1 one of the aspects to diff
   * @param aspect2 one of the aspects to diff
   * @return a set of names of the attributes for the provided XmlDiffAspects
   * @see XmlDiffAspect#getAttributeNames()
   */
  protected Set<String> getAttributeNames(XmlDiffAspect aspect1, XmlDiffAspect aspect2)
  {
    Set<String> names = new LinkedHashSet<String>();

    String[] aspectNames1 = ((aspect1 != null) ? aspect1.getAttributeNames() : null);
    String[] aspectNames2 = ((aspect2 != null) ? aspect2.getAttributeNames() : null);

    if (aspectNames1 != null && aspectNames1.length > 0)
    {
      names.addAll(Arrays.asList(aspectNames1));
    }
    if (aspectNames2 != null && aspectNames2.length > 0)
    {
      names.addAll(Arrays.asList(aspectNames2));
    }

    return names;
  }

  /**
   * Returns true if the provided values are equal. Calendars are compared by time, arrays element by element,
   * all other values by their equals() method.
   * @param value1 one of the values to examine
   * @param value2 the other value to examine
   * @return true if the values are equal, false otherwise
   */
  protected static boolean valuesEqual(Object value1, Object value2)
  {
    // Neither value may be null; the callers here check that first. Calendars of either class are
    // compared by their instant, so the same moment in two time zones counts as equal.
    if ((value1 instanceof XMLGregorianCalendar || value1 instanceof GregorianCalendar) &&
        (value2 instanceof XMLGregorianCalendar || value2 instanceof GregorianCalendar))
    {

      GregorianCalendar v1 = value1 instanceof XMLGregorianCalendar ? ((XMLGregorianCalendar)value1).toGregorianCalendar() : (GregorianCalendar)value1;
      GregorianCalendar v2 = value2 instanceof XMLGregorianCalendar ? ((XMLGregorianCalendar)value2).toGregorianCalendar() : (GregorianCalendar)value2;

      return (v1.compareTo(v2) == 0);
    }
    else if (value1.getClass().isArray() && value2.getClass().isArray())
    {
      // Both arrays must have a reference component type for this cast. Elements are compared
      // recursively, so nested calendars follow the calendar rule.
      Object[] valueArray1 = (Object[])value1;
      Object[] valueArray2 = (Object[])value2;
      if (valueArray1.length != valueArray2.length)
      {
        return false;
      }
      for (int i = 0; i < valueArray1.length; i++)
      {
        if (!valuesEqual(valueArray1[i], valueArray2[i]))
        {
          return false;
        }
      }
      return true;
    }
    else
    {
      return value1.equals(value2);
    }
  }

  /**
   * Keeps a built create node together with its disjoint set element, so its index in the patched
   * parent can be looked up after placement.
   */
  class XmlDiffTreeDSPair
  {
    XmlDiffTree _xmlDiffTree;
    DSXmlDiffAspect _diff;

    public XmlDiffTreeDSPair(XmlDiffTree xmlDiffTree, DSXmlDiffAspect diff)
    {
      _xmlDiffTree = xmlDiffTree;
      _diff = diff;
    }

    public XmlDiffTree getXmlDiffTree()
    {
      return _xmlDiffTree;
    }

    public DSXmlDiffAspect getDiff()
    {
      return _diff;
    }
  }

  // Element of the disjoint set; as a comparator it orders elements by their id, i.e. the order in which they were added
  private static class DSXmlDiffAspect implements Comparator<DSXmlDiffAspect>
  {
    // rank used by the union operation
    int rank;
    // Id signifies the unique id of each element
    int id;
    // setid signifies the id of the root of the set this element was joined to
    int setid;
    XmlDiffAspect parent;
    XmlDiffAspect value;
    XmlDiffAction action;
    /**
     * trans is fixed when the element is created and does not change on union.
     */
    String trans;
    /**
     * The patched aspect this element is diffed against, set for the base root and for MODIFY
     * pairs.
     */
    XmlDiffAspect modified;

    public DSXmlDiffAspect()
    {
      super();
    }

    public DSXmlDiffAspect(XmlDiffAspect xmlDiffAspect, XmlDiffAspect parentXmlDiffAspect, int rank, int id,
                           XmlDiffTreeFilter filter, boolean parentFiltered)
    {
      this.value = xmlDiffAspect;
      this.parent = parentXmlDiffAspect;
      this.rank = rank;
      this.id = id;
      this.setid = id;
      action = XmlDiffAction.NONE;
      trans = DisjointSet.trans(xmlDiffAspect, filter, parentFiltered);
    }

    // provide a string representation of the object and it's set
    public String toString()
    {
      String toString = "";
      toString += id + ":" + setid + "-" + action;
      return toString;
    }

    /**
     * Compares its two DSXmlDiffAspect for order.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.<p>
     *
     *
     * In the foregoing description, the notation
     * <tt>sgn(</tt><i>expression</i><tt>)</tt> designates the mathematical
     * <i>signum</i> function, which is defined to return one of <tt>-1</tt>,
     * <tt>0</tt>, or <tt>1</tt> according to whether the value of
     * <i>expression</i> is negative, zero or positive.<p>
     *
     * The implementor must ensure that <tt>sgn(compare(x, y)) ==
     * -sgn(compare(y, x))</tt> for all <tt>x</tt> and <tt>y</tt>.  (This
     * implies that <tt>compare(x, y)</tt> must throw an exception if and only
     * if <tt>compare(y, x)</tt> throws an exception.)<p>
     *
     * The implementor must also ensure that the relation is transitive:
     * <tt>((compare(x, y)>0) && (compare(y, z)>0))</tt> implies
     * <tt>compare(x, z)>0</tt>.<p>
     *
     * Finally, the implementer must ensure that <tt>compare(x, y)==0</tt>
     * implies that <tt>sgn(compare(x, z))==sgn(compare(y, z))</tt> for all
     * <tt>z</tt>.<p>
     *
     * It is generally the case, but <i>not</i> strictly required that
     * <tt>(compare(x, y)==0) == (x.equals(y))</tt>.  Generally speaking, any
     * comparator that violates this condition should clearly indicate this
     * fact.  The recommended language is "Note: this comparator imposes
     * orderings that are inconsistent with equals."
     *
     * @param o1 the first DSXmlDiffAspect to be compared.
     * @param o2 the second DSXmlDiffAspect to be compared.
     * @return a negative integer, zero, or a positive integer as the
     * 	       first argument is less than, equal to, or greater than the
     *  	       second.
     * @throws NullPointerException if the arguments are null.
     */

    public int compare(DSXmlDiffAspect o1, DSXmlDiffAspect o2)
    {
      // Ensures the elements are ordered according to which one were found first in the first tree
      // so they can be sorted
      return (new Integer(o1.id).compareTo(o2.id));
    }

    public String getValueElement()
    {
      return this.value.getElement();
    }

    public void setAction(XmlDiffAction action)
    {
      this.action = action;
    }
  }

  private static class DisjointSet
  {
    // Maps each aspect to its element of the disjoint set
    private final HashMap<XmlDiffAspect, DSXmlDiffAspect> forest;
    // The HashSet containing all the transitions for the ds element
    private final HashMap<XmlDiffAspect, HashSet<String>> transitions;

    DisjointSet()
    {
      super();
      forest = new HashMap<XmlDiffAspect, DSXmlDiffAspect>();
      transitions = new HashMap<XmlDiffAspect, HashSet<String>>();
    }

    public String toString()
    {
      return forest.toString();
    }

    public int getSize()
    {
      return forest.size();
    }

    public HashSet<String> getJoinedTransitions(AspectPair current)
    {
      HashSet<String> trans = new HashSet<String>();
      for (XmlDiffAspect x1 : current.x1)
      {
        trans.addAll(transitions.get(x1));
      }

      for (XmlDiffAspect x2 : current.x2)
      {
        trans.addAll(transitions.get(x2));
      }
      return trans;
    }

    /**
     * Finds the element representing the set of the given aspect, compressing the path on the way.
     * @param instance the aspect to look up
     * @return the element of the set the aspect belongs to
     */
    public DSXmlDiffAspect find(XmlDiffAspect instance)
    {
      DSXmlDiffAspect tree = forest.get(instance);

      // During union-find the value field of each element serves as its parent pointer, and an
      // element is a set root when its value is its own key. find follows these pointers,
      // shortening the chain by one step per level, and returns the root element. resetValues must
      // run before value is read as the element's own aspect again.
      if (instance != null && tree != null && instance != tree.value && !instance.equals(tree.value))
      {
        // Point the entry to the value of its parent and continue from there.
        tree.value = forest.get(tree.value).value;
        tree = find(tree.value);
      }

      return tree;
    }

    /**
     * Unites x1 with x2
     * @param x1
     * @param x2
     */
    public void union(XmlDiffAspect x1, XmlDiffAspect x2)
    {
      XmlDiffAspect setX1 = find(x1).value;
      XmlDiffAspect setX2 = find(x2).value;

      if (setX1 != setX2)
      {
        DSXmlDiffAspect nodeX1 = forest.get(setX1);
        DSXmlDiffAspect nodeX2 = forest.get(setX2);
        if (nodeX1.rank > nodeX2.rank)
        {
          // The root of the lower-ranked set is pointed at x1 itself rather than at its root, and
          // find still reaches the root through x1. setid holds the id of the surviving root, and
          // other code reads that element at index setid - 1 of the id-sorted list.
          nodeX2.value = x1;
          // we set the setid of the connected tree to be the setid of the root
          nodeX2.setid = nodeX1.id;
          if (nodeX2.rank == nodeX1.rank) nodeX2.rank++;
        }
        else
        {
          // When ranks are equal, the root of x1's set is attached under x2. So union(patched,
          // base) on two fresh roots keeps the base element as the representative.
          nodeX1.value = x2;
          // we set the setid of the connected tree to be the setid of the root
          nodeX1.setid = nodeX2.id;
          if (nodeX1.rank == nodeX2.rank) nodeX1.rank++;
        }
      }
    }

    /**
     * Creates the disjoint set elements for the aspect and, recursively, for all of its complex children,
     * recording the transitions of each aspect's children.
     * @param aspect the aspect to create
     * @param parentAspect the parent of the aspect, or null for a root
     * @param node the diff tree node of the aspect; child nodes are added to it if it is not null
     * @param filter the filter used for the transition strings
     * @param parentFiltered true if the parent is filtered
     * @return the element that was created, or null if the aspect is null
     */
    public DSXmlDiffAspect makeSet(XmlDiffAspect aspect, XmlDiffAspect parentAspect, XmlDiffTree node,
                                   XmlDiffTreeFilter filter, boolean parentFiltered)
    {
      if (aspect != null)
      {
        // Ids start at 1 and follow the forest size, so they are contiguous and assigned in
        // preorder, and a parent always gets a smaller id than its children. After sorting by id,
        // the element with id n sits at index n - 1.
        DSXmlDiffAspect dsSet = new DSXmlDiffAspect(aspect, parentAspect, 0, this.forest.size() + 1, filter, parentFiltered);
        forest.put(aspect, dsSet);

        HashSet<String> transChildren = new HashSet<String>();
        for (String complexElement : aspect.getComplexNames())
        {
          XmlDiffAspect[] elements = aspect.getComplexValue(complexElement);
          for (XmlDiffAspect element : elements)
          {
            XmlDiffTree child = new XmlDiffTree(element.getElement());
            if (node != null)
            {
              node.addChild(child);
            }
            DSXmlDiffAspect chSet = makeSet(element, aspect, child, filter, parentFiltered);
            transChildren.add(chSet.trans);
          }
        }
        // Each aspect maps to the transition strings of its direct complex children, without
        // duplicates. unionFindDisjointSet matches children by these strings.
        transitions.put(aspect, transChildren);

        return dsSet;
      }
      return null;
    }

    /**
     * Produces the transition string of an xmlDiffAspect: its element name followed by its sorted attributes and
     * its sorted, unfiltered simple values.
     *
     * @param aspect to produce the transition for
     * @return the transition
     */
    public static String trans(XmlDiffAspect aspect, XmlDiffTreeFilter filter, boolean parentFiltered)
    {
      // Example: element Server with attribute Id=s1 and simple value Port=7001 yields
      // "Server,Id=s1,Port=7001". Names are sorted so that equal content always yields the same
      // string. A String[] value {b,a} under Tags is appended as "Tags={,a,b}".
      StringBuffer trans = new StringBuffer();
      trans.append(aspect.getElement());

      String[] attributes = aspect.getAttributeNames();
      String[] values = aspect.getSimpleNames();
      Arrays.sort(attributes);
      Arrays.sort(values);
      for (String attribute : attributes)
      {
        trans.append(",");
        trans.append(attribute);
        trans.append("=");
        trans.append(aspect.getAttributeValue(attribute));
      }
      for (String value : values)
      {
        if (!isSimpleTypeFiltered(filter, value, aspect.getSimpleValue(value), parentFiltered))
        {
          trans.append(",");
          trans.append(value);
          trans.append("=");
          Object simpleVal = aspect.getSimpleValue(value);
          if (simpleVal instanceof String[])
          {
            // The returned array is sorted in place before it is appended.
            String[] simpleValues = (String[])simpleVal;
            // sort each array entry so we can know that it produces the same
            // trans always
            Arrays.sort(simpleValues);
            trans.append("{");
            for (String val : simpleValues)
            {
              trans.append(",");
              trans.append(val);
            }
            trans.append("}");
          }
          else
          {
            trans.append(simpleVal);
          }
        }
      }

      return trans.toString();
    }

    public void resetValues()
    {
      for (Map.Entry<XmlDiffAspect, DSXmlDiffAspect> entry : forest.entrySet())
      {
        entry.getValue().value = entry.getKey();
      }
    }

    public DSXmlDiffAspect getDSXmlDiffAspect(XmlDiffAspect aspect)
    {
      return forest.get(aspect);
    }
  }

  /**
   * Base-side aspects in x1 and patched-side aspects in x2, explored together by the union-find
   * loop.
   */
  private class AspectPair
  {
    ArrayList<XmlDiffAspect> x1;
    ArrayList<XmlDiffAspect> x2;

    public AspectPair(XmlDiffAspect x1, XmlDiffAspect x2)
    {

      this.x1 = new ArrayList<XmlDiffAspect>();
      this.x1.add(x1);
      this.x2 = new ArrayList<XmlDiffAspect>();
      this.x2.add(x2);
    }

    public AspectPair(ArrayList<XmlDiffAspect> x1, ArrayList<XmlDiffAspect> x2)
    {

      this.x1 = x1;
      this.x2 = x2;
    }

    public String toString()
    {
      String res = "{";
      res += x1;
      res += ",";
      res += x2;
      res += "}";

      return res;
    }
  }
}
