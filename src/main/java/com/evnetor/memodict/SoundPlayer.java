/*
 * Plays short dictionary sounds through a command queue and also streams longer course audio, all
 * through one JSR-135 Player field. The queue methods replace the pending commands under queueLock
 * and then call dispatchPending. A command is either i followed by an index into the dictionary
 * data or r followed by a bundled resource path. dispatchPending closes a player that is still
 * opening, or hands the next command to processNextCommand. processNextCommand starts a PlayTask
 * thread for an indexed sound or plays a resource directly, and playerUpdate records the listener
 * events in state. open, pause, resume and the position fields serve the course audio, which
 * shares the same player.
 */
package com.evnetor.memodict;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/******************************************************************************
* Plays one or more word pronunciations or system sounds
******************************************************************************/
public final  class SoundPlayer implements PlayerListener
{
    //--------------------------------------------------------------------------
	// open handle:JSR-135 player
	//--------------------------------------------------------------------------
	Player player = null;
	
	//--------------------------------------------------------------------------
	// open handle:Input stream(byte-stream buffer)
	//--------------------------------------------------------------------------
	private InputStream mediaStream = null;
	
	//--------------------------------------------------------------------------
	// open handle:Input stream(bundled resource)
	//--------------------------------------------------------------------------
	private InputStream resourceStream = null;
	
	//--------------------------------------------------------------------------
	// player state
	//--------------------------------------------------------------------------
	byte state = 0;
	/**
	 * Free is the only idle value; processNextCommand sets it when the queue is empty, and the
	 * queue methods dispatch a new command only when state is not Closing.
	 */
	final static byte Free = 0, Opening = 1, Closing = 2,
	  Closed = 3, Stopped = 4, Ended = 5;
	  
	//--------------------------------------------------------------------------
	// queue: guarded by queueLock
	//--------------------------------------------------------------------------
	Vector commandQueue = new Vector();

	//--------------------------------------------------------------------------
	// Meta
	//--------------------------------------------------------------------------
	String source;

	//--------------------------------------------------------------------------
	// positions
	//--------------------------------------------------------------------------
	long startPosition = -1;
	/**
	 * Media time in microseconds, read by pause just before the player stops.
	 */
	long pausedPosition;
	
	/**
	 * The course line an A-B range starts at, and the range's end; when play reaches endPosition
	 * the canvas goes back to that line. -1 means no position is held.
	 */
	int rangeStartLine;
	long endPosition = -1;
    long markPosition = -1;
    
	int repeatCount = 0;

	int currentIndex;
	
	/**
	 * Play mode; setEnd raises it to at least 2.
	 */
	int mode;

	
	//--------------------------------------------------------------------------
	// open handle
	//--------------------------------------------------------------------------
	private FileHandler connection = null;
	
	//--------------------------------------------------------------------------
	// counter
	//--------------------------------------------------------------------------
	int counter;
	public SoundPlayer()
	{
		currentIndex = -1;
	}

	//--------------------------------------------------------------------------
	// Release
	//--------------------------------------------------------------------------
	public final synchronized void release()
	{
		// Detaching the listener first keeps events of the old player from changing state; a
		// failure here is ignored so the streams still get closed.
		if (player != null) 
		{
			try {
				player.removePlayerListener(this);
			} 
			catch (Exception e) 
			{
			}
		}
		
		if (resourceStream != null)
		{
			try
			{
				resourceStream.close();
			} catch (Exception e)
			{
				MemoDict.logError("src", e);
			}
			resourceStream = null;
		}
		
		if (mediaStream != null)
		{
			try 
			{
				mediaStream.close();
			} catch (Exception e) 
			{
				MemoDict.logError("snc", e);
				e.printStackTrace();
			}
			mediaStream = null;
		}
		// Whatever happened above, the next queued command runs, or state becomes Free if the
		// queue is empty.
		processNextCommand();
	}

	//--------------------------------------------------------------------------
	// Process next queue command
	//--------------------------------------------------------------------------
	private synchronized void processNextCommand()
	{
		String cmd = null;

		// Only the pop is done under queueLock, so queue methods can add commands while the rest
		// of this method holds the instance monitor.
		synchronized (queueLock)
		{
			if (commandQueue.size() > 0)
			{
				cmd = (String) commandQueue.elementAt(0);
				commandQueue.removeElementAt(0);
			}
		}
		if (cmd == null)
		{
			state = Free;
			return;
		}
		
		char type;
		// The first character picks the command type; any other type does nothing, and the command
		// is already removed.
		if ((type = cmd.charAt(0)) == 'i')
		{
			int index = Integer.parseInt(cmd.substring(1));
			// In these cases the popped index is dropped, not put back, while a player is opening,
			// closing or playing.
			if (state == Opening || state == Closing)
				return;
			if (player != null && player.getState() == Player.STARTED)
				return;

			// An index at or above the int held in element 9 of MemoDict.instance.entries is
			// dropped.
			if (index >= ((Integer)MemoDict.instance.entries
				.elementAt(9)).intValue())
				return;
			// playIndexed runs on its own thread; being synchronized, it begins only after this
			// method gives up the monitor.
			new Thread(new PlayTask(this, index)).start();
			return;
		}
		else if (type == 'r')
		{
			// The text after r is the path, looked up from the class path root through the leading
			// slash.
			String resource = cmd.substring(1);
			try
			{
				resourceStream = getClass().getResourceAsStream("/" + resource);
			} catch (Exception e)
			{
				resourceStream = null;
				state = Free;
				MemoDict.logError("prg", e);
				return;
			}

			try
			{
				state = Opening;
				// The earlier player is closed before it is replaced, as playIndexed does.
				if (player != null && player.getState() != Player.CLOSED)
				{
					player.removePlayerListener(this);
					player.close();
				}
				// the content type is chosen from the file extension
				if (resource.endsWith(".mp3"))
				{
					player = Manager
					  .createPlayer(resourceStream, MemoDict.mp3MimeType);
				}
				else if (resource.endsWith(".wav"))
				{
					player = Manager
					  .createPlayer(resourceStream, "audio/x-wav");
				}
				else if (resource.endsWith(".mid"))
				{
					player = Manager
					  .createPlayer(resourceStream, "audio/midi");
				}
				else
				{
					// Any other extension is opened as AMR.
					player = Manager
					  .createPlayer(resourceStream, "audio/amr");
				}

				if (player != null)
				{
					// In the JSR-135 life cycle, getControl needs a realized player, and prefetch
					// comes before start.
					player.realize();
					VolumeControl vc = (VolumeControl) player
					  .getControl("VolumeControl");
					if (vc != null)
					{
						vc.setLevel(MemoDict.volume);
					}
					player.prefetch();
					player.addPlayerListener(this);
					// state stays Opening here; playerUpdate moves it on when the player stops,
					// ends or closes.
					player.start();
					return;
				}
				// Reached only when createPlayer returned null.
				state = Free;
			} catch (Exception e)
			{
				MemoDict.logError("pr", e);
				// On failure the half-built player and the resource stream are both closed, so
				// nothing of this command stays open.
				if (player != null)
				{
					player.close();
				}
				state = Free;
				if (resourceStream != null)
				{
					try
					{
						resourceStream.close();
					} catch (Exception e1)
					{
						MemoDict.logError("prc", e1);
					}
					resourceStream = null;
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	// Dispatch
	//--------------------------------------------------------------------------
	private synchronized void dispatchPending()
	{
		// With no player there is nothing to interrupt, so the next command runs at once.
		if (player == null)
		{
			processNextCommand();
			return;
		}
		
		// A player still being set up is closed, not waited for; this call runs none of the
		// pending commands.
		if (state == Opening)
		{
			try {
				// Closing causes a CLOSED event, which playerUpdate turns into Closed.
				if (player.getState() != Player.CLOSED)
				{
					state = Closing;
					player.close();
				}
				else
					state = Closed;
			} catch (Exception e) {
				MemoDict.logError("st", e);
			}
			return;
		}
		
		// Closing means a player is still being closed, so the queue stays pending.
		if (state != Closing)
		{
			processNextCommand();
		}
	}

	/**
	 * Queue methods take only this lock, not the instance monitor, so they can refill the queue
	 * while a synchronized method such as playIndexed runs.
	 */
	private final Object queueLock = new Object();

	/**
	 * Replaces the queue with count copies of one sound. Kind 1 maps soundIndex to 26 +
	 * 2*soundIndex and kind 2 to the slot after it, so soundIndex 3 gives 32 or 33. A negative
	 * soundIndex leaves the queue untouched, and count 0 only empties it.
	 */
	final void queueIndexed(int soundIndex, int kind, int count)
	{
		if (soundIndex < 0)
			return;

		synchronized (queueLock)
		{
			// A new request discards whatever was still pending.
			commandQueue.removeAllElements();

			int index;
			if (kind == 1)
				index = 26 + (soundIndex << 1);
			else if (kind == 2)
				index = 26 + (soundIndex << 1) + 1;
			else
				index = soundIndex;

			for (int i = 0; i < count; i++)
			{
				commandQueue.addElement("i" + index);
			}
		}
		dispatchPending();
	}

	//--------------------------------------------------------------------------
	// queueText
	//--------------------------------------------------------------------------
	public final void queueText(String text, int promptIndex, int promptCount)
	{
		// Order is one prompt when promptIndex >= 0 and promptCount > 0, then one sound per
		// letter, then promptCount - 1 more prompts. For "Ab1" with prompt 0 and count 2 this
		// gives i26, i0, i1, i26.
		synchronized (queueLock)
		{
			commandQueue.removeAllElements();
			if (promptIndex >= 0 && promptCount > 0)
				commandQueue.addElement("i" + (26 + (promptIndex << 1)));

			for (int i = 0; i < text.length(); i++)
			{
				char c;
				// Case is folded so A and a both map to sound 0; digits, spaces and other
				// characters are skipped.
				c = Character.toLowerCase(text.charAt(i));
				if (c < 'a' || c > 'z')
					continue;
				commandQueue.addElement("i" + (c - 'a'));
			}
			if (promptIndex >= 0)
			{
				for (int i = 1; i < promptCount; i++)
				{
					commandQueue.addElement("i" + (26 + (promptIndex << 1)));
				}
			}
		}
		dispatchPending();
	}

	//--------------------------------------------------------------------------
	// queueSpelling
	//--------------------------------------------------------------------------
	public final void queueSpelling(String text, int promptIndex)
	{
		// Like queueText without the leading prompt: the letters first, then a single 26 +
		// 2*promptIndex entry if promptIndex >= 0.
		synchronized (queueLock)
		{
			commandQueue.removeAllElements();
			for (int i = 0; i < text.length(); i++)
			{
				char c;
				c = Character.toLowerCase(text.charAt(i));
				if (c < 'a' || c > 'z')
					continue;
				commandQueue.addElement("i" + (c - 'a'));
			}
			if (promptIndex >= 0)
			{
				commandQueue.addElement("i" + (26 + (promptIndex << 1)));
			}
		}
		dispatchPending();
	}

	/**
	 * Replaces the queue with one resource command; playIndexed also uses it to fall back to the
	 * bundled prompt sound.
	 */
	public final void queueResource(String source)
	{
		synchronized (queueLock)
		{
			commandQueue.removeAllElements();
			commandQueue.addElement("r" + source);
		}
		dispatchPending();
	}

	//--------------------------------------------------------------------------
	// playIndexed : play sound number "index" of the dictionary media data.
	//--------------------------------------------------------------------------
	final synchronized void playIndexed(int index)
	{
		// dictData is opened from dataFileName on first use and kept in MemoDict; a header error
		// clears it, so the next call tries again.
		try
		{
			state = Opening;
			if (MemoDict.dictData == null)
			{
				if (MemoDict.dataFileName == null)
				{
					state = Free;
					return;
				}

				String error;
				if ((error = (MemoDict.dictData = new DictDataFile(
				  MemoDict.dataFileName)).loadHeader(true)) != null)
				{
					MemoDict.showError(error);
					MemoDict.dictData = null;
					state = Free;
					return;
				}
			}
		} catch (Exception e)
		{
			MemoDict.logError("pio", e);
			state = Free;
			return;
		}
		
		byte[] data = null;
		try
		{
			data = MemoDict.dictData
			  .getBytes(index);
			// A missing entry above 25 is replaced by the bundled prompt MIDI, and a missing
			// letter is skipped by releasing and running the next command.
			if (data == null)
			{
				if (index > 25)
				{
					queueResource("sound/prompt.mid");
				}
				else
				{
					state = Free;
					release();
				}
				return;
			}
		} catch (Exception e)
		{
			MemoDict.logError("pir", e);
			state = Free;
			return;
		}
		
		try
		{
			// OutOfMemoryError is caught on its own because it is an Error, not an Exception.
			mediaStream = new ByteArrayInputStream(data, 0, data.length);
		} catch (final OutOfMemoryError e)
		{
			mediaStream = null;
			MemoDict.logError("[pio]", e);
			state = Free;
			return;
		} catch (Exception e)
		{
			mediaStream = null;
			MemoDict.logError("pis", e);
			state = Free;
			return;
		}

		try
		{
			// Another command may have left the player Closing while the data was being read.
			if (state == Closing)
			{
				return;
			}

			if (player != null)
			{
				// A sound already playing is left alone, and this one is not played.
				if (player.getState() == Player.STARTED)
				{
					return;
				}
				try
				{
					// The listener is removed before closing, so the old player's CLOSED event
					// cannot overwrite state for the new one.
					player.removePlayerListener(this);
				} catch (Exception e)
				{
				}

				if (player.getState() != Player.CLOSED)
				{
					try
					{
						player.close();
					} catch (Exception e)
					{
					}
				}
			}

			try
			{
				
				// The content type comes from the first byte: '#' as in an AMR header, 'R' as in a
				// RIFF WAV header, and anything else as MP3.
				if (data[0] == '#')
				{
					player = Manager
					  .createPlayer(mediaStream, "audio/amr");
				}
				else if (data[0] == 'R')
				{
					player = Manager
					  .createPlayer(mediaStream, "audio/x-wav");
				}
				else
				{
					player = Manager
					  .createPlayer(mediaStream, MemoDict.mp3MimeType);
				}
			
			} 
			catch (Exception e)
			{
				player = null;
				state = Free;
				MemoDict.logError("!pc", e);
				return;
			}

			// Each step below closes the player and sets state Free when it fails, so one bad
			// entry never leaves state at Opening.
			try
			{
				if (player != null)
				{
					player.realize();
				}
			} catch (Exception e)
			{
				if (player != null)
				{
					player.close();
				}
				player = null;
				state = Free;
				MemoDict.logError("!pr", e);

				return;
			}

			try
			{
				if (player != null)
				{
					player.prefetch();
				}
			} catch (Exception e)
			{
				if (player != null)
				{
					player.close();
				}
				state = Free;
				MemoDict.logError("!pp", e);
				return;
			}

			try
			{
				if (player != null)
				{
					VolumeControl vc = (VolumeControl) player
					  .getControl("VolumeControl");
					if (vc != null)
					{
						vc.setLevel(MemoDict.volume);
					}
				}

			} catch (Exception e)
			{
				if (player != null)
				{
					player.close();
				}
				state = Free;
				MemoDict.logError("!pv", e);
				return;
			}

			try
			{
				if (player != null)
				{
					player.addPlayerListener(this);
				}
			} catch (Exception e)
			{
				if (player != null)
				{
					player.close();
				}
				MemoDict.logError("!pa", e);
				state = Free;
				return;
			}

			try
			{
				if (player != null)

				{
					// After a successful start, state stays Opening until playerUpdate records
					// STOPPED, END_OF_MEDIA or CLOSED.
					player.start();
				}
			} catch (Exception e)
			{
				if (player != null)
				{
					player.close();
				}
				state = Free;
				MemoDict.logError("!ps", e);
				return;
			}
		} catch (Exception e)
		{
			state = Free;
			MemoDict.logError("!pi", e);
			return;
		}
	}
	
	/**
	 * Runs on the player's event thread and compares events by reference with the PlayerListener
	 * constants. STARTED, VOLUME_CHANGED and any event not listed leave state unchanged, and
	 * nothing here dispatches the queue.
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		try
		{
			if (event == PlayerListener.STARTED)
			{
				return;
			}
			if (event == PlayerListener.STOPPED)
			{
				state = Stopped;
			}
			else if (event == PlayerListener.END_OF_MEDIA)
			{
				state = Ended;
			}
			else if (event == PlayerListener.VOLUME_CHANGED)
			{
				return;
			}
			else if (event == PlayerListener.CLOSED)
			{
				state = Closed;
			}
		} catch (Exception e)
		{
			state = Free;
			MemoDict.logError("!pu", e);
		}
	}

	/**
	 * Lists the protocols the platform supports for content type c; under JSR-135, null asks for
	 * all of them.
	 */
	static String[] supportedProtocols(String c)
	{
		return Manager.getSupportedProtocols(c);
	}

	/**
	 * Under JSR-135, start resumes from the media time where stop left off; unlike pause, this
	 * method is not synchronized.
	 */
	public final void resume()
	{
		if (player == null)
			return;
		try
		{
			player.start();
		} catch (MediaException e)
		{
			MemoDict.log(e.toString());
		}
	}

	/**
	 * Stores the media time in pausedPosition before stopping.
	 */
	public final synchronized void pause()
	{
		try
		{
			if (player != null)
			{
				pausedPosition = player.getMediaTime();
				player.stop();
			}
		} catch (MediaException e)
		{
			MemoDict.log(e.toString());
		}
	}

	/**
	 * Closes the player, which sends a CLOSED event, then the file connection used by open.
	 */
	public final synchronized void closeAll()
	{
		if (player != null)
			player.close();
		closeConnection();
	}

	/**
	 * Does nothing when open never needed a FileHandler; the reference is kept after closing.
	 */
	public final synchronized void closeConnection()
	{
		if (connection == null)
			return;
		try
		{
			connection.close();
		} catch (Exception e)
		{
			MemoDict.log(e.toString());
		}
	}

	//--------------------------------------------------------------------------
	// Open
	//--------------------------------------------------------------------------
	public final synchronized int open(String location, long position)
	{
		// Returns 0 once the player is realized and prefetched, -2 when the file cannot be opened,
		// -3 when no player can be made from its stream, and -4 when realize or prefetch fails.
		// Later volume, listener, seek or start errors are only logged.
		source = location;

		int playerCreated = 1;
		try
		{
			player = Manager.createPlayer(location);
		} catch (Exception e1)
		{
			MemoDict.logError("pf", e1);
			if (location.startsWith("file:///"))
			{
				try
				{
					player = Manager.createPlayer("file://"
					  + location.substring("file:///".length(), location
					    .length()));
				} catch (Exception e2)
				{
					playerCreated = 0;
				}
			}
			else
			{
				playerCreated = 0;
			}
		}
		// A host that serves no player for a locator (MicroEmulator returns null) takes the fallback.
		if (player == null) playerCreated = 0;

		if (playerCreated == 0)
		{
			// The type comes from the extension regardless of case; any other extension leaves the
			// type empty.
			String lowerLocation = location.toLowerCase();
			String format = "";
			if (lowerLocation.endsWith(".mp3"))
			{
				format = "audio/mpeg";
			}
			else if (lowerLocation.endsWith(".amr"))
			{
				format = "audio/amr";
			}
			else if (lowerLocation.endsWith(".wav"))
			{
				format = "audio/x-wav";
			}
			try
			{
				connection = new FileHandler();
				String error;
				if ((error = connection.open(location)) != null)
				{
					return -2;
				}

			} catch (Exception e1)
			{
				MemoDict.log(e1.toString());
				return -2;
			}

			try
			{
				player = Manager.createPlayer(
				  connection.is, format);
			} catch (Exception e)
			{
				MemoDict.log(e.toString());
				return -3;
			}
		}

		try
		{
			player.realize();
			player.prefetch();
		} catch (Exception e)
		{
			MemoDict.log(e.toString());
			return -4;
		}

		try
		{
			VolumeControl vc = (VolumeControl) player
			  .getControl("VolumeControl");
			if (vc != null)
			{
				// With sound off, the level is set to 0 instead of the stored volume.
				if (MemoDict.soundOn != 0)
					vc.setLevel(MemoDict.volume);
				else
					vc.setLevel(0);
			}

		} catch (Exception e)
		{
			MemoDict.log(e.toString());
		}

		try
		{
			player.addPlayerListener(this);
		} catch (Exception e)
		{
			MemoDict.log(e.toString());
		}

		// Skip to absolute time (if supported).
		if (position >= 0)
		{
			try
			{
				// A negative position starts from the beginning; a seek the player refuses is
				// logged with the position, and play starts where the player is.
				player.setMediaTime(position);
			} catch (Exception e)
			{
				MemoDict.log("[pfs" + position + "]");
			}
		}

		try
		{
			player.start();
		} catch (Exception e)
		{
			MemoDict.log(e.toString());
		}
		
		return 0;
	}

	//--------------------------------------------------------------------------
	// Store the start position.
	//--------------------------------------------------------------------------
	public final synchronized void setStartPosition(long pos)
	{
		startPosition = pos;
	}

	public final synchronized void resetPositions()
	{
		// Clears the range: the start line goes to 0, and mark and end go back to -1.
		rangeStartLine = 0;
		markPosition = -1;
		endPosition = -1;
	}

	//--------------------------------------------------------------------------
	// Get the formatted total time.
	//--------------------------------------------------------------------------
	public final synchronized String getDurationText()
	{
		// Returns an empty string when no player exists or its duration cannot be read.
		if (player == null)
			return "";
		try
		{
			String dur;
			dur = DataUtil.formatDuration(player.getDuration());
			return dur;
		} catch (Exception e)
		{
		}
		return "";
	}

	//--------------------------------------------------------------------------
	// Get the duration.
	//--------------------------------------------------------------------------
	public final synchronized long getDuration()
	{
		try
		{
			// A null player throws here and the catch returns 0; Player.getDuration itself returns
			// TIME_UNKNOWN (-1) when the length is unknown.
			return player.getDuration();
		} catch (Exception e)
		{
			return 0;
		}
	}

	//--------------------------------------------------------------------------
	// Get the elapsed time.
	//--------------------------------------------------------------------------
	public final synchronized long getMediaTime()
	{
		// Needs an existing player; unlike getDuration, nothing here catches a null player.
		return player.getMediaTime();

	}

	//--------------------------------------------------------------------------
	// Set the elapsed time if supported.
	//--------------------------------------------------------------------------
	public final synchronized void setMediaTime(long time)
	{
		try
		{
			// Time is in microseconds; a refused seek is only logged.
			player.setMediaTime(time);
		} catch (Exception e)
		{
			MemoDict.log("[stl]");
		}
	}

	//--------------------------------------------------------------------------
	// apply volume
	//--------------------------------------------------------------------------
	final synchronized void applyVolume()
	{
		try
		{
			// Reapplies MemoDict.volume to the current player; a null player lands in the catch
			// and is logged.
			VolumeControl vc = (VolumeControl) player
			  .getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(MemoDict.volume);

			}

		} catch (Exception e)
		{
			MemoDict.log(e.toString());
		}
	}

	/**
	 * The course audio's state as the canvas reads it: 0 waiting to start, 1 playing, 2 rewound,
	 * 3 paused, 4 opened, 5 playing queued files, -2 failed. The listener state stays in state.
	 */
	int status;

	/**
	 * Ends the course audio range at end (microseconds); the canvas loop watches endPosition in
	 * play modes 2 and 3 and goes back to startPosition there.
	 */
	final synchronized void setEnd(long end)
	{
		endPosition = end;
		// mode is only ever raised: 0 or 1 becomes 2, and 2 or above stays as it is.
		if (mode < 2)
			mode = 2;
	}
}
