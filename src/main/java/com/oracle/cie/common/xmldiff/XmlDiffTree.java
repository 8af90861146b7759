/*
 * Builds a tree of element-level differences between two documents, where each node records its
 * own action plus attribute and simple-value changes. Callers assemble the tree with the add
 * methods, then save writes it recursively through an IDataHandler under one namespace, and load
 * reads it back the same way. On save, unchanged subtrees are dropped unless a created sibling
 * needs them as a position anchor. Merge folds later trees into the first: children are paired
 * with isSameNode, and values are paired by name.
 */
package com.oracle.cie.common.xmldiff;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.DataHandlerSpi;
import com.oracle.cie.common.dao.IDataHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of the differences between two documents: its element, what happens to it, its attribute
 * and simple value changes (old and new values) and its child nodes. Saved as an .xdiff document.
 */
public class XmlDiffTree
{
  /**
   * Used by both save and load, so a saved file reads back under the same root.
   */
  static final String NAMESPACE = "http://xmlns.oracle.com/cie/xmldiff";
  /**
   * Serves both as the root element name and as the name of every child node, so read can find
   * children recursively under this one name.
   */
  private static final String NODE = "xml-diff";

  final String _element;
  private final String _id;
  /**
   * NONE means unchanged; hasChange and the pruning in write both depend on this.
   */
  XmlDiffAction _action = XmlDiffAction.NONE;
  final List<XmlDiffTree> _children = new ArrayList<XmlDiffTree>();
  final List<Value> _attributes = new ArrayList<Value>();
  final List<Value> _simpleTypes = new ArrayList<Value>();

  /**
   * An attribute or simple value change.
   */
  static class Value
  {
    final String _name;
    Object _old;
    Object _new;
    XmlDiffAction _action;

    Value(String name, Object oldValue, Object newValue, XmlDiffAction action)
    {
      _name = name;
      _old = oldValue;
      _new = newValue;
      _action = action;
    }
  }

  public XmlDiffTree(String element)
  {
    this(element, null, XmlDiffAction.NONE);
  }

  public XmlDiffTree(String element, String id)
  {
    this(element, id, XmlDiffAction.NONE);
  }

  public XmlDiffTree(String element, XmlDiffAction action)
  {
    this(element, null, action);
  }

  public XmlDiffTree(String element, String id, XmlDiffAction action)
  {
    _element = element;
    _id = id;
    _action = action;
  }

  public void addChild(XmlDiffTree child)
  {
    _children.add(child);
  }

  public void addChild(XmlDiffTree child, int index)
  {
    // The index is clamped, so an index past the end appends instead of throwing; for example,
    // with size 2 and index 5 the child goes in at 2.
    _children.add(Math.min(index, _children.size()), child);
  }

  public XmlDiffAction getAction()
  {
    return _action;
  }

  public void setAction(XmlDiffAction action)
  {
    _action = action;
  }

  /**
   * @return true if this node or a descendant is not NONE.
   */
  public boolean hasChange()
  {
    // Depth-first, and it stops at the first changed node; a NONE node with a changed descendant
    // still counts as changed.
    if(_action != XmlDiffAction.NONE)
    {
      return true;
    }
    for(XmlDiffTree child : _children)
    {
      if(child.hasChange())
      {
        return true;
      }
    }
    return false;
  }

  public void addAttribute(String name, Class<?> type, Object oldValue, Object newValue, XmlDiffAction action)
  {
    _attributes.add(new Value(name, oldValue, newValue, action));
  }

  public void addSimpleType(String name, Class<?> type, Object oldValue, Object newValue, XmlDiffAction action)
  {
    _simpleTypes.add(new Value(name, oldValue, newValue, action));
  }

  /**
   * Saves the changed nodes with their ancestors; an unchanged node is kept only as the place of a
   * created sibling of its element.
   */
  public void save(File file) throws DataHandlerException
  {
    IDataHandler root = DataHandlerSpi.getDataHandlerProvider(XmlDiffTree.class.getClassLoader()).create(NAMESPACE, NODE, null);
    write(root);
    root.save(file);
  }

  private void write(IDataHandler node)
  {
    node.setAttributeValue("element", _element);
    node.setAttributeValue("id", _id);
    // read parses this back with XmlDiffAction.valueOf, so the round trip depends on the action
    // being stored as its constant name.
    node.setAttributeValue("action", _action);
    for(Value value : _attributes)
    {
      IDataHandler attribute = node.addComplexValue("attribute");
      attribute.setAttributeValue("name", value._name);
      attribute.setAttributeValue("action", value._action);
      // Attribute values go into XML attributes, while simple values go into child elements
      // through writeTexts, which allows several texts per value.
      attribute.setAttributeValue("old", value._old);
      attribute.setAttributeValue("new", value._new);
    }
    for(Value value : _simpleTypes)
    {
      IDataHandler simple = node.addComplexValue("simple");
      simple.setAttributeValue("name", value._name);
      simple.setAttributeValue("action", value._action);
      writeTexts(simple, "old", value._old);
      writeTexts(simple, "new", value._new);
    }
    // For each created child, the nearest earlier non-created sibling with the same element is
    // marked kept, so the created node keeps its position relative to it. For example, with
    // children [a(NONE), b(NONE), a(CREATE)], the first a is kept and b is dropped.
    Set<XmlDiffTree> kept = new HashSet<XmlDiffTree>();
    for(int i = 0; i < _children.size(); i++)
    {
      XmlDiffTree child = _children.get(i);
      if(child._action == XmlDiffAction.CREATE)
      {
        for(int j = i - 1; j >= 0; j--)
        {
          XmlDiffTree sibling = _children.get(j);
          if(sibling._action != XmlDiffAction.CREATE && sibling._element.equals(child._element))
          {
            kept.add(sibling);
            break;
          }
        }
      }
    }
    for(XmlDiffTree child : _children)
    {
      // An unchanged child is written only when a created sibling marked it as kept.
      if(child.hasChange() || kept.contains(child))
      {
        child.write(node.addComplexValue(NODE));
      }
    }
  }

  private static void writeTexts(IDataHandler simple, String name, Object value)
  {
    if(value != null)
    {
      // An array is written as one element per entry and a single value as one element; null
      // writes nothing, which readTexts turns back into null.
      for(Object text : value instanceof Object[] ? (Object[]) value : new Object[] { value })
      {
        simple.addComplexValue(name).setObject(text);
      }
    }
  }

  public static XmlDiffTree load(File file, ClassLoader classLoader) throws IOException, DataHandlerException
  {
    return read(DataHandlerSpi.getDataHandlerProvider(classLoader).create(NAMESPACE, NODE, file, classLoader));
  }

  private static XmlDiffTree read(IDataHandler node)
  {
    Object id = node.getAttributeValue("id");
    // A missing id stays null rather than becoming the text "null"; element and action get no such
    // check.
    XmlDiffTree tree = new XmlDiffTree(String.valueOf(node.getAttributeValue("element")), id == null ? null : id.toString(),
                                       XmlDiffAction.valueOf(String.valueOf(node.getAttributeValue("action"))));
    for(IDataHandler attribute : node.getComplexValue("attribute"))
    {
      tree._attributes.add(new Value(String.valueOf(attribute.getAttributeValue("name")), attribute.getAttributeValue("old"),
                                     attribute.getAttributeValue("new"), XmlDiffAction.valueOf(String.valueOf(attribute.getAttributeValue("action")))));
    }
    for(IDataHandler simple : node.getComplexValue("simple"))
    {
      tree._simpleTypes.add(new Value(String.valueOf(simple.getAttributeValue("name")), readTexts(simple, "old"), readTexts(simple, "new"),
                                      XmlDiffAction.valueOf(String.valueOf(simple.getAttributeValue("action")))));
    }
    for(IDataHandler child : node.getComplexValue(NODE))
    {
      tree._children.add(read(child));
    }
    return tree;
  }

  private static Object readTexts(IDataHandler simple, String name)
  {
    IDataHandler[] values = simple.getComplexValue(name);
    String[] texts = new String[values.length];
    for(int i = 0; i < values.length; i++)
    {
      texts[i] = values[i].getObject().toString();
    }
    // Reverses writeTexts: no elements gives null, one gives a String, and more give a String[].
    // Everything comes back as text, so an Integer 5 that was written reads back as "5".
    return texts.length == 0 ? null : texts.length == 1 ? texts[0] : texts;
  }

  /**
   * Merges the changes of the later trees into the first one, which is returned. Nodes are paired
   * by element and old values; a later change of a value replaces an earlier one.
   */
  public static XmlDiffTree merge(XmlDiffTree... trees) throws XmlDiffException
  {
    // The first tree is changed in place and returned, so at least one tree must be passed.
    XmlDiffTree merged = trees[0];
    for(int i = 1; i < trees.length; i++)
    {
      // Only the root elements are checked here; children are paired inside the instance merge.
      if(!merged._element.equals(trees[i]._element))
      {
        throw new XmlDiffException("Cannot merge diff trees of " + merged._element + " and " + trees[i]._element);
      }
      merged.merge(trees[i]);
    }
    return merged;
  }

  private void merge(XmlDiffTree other)
  {
    mergeValues(_attributes, other._attributes);
    mergeValues(_simpleTypes, other._simpleTypes);
    // A NONE action takes the other's action, and DELETE from the other always wins. For example,
    // CREATE merged with DELETE gives DELETE, while DELETE merged with CREATE stays DELETE.
    if(other._action != XmlDiffAction.NONE && (_action == XmlDiffAction.NONE || other._action == XmlDiffAction.DELETE))
    {
      _action = other._action;
    }
    // Each of this node's children pairs at most once, so two identical children in other match
    // two distinct nodes here.
    Set<XmlDiffTree> paired = new HashSet<XmlDiffTree>();
    XmlDiffTree previous = null;
    for(XmlDiffTree child : other._children)
    {
      XmlDiffTree same = null;
      for(XmlDiffTree mine : _children)
      {
        if(!paired.contains(mine) && mine.isSameNode(child))
        {
          same = mine;
          break;
        }
      }
      if(same == null)
      {
        // An unmatched child is inserted just after the last matched or inserted node, or at the
        // front if there is none, which keeps the other tree's order. The child is added itself,
        // not a copy.
        _children.add(previous == null ? 0 : _children.indexOf(previous) + 1, child);
        paired.add(child);
        previous = child;
      }
      else
      {
        paired.add(same);
        previous = same;
        // A created child matched to an existing created node is not merged; the existing node is
        // left as it is.
        if(child._action != XmlDiffAction.CREATE)
        {
          same.merge(child);
        }
      }
    }
  }

  private static void mergeValues(List<Value> values, List<Value> others)
  {
    for(Value other : others)
    {
      Value value = getValue(values, other._name);
      if(value == null)
      {
        // The other tree's Value object is shared, not copied.
        values.add(other);
      }
      else if(other._action != XmlDiffAction.NONE)
      {
        // Only the new value and the action are replaced, so the merged value runs from the first
        // tree's old value to the latest new one. Entries whose action is NONE are ignored.
        value._new = other._new;
        value._action = other._action;
      }
    }
  }

  static Value getValue(List<Value> values, String name)
  {
    for(Value value : values)
    {
      if(value._name.equals(name))
      {
        return value;
      }
    }
    return null;
  }

  /**
   * @return true when both nodes are created, or both are not, for the same element with the same
   * values (new values of created nodes, old ones of the others) where both record them.
   */
  private boolean isSameNode(XmlDiffTree other)
  {
    // Created nodes are compared on their new values and all other nodes on their old values.
    boolean created = _action == XmlDiffAction.CREATE;
    if(!_element.equals(other._element) || created != (other._action == XmlDiffAction.CREATE))
    {
      return false;
    }
    return sameValues(_attributes, other._attributes, created) && sameValues(_simpleTypes, other._simpleTypes, created);
  }

  private static boolean sameValues(List<Value> values, List<Value> others, boolean created)
  {
    for(Value value : values)
    {
      Value other = getValue(others, value._name);
      // A name missing from the other list does not count against sameness, and names found only
      // in the other list are never looked at.
      if(other != null && !XmlDiffApplicator.same(created ? value._new : value._old, created ? other._new : other._old))
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString()
  {
    // For example, a(NONE)[b(CREATE)].
    return _element + "(" + _action + ")" + (_children.isEmpty() ? "" : _children.toString());
  }
}
