/*
 * Each test checks exit code, standard output and standard error against exact or partial expected
 * text. Helpers build jars with chosen manifests, plain files, and a shared tree with a missing
 * jar, a repeated jar and a dll. The tests cover -manifest, -depend with -full, -short,
 * -classpath, -noexit and -propspath, plus registry, properties and XML inputs and one direct
 * getDependencyJars call.
 */
package com.cisco.jartool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as a user does, in a child JVM, on files made in a temporary folder.
 */
public class JarToolTest
{
    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so tests never see
     * each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static class Run
    {
	int code;
	String out;
	String err;
    }

    /**
     * Output goes to temporary files and is read only after waitFor returns, so the child never
     * blocks on a full pipe and the files hold everything it wrote.
     */
    Run run(String... args)
	throws Exception
    {
	List cmd = new ArrayList(Arrays.asList(new String[] {
	    System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), JarTool.class.getName() }));
	cmd.addAll(Arrays.asList(args));
	File out = tmp.newFile();
	File err = tmp.newFile();
	Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
	Run r = new Run();
	r.code = p.waitFor();
	r.out = Files.readString(out.toPath());
	r.err = Files.readString(err.toPath());
	return r;
    }

    /** Writes a jar whose manifest holds the given text, or no manifest when it is null. */
    File jar(String name, String manifest)
	throws Exception
    {
	File f = new File(tmp.getRoot(), name);
	f.getParentFile().mkdirs();
	// Manifest parsing needs the Manifest-Version main attribute, so it is prepended; null uses
	// the constructor that writes no manifest.
	JarOutputStream jos = manifest == null ? new JarOutputStream(new FileOutputStream(f)) :
	    new JarOutputStream(new FileOutputStream(f), new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + manifest).getBytes())));
	jos.putNextEntry(new ZipEntry("f.txt"));
	jos.close();
	return f;
    }

    File file(String name, String text)
	throws Exception
    {
	File f = new File(tmp.getRoot(), name);
	f.getParentFile().mkdirs();
	Files.writeString(f.toPath(), text);
	return f;
    }

    /** The tree of jobs.md: app.jar -> a.jar, b.jar, native.dll; a.jar -> lib/c.jar, missing.jar; b.jar -> lib/c.jar. */
    File app()
	throws Exception
    {
	jar("a.jar", "Class-Path: lib/c.jar missing.jar\n");
	jar("b.jar", "Class-Path: lib/c.jar\n");
	jar("lib/c.jar", "");
	file("native.dll", "");
	return jar("app.jar", "Class-Path: a.jar b.jar\nDll-Path: native.dll\n");
    }

    String path(String name)
    {
	return new File(tmp.getRoot(), name).getAbsolutePath();
    }

    @Test
    public void manifest()
	throws Exception
    {
	File app = jar("app.jar", "Main-Class: a.B\n\nName: x/\nFoo: bar\n");
	Run r = run("-manifest", app.getPath());
	// The expected text puts Manifest-Version first, keeps the Name: x/ section, and ends with an
	// extra blank line.
	assertEquals("Manifest-Version: 1.0\nMain-Class: a.B\n\nName: x/\nFoo: bar\n\n", r.out);
	assertEquals(0, r.code);

	r = run("-manifest", jar("none.jar", null).getPath());
	assertEquals("No Manifest defined for this jar file.\n\n", r.out);
    }

    @Test
    public void partialTree()
	throws Exception
    {
	String d = tmp.getRoot().getAbsolutePath();
	Run r = run("-depend", app().getPath());
	// The second lib/c.jar, under b.jar, is marked with ... instead of being walked again, and the
	// Dependencies line lists each name once, sorted.
	assertEquals(
	    "app.jar                                               " + d + "/app.jar\n" +
	    "| a.jar                                               " + d + "/a.jar\n" +
	    "| | lib/c.jar                                         " + d + "/lib/c.jar\n" +
	    "| | missing.jar                                   *** unresolved jar file\n" +
	    "| b.jar                                               " + d + "/b.jar\n" +
	    "| | lib/c.jar ...                                     " + d + "/lib/c.jar\n" +
	    "| native.dll                                          " + d + "/native.dll\n" +
	    "\n" +
	    "... indicates a file that was already encountered before and was not re-processed.\n" +
	    "\n" +
	    "Dependencies: a.jar b.jar lib/c.jar missing.jar native.dll\n", r.out);
	assertEquals(0, r.code);
    }

    @Test
    public void fullTreeWalksRepeats()
	throws Exception
    {
	Run r = run("-depend", "-full", app().getPath());
	// Splitting on the name plus two spaces counts plain lib/c.jar lines: with -full both the copy
	// under a.jar and the copy under b.jar match, giving 3 pieces, minus 1 is 2.
	assertEquals(2, r.out.split("\\| \\| lib/c.jar  ").length - 1);
	assertFalse(r.out.contains("..."));
    }

    @Test
    public void shortListAndSearchFolders()
	throws Exception
    {
	File app = app();
	Run r = run("-depend", "-short", app.getPath());
	// The unresolved missing.jar makes -short exit with 7, and the error names the chain a.jar <-
	// app.jar that referenced it.
	assertEquals(7, r.code);
	assertEquals("jartool: Unresolved jar file for \"missing.jar\" referenced from {a.jar <- app.jar}\n", r.err);

	jar("extra/missing.jar", "");
	// -classpath folders are separated by ';'. The absent nowhere folder does not stop the search,
	// missing.jar is found in extra, and every absolute path prints in alphabetical order.
	r = run("-depend", "-short", "-classpath", path("nowhere") + ";" + path("extra"), app.getPath());
	assertEquals(path("a.jar") + "\n" + path("app.jar") + "\n" + path("b.jar") + "\n" + path("extra/missing.jar") + "\n"
	    + path("lib/c.jar") + "\n" + path("native.dll") + "\n", r.out);
	assertEquals(0, r.code);
    }

    @Test
    public void registryExport()
	throws Exception
    {
	app();
	// Only the value under the ArchiveComponents key and the com.cisco.manager.classpath value
	// count, so a.jar is left out, and lib/c.jar shows ... because b.jar already reached it.
	String out = run("-depend", file("app.reg",
	    "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Cisco Systems, Inc.\\CRS\\ArchiveComponents\\Node]\n\"x\"=\"b.jar\"\n"
	    + "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Other]\n\"y\"=\"a.jar\"\n\"com.cisco.manager.classpath\"=\"lib/c.jar\"\n").getPath()).out;
	assertTrue(out, out.contains("\n| b.jar   "));
	assertTrue(out, out.contains("\n| lib/c.jar ...   "));
	assertTrue(out, out.endsWith("Dependencies: b.jar lib/c.jar\n"));
    }

    @Test
    public void severalFilesGetHeaders()
	throws Exception
    {
	File app = app();
	String out = run("-depend", app.getPath(), path("b.jar")).out;
	// With two inputs, each walk starts with a rule of = signs and a Jar: line naming the file as
	// given.
	assertTrue(out, out.startsWith("=============================================\nJar: " + app.getPath() + "\n"));
	assertTrue(out, out.contains("\n=============================================\nJar: " + path("b.jar") + "\n"));
    }

    @Test
    public void errorsAndHelp()
	throws Exception
    {
	Run r = run("-depend", "-classpath");
	// A -classpath with no value gives exit code 3, and a file with no extension gives 4.
	assertEquals(3, r.code);
	assertEquals("jartool: Missing argument for option: -classpath\n", r.err);
	assertEquals(4, run("-depend", file("noext", "").getPath()).code);
	r = run("-help");
	assertEquals(0, r.code);
	assertTrue(r.out.contains("Usage: java com.cisco.jartool.JarTool"));

	jar("b.jar", "Class-Path: a.jar\n");
	r = run("-depend", jar("a.jar", "Class-Path: b.jar\n").getPath());
	// a.jar and b.jar name each other, so the walk stops at the second a.jar, two levels down,
	// with a recursion message.
	assertTrue(r.out, r.out.contains("| | a.jar                                         *** recursion detected\n"));

	// With -noexit a broken file is reported and the next file is still walked.
	r = run("-depend", "-noexit", file("broken.jar", "not a zip").getPath(), path("b.jar"));
	assertTrue(r.out, r.out.contains("\nb.jar   "));
    }

    @Test
    public void applicationProperties()
	throws Exception
    {
	app();
	file("props/broken.xml", "<Domain>");
	file("props/engine.xml", "<Domain><Classpaths><Classpath>../b.jar</Classpath></Classpaths></Domain>");
	// The XML names are looked up in the -propspath folder, so engine.xml resolves to
	// props/engine.xml with its ../b.jar entry listed below it, after the unclosed broken.xml
	// fails.
	File props = file("application.test.properties", "com.cisco.manager.classpath=a.jar\n"
	    + "com.cisco.startable.classpath=b.jar\ncom.cisco.manager.xml.classpath=broken.xml engine.xml nowhere.xml\n");
	String out = run("-depend", "-noexit", "-propspath", path("props"), props.getPath()).out;
	assertTrue(out, out.contains("\n| a.jar   "));
	assertTrue(out, out.contains("\n| | lib/c.jar   "));
	assertTrue(out, out.contains("\n| b.jar   "));
	assertTrue(out, out.contains("\n| engine.xml                                          " + path("props/engine.xml") + "\n| | ../b.jar   "));
	assertTrue(out, out.contains("\n| nowhere.xml                                     *** unresolved xml file\n"));
    }

    @Test
    public void engineXml()
	throws Exception
    {
	jar("a.jar", "Class-Path: lib/c.jar\n");
	jar("lib/c.jar", "");
	jar("b.jar", "");
	// The spaces around a.jar inside its Classpath element must not stop it from resolving, and
	// -short lists engine.xml itself along with the jars it reaches.
	File xml = file("engine.xml", "<Domain name=\"d\"><Classpaths>\n<Classpath> a.jar </Classpath>\n"
	    + "<Classpath>b.jar</Classpath></Classpaths></Domain>");
	Run r = run("-depend", "-short", xml.getPath());
	assertEquals(path("a.jar") + "\n" + path("b.jar") + "\n" + path("engine.xml") + "\n" + path("lib/c.jar") + "\n", r.out);
	assertEquals(0, r.code);
    }

    @Test
    public void libraryCallSearchesGivenFolders()
	throws Throwable
    {
	jar("extra/found.jar", "");
	file("broken.jar", "not a zip");
	File app = jar("app.jar", "Class-Path: found.jar skipped.jar broken.jar\n");
	// Comparing the /proc/self/fd entry counts before and after the call checks that no jar is
	// left open, which works only where /proc exists.
	int fds = new File("/proc/self/fd").list().length;
	HashSet jars = JarTool.getDependencyJars(true, app.getPath(), true, true, path("extra"), "", "", new ArrayList(Arrays.asList(new String[] { "skipped.jar" })));
	HashSet names = new HashSet();
	for (Object o : jars)
	    names.add(o.toString());
	// skipped.jar, named in the last argument, is absent from the result, while broken.jar is kept
	// even though it is not a zip.
	assertEquals(new HashSet(Arrays.asList(new String[] { app.getAbsolutePath(), path("extra/found.jar"), path("broken.jar") })), names);
	assertEquals("jars are closed", fds, new File("/proc/self/fd").list().length);
    }
}
