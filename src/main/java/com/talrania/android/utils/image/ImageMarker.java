package com.talrania.android.utils.image;

import java.io.Serializable;

/**
 * marker for serializable image types
 */
public interface ImageMarker extends Serializable {

}
