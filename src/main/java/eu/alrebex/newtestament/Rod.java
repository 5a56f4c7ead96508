/*
 * Callback contract of six no-argument void methods that an implementer must all supply.
 */
package eu.alrebex.newtestament;

public interface Rod {
    void testi_grojima();

    void rodyti_tryn_pabaiga();

    void rodyti_atsisiun_progres();

    void rodyti_tryn_progres();

    void pasiruosti_groti();

    void rodyti_atsisiun_pabaiga();
}
