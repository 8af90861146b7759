/*
 * Keeps one XML element and its subtree in memory: read builds it from a StAX reader, the
 * IDataHandler calls edit one ordered child list and an attribute map, and save writes it back as
 * an indented UTF-8 document. Simple and complex names are computed from the children on each
 * call, not stored. getObject binds subtrees of a mapped namespace through a shared JAXB context
 * cache and falls back to the text on any failure.
 */
package com.oracle.cie.common.dao.tree;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XML element held in memory as a tree: namespace, name, attributes (as strings, in document
 * order), prefixed namespace declarations, child elements and text.
 */
class TreeDataHandler implements IDataHandler
{
  private static final Logger _log = Logger.getLogger(TreeDataHandler.class.getName());

  /**
   * Namespaces whose elements getObject() binds to a JAXB class, with that class.
   */
  private static final Map<String, String> BINDINGS = Map.of("http://xmlns.oracle.com/cie/stringsubs", "com.oracle.cie.common.xml.stringsubs.StringsubsDefinition");

  /**
   * JAXB contexts by bound class name, built once per Class and reused; this map's lock also
   * guards _contextTypes.
   */
  private static final Map<String, JAXBContext> _contexts = new HashMap<String, JAXBContext>();

  /**
   * The Class each cached context was built for, so a same-named class from another loader gets
   * its own context.
   */
  private static final Map<String, Class<?>> _contextTypes = new HashMap<String, Class<?>>();

  /**
   * Never null: a missing namespace is kept as "", which is also the parent namespace the root is
   * written against.
   */
  private final String _namespace;
  private String _element;
  /**
   * Keys are local names, or "prefix:local" for prefixed attributes; insertion order is the order
   * written back.
   */
  private final Map<String, String> _attributes = new LinkedHashMap<String, String>();
  private final Map<String, String> _prefixes = new LinkedHashMap<String, String>();
  private final List<TreeDataHandler> _children = new ArrayList<TreeDataHandler>();
  private String _text;
  private final ClassLoader _classLoader;

  TreeDataHandler(String namespace, String element, ClassLoader classLoader)
  {
    _namespace = namespace == null ? "" : namespace;
    _element = element;
    _classLoader = classLoader;
  }

  String getNamespace()
  {
    return _namespace;
  }

  /**
   * Reads the element at which the reader stands, with all its content.
   */
  static TreeDataHandler read(XMLStreamReader reader, ClassLoader classLoader) throws XMLStreamException
  {
    // The reader must stand on a START_ELEMENT; on return it stands on the matching END_ELEMENT,
    // as each nested call consumes its child's end tag.
    TreeDataHandler node = new TreeDataHandler(reader.getNamespaceURI(), reader.getLocalName(), classLoader);
    for(int i = 0; i < reader.getNamespaceCount(); i++)
    {
      String prefix = reader.getNamespacePrefix(i);
      if(prefix != null && prefix.length() > 0)
      {
        node._prefixes.put(prefix, reader.getNamespaceURI(i));
      }
    }
    for(int i = 0; i < reader.getAttributeCount(); i++)
    {
      String prefix = reader.getAttributePrefix(i);
      String name = reader.getAttributeLocalName(i);
      // A prefixed attribute is keyed as, for example, "xsi:type", so it is written back under
      // that qualified name.
      node._attributes.put(prefix == null || prefix.length() == 0 ? name : prefix + ":" + name, reader.getAttributeValue(i));
    }
    StringBuilder text = new StringBuilder();
    while(reader.next() != XMLStreamConstants.END_ELEMENT)
    {
      if(reader.isStartElement())
      {
        node._children.add(read(reader, classLoader));
      }
      else if(reader.isCharacters())
      {
        text.append(reader.getText());
      }
    }
    // Whitespace between child elements is layout; a leaf keeps its text as written.
    String value = node._children.isEmpty() ? text.toString() : text.toString().trim();
    // Text of "<a> <b/> </a>" trims to "" and is stored as null, while a leaf "<a> </a>" keeps "
    // ".
    node._text = value.length() == 0 ? null : value;
    return node;
  }

  public String getElement()
  {
    return _element;
  }

  public String[] getAttributeNames()
  {
    return _attributes.keySet().toArray(new String[0]);
  }

  public boolean hasAttributeName(String name)
  {
    return _attributes.containsKey(name);
  }

  /**
   * @return the attribute value; "true" and "false" are given as Boolean.
   */
  public Object getAttributeValue(String name)
  {
    String value = _attributes.get(name);
    // Only the exact strings "true" and "false" become Boolean, so getAttributeType reports
    // Boolean for them and String for "TRUE".
    return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
  }

  public Class<?> getAttributeType(String name)
  {
    Object value = getAttributeValue(name);
    return value == null ? null : value.getClass();
  }

  public void setAttributeValue(String name, Object value)
  {
    if(value == null)
    {
      _attributes.remove(name);
    }
    else
    {
      _attributes.put(name, String.valueOf(value));
    }
  }

  private boolean isSimple()
  {
    return _attributes.isEmpty() && _children.isEmpty();
  }

  /**
   * A name is complex when any child of that name is not simple; the simple names are all others,
   * so with <x>1</x><x a="b"/> x is complex only.
   */
  private Set<String> getChildNames(boolean simple)
  {
    Set<String> all = new LinkedHashSet<String>();
    Set<String> complex = new LinkedHashSet<String>();
    for(TreeDataHandler child : _children)
    {
      all.add(child._element);
      if(!child.isSimple())
      {
        complex.add(child._element);
      }
    }
    if(simple)
    {
      all.removeAll(complex);
      return all;
    }
    return complex;
  }

  public String[] getSimpleNames()
  {
    return getChildNames(true).toArray(new String[0]);
  }

  public boolean hasSimpleName(String name)
  {
    return getChildNames(true).contains(name);
  }

  public Object getSimpleValue(String name)
  {
    if(!hasSimpleName(name))
    {
      return null;
    }
    IDataHandler[] values = getComplexValue(name);
    String[] texts = new String[values.length];
    for(int i = 0; i < values.length; i++)
    {
      texts[i] = (String) ((TreeDataHandler) values[i]).getText();
    }
    // One child gives its text as a String, several give a String[], so getSimpleType returns
    // String.class or String[].class.
    return texts.length == 1 ? texts[0] : texts;
  }

  public Class<?> getSimpleType(String name)
  {
    Object value = getSimpleValue(name);
    return value == null ? null : value.getClass();
  }

  public void setSimpleValue(String name, Object value)
  {
    IDataHandler[] current = getComplexValue(name);
    // A single existing child takes the new text in place, keeping its position and any attributes
    // or children it has.
    if(value != null && !(value instanceof String[]) && current.length == 1)
    {
      current[0].setObject(value);
      return;
    }
    // Otherwise every child of the name is replaced: null removes them, a String[] of two gives
    // two new children.
    Object[] texts = value == null ? new Object[0] : value instanceof String[] ? (Object[]) value : new Object[] { value };
    IDataHandler[] values = new IDataHandler[texts.length];
    for(int i = 0; i < texts.length; i++)
    {
      values[i] = new TreeDataHandler(_namespace, name, _classLoader);
      values[i].setObject(texts[i]);
    }
    setComplexValue(name, values);
  }

  public String[] getComplexNames()
  {
    return getChildNames(false).toArray(new String[0]);
  }

  public boolean hasComplexName(String name)
  {
    return getChildNames(false).contains(name);
  }

  public IDataHandler[] getComplexValue(String name)
  {
    List<IDataHandler> values = new ArrayList<IDataHandler>();
    for(TreeDataHandler child : _children)
    {
      if(child._element.equals(name))
      {
        values.add(child);
      }
    }
    // The live children, not copies, so changes made through them change this tree.
    return values.toArray(new IDataHandler[0]);
  }

  public void setComplexValue(String name, IDataHandler[] values)
  {
    int index = -1;
    // Walks backwards so removals do not shift entries still to visit; index ends at the lowest
    // removed position. With children a, b, a, c and name a, the values go in at 0.
    for(int i = _children.size() - 1; i >= 0; i--)
    {
      if(_children.get(i)._element.equals(name))
      {
        _children.remove(i);
        index = i;
      }
    }
    if(index < 0)
    {
      index = _children.size();
    }
    if(values != null)
    {
      for(IDataHandler value : values)
      {
        _children.add(index++, adopt(name, value));
      }
    }
  }

  public void addComplexValue(String name, IDataHandler value)
  {
    _children.add(adopt(name, value));
  }

  /**
   * @return the value named as given: the value itself when it is of this namespace, else a copy in
   * this namespace, so the element of another document stays as it is.
   */
  private TreeDataHandler adopt(String name, IDataHandler value)
  {
    // The value must be a TreeDataHandler; one from another namespace is copied, one from this
    // namespace is itself inserted and renamed.
    TreeDataHandler child = (TreeDataHandler) value;
    if(!child._namespace.equals(_namespace))
    {
      child = child.copy(_namespace);
    }
    child._element = name;
    return child;
  }

  public IDataHandler addComplexValue(String name)
  {
    TreeDataHandler child = new TreeDataHandler(_namespace, name, _classLoader);
    _children.add(child);
    return child;
  }

  private Object getText()
  {
    return _text == null ? "" : _text;
  }

  public Object getObject()
  {
    String binding = BINDINGS.get(_namespace);
    // Only elements with children are bound; a leaf of a bound namespace still gives its text.
    if(binding != null && !_children.isEmpty())
    {
      try
      {
        Class<?> type = Class.forName(binding, true, _classLoader != null ? _classLoader : TreeDataHandler.class.getClassLoader());
        return getContext(type).createUnmarshaller().unmarshal(toElement(), type).getValue();
      }
      catch(Exception e)
      {
        // A missing class or failed unmarshal is only logged, so callers can get a String for a
        // bound namespace.
        _log.log(Level.FINE, "Unable to bind element " + _element + " to " + binding, e);
      }
    }
    return getText();
  }

  private static JAXBContext getContext(Class<?> type) throws Exception
  {
    synchronized(_contexts)
    {
      // The cached context is used only when built for this very Class object; otherwise a new one
      // replaces the entry.
      JAXBContext context = _contextTypes.get(type.getName()) == type ? _contexts.get(type.getName()) : null;
      if(context == null)
      {
        context = JAXBContext.newInstance(type);
        _contexts.put(type.getName(), context);
        _contextTypes.put(type.getName(), type);
      }
      return context;
    }
  }

  /**
   * @return this element as a DOM element, all of it in this element's namespace (the binding
   * reads the subtree as one schema's content).
   */
  private Element toElement() throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().newDocument();
    // Children of other namespaces are also put into this namespace.
    Element element = toElement(document, _namespace);
    document.appendChild(element);
    return element;
  }

  private Element toElement(Document document, String namespace)
  {
    Element element = document.createElementNS(namespace, _element);
    for(Map.Entry<String, String> attribute : _attributes.entrySet())
    {
      // Prefixed attributes are left out; only unprefixed ones reach the binding.
      if(attribute.getKey().indexOf(':') < 0)
      {
        element.setAttribute(attribute.getKey(), attribute.getValue());
      }
    }
    if(_text != null)
    {
      // Set before the children are appended, because setTextContent replaces all of an element's
      // children.
      element.setTextContent(_text);
    }
    for(TreeDataHandler child : _children)
    {
      element.appendChild(child.toElement(document, namespace));
    }
    return element;
  }

  public void setObject(Object value)
  {
    // Stored as String.valueOf(value); an element with children keeps them and writes this text
    // before them.
    _text = value == null ? null : String.valueOf(value);
  }

  public IDataHandler copy()
  {
    return copy(_namespace);
  }

  /**
   * @return a deep copy whose elements of this element's namespace are in the given one.
   */
  private TreeDataHandler copy(String namespace)
  {
    // Attribute, prefix and child containers are new, so edits to the copy leave this element
    // alone.
    TreeDataHandler copy = new TreeDataHandler(namespace, _element, _classLoader);
    copy._attributes.putAll(_attributes);
    copy._prefixes.putAll(_prefixes);
    copy._text = _text;
    for(TreeDataHandler child : _children)
    {
      // A child sharing this element's namespace moves with it to the new one; a child of another
      // namespace keeps its own, and so does its subtree.
      copy._children.add(child.copy(child._namespace.equals(_namespace) ? namespace : child._namespace));
    }
    return copy;
  }

  public boolean validate()
  {
    try
    {
      StringBuffer buffer = new StringBuffer();
      // A round trip: the serialized form must parse again as the same namespace and root element.
      save(buffer);
      new TreeDataHandlerSpiImpl().create(_namespace, _element, buffer.toString(), _classLoader);
      return true;
    }
    catch(DataHandlerException e)
    {
      // Both a parse error and a root mismatch arrive here as DataHandlerException.
      _log.log(Level.FINE, "Validation of " + _element + " failed", e);
      return false;
    }
  }

  public void save(File file) throws DataHandlerException
  {
    File parent = file.getAbsoluteFile().getParentFile();
    // Fails only when the parent is missing and mkdirs cannot create it.
    if(parent != null && !parent.isDirectory() && !parent.mkdirs())
    {
      throw new DataHandlerException("Unable to create directory " + parent);
    }
    try(OutputStream stream = new FileOutputStream(file))
    {
      save(stream);
    }
    catch(IOException e)
    {
      throw new DataHandlerException("Unable to write " + file, e);
    }
  }

  public void save(OutputStream stream) throws DataHandlerException
  {
    try
    {
      write(XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8"));
    }
    catch(XMLStreamException e)
    {
      throw new DataHandlerException("Unable to write element " + _element, e);
    }
  }

  public void save(StringBuffer buffer) throws DataHandlerException
  {
    Writer writer = new StringWriter();
    try
    {
      // Characters go to the string, yet the declaration still says UTF-8; the buffer gets nothing
      // when writing fails.
      write(XMLOutputFactory.newInstance().createXMLStreamWriter(writer));
    }
    catch(XMLStreamException e)
    {
      throw new DataHandlerException("Unable to write element " + _element, e);
    }
    buffer.append(writer);
  }

  private void write(XMLStreamWriter writer) throws XMLStreamException
  {
    writer.writeStartDocument("UTF-8", "1.0");
    // Parent namespace "" makes a root with a namespace declare it, and a root without one declare
    // none.
    write(writer, "", 0);
    writer.writeCharacters("\n");
    writer.writeEndDocument();
    writer.flush();
    writer.close();
  }

  private void write(XMLStreamWriter writer, String parentNamespace, int depth) throws XMLStreamException
  {
    // Each element starts on a new line, two spaces per level: depth 2 gives a newline and four
    // spaces.
    writer.writeCharacters("\n" + "  ".repeat(depth));
    // An element with attributes but no children or text still counts as empty and is self-closed.
    boolean empty = _children.isEmpty() && _text == null;
    if(empty)
    {
      writer.writeEmptyElement(_element);
    }
    else
    {
      writer.writeStartElement(_element);
    }
    // The default namespace is declared only where it differs from the parent's, so same-namespace
    // children inherit it.
    if(!_namespace.equals(parentNamespace))
    {
      writer.writeDefaultNamespace(_namespace);
    }
    for(Map.Entry<String, String> prefix : _prefixes.entrySet())
    {
      writer.writeNamespace(prefix.getKey(), prefix.getValue());
    }
    for(Map.Entry<String, String> attribute : _attributes.entrySet())
    {
      writer.writeAttribute(attribute.getKey(), attribute.getValue());
    }
    if(_text != null)
    {
      writer.writeCharacters(_text);
    }
    for(TreeDataHandler child : _children)
    {
      child.write(writer, _namespace, depth + 1);
    }
    if(!_children.isEmpty())
    {
      // The end tag goes on its own indented line only after children; a text-only element closes
      // on its line.
      writer.writeCharacters("\n" + "  ".repeat(depth));
    }
    if(!empty)
    {
      writer.writeEndElement();
    }
  }

  @Override
  public String toString()
  {
    StringBuilder text = new StringBuilder("<").append(_element);
    for(Map.Entry<String, String> attribute : _attributes.entrySet())
    {
      text.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
    }
    return text.append('>').toString();
  }
}
