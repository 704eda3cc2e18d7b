/*
 * Maps an XML file onto objects by running the XmlActions registered for each element path as SAX
 * events arrive. readXml seeds the shared object stack with the root and parses with this handler.
 * Each element start pushes the element's path and an empty text buffer, then runs the start
 * actions. Text is appended to the top buffer, and each end runs the end actions before popping
 * both.
 */
package com.cisco.manager.impl.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads an XML file with SAX and applies the rules added for element paths, such as
 * "Domain/Classpaths/Classpath", counted from the document's root element.
 */
public class XmlMapper extends DefaultHandler implements SaxContext
{
    private final HashMap rules = new HashMap();
    private final Stack objectStack = new Stack();
    private final Stack paths = new Stack();
    private final Stack bodies = new Stack();
    private Attributes attributes;

    /**
     * Several actions may share one path, and apply runs them in the order they were added.
     */
    public void addRule(String path, XmlAction action)
    {
	ArrayList actions = (ArrayList) rules.get(path);
	if (actions == null)
	    rules.put(path, actions = new ArrayList());
	actions.add(action);
    }

    /**
     * At an element's start, sets each attribute on the object on top of the stack through its
     * public one-String setter, where it has one.
     */
    public XmlAction setProperties()
    {
	return new XmlAction()
	{
	    public void start(SaxContext ctx)
		throws Exception
	    {
		Object top = ctx.getObjectStack().peek();
		for (int i = 0; i < attributes.getLength(); ++i)
		{
		    String name = attributes.getQName(i);
		    try
		    {
			// An attribute "name" looks up setName(String); an attribute with no such setter is
			// skipped, while other reflection failures propagate and apply wraps them.
			Method m = top.getClass().getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), new Class[] { String.class });
			m.invoke(top, new Object[] { attributes.getValue(i) });
		    }
		    catch (NoSuchMethodException e)
		    {
		    }
		}
	    }
	};
    }

    public void readXml(File file, Object root)
	throws Exception
    {
	objectStack.clear();
	objectStack.push(root);
	SAXParserFactory.newInstance().newSAXParser().parse(file, this);
    }

    public Stack getObjectStack()
    {
	return objectStack;
    }

    public String getBody()
    {
	// Returns the text collected so far for the innermost open element, so start actions always
	// see an empty body.
	return bodies.peek().toString();
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
	throws SAXException
    {
	// For example, <Domain><Classpaths> pushes "Domain" and then "Domain/Classpaths".
	paths.push(paths.isEmpty() ? qName : paths.peek() + "/" + qName);
	bodies.push(new StringBuffer());
	attributes = atts;
	apply(true);
    }

    public void characters(char[] ch, int start, int length)
    {
	((StringBuffer) bodies.peek()).append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName)
	throws SAXException
    {
	// End actions run before the pops, so getBody still returns this element's full text and the
	// path still matches the rule.
	apply(false);
	bodies.pop();
	paths.pop();
    }

    private void apply(boolean start)
	throws SAXException
    {
	ArrayList actions = (ArrayList) rules.get(paths.peek());
	if (actions == null)
	    return;
	Iterator i = actions.iterator();
	while (i.hasNext())
	{
	    XmlAction action = (XmlAction) i.next();
	    try
	    {
		if (start)
		    action.start(this);
		else
		    action.end(this);
	    }
	    catch (Exception e)
	    {
		throw new SAXException(e);
	    }
	}
    }
}
