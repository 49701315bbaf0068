/*
 * Runs real Robocode battles against sample robots and checks Otter's results and console output.
 * A fresh working folder is built in a temporary directory, holding the sample robots and the
 * compiled classes. The engine is started on that folder. A three-round duel and a two-round
 * five-robot melee are fought once, before any test. Each battle has its own listener, which
 * records Otter's console text, whether it recoloured after dealing bullet damage, and the final
 * results. The tests then only read these shared records. Only the last test fights a battle of
 * its own.
 */
package lt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSetup;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Real battles in Robocode, with a working folder laid out as battle.sh does it.
 */
class OtterBattleTest {
    static final String OTTER = "lt.Otter*";
    static RobocodeEngine engine;
    static Battle duel;
    static Battle melee;

    /** Otter's console, whether its parts were recoloured after a hit, and the results. */
    static class Battle extends BattleAdaptor {
        final StringBuilder console = new StringBuilder();
        boolean recoloured;
        BattleResults otter;
        int robots;

        @Override
        public void onTurnEnded(TurnEndedEvent event) {
            for (IRobotSnapshot robot : event.getTurnSnapshot().getRobots()) {
                // Only Otter's snapshot is of interest, so its console and colours are tracked and
                // other robots are skipped.
                if (!robot.getName().equals(OTTER)) continue;
                console.append(robot.getOutputStreamSnapshot());
                int black = Color.black.getRGB();
                // The or-assignment makes this sticky. Once any turn shows Otter with bullet
                // damage and any non-black part, it stays true for the rest of the battle.
                recoloured |= robot.getScoreSnapshot().getCurrentBulletDamageScore() > 0
                        && (robot.getBodyColor() != black || robot.getGunColor() != black
                        || robot.getRadarColor() != black || robot.getScanColor() != black);
            }
        }

        @Override
        public void onBattleCompleted(BattleCompletedEvent event) {
            // The count of result entries shows how many robots actually took part, which the
            // melee test checks.
            robots = event.getSortedResults().length;
            for (BattleResults results : event.getSortedResults()) {
                if (results.getTeamLeaderName().equals(OTTER)) otter = results;
            }
        }

        int stat(String name) {
            // Only the first "name: number" line in the collected console is read. A missing line
            // fails the calling test with the whole console attached.
            Matcher matcher = Pattern.compile(name + ": (\\d+)").matcher(console);
            assertTrue(matcher.find(), "no '" + name + "' in Otter's console:\n" + console);
            return Integer.parseInt(matcher.group(1));
        }
    }

    @BeforeAll
    static void startEngine(@TempDir Path home) throws IOException {
        Files.createDirectories(home.resolve("robots"));
        copy(Paths.get("/usr/share/games/robocode/robots/sample"), home.resolve("robots/sample"));
        // Otter's compiled classes must already be built under target/classes before this runs.
        copy(Paths.get("target/classes/lt"), home.resolve("robots/lt"));
        engine = new RobocodeEngine(home.toFile());
        duel = fight(800, 600, 3, OTTER + ",sample.Crazy", null);
        melee = fight(800, 600, 2, OTTER + ",sample.Walls,sample.SpinBot,sample.Crazy,sample.Tracker", null);
    }

    @AfterAll
    static void closeEngine() {
        engine.close();
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // The walk starts with the source folder itself, which relativizes to an empty path
            // and so creates the target folder. Parents always come before their children, so each
            // directory exists before its files are copied. A target that already exists makes the
            // copy fail.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
            }
        }
    }

    static Battle fight(int width, int height, int rounds, String robots, RobotSetup[] setups) {
        Battle battle = new Battle();
        // The listener is attached only for this battle and removed afterwards, so a later battle
        // never writes into an earlier battle's record.
        engine.addBattleListener(battle);
        // The arguments give 450 turns of inactivity time, a gun cooling rate of 0.1, a sentry
        // border of 100, and visible enemy names. A null setup array leaves starting positions
        // random. The final true makes the call wait until the battle is over.
        engine.runBattle(new BattleSpecification(new BattlefieldSpecification(width, height), rounds, 450, 0.1, 100,
                false, engine.getLocalRepository(robots), setups), true);
        engine.removeBattleListener(battle);
        return battle;
    }

    @Test
    void winsTheDuelWithBulletDamage() {
        assertEquals(1, duel.otter.getRank());
        assertTrue(duel.otter.getBulletDamage() > 0);
    }

    @Test
    void firesAndHitsInMeleeWithoutException() {
        assertEquals(5, melee.robots);
        assertTrue(melee.otter.getBulletDamage() > 0);
        // Any exception trace Otter prints would appear in its console, so the text is checked for
        // the word.
        assertFalse(melee.console.toString().contains("Exception"), melee.console.toString());
    }

    @Test
    void printsGunStatisticsWhenTheBattleEnds() {
        assertTrue(duel.stat("Shots fired") > 0);
        assertTrue(duel.stat("Shots hit") > 0);
    }

    @Test
    void discoRecoloursAPartAfterAHit() {
        assertTrue(duel.recoloured);
    }

    @Test
    void ownHitsAbovePowerOneAreNotReadAsEnemyShots() {
        // Far apart, Otter's first shots have power between 1 and 1.5; SittingDuck never fires.
        Battle battle = fight(1000, 600, 1, OTTER + ",sample.SittingDuck",
                new RobotSetup[] {new RobotSetup(50.0, 300.0, 0.0), new RobotSetup(950.0, 300.0, 0.0)});
        assertEquals(0, battle.stat("Enemy shots"));
    }
}
