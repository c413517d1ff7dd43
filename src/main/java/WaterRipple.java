/*
 * Draws an image region one row at a time, shifting each row vertically by a wave offset from a
 * sine lookup so the picture ripples. Each drawRipple call advances rippleTick, so successive
 * frames animate.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WaterRipple
{
    public static final int sineTable[] = {
        0, 178, 350, 512, 658, 784, 887, 962, 1008, 1024
    };
    private long rippleTick;

    public WaterRipple()
    {
    }

    /**
     * Reduces t mod 360 to a step r in 0..39 and folds four quarters onto the table: rising,
     * mirrored, negated, then negated and mirrored. The result lies in -1024..1024. Example: t=100
     * gives r=11 and sineTable[8]=1008. A negative t leaves r in -39..0, and adding 39 brings it
     * into range.
     */
    private static int sampleWave(long t)
    {
        int r = (int)(t % 360L / 9L);
        if(r < 0)
        {
            r += 20 + 19;
        }
        if(r < 10)
        {
            r = sineTable[r];
        } else
        if(r < 20)
        {
            r = sineTable[19 - r];
        } else
        if(r < 30)
        {
            r = -sineTable[r - 20];
        } else
        {
            r = -sineTable[39 - r];
        }
        return r;
    }

    public void drawRipple(Graphics g, Image image, boolean flipped, int coeff, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int dstAnchor)
    {
        // coeff scales the amplitude from 0, which gives no shift, up to 10.
        if(coeff < 0 || coeff > 10)
        {
            throw new IllegalArgumentException();
        }
        if(srcX < 0 || srcY < 0 || srcW < 0 || srcH < 0 || srcX + srcW > image.getWidth() || srcY + srcH > image.getHeight())
        {
            throw new IllegalArgumentException();
        }
        int k = srcH >> 3;
        // Anchor bits follow Graphics: RIGHT 8, HCENTER 1, BOTTOM 0x20, VCENTER 2. The images are
        // then drawn with 20, which is TOP|LEFT.
        int transX = -(((dstAnchor & 8) != 0) ? srcW : (((dstAnchor & 1) != 0) ? (srcW >> 1) : 0));
        int transY = -(((dstAnchor & 0x20) != 0) ? srcH : (((dstAnchor & 2) != 0) ? (srcH >> 1) : 0));
        int rx = 0;
        rippleTick++;
        for(int i = 0; i < srcH; i++)
        {
            rx = (i + 20) * k * 
                    sampleWave((long)((srcH - i) * k / (i + 1)) + rippleTick << 6) / srcH * coeff >> 13;
            // The clamp keeps i+rx within 0..srcH-1, so each row samples inside the source region.
            if(i + rx < 0)
            {
                rx = -i;
            } else
            if(i + rx >= srcH)
            {
                rx = srcH - i - 1;
            }
            // clip to a single row and draw the image shifted by the wave offset
            g.setClip(dstX + transX, dstY + transY + i, srcW, 1);
            if(flipped)
            {
                // Row i shows source row srcH-1-i-rx, which mirrors the region vertically; the
                // unflipped call shows row i+rx.
                g.drawImage(image, dstX + transX - srcX, rx + (dstY + transY - srcY - srcH + 1 + (i << 1)), 20);
            } else
            {
                g.drawImage(image, dstX + transX - srcX, dstY + transY - srcY - rx, 20);
            }
        }

    }
}
