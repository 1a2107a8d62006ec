package scan;

/**
 * What a LeScanner reports its results to.
 */
public interface ScanListener {
}
