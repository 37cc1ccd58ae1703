// Stand-in for the Mapbox Android SDK 5.x marker icon: keeps the drawable resource id or the bitmap it was made from.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {
	private final int			resourceId;
	private final Bitmap	bitmap;

	Icon(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	/** @return the drawable id, 0 for an icon made from a bitmap */
	public int getResourceId() {
		return this.resourceId;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}
}
