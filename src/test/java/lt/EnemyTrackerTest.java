/*
 * Checks that removing an opponent drops it from both wave lists without touching other opponents'
 * waves.
 */
package lt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EnemyTrackerTest {
    @Test
    void removeOpponentPrunesBothWaveListsOfThatOpponentOnly() {
        EnemyTracker tracker = new EnemyTracker();
        // Crazy appears twice, so the test also expects that asking for the same name again does
        // not add a second opponent, and that every wave of a removed name is pruned, not just the
        // first.
        for (String name : new String[] {"sample.Crazy", "sample.Walls", "sample.Crazy"}) {
            tracker.getOpponent(name);
            EnemyTracker.Wave wave = new EnemyTracker.Wave();
            wave.enemyName = name;
            tracker.waves.add(wave);
            tracker.addIncomingWave(name, 0, 0, 0, 1, 0);
        }
        tracker.removeOpponent("sample.Crazy");
        assertEquals(1, tracker.getOpponents().size());
        assertEquals(1, tracker.waves.size());
        assertEquals("sample.Walls", tracker.waves.get(0).enemyName);
        assertEquals(1, tracker.incomingWaves.size());
        assertEquals("sample.Walls", tracker.incomingWaves.get(0).enemyName);
    }
}
