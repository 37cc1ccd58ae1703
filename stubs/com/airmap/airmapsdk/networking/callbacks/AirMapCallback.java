// Stand-in for the AirMap SDK's AirMapCallback: the answer to a request.
package com.airmap.airmapsdk.networking.callbacks;

import com.airmap.airmapsdk.AirMapException;

public abstract class AirMapCallback<T> {
	protected abstract void onSuccess(T response);

	protected abstract void onError(AirMapException e);

	/**
	 * Called by AirMap to answer.
	 */
	public final void success(T response) {
		onSuccess(response);
	}
}
