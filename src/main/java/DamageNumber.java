/*
 * Shows short-lived numbers, such as damage amounts, drawn as 5x7 glyph frames cut from
 * MainCanvas.bgImage. Each instance sits in the shared MainCanvas.effects vector, and its index
 * field must match its position there so it can remove itself. The first constructor starts life
 * at 25, and render counts it down while the number drifts sideways and upward. The second
 * constructor starts life at 0, and tick counts it up until the entry is removed. render draws at
 * targetX, which only computeTargetX sets.
 */
import javax.microedition.lcdui.Graphics;

public class DamageNumber {
    int posX;
    int posY;
    int targetX;
    int life;
    int index;
    int amount;
    int signCode;
    int delay;
    byte direction;
    int[] digitFrames;
    public static final char PLUS_SIGN = '+';
    public static final char MINUS_SIGN = '-';

    public DamageNumber(int posX,int posY,int index,int amount,int signCode,byte direction) {
        this.posX = posX;
        this.posY = posY;
        life = 25;
        this.index = index;
        this.amount = amount;
        this.signCode = signCode;
        this.direction = direction;
        buildDigits();
    }

    public DamageNumber(int posX,int posY,int signCode,int delay,int index) {
        this.posX = posX;
        this.posY = posY;
        this.index = index;
        life = 0;
        this.signCode = signCode;
        this.delay = delay;
    }

    /**
     * Converts world x to screen x from the camera tile pair (48 and 16 pixels per unit) plus a
     * fine offset, e.g. posX 200, tiles 2 and 3, offset 4 gives 200-96-48+4 = 60.
     */
    public void computeTargetX() {
        targetX = posX - MainCanvas.cameraTile[0][0] * 48 - (MainCanvas.cameraTile[0][1] << 4) + MainCanvas.cameraOffsetX;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Frame 50 is the minus glyph and 55 the plus glyph, so signCode 0 and amount 12 give "-12"
     * and frames {50, 5, 10}.
     */
    public void buildDigits() {
        StringBuffer sb = new StringBuffer();
        if (signCode == 0) {
            sb.append(MINUS_SIGN);
        }
        else {
            sb.append(PLUS_SIGN);
        }
        sb.append(String.valueOf(amount));

        digitFrames = new int[sb.length()];

        for (int i = 0; i < digitFrames.length; i++) {
            if (i == 0) {
                if (sb.charAt(i) == MINUS_SIGN) {
                    digitFrames[i] = 50;
                }
                else {
                    digitFrames[i] = 55;
                }
            }
            else {
                // frame offset of the digit glyph: '0' maps to 0, each glyph is 5 pixels wide
                digitFrames[i] = (sb.charAt(i) - '0') * 5;
            }
        }
        sb = null;
        System.gc();
    }

    public void render(Graphics g) {
        if (life <= 0) {
            digitFrames = null;
            MainCanvas.currentNumber = null;
            // After removal the later entries shift down one slot, so every remaining entry is
            // renumbered to its new position; currentNumber is left pointing at the last one.
            MainCanvas.effects.removeElementAt(index);
            for (int i = 0; i < MainCanvas.effects.size(); i++) {
                MainCanvas.currentNumber = (DamageNumber) MainCanvas.effects.
                  elementAt(i);
                MainCanvas.currentNumber.setIndex(i);

            }
        }
        else {
            // Glyphs are 5 pixels wide and placed 6 apart, leaving a one-pixel gap.
            for (int i = 0; i < digitFrames.length; i++) {
                MainCanvas.drawClippedImage(g, (targetX + i * 6),
                                            posY + 112,
                                            MainCanvas.bgImage, digitFrames[i],
                                            0, 5, 7);
            }
            // Direction 0 drifts left and any other value drifts right, 2 pixels per frame.
            if (direction == 0) {
                posX -= 2;
            }
            else {
                posX += 2;
            }
            // Rises only on odd life values, so from life 25 it climbs 2 pixels on 13 of the 25
            // frames.
            if (life % 2 == 1) {
                posY -= 2;
            }
            life--;
        }
    }

    public void tick() {
        // Starting from 0, nine calls raise life to 9, and the tenth call removes the entry and
        // renumbers the rest.
        if (life > 8) {
            MainCanvas.currentNumber = null;
            MainCanvas.effects.removeElementAt(index);
            for (int i = 0; i < MainCanvas.effects.size(); i++) {
                MainCanvas.currentNumber = (DamageNumber) MainCanvas.effects.
                  elementAt(i);
                MainCanvas.currentNumber.setIndex(i);
            }
        }
        else {
            life++;
        }
    }
}
