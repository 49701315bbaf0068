/*
 * Chooses each tick's body turn and travel distance. move first discards expired incoming waves,
 * then follows an active collision escape if there is one. Otherwise it runs a 16-heading danger
 * search when more than one enemy remains, or a one-on-one orbit around the scanned enemy, picking
 * the orbit direction by simulating both directions 24 ticks ahead. The event handlers change the
 * shared state (movementDirection, orbitAdjustmentDegrees, the next change time and the escape
 * fields), and the next move call reads it. Every wall check measures how far a point is from the
 * nearest battlefield edge.
 */
package lt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

import robocode.AdvancedRobot;
import robocode.HitRobotEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Movement {
    /**
     * Holds +1 or -1. It flips the orbit side and, when negative, makes the robot drive backwards.
     */
    int movementDirection = 1;
    private final Random random = new Random();
    /**
     * -1 means no direction change is scheduled yet; the first updateDirection call sets one.
     */
    private long nextDirectionChangeTime = -1;
    /**
     * Holds a random tilt from -30 to 30 degrees, added to the orbit heading so the path is less
     * predictable.
     */
    private int orbitAdjustmentDegrees;
    /**
     * While the current time is below this value, move replays the stored escape; -1 means no
     * escape is active.
     */
    private long collisionEscapeUntilTime = -1;
    private double collisionEscapeBodyHeadingRadians;
    private boolean collisionEscapeBackwards;

    /**
     * The escape heading and the backwards flag are left alone here, because they are read only
     * while an escape is active, and this call ends any escape.
     */
    void reset() {
        movementDirection = 1;
        nextDirectionChangeTime = -1;
        orbitAdjustmentDegrees = 0;
        collisionEscapeUntilTime = -1;
    }

    /**
     * After a bullet hit, the direction flips with a 65% chance; otherwise it flips once the
     * scheduled time is reached.
     */
    void updateDirection(boolean bulletHit, long time) {
        if (nextDirectionChangeTime < 0) {
            // The first call schedules a change 20 to 50 ticks ahead; for example, at time 100 the
            // change falls between tick 120 and tick 150.
            nextDirectionChangeTime = time + 20 + random.nextInt(31);
        }

        boolean changeDirection = false;
        if (bulletHit) {
            changeDirection = random.nextDouble() < 0.65;
        } else if (time >= nextDirectionChangeTime) {
            changeDirection = true;
        }

        if (changeDirection) {
            movementDirection = -movementDirection;
        }

        // This branch also runs when the random roll chose not to flip, so a hit always re-rolls
        // the tilt and the timer.
        if (bulletHit || time >= nextDirectionChangeTime) {
            orbitAdjustmentDegrees = random.nextInt(61) - 30;
            nextDirectionChangeTime = time + 20 + random.nextInt(31);
        }
    }

    void move(AdvancedRobot robot, ScannedRobotEvent event, ArrayList<EnemyTracker.IncomingWave> incomingWaves, Collection<EnemyTracker.Opponent> opponents, long time) {
        // Pruning happens first, so both the melee and the duel scoring see only waves that can
        // still matter.
        removeExpiredWaves(robot, incomingWaves, time);

        // For 30 ticks after a collision, the escape overrides every other movement.
        if (time < collisionEscapeUntilTime) {
            applyCollisionEscape(robot);
            return;
        }

        // With more than one enemy left, the scanned event is not used and all tracked opponents
        // are weighed instead.
        if (robot.getOthers() > 1) {
            moveMelee(robot, incomingWaves, opponents, time);
            return;
        }

        final double absoluteBearing = robot.getHeadingRadians() + event.getBearingRadians();

        // simulate both orbit directions and keep the clearly safer one
        double scorePositive = scoreDirection(robot, event, incomingWaves, time, 1);
        double scoreNegative = scoreDirection(robot, event, incomingWaves, time, -1);
        // The direction switches only when one side scores more than 5 lower; closer scores keep
        // the current direction, which avoids flipping every tick. For example, 12 against 15
        // keeps whatever is set.
        if (scorePositive + 5 < scoreNegative) {
            movementDirection = 1;
        } else if (scoreNegative + 5 < scorePositive) {
            movementDirection = -1;
        }

        // This is an angle in degrees, not a distance. It is 20 beyond 300 pixels to angle inward
        // and -10 under 150 pixels to angle outward, matching getCloseIn.
        double desiredDistanceChange = 0;
        if (event.getDistance() > 300) {
            desiredDistanceChange = 20;
        } else if (event.getDistance() < 150) {
            desiredDistanceChange = -10;
        }

        // Adding 90 degrees to the bearing gives a path perpendicular to the enemy, and the
        // subtracted term tilts it. For example, with direction 1, distance 350 and no tilt, the
        // heading is the bearing plus 70 degrees, which bends toward the enemy.
        double goalHeading = absoluteBearing
                + Math.PI / 2
                - Math.toRadians(desiredDistanceChange * movementDirection - orbitAdjustmentDegrees);

        // Driving backwards means the travel direction is opposite the body heading. The heading
        // is turned to the travel direction so smoothHeading checks walls along the actual path,
        // then turned back afterwards.
        if (movementDirection < 0) {
            goalHeading += Math.PI;
        }

        double smoothHeading = smoothHeading(robot, goalHeading);
        if (movementDirection < 0) {
            smoothHeading -= Math.PI;
        }

        // setTurnRight takes degrees, and normalRelativeAngle keeps the turn within -180 to 180 so
        // the robot takes the shorter way.
        robot.setTurnRight(Math.toDegrees(Utils.normalRelativeAngle(smoothHeading - robot.getHeadingRadians())));
        robot.setAhead(100 * movementDirection);
    }

    /**
     * Tests 16 headings spaced 22.5 degrees apart, starting from the current heading, and walks
     * each one forward for 24 ticks. Each step adds penalties for wall closeness, for nearness to
     * each recently scanned opponent, and for bullet risk, with a small bonus for distance. The
     * heading with the lowest total is kept, and the robot always drives forward on it.
     */
    private void moveMelee(AdvancedRobot robot, ArrayList<EnemyTracker.IncomingWave> incomingWaves, Collection<EnemyTracker.Opponent> opponents, long time) {
        double headingRadians = robot.getHeadingRadians();
        double bestScore = Double.POSITIVE_INFINITY;
        // The step is the current speed plus 2, kept between 4 and Rules.MAX_VELOCITY; for
        // example, a velocity of 3 gives 5.
        double step = Math.max(4, Math.min(Rules.MAX_VELOCITY, Math.abs(robot.getVelocity()) + 2));
        // try 16 headings and keep the one with the lowest accumulated danger
        for (int angleIndex = 0; angleIndex < 16; angleIndex++) {
            double candidateHeading = robot.getHeadingRadians() + angleIndex * Math.PI / 8;
            double x = robot.getX();
            double y = robot.getY();
            double score = 0;
            for (int tick = 1; tick <= 24; tick++) {
                x += Math.sin(candidateHeading) * step;
                y += Math.cos(candidateHeading) * step;

                double wallMargin = getWallMargin(robot, x, y);
                // Coming within 60 pixels of a wall costs twice the squared overlap; for example,
                // a 40-pixel margin adds 2 * 20² = 800.
                if (wallMargin < 60) {
                    double penetration = 60 - wallMargin;
                    score += penetration * penetration * 2;
                }

                for (EnemyTracker.Opponent opponent : opponents) {
                    long elapsed = time - opponent.lastScanTime;
                    // Opponents not scanned within the last 60 ticks, or with a scan time after
                    // now, are left out.
                    if (elapsed < 0 || elapsed > 60) {
                        continue;
                    }
                    // The enemy's last heading and velocity are extrapolated, with the stale part
                    // capped at 20 ticks; for example, a scan 35 ticks old at step 4 projects 24
                    // ticks ahead.
                    double predictedTime = Math.min(20, elapsed) + tick;
                    double enemyX = opponent.positionX + Math.sin(opponent.headingRadians) * opponent.velocity * predictedTime;
                    double enemyY = opponent.positionY + Math.cos(opponent.headingRadians) * opponent.velocity * predictedTime;
                    double distance = Math.hypot(enemyX - x, enemyY - y);
                    // The weight runs from 0.75 at zero energy to 1.75 at 100 energy or more, so
                    // stronger enemies push harder.
                    double energyWeight = 0.75 + Math.min(100, opponent.energy) / 100;
                    if (distance < 280) {
                        double proximity = 280 - distance;
                        score += proximity * proximity * energyWeight;
                    }
                    // Subtracts at most 5 per opponent per step, a mild pull toward open space.
                    score -= Math.min(distance, 500) * 0.01;
                }

                score = getBulletAdjustedScore(incomingWaves, time + tick, x, y, score);
            }
            if (score < bestScore) {
                bestScore = score;
                headingRadians = candidateHeading;
            }
        }

        robot.setTurnRight(Math.toDegrees(Utils.normalRelativeAngle(headingRadians - robot.getHeadingRadians())));
        robot.setAhead(100);
    }

    private double getBulletAdjustedScore(ArrayList<EnemyTracker.IncomingWave> incomingWaves, long time, double x, double y, double score) {
        // Melee uses a 45-pixel danger radius, while the duel scoring uses 40.
        return score + getBulletRisk(incomingWaves, time, x, y, 45);
    }

    /**
     * Each wave is treated as a single point moving along its recorded bearing. Within the radius,
     * it adds four times the squared overlap; for example, a distance of 25 with radius 45 adds 4
     * * 20² = 1600. Waves whose fire time is still in the future are skipped.
     */
    private double getBulletRisk(ArrayList<EnemyTracker.IncomingWave> incomingWaves, long time, double x, double y, double radius) {
        double risk = 0;
        for (EnemyTracker.IncomingWave wave : incomingWaves) {
            double elapsed = time - wave.fireTime;
            if (elapsed < 0) {
                continue;
            }
            double waveX = wave.originX + Math.sin(wave.bearingRadians) * wave.bulletSpeed * elapsed;
            double waveY = wave.originY + Math.cos(wave.bearingRadians) * wave.bulletSpeed * elapsed;
            double distance = Math.hypot(waveX - x, waveY - y);
            if (distance < radius) {
                double danger = radius - distance;
                risk += danger * danger * 4;
            }
        }
        return risk;
    }

    /**
     * Simulates 24 ticks of orbiting in the given direction against an enemy moving in a straight
     * line. The heading turns toward the orbit heading by no more than the turn limit each tick.
     * The score adds squared wall overlap within 40 pixels, 0.02 per pixel away from a 220-pixel
     * distance, and bullet risk. Lower is safer.
     */
    private double scoreDirection(AdvancedRobot robot, ScannedRobotEvent event, ArrayList<EnemyTracker.IncomingWave> incomingWaves, long time, int direction) {
        double x = robot.getX();
        double y = robot.getY();
        double headingRadians = robot.getHeadingRadians();
        double absoluteBearing = headingRadians + event.getBearingRadians();
        double enemyX = x + Math.sin(absoluteBearing) * event.getDistance();
        double enemyY = y + Math.cos(absoluteBearing) * event.getDistance();
        double enemyVelocityX = Math.sin(event.getHeadingRadians()) * event.getVelocity();
        double enemyVelocityY = Math.cos(event.getHeadingRadians()) * event.getVelocity();
        // The turn rate is 10 minus 0.75 times the speed, in degrees per tick, with a floor of 1;
        // for example, a speed of 8 allows 4 degrees.
        double maxTurning = Math.toRadians(Math.max(1, 10 - 0.75 * Math.abs(robot.getVelocity())));
        double step = Math.max(2, Math.min(Rules.MAX_VELOCITY, Math.abs(robot.getVelocity()) + 2));
        double score = 0;

        for (int tick = 1; tick <= 24; tick++) {
            double futureEnemyX = enemyX + enemyVelocityX * tick;
            double futureEnemyY = enemyY + enemyVelocityY * tick;
            double desiredHeading = Math.atan2(futureEnemyX - x, futureEnemyY - y)
                    + Math.PI / 2
                    - Math.toRadians(getCloseIn(Math.hypot(futureEnemyX - x, futureEnemyY - y)) * direction - orbitAdjustmentDegrees);
            headingRadians += RoboUtils.clamp(Utils.normalRelativeAngle(desiredHeading - headingRadians), -maxTurning, maxTurning);
            // Multiplying by direction makes -1 simulate backwards driving, the same way move
            // calls setAhead with a negative amount.
            x += Math.sin(headingRadians) * step * direction;
            y += Math.cos(headingRadians) * step * direction;

            double wallMargin = getWallMargin(robot, x, y);
            if (wallMargin < 40) {
                double penetration = 40 - wallMargin;
                score += penetration * penetration;
            }

            double distance = Math.hypot(futureEnemyX - x, futureEnemyY - y);
            // For example, being 300 pixels away adds 80 * 0.02 = 1.6 for that tick.
            score += Math.abs(distance - 220) * 0.02;
            score += getBulletRisk(incomingWaves, time + tick, x, y, 40);
        }
        return score;
    }

    private double getCloseIn(double distance) {
        if (distance > 300) {
            return 20;
        }
        if (distance < 150) {
            return -10;
        }
        return 0;
    }

    /**
     * Looks at the point 120 pixels along the heading. If that point is at least 60 pixels from
     * every wall, the heading is kept. Otherwise it tries offsets of 5 to 90 degrees on each side
     * and keeps whichever gives the largest margin, returning as soon as one reaches 60. Within
     * one offset, the left heading is checked first and the right replaces it only with a strictly
     * larger margin. If no heading reaches 60, the best one found is returned.
     */
    private double smoothHeading(AdvancedRobot robot, double heading) {
        double bestHeading = heading;
        double projectedWallMargin = getProjectedWallMargin(robot, heading);
        if (projectedWallMargin >= 60) {
            return heading;
        }
        for (int offset = 5; offset <= 90; offset += 5) {
            double leftHeading = heading - Math.toRadians(offset);
            double rightHeading = heading + Math.toRadians(offset);
            double leftMargin = getProjectedWallMargin(robot, leftHeading);
            double rightMargin = getProjectedWallMargin(robot, rightHeading);
            if (leftMargin > projectedWallMargin) {
                projectedWallMargin = leftMargin;
                bestHeading = leftHeading;
            }
            if (rightMargin > projectedWallMargin) {
                projectedWallMargin = rightMargin;
                bestHeading = rightHeading;
            }
            if (projectedWallMargin >= 60) {
                return bestHeading;
            }
        }
        return bestHeading;
    }

    private double getProjectedWallMargin(AdvancedRobot robot, double heading) {
        return getWallMargin(robot, robot.getX() + Math.sin(heading) * 120, robot.getY() + Math.cos(heading) * 120);
    }

    /**
     * Returns the distance to the nearest edge, which is negative for a point outside the field.
     */
    private double getWallMargin(AdvancedRobot robot, double x, double y) {
        return Math.min(Math.min(Math.min(x, robot.getBattleFieldWidth() - x), y),
                robot.getBattleFieldHeight() - y);
    }

    private void removeExpiredWaves(AdvancedRobot robot, ArrayList<EnemyTracker.IncomingWave> incomingWaves, long time) {
        // A wave is dropped once its age is greater than the time it needs to cross the field
        // diagonal plus 100 pixels. For example, on an 800 by 600 field that is 1100 pixels, or
        // about 78.6 ticks at speed 14.
        double maxAge = Math.hypot(robot.getBattleFieldWidth(), robot.getBattleFieldHeight()) + 100;
        // Walking backwards keeps removal by index from shifting entries that have not been
        // checked yet.
        for (int index = incomingWaves.size() - 1; index >= 0; index--) {
            EnemyTracker.IncomingWave wave = incomingWaves.get(index);
            if (time - wave.fireTime > maxAge / wave.bulletSpeed) {
                incomingWaves.remove(index);
            }
        }
    }

    void onHitWall() {
        movementDirection = -movementDirection;
    }

    /**
     * Collisions during an active escape are ignored. Otherwise it aims away from the other robot
     * (its bearing plus 180 degrees), smooths that heading against walls, and picks forward or
     * reverse travel, whichever needs the smaller turn. It then starts a 30-tick escape, flips the
     * orbit side, re-rolls the tilt, and schedules the next change after the escape ends.
     */
    void onHitRobot(AdvancedRobot robot, HitRobotEvent event) {
        if (robot.getTime() < collisionEscapeUntilTime) {
            return;
        }

        double smoothHeading = smoothHeading(robot, Utils.normalRelativeAngle(robot.getHeadingRadians() + event.getBearingRadians() + Math.PI));
        double forwardTurn = Utils.normalRelativeAngle(smoothHeading - robot.getHeadingRadians());
        double backHeading = smoothHeading + Math.PI;
        // For example, if the forward heading needs a 150-degree turn, the reversed one needs only
        // 30, so the robot backs away instead.
        collisionEscapeBackwards = Math.abs(Utils.normalRelativeAngle(backHeading - robot.getHeadingRadians())) < Math.abs(forwardTurn);
        collisionEscapeBodyHeadingRadians = collisionEscapeBackwards ? backHeading : smoothHeading;
        collisionEscapeUntilTime = robot.getTime() + 30;

        movementDirection = -movementDirection;
        orbitAdjustmentDegrees = random.nextInt(61) - 30;
        nextDirectionChangeTime = collisionEscapeUntilTime + 20 + random.nextInt(31);
        applyCollisionEscape(robot);
    }

    /**
     * Called on every tick of the escape window; each call reissues the same turn and a 150-pixel
     * move in the stored direction.
     */
    private void applyCollisionEscape(AdvancedRobot robot) {
        robot.setTurnRight(Math.toDegrees(Utils.normalRelativeAngle(collisionEscapeBodyHeadingRadians - robot.getHeadingRadians())));
        if (collisionEscapeBackwards) {
            robot.setBack(150);
        } else {
            robot.setAhead(150);
        }
    }

    /**
     * Flips the direction with a 70% chance, re-rolls the tilt, schedules the next change 20 to 50
     * ticks out, and backs up 40 pixels.
     */
    void onHitByBullet(AdvancedRobot robot) {
        if (random.nextDouble() < 0.7) {
            movementDirection = -movementDirection;
        }
        orbitAdjustmentDegrees = random.nextInt(61) - 30;
        nextDirectionChangeTime = robot.getTime() + 20 + random.nextInt(31);
        robot.setBack(40);
    }
}
