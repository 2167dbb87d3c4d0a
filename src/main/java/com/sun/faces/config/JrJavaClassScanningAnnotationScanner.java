/*
 * Contract for a scanner that hands out JrClassFile readers and turns class-name sets into a raw
 * Map.
 */
package com.sun.faces.config;

import java.util.Map;
import java.util.Set;

public interface JrJavaClassScanningAnnotationScanner {

	Map processClassList(Set classNames);

	JrClassFile getNewClassFile();
}
