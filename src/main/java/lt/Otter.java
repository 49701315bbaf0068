/*
 * Drives a Robocode robot by turning each radar scan of an enemy into its position, lateral
 * velocity, acceleration and a segment index, then uses these to learn from waves, aim, fire and
 * move. The scan handler depends on its order of steps: the energy-drop check and wave learning
 * read the opponent's previous scan, so they run before tracker.updateScan overwrites it. Each
 * bullet fired is stored as a wave in the tracker for Targeting to learn from. Enemy energy drops
 * within bullet-power range are logged as incoming waves for Movement. The other event handlers
 * pass hit, miss, collision and death results to the gun statistics, tracker and movement.
 */
package lt;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Otter extends AdvancedRobot {
    private final EnemyTracker tracker = new EnemyTracker();
    /**
     * Static, so shot counts outlive a round; run clears them only in round 0, and onBattleEnded
     * prints the totals.
     */
    private static final GunStats gunStats = new GunStats();
    private final Movement movement = new Movement();
    private final Targeting targeting = new Targeting();
    private final Disco disco = new Disco();

    /**
     * Each round clears per-round state, decouples gun and radar from body turns so each can be
     * aimed on its own, and then loops forever. The loop restarts an endless radar spin whenever
     * no radar turn is pending, which is the case before the first scan or after losing the lock.
     */
    public void run() {
        // Static fields keep their values across rounds of one battle, so gun statistics and the
        // guess-factor histograms are cleared only in the first round and then accumulate.
        if (getRoundNum() == 0) {
            gunStats.reset();
            targeting.reset();
        }
        tracker.reset();
        movement.reset();
        disco.reset();
        targeting.resetTurnModel();

        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setAdjustRadarForRobotTurn(true);

        disco.initialize(this);

        while (true) {
            if (getRadarTurnRemaining() == 0.0) setTurnRadarRight(Double.POSITIVE_INFINITY);
            execute();
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        // Absolute bearing is body heading plus relative bearing, and Robocode measures it
        // clockwise from north, so x uses sine and y uses cosine.
        double enemyAbsoluteBearing = getHeadingRadians() + event.getBearingRadians();
        double enemyX = getX() + Math.sin(enemyAbsoluteBearing) * event.getDistance();
        double enemyY = getY() + Math.cos(enemyAbsoluteBearing) * event.getDistance();
        // Recomputing the bearing with atan2 gives the same direction normalised to the range
        // -π..π.
        double absBearing = Math.atan2(enemyX - getX(), enemyY - getY());
        long currentTime = getTime();

        EnemyTracker.Opponent opponent = tracker.getOpponent(event.getName());
        // The gap between scans is at least 1 tick, so the divisions below never divide by zero;
        // with no earlier scan, acceleration is taken as 0.
        long scanDelta = opponent.lastScanTime >= 0 ? Math.max(1, currentTime - opponent.lastScanTime) : 1;
        // Lateral velocity is the enemy's speed across the line of sight; its sign gives the orbit
        // direction used for guess factors.
        double lateralVelocity = event.getVelocity() * Math.sin(event.getHeadingRadians() - absBearing);
        double acceleration = opponent.lastScanTime >= 0 ? (event.getVelocity() - opponent.velocity) / scanDelta : 0.0;
        int lateralDirection = lateralVelocity >= 0 ? 1 : -1;
        double absLateralVelocity = Math.abs(lateralVelocity);
        // Distance buckets are 200 wide and clamped, so 450 gives 2 and anything from 600 up gives
        // 3.
        int distanceSegment = RoboUtils.clamp((int) (event.getDistance() / 200.0), 0, 3);
        int lateralSegment = absLateralVelocity < 2.0 ? 0 : (absLateralVelocity < 5.0 ? 1 : 2);
        int accelerationSegment = acceleration < -0.25 ? 0 : (acceleration > 0.25 ? 2 : 1);
        // A reversal counts only if a direction was known before, the enemy is moving sideways
        // faster than 0.5, and the sign has flipped.
        int reversalSegment = (opponent.lastLateralDirection != 0 && Math.abs(lateralVelocity) > 0.5 &&
                lateralDirection != opponent.lastLateralDirection) ? 1 : 0;

        int movementDirectionSegment = (lateralDirection > 0) ? 1 : 0;
        int waveSegment = targeting.getSegment(distanceSegment, lateralSegment,
                accelerationSegment, reversalSegment, movementDirectionSegment);

        // The observed drop excludes damage done by our own bullets since the last scan, leaving
        // mostly the cost of the enemy firing.
        double energyDrop = opponent.energy - event.getEnergy() - opponent.damageSinceScan;
        // The reliability flag is read before it is set back to true, so a mark made between two
        // scans suppresses only this one check.
        boolean reliableEnergyDrop = opponent.energyDropReliable && opponent.lastScanTime >= 0;
        opponent.energyDropReliable = true;

        // Only drops within the legal bullet-power range, 0.1 to 3.0, are treated as a shot.
        boolean estimatedBullet = reliableEnergyDrop && energyDrop >= Rules.MIN_BULLET_POWER &&
                energyDrop <= Rules.MAX_BULLET_POWER;
        if (estimatedBullet) {
            gunStats.recordEstimatedIncomingShot();
            long waveStartTime = currentTime;
            double waveStartX = enemyX;
            double waveStartY = enemyY;
            if (opponent.lastScanTime >= 0 && currentTime > opponent.lastScanTime) {
                // The shot is placed halfway between the two scans, using integer division. For
                // scans at ticks 10 and 14 this gives tick 12 at interpolation 0.5; for ticks 10
                // and 13 it gives tick 11 at 1/3.
                waveStartTime = opponent.lastScanTime + scanDelta / 2;
                double interpolation = (double) (waveStartTime - opponent.lastScanTime) /
                                      (currentTime - opponent.lastScanTime);
                waveStartX = opponent.positionX + (enemyX - opponent.positionX) * interpolation;
                waveStartY = opponent.positionY + (enemyY - opponent.positionY) * interpolation;
            }
            // The wave's reference bearing points from the estimated firing spot back to us.
            double originAbsBearing = Math.atan2(getX() - waveStartX, getY() - waveStartY);
            tracker.addIncomingWave(event.getName(), waveStartX, waveStartY, originAbsBearing,
                    energyDrop, waveStartTime);
        }
        opponent.damageSinceScan = 0.0;

        // Waves are learned before updateScan so that the previous scan position and time are
        // still available for interpolating where each wave crossed the enemy.
        targeting.learnWaves(tracker, opponent, enemyX, enemyY, event.getVelocity(), acceleration,
                lateralDirection, currentTime);

        tracker.updateScan(opponent, enemyX, enemyY, event.getHeadingRadians(),
                event.getVelocity(), event.getEnergy(), currentTime, lateralVelocity, lateralDirection);

        // The radar is turned twice the remaining offset to the enemy, so it overshoots and sweeps
        // back across the enemy on each tick, keeping the lock.
        setTurnRadarRight(Utils.normalRelativeAngleDegrees(
                getHeading() + event.getBearing() - getRadarHeading()) * 2.0);

        // chooseTarget returns null when no opponent qualifies, and equals then fails, so no
        // aiming or firing happens on that scan.
        String selectedTarget = chooseTarget(currentTime);
        if (event.getName().equals(selectedTarget)) {
            double firePower = chooseFirePower(event.getDistance(), event.getEnergy());
            double aimAngle = targeting.getAim(event.getDistance(), absLateralVelocity,
                    acceleration, reversalSegment, movementDirectionSegment,
                    absBearing, lateralDirection, firePower, this, event, currentTime);
            double gunTurn = Utils.normalRelativeAngleDegrees(aimAngle - getGunHeading());
            setTurnGunRight(gunTurn);

            // The gun may fire only when its remaining turn is within the angle covered by half a
            // robot width (18) at this distance. For example, at 400 that is about 2.6 degrees.
            double botHalfWidthAngle = Math.toDegrees(Math.atan2(18.0, event.getDistance()));
            // In a duel, any energy above the shot's power is enough to fire; in melee,
            // canFireInMelee applies its energy reserve rules.
            boolean shouldFire = getOthers() <= 1 ? getEnergy() > firePower
                    : canFireInMelee(firePower, event.getEnergy(), event.getDistance());
            if (getGunHeat() == 0.0 && Math.abs(gunTurn) <= botHalfWidthAngle && shouldFire) {
                Bullet firedBullet = setFireBullet(firePower);
                if (firedBullet != null) {
                    gunStats.recordShot(firedBullet, event.getDistance());
                    // The wave records the bearing and lateral direction at firing time and the
                    // real bullet speed, which learnWaves needs to turn the enemy's later position
                    // into a guess factor.
                    EnemyTracker.Wave wave = new EnemyTracker.Wave();
                    wave.enemyName = event.getName();
                    wave.originX = getX();
                    wave.originY = getY();
                    wave.startBearingRadians = absBearing;
                    wave.bulletSpeed = firedBullet.getVelocity();
                    wave.lateralDirection = lateralDirection;
                    wave.enemyAcceleration = acceleration;
                    wave.fireTime = getTime();
                    wave.segmentIndex = waveSegment;
                    tracker.waves.add(wave);
                }
            }
        }

        movement.updateDirection(estimatedBullet, currentTime);
        movement.move(this, event, tracker.incomingWaves, tracker.getOpponents(), currentTime);
    }

    /**
     * Only opponents scanned within the last 60 ticks are scored. The score favours near and
     * healthy targets: energy 100 at 300 away scores 1.25/400 = 0.003125, while energy 8 at the
     * same range scores 0.79/400 × 1.5 ≈ 0.00296.
     */
    private String chooseTarget(long currentTime) {
        String bestTarget = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (EnemyTracker.Opponent opponent : tracker.getOpponents()) {
            long age = currentTime - opponent.lastScanTime;
            if (age < 0 || age > 60) continue;
            double distance = Math.hypot(opponent.positionX - getX(), opponent.positionY - getY());
            double score = (0.75 + Math.min(100.0, opponent.energy) / 200.0) / (distance + 100.0);
            if (opponent.energy <= 8.0) score *= 1.5;
            if (score > bestScore) {
                bestScore = score;
                bestTarget = opponent.name;
            }
        }
        return bestTarget;
    }

    /**
     * In a duel, power rises with the energy lead (3.0, 2.3 or 1.6) and is capped by 500/distance
     * + 0.5, so a distance of 400 gives at most 1.75. The result is then cut to a killing shot and
     * floored at 0.1.
     */
    private double chooseFirePower(double distance, double enemyEnergy) {
        if (getOthers() <= 1) {
            double energyAdvantage = getEnergy() - enemyEnergy;
            double safeDuelPower = energyAdvantage >= 20.0 ? 3.00 : (energyAdvantage >= 0.0 ? 2.30 : 1.60);
            double distancePower = Math.min(Rules.MAX_BULLET_POWER, Math.min(safeDuelPower, 500.0 / Math.max(1.0, distance) + 0.5));
            distancePower = getSafeBulletForEnergy(enemyEnergy, distancePower);
            return Math.max(Rules.MIN_BULLET_POWER, distancePower);
        }
        // Melee power is 450/distance + 0.5, capped at 1.2, or at 2.0 when the enemy has 6 or less
        // energy. It is raised to at least 0.5, then cut to a killing shot and to the energy held
        // above 25.
        double basePower = Math.min(450.0 / Math.max(1.0, distance) + 0.5, enemyEnergy <= 6.0 ? 2.0 : 1.2);
        double antiBulletShieldPower = Math.max(0.5, basePower);
        antiBulletShieldPower = getSafeBulletForEnergy(enemyEnergy, antiBulletShieldPower);
        double myEnergyCap = getEnergy() - 25.0;
        if (myEnergyCap > 0.0) antiBulletShieldPower = Math.min(antiBulletShieldPower, myEnergyCap);
        return Math.max(Rules.MIN_BULLET_POWER, antiBulletShieldPower);
    }

    private double getSafeBulletForEnergy(double enemyEnergy, double firePower) {
        // Power is capped at what Robocode's bullet damage needs to finish the enemy: E/4 up to 4
        // energy, and (E+2)/6 above. Example: 10 energy gives 2.0.
        double maxAllowed = enemyEnergy <= 4.0 ? Math.max(Rules.MIN_BULLET_POWER, enemyEnergy / 4.0)
                                               : (enemyEnergy + 2.0) / 6.0;
        return Math.min(firePower, maxAllowed);
    }

    private boolean canFireInMelee(double firePower, double enemyEnergy, double distance) {
        // Robocode's bullet damage: 4p up to power 1, and 4p+2(p-1) above it.
        double enemyDamage = Rules.getBulletDamage(firePower);
        // A shot that would kill is always allowed; otherwise firing must not leave us below 25
        // energy, and it needs 40 energy, a range of 300 or less, or an enemy at 12 energy or
        // less.
        if (enemyEnergy <= enemyDamage) return true;
        if (getEnergy() - firePower < 25.0) return false;
        return getEnergy() >= 40.0 || distance <= 300.0 || enemyEnergy <= 12.0;
    }

    @Override
    public void onBulletHit(BulletHitEvent event) {
        gunStats.recordHit(event.getBullet());
        double power = event.getBullet().getPower();
        double damage = Rules.getBulletDamage(power);
        // Damage dealt goes to the tracker under the enemy's name, so that it is not mistaken for
        // the enemy's own firing cost on the next scan.
        tracker.recordDamage(event.getName(), damage);
        disco.onBulletHit(this);
    }

    @Override
    public void onBulletMissed(BulletMissedEvent event) {
        gunStats.recordMiss(event.getBullet());
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        gunStats.recordBulletCollision(event.getBullet());
    }

    @Override
    public void onHitByBullet(HitByBulletEvent event) {
        gunStats.recordIncomingHit();
        movement.onHitByBullet(this);
    }

    @Override
    public void onHitRobot(HitRobotEvent event) {
        // A collision costs the enemy energy as well, so the next energy-drop check for that robot
        // is flagged to be skipped.
        tracker.markEnergyDropUnreliable(event.getName());
        movement.onHitRobot(this, event);
    }

    @Override
    public void onRobotDeath(RobotDeathEvent event) {
        tracker.removeOpponent(event.getName());
    }

    @Override
    public void onHitWall(HitWallEvent event) {
        movement.onHitWall();
    }

    @Override
    public void onBattleEnded(BattleEndedEvent event) {
        gunStats.printResults();
    }
}
