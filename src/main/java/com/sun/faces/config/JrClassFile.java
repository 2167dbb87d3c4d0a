/*
 * Checks whether class bytes read from a channel contain an annotation.
 */
package com.sun.faces.config;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

public interface JrClassFile {

    boolean containsAnnotation(ReadableByteChannel in) throws IOException;
}
