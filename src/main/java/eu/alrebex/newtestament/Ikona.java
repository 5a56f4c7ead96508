/*
 * Builds a square ARGB bitmap by passing bytes read from in_failas, the colours and the size to a
 * native routine that fills the pixel array. Callers set the size (constructor or setDy) and the
 * colours (setCo), assign in_failas, call rengti, then getBm; parame carries size, background,
 * foreground and pixel count.
 */
package eu.alrebex.newtestament;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;

public class Ikona {
    static { System.loadLibrary("ikona"); }

    private int[] parame=new int[4];
    private byte[] duom=new byte[10240];
    private int[] paveiksliuko_spalvos;

    public BufferedInputStream in_failas;

    public Ikona(int dy) throws IOException{
        setDy(dy);
    }

    public void setDy(int dy) throws IOException{
        if(dy<1) throw new IOException("Paveiksliuko dydis netinkamas");
        // Sizes above 512 are clamped, so the pixel array holds at most 262144 values.
        if(dy>512) dy=512;
        parame[0]=dy;
        paveiksliuko_spalvos=new int[dy*dy];
        parame[3]=dy*dy;
    }

    public void setCo(int b, int f) throws IOException{
        if( (b& 0xFF000000) != 0xFF000000 ) throw new IOException("Permatomas fonas");
        parame[1]=b& 0xFFFFFF;
        if ((f & 0xFF000000) != 0xFF000000) {
            int i, f_a = f >>> 24, f_s[] = new int[6], bm = 0;
            for (i = 0; i < 3; i++) {
                f_s[i] = b & 0xFF;
                b >>>= 8;
            }
            for (i = 0; i < 3; i++) {
                f_s[i + 3] = f & 0xFF;
                f >>>= 8;
            }
            // the background's weight
            f_a = 255 - f_a;
            // blend the translucent foreground over the opaque background, channel by channel
            for (i = 2; i >= 0; i--) {
                // Rounded weighted mean per channel. For example, foreground alpha 128 gives a
                // background weight of 127, so background channel 0 and foreground channel 255
                // give (0*127+255*128+127)/255 = 128. Red is shifted in first, so the result keeps
                // 0xRRGGBB order.
                bm = bm << 8 | (f_s[i] * f_a + f_s[i + 3] * (255 - f_a) + 255 / 2) / 255;
            }
            parame[2]=bm;
        }else
            parame[2]=f & 0xFFFFFF;
    }

    public void rengti() throws IOException{
        int i=0,d;
        // The stream is read to its end and must fit in the 10240-byte buffer.
        while((d=in_failas.read())!=-1){
            duom[i]=(byte)d;
            i++;
        }
        pildyti(parame,paveiksliuko_spalvos,duom);
    }

    public Bitmap getBm(){
        return Bitmap.createBitmap(paveiksliuko_spalvos,parame[0],parame[0], Bitmap.Config.ARGB_8888);
    }

    private native void pildyti(int[] params,int[] pixels,byte[] data);
}
