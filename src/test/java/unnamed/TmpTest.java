package unnamed;
import static org.junit.Assert.*;
import static unnamed.Driver.*;
import app.App;
import java.lang.reflect.Field;
import org.junit.Test;
public class TmpTest {
	static void set(String n, Object v) throws Exception { Field f = GameScreen.class.getDeclaredField(n); f.setAccessible(true); f.set(null, v); }
	@Test public void after() throws Exception {
		play(4, 4);
		App.unlockedStages = 4;
		set("stage", (byte)0); set("gameState", (byte)8);
		waitFor(() -> { tap(FIRE); return scene() != App.gameScreen; });
		Scene c = scene();
		System.out.println("ending " + c + " ep " + GameScreen.episode + " stage " + GameScreen.stageIndex + " state " + state());
		waitFor(() -> scene() == App.titleScene);
		GameScreen t = (GameScreen)App.titleScene;
		System.out.println("title screen " + screen(t) + " music " + App.musicTrack);
		tap(FIRE);
		waitFor(() -> screen(t) == 9);
		System.out.println("list ep " + GameScreen.episode);
		tap(FIRE);
		waitFor(() -> scene() != t);
		System.out.println("scene " + scene() + " ep " + GameScreen.episode);
		ticks(100);
		System.out.println("state " + state() + " loop " + GameLoop.instance + " scene " + scene());
	}
}
