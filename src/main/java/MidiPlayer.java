/*
 * Loads each MIDI resource in sounds into a Player when constructed. prepareTrack stops all
 * players, then prefetches the chosen track, sets its volume and sets its loop count. startTrack
 * then plays that track, so the track should be prepared before it is started.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
	

	
    /**
     * Each row pairs a resource path with its content type, and a row's index is the track number
     * that prepareTrack and startTrack take.
     */
    public String[][] sounds = {
    			 {"/sound/0.mid", "audio/midi"},
    };

    Player[] players;
    Player activePlayer;
    int currentTrack = 0;

    
    public MidiPlayer() {
    	players = new Player[sounds.length];
    	loadPlayers();
    }

    void loadPlayers() {
        for (int i = 0; i < sounds.length; i++) {
            try {
                // If loading fails, players[i] stays null, and stopAll skips it.
                players[i] = Manager.createPlayer(getClass().getResourceAsStream(sounds[i][0]), sounds[i][1]);
            } catch (Exception e) {
                System.out.println("null");
            }
        }
    }

    public final void prepareTrack(int track) {
        try {
        	if(track<=8)
        	{
        		// Stopping every player first leaves only the newly prepared track sounding.
        		stopAll();        	       		
	        	// Prefetching realizes the player, so its VolumeControl can be fetched next; level
	        	// 80 is on the 0 to 100 scale.
	        	players[track].prefetch();	        		        		        		        		        
	            ((VolumeControl)players[track].getControl("VolumeControl")).setLevel(80);
	            // track 6 plays once, all others loop forever
	            if(track==6)
	            {
	        		players[track].setLoopCount(1);

	            }else
	            players[track].setLoopCount(-1);

        	}
        	// Recorded even when track is above 8 and nothing was prepared.
        	currentTrack = track;
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    public void startTrack(int i) {
        try {
        	if(i<=8)
        	{
        		players[i].start();
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }



	public void stopAll() 
	{
		try {
			for (int i = 0; i < sounds.length; i++) {
				if(players[i]!=null)
					players[i].stop();
			}	
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

}
