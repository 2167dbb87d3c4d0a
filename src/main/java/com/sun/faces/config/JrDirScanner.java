/*
 * Finds compiled classes under web application class directories that the supplied JrClassFile
 * reports as annotated, and adds their dotted names to a caller's collection. Three public entry
 * points pick the roots. The first uses the servlet context's rebel sources or its deployed real
 * path. The second uses the rebel.xml mappings of WEB-INF/classes. The third uses directories that
 * hold META-INF/faces-config.xml. All of them funnel into the recursive scanDir, which builds
 * class names from the directory path, filters by the source's acceptPath when both a source and a
 * root URL are known, and opens each .class file for the annotation check. The last two entry
 * points also register their directories with FacesConfigReloader, and checked failures are logged
 * or treated as "no annotation" rather than thrown.
 */
package com.sun.faces.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

public class JrDirScanner {

	/**
	 * Serves both as a virtual path for getRealPath and as a child path appended to a source or
	 * deployment directory.
	 */
	private static final String WEB_INF_CLASSES_PATH = "/WEB-INF/classes/";

	private static final Logger log = LoggerFactory.getLogger(MojarraPlugin.PRODUCT_PREFIX_MOJARRA);


	/**
	 * Scans the WEB-INF/classes directories of the context's rebel sources,
	 * or of the deployed application when there are none.
	 */
	public static void findClassesFromContext(ServletContext servletContext, Set<String> result, JrClassFile classFileScanner) {
		// The cast requires the context to implement RebelServletContext; any other context fails
		// here with ClassCastException.
		RebelSource[] rebelSources = ServletIntegrationFactory.getInstance().getRebelSources((RebelServletContext) servletContext);
		if (rebelSources != null) {
			for (RebelSource rebelSource : rebelSources) {
				File dir = rebelSource.getDir();
				dir = new File(dir , WEB_INF_CLASSES_PATH);
				// Passing the source makes scanDir filter each class by that source's acceptPath.
				scanDir(result, classFileScanner, rebelSource, dir);
			}
		} else {
			String path = servletContext.getRealPath("/");
			File dir = new File(path, WEB_INF_CLASSES_PATH);
			// A null source turns off path filtering, so every annotated class under the deployed
			// directory is kept.
			scanDir(result, classFileScanner, null, dir);
		}
	}

	private static void scanDir(Set<String> result, JrClassFile classFileScanner, RebelSource source, File dir) {
		try {
			// The root URL is built before the existence check so the log message can show it.
			// scanDir later strips it from each file URL: root file:/app/WEB-INF/classes/ and file
			// file:/app/WEB-INF/classes/com/x/A.class give the resource name com/x/A.class.
			String rootUrl = dir.toURI().toURL().toString();
			if (!dir.exists()) {
				log.info("Folder " + rootUrl + " does not exist");
				return;
			}
			scanDir(dir, "", result, rootUrl, source, classFileScanner);
		} catch (Exception e) {
			// Any exception from URL building or scanning is logged here and ends this directory's
			// scan.
			log.error(e);
		}
	}

	/*
	 * Scans the directories that rebel.xml maps onto WEB-INF/classes and
	 * registers them for faces-config reloading.
	 */
	public static void findClassesInJrebelDirs(ServletContext servletContext,
			Set<String> result, JrClassFile classFileScanner) {
		String path = servletContext.getRealPath(WEB_INF_CLASSES_PATH);

		// getRealPath returns null when the container cannot map the virtual path onto the file
		// system.
		if (path == null) {
			log.info("Could not find real path for virtual path '"
					+ WEB_INF_CLASSES_PATH + "'");
			return;
		}

		File file = new File(path);

		if (!file.exists()) {
			log.info("Folder " + path + " matching virtual path '"
					+ WEB_INF_CLASSES_PATH + "' does not exist");
			return;
		}

		RebelSource[] rSources = RebelXmlIntegrationFactory.getInstance()
				.getRebelClassPathSources(file);
		// With no rebel.xml mapping, the real directory is registered for reloading but is not
		// scanned for classes.
		if (rSources == null) {
			FacesConfigReloader.add(servletContext, file);
			return;
		}

		for (RebelSource rebelSource : rSources) {
			log.trace("Found mapping to: {}", rebelSource);

			// Reassigned so that the reloader registration below receives the mapped directory,
			// not the deployed one.
			file = rebelSource.getDir();
			String rootUrl = null;

			// If URL conversion fails, rootUrl stays null and scanDir skips acceptPath filtering
			// for this source, judging by annotations alone.
			try {
				rootUrl = rebelSource.getDir().toURI().toURL().toString();
			} catch (MalformedURLException e) {
				log.error(e);
			}

			scanDir(file, "", result, rootUrl, rebelSource, classFileScanner);
			FacesConfigReloader.add(servletContext, file);
		}
	}

	/**
	 * Scans the directories containing META-INF/faces-config.xml among the
	 * given locations for annotated classes.
	 *
	 * @param urls
	 *            URLs or URIs to scan.
	 * @param result
	 *            Names of the classes found to contain annotations.
	 */
	public static void findClasses(ServletContext servletContext,
			Collection<?> urls, Collection<String> result, JrClassFile classFileScanner) {
		// Elements that are neither URL nor URI, and URIs that fail conversion, are logged and
		// skipped without stopping the loop.
		for (Object o : urls) {
			log.trace("Processing URL: {}", o);
			URL u = null;

			if (o instanceof URL) {
				u = (URL) o;
			} else if (o instanceof URI) {
				try {
					u = ((URI) o).toURL();
				} catch (MalformedURLException e) {
					log.error("MalformedURLException when converting URI to URL: "
							+ e.getMessage());
				}
			}

			if (u == null) {
				log.warn("Unknown class location: {}", o);
				continue;
			}

			Collection<String> scanResult = scan(servletContext, u, classFileScanner);
			log.trace("Results of scan: {}", scanResult);

			result.addAll(scanResult);
		}
	}

	private static Collection<String> scan(ServletContext servletContext,
			URL url, JrClassFile classFileScanner) {
		// Only file URLs are handled; jar or other URLs yield an empty list. Matching directories
		// are registered for reloading before the scan, with no source or root URL, so no path
		// filter applies.
		if (!ResourceUtils.isFileURL(url)) {
			return Collections.emptyList();
		}

		List<String> result = new ArrayList<>();
		File f = getScanDir(url);

		if ((f != null) && f.exists() && f.isDirectory()) {
			log.info("Scanning for annotated classes in '{}'", f);
			FacesConfigReloader.add(servletContext, f);
			scanDir(f, "", result, null, null, classFileScanner);
		}

		return result;
	}

	/**
	 * Maps a URL for X/META-INF/faces-config.xml to X. For example,
	 * file:/lib/classes/META-INF/faces-config.xml gives /lib/classes. Any other file name, a
	 * missing file, or a parent not named META-INF gives null.
	 */
	private static File getScanDir(URL url) {
		if (!ResourceUtils.isFileURL(url)) {
			return null;
		}

		File f = ResourceUtils.getFile(url);

		if ("faces-config.xml".equals(f.getName()) && f.exists()) {
			f = f.getParentFile();

			if (!"META-INF".equals(f.getName())) {
				return null;
			}

			return f.getParentFile();
		}

		return null;
	}

	// Recursively collects the names of annotated classes, using prefix as the package name
	private static void scanDir(File dir, String prefix,
			Collection<String> result, String rootUrl, RebelSource rebelSource, JrClassFile classFileScanner) {
		final File[] files = dir.listFiles();
		// null when the directory does not exist (yet) or cannot be read: nothing to scan
		if (files == null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				// Each subdirectory appends its name and a dot to the prefix, so com/x/A.class
				// under the root becomes com.x.A.
				scanDir(f, prefix + f.getName() + ".", result, rootUrl,
						rebelSource, classFileScanner);
			} else {
				if (f.getName().endsWith(".class")) {

					String fileName = f.getName();
					// Cuts off the .class suffix only, so A$B.class yields A$B and nested classes
					// keep their binary names.
					String className = fileName.substring(0, f.getName()
							.length() - ".class".length());

					// Path filtering needs both a source and a root URL; otherwise only the
					// annotation check decides.
					if ((rebelSource != null) && (rootUrl != null)) {

						String fileUrl = null;
						String resourceName = null;

						try {
							fileUrl = f.toURI().toURL().toString();
							// Relies on rootUrl being a prefix of fileUrl, which holds because
							// every file lies below the scanned root.
							resourceName = fileUrl.substring(rootUrl.length(),
									fileUrl.length());
						} catch (MalformedURLException e) {
							log.error(e);
						}

						log.trace(
								"Checking if resource {} from root URL {} is accepted",
								resourceName, rootUrl);
						// Because of short-circuiting, a path rejected by acceptPath is never
						// opened; when resourceName is null, only the annotation result counts.
						if (((resourceName != null)
								&& !rebelSource.acceptPath(resourceName))
								|| !containsAnnotation(f, classFileScanner)) {
							log.trace("Resource from rebel source rejected: {}",
									f.getAbsolutePath());
						} else {
							result.add(prefix + className);
						}
					} else if (containsAnnotation(f, classFileScanner)) {
						result.add(prefix + className);
					}
				}
			}
		}
	}

	/**
	 * Opens the class file as a channel and lets the scanner decide. An IOException yields false.
	 * Closing the channel in finally also closes the FileInputStream it wraps, and close failures
	 * are ignored.
	 */
	private static boolean containsAnnotation(File f, JrClassFile classFileScanner) {
		ReadableByteChannel channel = null;

		try {
			channel = Channels.newChannel(new FileInputStream(f));

			return classFileScanner.containsAnnotation(channel);
		} catch (IOException e) {

		} finally {
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {

				}
			}
		}

		return false;
	}
}
