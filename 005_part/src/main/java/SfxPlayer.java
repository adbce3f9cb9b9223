/*
 * Plays short tone sequences through a lazily created shared instance that loads four resource
 * files into fixed-size buffers and wraps each in a Sound. playSound maps the game's sound indexes
 * onto these four sounds, and stopAll stops all of them.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class SfxPlayer
{
    static SfxPlayer instance = null;
    Sound[] sounds = new Sound[4];
    byte[][] soundData = new byte[4][];


    
    static final SfxPlayer getInstance()
    {
        if(instance == null)
        {
            instance = new SfxPlayer();
        } 
        return instance;
    }
    
    SfxPlayer()
    {
        loadSounds();
    }

    final void loadSounds()
    {
         // A failure at any step ends loading; any sound not yet built stays null, and playSound's
         // handler then ignores calls for it.
         try
         {
        
         // Each length sets how many bytes are read from the matching file in sndFileList.
         soundData[0] = new byte[85];
         soundData[1] = new byte[24];
         soundData[2] = new byte[27];
         soundData[3] = new byte[31];
         
         String[] sndFileList = {"/ragmom_open.ott","/ragmom_attack.ott",
         "/ragmom_casting.ott","/ragmom_lvup.ott"};
         for(int n = 0; n < 4; n++)
         {
             InputStream soundInput = Runtime.getRuntime().getClass().getResourceAsStream(sndFileList[n]);
             soundInput.read(soundData[n]);
             soundInput.close();
         }
         
         sounds[0] = new Sound(soundData[0], Sound.FORMAT_TONE); //OPEN
         sounds[1] = new Sound(soundData[1], Sound.FORMAT_TONE);
         sounds[2] = new Sound(soundData[2], Sound.FORMAT_TONE);
         sounds[3] = new Sound(soundData[3], Sound.FORMAT_TONE); //LVUP
         
         } catch (Exception e) {
         }
    }
    
    final void playSound(int index)
    {
        if(!MageGame.soundOn) return;
        try
        {
            switch(index)
        {
            case 0:
               sounds[0].play(1);
            break;
            
            case 1:
               sounds[1].play(1);
               break;
               
           case 2:
               sounds[2].play(1);
               break;
               
            // Index 5 plays the fourth sound; indexes 3, 4 and any other value play nothing.
            case 5:
               sounds[3].play(1);
               break;
        }
        } 
        catch (Exception e) {
        }        
    }
    
    final void stopAll()
    {
        for(int i = 0; i < 4; i++)
        {
            sounds[i].stop();
        }
    }
}
