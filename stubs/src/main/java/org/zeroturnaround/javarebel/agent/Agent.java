/* Stand-in for the host agent (not the real product). */
package org.zeroturnaround.javarebel.agent;

import java.io.*;
import java.lang.instrument.*;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.*;
import java.util.concurrent.*;
import java.util.jar.JarFile;
import javassist.bytecode.ClassFile;
import org.zeroturnaround.javarebel.*;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/** Loads the plugins, applies their processors and redefines classes whose .class file in a directory changed. */
public final class Agent implements ClassFileTransformer {
  public static final List<ClassEventListener> RELOAD_LISTENERS = new CopyOnWriteArrayList<>();
  private static final Logger log = LoggerFactory.getLogger("Agent");
  private final Map<File, Watched> watched = new ConcurrentHashMap<>();
  private final Instrumentation inst;

  private Agent(Instrumentation inst) {
    this.inst = inst;
  }

  public static void premain(String args, Instrumentation inst) throws Exception {
    Agent agent = new Agent(inst);
    inst.addTransformer(agent);
    ClassLoader sys = ClassLoader.getSystemClassLoader();
    for (String path : System.getProperty("rebel.plugins", "").split("[," + File.pathSeparator + "]")) {
      if (path.isEmpty()) continue;
      JarFile jar = new JarFile(path);
      inst.appendToSystemClassLoaderSearch(jar);
      String name = jar.getManifest().getMainAttributes().getValue("JavaRebel-Plugin");
      Plugin plugin = (Plugin) sys.loadClass(name).getDeclaredConstructor().newInstance();
      boolean ok = plugin.checkDependencies(sys, n -> sys.getResource(n.replace('.', '/') + ".class"));
      log.info("Found plugin {} in {}, checkDependencies: {}", new Object[] {name, path, ok});
      if (ok) plugin.preinit();
    }
    Thread t = new Thread(agent::poll, "Agent class reloader");
    t.setDaemon(true);
    t.start();
  }

  /** The files below f (f itself when a file) with their mtimes, put into m. */
  public static Map<File, Long> snapshot(File f, boolean recursive, Map<File, Long> m) {
    File[] files = f.listFiles();
    if (files == null && f.isFile()) m.put(f, f.lastModified());
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isFile()) m.put(files[i], files[i].lastModified());
      else if (recursive) snapshot(files[i], true, m);
    }
    return m;
  }

  public byte[] transform(ClassLoader cl, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (name == null) return null;
    try {
      String dotted = name.replace('/', '.');
      byte[] b = Processors.apply(cl, dotted, bytes);
      if (new String(b, StandardCharsets.ISO_8859_1).contains("javax/servlet/ServletContext")) b = addRebelServletContext(b);
      URL location = pd == null || pd.getCodeSource() == null ? null : pd.getCodeSource().getLocation();
      if (cl != null && location != null && ResourceUtils.isFileURL(location)) {
        File f = new File(ResourceUtils.getFile(location), name + ".class");
        if (f.isFile()) watched.put(f, new Watched(cl, dotted, f.lastModified()));
      }
      return b == bytes ? null : b;
    } catch (Throwable t) {
      log.error("Failed to transform " + name, t);
      return null;
    }
  }

  private static byte[] addRebelServletContext(byte[] b) throws IOException {
    ClassFile cf = new ClassFile(new DataInputStream(new ByteArrayInputStream(b)));
    if (!Arrays.asList(cf.getInterfaces()).contains("javax.servlet.ServletContext")) return b;
    cf.addInterface(RebelServletContext.class.getName());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    cf.write(new DataOutputStream(out));
    return out.toByteArray();
  }

  private void poll() {
    while (true) {
      try {
        Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval());
        for (Map.Entry<File, Watched> e : watched.entrySet()) {
          Watched w = e.getValue();
          long mtime = e.getKey().lastModified();
          if (w.loader.get() == null) watched.remove(e.getKey());
          else if (mtime != w.mtime && mtime != 0) {
            w.mtime = mtime;
            reload(w, e.getKey());
          }
        }
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  private void reload(Watched w, File f) throws IOException {
    for (Class<?> c : inst.getAllLoadedClasses()) {
      if (c.getClassLoader() != w.loader.get() || !c.getName().equals(w.name)) continue;
      try {
        // On a standard JVM redefineClasses rejects added or removed fields and methods, so such
        // edits are only logged as failures here, whereas the real agent reloads them.
        inst.redefineClasses(new ClassDefinition(c, Files.readAllBytes(f.toPath())));
      } catch (Exception | LinkageError e) {
        log.error("Failed to reload " + w.name, e);
        return;
      }
      log.info("Reloaded {}", w.name);
      for (ClassEventListener l : RELOAD_LISTENERS) l.onClassEvent(ClassEventListener.EVENT_RELOADED, c);
    }
  }

  /** A class loaded from a .class file in a directory; its loader is held weakly. */
  private static final class Watched {
    final WeakReference<ClassLoader> loader;
    final String name;
    long mtime;

    Watched(ClassLoader loader, String name, long mtime) {
      this.loader = new WeakReference<>(loader);
      this.name = name;
      this.mtime = mtime;
    }
  }
}
