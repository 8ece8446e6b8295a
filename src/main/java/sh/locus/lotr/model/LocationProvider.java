package sh.locus.lotr.model;

/** Source of location fixes. */
public enum LocationProvider { GOOGLE, SKYHOOK }
