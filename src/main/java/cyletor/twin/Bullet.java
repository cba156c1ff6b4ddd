/*
 * Serializable record of a shot's start point, speed, heading, power and fire tick, sent between
 * teammates to predict bullet paths.
 */
package cyletor.twin;

import java.io.Serializable;

public class Bullet implements Serializable{
	
	public Bullet(double x, double y, double velocity, double heading, double firePower, long fireTime){
		this.x = x;
		this.y = y;
		this.velocity = velocity;
		this.heading = heading;
		this.firePower = firePower;
		this.fireTime = fireTime;
	}
	public double x, y, velocity, heading, firePower;
	public long fireTime;
}
