/*
 * Runnable that plays one indexed sound through its SoundPlayer on the thread that runs it.
 */
package com.evnetor.memodict;

final class PlayTask implements Runnable{
	private final int index;
	private final SoundPlayer owner;

	PlayTask(SoundPlayer owner, int index)
	{
		this.owner = owner;
		this.index = index;
	}
	
	public final void run() {
		owner.playIndexed(index);
	}

}
