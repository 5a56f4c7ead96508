/*
 * Callback contract: implementers define the single method reaguoti_i_skambuti.
 */
package eu.alrebex.newtestament;

public interface Reag {
    void reaguoti_i_skambuti();
}
