/*
 * Removes dialog 3 and shows a long toast saying track info could not be loaded, using the owner
 * as the Context.
 */
package com.mivorio.dev614087.app991435;

import android.widget.Toast;

/**
 * Unable to load info
 *
 */
final class UnableToLoadInfoTask implements Runnable
{
	final Audio549079 owner;
	
	UnableToLoadInfoTask(Audio549079 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
