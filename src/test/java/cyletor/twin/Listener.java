package cyletor.twin;

import robocode.MessageEvent;

/**
 * For the battle tests: a Selcouth that also prints each warning its teammate sends it.
 */
public class Listener extends Selcouth {

	public void onMessageReceived(MessageEvent e){
		super.onMessageReceived(e);
		out.println("Warned by " + e.getSender() + " of a bullet fired at " + ((Bullet) e.getMessage()).fireTime);
	}
}
