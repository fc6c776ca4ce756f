package com.belrobex.TFLOW;

/**
 * Item lookup callback. A result shows track info.
 */
final class Audio534055$16 implements ItemFetcher.LoadCallback
{
	final Audio534055 activity;
	final AudioItem item;
	
	Audio534055$16(Audio534055 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(ItemResult result)
	{
		Audio534055.showTrackInfo(activity, item, result);
	}
	
	@Override
	public final void onError(String text, int errorCode)
	{
		// Only error codes -3 and -1 record the text. All other errors are ignored.
		if(errorCode != -3 && errorCode != -1)
			return;
		activity.lastBad7Html = text;
	}
}
