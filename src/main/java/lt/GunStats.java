/*
 * Counts the outcomes of the robot's own bullets and of estimated enemy shots, then turns them
 * into hit and dodge ratios. recordShot gives each Bullet a sequential id and remembers its firing
 * distance. recordHit, recordMiss and recordBulletCollision remove that entry and bump the overall
 * counters. For a known bullet, a hit or miss also bumps a close, mid or far band counter and
 * appends a log line. The overall counters and the two overall ratios are static, so every
 * instance shares them, while the band counters, logs and shot map belong to each instance.
 * printResults recomputes all five ratios before printing.
 */
package lt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import robocode.Bullet;

public class GunStats {
    static double accuracy = 0;
    static int missedHits = 0;
    static int hitsHit = 0;
    static int bulletCollisions = 0;
    static int shotsFired = 0;
    static int incomingShots = 0;
    static int confirmedIncomingHits = 0;
    static double dodgeAccuracy = 0;
    static boolean dodgeAccuracyAvailable = false;
    double missedCloseHits = 0;
    double hitCloseHits = 0;
    double closeAccuracy = 0;
    double missedMidHits = 0;
    double hitMidHits = 0;
    double midAccuracy = 0;
    double missedFarHits = 0;
    double hitFarHits = 0;
    double farAccuracy = 0;
    ArrayList<String> bulletHit = new ArrayList<>();
    ArrayList<String> bulletMiss = new ArrayList<>();

    private static class ShotInfo {
        final int id;
        final double distance;

        ShotInfo(int id, double distance) {
            this.id = id;
            this.distance = distance;
        }
    }

    /**
     * Keyed by the Bullet object passed to recordShot; a later outcome call needs that same key to
     * find the firing distance.
     */
    private final Map<Bullet, ShotInfo> shots = new HashMap<>();
    private int nextShotId = 1;

    void reset() {
        accuracy = 0;
        missedHits = 0;
        hitsHit = 0;
        bulletCollisions = 0;
        shotsFired = 0;
        incomingShots = 0;
        confirmedIncomingHits = 0;
        dodgeAccuracy = 0;
        dodgeAccuracyAvailable = false;
        missedCloseHits = 0;
        hitCloseHits = 0;
        closeAccuracy = 0;
        missedMidHits = 0;
        hitMidHits = 0;
        midAccuracy = 0;
        missedFarHits = 0;
        hitFarHits = 0;
        farAccuracy = 0;
        bulletHit.clear();
        bulletMiss.clear();
        shots.clear();
        nextShotId = 1;
    }

    void recordShot(Bullet bullet, double distance) {
        shots.put(bullet, new ShotInfo(nextShotId++, distance));
        shotsFired++;
    }

    void recordHit(Bullet bullet) {
        // Removing the entry means a bullet is counted in a band at most once. An unknown bullet
        // still raises hitsHit, so the band totals can be lower than the overall counts.
        ShotInfo info = shots.remove(bullet);
        hitsHit++;
        if (info != null) {
            // The bands are under 150 for close, 150 up to but not including 250 for mid, and 250
            // or more for far; for example, 200 counts as mid and 250 counts as far.
            if (info.distance < 150) {
                hitCloseHits++;
            } else if (info.distance < 250) {
                hitMidHits++;
            } else {
                hitFarHits++;
            }
            bulletHit.add("Shot #" + info.id + "Distance: " + info.distance);
        }
        updateAccuracy();
    }

    void recordMiss(Bullet bullet) {
        ShotInfo info = shots.remove(bullet);
        if (info != null) {
            if (info.distance < 150) {
                missedCloseHits++;
            } else if (info.distance < 250) {
                missedMidHits++;
            } else {
                missedFarHits++;
            }
            bulletMiss.add("Shot #" + info.id + "Distance: " + info.distance);
        }
        missedHits++;
        updateAccuracy();
    }

    /**
     * Collisions fall into no distance band, but they do count in the denominator of the overall
     * accuracy.
     */
    void recordBulletCollision(Bullet bullet) {
        shots.remove(bullet);
        bulletCollisions++;
        updateAccuracy();
    }

    void recordEstimatedIncomingShot() {
        incomingShots++;
        updateDodgeAccuracy();
    }

    void recordIncomingHit() {
        confirmedIncomingHits++;
        updateDodgeAccuracy();
    }

    void updateAccuracy() {
        // Bullets still in flight are not in the total. For example, 3 hits, 5 misses and 2
        // collisions give 3 / 10 = 0.3, and with no outcomes yet the ratio stays at 0 rather than
        // dividing by zero.
        int total = missedHits + hitsHit + bulletCollisions;
        if (total > 0) {
            accuracy = (double) hitsHit / total;
        } else {
            accuracy = 0;
        }
    }

    void updateDodgeAccuracy() {
        // The ratio is reported only when there was at least one estimated shot and confirmed hits
        // do not exceed that estimate. Otherwise it would be undefined or negative, so it is set
        // to 0 and flagged unavailable. For example, 10 estimated shots and 3 hits give 0.7.
        dodgeAccuracyAvailable = incomingShots > 0 && confirmedIncomingHits <= incomingShots;
        dodgeAccuracy = dodgeAccuracyAvailable ? 1 - ((double) confirmedIncomingHits / incomingShots) : 0;
    }

    /**
     * The band ratios are recomputed only here and in the next two methods, which printResults
     * calls, so the fields stay stale between prints. For example, 2 close hits and 6 close misses
     * give 0.25.
     */
    void updateCloseRangeAccuracy() {
        double total = missedCloseHits + hitCloseHits;
        closeAccuracy = total > 0 ? hitCloseHits / total : 0;
    }

    void updateMidRangeAccuracy() {
        double total = missedMidHits + hitMidHits;
        midAccuracy = total > 0 ? hitMidHits / total : 0;
    }

    void updateFarRangeAccuracy() {
        double total = missedFarHits + hitFarHits;
        farAccuracy = total > 0 ? hitFarHits / total : 0;
    }

    /**
     * Each ratio is refreshed first, so the printed percentages match the current counters.
     */
    void printResults() {
        updateAccuracy();
        updateDodgeAccuracy();
        updateCloseRangeAccuracy();
        updateMidRangeAccuracy();
        updateFarRangeAccuracy();

        System.out.println("cool stats ig, i prolly forgot to remove this if u see this");
        System.out.println("Shots fired: " + shotsFired);
        System.out.println("Shots hit: " + hitsHit);
        System.out.println("Shots missed: " + missedHits);
        System.out.println("Shots stopped by bullet collisions: " + bulletCollisions);
        System.out.println("Shot accuracy: " + accuracy*100 + "%");
        System.out.println("Enemy shots: " + incomingShots);
        System.out.println("Enemy bullets hit us: " + confirmedIncomingHits);
        System.out.println("Dodge accuracy: " + dodgeAccuracy*100 + "%");
        System.out.println("Accuracy from distance less than 150: " + closeAccuracy*100 + "%");
        // This line reports the mid band, which covers distances from 150 up to 250.
        System.out.println("Accuracy from distance less than 250: " + midAccuracy*100 + "%");
        System.out.println("Accuracy from distance farther than 250: " + farAccuracy*100 + "%");
    }
}
