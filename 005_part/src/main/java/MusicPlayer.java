/*
 * Plays one of seven MIDI tracks at a time through a lazily created shared instance, whose
 * constructor loads and realizes every player. playTrack starts a track or, while one plays, drops
 * or queues the request. playerUpdate handles the player callbacks: it clears the playing state,
 * rewinds the stopped player and starts any queued track. All state changes happen under the
 * instance lock.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener
{

    String[] midFileNames = {"ragmom_open.mid","ragmom_attack.mid",
     "ragmom_casting.mid","menumove1.mid",
     "menumove2.mid","ragmom_lvup.mid",
     "ragmom_miss.mid"};
    
    /**
     * Buffer lengths for the files above, by the same index; a longer file is read only up to this
     * many bytes.
     */
    int[] midFileSizes = {2483,2483,2483,2483,2483,2483,2483}; 
    static MusicPlayer instance = null;
	Player[] players;
	byte[][] midData;
	InputStream[] midStreams;
    
     final void loadTracks()
     {
			for(int i = 0; i < 7; i++)
            {
            // A track that fails to load leaves its player null and the next track still loads.
            try {
                InputStream midInput = Runtime.getRuntime().getClass().getResourceAsStream("/" + midFileNames[i]);
                // The buffer length comes from midFileSizes at the same index. It is read until full
                // or the file ends, and the player gets only the bytes read.
                midData[i] = new byte[midFileSizes[i]];
                int length = 0, n;
                while(length < midData[i].length && (n = midInput.read(midData[i], length, midData[i].length - length)) > 0)
                {
                    length += n;
                }
                midInput.close();
                midStreams[i] = new ByteArrayInputStream(midData[i], 0, length);
                players[i] = Manager.createPlayer(midStreams[i], "audio/midi");   
                players[i].addPlayerListener(this);              
                players[i].realize();
            } catch (Exception ex) {
            }
            }
    }

     MusicPlayer()
    {
        players = new Player[7];
        midData = new byte[7][];
        midStreams = new InputStream[7];
        currentTrack = -1;
        pendingTrack = -1;
        playing = false;
        loadTracks();
    }

static final MusicPlayer getInstance()
{
	if(instance == null)
	{
		instance = new MusicPlayer(); 
	}
	return instance;
}

int currentTrack;
int pendingTrack;
boolean playing;

final synchronized void playTrack(int index)
{
  if(!MageGame.soundOn) return;
  // While track 0 plays, every other request is dropped, track 5 included.
  if(playing && currentTrack == 0 && index != 0) return;
   // While any other track plays, only tracks 0 and 5 get past here; track 5 is queued to start
   // once the current one stops.
   if(playing && index != 0 && index != 5) 
   {
       return;
   }
   if(playing && index == 5)
   {
       pendingTrack = 5;
       return;
   }
    stopTrack();
    // Only index 0 can reach here while playing, so it is queued, and the STOPPED event from
    // stopTrack later starts it from playerUpdate.
    if(playing)
    {
        if(index == 0 || index == 1 || index == 5)
        {
            pendingTrack = index;
        }
        
        return;
    }
    try
    {      
        // Set before start so calls that arrive before STARTED are filtered above, and cleared
        // again if start fails, as no STOPPED will follow.
        playing = true;
        players[index].start();
        currentTrack = index;
    } catch(Exception ex) {
        playing = false;
        ex.printStackTrace();
    }
}


final synchronized void stopTrack()
{
     if(currentTrack == -1)
     {
         return;
     }
     try
    {
        // Only a started player is stopped; otherwise no STOPPED event follows.
        if(players[currentTrack].getState() == Player.STARTED)
        {
            players[currentTrack].stop();
        }
    } catch(Exception ex) {
        ex.printStackTrace();
    }
     
}

public final synchronized void playerUpdate(Player player, String event, Object eventData)
{
    if(event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.END_OF_MEDIA)) 
    {
        playing = false;
        try{
            // Rewinds the player so its next start plays from the beginning.
            player.setMediaTime(0);
        }
        catch(Exception e){}
        currentTrack = -1;
        if(pendingTrack != -1)
        {
            // playTrack re-enters this lock, and with playing now false the queued track starts at
            // once.
            playTrack(pendingTrack);
            pendingTrack = -1;
        }
        
    }
    else if(event.equals(PlayerListener.STARTED))
    {
        playing = true;
    }
}

}
