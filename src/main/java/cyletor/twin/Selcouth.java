package cyletor.twin;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.WinEvent;
import robocode.util.Utils;

public class Selcouth extends TeamRobot {
    
    private static final double RADAR_ADJUST = Math.PI / 9,
        PI_HALF = Math.PI / 2,
        PI_THIRD = Math.PI / 3,
        PI_FOURTH = Math.PI / 4,
        PI_FIFTH = Math.PI / 5;
    
    private static double BATTLE_FIELD_HEIGHT, BATTLE_FIELD_WIDTH;
    
    private static final double OPTIMAL_DISTANCE = 500,
        AVOID_WALL_DISTANCE = 250,
        WALL_SMOOTH_AMOUNT = Math.PI / 48,
        AVOID_BULLET_DISTANCE = 60;
    
    private static final int NUMBER_GUNS = 2;
    
    private static int direction;
    
    /**
     * Static, so it persists between rounds. It starts at 0.5 with a weight of 1.
     */
    private static double[] hitRate = new double[]{ 0.5, 0.5 };
    
    private static int[] numberFired = new int[]{ 1, 1 };
    
    private static ArrayList[] firedBullets;
    
    private static ArrayList bullets;
	private static double bestDistance;
	private static boolean skipNextScan;
	private static long enemyHash;
	private static double previousEnergy;

	private static double averageDirectionTime;
	private static int averageDirectionCount;
	private static int lastDirection;
	private static double teammateX;
	private static double teammateY;
	private long lastDirectionChange;
	
	public void run(){
		
		BATTLE_FIELD_HEIGHT = getBattleFieldHeight();
		BATTLE_FIELD_WIDTH = getBattleFieldWidth();
		
		//Bullet HitRate stats
		finish();
    	
		//[ENEMY] bullets
		bullets = new ArrayList();
		//No teammate seen yet
		teammateX = Double.NaN;
		
		//Event-default
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		setAdjustRadarForRobotTurn(true);
		
		//Start radar search
		onRobotDeath(null);
		//Resets best distance
		bestDistance = Double.POSITIVE_INFINITY;
		
		//Keep the radar spinning whenever it stops
		while(true){
			if (getRadarTurnRemainingRadians() == 0.0) {
				setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
			}
			execute();
		}
	}
	
	public void onScannedRobot(ScannedRobotEvent e){
		
		//Time
		long time = getTime();
		
		//My coords
		double x = getX(),
			y = getY();
		//Enemy bearing
		double b = e.getBearingRadians();
		//My heading
		double h = getHeadingRadians();
		
		double absoluteBearing = b + h;
		//Enemy distance
		double d = e.getDistance();
		//Enemy coords
		double enemyX = x + Math.sin(absoluteBearing) * d,
			enemyY = y + Math.cos(absoluteBearing) * d;
		
		//Teammate tracking
		if (isTeammate(e.getName())){
			teammateX = enemyX;
			teammateY = enemyY;
			// Teammates are never targeted; only their position is kept, for repulsion.
			return;
		}
		long currentEnemyHash = e.getName().hashCode();
		//Stay on the current enemy, or switch to a clearly closer one
		if (enemyHash == currentEnemyHash && !skipNextScan || d < bestDistance - 100) {
			if (enemyHash != currentEnemyHash) {
				//New target: no energy of its own to compare yet
				previousEnergy = e.getEnergy();
			}
			enemyHash = currentEnemyHash;
			double radarTurn = Utils.normalRelativeAngle(absoluteBearing - getRadarHeadingRadians());
			// Overshoots by 20 degrees past the enemy so the next sweep still crosses it.
			setTurnRadarRightRadians(radarTurn + (radarTurn >= 0 ? RADAR_ADJUST : -RADAR_ADJUST));
			double enemyEnergy = e.getEnergy();
			double power;
			//Energy drop in firing range: assume the enemy fired
			if ((power = previousEnergy - enemyEnergy) <= 3 && power > 0) {
				double[] headings = new double[3];
				//Line of fire
				headings[0] = Math.atan2(x - enemyX, y - enemyY);
				//Random offset from the line of fire
				headings[1] = headings[0] + Math.random() * PI_HALF - PI_FOURTH;
				//Offset along my movement direction
				headings[2] = headings[0] - Math.signum(direction) * PI_FIFTH * 400 / d;
				// Speed follows 20 - 3 * power, so a drop of 2 gives 14 per tick. Fire time is one
				// tick back because the drop shows on the next scan.
				for (int p = 0; p < headings.length; p++) {
					//Assumed bullet along each angle
					bullets.add(new Bullet(enemyX, enemyY, 20 - (3 * power), headings[p], power, time - 1));
				}
			}
			previousEnergy = enemyEnergy;
			
			//Points ahead of and behind me
			double offsetX = AVOID_BULLET_DISTANCE * Math.sin(h),
				offsetY = AVOID_BULLET_DISTANCE * Math.cos(h),
				pX = x + offsetX,
				pY = y + offsetY,
				nX = x - offsetX,
				nY = y - offsetY,
				dangerDirection = 0;
			//Drop passed bullets and sum the danger of the others
			int i = 0;
			// Each term is negative when the bullet is nearer the point ahead, so the sign of the
			// sum steers away from the heavier danger.
			while (i < bullets.size()) {
				Bullet bullet = (Bullet) bullets.get(i);
				//Coords after 1 and 2 move times
				double velocity = bullet.velocity * Math.sin(bullet.heading),
					time1 = time + 1 - bullet.fireTime,
					time2 = time1 + 1,
					bulletX = bullet.x + velocity * time1,
					bulletX2 = bullet.x + velocity * time2;
				velocity = bullet.velocity * Math.cos(bullet.heading);
				double bulletY = bullet.y + velocity * time1,
					bulletY2 = bullet.y + velocity * time2;
				// A bullet that will be farther from me next tick than this tick has passed.
				if (distance(bulletX, bulletY, x, y) < distance(bulletX2, bulletY2, x, y)) {
					//Bullet sucessfully avoided: Remove.
					bullets.remove(i);
					continue;
				}
				//Force grows with bullet power and closeness
				dangerDirection += bullet.firePower/Math.pow(distance(x, y, bulletX, bulletY), 5)
						/ (distance(pX, pY, bulletX, bulletY) - distance(nX, nY, bulletX, bulletY));
				i++;
			}
			//Keep away from teammate
			if (!Double.isNaN(teammateX)) {
				dangerDirection += Math.pow(distance(x, y, teammateX, teammateY), -4)
						/ (distance(pX, pY, teammateX, teammateY) - distance(nX, nY, teammateX, teammateY));
			}
			// A zero sum gives direction 0, and setAhead(80 * direction) then stops the robot.
			direction = (int) Math.signum(dangerDirection);
			//Orbit the enemy, steering towards the optimal distance
			double relativeAngle = b + PI_HALF - direction * (d - OPTIMAL_DISTANCE)/AVOID_WALL_DISTANCE;
			// Another robot must come 100 px closer than this to take over targeting.
			bestDistance = d;
			//Try to avoid walls
			while (!(new Rectangle2D.Double(18, 18, BATTLE_FIELD_WIDTH - 36, BATTLE_FIELD_HEIGHT - 36).contains(x + Math.sin(h + relativeAngle) * direction * AVOID_WALL_DISTANCE,
					y + Math.cos(h + relativeAngle) * direction * AVOID_WALL_DISTANCE))) {
				//Turn away from the wall step by step
				relativeAngle -= WALL_SMOOTH_AMOUNT * direction;
			}
			setAhead(80 * direction);
			setTurnRightRadians(Utils.normalRelativeAngle(relativeAngle));
			double vel = e.getVelocity();
			// While lastDirection is 0, vel / 0 is infinite, so only a negative velocity starts
			// tracking. A stopped enemy gives NaN and never counts.
			if (vel / lastDirection < 0) {
				// The count is capped at 2, so each new interval weighs 1/3. An average of 10 and
				// an interval of 16 give 12.
				averageDirectionTime = (averageDirectionTime * averageDirectionCount + time - lastDirectionChange) / ++averageDirectionCount;
				if (averageDirectionCount > 2) {
					averageDirectionCount = 2;
				}
				lastDirection = (int) Math.signum(vel);
				lastDirectionChange = time;
			}

			
			int strategy = 0;//Best gun
			double accuracy=0;//Hit accuracy
			// Ties keep the lower gun index.
			for(int j = 0; j < NUMBER_GUNS; j++){
				if(hitRate[j] > accuracy){
					accuracy = hitRate[strategy = j];
				}
			}
			
			double turnGun = Utils.normalRelativeAngle(absoluteBearing - getGunHeadingRadians());
			int numberOfOpponents = getOthers();
			double myEnergy = getEnergy();
			// Energy 100, one opponent and d = 500 give 15, capped to 3. With my energy at 8 the
			// reserve cap gives 1.
			power = enemyEnergy / 4 * numberOfOpponents * 300 / d;
			power = Math.min(power, 3);//Maximum fire power is 3
			power = Math.min(power, myEnergy/4 - 1);//Keep energy in reserve
			power = Math.max(power, 0.1);//Minimum fire power is 0.1

			//Calculate and fire gun
			if (e.getEnergy() > 0) {
				// Gun 0 aims at the current bearing; gun 1 adds a lead.
				if (strategy == 1 && averageDirectionTime > 0) {
					//Lead the enemy until its expected next direction change
					turnGun += Math.toRadians((averageDirectionTime - (time - lastDirectionChange)) / averageDirectionTime * vel * Math.sin(e.getHeadingRadians() - absoluteBearing))
							//Distance correction
							* Math.sqrt(d / OPTIMAL_DISTANCE);
				}
			}
			setTurnGunRightRadians(turnGun);
			if (numberOfOpponents > 1 || myEnergy > enemyEnergy + power || (int) myEnergy > 5) {
				robocode.Bullet firedBullet = setFireBullet(power);
				if (firedBullet != null) {
					firedBullets[strategy].add(firedBullet);
					try{
						// Receivers add this to their dodge list in onMessageReceived, so
						// teammates steer clear of my fire.
						broadcastMessage(new Bullet(x, y, 20 - (3 * power), getGunHeadingRadians(), power, time));
					}catch(Exception ex){
					}
					// In melee the radar spins again after each shot to look for a closer target.
					if (numberOfOpponents > 1) {
						onRobotDeath(null);
					}
				}
			}
		} else {
			// After a radar reset, a scan of the current enemy that is not 100 px closer is
			// ignored once.
			skipNextScan = false;
		}
	}
	
	public void onBulletHit(BulletHitEvent e){
		// Hits on teammates count neither as hit nor miss.
		if (!isTeammate(e.getName())) {
			updateAccuracy(e.getBullet(), 1);
		}
	}
	
	public void onBulletMissed(BulletMissedEvent e){
		updateAccuracy(e.getBullet(), 0);
	}
	
	public static void updateAccuracy(robocode.Bullet bullet, int hit){
		for(int gun = 0;gun < NUMBER_GUNS; gun++){
			int index = firedBullets[gun].indexOf(bullet);
			if(index != -1){
				//Remove bullet if present
				firedBullets[gun].remove(index);
				//Update hit rate
				hitRate[gun] = (hitRate[gun] * numberFired[gun] + hit) / ++numberFired[gun];
				if(numberFired[gun] > 5){
					numberFired[gun] = 5;
				}
			}
		}
	}
	
	public void onMessageReceived(MessageEvent e){
		//Teammate fired
		bullets.add(e.getMessage());
	}
	
	/**
	 * Run calls this with null to start the search without resetting bestDistance.
	 */
	public void onRobotDeath(RobotDeathEvent rde){
		skipNextScan = true;
		if(rde != null){
			//Enemy robot destroyed
			bestDistance = Double.POSITIVE_INFINITY;
			if(isTeammate(rde.getName())){
				//Teammate destroyed: nothing left to keep away from
				teammateX = Double.NaN;
			}
		}
		//Rotate to find new robot as soon as available
		setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
	}
	
	public void onWin(WinEvent e){
		//Forget fired bullets
		finish();
	}
	
	private final static void finish(){
		//Forget about unhit bullets
		//Done in onWin and run
		firedBullets = new ArrayList[NUMBER_GUNS];
		for(int i = 0; i < NUMBER_GUNS; i++){
			firedBullets[i] = new ArrayList();
		}
	}
	
	private final static double distance(double x1, double y1, double x2, double y2){
		return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
	}
 }
