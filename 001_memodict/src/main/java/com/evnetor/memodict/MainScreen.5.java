package com.evnetor.memodict;

import javax.microedition.lcdui.Canvas;

public final class MainScreen extends Canvas implements Runnable {

	private int cursor;
	int width;
	private final MemoDict memoDict;

	/**
	 * Handles a soft key press. Rates the selected word with a new level
	 * depending on the play mode, or switches the display mode.
	 * 
	 * @param key
	 *            key code
	 */
	private void handleSoftKey(final int key) {
		int oldLevel, newLevel;

		if ((key >= 31) && (key <= 33)) {
			if (MemoDict.currentPage == MemoDict.getWordPage()) {
				if (MemoDict.isMenuMode()) {
					if (key == 31) {
						MemoDict.setDisplayMode(1);
					} else if (key == 32) {
						MemoDict.setDisplayMode(2);
					}
				} else {
					// A negative level is read but never written back, so such words keep their
					// level whichever key is pressed.
					final int wordIndex = memoDict.getSelectedIndex();
					oldLevel = memoDict.getLevel(wordIndex);
					newLevel = oldLevel;
					if (MemoDict.getPlayMode() == 1) {
						if (key == 31) {
							// Key 31 in play mode 1 lifts any level below 3 to 3, then adds one
							// per press up to 5.
							if (oldLevel == 0) {
								newLevel = 3;
							} else if (oldLevel == 1) {
								newLevel = 3;
							} else if (oldLevel == 2) {
								newLevel = 3;
							} else if (oldLevel == 3) {
								newLevel = 4;
							} else if (oldLevel == 4) {
								newLevel = 5;
							} else if (oldLevel == 5) {
								newLevel = 5;
							}
						} else if (key == 32) {
							// Key 32 lowers the level: 3 to 5 drop by one, and 0 to 2 all become
							// 1.
							if (oldLevel == 0) {
								newLevel = 1;
							} else if (oldLevel == 1) {
								newLevel = 1;
							} else if (oldLevel == 2) {
								newLevel = 1;
							} else if (oldLevel == 3) {
								newLevel = 2;
							} else if (oldLevel == 4) {
								newLevel = 3;
							} else if (oldLevel == 5) {
								newLevel = 4;
							}
						}
					} else if (MemoDict.getPlayMode() == 2) {
						if (key == 33) {
							// Key 33 in play mode 2 sends 0 to 3 to level 1, 4 to 2 and 5 to 3.
							if (oldLevel == 0) {
								newLevel = 1;
							} else if (oldLevel == 1) {
								newLevel = 1;
							} else if (oldLevel == 2) {
								newLevel = 1;
							} else if (oldLevel == 3) {
								newLevel = 1;
							} else if (oldLevel == 4) {
								newLevel = 2;
							} else if (oldLevel == 5) {
								newLevel = 3;
							}
						}
					}

					if ((oldLevel >= 0) && (MemoDict.getPlayMode() > 0)) {
						memoDict.setLevel(wordIndex, newLevel);
					}
				}
				handleKey(3);
			}
		} else {
			if (key == 40) {
				MemoDict.setDisplayMode(0);
			} else if ((key >= 41) && (key <= 45)) {
				MemoDict.setDisplayMode(0);
				final int wordIndex = memoDict.getSelectedIndex();
				oldLevel = memoDict.getLevel(wordIndex);
				newLevel = oldLevel;
				if (key == 41) {
					newLevel = 1;
				} else if (key == 42) {
					newLevel = 2;
				} else if (key == 43) {
					newLevel = 3;
				} else if (key == 44) {
					newLevel = 4;
				} else if (key == 45) {
					newLevel = 5;
				}

				if (oldLevel >= 0) {
					memoDict.setLevel(wordIndex, newLevel);
				}

				// When the current state's mode level is 4 outside menu mode, the action runs at
				// once and the handleKey(3) below is skipped.
				if (((MemoDict.stateId == 2) && (MemoDict.getLevelOfMode2() == 4))
						|| ((MemoDict.stateId == 3) && (MemoDict.getLevelOfMode3() == 4))
						|| ((MemoDict.stateId == 4) && (MemoDict.getLevelOfMode4() == 4))) {
					if ((!MemoDict.isMenuMode())) {
						processKeyAction();
						return;
					}
				}
			} else {
				// Unlisted keys return without calling handleKey(3).
				return;
			}

			handleKey(3);
		}
	}

	/**
	 * Handles a navigation key press: resets the selection, then steps
	 * through the blocks of the current page or acts on the selection.
	 * 
	 * @param key
	 *            to handle
	 */
	private void handleCommand(final int key) {
		if ((key >= 9) && (key < 33)) {
			// The selection is reset and redrawn before any dispatch, for every key from 9 to 32,
			// including keys with no action.
			MemoDict.navigator.resetSelection(-1);
			markDirty();

			if ((key == 9) || (key == 13)) {
				processKeyAction();

			} else if (key == 21) {
				memoDict.stepBack();
			} else if (key == 17) {
				memoDict.stepUp();
			} else if (key == 25) {
				memoDict.stepForward();
			} else if (key == 29) {
				repaintCursor();
			}
		}
	}

	/**
	 * Handles key presses. In debug mode the key details are logged first;
	 * the key code is then mapped and dispatched.
	 * 
	 * @param keyCode
	 *            a (keyCode) value to be handled.
	 */
	protected final synchronized void keyPressed(final int keyCode) {
		if (MemoDict.isBusy()) {
			return;
		}

		if (MemoDict.debugMode) {
			MemoDict.debugText = "keycode:" + keyCode + " keyName:" + getKeyName(keyCode) + " gameAction:"
					+ getGameAction(keyCode);

			// A non-numeric property is ignored; a bad scancode also skips the modifier part.
			try {
				// Nokia specific
				if ((System.getProperty("com.nokia.key.scancode") != null)
						&& (System.getProperty("com.nokia.key.scancode").length() > 0)) {
					final int scancode = Integer.parseInt(System.getProperty("com.nokia.key.scancode"));
					MemoDict.debugText += " keyScanCode:" + scancode;
				}

				if ((System.getProperty("com.nokia.key.modifier") != null)
						&& (System.getProperty("com.nokia.key.modifier").length() > 0)) {
					final int modifiers = Integer.parseInt(System.getProperty("com.nokia.key.modifier"));
					MemoDict.debugText += " keyModifiers:" + modifiers;
				}
			} catch (final NumberFormatException nfe) {
			}

			MemoDict.debugText += " keyboard:" + System.getProperty("com.nokia.keyboard.type");

			if ((MemoDict.stateId == 6) && (MemoDict.currentPage.title.compareTo("关于") == 0)) {
				MemoDict.currentPage = MemoDict.createPage(74);
				markDirty();
			}
		}

		// The state is updated even when the key maps to nothing.
		MemoDict.updateState();

		final int key = KeyMapper.mapKey(keyCode);

		if (key == 0) {
			return;
		}

		processKey(key);
	}

}
