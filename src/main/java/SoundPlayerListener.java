import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Player listener implementation. Player events are ignored.
 */
public final class SoundPlayerListener
  implements PlayerListener
{
  public Player player = null;

  /**
   * Every player event, end of media and errors included, is dropped here.
   */
  public final void playerUpdate(Player player,String event,Object eventData)
  {
  }
}
