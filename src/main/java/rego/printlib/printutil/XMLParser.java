/*
 * Reads printer command and configuration values from XML files bundled as classpath resources
 * under /assets/. The ParserType set through SetParserType picks which of three files both lookup
 * methods open. Each call reopens the file and walks the whole document with an XmlPullParser.
 * GetXMLText finds a tag's text for a named printer and falls back to a shared "general" section,
 * while GetXMLAttribute collects one attribute from every tag with a given name.
 */
package rego.printlib.printutil;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Offer APIs like getText(String tag),getAttribute ...
 *
 */
public class XMLParser {	
	/*
	 * indicate parser type 
	 */
	public static enum ParserType{
		PT_COMMAND(0),
		PT_CONFIG(1),
		PT_PAGEMODE(2);
		
		private int iValue;
		ParserType(int value){
			iValue=value;
		}		
	}
	private static final String PRINT_CMDFILE="printcmd.xml";
	private static final String PRINT_CONFFILE="printconf.xml";
	private static final String PAGE_CMDFILE="pagecmd.xml";
	private static final String PRT_NODE="print";
	public ParserType mParserType=ParserType.PT_COMMAND;
	
	/**
	 * Set Parse Type
	 * @param pt
	 */
	public void SetParserType(ParserType pt){
		mParserType=pt;
	}
	

	/**
	 * Get XML tag's text data
	 * @param cmdName
	 * @return
	 */
	public String GetXMLText(String strPrintName,String cmdName){
		
		InputStream input =null;
		String fileName = "/assets/";
		String printName = null;
		String strCmd = null;
		
		switch(mParserType){
			case PT_COMMAND:
				fileName+=PRINT_CMDFILE;
			break;
			case PT_CONFIG:
				fileName+=PRINT_CONFFILE;
			break;			
			case PT_PAGEMODE:
				fileName+=PAGE_CMDFILE;
			break;			
			
		}
		
		try {
			input = getClass().getResourceAsStream(fileName);
			XmlPullParser parse = android.util.Xml.newPullParser();
			parse.setInput(input, "UTF-8");
			int eventType = parse.getEventType();
			while (eventType!= XmlPullParser.END_DOCUMENT) {
				switch (eventType) {					
				case XmlPullParser.START_TAG:
					String name = parse.getName();							
					// The first attribute of each print tag becomes printName. It stays in force
					// for all following tags until the next print tag, because the end tag does
					// not clear it.
					if(PRT_NODE.equals(name)){
						printName=parse.getAttributeValue(0);
						
					}
					
					if(printName!=null){ 
						// Under the requested printer, a tag named cmdName (ignoring case) returns
						// its text at once. Under "general" the text is only stored, and a later
						// general match replaces an earlier one.
						if(printName.equalsIgnoreCase(strPrintName)){							
							if(cmdName.equalsIgnoreCase(name)){
									return parse.nextText();
							}
						}else if(printName.equalsIgnoreCase("general")){
							// fallback value used when the printer has no own entry
							if(cmdName.equalsIgnoreCase(name)){
								strCmd = parse.nextText();
							}
							
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String nametag = parse.getName();
					if(PRT_NODE.equals(nametag)){
						
					}
					break;
				}
				eventType = parse.next();
			}
			// Reached when the requested printer has no such tag. Given a general section with cut
			// A and a section X with cut B, asking X for cut returns B, asking Y returns A, and a
			// tag found in neither section gives null.
			return strCmd;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				input.close();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
		// After a parse or read error, this returns the general fallback found before the failure,
		// or null.
		return strCmd;
	}
	
	/**
	 * Get Attribute from specifiled node
	 * @param strNode
	 * @param pos
	 * @return
	 */
	public ArrayList<String> GetXMLAttribute(String strNode,int pos){
		
		InputStream input =null;
		String fileName = "/assets/";	
		ArrayList<String> attrNodes = new ArrayList<String>();
		switch(mParserType){
			case PT_COMMAND:
				fileName+=PRINT_CMDFILE;
				break;
			case PT_CONFIG:
				fileName+=PRINT_CONFFILE;
				break;			
			case PT_PAGEMODE:
				fileName+=PAGE_CMDFILE;
			break;	
			
		}
		
		try {		
			input = getClass().getResourceAsStream(fileName);
			XmlPullParser parse = android.util.Xml.newPullParser();
			parse.setInput(input, "UTF-8");
			int eventType = parse.getEventType();
			while (eventType!= XmlPullParser.END_DOCUMENT) {
				switch (eventType) {					
				case XmlPullParser.START_TAG:
					String name = parse.getName();	
					// Tag names are compared case-sensitively here, unlike GetXMLText. Every match
					// adds the attribute at index pos, so the list follows document order and is
					// empty when no tag matches.
					if(name.equals(strNode)){
						attrNodes.add(parse.getAttributeValue(pos));
						
					}		
					break;
				case XmlPullParser.END_TAG:
					String nametag = parse.getName();
					if(PRT_NODE.equals(nametag)){
						
					}
					break;
				}
				eventType = parse.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				input.close();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
		// After a parse or read error, the list holds the values gathered before the failure.
		return attrNodes;
	}

}
