/*
 * Wraps a trimmed string so that hashing, equality and ordering ignore letter case. A lowercased
 * copy is made on first need and then reused, and toString still gives the trimmed text in its
 * original case.
 */
package com.cisco.jartool;

public class IgnoreCaseString implements Comparable
{
    public final String s;
    private String ls = null;

    IgnoreCaseString(String s)
    {
	this.s = s.trim();
    }

    String toLowerCase()
    {
	// Computed once only, which holds because s is final.
	if ( ls == null )
	    ls = s.toLowerCase();
	return ls;
    }

    public int hashCode()
    {
	return toLowerCase().hashCode();
    }

    public int compareTo(Object o)
    {
	String ls = toLowerCase();
	// Other objects, null included, are compared by their lowercased String.valueOf text.
	String ols = (o instanceof IgnoreCaseString) ?
	    ((IgnoreCaseString) o).toLowerCase() :
	    String.valueOf(o).toLowerCase();
	return ls.compareTo(ols);
    }

    public boolean equals(Object o)
    {
	if (o == this)
	    return true;
	if (!(o instanceof IgnoreCaseString))
	    return false;
	String ls = toLowerCase();
	String ols = ((IgnoreCaseString) o).toLowerCase();
	return ls.equals(ols);
    }

    public String toString()
    {
	return s;
    }
}
