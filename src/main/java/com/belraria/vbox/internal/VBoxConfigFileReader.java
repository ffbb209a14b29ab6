package com.belraria.vbox.internal;

import com.belraria.vbox.VBoxException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Class that reads in a XML formatted VBox config file and populates an in-memory
 * model object.
 */
public class VBoxConfigFileReader
{
	// names of XML elements
	private static final String TAG_VIRTUALBOX			= "VirtualBox";
	private static final String TAG_MACHINE				= "Machine";
	private static final String TAG_EXTRADATA			= "ExtraData";
	private static final String TAG_HARDWARE			= "Hardware";
	private static final String TAG_BIOS				= "BIOS";
	private static final String TAG_LOGO				= "Logo";
	private static final String TAG_STORAGECONTROLLERS	= "StorageControllers";
	
	// names of XML attributes
	private static final String ATTR_VERSION			= "version";
	private static final String ATTR_UUID				= "uuid";
	private static final String ATTR_NAME				= "name";
	private static final String ATTR_OSTYPE				= "OSType";
	private static final String ATTR_LASTSTATECHANGE	= "lastStateChange";
	private static final String ATTR_FADEIN				= "fadeIn";
	private static final String ATTR_FADEOUT			= "fadeOut";
	private static final String ATTR_DISPLAYTIME		= "displayTime";
	private static final String ATTR_IMAGEPATH			= "imagePath";
	
	/**
	 * Checks whether version is supported or not.
	 * @param version Version string
	 * @return True if supported
	 */
	private boolean isSupportedVersion(String version)
	{
		// TODO: add support for a range of versions
		return true;
	}
	
	/**
	 * Parse failures and structure failures are all thrown as VBoxException.
	 */
	public VBoxMachineConfig read(InputStream input) throws VBoxException
	{
		try
		{
			//
			// parse the XML into a W3C DOM Document object
			//
			
			// create the W3C Document object factory
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parser that doesn't recognize one of these features throws
			// ParserConfigurationException, which is reported as VBoxException.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			// get a parser (configured by the factory) and parse the XML file into a W3C Document object
			DocumentBuilder parser = factory.newDocumentBuilder();
			InputSource source = new InputSource(input);
			Document document = parser.parse(source);
			
			//
			// perform basic verification that we have a VirtualBox XML file by looking for the tag and version value
			//
			
			// find <VirtualBox> element and retrieve info from attributes
			NodeList list = document.getElementsByTagName(TAG_VIRTUALBOX);
			// getElementsByTagName searches the whole document, so a VirtualBox element nested at
			// any depth counts toward the one-element rule.
			if(list.getLength() == 0)
				throw new SAXParseException("no VirtualBox element found", null);
			if(list.getLength() > 1)
				throw new SAXParseException("multiple VirtualBox elements not allowed", null);
			
			Element e = (Element)list.item(0);
			
			// attribute: version
			String version = e.getAttribute(ATTR_VERSION);
			// DOM getAttribute returns an empty string, not null, for a missing attribute, so the
			// length test is what catches it.
			if(version == null || version.length() == 0)
				throw new SAXParseException("VirtualBox element missing version attribute", null);
			if(!isSupportedVersion(version))
				throw new SAXParseException("unsupported VirtualBox version", null);
			
			//
			// call methods to parse each element of the DOM Document object
			//
			VBoxMachineConfig configFile = parseVirtualBoxElement(e);
			
			return configFile;
		}
		catch(IOException ex)
		{
			throw new VBoxException(ex);
		}
		catch(ParserConfigurationException ex)
		{
			throw new VBoxException(ex);
		}
		catch(SAXException ex)
		{
			// The SAXParseException thrown by the structure checks above also ends up here.
			throw new VBoxException(ex);
		}
	}
	
	/**
	 * Parses a &lt;VirtualBox&gt; element from the DOM.
	 * 
	 * @param element The element node
	 * @return Parsed machine config object
	 * @throws SAXException Parsing failed
	 */
	private VBoxMachineConfig parseVirtualBoxElement(Element element)
		throws SAXException
	{
		// parse <Machine> element
		NodeList list = element.getElementsByTagName(TAG_MACHINE);
		// Machine is searched among all descendants, not only direct children.
		if(list.getLength() == 0)
			throw new SAXParseException("no Machine element found", null);
		if(list.getLength() > 1)
			throw new SAXParseException("multiple Machine elements not allowed", null);

		VBoxMachineConfig.Machine machine = parseMachine((Element)list.item(0));

		// add objects to configuration node
		VBoxMachineConfig configFile = new VBoxMachineConfig();
		configFile.machine = machine;
		
		return configFile;
	}
	
	private VBoxMachineConfig.Machine parseMachine(Element element)
		throws SAXException
	{
		//
		// attributes for <Machine>
		//
		
		// uuid
		String uuid = element.getAttribute(ATTR_UUID);
		// All four Machine attributes are required and each missing one throws, though only
		// hardware is kept in the result.
		if(uuid == null || uuid.length() == 0)
			throw new SAXParseException("Machine missing uuid attribute", null);

		// name
		String name = element.getAttribute(ATTR_NAME);
		if(name == null || name.length() == 0)
			throw new SAXParseException("Machine missing name attribute", null);

		// ostype
		String ostype = element.getAttribute(ATTR_OSTYPE);
		if(ostype == null || ostype.length() == 0)
			throw new SAXParseException("Machine missing OSType attribute", null);

		// lastStateChange
		String lastStateChange = element.getAttribute(ATTR_LASTSTATECHANGE);
		if(lastStateChange == null || lastStateChange.length() == 0)
			throw new SAXParseException("Machine missing lastStateChange attribute", null);

		//
		// sub-elements
		//
		
		// parse optional <ExtraData> element
		NodeList list = element.getElementsByTagName(TAG_EXTRADATA);
		// At most one ExtraData element is allowed; having none is fine.
		if(list.getLength() == 1)
		{
			parseExtraData((Element)list.item(0));
		}
		else if(list.getLength() > 1)
			throw new SAXParseException("multiple ExtraData elements not allowed", null);
		
		// parse optional <Hardware> element
		// A snapshot holds a Hardware element of its own, so only the Machine's children count.
		list = ConfigFileReader.getChildElements(element, TAG_HARDWARE);
		VBoxMachineConfig.Hardware hardware = null;
		if(list.getLength() == 1)
		{
			hardware = parseHardware((Element)list.item(0));
		}
		else if(list.getLength() > 1)
			throw new SAXParseException("multiple Hardware elements not allowed", null);
		else
		{
			// A missing Hardware element gives a default object, so machine.hardware is never
			// null; BIOS and Logo below follow the same rule.
			hardware = new VBoxMachineConfig.Hardware();
		}
		
		// parse optional <StorageControllers> element
		list = ConfigFileReader.getChildElements(element, TAG_STORAGECONTROLLERS);
		if(list.getLength() == 1)
		{
			parseStorageControllers((Element)list.item(0));
		}
		else if(list.getLength() > 1)
			throw new SAXParseException("multiple StorageControllers elements not allowed", null);
		
		// populate the object fields from the values read
		VBoxMachineConfig.Machine machine = new VBoxMachineConfig.Machine();
		machine.hardware = hardware;
		
		return machine;
	}
	
	private void parseExtraData(Element element)
		throws SAXException
	{
		
	}
	
	private VBoxMachineConfig.Hardware parseHardware(Element element)
		throws SAXException
	{
		// parse optional <BIOS> element
		NodeList list = element.getElementsByTagName(TAG_BIOS);
		// The search is recursive, so a BIOS element at any depth under Hardware counts.
		VBoxMachineConfig.Bios bios = null;
		if(list.getLength() == 1)
			bios = parseBios((Element)list.item(0));
		else if(list.getLength() > 1)
			throw new SAXParseException("multiple BIOS elements not allowed", null);
		else
			bios = new VBoxMachineConfig.Bios();
		
		VBoxMachineConfig.Hardware hardware = new VBoxMachineConfig.Hardware();
		hardware.bios = bios;
		
		return hardware;
	}
	
	private VBoxMachineConfig.Bios parseBios(Element element)
		throws SAXException
	{
		//
		// sub-elements
		//
		
		// parse optional <Logo> element
		NodeList list = element.getElementsByTagName(TAG_LOGO);
		VBoxMachineConfig.Logo logo = null;
		if(list.getLength() == 1)
			logo = parseLogo((Element)list.item(0));
		else
		{
			if(list.getLength() > 1)
				throw new SAXParseException("multiple Logo elements not allowed", null);
			else
				logo = new VBoxMachineConfig.Logo();
		}
		
		VBoxMachineConfig.Bios bios = new VBoxMachineConfig.Bios();
		bios.logo = logo;
		
		return bios;
	}
	
	private VBoxMachineConfig.Logo parseLogo(Element element)
		throws SAXException
	{
		//
		// attributes of <Logo>
		//
		
		// fadeIn
		String fadeIn = element.getAttribute(ATTR_FADEIN);
		// fadeOut
		String fadeOut = element.getAttribute(ATTR_FADEOUT);
		// displayTime
		String displayTime = element.getAttribute(ATTR_DISPLAYTIME);
		// imagePath
		String imagePath = element.getAttribute(ATTR_IMAGEPATH);
		
		// Missing attributes give false, false and 0.
		VBoxMachineConfig.Logo logo = new VBoxMachineConfig.Logo();
		// Boolean.valueOf gives true only for "true" in any case; an empty or other value gives
		// false.
		if(fadeIn != null)
			logo.fadeIn = Boolean.valueOf(fadeIn);
		if(fadeOut != null)
			logo.fadeOut = Boolean.valueOf(fadeOut);
		// a missing attribute is returned as an empty string
		if(displayTime != null && displayTime.length() != 0)
		{
			try
			{
				logo.displayTime = Integer.valueOf(displayTime);
			}
			catch(NumberFormatException ex)
			{
				throw new SAXParseException("Logo displayTime is not a number", null);
			}
		}
		// getAttribute never returns null, so a missing imagePath becomes the empty string.
		if(imagePath != null)
			logo.imagePath = imagePath;

		return logo;
	}
	
	private void parseStorageControllers(Element element)
		throws SAXException
	{
		
	}
}
