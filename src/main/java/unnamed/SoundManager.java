package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.microemu.MIDletBridge;

/**
 * Plays one MIDI player at a time. A request made while something plays is kept as pending and
 * started from the STOPPED callback.
 */
public class SoundManager
  implements PlayerListener
{
  private static SoundManager instance = null; //singleton stuff
 
  public static boolean enabled = false; //is sound on/off?

  private int repeatCount; //repeat argument for the pending sound
 
  private Player current = null; //currently playing sound, if null nothing is playing
  private Player pending = null; //pending sound if non-null
 
  public Object loopPlayer = null; //sound to restart when it reaches its end, null if none
 
  private Player[] players = new Player[0]; //list of players
  private String[] names = new String[0]; //and names to compare that were used to load each player

  
  private SoundManager()
  {
  }  
  
  /**
   * Gets the singleton instance for this manager
   */
  public static final SoundManager getInstance()
  {
    if(instance == null)
      instance = new SoundManager();
    return instance;
  }

  /**
   * Changes whether or not music will play
   */
  public static final void setEnabled(boolean setting)
  {
    enabled = setting;
  }

  /**
   * Searches for a player with the given name in the player list
   */
  private Player find(String name)
  {
    // First match wins. loadPlayer checks here before add, so each name is stored once.
    for(int i = 0; i < names.length; i++)
      if(name.compareTo(names[i]) == 0)
        return players[i];
    return null;
  }
  
  /**
   * Appends a new player and name pair
   */
  private void add(String name, Player player)
  {
    // Both arrays grow together so that names[i] always belongs to players[i].
    int n = players.length;
    Player[] newPlayers = new Player[n + 1];
    String[] newNames = new String[n + 1];
    System.arraycopy(players, 0, newPlayers, 0, n);
    System.arraycopy(names, 0, newNames, 0, n);
    players = newPlayers;
    names = newNames;
    players[n] = player;
    names[n] = name;
  }
 
  /**
   * Loads a player with the given name
   * @return the player, or null if it could not be loaded
   */
  public final Object loadPlayer(String name)
  {
    Player player = null;
    try
    {
      player = find(name);
      if(player == null)
      {
        // The resource is the name plus ".mid", so "theme" loads "theme.mid". The player is
        // realized and prefetched once, then cached for later calls.
        player = Manager.createPlayer(MIDletBridge.getResourceAsStream(Runtime.getRuntime().getClass(), name + ".mid"), "audio/midi");
        player.addPlayerListener(this);
        player.realize();
        player.prefetch();

        add(name, player);
      }
      return player;
    }
    catch(Exception e)
    {
      // A player that could not be prepared is closed, which releases it and its stream. Its
      // CLOSED event must not end the sound that plays now, so this listener is removed first.
      if(player != null)
      {
        player.removePlayerListener(this);
        player.close();
      }
    }
    // Any exception while creating or preparing the player gives null, and nothing is cached.
    return null;
  }

  /**
   * Plays a sound
   * @param soundObj A sound retreived with loadPlayer()
   * @param repeat 0 or less to loop the sound, otherwise it is played once
   */
  public final synchronized void play(Object soundObj, int repeat)
  {
    try
    {
      Player sound = (Player)soundObj;
      if(enabled)
      {
        // The loop count stays 1 because looping is done by restarting from playerUpdate on
        // END_OF_MEDIA.
        if(current == null) //nothing is playing
        {
          pending = null;
          sound.setLoopCount(1);
          sound.setMediaTime(0);
          sound.start();
          loopPlayer = null;
          if(repeat <= 0)
            loopPlayer = sound;
          current = sound;
        }
        else //something is playing
        {
          // Remember the request and stop the current player. playerUpdate starts the pending
          // sound when STOPPED arrives.
          pending = sound;
          repeatCount = repeat;
          stopCurrent();
        }
      }
    }
    catch(Exception e)
    {
    }
  }

  /**
   * Stops the currently playing music, if any.
   */
  public final void stopCurrent()
  {
    if(current != null)
    {
      try
      {
        current.stop();
        // Clearing loopPlayer means the stopped sound is not restarted.
        loopPlayer = null;
      }
      catch(Exception e)
      {
      }
    }
  }
  
  /**
   * callback for the Player object
   */
  @Override
  public final synchronized void playerUpdate(Player player, String event, Object data)
  {
    // Events are compared by reference to the PlayerListener constants.
    if(event == PlayerListener.CLOSED ||
      event == PlayerListener.END_OF_MEDIA ||
      event == PlayerListener.STOPPED ||
      event == PlayerListener.ERROR)
    {
      current = null;
      // Restart the loop only at a natural end with nothing pending. Otherwise hand over to the
      // pending sound.
      if(loopPlayer != null && event == PlayerListener.END_OF_MEDIA && pending == null)
        play(loopPlayer,0);
      else if(pending != null)
        play(pending,repeatCount);
    }
  }

}
