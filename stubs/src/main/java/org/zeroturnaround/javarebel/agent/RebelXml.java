/* Stand-in for the host agent (not the real product). */
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.util.*;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import org.zeroturnaround.javarebel.*;

/** A dir entry of a rebel.xml, with its exclude globs. */
public final class RebelXml implements RebelSource {
  private final File dir;
  private final List<Pattern> excludes = new ArrayList<>();

  /** The dirs whose parent element is named parent (a link only with target "/"); null when uri is. */
  public static RebelSource[] read(String uri, String parent) {
    if (uri == null) return null;
    List<RebelSource> result = new ArrayList<>();
    try {
      NodeList dirs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(uri).getElementsByTagName("dir");
      for (int i = 0; i < dirs.getLength(); i++) {
        Element p = (Element) dirs.item(i).getParentNode();
        // Links whose target is not "/" are skipped, and include elements are never read, whereas
        // real rebel.xml handling maps such links under their target and honours includes.
        if (p.getTagName().equals(parent) && (!parent.equals("link") || p.getAttribute("target").equals("/"))) {
          result.add(new RebelXml((Element) dirs.item(i)));
        }
      }
    } catch (Exception e) {
      LoggerFactory.getLogger("Agent").error("Cannot read " + uri, e);
    }
    return result.toArray(new RebelSource[0]);
  }

  private RebelXml(Element dir) {
    this.dir = new File(dir.getAttribute("name"));
    NodeList ex = dir.getElementsByTagName("exclude");
    for (int i = 0; i < ex.getLength(); i++) {
      String glob = ((Element) ex.item(i)).getAttribute("name").replace("**", "\0").replace("*", "\\E[^/]*\\Q");
      excludes.add(Pattern.compile("\\Q" + glob.replace("\0", "\\E.*\\Q") + "\\E"));
    }
  }

  public File getDir() {
    return dir;
  }

  public boolean acceptPath(String path) {
    return excludes.stream().noneMatch(p -> p.matcher(path).matches());
  }

  public String toString() {
    return dir.getPath();
  }
}
