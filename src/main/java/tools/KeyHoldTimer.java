/*
 * Reports held keys with auto-repeat. pressKey sets a flag for the key and starts the clock, and
 * releaseKey clears that flag and stops the clock. pollKey is meant to be called every frame: it
 * reports a held key once straight away, then again on every poll once the hold has lasted longer
 * than timeout. Raw codes -1 to -7 and their digit twins 2, 4, 5, 6 and 8 come back as -1 to -7,
 * and 1, 3, 7, 9, * and # come back as their characters.
 */
package tools;

import javax.microedition.lcdui.Canvas;

public final class KeyHoldTimer{
	long  elapsed;
	long  startTime;
	long  now ;

	/**
	 * Hold time in milliseconds before a held key starts repeating.
	 */
	public int timeout = 300;//press hold ms
	boolean armed = true;
	boolean timing = false;
	boolean keyLeft, keyRight, keyUp, keyDown, keyFire, keySoftLeft, keySoftRight, key1, key3, key7, key9, keyStar, keyHash;

	//返回长按键
	public final int pollKey(){
		// elapsed is only updated while a key is timed, so after a release it stays at the 0 that
		// releaseKey wrote.
		if(timing) {
			now  = System.currentTimeMillis();
			elapsed  = (now  - startTime);
		}

		// The first poll after a press passes because armed is still true, and it clears armed.
		// Later polls pass only when elapsed > timeout. Example: press at t=0, poll at 10 returns
		// the key, poll at 200 returns -999, and polls at 350 and later return the key each time.
		if ((armed && timing) || elapsed  > timeout){

			// Flags are checked in a fixed order, so if several keys are held only the first one
			// found here is reported.
			if (keyLeft ){
				armed = false;
				return -3;
			}
			if (keyRight){
				armed = false;
				return -4;
			}
			if (keyUp){
				armed = false;
				return -1;
			}
			if (keyDown) {
				armed = false;
				return -2;
			}
			if (keyFire){
				armed = false;
				return -5;
			}
			if (keySoftLeft){
				armed = false;
				return -6;
			}
			if (keySoftRight){
				armed = false;
				return -7;
			}
			if (key1){
				armed = false;
				return '1';
			}
			if (key3){
				armed = false;
				return '3';
			}
			if (key7){
				armed = false;
				return '7';
			}
			if (key9){
				armed = false;
				return '9';
			}
			if (keyStar){
				armed = false;
				return '*';
			}
			if (keyHash) {
				armed = false;
				return '#';
			}
		}

		// -999 means no held key is due for reporting.
		return -999;
	};

	/**
	 * Every press restarts the clock, including a second key pressed while another is still held.
	 */
	public final void pressKey(int keyCode) {
		timing = true;
		startTime= System.currentTimeMillis();

	  // An unlisted code still starts timing but sets no flag, so pollKey keeps returning -999.
	  switch(keyCode)
	  {
		case -3:
		// Digit keys 4, 6, 2, 8 and 5 double as left, right, up, down and fire.
		case Canvas.KEY_NUM4:
		 keyLeft = true;
		 break;

		case -4:
		case Canvas.KEY_NUM6:
		 keyRight = true;
		 break;

		case Canvas.KEY_NUM2:
		case -1:
		  keyUp = true;
		  break;

		case Canvas.KEY_NUM8:
		case -2:
		  keyDown=true;
		  break;
		case Canvas.KEY_NUM5:
		case -5:
		  keyFire = true;
		  break;

		  case Canvas.KEY_STAR:
		  keyStar = true;
			break;

		case Canvas.KEY_POUND:
		  keyHash = true;
			break;

		case Canvas.KEY_NUM1:
		  key1= true;
		  break;

		case Canvas.KEY_NUM3:
		  key3 = true;
		  break;

		case Canvas.KEY_NUM7:
		  key7= true;
		  break;

		case Canvas.KEY_NUM9:
		  key9= true;
		  break;

		case -6:
		  keySoftLeft = true;
		  break;

		case -7:
		  keySoftRight= true;
		  break;
	  }

	};

	/**
	 * The clock and armed state are shared, so releasing any one key stops timing for every key
	 * that is still held.
	 */
	public final void releaseKey(int keyCode) {
			elapsed  = 0;
			startTime = 0;
			now	= 0;
			armed = true;
			timing = false;
			switch(keyCode)
			{
			case -3:
			case Canvas.KEY_NUM4:
			 keyLeft = false;
			 break;

			case -4:
			case Canvas.KEY_NUM6:
			 keyRight= false;
			 break;

			case Canvas.KEY_NUM2:
			case -1:
			  keyUp = false;
			  break;

			 case Canvas.KEY_STAR:
		  keyStar = false;
			break;

		case Canvas.KEY_POUND:
		  keyHash = false;
			break;

			case Canvas.KEY_NUM8:
			case -2:
			  keyDown= false;
			  break;
			case Canvas.KEY_NUM5:
			case -5:
			  keyFire = false;
			  break;
			case Canvas.KEY_NUM1:
			  key1= false;
			  break;

			case Canvas.KEY_NUM3:
			  key3= false;
			  break;

			case Canvas.KEY_NUM7:
			  key7= false;
			  break;

			case Canvas.KEY_NUM9:
			  key9 = false;
			  break;

			case -6:
			  keySoftLeft = false;
			  break;

			case -7:
			  keySoftRight= false;
			  break;
		  }
	};

	public final void reset(){
			elapsed  = 0;
			startTime = 0;
			now	= 0;
			armed = true;
			timing = false;
			keyLeft = false;
			keyRight= false;
			keyUp = false;
			keyDown= false;
			keyFire = false;
			key1= false;
			key3= false;
			key7= false;
			key9 = false;
			keySoftLeft = false;
			keySoftRight= false;
			keyStar = false;
			keyHash = false;
	};

}
