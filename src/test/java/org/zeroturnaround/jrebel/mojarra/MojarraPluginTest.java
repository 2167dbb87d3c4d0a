/*
 * Tests the plugin against the Mojarra classes on the test classpath. Every registered processor
 * must change its target's bytes, and the dependency check must need Mojarra. System properties
 * must turn off annotation scanning and the facelet cache processor, and must name classes whose
 * reload is vetoed. The static fields read those properties once, so the properties test loads a
 * fresh copy of the plugin.
 */
package org.zeroturnaround.jrebel.mojarra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.junit.Test;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.agent.Processors;

public class MojarraPluginTest {

  /** Targets that Mojarra 2.2.8 does not have; their processors serve other versions. */
  private static final Set<String> ABSENT = new HashSet<String>(Arrays.asList("com.sun.faces.config.AnnotationScanner$ClassFile"));

  @Test
  public void everyRegisteredProcessorPatchesItsRealTarget() throws Exception {
    // preinit registers the processors whose target names Processors.classNames then lists.
    new MojarraPlugin().preinit();
    ClassLoader cl = getClass().getClassLoader();
    Collection<String> names = Processors.classNames();
    // More than 30 targets guards against registration quietly dropping to a few.
    assertTrue(names.size() > 30);
    for (String name : names) {
      if (ABSENT.contains(name)) {
        continue;
      }
      // Loads the target's unmodified class file from the test classpath.
      InputStream in = cl.getResourceAsStream(name.replace('.', '/') + ".class");
      byte[] bytes = new byte[in.available()];
      new java.io.DataInputStream(in).readFully(bytes);
      // Compares array identity: getting the input array back counts as the processor having done
      // nothing, and the message names the target.
      assertNotSame("processor failed on " + name, bytes, Processors.apply(cl, name, bytes));
    }
  }

  @Test
  public void checkDependenciesNeedsMojarra() {
    final ClassLoader cl = getClass().getClassLoader();
    // No URLs and no parent, so this loader finds no class resources at all.
    final ClassLoader bare = new URLClassLoader(new URL[0], null);
    // Each lambda decides whether a class exists by looking up its .class resource in the matching
    // loader.
    assertTrue(new MojarraPlugin().checkDependencies(cl, name -> cl.getResource(name.replace('.', '/') + ".class")));
    assertFalse(new MojarraPlugin().checkDependencies(bare, name -> bare.getResource(name.replace('.', '/') + ".class")));
  }

  @Test
  public void propertiesDecideScanNocacheAndVetoes() throws Exception {
    // With the properties cleared, both switches default to true.
    Class<?> defaults = loadFresh(false);
    assertTrue(defaults.getField("ANNOTATION_SCAN").getBoolean(null));
    assertTrue(defaults.getField("NOCACHE").getBoolean(null));

    Class<?> off = loadFresh(true);
    assertFalse(off.getField("ANNOTATION_SCAN").getBoolean(null));
    assertFalse(off.getField("NOCACHE").getBoolean(null));
    // Called reflectively on the fresh class, preinit uses the values read when that class was
    // loaded, even though the properties have been cleared again by now.
    off.getMethod("preinit").invoke(off.newInstance());
    // Processors is reached through the fresh loader, because that copy holds the registrations
    // made by this preinit.
    Collection<?> names = (Collection<?>) off.getClassLoader().loadClass(Processors.class.getName()).getMethod("classNames").invoke(null);
    assertTrue(names.contains("com.sun.faces.facelets.impl.DefaultFacelet"));
    // With nocache off, the cache processor is not registered, while the DefaultFacelet one still
    // is.
    assertFalse(names.contains("com.sun.faces.facelets.impl.DefaultFaceletCache"));

    Class<?> reloader = off.getClassLoader().loadClass("com.sun.faces.config.FacesConfigReloader");
    // FacesConfigReloader also comes from the fresh loader, so it sees that loader's copy of the
    // vetoed class setting.
    java.lang.reflect.Method vetoed = reloader.getMethod("checkAndLogIfBeanReloadVetoed", Object.class);
    // The expected results are true for a StringBuilder, and false for an ArrayList and for null.
    assertEquals(true, vetoed.invoke(null, new StringBuilder()));
    assertEquals(false, vetoed.invoke(null, new java.util.ArrayList<Object>()));
    assertEquals(false, vetoed.invoke(null, (Object) null));
  }

  /** Loads MojarraPlugin in a loader of its own, so its static properties are read again. */
  private static Class<?> loadFresh(boolean set) throws Exception {
    // Each pair holds a property name and the value that turns a feature off or lists vetoed
    // classes.
    String[][] props = { { "rebel.mojarra.scan", "false" }, { "rebel.mojarra.nocache", "false" },
        { "rebel.mojarra.reload.vetoed_classes", "java.lang.StringBuilder, java.util.ArrayList" } };
    for (String[] p : props) {
      if (set) {
        System.setProperty(p[0], p[1]);
      } else {
        System.clearProperty(p[0]);
      }
    }
    try {
      // The parent is null, so the plugin, configuration, JSF and servlet classes are loaded again
      // from their own locations, and their static fields are initialized anew.
      ClassLoader l = new URLClassLoader(new URL[] { location(MojarraPlugin.class), location(ConfigurationFactory.class),
          location(FacesContext.class), location(ServletContext.class) }, null);
      // Passing true runs static initialization now, while the properties are still set.
      return Class.forName(MojarraPlugin.class.getName(), true, l);
    } finally {
      // Every property is cleared in finally, whether it was set or not, so none carries over into
      // other tests.
      for (String[] p : props) {
        System.clearProperty(p[0]);
      }
    }
  }

  private static URL location(Class<?> c) {
    // The jar or directory that the class was loaded from.
    return c.getProtectionDomain().getCodeSource().getLocation();
  }
}
