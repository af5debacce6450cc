/*
 * Entry point: the constructor creates the Game canvas and stores static references to itself, the
 * game and the display. startApp shows the game, pauseApp forwards to hideNotify, and exit clears
 * references before notifying the platform of destruction.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class X extends MIDlet {
	public static Game game;
	public static Display display;
	public static X instance;

	public X() {
		super();
		instance = this;
		game = new Game();
		display = Display.getDisplay(this);
	}

	protected void startApp() {
		display.setCurrent(game);
	}

	protected void pauseApp() {
		game.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
	}
	
	public static void alert(String title, String alertText, Image icon, AlertType alertType) {
		display.setCurrent(new Alert(title,alertText,icon,alertType));
	}
	
	public static void exit() {
		game = null;
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;	
	}
	
}
