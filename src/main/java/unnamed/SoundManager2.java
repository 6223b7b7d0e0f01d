package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Sound manager for JavaME's Mobile Media API.
 * 
 */
public final class SoundManager2 implements PlayerListener {

    /** Whether players may be rewound after they stop. */
    private boolean canRewind = true;

    /** Array of Players. */
    private Player[] players;

    /** Priority of the sounds. The higher the more important. */
    private int[] priorities;

    /** Resource ids of the sounds. */
    private int[] soundIds;

    /** Global sound flag. */
    public boolean enabled = true;

    /** Current sound index, used for priority management. (-1 if none) */
    private int currentIndex;

    /** The MIDlet owning this manager. */
    private final GameMIDletSMITH midlet;

    /**
     * createPlayer runs from the last index down, so .mp3, then .mid, then .wav is tried.
     * mimeTypes and extensions must stay aligned.
     */
	public final String[] mimeTypes = { "audio/x-wav", "audio/midi", "audio/mpeg" };
	
	public final String[] extensions = { ".wav", ".mid", ".mp3" };
    
    public SoundManager2(GameMIDletSMITH midlet, ScreenManager screens) {
        this.midlet = midlet;
    }

    /**
     * Loads the sounds into memory. The priority list defines the sound
     * priority used when a sound is started while another one is playing.
     * 
     * @param ids
     *            A list of soundIds indexes.
     * @param prios
     *            A list of priorities of the sounds to be loaded.
     */
    public final void loadSounds(int[] ids, int[] prios) {
        // Closes the previous players before the arrays are replaced.
        if (players != null) {
            closeAll();
        }

        soundIds = ids;
        priorities = prios;
        // players is parallel to ids, and play indexes priorities the same way, so prios must be
        // at least as long.
        players = new Player[soundIds.length];

        for (int i = 0; i < soundIds.length; i++) {
            players[i] = createPlayer(i);
        }
        currentIndex = -1;
    }

    /**
     * Creates a sound Player.
     * 
     * @param index
     *            The id of the sound to create in the array.
     * @return The player, or null if none could be created.
     */
    private Player createPlayer(int index) {
        int id = soundIds[index];

        // A negative id leaves a null slot, which play skips.
        if (id < 0) {
            return null;
        }
        InputStream is = null;
        Player player = null;

		for (int fi = extensions.length - 1; fi >= 0; fi--) {
			// Waits in 100 ms steps while the canvas loads. wait needs the monitor, hence the
			// synchronized block.
			while (midlet.canvas.loading) {
				synchronized (this) {
					try {
						this.wait(100);
					} catch (Exception ignored) {
					}
				}
			}
			if (player == null) {
				// try format @fi
				String resource = "/" + id + extensions[fi];
				try {
					is = this.getClass().getResourceAsStream(resource);
					if (is != null) {
						// Loads "/<id><ext>". A failure closes what was opened and the next
						// format is tried.
						player = Manager.createPlayer(is, mimeTypes[fi]);
						player.realize();
						player.addPlayerListener(this);
					}
					if (player != null) {
						// play first available
						break;
					}
				} catch (Exception ex) {
					if (player != null) {
						player.close();
						player = null;
					}
					try {
						is.close();
					} catch (Exception ignored) {
					}
				}
			}
		}
        return player;
    }

    /**
     * Closes all of the players.
     */
    public final void closeAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                players[i].close();
            } catch (Exception ignore) {
            }
        }
        currentIndex = -1;
    }

    /**
     * Plays a sound clip but applies a priority on the sound and plays it
     * only if it is higher or equal to the currently playing sound.
     * 
     * @param index
     *            The index of the sound to play.
     * @param loop
     *            The number of times the sound will be played (0, 1, or more).
     *            The value is ignored for now, all sounds are played only once.
     */
    public final void play(int index, int loop) {
        if (players[index] == null) {
            return;
        }
        // A sound already current is not restarted.
        if (currentIndex == index) {
            return;
        }
        if (enabled) {
            synchronized (this) {
                try {
                    // If the new sound has a lower priority, keep the
                    // current one; otherwise stop it.

                    if (currentIndex > -1) {
                        // Equal priority replaces the current sound.
                        if (priorities[index] < priorities[currentIndex]) {
                            System.out.println(new StringBuffer().append("Sound #")
                                    .append(currentIndex)
                                    .append(" priority over #").append(index)
                                    .toString());
                            return;
                        }
                        players[currentIndex].stop();
                    }
                    players[index].prefetch();
                    players[index].start();
                    currentIndex = index;
                } catch (Exception ex) {
                    // Any failure forgets the current sound.
                    currentIndex = -1;
                }
            }
        }
    }

    /**
     * Rewinds a player when it stops and replaces a player that reported an
     * error.
     * 
     */
    public final void playerUpdate(Player p, String event, Object data) {
        synchronized (this) {
            if (event == PlayerListener.STOPPED
                    || event == PlayerListener.STOPPED_AT_TIME
                    || event == PlayerListener.END_OF_MEDIA) {
                try {
                    if (canRewind) {
                        p.setMediaTime(0);
                    }
                } catch (MediaException e) {
                    // After the first MediaException, rewinding stays off for every player.
                    canRewind = false;
                } catch (Exception ignored) {
                }
                // Only END_OF_MEDIA clears currentIndex here; stopCurrent clears it itself.
                if (event == PlayerListener.END_OF_MEDIA) {
                    currentIndex = -1;
                }
            } else if (event == PlayerListener.ERROR) {
                synchronized (this) {
                    int i = currentIndex;

                    // Find the failing player's slot, checking the current one first.
                    if (i == -1 || p != players[i]) {
                        i = -1;
                        for (int k = 0; k < players.length; k++) {
                            if (p == players[k]) {
                                i = k;
                                break;
                            }
                        }
                    }
                    currentIndex = -1;
                    if (i > -1) {
                        // REPLACE PLAYER
                        p.close();
                        players[i] = createPlayer(i);
                    }
                    // Wakes threads waiting on this manager.
                    this.notifyAll();
                }
            }
        }
    }

    /**
     * Stops the current player and clears currentIndex.
     */
    public final void stopCurrent() {
        synchronized (this) {
            if (currentIndex > -1) {
                try {
                    players[currentIndex].stop();
                } catch (Exception ignore) {
                }
                currentIndex = -1;
            }
        }
    }
}
