/*
 * Checks SoundManager's one-player rule and its looping with Players built by
 * java.lang.reflect.Proxy that log only start and stop into calls. The instance and the static
 * enabled flag are shared, so each test sets enabled itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** SoundManager's rules, with players of the test's own: this machine has no audio line. */
public class SoundManagerTest
{
	private final List<String> calls = new ArrayList<String>();
	private final SoundManager sounds = SoundManager.getInstance();

	private Player player(final String name)
	{
		return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (proxy, method, args) -> {
			if (method.getName().equals("start") || method.getName().equals("stop"))
				calls.add(name + "." + method.getName());
			// Other calls do nothing and answer 0 for long and int results and null for the rest.
			return method.getReturnType() == long.class ? (Object) 0L : method.getReturnType() == int.class ? (Object) 0 : null;
		});
	}

	@Test
	public void onePlayerAtATimeAndARequestDuringPlayStartsOnStopped()
	{
		Player a = player("a"), b = player("b");
		SoundManager.setEnabled(false);
		// While disabled, play starts nothing.
		sounds.play(a, 1);
		assertEquals(Arrays.asList(), calls);

		SoundManager.setEnabled(true);
		sounds.play(a, 1);
		sounds.play(b, 1);
		// b's request stops a, and b waits until a reports STOPPED.
		assertEquals(Arrays.asList("a.start", "a.stop"), calls);
		sounds.playerUpdate(a, PlayerListener.STOPPED, null);
		assertEquals(Arrays.asList("a.start", "a.stop", "b.start"), calls);
		sounds.playerUpdate(b, PlayerListener.END_OF_MEDIA, null);
		// A count of 1 plays once: END_OF_MEDIA starts nothing more.
		assertEquals(3, calls.size());
	}

	@Test
	public void aLoopRestartsAtEndOfMediaAndASinglePlayDoesNot()
	{
		Player loop = player("loop"), once = player("once");
		SoundManager.setEnabled(true);
		// A count of 0 loops, so END_OF_MEDIA starts it again.
		sounds.play(loop, 0);
		sounds.playerUpdate(loop, PlayerListener.END_OF_MEDIA, null);
		assertEquals(Arrays.asList("loop.start", "loop.start"), calls);

		// Stopping a loop for another sound ends the loop.
		sounds.play(once, 1);
		sounds.playerUpdate(loop, PlayerListener.STOPPED, null);
		// The one-shot sound starts on the loop's STOPPED and is not restarted at its end; nor
		// does the loop start again.
		sounds.playerUpdate(once, PlayerListener.END_OF_MEDIA, null);
		assertEquals(Arrays.asList("loop.start", "loop.start", "loop.stop", "once.start"), calls);
	}
}
