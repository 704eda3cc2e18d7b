package com.cisco.io;

import java.io.PrintWriter;

/**
 * Writes its prefix once per indent level at the start of each line, and flushes each line
 * through to the writer it wraps.
 */
public class IndentingPrintWriter extends PrintWriter
{
    private final String prefix;
    private int indent;
    private boolean lineStart = true;

    public IndentingPrintWriter(PrintWriter out, int indent)
    {
	super(out);
	this.prefix = "  ";
	this.indent = indent;
    }

    public IndentingPrintWriter(IndentingPrintWriter out, String prefix)
    {
	super(out);
	this.prefix = prefix;
    }

    public void write(String s, int off, int len)
    {
	for (int i = off; i < off + len; ++i)
	{
	    char c = s.charAt(i);
	    // The prefix is written before a line's first character rather than right after the
	    // newline, so an indent change made between lines applies to the next line. Empty lines
	    // get no prefix, and a negative indent writes none.
	    if (lineStart && c != '\n')
		for (int j = 0; j < indent; ++j)
		    super.write(prefix, 0, prefix.length());
	    super.write(c);
	    lineStart = c == '\n';
	}
    }

    public void println()
    {
	// Goes through write so that the separator's '\n' marks the start of the next line.
	write(System.lineSeparator());
	flush();
    }

    public int getIndent()
    {
	return indent;
    }

    public void increaseIndent()
    {
	++indent;
    }

    public void decreaseIndent()
    {
	--indent;
    }
}
