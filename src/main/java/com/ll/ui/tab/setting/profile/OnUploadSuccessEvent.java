package com.ll.ui.tab.setting.profile;

/**
 * Posted (sticky) by MediaUploadOnlyActivity when a cropped avatar has been uploaded: the media
 * type name (a MediaType name) and the storage key of the file.
 */
public class OnUploadSuccessEvent {
    private final String mediaType;
    private final String key;

    public OnUploadSuccessEvent(String mediaType, String key) {
        this.mediaType = mediaType;
        this.key = key;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getKey() {
        return key;
    }
}
