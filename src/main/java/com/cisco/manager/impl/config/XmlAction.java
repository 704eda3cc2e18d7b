package com.cisco.manager.impl.config;

/**
 * Runs at the start and the end of each element whose path matches its rule.
 */
public abstract class XmlAction
{
    /**
     * Both hooks do nothing by default, so a subclass overrides only the one it needs.
     */
    public void start(SaxContext ctx)
	throws Exception
    {
    }

    public void end(SaxContext ctx)
	throws Exception
    {
    }
}
