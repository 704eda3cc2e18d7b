/*
 * Reads jar manifests and startup configuration files (property files, registry exports and four
 * named XML files) and follows the jar, zip, dll and XML names they list, recursing through each
 * found jar's Class-Path and Dll-Path, to print or collect a dependency tree. start turns the
 * arguments into static fields and hands each input file to a per-type output method. That method
 * seeds a stack of names being expanded and calls writePath or writeXMLPath, which find files
 * through the locate methods and recurse. Every mode flag, search list and the set of reported
 * problems is static and shared by all calls. getDependencyJars presets those fields for quiet,
 * non-exiting use and returns the collected absolute paths.
 */
package com.cisco.jartool;

import com.cisco.io.IndentingPrintWriter;
import com.cisco.util.FileProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

/**
 * Holds no instance state: every method is static and works through the static fields below, so
 * settings and accumulated lists from one run stay in place for the next run in the same JVM.
 */
public class JarTool
{
    /**
     * Prefix put before every message that the abort methods write to standard error.
     */
    private static final String PRG = "jartool";

    /**
     * Shared destination for printed output, wrapped around standard output by start; start leaves
     * it unassigned when fromInstallTool is set, so printing code checks that flag before using
     * it.
     */
    private static IndentingPrintWriter out;
    /**
     * Set by -manifest; jar inputs then have their manifest printed before any dependency walk.
     */
    private static boolean manifest = false;
    /**
     * Set by -depend; without it start reads the inputs but runs no dependency walk, so the
     * returned set stays empty.
     */
    private static boolean depend = false;
    /**
     * With partial this selects the mode: -partial (the default) is full and partial, -full is
     * full only, and -short clears both. With full cleared, no tree is printed and only absolute
     * paths are collected.
     */
    private static boolean full = true;
    /**
     * In tree mode, a name already in the result set is printed once more with " ..." and not
     * expanded again; when this is false, repeats are expanded in full each time.
     */
    private static boolean partial = true;
    /**
     * Set whenever an entry is shortened with " ..."; it is never reset, so the legend line is
     * printed after every later tree as well.
     */
    private static boolean didPartial = false;
    /**
     * When true, abort only reports and returns, and the caller goes on to the next item instead
     * of the JVM exiting.
     */
    private static boolean noexit= false;
    /**
     * Directories searched for jar and zip names after the referencing file's own directory, in
     * insertion order: -classpath entries first, then the default lib directory appended by start.
     */
    private static ArrayList jardirs = new ArrayList();
    /**
     * Search directories for XML names listed by property and registry files; the default
     * properties directory is appended last.
     */
    private static ArrayList propsdirs = new ArrayList();
    /**
     * Search directories for Dll-Path names; the default lib directory is appended last.
     */
    private static ArrayList dlldirs = new ArrayList();
    /**
     * Keys of the form "name<-referrer" for problems already reported, so a missing or unknown
     * entry reached again through the same immediate referrer is reported once; it persists across
     * inputs and calls.
     */
    private static HashSet unresolved = new HashSet();
    /**
     * Jar names that writePath skips without lookup; ArrayList.contains compares by equals against
     * the token exactly as written in the classpath.
     */
    private static ArrayList ignoreList = new ArrayList();
    /**
     * Library mode: suppresses the tree and out, and in tree mode reports unresolved or unknown
     * entries as "****" lines on standard output instead.
     */
    private static boolean fromInstallTool = false;

    /**
     * Custom manifest main attribute read next to Class-Path; its value is split on whitespace
     * into dll file names that are located but never opened.
     */
    public static final Attributes.Name DLL_PATH	= new Attributes.Name( "Dll-Path" );

    /**
     * Prints the option summary to standard output; both callers exit with status 0 right after
     * it.
     */
    private static void usage()
    {
    	System.out.println();
	System.out.println("Usage: java " +  JarTool.class.getName() +  " [-manifest] [-depend [-short | -partial | -full]] [-classpath] [-propspath] [-dllpath] [-noexit] file ...");
	System.out.println();
	System.out.println("where:");
	System.out.println("\t-manifest   Outputs the manifest");
	System.out.println("\t-depend     Recursively list a tree of all dependencies");
	System.out.println("\t-full       Full output (use with -depend)");
	System.out.println("\t-partial    Partial output (use with -depend) (default)");
	System.out.println("\t-short      Simple output (use with -depend)");
	System.out.println("\t-classpath  Additional directories where to search for jar file dependencies (used with -depend)");
	System.out.println("\t-propspath  Additional directories where to search for properties/reg/xml file dependencies (used with -depend)");
	System.out.println("\t-dllpath    Additional directories where to search for dll file dependencies (used with -depend)");
	System.out.println("\t-noexit     Continues even if an error is encountered");
        System.out.println();
    }

    /**
     * Writes msg to standard error with the PRG prefix and exits with code unless noexit is set.
     * When it returns, the caller must skip the current item itself, which is why call sites
     * follow it with continue or return.
     */
    private static void abort(int code, String msg)
    {
        System.err.println(PRG + ": " + msg);
        if (!noexit)
	     System.exit(code);
    }
    /**
     * Same as the two-argument form, but the noexit argument shadows the field and alone decides
     * whether to exit.
     */
    private static void abort(int code, String msg, boolean noexit)
    {
        System.err.println(PRG + ": " + msg);
        if (!noexit)
	     System.exit(code);
    }
    /**
     * Reports a throwable with no extra message line.
     */
    private static void abort(int code, Throwable t)
    {
        abort(code, t, null);
    }

    /**
     * Writes the optional message, then the prefix on its own and the stack trace directly after
     * it, so the trace's first line carries the prefix.
     */
    private static void abort(int code, Throwable t, String msg)
    {
        if(msg != null) System.err.println(PRG + ": " + msg);
        System.err.print(PRG + ": ");
        t.printStackTrace();
        if (!noexit)
	     System.exit(code);
    }

    /**
     * Command-line entry: any failure that escapes start, such as an IOException other than
     * ZipException while opening a jar, ends in a stack trace and exit status 2.
     */
    public static void main(String[] args)
    {
        try
        {
            start(args);
        }
        catch (ThreadDeath t)
        {
            // ThreadDeath is rethrown rather than reported, so stopping the thread still works as
            // the platform expects.
            throw t;
        }
        catch (Throwable t)
        {
            abort(2,t);
        }
    }

    /**
     * Runs start as a library call: the caller's ignore list and mode are stored in the static
     * fields, and the three semicolon-separated directory lists and the file are packed into an
     * argument array. noexit keeps errors from ending the JVM. Returns the set built for
     * searchFile, empty when depend is false, or null when the file name has no extension.
     */
    public static HashSet getDependencyJars(boolean fromInstallTool, String searchFile, boolean depend, boolean full, String clspath, String propspath, String dllspath, ArrayList ignoreList) throws Throwable
    {
	JarTool.ignoreList = ignoreList;
    	JarTool.fromInstallTool = fromInstallTool;
	JarTool.depend = depend;
	// Forcing full off selects collection mode, so writePath adds absolute paths to the set
	// instead of printing a tree, whatever the full argument was.
	JarTool.full = false;
    	String[] args = { "-classpath", clspath, "-propspath", propspath, "-dllpath", dllspath, searchFile };
    	JarTool.noexit = true;
    	return start(args);
    }

    /**
     * Parses options into the static fields, extends the search lists, creates out, then handles
     * each non-option argument by its extension. Returns the dependency set of the last input
     * whose branch produced one, or the initial empty set if none did.
     */
    private static HashSet start(String[] args) throws Throwable
    {
	// Input files in command-line order; despite its name it holds every non-option argument, not
	// only jars.
	ArrayList jars = new ArrayList();
        String option = "";
	// Reassigned by each input that is walked, so only the last walked input's set is returned.
	HashSet dependJars = new HashSet();

        try
        {
            PrintWriter pw = null;
            for (int i = 0;i < args.length; ++i)
            {
                if ("-manifest".equals(args[i]))
                {
                    JarTool.manifest = true;
                }
                else if ("-depend".equals(args[i]))
                {
                    JarTool.depend = true;
                }
                else if ("-short".equals(args[i]))
                {
                    JarTool.full = false;
                    JarTool.partial = false;
                }
                else if ("-full".equals(args[i]))
                {
                    JarTool.full = true;
                    JarTool.partial = false;
                }
                else if ("-partial".equals(args[i]))
                {
                    JarTool.full = true;
                    JarTool.partial = true;
                }
                else if ("-classpath".equals(args[i]))
                {
                    // option remembers which path option is being read so the catch below can name
                    // it; args[++i] takes the next argument as the value and throws
                    // ArrayIndexOutOfBoundsException when none is left.
                    option = args[i];
		    // Splits only on semicolons, e.g. "libA;libB" gives two entries; a value with spaces
		    // stays one directory name.
		    StringTokenizer st = new StringTokenizer(args[++i], ";");
		    while (st.hasMoreTokens())
                    {
		    	File dir = new File(st.nextToken());
		    	// Entries that do not exist or are not directories are dropped without a message.
		    	if (dir.exists() && dir.isDirectory())
                        {
		    		JarTool.jardirs.add(dir);
		    	}
		    }
                }
                else if ("-propspath".equals(args[i]))
                {
                    // Same parsing as -classpath, feeding the search list for XML names.
                    option = args[i];
		    StringTokenizer st = new StringTokenizer(args[++i], ";");
		    while (st.hasMoreTokens())
                    {
		    	File dir = new File(st.nextToken());
		    	if (dir.exists() && dir.isDirectory())
                        {
		    		JarTool.propsdirs.add(dir);
		    	}
		    }
                }
                else if ("-dllpath".equals(args[i]))
                {
                    // Same parsing as -classpath, feeding the search list for Dll-Path names.
                    option = args[i];
		    StringTokenizer st = new StringTokenizer(args[++i], ";");
		    while (st.hasMoreTokens())
                    {
		    	File dir = new File(st.nextToken());
		    	if (dir.exists() && dir.isDirectory())
                        {
		    		JarTool.dlldirs.add(dir);
		    	}
		    }
                }
		else if ("-help".equals(args[i])) {
		    JarTool.usage();
		    System.exit(0);
		}
                else if ("-noexit".equals(args[i]))
                {
                    JarTool.noexit = true;
                }
                else
                {
                    // Any other argument is taken as an input file, including unrecognised words
                    // that start with '-'.
                    jars.add(new File(args[i]));
                }
            }

            // Defaults are appended after the user directories, so the locate methods try them
            // last; unlike user entries they are added without an existence check. File.separator
            // + "lib" names a lib directory at the file-system root.
            JarTool.jardirs.add(new File(File.separator + "lib"));
            JarTool.propsdirs.add(new File(File.separator + "properties"));
            JarTool.dlldirs.add(new File(File.separator + "lib"));

	    // In library mode out is not created; every print reached in that mode is guarded by
	    // fromInstallTool or needs full, which getDependencyJars clears.
	    if(!fromInstallTool){
                if (pw == null)
                {
                    /**
                     * Handle stdout.
                     */
                    Writer w = new OutputStreamWriter(System.out);
                    // Autoflush makes each println reach standard output at once, so output keeps
                    // its order relative to the error messages on standard error.
                    pw = new PrintWriter(new BufferedWriter(w), true);
                }

                JarTool.out = new IndentingPrintWriter(pw, 0);
	    }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // With noexit set this returns, and processing continues with the files parsed before
            // the missing value.
            abort(3, "Missing argument for option: " + option);
        }

        // Runs before the loop, so an empty file list prints usage and exits with 0 even when
        // noexit is set.
        if (jars.size() == 0)
        {
            JarTool.usage();
            System.exit(0);
        }

        Iterator i = jars.iterator();
        while (i.hasNext())
        {
            File file = (File) i.next();
            String fname = file.getName();

            // The extension is everything from the last dot, e.g. "app.v2.jar" gives ".jar"; the
            // comparisons below are case-sensitive, so ".JAR" matches no branch and the file is
            // skipped.
            int index = fname.lastIndexOf('.');
            if (index == -1)
            {
                abort(4, "unknwown file type: \"" + file + "\"");
                // Reached only when noexit let abort return; this stops all remaining inputs, not
                // just this one.
                return null;
            }
            String ext = fname.substring(index);

            if (ext.equals(".properties"))
            {
                // The banner only separates inputs when several are given and the tree mode is on.
                if (jars.size() > 1 && full && !fromInstallTool)
                {
                    out.println("=============================================\nProperties: " + file + "\n=============================================");
                }
                FileProperties props = null;
                try
                {
                    props = new FileProperties(file);
                }
                catch (IOException e)
                {
                    abort(4, e, "Error opening properties file: \"" + file + "\"");
                    continue;
                }

                // Only files whose name starts with "application." in any case and is longer than
                // those 12 characters are walked: "application.properties" (22 characters)
                // qualifies, "app.properties" is loaded but ignored.
                if (depend && fname.length() > 12 && fname.substring(0,12).equalsIgnoreCase("application."))
                {
                    dependJars = output_propsdepend(file, props);
                }

            }
            else if (ext.equals(".reg"))
            {
                if (jars.size() > 1 && full && !fromInstallTool)
                {
                    out.println("=============================================\nRegistry: " + file + "\n=============================================");
                }
                BufferedReader reader = null;
                // The outer try exists only so the finally closes the reader whether the walk
                // succeeds or throws; close errors are ignored.
                try {
                	try {
                        reader = new BufferedReader(new FileReader(file));
                	} catch(IOException e) {
                		abort(4, e, "Error opening registry file: \"" + file + "\"");
                		continue;
                	}
		    if (depend)
		    {
		    	dependJars = output_regdepend(file, reader);
		    }
                } finally {
                    if (reader != null) {
                    	try { reader.close(); } catch(IOException e) {}
                    }
                }
            }
            else if (ext.equals(".xml")) {
                if (jars.size() > 1 && full && !fromInstallTool) {
                    out.println("=============================================\nXML: " + file + "\n=============================================");
                }
                // Only these four names, compared without case, are parsed; any other XML input
                // gets at most its banner.
                if (fname.equalsIgnoreCase("engine.xml") || fname.equalsIgnoreCase("editor.xml") || fname.equalsIgnoreCase("customengine.xml") || fname.equalsIgnoreCase("customeditor.xml")) {
                	XMLFile xml = null;
                	try {
                		xml = new XMLFile(file);
                	} catch(IOException e) {
                        abort(4, e, "Error opening xml file: \"" + file + "\"");
                        continue;
                	}
		    if (depend)
		    {
		    	dependJars = output_xmldepend(file, xml);
		    }
               }
            }
            else if (ext.equals(".jar") || ext.equals(".zip"))
            {
                if (jars.size() > 1 && full && !fromInstallTool)
                {
                    out.println("=============================================\nJar: " + file + "\n=============================================");
                }
                JarFile jar = null;
                try
                {
                    // false turns off signature verification; only ZipException is handled here,
                    // so other IOExceptions propagate to main and end with status 2.
                    jar = new JarFile(file, false);
                }
                catch (ZipException e)
                {
                    abort(4, e, "Error opening jar file: \"" + file + "\"");
                    continue;
                }

                if (JarTool.manifest || JarTool.depend)
                {
                    // The manifest is fetched before the jar is closed; from here on only m is
                    // read, and the closed JarFile is passed along but never used to read entries.
                    Manifest m = jar.getManifest();
                    jar.close();
                    if (m == null)
                    {
                        // Without a manifest there is nothing to list or follow, so neither the
                        // listing nor the walk runs for this jar.
                        if (full)
                            out.println("No Manifest defined for this jar file.\n");
                        continue;
                    }

                    // With both -manifest and -depend the manifest is printed first and the tree
                    // follows it.
                    if (JarTool.manifest)
                        output_jarmanifest(file, jar, m);
                    if (JarTool.depend)
                    {
                        dependJars = output_jardepend(file, jar, m);
                    }
                }
                else
                    jar.close();
            }
        }
	return dependJars;
    }

    /**
     * Prints the main attributes, then each named section as a blank line, a "Name:" line and that
     * section's attributes, and ends with one blank line.
     */
    private static void output_jarmanifest(File file, JarFile jar, Manifest m) throws Throwable
    {
        JarTool.writeMainAttributes(m.getMainAttributes());
        Iterator j = m.getEntries().entrySet().iterator();
        while (j.hasNext())
        {
            JarTool.out.println();
            Map.Entry e = (Map.Entry) j.next();
            JarTool.out.println("Name: " + e.getKey());
            JarTool.write((Attributes) e.getValue());
        }
        JarTool.out.println();
    }

    /**
     * Walks the four classpath-style properties of one properties file, the two jar lists through
     * writePath and the two XML lists through writeXMLPath. All four share one stack and one
     * result set, so a name listed twice is expanded once in partial mode. Then prints the
     * summary.
     */
    private static HashSet output_propsdepend(File file, FileProperties props) throws Throwable
    {
        ArrayList rjars = new ArrayList();
        HashSet jars = new HashSet();
        IndentingPrintWriter writer = null;
        if(!fromInstallTool)
        	writer = new IndentingPrintWriter(JarTool.out, "| ");

        // Tree mode prints the root as the first tree line with its absolute path; collection mode
        // instead records the root's absolute path, so in that mode the set holds absolute paths
        // only, root included.
        if (depend && full)
        {
            if(!fromInstallTool)
            	println(file.getName(), "    " + file.getAbsolutePath(), JarTool.out);
        }
        else
        {
            // Only the absolute path is added here; the root's bare name is not in the set, so a
            // later reference to it is caught by the stack, not by the set.
            jars.add(new IgnoreCaseString(file.getAbsolutePath()));
        }

        // The root's name sits at the bottom of the stack, so a reference back to it is flagged as
        // recursion, and unresolved-entry chains end with it.
        IgnoreCaseString icsfile = new IgnoreCaseString(file.getName());
        rjars.add(icsfile);
        // A property that is missing yields null, which writePath and writeXMLPath treat as an
        // empty list.
        JarTool.writePath(file, props.getProperty("com.cisco.manager.classpath"), null, rjars, jars, writer);
        JarTool.writePath(file, props.getProperty("com.cisco.startable.classpath"), null, rjars, jars, writer);
        JarTool.writeXMLPath(file, props.getProperty("com.cisco.manager.xml.classpath"), rjars, jars, writer);
        JarTool.writeXMLPath(file, props.getProperty("com.cisco.manager.xml.custom.classpath"), rjars, jars, writer);
        // Pops the root, leaving the stack empty as it was found.
        rjars.remove(icsfile);

        if(!fromInstallTool){
        	if (depend)
	        {
	            // The legend explains the " ..." marker; it depends on the global didPartial,
	            // which may have been set while walking an earlier input.
	            if (didPartial)
	            {
	                JarTool.out.println();
	                JarTool.out.println("... indicates a file that was already encountered before and was not re-processed.");
	            }
	            // Tree mode ends with one "Dependencies:" line listing the sorted names after
	            // spaces; collection mode prints each sorted absolute path on its own line.
	            if (full)
	            {
	                JarTool.out.println();
	                JarTool.out.print("Dependencies:");
	            }
	            Iterator i = JarTool.sort(jars);
	            while (i.hasNext())
	            {
	                if (full)
	                    JarTool.out.print(" " + i.next());
	                else
	                    JarTool.out.println(i.next());
	            }
	
	            if (full)
	                JarTool.out.println();
	        }
	        else
	        {
	            Iterator i = JarTool.sort(jars);
	            while (i.hasNext())
	            {
	                JarTool.out.println(i.next());
	            }
	        }
	}

	return jars;

    }

    /**
     * Same flow and output as output_propsdepend, but the classpath values come from a registry
     * export read line by line.
     */
    private static HashSet output_regdepend(File file, BufferedReader reader) throws Throwable
    {
        ArrayList rjars = new ArrayList();
        HashSet jars = new HashSet();
        IndentingPrintWriter writer = null;
        if(!fromInstallTool)
        	writer = new IndentingPrintWriter(JarTool.out, "| ");

        if (depend && full)
        {
            if(!fromInstallTool)
            	println(file.getName(), "    " + file.getAbsolutePath(), JarTool.out);
        }
        else
        {
            jars.add(new IgnoreCaseString(file.getAbsolutePath()));
        }

        IgnoreCaseString icsfile = new IgnoreCaseString(file.getName());
        rjars.add(icsfile);

	String line = null;
        // True while inside one specific archive-components section; the section header sets it
        // and any other line starting with "[" clears it, so values are taken only from that
        // section.
        boolean inArchiveKey = false;
	while((line = reader.readLine()) != null)
        {
            // Trimming lets indented lines match the prefixes below.
            line = line.trim();
            // Each substring offset equals the length of the matched prefix, and length - 1 drops
            // the closing quote. For example, a 43-character line with the 31-character first
            // prefix gives substring(31, 42), the 11-character value "a.jar;b.jar".
            if(line.startsWith("\"com.cisco.manager.classpath\"=\""))
                JarTool.writePath(file, line.substring(31, line.length() - 1), null, rjars, jars, writer);
            else if(line.startsWith("\"com.cisco.startable.classpath\"=\""))
                JarTool.writePath(file, line.substring(33, line.length() - 1), null, rjars, jars, writer);
            else if(line.startsWith("\"com.cisco.manager.xml.classpath\"=\""))
                JarTool.writeXMLPath(file, line.substring(35, line.length() - 1), rjars, jars, writer);
            else if(line.startsWith("\"com.cisco.manager.xml.custom.classpath\"=\""))
                JarTool.writeXMLPath(file, line.substring(42, line.length() - 1), rjars, jars, writer);
            else if(line.startsWith("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Cisco Systems, Inc.\\CRS\\ArchiveComponents\\Node]"))
                inArchiveKey = true;
            else if(line.startsWith("["))
                inArchiveKey = false;
            else if (line.startsWith("\"") && line.endsWith("\"") && line.length() > 5)
            {
                // Looks for the quote-equals-quote separator after the opening quote. For the line
                // "x"="y.jar" (11 characters), i is 2 and substring(5, 10) is "y.jar"; lines of 5
                // characters or fewer are skipped.
                int i = line.indexOf("\"=\"", 1);
                if (i != -1)
                {
                    // Such name/value lines outside the archive section are read but ignored.
                    if (inArchiveKey)
            		JarTool.writePath(file, line.substring(i + 3, line.length() - 1), null, rjars, jars, writer);
                }
            }
        }
	rjars.remove(icsfile);

        if(!fromInstallTool){
            if (depend)
            {
                if (didPartial)
                {
                    JarTool.out.println();
                    JarTool.out.println("... indicates a file that was already encountered before and was not re-processed.");
                }
                if (full)
                {
                    JarTool.out.println();
                    JarTool.out.print("Dependencies:");
                }
                Iterator i = JarTool.sort(jars);
                while (i.hasNext())
                {
                    if (full)
                        JarTool.out.print(" " + i.next());
                    else
                        JarTool.out.println(i.next());
                }

                if (full)
                    JarTool.out.println();
            }
            else
            {
                Iterator i = JarTool.sort(jars);
                while (i.hasNext())
                {
                    JarTool.out.println(i.next());
                }
            }
	}

	return jars;

    }

    /**
     * For the four named XML files: the classpath collected by XMLFile, as text, is walked as a
     * jar list with the XML file as base, then printed like the other output methods.
     */
    private static HashSet output_xmldepend(File file, XMLFile xml) throws Throwable
    {
        ArrayList rjars = new ArrayList();
        HashSet jars = new HashSet();
        IndentingPrintWriter writer = null;
        if(!fromInstallTool)
        	writer = new IndentingPrintWriter(JarTool.out, "| ");

        if (depend && full)
        {
            if(!fromInstallTool)
            	println(file.getName(), "    " + file.getAbsolutePath(), JarTool.out);
        }
        else
        {
            jars.add(new IgnoreCaseString(file.getAbsolutePath()));
        }

        IgnoreCaseString icsfile = new IgnoreCaseString(file.getName());
        rjars.add(icsfile);
        JarTool.writePath(file, xml.classpath.toString(), null, rjars, jars, writer);
        rjars.remove(icsfile);

        if(!fromInstallTool){
            if (depend)
            {
                if (didPartial)
                {
                    JarTool.out.println();
                    JarTool.out.println("... indicates a file that was already encountered before and was not re-processed.");
                }
                if (full)
                {
                    JarTool.out.println();
                    JarTool.out.print("Dependencies:");
                }
                Iterator i = JarTool.sort(jars);
                while (i.hasNext())
                {
                    if (full)
                        JarTool.out.print(" " + i.next());
                    else
                        JarTool.out.println(i.next());
                }

                if (full)
                    JarTool.out.println();
            }
            else
            {
                Iterator i = JarTool.sort(jars);
                while (i.hasNext())
                {
                    JarTool.out.println(i.next());
                }
            }
        }

        return jars;
    }

    /**
     * For a jar input: reads Class-Path and Dll-Path from the main attributes and walks both in
     * one writePath call with the jar as base. Relative names are therefore looked up in the jar's
     * own directory first.
     */
    private static HashSet output_jardepend(File file, JarFile jar, Manifest m) throws Throwable
    {
        Attributes main = m.getMainAttributes();
        // Either value may be null when the attribute is absent; writePath then skips that list.
        String classpath = main.getValue(Attributes.Name.CLASS_PATH);
        String dllpath = main.getValue(DLL_PATH);

        ArrayList rjars = new ArrayList();
        HashSet jars = new HashSet();
        IgnoreCaseString icsfile = new IgnoreCaseString(file.getName());
        IndentingPrintWriter writer = null;
        if(!fromInstallTool)
        	writer = new IndentingPrintWriter(JarTool.out, "| ");

        if (JarTool.depend && JarTool.full)
        {
            if(!fromInstallTool)
            	println(file.getName(), "    " + file.getAbsolutePath(), JarTool.out);
        }
        else
        {
            jars.add(new IgnoreCaseString(file.getAbsolutePath()));
        }

        rjars.add(icsfile);
        JarTool.writePath(file, classpath, dllpath, rjars, jars, writer);
        rjars.remove(icsfile);

        if(!fromInstallTool){
        	if (JarTool.depend)
	        {
	            if (JarTool.didPartial)
	            {
	                JarTool.out.println();
	                JarTool.out.println("... indicates a file that was already encountered before and was not re-processed.");
	            }
	            if (JarTool.full)
	            {
	                JarTool.out.println();
	                JarTool.out.print("Dependencies:");
	            }
	            Iterator i = JarTool.sort(jars);
	            while (i.hasNext())
	            {
	                if (JarTool.full)
	                    JarTool.out.print(" " + i.next());
	                else
	                    JarTool.out.println(i.next());
	            }
	            if (JarTool.full)
	                JarTool.out.println();
	        }
	        else
	        {
	            Iterator i = JarTool.sort(jars);
	            while (i.hasNext())
	            {
	                JarTool.out.println(i.next());
	            }
	        }
	}

	return jars;

    }

    /**
     * Copies the set into a list and sorts it by the elements' natural order, so output does not
     * depend on hash order; the elements must be mutually comparable or Collections.sort throws.
     */
    private static Iterator sort(HashSet set)
    {
        ArrayList list = new ArrayList(set.size());
        list.addAll(set);
        Collections.sort(list);
        return list.iterator();
    }

    /**
     * Pads left so right starts near column 50, counting two columns per indent level. Example:
     * "foo.jar" at indent 1 gets 50 - 7 - 2 = 41 spaces; text of 50 characters or more gets no
     * padding.
     */
    private static void println(String left, String right, IndentingPrintWriter pw)
    {
        pw.print(left);
        for (int i = 50 - left.length() - 2 * pw.getIndent(); i > 0; --i)
        {
            pw.print(" ");
        }
        pw.println(right);
    }

    /**
     * Walks a list of XML file names: each one is checked against the stack, located through the
     * properties search list, recorded, then parsed, and its classpath is walked as a jar list
     * with that XML file as base. Unlike writePath, names are not checked for an extension.
     */
    private static void writeXMLPath(File base, String xmlpath, ArrayList rjars, HashSet jars, IndentingPrintWriter pw) throws Throwable
    {
        try
        {
            // Indentation grows one level per nesting in tree mode; the matching decrease is in
            // the outer finally so it happens on every exit path.
            if (!fromInstallTool && full)
                pw.increaseIndent();
            if (xmlpath != null)
            {
                // Space, semicolon and comma all separate names, e.g. "a.xml; b.xml,c.xml" gives
                // three tokens.
                StringTokenizer st = new StringTokenizer(xmlpath, " ;,");
                if (st.countTokens() > 0)
                {
                    while (st.hasMoreTokens())
                    {
                        String name = st.nextToken();
                        IgnoreCaseString icsname = new IgnoreCaseString(name);
                        // A name already on the stack of files being expanded means a cycle: in
                        // depend mode it is marked in the tree or skipped, otherwise abort is
                        // called with status 6.
                        if (rjars.contains(icsname))
                        {
                            if (depend)
                            {
                                if(full)
                		    if(!fromInstallTool)
		                    	println(name, "*** recursion detected", pw);
                                continue;
                            }
                            else
                            {
                                abort(6, "Recursion detected for \"" + name + "\".");
                                continue;
                            }
                        }
                        // The name is pushed before the lookup so nested calls and the unresolved
                        // chain see it; the inner finally pops it on every path, including each
                        // continue.
                        rjars.add(icsname);
                        try
                        {
                            File file = locateProps(base, name);
                            if (file == null)
                            {
                                if (depend && full)
                                {
                                    jars.add(icsname);
                                    if(!fromInstallTool)
                                    	println(name, "*** unresolved xml file", pw);
				    else
				    	System.out.println("**** " + name + " is an unresolved xml file");	
                                    continue;
                                }
                                else
                                {
                                	StringBuffer buf = null;
                                	// The name is already on top of the stack, so starting at
                                	// size() - 1 skips it. Example: stack [app.properties, x.xml]
                                	// gives key "x.xml<-app.properties" and the message
                                	// "referenced from {app.properties}".
                                	ListIterator i = rjars.listIterator(rjars.size() - 1);
                                	String key = null;
                                	if(i.hasPrevious())
                                	{
                                		buf = new StringBuffer();
                                		buf.append(i.previous());
                                		key = name + "<-" + buf;
                                	}
                                	// The key names only the immediate referrer, so the same
                                	// missing file reached from the same referrer through another
                                	// route is not reported again.
                                	if(key != null && !unresolved.contains(key)) {
                                		while(i.hasPrevious())
                                			buf.append(" <- ").append(i.previous());
                                		if(buf == null)
                                			abort(7, "Unresolved xml file for \"" + name + "\".");
                                		else
                                			abort(7, "Unresolved xml file for \"" + name + "\" referenced from {" + buf + "}");
                                		unresolved.add(key);
                                	}
                                	continue;
                                }
                            }
                            // Tree mode tracks bare names; a name already seen is shown with "
                            // ..." and not expanded again when partial is set, otherwise it is
                            // expanded again.
                            if (depend && full)
                            {
                                if (partial && jars.contains(icsname))
                                {
                                	if(!fromInstallTool)
                                    		println(name + " ...", "    " + file.getAbsolutePath(), pw);
                                    didPartial = true;
                                    continue;
                                }
                                else
                                {
                                    jars.add(icsname);
		                    if(!fromInstallTool)
                                    		println(name, "    " + file.getAbsolutePath(), pw);
                                }
                            }
                            else
                            {
                                // Collection mode deduplicates by absolute path and skips
                                // expansion of a file that was already collected, so each file is
                                // parsed once per walk.
                                IgnoreCaseString icsfile = new IgnoreCaseString(file.getAbsolutePath());
                                if (jars.contains(icsfile))
                                    continue;
                                jars.add(icsfile);
                            }
                            XMLFile xml = null;
                            try
                            {
                                // Any exception while parsing is reported as an open error for
                                // this file only, and the walk moves on to the next name.
                                xml = new XMLFile(file);
                            }
                            catch (Exception e)
                            {
                                abort(4, e, "Error opening xml file: \"" + file + "\"");
                                continue;
                            }

                            // The found XML file becomes the base, so names in its classpath are
                            // looked up next to it first.
                            JarTool.writePath(file, xml.classpath.toString(), null, rjars, jars, pw);
                        }
                        finally
                        {
                            rjars.remove(icsname);
                        }
                    }
                }
            }
        }
        finally
        {
            // Undoes the increase made at entry, keeping indentation balanced across nested calls
            // and exceptions.
            if (!fromInstallTool && full)
                pw.decreaseIndent();
        }
    }

    /**
     * Walks a jar list and then a dll list. Each jar token is checked for a .jar or .zip
     * extension, checked against the stack, looked up, recorded and opened, and its manifest's
     * Class-Path and Dll-Path are walked recursively with the found jar as base. Dll names are
     * only located and recorded. Problems are printed in tree mode or passed to abort otherwise.
     */
    private static void writePath(File base, String classpath, String dllpath, ArrayList rjars, HashSet jars, IndentingPrintWriter pw) throws Throwable
    {
        try
        {
            if (!fromInstallTool && full)
                pw.increaseIndent();

            if (classpath != null)
            {
                // Jar names are separated by space, semicolon or comma, e.g. "a.jar;b.zip, c.jar"
                // gives three tokens.
                StringTokenizer st = new StringTokenizer(classpath, " ;,");
                if (st.countTokens() > 0)
                {
                    while (st.hasMoreTokens())
                    {
                        String name = st.nextToken();
                        int index = name.lastIndexOf('.');

                        // A name without a dot cannot be classified; tree mode marks it, while
                        // collection mode reports it once per referrer.
                        if (index == -1)
                        {
                            if (depend && full)
                            {
				if(!fromInstallTool)
                            		println(name, "*** unknown jar file", pw);
				else
					System.out.println("**** " + name + " unknown jar file");	
                                continue;
                            }
                            else
                            {
                            	StringBuffer buf = null;
                            	// The name has not been pushed yet, so starting at size() makes
                            	// the first previous() the file that lists it.
                            	ListIterator i = rjars.listIterator(rjars.size());
                            	String key = null;
                            	if(i.hasPrevious())
                            	{
                            		buf = new StringBuffer();
                            		buf.append(i.previous());
                            		key = name + "<-" + buf;
                            	}
                            	if(key != null && !unresolved.contains(key)) {
                            		while(i.hasPrevious())
                            			buf.append(" <- ").append(i.previous());
                            		if(buf == null)
                            			abort(7, "Unknown jar file \"" + name + "\".");
                            		else
                            			abort(7, "Unknown jar file \"" + name + "\" referenced from {" + buf + "}");
                            		unresolved.add(key);
                            	}
                            	continue;
                            }
                        }

                        String ext = name.substring(index);
                        // Only .jar and .zip are followed, compared case-sensitively; e.g.
                        // "native.dll" placed in a Class-Path is reported as an unknown jar file.
                        if (!ext.equals(".jar") && !ext.equals(".zip"))
                        {
                            if (depend && full)
                            {
				if(!fromInstallTool)
                            		println(name, "*** unknown jar file", pw);
				else
					System.out.println("**** " + name + "  unknown jar file");	
                                continue;
                            }
                            else
                            {
                            	StringBuffer buf = null;
                            	ListIterator i = rjars.listIterator(rjars.size());
                            	String key = null;
                            	if(i.hasPrevious())
                            	{
                            		buf = new StringBuffer();
                            		buf.append(i.previous());
                            		key = name + "<-" + buf;
                            	}
                            	if(key != null && !unresolved.contains(key)) {
                            		while(i.hasPrevious())
                            			buf.append(" <- ").append(i.previous());
                            		if(buf == null)
                            			abort(7, "Unknown jar file \"" + name + "\".");
                            		else
                            			abort(7, "Unknown jar file \"" + name + "\" referenced from {" + buf + "}");
                            	}
                            	unresolved.add(key);
                            	continue;
                            }
                        }

                        IgnoreCaseString icsname = new IgnoreCaseString(name);
                        // Example cycle: a.jar lists b.jar and b.jar lists a.jar; while expanding
                        // b.jar the stack is [root, a.jar, b.jar], so a.jar is found on it and not
                        // expanded again.
                        if (rjars.contains(icsname))
                        {
                            if (depend)
                            {
                                if(full)
                		    if(!fromInstallTool)
                                    		println(name, "*** recursion detected", pw);
                                continue;
                            }
                            else
                            {
                                abort(6, "Recursion detected for \"" + name + "\".");
                                continue;
                            }

                        }
                        // Pushed before the ignore check and lookup; the inner finally pops it
                        // whichever continue is taken.
                        rjars.add(icsname);
                        try
                        {
                            // An ignored name is neither located nor recorded, and its own
                            // dependencies are not walked.
                            if(ignoreList.contains(name)) 
                            	continue;
                            File file = locateJar(base, name);
                            if (file == null)
                            {
                                if (depend && full)
                                {
                                    jars.add(icsname);
				    if(!fromInstallTool)
                                    		println(name, "*** unresolved jar file", pw);
				    else
                                    		System.out.println("**** " + name + " unresolved jar file");
                                    continue;
                                }
                                else
                                {
                                	StringBuffer buf = null;
                                	// The name is already on top of the stack, so starting at
                                	// size() - 1 makes the chain begin with its referrer.
                                	ListIterator i = rjars.listIterator(rjars.size() - 1);
                                	String key = null;
                                	if(i.hasPrevious())
                                	{
                                		buf = new StringBuffer();
                                		buf.append(i.previous());
                                		key = name + "<-" + buf;
                                	}
                                	if(key != null && !unresolved.contains(key)) {
                                		while(i.hasPrevious())
                                			buf.append(" <- ").append(i.previous());
                                		if(buf == null)
                                			abort(7, "Unresolved jar file for \"" + name + "\".");
                                		else
                                			abort(7, "Unresolved jar file for \"" + name + "\" referenced from {" + buf + "}");
                                		unresolved.add(key);
                                	}
                                	continue;
                                }
                            }
                            if (depend && full)
                            {
                                // In partial tree mode a jar already in the set is shown with "
                                // ..." and its manifest is not read again.
                                if (partial && jars.contains(icsname))
                                {
			            if(!fromInstallTool)
                                    	println(name + " ...", "    " + file.getAbsolutePath(), pw);
                                    didPartial = true;
                                    continue;
                                }
                                else
                                {
                                    jars.add(icsname);
		                    if(!fromInstallTool)
                                    	println(name, "    " + file.getAbsolutePath(), pw);
                                }
                            }
                            else
                            {
                                // Collection mode records each jar by absolute path and expands it
                                // only the first time it is found.
                                IgnoreCaseString icsfile = new IgnoreCaseString(file.getAbsolutePath());
                                if (jars.contains(icsfile))
                                    continue;
                                jars.add(icsfile);
                            }

                            JarFile jar = null;
                            try
                            {
                                // A jar that cannot be opened as a zip is reported and skipped; it
                                // stays recorded in the set because it was added above.
                                jar = new JarFile(file, false);
                            }
                            catch (ZipException e)
                            {
                                abort(4, e, "Error opening jar file: \"" + file + "\"");
                                continue;
                            }
                            Manifest m = jar.getManifest();
                            jar.close();
                            if (m != null)
                            {
                                // The found jar becomes the base, so its relative Class-Path and
                                // Dll-Path names resolve next to it first; a jar without a
                                // manifest ends the branch.
                                JarTool.writePath(file, m.getMainAttributes().getValue(Attributes.Name.CLASS_PATH), m.getMainAttributes().getValue(JarTool.DLL_PATH), rjars, jars, pw);
                            }
                        }
                        finally
                        {
                            rjars.remove(icsname);
                        }
                    }
                }
            }

            // Dll names are split on whitespace only, unlike the jar list, and are never checked
            // for recursion because they are not opened.
            if (dllpath != null)
            {
                StringTokenizer st = new StringTokenizer(dllpath);
                if (st.countTokens() > 0)
                {
                    while (st.hasMoreTokens())
                    {
                        String name = st.nextToken();
                        IgnoreCaseString icsname = new IgnoreCaseString(name);
                        // Pushed only so the unresolved chain logic, which starts at size() - 1,
                        // works the same as for jars.
                        rjars.add(icsname);
                        try
                        {
                            File file = JarTool.locateDll(base, name);
                            if (file == null)
                            {
                                if (depend && full)
                                {
                                    jars.add(icsname);
				    if(!fromInstallTool)
                                    		println(name, "*** unresolved dll file", pw);
				    else 
					System.out.println("**** " + name + " unresolved dll file");						
                                    continue;
                                }
                                else
                                {
                                	StringBuffer buf = null;
                                	ListIterator i = rjars.listIterator(rjars.size() - 1);
                                	String key = null;
                                	if(i.hasPrevious())
                                	{
                                		buf = new StringBuffer();
                                		buf.append(i.previous());
                                		key = name + "<-" + buf;
                                	}
                                	if(key != null && !unresolved.contains(key)) {
                                		while(i.hasPrevious())
                                			buf.append(" <- ").append(i.previous());
                                		if(buf == null)
                                			abort(7, "Unresolved dll file for \"" + name + "\".");
                                		else
                                			abort(7, "Unresolved dll file for \"" + name + "\" referenced from {" + buf + "}");
                                		unresolved.add(key);
                                	}
                                	continue;
                                }
                            }
                            if (depend && full)
                            {
                                // In partial tree mode a repeated dll is only marked with " ...";
                                // nothing is expanded either way.
                                if (partial && jars.contains(icsname))
                                {
			            if(!fromInstallTool)
                                    	println(name + " ...", "    " + file.getAbsolutePath(), pw);
                                    didPartial = true;
                                }
                                else
                                {
                                    jars.add(icsname);
				    if(!fromInstallTool)
                                    	println(name, "    " + file.getAbsolutePath(), pw);
                                }
                            }
                            else
                            {
                                // Collection mode records each dll by absolute path once.
                                IgnoreCaseString icsfile = new IgnoreCaseString(file.getAbsolutePath());
                                if (jars.contains(icsfile))
                                    continue;
                                jars.add(icsfile);
                            }
                        }
                        finally
                        {
                            rjars.remove(icsname);
                        }
                    }
                }
            }
        }
        finally
        {
            // Balances the indent increase made at entry, even when a nested call throws.
            if (!fromInstallTool && full)
                pw.decreaseIndent();
        }
        
    }

    /**
     * Returns the first existing file: first next to base, then in each jardirs entry in order, or
     * null if none exists. A base with no parent gives a null parent, which the File constructor
     * treats as a path relative to the working directory.
     */
    private static File locateJar(File base, String jar)
    {
        File file = new File(base.getParentFile(), jar);
        if (file.exists())
        	return file;

        Iterator i = JarTool.jardirs.iterator();
        while (i.hasNext())
        {
            File dir = (File) i.next();
            file = new File(dir, jar);
	    if(file.exists())
                return file;
        }
        return null;
    }

    /**
     * Same lookup order as locateJar, but searching propsdirs after the base's directory.
     */
    private static File locateProps(File base, String props)
    {
        File file = new File(base.getParentFile(), props);
        if (file.exists())
        	return file;

        Iterator i = JarTool.propsdirs.iterator();
        while (i.hasNext())
        {
            File dir = (File) i.next();
            file = new File(dir, props);
	    if(file.exists())
                return file;
        }
        return null;
    }

    /**
     * Same lookup order as locateJar, but searching dlldirs after the base's directory.
     */
    private static File locateDll(File base, String dll)
    {
        File file = new File(base.getParentFile(), dll);
        if (file.exists())
        	return file;

        Iterator i = JarTool.dlldirs.iterator();
        while (i.hasNext())
        {
            File dir = (File) i.next();
            file = new File(dir, dll);
	    if(file.exists())
                return file;
        }
        return null;
    }

    /**
     * Prints the version line first, Manifest-Version or else Signature-Version, then the other
     * main attributes with that version skipped.
     */
    private static void writeMainAttributes(Attributes main) throws Throwable
    {
        Attributes.Name vername = Attributes.Name.MANIFEST_VERSION;
        String version = main.getValue(vername);

        // Falls back so that signature-only manifests still get a leading version line.
        if (version == null)
        {
            vername = Attributes.Name.SIGNATURE_VERSION;
            version = main.getValue(vername);
        }

        if (version != null)
        {
            JarTool.out.println(vername + ": " + version);
        }

        // Other attributes are printed only when a version attribute was found; vername keeps the
        // version from being printed twice.
        Iterator i = main.keySet().iterator();
        while (i.hasNext())
        {
            Attributes.Name name = (Attributes.Name) i.next();

            /**
             * Write out the remaining main attributes.
             */
            if (version != null && !name.equals(vername)) {
                out.println(name + ": " + main.getValue(name));
            }
        }
    }

    /**
     * Prints each attribute of one named manifest section as a "Name: value" line.
     */
    private static void write(Attributes atts) throws Throwable
    {
        Iterator i = atts.keySet().iterator();
        while (i.hasNext())
        {
            Attributes.Name name = (Attributes.Name) i.next();
            /**
             * Write out the entry attributes.
             */
            out.println(name + ": " + atts.getValue(name));
        }
    }
}
