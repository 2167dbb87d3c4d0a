/*
 * Lets reload code hand a facelet factory a new compiler.
 */
package com.sun.faces.facelets.impl;

import com.sun.faces.facelets.compiler.Compiler;

public interface JrFaceletFactory {

    void setCompiler(Compiler compiler);
}
