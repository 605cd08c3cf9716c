/*
 * Ten annotation link kinds, matching the case labels of AnnotationHelper's click handler.
 */
package it.icontact.android.pdf2ipad.utils;

public enum AnnotationType {
    VIDEO_YOUTUBE, IVIDEO_YOUTUBE, VIDEO_FILE, IVIDEO_FILE, LINK_URL, ILINK_URL, SLIDESHOW, ISLIDESHOW, LINK_ANCHOR, AUDIO_FILE
}
