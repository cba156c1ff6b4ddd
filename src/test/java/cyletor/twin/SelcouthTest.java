/*
 * Drives one Selcouth directly, without an engine, by feeding it hand-built events and answering
 * its peer calls from a map. startRound loads Selcouth through a fresh class loader so its static
 * state starts over in every test. It then gives the robot a proxy peer and runs it until its
 * first execute, which the proxy aborts with an exception. The proxy stores each command's first
 * argument under the method name and answers getters from the same map. scan clears the stored
 * commands before each event, so a test sees only what that one scan produced. Calls to setFire
 * also record a robocode.Bullet, which tests hand back in hit and miss events.
 */
package cyletor.twin;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;

import org.junit.Before;
import org.junit.Test;

import robocode.*;
import robocode.robotinterfaces.peer.ITeamRobotPeer;

/** The rules a battle can't show, through Selcouth's handlers; each test loads it anew, as the engine does. */
public class SelcouthTest {

    /** What the robot reads from its peer, and the last value of each command it gives it. */
    private final Map<String, Object> peer = new HashMap<>();
    /**
     * Bullets returned from setFire, in firing order, each with an id equal to its index.
     */
    private final List<robocode.Bullet> fired = new ArrayList<>();
    /**
     * Typed as TeamRobot because the Selcouth defined by the custom loader is a different class
     * from the one this test sees.
     */
    private TeamRobot robot;

    @Before
    public void startRound() throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[]{ Bullet.class.getProtectionDomain().getCodeSource().getLocation() }, getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> loaded = findLoadedClass(name);
                // Only Selcouth itself is defined here; everything else goes to the parent, so
                // events and Bullet share the test's classes while Selcouth's statics are fresh.
                return loaded != null ? loaded : name.equals("cyletor.twin.Selcouth") ? findClass(name) : super.loadClass(name, resolve);
            }
        };
        robot = (TeamRobot) loader.loadClass("cyletor.twin.Selcouth").getConstructor().newInstance();
        // An 800 by 600 field with the robot at its centre, every heading at zero, one opponent
        // and full energy.
        peer.putAll(Map.of("getBattleFieldWidth", 800.0, "getBattleFieldHeight", 600.0, "getX", 400.0, "getY", 300.0, "getBodyHeading", 0.0,
                "getGunHeading", 0.0, "getRadarHeading", 0.0, "getRadarTurnRemaining", 0.0, "getOthers", 1, "getEnergy", 100.0));
        robot.setPeer((ITeamRobotPeer) Proxy.newProxyInstance(loader, new Class<?>[]{ ITeamRobotPeer.class }, (proxy, method, args) -> {
            String name = method.getName();
            // Throwing on execute stops run after its first turn of setup.
            if (name.equals("execute")) {
                throw new IllegalStateException();
            } else if (name.equals("isTeammate")) {
                return args[0].equals("mate");
            } else if (args != null) {
                peer.put(name, args[0]);
            }
            // The bullet starts at the robot's position with the requested power, and setFire
            // returns it as the engine would.
            if (name.equals("setFire")) {
                fired.add(new robocode.Bullet(0, 400, 300, (Double) args[0], "me", null, true, fired.size()));
                return last();
            }
            return peer.get(name);
        }));
        // run must reach execute, and it has to start the radar spinning without end.
        assertThrows(IllegalStateException.class, robot::run);
        assertEquals(Double.POSITIVE_INFINITY, peer.get("setTurnRadar"));
    }

    private robocode.Bullet last() {
        return fired.get(fired.size() - 1);
    }

    private void scan(String name, double bearing, double distance, double energy, double velocity, long time) {
        // Getter values stay; only the set commands of the previous scan are dropped.
        peer.keySet().removeIf(command -> command.startsWith("set"));
        peer.put("getTime", time);
        // With the body heading at zero, the enemy heads a quarter turn clockwise from its
        // bearing.
        robot.onScannedRobot(new ScannedRobotEvent(name, energy, bearing, distance, bearing + Math.PI / 2, velocity, false));
    }

    /** Locks on "a", and lets pass the scan of it that a radar reset skips. */
    private void lock(double bearing) {
        scan("a", bearing, 500, 100, 0, 1);
        scan("a", bearing, 500, 100, 0, 1);
    }

    @Test
    public void locksTheNearestEnemyAndNeverItsTeammate() {
        // The teammate is ignored although it is nearer than any enemy.
        scan("mate", 0, 100, 100, 0, 1);
        assertNull(peer.get("setTurnRadar"));
        scan("a", 0, 500, 100, 0, 2);
        assertNotNull(peer.get("setTurnRadar"));
        scan("a", 0, 500, 100, 0, 3);
        assertNull(peer.get("setTurnRadar"));
        // b at 450 does not take the lock from a at 500, but b at 390 does.
        scan("b", 1, 450, 100, 0, 4);
        assertNull(peer.get("setTurnRadar"));
        scan("b", 1, 390, 100, 0, 5);
        assertNotNull(peer.get("setTurnRadar"));
        robot.onRobotDeath(new RobotDeathEvent("b"));
        // Once b is dead, a scan of a locks the radar again.
        scan("a", 0, 600, 100, 0, 6);
        assertNotNull(peer.get("setTurnRadar"));
    }

    @Test
    public void firePowerFollowsEnergiesOpponentsAndDistance() {
        lock(0);
        // With both robots at full energy, the first shot uses power 3.
        assertEquals(3, fired.get(0).getPower(), 0);
        // An enemy at 10 energy draws power 1.5, own energy of 8 drops it to 1.0, and 5 stops
        // firing; with two opponents an enemy at 5 still draws 1.5.
        scan("a", 0, 500, 10, 0, 2);
        assertEquals(1.5, peer.get("setFire"));
        peer.put("getEnergy", 8.0);
        scan("a", 0, 500, 100, 0, 3);
        assertEquals(1.0, peer.get("setFire"));
        peer.put("getEnergy", 5.0);
        scan("a", 0, 500, 100, 0, 4);
        assertNull(peer.get("setFire"));
        peer.putAll(Map.of("getEnergy", 100.0, "getOthers", 2));
        scan("a", 0, 500, 5, 0, 5);
        assertEquals(1.5, peer.get("setFire"));
    }

    @Test
    public void theGunWithTheBestHitRateFires() {
        lock(1);
        // Reversing from -8 to 8 leaves the head-on aim at bearing 1 while no gun has a record
        // yet.
        scan("a", 1, 500, 100, -8, 2);
        scan("a", 1, 500, 100, 8, 3);
        assertEquals(1.0, peer.get("setTurnGun"));
        robot.onBulletMissed(new BulletMissedEvent(last()));
        scan("a", 1, 500, 100, 8, 4);
        // After one miss by the head-on gun, a gun leading the moving enemy takes over.
        assertEquals(1 + Math.toRadians(0.5 / 1.5 * 8), (Double) peer.get("setTurnGun"), 1e-9);
        robot.onBulletHit(new BulletHitEvent("mate", 90, last()));
        scan("a", 1, 500, 100, 8, 5);
        robot.onBulletMissed(new BulletMissedEvent(last()));
        scan("a", 1, 500, 100, 8, 6);
        assertEquals("no hit on the teammate counts", 1.0, peer.get("setTurnGun"));
        robot.onWin(new WinEvent());
        robot.onBulletMissed(new BulletMissedEvent(last()));
        scan("a", 1, 500, 100, 8, 7);
        assertEquals("forgotten after the win", 1.0, peer.get("setTurnGun"));
    }

    @Test
    public void dodgesInferredAndReportedBulletsAndKeepsOffItsTeammate() throws Exception {
        Field bullets = robot.getClass().getDeclaredField("bullets");
        bullets.setAccessible(true);
        // The field is static, so get(null) reads the list the loaded class shares.
        List<?> dodged = (List<?>) bullets.get(null);
        lock(Math.PI / 2);
        scan("a", Math.PI / 2, 500, 98, 0, 2);
        scan("a", Math.PI / 2, 500, 94, 0, 3);
        // The energy drops at times 2 and 3 leave three tracked bullets; by time 60 all have been
        // dropped.
        assertEquals(3, dodged.size());
        scan("a", Math.PI / 2, 500, 94, 0, 60);
        assertEquals(0, dodged.size());
        scan("mate", Math.PI, 300, 100, 0, 61);
        scan("a", Math.PI / 2, 500, 94, 0, 62);
        // With the teammate to the south, the robot moves 80 forward; the bullet the teammate
        // reports turns that into 80 backward.
        assertEquals(80.0, peer.get("setMove"));
        robot.onMessageReceived(new MessageEvent("mate", new Bullet(400, 370, 14, Math.PI, 2, 63)));
        scan("a", Math.PI / 2, 500, 94, 0, 63);
        assertEquals(-80.0, peer.get("setMove"));
    }

    @Test
    public void turnsAlongTheWallsSoItsLookAheadStaysInside() {
        peer.put("getY", 550.0);
        scan("mate", Math.PI, 300, 100, 0, 1);
        scan("a", -Math.PI / 2, 500, 100, 0, 1);
        // Heading starts at zero, so the body turn is the new heading, and the look-ahead is 250
        // pixels in the move's direction.
        double turn = (Double) peer.get("setTurnBody"), ahead = Math.signum((Double) peer.get("setMove")) * 250;
        assertNotEquals(0, turn, 0.01);
        // Robocode takes x from the sine and y from the cosine; the 18-pixel inset keeps a
        // 36-pixel robot wholly on the field.
        assertTrue(new Rectangle2D.Double(18, 18, 764, 564).contains(400 + Math.sin(turn) * ahead, 550 + Math.cos(turn) * ahead));
    }
}
