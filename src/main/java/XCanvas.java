/*
 * Full-screen canvas base holding shared layout values and key codes, plus static text helpers.
 * toUTF decodes UTF-8 style bytes into a String. getField returns the 1-based field of a
 * separator-delimited string using beginIndexOfField for the start offset and endIndexOfField for
 * the end offset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class XCanvas extends Canvas {
	public static int gameWidth = 240;
	public static int gameHeight = 320;
	public static int displayHeight = gameHeight;
	public static int listBarOffY = -3;
	public static int listItemHeight = 21;
	public static int listAutoScrollSpeed = 3;
	public static int fontHeight = 16;

	public static final byte KEY_0 = '0';
	public static final byte KEY_1 = '1';
	public static final byte KEY_2 = '2';
	public static final byte KEY_3 = '3';
	public static final byte KEY_4 = '4';
	public static final byte KEY_5 = '5';
	public static final byte KEY_6 = '6';
	public static final byte KEY_7 = '7';
	public static final byte KEY_8 = '8';
	public static final byte KEY_9 = '9';
	public static final byte KEY_STAR = '*';
	public static final byte KEY_DIEZ = '#';
	public static final byte KEY_UP = 1;
	public static final byte KEY_DOWN = 2;
	public static final byte KEY_LEFT = 3;
	public static final byte KEY_RIGHT = 4;
	public static final byte KEY_OK = 5;
	public static final byte KEY_LEFTPAD = 6;
	public static final byte KEY_RIGHTPAD = 7;
	public static final byte KEY_BACK=11;
	
	public static boolean isBGMusic = true;
	public static SoundThread bgMusic;
		
	public XCanvas() {
		setFullScreenMode(true);
	}
	
	public void paint(Graphics g) {
	}
	
	public static void playBGMusic() {		
	}
	
	public static void stopBGMusic() {
	}
	
	public static void showBack() {
		X.display.setCurrent(X.game);
	}	
	
	   public static String toUTF(byte[] serverData, int off, int len) {
	        // Each decoded character consumes at least one byte, so len characters always suffice
	        // for the buffer.
	        char[] infoStr = new char[len * 2];
	        int i = 0;
	        char ch;
	        int charCount = 0;
	        while (i < len) {
	            try {
	                // A lead byte with 0x80 set starts a three-byte sequence if 0x20 is also set
	                // (4+6+6 bits), else a two-byte one (5+6 bits); e.g. C3 A9 gives (3<<6)+0x29 =
	                // 0xE9.
	                if ((serverData[i + off] & 0x80) != 0) {
	                    if ((serverData[i + off] & 0x20) != 0) {
	                        ch = (char) ((serverData[i + off] & 0xf) << 12);
	                        ch += (char) (serverData[i + 1 + off] & 0x3f) << 6;
	                        ch += (char) (serverData[i + 2 + off] & 0x3f);
	                        i += 3;
	                    } else {
	                        ch = (char) ((serverData[i + off] & 0x1f) << 6);
	                        ch += (char) (serverData[i + 1 + off] & 0x3f);
	                        i += 2;
	                    }
	                } else {
	                    ch = (char) serverData[i + off];
	                    ++i;
	                }
	                infoStr[charCount++] = ch;
	            } catch (Exception ex) {
	                break;
	            }
	        }

	        return new String(infoStr, 0, charCount);
	    }
	   
	   /**
	    * Example: "a,b,c", field 2, separator ",": the begin offset passes one comma and returns
	    * 2, the end offset finds the comma at 3, so the result is "b". The last field ends at the
	    * string length; n below 1 or past the last field gives null.
	    */
	   public static String getField(String str, int fieldNo,String separatorChar) {
			int bi = beginIndexOfField(str, fieldNo, separatorChar);
			if (bi == -1) return null;
			int ei = endIndexOfField(str, fieldNo, separatorChar);
			return new String(str.substring(bi, ei));
		}
		public static int beginIndexOfField(String f, int n, String separatorChar) {
			int j = 0, i = 1;
			if (n < 1) return -1;
			if (n == 1) return 0;
			do {
				j = f.indexOf(separatorChar, j);
				i++;
				if (j == -1) return -1;
				j += separatorChar.length();
			} while (i != n);
			return j;
		}
		public static int endIndexOfField(String f, int n, String separatorChar) {
			int j = 0, i = 0;
			if (n < 1) return -1;
			do {			
				j = f.indexOf(separatorChar, j);
				i++;
				if (j == -1) return (f.length());
				if (i == n) return j;
				j += separatorChar.length();
			} while (true);
		}
}
