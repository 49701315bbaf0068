/*
 * Unit checks of the gun and dodge statistics in GunStats, using Robocode bullets built directly
 * instead of fired in a battle. The stats object is reset before each test. Some results are read
 * from static fields, others from instance fields.
 */
package lt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import robocode.Bullet;

class GunStatsTest {
    final GunStats stats = new GunStats();
    int nextBulletId;

    @BeforeEach
    void reset() {
        stats.reset();
    }

    Bullet shot(double distance) {
        // The incrementing id keeps every bullet distinct. The owner name matches the one the
        // battle tests use for Otter.
        Bullet bullet = new Bullet(0, 0, 0, 1, "lt.Otter*", null, true, nextBulletId++);
        stats.recordShot(bullet, distance);
        return bullet;
    }

    @Test
    void bulletCollisionsCountAgainstAccuracy() {
        for (int i = 0; i < 3; i++) stats.recordHit(shot(300));
        for (int i = 0; i < 5; i++) stats.recordMiss(shot(300));
        for (int i = 0; i < 2; i++) stats.recordBulletCollision(shot(300));
        // Ten shots, of which only the three hits count as successes. The two collisions stay in
        // the shot total, so 3 / 10 = 0.3.
        assertEquals(0.3, GunStats.accuracy, 1e-9);
    }

    @Test
    void dodgeAccuracyOnlyWhileHitsDoNotExceedEstimatedShots() {
        for (int i = 0; i < 10; i++) stats.recordEstimatedIncomingShot();
        for (int i = 0; i < 3; i++) stats.recordIncomingHit();
        assertTrue(GunStats.dodgeAccuracyAvailable);
        // Dodge accuracy is one minus hits over estimated shots: 1 - 3 / 10 = 0.7.
        assertEquals(0.7, GunStats.dodgeAccuracy, 1e-9);
        // The hits reach 11 against 10 estimated shots, so the figure is withdrawn and zeroed
        // rather than going negative.
        for (int i = 0; i < 8; i++) stats.recordIncomingHit();
        assertFalse(GunStats.dodgeAccuracyAvailable);
        assertEquals(0, GunStats.dodgeAccuracy);
    }

    @Test
    void rangeBucketsSplitAt150And250() {
        stats.recordHit(shot(149));
        stats.recordMiss(shot(150));
        stats.recordHit(shot(249));
        stats.recordMiss(shot(250));
        // Printing is what fills in the per-range accuracies read below.
        stats.printResults();
        // 149 lands in the close bucket (one hit), 150 and 249 in the mid bucket (one hit, one
        // miss), and 250 in the far bucket (one miss).
        assertEquals(1.0, stats.closeAccuracy);
        assertEquals(0.5, stats.midAccuracy);
        assertEquals(0.0, stats.farAccuracy);
    }
}
