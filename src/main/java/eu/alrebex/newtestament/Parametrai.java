/*
 * Lookup tables for languages and books, plus a reader for little-endian 32-bit integers in a byte
 * array.
 */
package eu.alrebex.newtestament;

public class Parametrai {
    /**
     * Three blocks of 16 in one language order, so entries i, i+16 and i+32 belong to one
     * language.
     */
    static final String[] kalbos = {"cze", "eng", "fin", "fre", "ger", "gre", "ita", "lat", "lav", "lit", "pol", "por", "rus", "spa", "swe", "ukr", "Český\r\n(Czech)", "English", "Suomen\r\n(Finnish)", "Française\r\n(French)", "Deutsche\r\n(German)", "Ελληνική\r\n(Greek)", "Italiana\r\n(Italian)", "Latina\r\n(Latin)", "Latviešu\r\n(Latvian)", "Lietuvių\r\n(Lithuanian)", "Polski\r\n(Polish)", "Português\r\n(Portuguese)", "Русский\r\n(Russian)", "Español\r\n(Spanish)", "Svenska\r\n(Swedish)", "Українська\r\n(Ukrainian)", "cs", "en", "fi", "fr", "de", "el", "it", "la", "lv", "lt", "pl", "pt", "ru", "es", "sv", "uk",};
    static final String[] knygos = {"Mat", "Mar", "Luk", "Joh", "Act", "Rom", "1Co", "2Co", "Gal", "Eph", "Phi", "Col", "1Th", "2Th", "1Ti", "2Ti", "Tit", "Phm", "Heb", "Jam", "1Pe", "2Pe", "1Jo", "2Jo", "3Jo", "Jud", "Rev",};
    /**
     * Parallel to knygos, one count per book.
     */
    static final int[] skyriu_skaiciai = {28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22,};

    static int iskoduoti_skaiciu(byte[] duomenys, int indeksas) {
        int rezultatas = 0;
        for (int k = 3; k >= 0; k--)
            rezultatas = (rezultatas << 8) | (duomenys[k + indeksas * 4] & 255);
        return rezultatas;
    }
}
