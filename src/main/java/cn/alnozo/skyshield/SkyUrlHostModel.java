package cn.alnozo.skyshield;

/**
 * A domain to be replaced at random, as setUrlRandomSources keeps it.
 */
public class SkyUrlHostModel {
}
