package com.oracle.cie.common.xmldiff;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.xmldiff.XmlDiffTree.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Applies a diff tree to a document. An element of the tree is found among the children of the same
 * name by its old attribute and simple values that the filter keeps; a created element goes after the
 * element of its preceding sibling node of the same name. Elements, attributes and simple values that
 * the filter excludes are left as they are.
 */
public class XmlDiffApplicator
{
  private static final Logger _log = Logger.getLogger(XmlDiffApplicator.class.getName());

  public static void applyDiff(IDataHandler target, XmlDiffTree tree) throws XmlDiffException
  {
    applyDiff(target, tree, null);
  }

  public static void applyDiff(IDataHandler target, XmlDiffTree tree, XmlDiffTreeFilter filter) throws XmlDiffException
  {
    checkRoot(target, tree);
    apply(target, tree, filter, false);
  }

  /**
   * Adjusts the tree, made against another version of the document, to the given one: old values
   * become the target's, changes already present and values the filter excludes become NONE, created
   * elements already present and nodes whose element is missing are dropped. The target is not changed.
   */
  public static void fixupDiff(IDataHandler target, XmlDiffTree tree, XmlDiffTreeFilter filter) throws XmlDiffException
  {
    checkRoot(target, tree);
    apply(target, tree, filter, true);
  }

  private static void checkRoot(IDataHandler target, XmlDiffTree tree) throws XmlDiffException
  {
    if(!target.getElement().equals(tree._element))
    {
      throw new XmlDiffException("Cannot apply a diff of " + tree._element + " to " + target.getElement());
    }
  }

  private static void apply(IDataHandler target, XmlDiffTree node, XmlDiffTreeFilter filter, boolean fixup) throws XmlDiffException
  {
    if(filter != null && filter.excludeComplexElement(target))
    {
      return;
    }
    for(Value value : node._attributes)
    {
      if(filter == null || !filter.excludeAttribute(target, value._name))
      {
        Object current = target.getAttributeValue(value._name);
        if(fixup)
        {
          fix(value, current);
        }
        else if(value._action != XmlDiffAction.NONE)
        {
          target.setAttributeValue(value._name, value._action == XmlDiffAction.DELETE ? null : value._new);
        }
      }
      else if(fixup)
      {
        value._action = XmlDiffAction.NONE;
        fix(value, target.getAttributeValue(value._name));
      }
    }
    for(Value value : node._simpleTypes)
    {
      if(filter == null || !filter.excludeSimpleElement(value._name, value._old != null ? value._old : value._new))
      {
        Object current = target.hasSimpleName(value._name) ? target.getSimpleValue(value._name) : null;
        if(fixup)
        {
          fix(value, current);
        }
        else if(value._action != XmlDiffAction.NONE)
        {
          target.setSimpleValue(value._name, value._action == XmlDiffAction.DELETE ? null : value._new);
        }
      }
      else if(fixup)
      {
        value._action = XmlDiffAction.NONE;
        fix(value, target.hasSimpleName(value._name) ? target.getSimpleValue(value._name) : null);
      }
    }
    Set<IDataHandler> used = Collections.newSetFromMap(new IdentityHashMap<IDataHandler, Boolean>());
    Map<String, IDataHandler> previous = new HashMap<String, IDataHandler>();
    Iterator<XmlDiffTree> children = node._children.iterator();
    while(children.hasNext())
    {
      XmlDiffTree child = children.next();
      boolean created = child._action == XmlDiffAction.CREATE;
      IDataHandler match;
      if(created && !fixup)
      {
        match = target.addComplexValue(child._element);
        build(match, child);
        if(filter != null && filter.excludeComplexElement(match))
        {
          remove(target, match);
          continue;
        }
        place(target, match, previous.get(child._element));
      }
      else if((match = find(target.getComplexValue(child._element), child, used, created, filter)) == null)
      {
        if(fixup && !created)
        {
          _log.warning("Dropping the diff of " + child._element + " that is not found in " + target);
          children.remove();
        }
        else if(!fixup && child.hasChange())
        {
          throw new XmlDiffException("Unable to locate the element " + child._element + " of the diff in " + target);
        }
        continue;
      }
      else if(created)
      {
        children.remove();
      }
      else if(child._action == XmlDiffAction.DELETE)
      {
        if(!fixup && (filter == null || !filter.excludeComplexElement(match)))
        {
          remove(target, match);
          continue;
        }
      }
      else
      {
        apply(match, child, filter, fixup);
      }
      used.add(match);
      previous.put(child._element, match);
    }
  }

  private static void fix(Value value, Object current)
  {
    Object wanted = value._action == XmlDiffAction.DELETE ? null : value._new;
    if(value._action == XmlDiffAction.NONE || same(current, wanted))
    {
      value._action = XmlDiffAction.NONE;
      value._new = current;
    }
    else if(value._action != XmlDiffAction.DELETE)
    {
      value._action = current == null ? XmlDiffAction.CREATE : XmlDiffAction.MODIFY;
    }
    value._old = current;
  }

  /**
   * @return the first candidate not used yet whose values the filter keeps are those of the node: the
   * new values of a created node, the old values of the others.
   */
  private static IDataHandler find(IDataHandler[] candidates, XmlDiffTree node, Set<IDataHandler> used, boolean created, XmlDiffTreeFilter filter)
  {
    for(IDataHandler candidate : candidates)
    {
      if(!used.contains(candidate) && matches(candidate, node._attributes, created, true, filter) && matches(candidate, node._simpleTypes, created, false, filter))
      {
        return candidate;
      }
    }
    return null;
  }

  private static boolean matches(IDataHandler candidate, List<Value> values, boolean created, boolean attributes, XmlDiffTreeFilter filter)
  {
    for(Value value : values)
    {
      Object expected = created ? value._new : value._old;
      if(expected != null && (filter == null || !(attributes ? filter.excludeAttribute(candidate, value._name)
        : filter.excludeSimpleElement(value._name, value._old != null ? value._old : value._new))))
      {
        Object actual = attributes ? candidate.getAttributeValue(value._name)
          : candidate.hasSimpleName(value._name) ? candidate.getSimpleValue(value._name) : null;
        if(!same(actual, expected))
        {
          return false;
        }
      }
    }
    return true;
  }

  private static void build(IDataHandler element, XmlDiffTree node)
  {
    for(Value value : node._attributes)
    {
      element.setAttributeValue(value._name, value._new);
    }
    for(Value value : node._simpleTypes)
    {
      element.setSimpleValue(value._name, value._new);
    }
    for(XmlDiffTree child : node._children)
    {
      build(element.addComplexValue(child._element), child);
    }
  }

  /**
   * Moves the element, appended last, to just after the given sibling, or first among its
   * namesakes when there is none.
   */
  private static void place(IDataHandler target, IDataHandler element, IDataHandler after)
  {
    List<IDataHandler> siblings = new ArrayList<IDataHandler>(Arrays.asList(target.getComplexValue(element.getElement())));
    siblings.remove(element);
    siblings.add(after == null ? 0 : siblings.indexOf(after) + 1, element);
    target.setComplexValue(element.getElement(), siblings.toArray(new IDataHandler[0]));
  }

  private static void remove(IDataHandler target, IDataHandler element)
  {
    List<IDataHandler> siblings = new ArrayList<IDataHandler>(Arrays.asList(target.getComplexValue(element.getElement())));
    siblings.remove(element);
    target.setComplexValue(element.getElement(), siblings.toArray(new IDataHandler[0]));
  }

  /**
   * @return true when both values have the same text; lists of texts are compared in any order.
   */
  static boolean same(Object value1, Object value2)
  {
    return Objects.equals(normalize(value1), normalize(value2));
  }

  private static Object normalize(Object value)
  {
    if(value instanceof Object[])
    {
      List<String> texts = new ArrayList<String>();
      for(Object text : (Object[]) value)
      {
        texts.add(String.valueOf(text));
      }
      Collections.sort(texts);
      return texts.size() == 1 ? texts.get(0) : texts;
    }
    return value == null ? null : String.valueOf(value);
  }
}
