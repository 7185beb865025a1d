/*
 * Stand-in for the outside template library (org.workcast.streams), which no registry serves.
 * It holds only what LoginHandler calls.
 */
package org.workcast.streams;

import java.io.Writer;

/**
 * Called by TemplateStreamer for each {{token}} in a template, with the text between the braces.
 */
public interface TemplateTokenRetriever {
    public void writeTokenValue(Writer out, String token) throws Exception;
}
