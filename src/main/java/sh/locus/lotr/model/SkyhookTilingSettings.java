/*
 * Holds three tiling values for the Skyhook provider. Each has a field default and can be
 * overwritten through a chaining method or a plain setter, with no range check.
 */
package sh.locus.lotr.model;

/** Tiling settings for the Skyhook location provider. */
public class SkyhookTilingSettings {
    /**
     * The defaults are 300, 4 and 5; they stay in place for any value the caller does not
     * overwrite.
     */
    private int edgeLength = 300;
    private int numberOfRegions = 4;
    /**
     * Any int is accepted, including values below 0 or above 100.
     */
    private int percentFreeSpaceLimit = 5;

    public SkyhookTilingSettings edgeLength(int edgeLength) { this.edgeLength = edgeLength; return this; }
    public int getEdgeLength() { return edgeLength; }
    public void setEdgeLength(int edgeLength) { this.edgeLength = edgeLength; }

    public SkyhookTilingSettings numberOfRegions(int numberOfRegions) { this.numberOfRegions = numberOfRegions; return this; }
    public int getNumberOfRegions() { return numberOfRegions; }
    public void setNumberOfRegions(int numberOfRegions) { this.numberOfRegions = numberOfRegions; }

    public SkyhookTilingSettings percentFreeSpaceLimit(int percentFreeSpaceLimit) { this.percentFreeSpaceLimit = percentFreeSpaceLimit; return this; }
    public int getPercentFreeSpaceLimit() { return percentFreeSpaceLimit; }
    public void setPercentFreeSpaceLimit(int percentFreeSpaceLimit) { this.percentFreeSpaceLimit = percentFreeSpaceLimit; }
}
