/*
 * Lets a holder hand out an ImageBase; both image classes return themselves.
 */
package com.a.game;

public interface ImageProvider {

    ImageBase getImage();

}
