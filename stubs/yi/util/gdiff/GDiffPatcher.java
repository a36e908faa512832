/*
 * Stand-in for the Yi platform's yi.util.gdiff.GDiffPatcher (a platform library no registry here
 * serves): hands on to com.nothome:javaxdelta, which applies GDiff patches.
 */
package yi.util.gdiff;

import java.io.File;
import java.io.IOException;

public class GDiffPatcher {

    /**
     * Writes to out the result of applying patch to src.
     */
    public void patch(File src, File patch, File out) throws IOException {
        new com.nothome.delta.GDiffPatcher().patch(src, patch, out);
    }
}
