package cyletor.twin;

import java.io.Serializable;

/**
 * Serializable so it can be sent to teammates with broadcastMessage.
 */
public class Bullet implements Serializable{
	
	public Bullet(double x, double y, double v, double h, double fp, long ft){
		this.x = x;
		this.y = y;
		this.velocity = v;
		this.heading = h;
		this.firePower = fp;
		this.fireTime = ft;
	}
	public double x, y, velocity, heading, firePower;
	public long fireTime;
}
