package com.cisco.manager.impl.config;

import java.util.Stack;

/**
 * What an XmlAction sees of the parse: the object stack and the text of the current element.
 */
public interface SaxContext
{
    Stack getObjectStack();

    /**
     * Text collected so far for the innermost open element.
     */
    String getBody();
}
