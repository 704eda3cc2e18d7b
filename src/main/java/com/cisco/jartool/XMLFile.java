/*
 * Reads an XML configuration file and gathers the classpath entries it declares. The constructor
 * registers rules on an XmlMapper before calling readXml, and passes this object to readXml. The
 * trimmed text of each Classpath element under either domain path is appended to classpath.
 */
package com.cisco.jartool;

import com.cisco.manager.impl.config.SaxContext;
import com.cisco.manager.impl.config.XmlAction;
import com.cisco.manager.impl.config.XmlMapper;

import java.io.File;

class XMLFile
{
    protected static final String EDITORDOMAIN_PATH =
	"EditorDomain";
    protected static final String EDITORDOMAIN_CLASSPATH =
	"EditorDomain/Classpaths/Classpath";

    protected static final String ENGINEDOMAIN_PATH =
	"Domain";
    protected static final String ENGINEDOMAIN_CLASSPATH =
	"Domain/Classpaths/Classpath";

    final StringBuffer classpath = new StringBuffer();
    final File base;

    XMLFile(File file)
	throws Exception
    {
	base = file;
	XmlMapper mapper = new XmlMapper();
	// setHelper does nothing in this class, so only the domain rules apply unless a subclass
	// overrides it.
	setHelper(mapper);
	setDomainHelper(mapper);
	mapper.readXml(file, this);
    }

    void setHelper(XmlMapper mapper)
    {
    }

    protected void setDomainHelper(XmlMapper mapper)
    {
	mapper.addRule(EDITORDOMAIN_PATH, mapper.setProperties());
	mapper.addRule(ENGINEDOMAIN_PATH, mapper.setProperties());
	mapper.addRule(EDITORDOMAIN_CLASSPATH, new AddClasspath());
	mapper.addRule(ENGINEDOMAIN_CLASSPATH, new AddClasspath());
    }

    protected void addClasspath(String classpath)
    {
	// Each entry gets a leading space, so a.jar then b.jar give " a.jar b.jar".
	this.classpath.append(' ').append(classpath);
    }

    class AddClasspath extends XmlAction
    {
	public AddClasspath()
	{
	}

	/**
	 * When a Classpath element closes, the top of the object stack is cast to XMLFile and given
	 * the trimmed element body.
	 */
	public void end( SaxContext ctx )
	    throws ClassNotFoundException
	{
	    ((XMLFile)ctx.getObjectStack().peek())
		.addClasspath(ctx.getBody().trim());
	}
    }
}
