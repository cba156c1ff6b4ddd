package cyletor.twin;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.WinEvent;
import robocode.robotinterfaces.peer.ITeamRobotPeer;

/**
 * The rules that a battle can't show, through Selcouth's own handlers. Each test loads Selcouth in a class
 * loader of its own, as the engine does for each robot, so its static state starts anew.
 */
public class SelcouthTest {

    /** What the robot reads from its peer, and the last value of each command it gives, by peer method. */
    private final Map<String, Object> peer = new HashMap<>();
    private robocode.Bullet lastFired;
    private int fired;
    private TeamRobot robot;

    @Before
    public void startRound() throws Exception {
        URL classes = Selcouth.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[]{ classes }, getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(Selcouth.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        robot = (TeamRobot) loader.loadClass(Selcouth.class.getName()).getConstructor().newInstance();
        peer.putAll(Map.of("getBattleFieldWidth", 800.0, "getBattleFieldHeight", 600.0, "getX", 400.0, "getY", 300.0,
                "getBodyHeading", 0.0, "getGunHeading", 0.0, "getRadarHeading", 0.0, "getRadarTurnRemaining", 0.0,
                "getOthers", 1, "getEnergy", 100.0));
        robot.setPeer((ITeamRobotPeer) Proxy.newProxyInstance(loader, new Class<?>[]{ ITeamRobotPeer.class }, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("execute")) {
                throw new IllegalStateException("end of the first turn");
            } else if (name.equals("isTeammate")) {
                return args[0].equals("mate");
            } else if (args != null) {
                peer.put(name, args[0]);
            }
            if (name.equals("setFire")) {
                lastFired = new robocode.Bullet(0, 400, 300, (Double) args[0], "me", null, true, ++fired);
                return lastFired;
            }
            return peer.get(name);
        }));
        try {
            robot.run();
            fail("run() ends only with the round");
        } catch (IllegalStateException endOfTurn) {
        }
        assertEquals(Double.POSITIVE_INFINITY, peer.get("setTurnRadar"));
    }

    private void scan(String name, double bearing, double distance, double energy, double heading, double velocity, long time) {
        peer.keySet().removeIf(command -> command.startsWith("set"));
        peer.put("getTime", time);
        robot.onScannedRobot(new ScannedRobotEvent(name, energy, bearing, distance, heading, velocity, false));
    }

    /** Locks on enemy "a" at time 1, and lets pass the one scan of it that follows a radar reset. */
    private void lock(double bearing, double distance, double energy) {
        scan("a", bearing, distance, energy, 0, 0, 1);
        scan("a", bearing, distance, energy, 0, 0, 1);
    }

    private int dodgeList() throws Exception {
        Field bullets = robot.getClass().getDeclaredField("bullets");
        bullets.setAccessible(true);
        return ((List<?>) bullets.get(null)).size();
    }

    @Test
    public void locksTheNearestEnemyAndNeverItsTeammate() {
        scan("mate", 0, 100, 100, 0, 0, 1);
        assertNull(peer.get("setTurnRadar"));
        assertNull(peer.get("setFire"));
        scan("a", 0, 500, 100, 0, 0, 2);
        assertNotNull(peer.get("setTurnRadar"));
        scan("a", 0, 500, 100, 0, 0, 3);
        assertNull("after a radar reset the current enemy is skipped once", peer.get("setTurnRadar"));
        scan("b", 1, 450, 100, 0, 0, 3);
        assertNull("50 px closer is not enough to switch", peer.get("setTurnRadar"));
        scan("b", 1, 390, 100, 0, 0, 4);
        assertNotNull(peer.get("setTurnRadar"));

        robot.onRobotDeath(new RobotDeathEvent("b"));
        assertEquals(Double.POSITIVE_INFINITY, peer.get("setTurnRadar"));
        scan("a", 0, 600, 100, 0, 0, 5);
        assertNotNull("after a death any enemy is taken", peer.get("setTurnRadar"));
    }

    @Test
    public void firePowerFollowsEnergiesOpponentsAndDistance() {
        lock(0, 500, 100);
        scan("a", 0, 500, 100, 0, 0, 2);
        assertEquals(3.0, peer.get("setFire"));
        scan("a", 0, 500, 10, 0, 0, 3);
        assertEquals(1.5, peer.get("setFire"));
        peer.put("getEnergy", 8.0);
        scan("a", 0, 500, 100, 0, 0, 4);
        assertEquals("a quarter of its own energy less 1", 1.0, peer.get("setFire"));
        peer.put("getEnergy", 5.0);
        scan("a", 0, 500, 100, 0, 0, 5);
        assertNull("no shot left to spare against a stronger enemy", peer.get("setFire"));
        peer.putAll(Map.of("getEnergy", 100.0, "getOthers", 2));
        scan("a", 0, 500, 5, 0, 0, 6);
        assertEquals(1.5, peer.get("setFire"));
        assertEquals("in melee the radar looks for a closer target", Double.POSITIVE_INFINITY, peer.get("setTurnRadar"));
    }

    @Test
    public void theGunWithTheBestHitRateFires() {
        lock(1, 500, 100);
        // The enemy turns at ticks 2 and 3, so it is expected to turn every 1.5 ticks
        scan("a", 1, 500, 100, 1 + Math.PI / 2, -8, 2);
        scan("a", 1, 500, 100, 1 + Math.PI / 2, 8, 3);
        assertEquals("gun 0 aims at the bearing", 1.0, peer.get("setTurnGun"));
        robot.onBulletMissed(new BulletMissedEvent(lastFired));
        scan("a", 1, 500, 100, 1 + Math.PI / 2, 8, 4);
        assertEquals("gun 1 leads", 1 + Math.toRadians(0.5 / 1.5 * 8), (Double) peer.get("setTurnGun"), 1e-9);

        robot.onBulletHit(new BulletHitEvent("mate", 90, lastFired));
        scan("a", 1, 500, 100, 1 + Math.PI / 2, 8, 5);
        robot.onBulletMissed(new BulletMissedEvent(lastFired));
        scan("a", 1, 500, 100, 1 + Math.PI / 2, 8, 6);
        assertEquals("a hit on the teammate is no hit, so the rates tie and gun 0 fires", 1.0, peer.get("setTurnGun"));

        robot.onWin(new WinEvent());
        robot.onBulletMissed(new BulletMissedEvent(lastFired));
        scan("a", 1, 500, 100, 1 + Math.PI / 2, 8, 7);
        assertEquals("a bullet fired before the win is forgotten", 1.0, peer.get("setTurnGun"));
    }

    @Test
    public void dodgesInferredAndReportedBulletsAndKeepsOffItsTeammate() throws Exception {
        lock(Math.PI / 2, 500, 100);
        scan("a", Math.PI / 2, 500, 98, 0, 0, 2);
        assertEquals("a drop of 2 is a shot", 3, dodgeList());
        scan("a", Math.PI / 2, 500, 94, 0, 0, 3);
        assertEquals("a drop of 4 is no shot", 3, dodgeList());
        scan("a", Math.PI / 2, 500, 94, 0, 0, 60);
        assertEquals("passed bullets are dropped", 0, dodgeList());

        scan("mate", Math.PI, 300, 100, 0, 0, 61);
        scan("a", Math.PI / 2, 500, 94, 0, 0, 62);
        assertEquals("ahead, away from the teammate behind", 80.0, peer.get("setMove"));
        robot.onMessageReceived(new MessageEvent("mate", new Bullet(400, 370, 14, Math.PI, 2, 63)));
        scan("a", Math.PI / 2, 500, 94, 0, 0, 63);
        assertEquals("back, away from the teammate's bullet ahead", -80.0, peer.get("setMove"));
    }

    @Test
    public void turnsAlongTheWallsSoItsLookAheadStaysInside() {
        peer.put("getY", 550.0);
        scan("a", -Math.PI / 2, 500, 100, 0, 0, 1);
        double turn = (Double) peer.get("setTurnBody"), ahead = Math.signum((Double) peer.get("setMove")) * 250;
        assertNotEquals("the orbit alone heads into the top wall", 0, turn, 0.01);
        assertTrue(new Rectangle2D.Double(18, 18, 764, 564).contains(400 + Math.sin(turn) * ahead, 550 + Math.cos(turn) * ahead));
    }
}
