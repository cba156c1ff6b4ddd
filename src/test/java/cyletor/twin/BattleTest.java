/*
 * Runs whole battles in the Robocode engine installed under target/robocode and checks the team's
 * behaviour from turn snapshots. Each test hands battle a round count, a robot list and a per-turn
 * callback that collects strings into sets, then asserts on those sets once the battle is over.
 * battle also copies every robot's printed output into the shared output list each turn. It fails
 * the test if any of that output mentions "Exception", and the warning test later searches the
 * same list.
 */
package cyletor.twin;

import static org.junit.Assert.*;

import java.io.File;
import java.util.*;
import java.util.function.Consumer;

import org.junit.Test;

import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;

/** One battle a job in the real engine, whose home pom.xml lays out with these robots and the samples. */
public class BattleTest {

    /**
     * Holds one "name: printed text" entry per robot per turn; JUnit 4 creates a new test instance
     * per method, so entries never carry over between tests.
     */
    private final List<String> output = new ArrayList<>();

    private void battle(int rounds, String robots, Consumer<ITurnSnapshot> eachTurn) {
        RobocodeEngine engine = new RobocodeEngine(new File("target/robocode"));
        engine.addBattleListener(new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent e) {
                for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots()) {
                    output.add(robot.getName() + ": " + robot.getOutputStreamSnapshot());
                }
                eachTurn.accept(e.getTurnSnapshot());
            }
        });
        // Passing true makes runBattle wait until the battle ends, so the engine can be closed and
        // the collected sets read right after.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), engine.getLocalRepository(robots)), true);
        engine.close();
        // Comparing against Optional.empty puts the first offending output line into the failure
        // message.
        assertEquals(Optional.empty(), output.stream().filter(printed -> printed.contains("Exception")).findFirst());
    }

    @Test
    public void fightsAsATeamToTheLastRound() {
        Set<String> members = new HashSet<>(), radarHeadings = new HashSet<>();
        // The team entry runs two Selcouth members, which the snapshots name with (1) and (2)
        // under team index 0.
        battle(3, "cyletor.twin.Twin*,sample.SpinBot", turn -> {
            for (IRobotSnapshot robot : turn.getRobots()) {
                if (robot.getName().startsWith("cyletor") && robot.getState() != RobotState.DEAD) {
                    members.add(turn.getRound() + " " + robot.getName() + " of team " + robot.getTeamIndex());
                    // Headings are keyed by round and name, so more than 100 distinct entries
                    // means the radars keep changing heading rather than standing still.
                    radarHeadings.add(turn.getRound() + " " + robot.getName() + " " + robot.getRadarHeading());
                }
            }
        });
        for (int round = 0; round < 3; round++) {
            assertTrue(members.contains(round + " cyletor.twin.Selcouth* (1) of team 0"));
            assertTrue(members.contains(round + " cyletor.twin.Selcouth* (2) of team 0"));
        }
        assertTrue("the radars turn", radarHeadings.size() > 100);
    }

    @Test
    public void destroysOneEnemyAfterTheOther() {
        Set<String> deaths = new HashSet<>();
        // Both ducks must die in each of the two rounds; because the set must match exactly, a
        // recorded Selcouth death would also fail the test.
        battle(2, "cyletor.twin.Selcouth*,sample.SittingDuck,sample.SittingDuck", turn -> {
            for (IRobotSnapshot robot : turn.getRobots()) {
                // Unhit, a duck lives 1,000 turns more before the inactivity drain ends it
                if (robot.getState() == RobotState.DEAD && turn.getTurn() < 1000) {
                    deaths.add(turn.getRound() + " " + robot.getName());
                }
            }
        });
        assertEquals(Set.of("0 sample.SittingDuck (1)", "0 sample.SittingDuck (2)", "1 sample.SittingDuck (1)", "1 sample.SittingDuck (2)"), deaths);
    }

    @Test
    public void hitsAMovingEnemyWithManagedPower() {
        Set<String> shots = new HashSet<>();
        battle(2, "cyletor.twin.Selcouth*,sample.Crazy", turn -> {
            for (IBulletSnapshot bullet : turn.getBullets()) {
                // Owner index 0 is Selcouth, the first robot listed.
                if (bullet.getOwnerIndex() == 0) {
                    // Each bullet becomes "hit", "over 3" or its power as text, so a 1.5 shot adds
                    // "1.5" and repeated turns of one bullet add nothing new.
                    shots.add(bullet.getState() == BulletState.HIT_VICTIM ? "hit" : bullet.getPower() > 3 ? "over 3" : "" + bullet.getPower());
                }
            }
        });
        // Besides "hit", more than two entries means at least two distinct powers were fired.
        assertTrue(shots.toString(), shots.contains("hit") && !shots.contains("over 3") && shots.size() > 2);
    }

    @Test
    public void dodgesMostBulletsOfAnEnemyThatSitsAndFires() {
        Set<String> fired = new HashSet<>(), hits = new HashSet<>();
        battle(10, "cyletor.twin.Selcouth*,sample.Fire", turn -> {
            for (IBulletSnapshot bullet : turn.getBullets()) {
                if (bullet.getOwnerIndex() == 1) {
                    // Prefixing the round keeps equal bullet ids from different rounds apart; one
                    // bullet seen over many turns counts once.
                    String id = turn.getRound() + " " + bullet.getBulletId();
                    fired.add(id);
                    if (bullet.getState() == BulletState.HIT_VICTIM) {
                        hits.add(id);
                    }
                }
            }
        });
        // Standing still it takes over three quarters; moving and dodging, about a quarter
        assertTrue(hits.size() + " hits of " + fired.size(), hits.size() < 0.65 * fired.size());
    }

    @Test
    public void warnsItsTeammateOfEachBulletItFires() {
        // Listener prints each warning it receives, so a message sent by Selcouth shows up in
        // output under Listener's name.
        battle(1, "cyletor.twin.Warned*,sample.SpinBot", turn -> {});
        assertTrue(output.stream().anyMatch(printed -> printed.startsWith("cyletor.twin.Listener*: Warned by cyletor.twin.Selcouth*")));
    }
}
