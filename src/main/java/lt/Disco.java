/*
 * Gives the robot a new color on one randomly chosen part each time onBulletHit runs. The five
 * parts are body, bullet, gun, radar and scan, and every part is recolored once before any part
 * repeats. initialize must run first: it paints every part black and fills the color map that
 * onBulletHit reads, and before that the map lookup returns null. The five boolean flags record
 * which parts have changed in the current round, and reset clears them.
 */
package lt;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import robocode.AdvancedRobot;

public class Disco {
    private final Random random = new Random();
    private int partPicker = 0;
    private int colorPicker = random.nextInt(13);
    private Color colorChange = Color.black;
    private boolean body = false;
    private boolean bullet = false;
    private boolean gun = false;
    private boolean radar = false;
    private boolean scan = false;
    private final Color start_color = Color.black;
    private final boolean disco = true;
    Map<Integer, Color> colorList = new HashMap<>(); // filled in initialize

    public void initialize(AdvancedRobot robot) {
        robot.setAllColors(start_color);

        // also initialize lists and maps
        colorList.put(0, Color.black);
        colorList.put(1, Color.blue);
        colorList.put(2, Color.cyan);
        colorList.put(3, Color.darkGray);
        colorList.put(4, Color.gray);
        colorList.put(5, Color.green);
        colorList.put(6, Color.lightGray);
        colorList.put(7, Color.magenta);
        colorList.put(8, Color.orange);
        colorList.put(9, Color.pink);
        colorList.put(10, Color.red);
        colorList.put(11, Color.white);
        colorList.put(12, Color.yellow);
    }

    public void onBulletHit(AdvancedRobot robot) {
        // nextInt(13) yields 0 to 12, which are exactly the keys put into colorList by initialize.
        colorPicker = random.nextInt(13);
        partPicker = random.nextInt(5);
        colorChange = colorList.get(colorPicker);
        // A part whose flag is already set is skipped, and the else branch retries with a fresh
        // random part. On entry at least one flag is false, because all five are cleared as soon
        // as the last one is set, so each retry has a chance to finish.
        if (partPicker == 0 && !body) {
            robot.setBodyColor(colorChange);
            body = true;
        } else if (partPicker == 1 && !bullet) {
            robot.setBulletColor(colorChange);
            bullet = true;
        } else if (partPicker == 2 && !gun) {
            robot.setGunColor(colorChange);
            gun = true;
        } else if (partPicker == 3 && !radar) {
            robot.setRadarColor(colorChange);
            radar = true;
        } else if (partPicker == 4 && !scan) {
            robot.setScanColor(colorChange);
            scan = true;
        } else {
            onBulletHit(robot);
        }

        // Once all five parts have changed, the round ends and the next hit may pick any part
        // again.
        if (body && bullet && gun && radar && scan) {
            body = false; bullet = false; gun = false; radar = false; scan = false;
        }
    }

    public void reset() {
        body = false;
        bullet = false;
        gun = false;
        radar = false;
        scan = false;
    }
}
