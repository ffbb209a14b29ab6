/*
 * Reads a VirtualBox machine configuration XML stream into a VBoxMachineConfig by walking the DOM
 * from the top down. read parses the stream, checks the VirtualBox root and hands it to
 * parseVirtualBoxElement, which finds the single Machine; its Hardware leads to BIOS and then to
 * Logo. Each step either returns a newly built config object or throws SAXParseException, and read
 * wraps that and every parser or I/O failure in VBoxException, so callers see one exception type.
 * Absent optional Hardware, BIOS or Logo elements become default-constructed objects rather than
 * null. No state is kept between calls.
 */
package com.belraria.vbox.internal;

import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxMachineConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses a VirtualBox configuration file.
 */
public class ConfigFileReader
{
  /**
   * getElementsByTagName searches all descendants, not just direct children. So every "multiple
   * ... not allowed" check below also counts same-named elements nested at any depth, except for
   * the Hardware and StorageControllers of the Machine, which a snapshot holds again.
   */
  private static final String TAG_VIRTUALBOX = "VirtualBox";

  private static final String TAG_MACHINE = "Machine";
  private static final String TAG_EXTRADATA = "ExtraData";
  private static final String TAG_HARDWARE = "Hardware";
  private static final String TAG_BIOS = "BIOS";
  private static final String TAG_LOGO = "Logo";
  private static final String TAG_STORAGECONTROLLERS = "StorageControllers";

  private static final String ATTR_VERSION = "version";

  private static final String ATTR_UUID = "uuid";
  private static final String ATTR_NAME = "name";
  private static final String ATTR_OSTYPE = "OSType";
  private static final String ATTR_LASTSTATECHANGE = "lastStateChange";

  private static final String ATTR_FADEIN = "fadeIn";
  private static final String ATTR_FADEOUT = "fadeOut";
  private static final String ATTR_DISPLAYTIME = "displayTime";
  private static final String ATTR_IMAGEPATH = "imagePath";

  /**
   * Returns whether the specified VirtualBox format version is supported.
   *
   * @param version The format version.
   * @return True if it is supported.
   */
  private boolean isSupportedVersion(String version)
  {
    return true; // any version
  }

  /**
   * Parses a VirtualBox configuration file.
   *
   * @throws VBoxException on configuration file format issues or an internal error.
   */
  public VBoxMachineConfig read(InputStream input) throws VBoxException
  {
    try
    {
      // The parser is configured on each call; if the factory implementation does not recognise
      // one of the feature URIs below, setFeature throws ParserConfigurationException, which the
      // catch further down turns into VBoxException.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Configuration files need no DTDs or external entities.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder parser = factory.newDocumentBuilder();

      InputSource source = new InputSource(input);
      // Malformed XML surfaces here as SAXException and a read failure as IOException; both end up
      // as VBoxException.
      Document document = parser.parse(source);

      // The search covers the whole document, so a VirtualBox element nested anywhere is counted,
      // not only the root; exactly one must exist.
      NodeList list = document.getElementsByTagName(TAG_VIRTUALBOX);
      if (list.getLength() == 0)
        throw new SAXParseException("no " + TAG_VIRTUALBOX + " element found", null);
      if (list.getLength() > 1)
        throw new SAXParseException("multiple " + TAG_VIRTUALBOX + " elements not allowed", null);

      Element e = (Element)list.item(0);
      String version = e.getAttribute(ATTR_VERSION);
      // An empty version value is rejected the same way as an absent one.
      if (version == null || version.length() == 0)
        throw new SAXParseException(TAG_VIRTUALBOX + " element missing " + ATTR_VERSION + " attribute", null);
      else if (!isSupportedVersion(version))
        throw new SAXParseException("unsupported " + TAG_VIRTUALBOX + " version", null);

      return parseVirtualBoxElement(e);
    }
    catch (IOException x)
    {
      throw new VBoxException(x);
    }
    catch (ParserConfigurationException x)
    {
      throw new VBoxException(x);
    }
    catch (SAXException x)
    {
      // This also catches the SAXParseExceptions that this class throws for structural errors, so
      // a missing attribute and malformed XML reach the caller the same way.
      throw new VBoxException(x);
    }
  }

  /**
   * Parses the <code>VirtualBox</code> element.
   */
  private VBoxMachineConfig parseVirtualBoxElement(Element element) throws SAXException
  {
    // Machine is counted among all descendants of VirtualBox, so a second Machine at any depth
    // rejects the file.
    NodeList list = element.getElementsByTagName(TAG_MACHINE);
    if (list.getLength() == 0)
      throw new SAXParseException("no " + TAG_MACHINE + " element found", null);
    if (list.getLength() > 1)
      throw new SAXParseException("multiple " + TAG_MACHINE + " elements not allowed", null);

    VBoxMachineConfig.Machine machine = parseMachine((Element)list.item(0));

    // The returned config carries only the machine; nothing else from the VirtualBox element is
    // copied.
    VBoxMachineConfig configFile = new VBoxMachineConfig();
    configFile.machine = machine;

    return configFile;
  }

  /**
   * Parses the <code>Machine</code> element.
   */
  private VBoxMachineConfig.Machine parseMachine(Element element) throws SAXException
  {
    // Each of the four required attributes must be non-empty and they are checked in this order,
    // so the error names the first one missing.
    String uuid = element.getAttribute(ATTR_UUID);
    if (uuid == null || uuid.length() == 0)
      throw new SAXParseException(TAG_MACHINE + " missing " + ATTR_UUID + " attribute", null);

    String name = element.getAttribute(ATTR_NAME);
    if (name == null || name.length() == 0)
      throw new SAXParseException(TAG_MACHINE + " missing " + ATTR_NAME + " attribute", null);

    String osType = element.getAttribute(ATTR_OSTYPE);
    if (osType == null || osType.length() == 0)
      throw new SAXParseException(TAG_MACHINE + " missing " + ATTR_OSTYPE + " attribute", null);

    String lastStateChange = element.getAttribute(ATTR_LASTSTATECHANGE);
    if (lastStateChange == null || lastStateChange.length() == 0)
      throw new SAXParseException(TAG_MACHINE + " missing " + ATTR_LASTSTATECHANGE + " attribute", null);

    // ExtraData is optional; zero matches are skipped, but more than one at any depth below
    // Machine fails.
    NodeList list = element.getElementsByTagName(TAG_EXTRADATA);
    if (list.getLength() == 1)
      parseExtraData((Element)list.item(0));
    else if (list.getLength() > 1)
      throw new SAXParseException("multiple " + TAG_EXTRADATA + " elements not allowed", null);

    VBoxMachineConfig.Hardware hw;
    // Only direct children of Machine count here, so a Hardware element deeper down neither trips
    // the limit nor is the one parsed; with no direct child a default Hardware is used.
    list = getChildElements(element, TAG_HARDWARE);
    if (list.getLength() == 1)
      hw = parseHardware((Element)list.item(0));
    else if (list.getLength() > 1)
      throw new SAXParseException("multiple " + TAG_HARDWARE + " elements not allowed", null);
    else
      hw = new VBoxMachineConfig.Hardware();

    // As with Hardware, at most one direct child is allowed and none is accepted.
    list = getChildElements(element, TAG_STORAGECONTROLLERS);
    if (list.getLength() == 1)
      parseStorageControllers((Element)list.item(0));
    else if (list.getLength() > 1)
      throw new SAXParseException("multiple " + TAG_STORAGECONTROLLERS + " elements not allowed", null);

    // Of everything read from Machine, only the hardware is stored on the result.
    VBoxMachineConfig.Machine machine = new VBoxMachineConfig.Machine();

    machine.hardware = hw;

    return machine;
  }

  /**
   * @param element The <code>ExtraData</code> element.
   * @throws SAXException
   */
  private void parseExtraData(Element element) throws SAXException
  {
  }

  /**
   * Parses the <code>Hardware</code> element.
   */
  private VBoxMachineConfig.Hardware parseHardware(Element element) throws SAXException
  {
    // Unlike Hardware, BIOS is searched at any depth below the Hardware element, so one nested
    // inside another child still counts.
    NodeList list = element.getElementsByTagName(TAG_BIOS);

    VBoxMachineConfig.Bios bios;
    if (list.getLength() == 1)
      bios = parseBios((Element)list.item(0));
    else if (list.getLength() > 1)
      throw new SAXParseException("multiple " + TAG_BIOS + " elements not allowed", null);
    else
      bios = new VBoxMachineConfig.Bios();

    VBoxMachineConfig.Hardware hw = new VBoxMachineConfig.Hardware();
    hw.bios = bios;

    return hw;
  }

  /**
   * Parses the <code>BIOS</code> element.
   */
  private VBoxMachineConfig.Bios parseBios(Element element) throws SAXException
  {
    // Logo is likewise searched at any depth below BIOS; at most one is allowed, and none yields a
    // default Logo.
    NodeList list = element.getElementsByTagName(TAG_LOGO);

    VBoxMachineConfig.Logo logo;
    if (list.getLength() == 1)
      logo = parseLogo((Element)list.item(0));
    else if (list.getLength() > 1)
      throw new SAXParseException("multiple " + TAG_LOGO + " elements not allowed", null);
    else
      logo = new VBoxMachineConfig.Logo();

    VBoxMachineConfig.Bios bios = new VBoxMachineConfig.Bios();
    bios.logo = logo;

    return bios;
  }

  /**
   * Parses the <code>Logo</code> element.
   */
  private VBoxMachineConfig.Logo parseLogo(Element element) throws SAXException
  {
    String fadeIn = element.getAttribute(ATTR_FADEIN);
    String fadeOut = element.getAttribute(ATTR_FADEOUT);
    String displayTime = element.getAttribute(ATTR_DISPLAYTIME);
    String imagePath = element.getAttribute(ATTR_IMAGEPATH);

    VBoxMachineConfig.Logo logo = new VBoxMachineConfig.Logo();

    // Boolean.valueOf gives true only for "true" in any letter case, so a value such as "yes" or
    // "1" becomes false.
    if (fadeIn != null)
      logo.fadeIn = Boolean.valueOf(fadeIn);

    if (fadeOut != null)
      logo.fadeOut = Boolean.valueOf(fadeOut);

    // displayTime must parse as a decimal int: "3000" gives 3000, while "3s" or a value beyond
    // Integer.MAX_VALUE throws NumberFormatException, which is reported as a parse error below.
    if (displayTime != null && displayTime.length() != 0)
    {
      try
      {
        logo.displayTime = Integer.valueOf(displayTime);
      }
      catch (NumberFormatException x)
      {
        // The message names the element and the attribute but not the offending value, and the
        // NumberFormatException is not attached.
        throw new SAXParseException(TAG_LOGO + " " + ATTR_DISPLAYTIME + " is not a number", null);
      }
    }

    if (imagePath != null)
      logo.imagePath = imagePath;

    return logo;
  }

  /**
   * @param element The <code>StorageControllers</code> element.
   * @throws SAXException
   */
  private void parseStorageControllers(Element element) throws SAXException
  {
  }

  /**
   * Returns the elements of the given name among the children of element, and none nested deeper.
   */
  static NodeList getChildElements(Element element, String name)
  {
    // The children are copied once, so unlike a live DOM NodeList the returned list does not
    // follow later changes to the document.
    final List<Node> children = new ArrayList<Node>();
    // Only element nodes whose node name equals name exactly are kept; an element's node name is
    // its tag name including any namespace prefix, so "x:Hardware" does not match "Hardware".
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
        children.add(node);

    // Wrapping the result as a NodeList lets callers apply the same getLength and item checks they
    // use on getElementsByTagName results.
    return new NodeList()
    {
      public Node item(int index)
      {
        // Backed by ArrayList.get, so an index outside 0 to getLength()-1 throws
        // IndexOutOfBoundsException.
        return children.get(index);
      }

      public int getLength()
      {
        return children.size();
      }
    };
  }
}
