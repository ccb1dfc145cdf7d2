package unnamed;

import javax.microedition.ui.Graphics;

/**
 * A screen run by GameLoop; isReady gates drawing and input, and the loop calls update on every
 * unpaused tick.
 */
public abstract class Scene 
{
	/**
	 * GameLoop reads this flag to decide whether it must activate or deactivate the scene.
	 */
	public boolean active = false;
	
	public abstract boolean isReady();
	public abstract void draw(Graphics g);
	public abstract void update();
	public void onReset() { }
	public void setPaused(boolean val) { }
	public void onHide() { }
	public void onKey(int key) { }
	public void activate() { active = true; }
	public void deactivate() { active = false; }
}
