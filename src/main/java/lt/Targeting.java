package lt;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Learns and predicts where an enemy will be when a bullet reaches it, as a guess factor: the
 * fraction of the maximum escape angle, signed by the enemy's lateral direction. Finished waves
 * add Gaussian bumps to histograms of 31 bins, one for each of 144 segments, and the aim reads a
 * blend of all segments weighted by how close each is to the current situation. The histograms are
 * static and persist across rounds until reset is called. A separate per-round turn-rate model can
 * pull the aim toward a circular-motion prediction.
 */
public class Targeting {
    static final int GUESS_FACTOR_BINS = 31;
    /**
     * With 31 bins, the middle bin is 15, which stands for guess factor 0; bins 0 and 30 stand for
     * -1 and +1.
     */
    static final int MIDDLE_BIN = (GUESS_FACTOR_BINS - 1) / 2;
    static final int DISTANCE_SEGMENTS = 4;
    static final int LATERAL_SEGMENTS = 3;
    static final int ACCELERATION_SEGMENTS = 3;
    static final int REVERSAL_SEGMENTS = 2;
    static final int MOVEMENT_DIRECTION_SEGMENTS = 2;

    /**
     * 4 × 3 × 3 × 2 × 2 = 144 segments.
     */
    static final int TOTAL_SEGMENTS = DISTANCE_SEGMENTS * LATERAL_SEGMENTS *
            ACCELERATION_SEGMENTS * REVERSAL_SEGMENTS * MOVEMENT_DIRECTION_SEGMENTS;

    static final double BASE_DECAY = 0.985;
    static final double MIN_SPREAD = 1.0;
    static final double MAX_SPREAD = 4.0;

    /**
     * Centres used by getAim to weight the distance, lateral-speed and acceleration buckets; they
     * sit near the middle of the buckets that Otter picks.
     */
    static final double[] DISTANCE_CENTERS = {100, 300, 500, 750};
    static final double[] LATERAL_SPEED_CENTERS = {1, 3.5, 6.5};
    static final double[] ACCELERATION_CENTERS = {-1, 0, 1};

    private static final double[][] guessFactorStats = new double[TOTAL_SEGMENTS][GUESS_FACTOR_BINS];
    /**
     * Decayed count of the waves learned in each segment; it sets the smoothing width and the
     * trust getAim places in the histogram.
     */
    private static final double[] segmentSamples = new double[TOTAL_SEGMENTS];

    private long lastEnemyScanTime = -1;
    private double lastEnemyHeading;
    private double enemyTurnRate;
    private double lastObservedTurnRate;
    private double turnRateConfidence;
    private String trackedEnemy = "";

    void reset() {
        for (int segment = 0; segment < TOTAL_SEGMENTS; segment++) {
            segmentSamples[segment] = 0.0;
            for (int bin = 0; bin < GUESS_FACTOR_BINS; bin++) {
                guessFactorStats[segment][bin] = 0.0;
            }
        }
    }

    void resetTurnModel() {
        lastEnemyScanTime = -1;
        lastEnemyHeading = 0.0;
        enemyTurnRate = 0.0;
        lastObservedTurnRate = 0.0;
        turnRateConfidence = 0.0;
        trackedEnemy = "";
    }

    /**
     * Mixed-radix index with the distance bucket as the most significant digit and the movement
     * direction as the least. For (2,1,0,1,1): 2·3+1=7, 7·3+0=21, 21·2+1=43, 43·2+1=87. Each input
     * is clamped, so the result is always 0..143.
     */
    int getSegment(int distanceSegment, int lateralSpeedSegment, int accelerationSegment,
                   int reversalSegment, int movementDirectionSegment) {
        int segment = RoboUtils.clamp(distanceSegment, 0, DISTANCE_SEGMENTS - 1);
        segment = segment * LATERAL_SEGMENTS + RoboUtils.clamp(lateralSpeedSegment, 0, LATERAL_SEGMENTS - 1);
        segment = segment * ACCELERATION_SEGMENTS + RoboUtils.clamp(accelerationSegment, 0, ACCELERATION_SEGMENTS - 1);
        segment = segment * REVERSAL_SEGMENTS + RoboUtils.clamp(reversalSegment, 0, REVERSAL_SEGMENTS - 1);
        segment = segment * MOVEMENT_DIRECTION_SEGMENTS + RoboUtils.clamp(movementDirectionSegment, 0, MOVEMENT_DIRECTION_SEGMENTS - 1);
        return segment;
    }

    void learnWaves(EnemyTracker tracker, EnemyTracker.Opponent opponent, double currentX, double currentY,
                    double currentVelocity, double currentAcceleration, int currentLateralDirection,
                    long currentTime) {
        // The list is walked backwards so that removing a finished wave does not shift the entries
        // still to be visited.
        for (int waveIndex = tracker.waves.size() - 1; waveIndex >= 0; waveIndex--) {
            EnemyTracker.Wave wave = tracker.waves.get(waveIndex);
            if (!opponent.name.equals(wave.enemyName)) continue;
            double dx = currentX - wave.originX;
            double dy = currentY - wave.originY;
            double distanceFromOrigin = Math.sqrt(dx * dx + dy * dy);
            // A wave is skipped until its radius, ticks since firing × speed, reaches the enemy's
            // current distance from the origin.
            if ((currentTime - wave.fireTime) * wave.bulletSpeed < distanceFromOrigin) continue;
            double hitX = currentX;
            double hitY = currentY;
            long scanTime = opponent.lastScanTime;
            double scanX = opponent.positionX;
            double scanY = opponent.positionY;
            long sampleDuration = 1;
            // The point of contact defaults to the current position. With an earlier scan
            // available, it is refined to where the enemy was when the wave front crossed it,
            // somewhere between the earlier scan and now.
            if (opponent.lastScanTime >= 0 && currentTime > opponent.lastScanTime) {
                // If the wave was fired after the last scan, the starting point moves forward
                // along the straight path to the firing time, so the search starts no earlier than
                // the shot.
                if (wave.fireTime > opponent.lastScanTime) {
                    double interpolation = (wave.fireTime - opponent.lastScanTime) / (double)
                            (currentTime - opponent.lastScanTime);
                    interpolation = RoboUtils.clamp(interpolation, 0.0, 1.0);
                    scanX = opponent.positionX + (currentX - opponent.positionX) * interpolation;
                    scanY = opponent.positionY + (currentY - opponent.positionY) * interpolation;
                    scanTime = wave.fireTime;
                }
                if (scanTime >= wave.fireTime && scanTime < currentTime) {
                    sampleDuration = currentTime - scanTime;
                    double startDx = scanX - wave.originX;
                    double startDy = scanY - wave.originY;
                    double startDistance = Math.sqrt(startDx * startDx + startDy * startDy);
                    // If the wave had not reached the enemy at the starting point, 30 halvings of
                    // the [0,1] fraction find where the growing radius overtakes the distance.
                    // This assumes straight-line motion between scans.
                    if ((scanTime - wave.fireTime) * wave.bulletSpeed < startDistance) {
                        // Bisect the moment the wave front crossed the enemy between the two scans
                        double low = 0.0;
                        double high = 1.0;
                        for (int iteration = 0; iteration < 30; iteration++) {
                            double interpolation = (low + high) / 2.0;
                            double interpolatedX = scanX + (currentX - scanX) * interpolation;
                            double interpolatedY = scanY + (currentY - scanY) * interpolation;
                            double interpolatedTime = scanTime + (currentTime - scanTime) * interpolation;
                            double interpolationDx = interpolatedX - wave.originX;
                            double interpolationDy = interpolatedY - wave.originY;
                            double interpolationDistance = Math.sqrt(interpolationDx * interpolationDx +
                                                                     interpolationDy * interpolationDy);
                            if (interpolationDistance > (interpolatedTime - wave.fireTime) * wave.bulletSpeed) low = interpolation;
                            else high = interpolation;
                        }
                        hitX = scanX + (currentX - scanX) * ((low + high) / 2.0);
                        hitY = scanY + (currentY - scanY) * ((low + high) / 2.0);
                    } else {
                        hitX = scanX;
                        hitY = scanY;
                    }
                }
            }
            double finalDx = hitX - wave.originX;
            double finalDy = hitY - wave.originY;
            double finalDistance = Math.sqrt(finalDx * finalDx + finalDy * finalDy);
            double actualAbsoluteBearing = Math.atan2(finalDx, finalDy);
            double bearingOffset = Utils.normalRelativeAngle(actualAbsoluteBearing - wave.startBearingRadians);
            // Maximum escape angle is asin(8 / speed); for a power-2 bullet the speed is 14 and
            // the angle is about 0.61 rad.
            double maxEscapeAngle = Math.asin(Rules.MAX_VELOCITY / wave.bulletSpeed);
            double guessFactor = RoboUtils.clamp(bearingOffset / maxEscapeAngle * wave.lateralDirection, -1.0, 1.0);
            // The guess factor maps to a bin as gf × 15 + 15, rounded, so 0.4 gives bin 21 and -1
            // gives bin 0.
            int bin = (int) Math.round(guessFactor * MIDDLE_BIN + MIDDLE_BIN);
            bin = RoboUtils.clamp(bin, 0, GUESS_FACTOR_BINS - 1);
            // The bump widens when the enemy moved fast over a long gap between scans, because the
            // contact point is then less certain. With v=8, a gap of 2, distance 400 and escape
            // angle 0.61, the width is about 1.49, kept within 1..4.
            double spread = 1.0 + Math.abs(currentVelocity) * sampleDuration * 0.5 /
                    Math.max(1.0, finalDistance) / maxEscapeAngle * MIDDLE_BIN;
            spread = RoboUtils.clamp(spread, MIN_SPREAD, MAX_SPREAD);
            double accelerationChange = Math.abs(currentAcceleration - wave.enemyAcceleration);
            if (currentLateralDirection != wave.lateralDirection) accelerationChange += 1.0;
            // Old data fades faster when the enemy's acceleration has changed or its lateral
            // direction flipped since firing. A flip alone gives 0.985 - 0.015 = 0.97, and the
            // decay never falls below 0.95.
            double decay = BASE_DECAY - Math.min(0.035, accelerationChange * 0.015);
            for (int binIndex = 0; binIndex < GUESS_FACTOR_BINS; binIndex++) {
                guessFactorStats[wave.segmentIndex][binIndex] *= decay;
                double distanceFromBin = binIndex - bin;
                guessFactorStats[wave.segmentIndex][binIndex] += Math.exp(
                        -0.5 * distanceFromBin * distanceFromBin / (spread * spread));
            }
            // Samples decay with the same factor as the histogram, so they stay a comparable
            // weighted count of learned waves.
            segmentSamples[wave.segmentIndex] *= decay;
            segmentSamples[wave.segmentIndex] += 1.0;
            tracker.waves.remove(waveIndex);
        }
    }

    double getAim(double distance, double absLateralVelocity, double acceleration, int reversalSegment,
                  int movementDirectionSegment, double absBearing, int orbitDirection, double firePower,
                  AdvancedRobot robot, ScannedRobotEvent event, long currentTime) {
        // The turn model must be updated first, since the circular blend at the end reads its rate
        // and confidence.
        updateEnemyMotion(event, currentTime);
        // Robocode bullet speed is 20 - 3 × power.
        double bulletSpeed = 20.0 - 3.0 * firePower;
        double maxEscapeAngle = Math.asin(Rules.MAX_VELOCITY / bulletSpeed);
        double[] interpolated = new double[GUESS_FACTOR_BINS];
        double totalSamples = 0.0;
        double totalWeight = 0.0;
        double[] distanceWeights = new double[DISTANCE_SEGMENTS];
        double[] lateralWeights = new double[LATERAL_SEGMENTS];
        double[] accelerationWeights = new double[ACCELERATION_SEGMENTS];
        double[] reversalWeights = new double[REVERSAL_SEGMENTS];
        double[] movementDirectionWeights = new double[MOVEMENT_DIRECTION_SEGMENTS];
        // Each dimension gets a Gaussian weight by closeness to its bucket centre. A reversal
        // mismatch weighs e^-1 ≈ 0.37 and a direction mismatch e^-1.5 ≈ 0.22, so every segment
        // contributes but nearby ones dominate.
        for (int distanceSegment = 0; distanceSegment < DISTANCE_SEGMENTS; distanceSegment++) {
            double exponent = (distance - DISTANCE_CENTERS[distanceSegment]) / 180.0;
            distanceWeights[distanceSegment] = Math.exp(-0.5 * exponent * exponent);
        }
        for (int lateralSegment = 0; lateralSegment < LATERAL_SEGMENTS; lateralSegment++) {
            double exponent = (absLateralVelocity - LATERAL_SPEED_CENTERS[lateralSegment]) / 2.5;
            lateralWeights[lateralSegment] = Math.exp(-0.5 * exponent * exponent);
        }
        for (int accelerationSegment = 0; accelerationSegment < ACCELERATION_SEGMENTS; accelerationSegment++) {
            double exponent = (acceleration - ACCELERATION_CENTERS[accelerationSegment]) / 1.5;
            accelerationWeights[accelerationSegment] = Math.exp(-0.5 * exponent * exponent);
        }
        for (int reversalCase = 0; reversalCase < REVERSAL_SEGMENTS; reversalCase++) {
            double exponent = reversalSegment - reversalCase;
            reversalWeights[reversalCase] = Math.exp(-exponent * exponent);
        }
        for (int movementDirectionCase = 0; movementDirectionCase < MOVEMENT_DIRECTION_SEGMENTS;
             movementDirectionCase++) {
            double exponent = movementDirectionSegment - movementDirectionCase;
            movementDirectionWeights[movementDirectionCase] = Math.exp(-1.5 * exponent * exponent);
        }
        for (int distanceSegment = 0; distanceSegment < DISTANCE_SEGMENTS; distanceSegment++) {
            for (int lateralSegment = 0; lateralSegment < LATERAL_SEGMENTS; lateralSegment++) {
                for (int accelerationSegment = 0; accelerationSegment < ACCELERATION_SEGMENTS; accelerationSegment++) {
                    for (int reversalCase = 0; reversalCase < REVERSAL_SEGMENTS; reversalCase++) {
                        for (int movementDirectionCase = 0; movementDirectionCase < MOVEMENT_DIRECTION_SEGMENTS;
                             movementDirectionCase++) {
                            int segment = getSegment(distanceSegment, lateralSegment, accelerationSegment,
                                                     reversalCase, movementDirectionCase);
                            double weight = distanceWeights[distanceSegment] * lateralWeights[lateralSegment] *
                                            accelerationWeights[accelerationSegment] * reversalWeights[reversalCase] *
                                            movementDirectionWeights[movementDirectionCase];
                            // All 144 histograms are summed by weight, but the average sample
                            // count uses only segments that hold data, so empty segments do not
                            // dilute the confidence.
                            if (segmentSamples[segment] > 0.0) {
                                totalSamples += segmentSamples[segment] * weight;
                                totalWeight += weight;
                            }
                            for (int bin = 0; bin < GUESS_FACTOR_BINS; bin++) {
                                interpolated[bin] += guessFactorStats[segment][bin] * weight;
                            }
                        }
                    }
                }
            }
        }
        double averageSamples = totalWeight > 0.0 ? totalSamples / totalWeight : 0.0;
        double[] smoothed = new double[GUESS_FACTOR_BINS];
        // Sparse data gets wider smoothing: radius 4 below 4 samples, 3 below 12, and 2 above,
        // with the kernel exp(-offset²/4).
        int smoothingRadius = averageSamples < 4 ? 4 : averageSamples < 12 ? 3 : 2;
        for (int bin = 0; bin < GUESS_FACTOR_BINS; bin++) {
            for (int sourceBin = Math.max(0, bin - smoothingRadius); sourceBin <= Math.min(GUESS_FACTOR_BINS - 1,
                    bin + smoothingRadius); sourceBin++) {
                double offset = sourceBin - bin;
                double weight = Math.exp(-0.5 * offset * offset / 2.0);
                smoothed[bin] += interpolated[sourceBin] * weight;
            }
        }
        // Starting from the middle bin with a score of 0 and a strict comparison means an empty
        // histogram aims at guess factor 0.
        int bestBin = MIDDLE_BIN;
        double bestScore = 0.0;
        for (int bin = 0; bin < GUESS_FACTOR_BINS; bin++) {
            if (smoothed[bin] > bestScore) {
                bestScore = smoothed[bin];
                bestBin = bin;
            }
        }
        double weightedGuessFactor = 0.0;
        double weightTotal = 0.0;
        int centerRadius = averageSamples < 4 ? 4 : 3;
        double sampleConfidence = 0.0;
        // The aim uses the weighted centroid of the bins around the peak rather than the peak bin
        // itself, for a sub-bin guess factor.
        for (int bin = Math.max(0, bestBin - centerRadius); bin <= Math.min(GUESS_FACTOR_BINS - 1, bestBin + centerRadius);
             bin++) {
            weightedGuessFactor += bin * smoothed[bin];
            weightTotal += smoothed[bin];
        }
        // The fallback assumes the enemy keeps its lateral speed: atan(lateral / bullet speed) as
        // a fraction of the escape angle, at most 1.
        double fallbackGuessFactor = Math.min(1.0, Math.atan(absLateralVelocity / bulletSpeed) / maxEscapeAngle);
        double aimGuessFactor = fallbackGuessFactor;
        if (weightTotal > 0.0) {
            double binCenter = (weightedGuessFactor / weightTotal - MIDDLE_BIN) / MIDDLE_BIN;
            // Trust in the histogram grows with the sample count: 5 samples give 5/10 = 0.5 and 20
            // give 0.8.
            sampleConfidence = averageSamples / (averageSamples + 5.0);
            aimGuessFactor = fallbackGuessFactor * (1.0 - sampleConfidence) + binCenter * sampleConfidence;
        }
        double angle = absBearing + orbitDirection * aimGuessFactor * maxEscapeAngle;
        // The circular prediction pulls the angle by at most 0.6 of the gap, and less as histogram
        // confidence rises. It is skipped for near-zero rates, which also keeps the division
        // inside getCircularAim finite.
        if (turnRateConfidence > 0.0 && Math.abs(enemyTurnRate) >= 0.0001) {
            double circularAngle = getCircularAim(robot, event, distance, absBearing, bulletSpeed);
            double circularWeight = turnRateConfidence * (1.0 - sampleConfidence) * 0.6;
            angle += Utils.normalRelativeAngle(circularAngle - angle) * circularWeight;
        }
        return Math.toDegrees(angle);
    }

    /**
     * Confidence builds only from a series of same-signed turn rates that agree with one another;
     * a new target, a sign change, or going straight resets or lowers it.
     */
    private void updateEnemyMotion(ScannedRobotEvent event, long currentTime) {
        if (!event.getName().equals(trackedEnemy) || lastEnemyScanTime < 0) {
            enemyTurnRate = 0.0;
            lastObservedTurnRate = 0.0;
            turnRateConfidence = 0.0;
        } else if (currentTime > lastEnemyScanTime) {
            long scanDelta = currentTime - lastEnemyScanTime;
            // Robocode limits turning to 10 - 0.75·|v| degrees per tick; observed rates beyond
            // this, for example after a long gap, are clamped, with a floor of 1 degree.
            double maxObservedRate = Math.toRadians(Math.max(1.0, 10.0 - 0.75 * Math.abs(event.getVelocity())));
            double observedTurnRate = Utils.normalRelativeAngle(event.getHeadingRadians() - lastEnemyHeading) / scanDelta;
            observedTurnRate = RoboUtils.clamp(observedTurnRate, -maxObservedRate, maxObservedRate);
            if (Math.abs(observedTurnRate) < 0.0001) {
                enemyTurnRate = observedTurnRate;
                turnRateConfidence = 0.0;
            } else {
                // Longer gaps between scans weaken each confidence step: a 3-tick gap scales it by
                // 1/1.2 ≈ 0.83.
                double decay = 1.0 / (1.0 + Math.max(0L, scanDelta - 1L) * 0.1);
                if (Math.signum(observedTurnRate) == Math.signum(lastObservedTurnRate) &&
                    Math.abs(lastObservedTurnRate) >= 0.0001) {
                    double agreement = 1.0 - Math.min(1.0, Math.abs(observedTurnRate - lastObservedTurnRate) / maxObservedRate);
                    turnRateConfidence = Math.min(1.0, turnRateConfidence + 0.25 * agreement * decay);
                    enemyTurnRate = 0.50 * enemyTurnRate + 0.50 * observedTurnRate;
                } else {
                    enemyTurnRate = observedTurnRate;
                    turnRateConfidence = 0.15 * decay;
                }
            }
            lastObservedTurnRate = observedTurnRate;
        }
        trackedEnemy = event.getName();
        lastEnemyHeading = event.getHeadingRadians();
        lastEnemyScanTime = currentTime;
    }

    /**
     * Fixed-point iteration: the flight time to the current guess gives the heading change, and
     * the arc of radius v/ω from the scanned position gives the next guess. Each guess is kept 18
     * units inside the walls, since a robot's centre cannot get closer.
     */
    private double getCircularAim(AdvancedRobot robot, ScannedRobotEvent event, double distance,
                                  double absBearing, double bulletSpeed) {
        double targetX = robot.getX() + Math.sin(absBearing) * distance;
        double targetY = robot.getY() + Math.cos(absBearing) * distance;
        double aimX = targetX;
        double aimY = targetY;
        for (int iteration = 0; iteration < 8; iteration++) {
            double timeEstimate = Math.hypot(aimX - robot.getX(), aimY - robot.getY()) / bulletSpeed;
            double futureHeading = event.getHeadingRadians() + enemyTurnRate * timeEstimate;
            aimX = targetX + event.getVelocity() / enemyTurnRate *
                    (Math.cos(event.getHeadingRadians()) - Math.cos(futureHeading));
            aimY = targetY + event.getVelocity() / enemyTurnRate *
                    (Math.sin(futureHeading) - Math.sin(event.getHeadingRadians()));
            aimX = RoboUtils.clamp(aimX, 18.0, robot.getBattleFieldWidth() - 18.0);
            aimY = RoboUtils.clamp(aimY, 18.0, robot.getBattleFieldHeight() - 18.0);
        }
        return Math.atan2(aimX - robot.getX(), aimY - robot.getY());
    }
}
