/*
 * Runs the example web application in a separate JVM with the agent and plugin jars, on a free
 * port and a private temporary copy of target/webapp, and drives it over HTTP for the tests. The
 * constructor copies the files, calls setup, starts the process and waits until the port accepts
 * connections. write and edit change files in the copy and then wait, get and submit send requests
 * through a cookie-keeping client, and close stops the process and deletes the copy. Process
 * output goes to out.log, which log reads and failures quote.
 */
package example;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.tools.ToolProvider;

/** Starts the example as the README command does, on a fresh copy of target/webapp, and talks HTTP to it. */
public class RunningExample implements Closeable {
    /**
     * Every file lives under this directory: the copy in webapp and the log in out.log, all
     * removed by close.
     */
    private final Path dir = Files.createTempDirectory("example");
    private final Path log = dir.resolve("out.log");
    private final int port;
    private final Process process;

    public RunningExample(String... props) throws Exception {
        this(null, props);
    }

    /** Also puts the directory cp, unless null, first on the class path. */
    public RunningExample(Path cp, String... props) throws Exception {
        Path src = Paths.get("target/webapp");
        // Files.walk yields a directory before its contents, so each directory is copied, as an
        // empty directory, before its files go into it.
        for (Path p : (Iterable<Path>) Files.walk(src)::iterator) {
            Files.copy(p, dir.resolve("webapp").resolve(src.relativize(p).toString()));
        }
        // Runs before the process starts, so any edits it makes are seen at startup. Because it is
        // called from this constructor, subclass fields are not yet set.
        setup();
        // A socket bound to port 0 gets a free port from the system; it is closed again before the
        // child binds that port through -Dport.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String classPath = (cp == null ? "" : cp + File.pathSeparator) + "target/classes" + File.pathSeparator
                + new String(Files.readAllBytes(Paths.get("target/runtime-classpath.txt")), StandardCharsets.UTF_8).trim();
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-javaagent:../stubs/target/stubs-1.0-SNAPSHOT.jar",
                "-Drebel.plugins=../plugin/target/mojarra-plugin-1.0-SNAPSHOT.jar",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Drebel.check_interval=200", "-Dport=" + port));
        cmd.addAll(Arrays.asList(props));
        cmd.addAll(Arrays.asList("-cp", classPath, "example.Main", dir.resolve("webapp").toString()));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A new cookie store per instance keeps the session cookie across this test's requests and
        // drops the previous test's cookies.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        // Polls every 100 ms, and gives up after about 60 seconds or once the child has exited.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (i > 600 || !process.isAlive()) {
                    // The log is read before close, because close deletes it.
                    String out = log();
                    close();
                    throw new IllegalStateException("the example did not start:\n" + out);
                }
                Thread.sleep(100);
            }
        }
    }

    public String get(String path) throws IOException {
        return request(path, null);
    }

    /** Posts form "f" of the page with field "o" = outcome, pressing the button with the given id. */
    public String submit(String page, String button, String outcome) throws IOException {
        // For button go and outcome runtime, the body starts f=f&f%3Ao=runtime&f%3Ago=x and ends
        // with the page's encoded view state.
        String body = "f=f&f%3Ao=" + URLEncoder.encode(outcome, "UTF-8") + "&f%3A" + button + "=x&javax.faces.ViewState="
                + URLEncoder.encode(find(page, "name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\""), "UTF-8");
        // The action is taken from the HTML, so &amp; is turned back into & before the request is
        // sent.
        return request(find(page, "<form[^>]*action=\"([^\"]*)\"").replace("&amp;", "&"), body);
    }

    /** Applies (regex, replacement) pairs to WEB-INF/faces-config.xml, bumps its mtime, waits for the watcher. */
    public void editConfig(String... edits) throws Exception {
        edit("WEB-INF/faces-config.xml", edits);
    }

    /** Called on the fresh copy before it starts: a test may override it to edit or write files. */
    protected void setup() throws Exception {
    }

    /** Applies (regex, replacement) pairs to a file of the copy, as write does. */
    public void edit(String file, String... edits) throws Exception {
        String s = new String(Files.readAllBytes(dir.resolve("webapp").resolve(file)), StandardCharsets.UTF_8);
        // Edits come as regex and replacement pairs, applied in order, each to the text the
        // previous one produced; (?s) lets . span lines.
        for (int i = 0; i < edits.length; i += 2) {
            s = s.replaceAll("(?s)" + edits[i], edits[i + 1]);
        }
        write(file, s);
    }

    /** Writes a file of the copy (and its directories), bumps its mtime, waits for the watcher. */
    public void write(String file, String s) throws Exception {
        Path f = dir.resolve("webapp").resolve(file);
        Files.createDirectories(f.getParent());
        long before = Files.exists(f) ? Files.getLastModifiedTime(f).toMillis() : 0;
        Files.write(f, s.getBytes(StandardCharsets.UTF_8));
        // The new mtime is at least 2000 ms after the old one, so a rewrite soon after still
        // changes it: old 10000 and now 10500 give 12000.
        Files.setLastModifiedTime(f, FileTime.fromMillis(Math.max(System.currentTimeMillis(), before + 2000)));
        Thread.sleep(600);
    }

    /** Writes the facelet file.xhtml: a ui:composition of body. */
    public void page(String file, String body) throws Exception {
        write(file + ".xhtml", "<ui:composition xmlns:ui=\"http://xmlns.jcp.org/jsf/facelets\">" + body + "</ui:composition>");
    }

    /** Asserts that /page.xhtml contains text. */
    public void see(String page, String text) throws Exception {
        String s = get("/" + page + ".xhtml");
        if (!s.contains(text)) {
            throw new AssertionError("no " + text + " in\n" + s);
        }
    }

    /** The running copy of the web application. */
    public Path webapp() {
        return dir.resolve("webapp");
    }

    /** WEB-INF/classes of the copy. */
    public Path classes() {
        return webapp().resolve("WEB-INF/classes");
    }

    /** Compiles the source of public class name into dir, against the test class path. */
    public static Path javac(Path dir, String name, String source) throws Exception {
        Path s = Files.write(Files.createTempDirectory("src").resolve(name + ".java"), source.getBytes(StandardCharsets.UTF_8));
        // Compiles to Java 8 bytecode against the test JVM's class path, writing class files under
        // dir by package.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir + "", "-cp", System.getProperty("java.class.path"), s + "");
        return dir;
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
    }

    public void close() throws IOException {
        process.destroy();
        try {
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        process.destroyForcibly();
        // Reverse sorted order puts each path after the paths inside it, so files are deleted
        // before their directories.
        for (Path p : (Iterable<Path>) Files.walk(dir).sorted(Collections.reverseOrder())::iterator) {
            Files.delete(p);
        }
    }

    private String request(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // A status of 400 or above is read from the error stream; \A as the delimiter makes next
        // return the whole body.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        Scanner sc = new Scanner(in != null ? in : new ByteArrayInputStream(new byte[0]), "UTF-8").useDelimiter("\\A");
        String page = sc.hasNext() ? sc.next() : "";
        sc.close();
        // Any status other than 200 throws, with the body and the child log in the message.
        if (status != 200) {
            throw new IOException("HTTP " + status + " for " + path + ":\n" + page + "\nlog:\n" + log());
        }
        return page;
    }

    private static String find(String page, String regex) {
        Matcher m = Pattern.compile(regex).matcher(page);
        if (!m.find()) {
            throw new AssertionError("no " + regex + " in\n" + page);
        }
        return m.group(1);
    }
}
