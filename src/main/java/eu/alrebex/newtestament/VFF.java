/*
 * Accepts only regular files whose names fit one of the three patterns shown below, checked field
 * by field at fixed positions; book fields need only the right letter-and-digit shape.
 */
package eu.alrebex.newtestament;

import java.io.File;
import java.io.FileFilter;

public class VFF implements FileFilter {
    @Override
    public boolean accept(File file) {
        boolean tinka = file.isFile();
        // The .bin test assigns tinka outright while the .txt and .mp3 tests can only set it to
        // true, so the .bin line must stay first.
        if (tinka) {
            String pavad = file.getName();
            //N_Luk_eng.bin
            tinka = pavad.length() == 13 && pavad.substring(0, 2).equals("N_") && tinkama_knyga(pavad.substring(2, 5)) && pavad.substring(5, 6).equals("_") && tik_simboliai(pavad.substring(6, 9), 97, 123) && pavad.substring(9, 13).equals(".bin");
            //T_Col_01_eng.txt
            if (pavad.length() == 16 && pavad.substring(0, 2).equals("T_") && tinkama_knyga(pavad.substring(2, 5)) && pavad.substring(5, 6).equals("_") && tik_simboliai(pavad.substring(6, 8), 48, 58) && pavad.substring(8, 9).equals("_") && tik_simboliai(pavad.substring(9, 12), 97, 123) && pavad.substring(12, 16).equals(".txt"))
                tinka = true;
            //S_Col_01_eng_01.mp3
            if (pavad.length() == 19 && pavad.substring(0, 2).equals("S_") && tinkama_knyga(pavad.substring(2, 5)) && pavad.substring(5, 6).equals("_") && tik_simboliai(pavad.substring(6, 8), 48, 58) && pavad.substring(8, 9).equals("_") && tik_simboliai(pavad.substring(9, 12), 97, 123) && pavad.substring(12, 13).equals("_") && tik_simboliai(pavad.substring(13, 15), 48, 58) && pavad.substring(15, 19).equals(".mp3"))
                tinka = true;
        }
        return tinka;
    }

    /**
     * Accepts uppercase-lowercase-lowercase such as "Luk" or digit-uppercase-lowercase such as
     * "1Co"; knygos is not consulted, so any code of that shape passes. Needs at least three
     * characters.
     */
    private static boolean tinkama_knyga(String knyga) {
        boolean tinka = false;
        if (tik_simboliai(knyga.substring(0, 1), 65, 91) && tik_simboliai(knyga.substring(1, 2), 97, 123)) {
            tinka = true;
        }
        if (tik_simboliai(knyga.substring(0, 1), 48, 58) && tik_simboliai(knyga.substring(1, 2), 65, 91)) {
            tinka = true;
        }
        if (tinka && !tik_simboliai(knyga.substring(2, 3), 97, 123)) {
            tinka = false;
        }
        return tinka;
    }

    /*
    (int)'A'=65
    (int)'Z'=90
    (int)'a'=97
    (int)'z'=122
    (int)'0'=48
    (int)'9'=57
     */
    private static boolean tik_simboliai(String v, int nuo, int iki) {
        // True only if every character is in the half-open range [nuo, iki), so 97 to 123 means a
        // to z; an empty string gives true.
        boolean tinka = true;
        for (int n = 0; n < v.length(); n++) {
            char c = v.charAt(n);
            if (c < nuo || c >= iki) {
                tinka = false;
            }
        }
        return tinka;
    }
}
