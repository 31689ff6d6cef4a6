/*
 * Swaps one image file for another; the uploader then sends the returned file instead.
 */
package main;

import java.io.File;

public interface ImgAdapter {

    File DoAdapte(File file);
}
