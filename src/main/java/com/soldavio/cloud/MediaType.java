package com.soldavio.cloud;

/**
 * Kinds of media the app uploads and shows; the names are the server's "file_type" values.
 */
public enum MediaType {
    image, video, audio, link
}
