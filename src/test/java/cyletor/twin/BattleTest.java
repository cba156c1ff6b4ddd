package cyletor.twin;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;

/**
 * One battle a job, in the real engine, whose home pom.xml lays out with the robots and the sample robots.
 */
public class BattleTest {

    private static RobocodeEngine engine;
    private final List<BattleResults> results = new ArrayList<>();
    private final List<String> output = new ArrayList<>();

    @BeforeClass
    public static void startEngine() {
        engine = new RobocodeEngine(new File("target/robocode"));
    }

    @AfterClass
    public static void closeEngine() {
        engine.close();
    }

    /** Runs the battle, keeps what each robot printed and the results, and fails on a robot's exception. */
    private void battle(int rounds, String robots, Consumer<ITurnSnapshot> eachTurn) {
        BattleAdaptor listener = new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent e) {
                for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots()) {
                    output.add(robot.getName() + ": " + robot.getOutputStreamSnapshot());
                }
                eachTurn.accept(e.getTurnSnapshot());
            }

            public void onBattleCompleted(BattleCompletedEvent e) {
                results.addAll(List.of(e.getSortedResults()));
            }
        };
        engine.addBattleListener(listener);
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), engine.getLocalRepository(robots)), true);
        engine.removeBattleListener(listener);
        output.forEach(printed -> assertFalse(printed, printed.contains("Exception")));
    }

    private BattleResults result(String name) {
        return results.stream().filter(r -> r.getTeamLeaderName().startsWith(name)).findFirst().orElseThrow();
    }

    @Test
    public void fightsAsATeamToTheLastRound() {
        Set<String> members = new HashSet<>(), radarHeadings = new HashSet<>();
        Set<Integer> roundsAlive = new HashSet<>();
        battle(3, "cyletor.twin.Twin*,sample.SpinBot", turn -> {
            for (IRobotSnapshot robot : turn.getRobots()) {
                if (robot.getName().startsWith("cyletor.twin.Selcouth") && robot.getState() != RobotState.DEAD) {
                    members.add(robot.getName() + " of team " + robot.getTeamIndex());
                    roundsAlive.add(turn.getRound());
                    if (turn.getRound() == 0 && turn.getTurn() < 5) {
                        radarHeadings.add(robot.getName() + robot.getRadarHeading());
                    }
                }
            }
        });
        assertEquals(Set.of("cyletor.twin.Selcouth* (1) of team 0", "cyletor.twin.Selcouth* (2) of team 0"), members);
        assertEquals(Set.of(0, 1, 2), roundsAlive);
        assertTrue("the radars spin", radarHeadings.size() > 4);
        assertTrue(result("cyletor.twin.Twin").getBulletDamage() > 0);
    }

    @Test
    public void destroysOneEnemyAfterTheOther() {
        Set<String> deaths = new HashSet<>();
        battle(2, "cyletor.twin.Selcouth*,sample.SittingDuck,sample.SittingDuck", turn -> {
            for (IRobotSnapshot robot : turn.getRobots()) {
                // Unhit, a duck would live 1,000 turns more before the inactivity drain ends it
                if (robot.getState() == RobotState.DEAD && turn.getTurn() < 1000) {
                    deaths.add(turn.getRound() + " " + robot.getName());
                }
            }
        });
        assertEquals(Set.of("0 sample.SittingDuck (1)", "0 sample.SittingDuck (2)", "1 sample.SittingDuck (1)", "1 sample.SittingDuck (2)"), deaths);
    }

    @Test
    public void aimsAtAMovingEnemyAndFiresWithManagedPower() {
        Set<Double> powers = new HashSet<>();
        battle(2, "cyletor.twin.Selcouth*,sample.Walls", turn -> {
            for (IBulletSnapshot bullet : turn.getBullets()) {
                if (bullet.getOwnerIndex() == 0) {
                    powers.add(bullet.getPower());
                }
            }
        });
        assertTrue(powers.toString(), powers.stream().allMatch(power -> power <= 3) && powers.size() > 1);
        assertTrue(result("cyletor.twin.Selcouth").getBulletDamage() > 0);
    }

    @Test
    public void dodgesMostBulletsOfAnEnemyThatSitsAndFires() {
        Set<String> fired = new HashSet<>(), hits = new HashSet<>();
        battle(5, "cyletor.twin.Selcouth*,sample.Fire", turn -> {
            for (IBulletSnapshot bullet : turn.getBullets()) {
                if (bullet.getOwnerIndex() == 1) {
                    fired.add(turn.getRound() + "/" + bullet.getBulletId());
                    if (bullet.getState() == BulletState.HIT_VICTIM) {
                        hits.add(turn.getRound() + "/" + bullet.getBulletId());
                    }
                }
            }
        });
        // Standing still, it takes nearly all; without the inferred bullets, about two thirds
        assertTrue(hits.size() + " hits of " + fired.size(), hits.size() < 0.55 * fired.size());
    }

    @Test
    public void warnsItsTeammateOfEachBulletItFires() {
        battle(1, "cyletor.twin.Warned*,sample.SpinBot", turn -> {});
        assertTrue(output.stream().anyMatch(printed -> printed.startsWith("cyletor.twin.Listener")
                && printed.contains("Warned by cyletor.twin.Selcouth* of a bullet fired at")));
    }
}
