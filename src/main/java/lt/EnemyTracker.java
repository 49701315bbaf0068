/*
 * Tracks each enemy robot by name, together with two wave lists: waves of the robot's own shots
 * and estimated enemy shots (IncomingWave). getOpponent creates an Opponent record on first use,
 * so recordDamage, markEnergyDropUnreliable and scan updates never meet a missing name. The wave
 * lists are package-visible, and other code appends to them and prunes them directly; for example,
 * Movement deletes expired incoming waves. removeOpponent drops an enemy along with every wave of
 * either kind tagged with its name, and reset empties all three collections.
 */
package lt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EnemyTracker {
    private final Map<String, Opponent> opponents = new HashMap<>();
    ArrayList<Wave> waves = new ArrayList<>();
    ArrayList<IncomingWave> incomingWaves = new ArrayList<>();

    static class Opponent {
        final String name;
        double energy;
        double damageSinceScan;
        double positionX;
        double positionY;
        double headingRadians;
        double velocity;
        /**
         * -1 stands for no scan recorded yet, until updateScan stores a real tick.
         */
        long lastScanTime = -1;
        int lastLateralDirection;
        boolean energyDropReliable = true;

        Opponent(String name) {
            this.name = name;
        }
    }

    /**
     * Describes one of the robot's own shots: where it was fired from, its speed, and the target's
     * motion at firing, with segmentIndex tagging which bin the shot belongs to.
     */
    static class Wave {
        String enemyName;
        double originX;
        double originY;
        double startBearingRadians;
        double bulletSpeed;
        double lateralDirection;
        double enemyAcceleration;
        long fireTime;
        int segmentIndex;
    }

    /**
     * An estimated enemy shot, modeled as a point travelling from its origin along bearingRadians
     * at bulletSpeed from fireTime onward.
     */
    static class IncomingWave {
        String enemyName;
        double originX;
        double originY;
        double bearingRadians;
        double bulletSpeed;
        long fireTime;
    }

    void reset() {
        opponents.clear();
        waves.clear();
        incomingWaves.clear();
    }

    Opponent getOpponent(String name) {
        Opponent opponent = opponents.get(name);
        if (opponent == null) {
            opponent = new Opponent(name);
            opponents.put(name, opponent);
        }
        return opponent;
    }

    /**
     * Returns the map's live values view, so opponents added or removed later show up in it
     * without another call.
     */
    Collection<Opponent> getOpponents() {
        return opponents.values();
    }

    void addIncomingWave(String enemyName, double originX, double originY, double bearingRadians, double firePower, long fireTime) {
        IncomingWave wave = new IncomingWave();
        wave.enemyName = enemyName;
        wave.originX = originX;
        wave.originY = originY;
        wave.bearingRadians = bearingRadians;
        // Robocode bullet speed is 20 minus 3 times the power; for example, power 2 gives 14
        // pixels per tick and power 3 gives 11.
        wave.bulletSpeed = 20 - 3 * firePower;
        wave.fireTime = fireTime;
        incomingWaves.add(wave);
    }

    void markEnergyDropUnreliable(String name) {
        getOpponent(name).energyDropReliable = false;
    }

    /**
     * Adds to a running total and creates the opponent if the name is new.
     */
    void recordDamage(String name, double damage) {
        getOpponent(name).damageSinceScan += damage;
    }

    void updateScan(Opponent opponent, double positionX, double positionY,
                    double headingRadians, double velocity, double energy, long lastScanTime,
                    double lateralVelocity, int lastLateralDirection) {
        opponent.positionX = positionX;
        opponent.positionY = positionY;
        opponent.headingRadians = headingRadians;
        opponent.velocity = velocity;
        opponent.energy = energy;
        opponent.lastScanTime = lastScanTime;

        // A lateral speed of 0.5 or less is treated as standing still, so the previous sign is
        // kept; for example, 0.3 leaves lastLateralDirection unchanged.
        if (Math.abs(lateralVelocity) > 0.5) {
            opponent.lastLateralDirection = lastLateralDirection;
        }
    }

    void removeOpponent(String name) {
        opponents.remove(name);
        // Deleting through Iterator.remove is what lets entries be dropped during the loop without
        // a ConcurrentModificationException. name must be non-null, while a wave whose enemyName
        // is null simply never matches.
        Iterator<Wave> iterator = waves.iterator();
        while (iterator.hasNext()) {
            if (name.equals(iterator.next().enemyName)) {
                iterator.remove();
            }
        }
        Iterator<IncomingWave> incomingIterator = incomingWaves.iterator();
        while (incomingIterator.hasNext()) {
            if (name.equals(incomingIterator.next().enemyName)) {
                incomingIterator.remove();
            }
        }
    }
}
