/*
 * Plays one sound from a Game.mPack entry through an MMAPI Player, which is realized in the
 * constructor. start plays it only when Game.optionData[0] is nonzero. stop rewinds it, and
 * deallocate frees the player.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//声音控制
public class SoundThread {
	public Player player;
	public static final String WAVE = "audio/x-wav", MIDI = "audio/midi";
	public static int playTimes = 0;
	/**
	 * Errors are swallowed, so player stays null if the entry can't be played; a loop count of -1
	 * repeats without end.
	 */
	public SoundThread(String FileName, String Type, boolean isLoop) {
		try {
			InputStream in = Game.mPack.getInputStream(FileName);
			player = Manager.createPlayer(in, Type);
			player.realize();
			if (isLoop)
				player.setLoopCount(-1);
			else
				player.setLoopCount(1);
			in = null;
		} catch (Exception e) {
		}
	}

	public void start() {
		playTimes = 0;
		if (player == null || Game.optionData[0] == 0)
			return;
		try {
			player.start();
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			// Stopping only a started player avoids a doubled sound; rewinding makes the next
			// start play from the beginning.
			if (player.getState() == Player.STARTED) // 如果是播放中，才用停止命令，不然重音
				player.stop();
			player.setMediaTime(0);
		} catch (Exception e) {
		}
	}

	public void deallocate() {
		if (player == null)
			return;
		try {
			if (player.getState() == Player.STARTED)
				player.stop();
			player.deallocate();
			player.close();
		} catch (Exception e) {
		}
	}
	
	//音量 0-100
	public void setVolume(int vol){
		// The level runs from 0 to 100.
		VolumeControl volume = (VolumeControl)((Controllable)player).getControl("VolumeControl");
		volume.setLevel(vol);
	}
}
