package com.mitara.notes.widget.notespic;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

/**
 * The image loader's decoder for note pictures; it honours the EXIF orientation when the display
 * options ask for it.
 */
public class ImageLoaderDecoder extends BaseImageDecoder {

    /**
     * Adds nothing to BaseImageDecoder; loggingEnabled is handed on unchanged.
     */
    public ImageLoaderDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }
}
